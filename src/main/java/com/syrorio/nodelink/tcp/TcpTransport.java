/*
 * Carries NodeLink packets between nodes over TCP, keeping at most one registered socket and
 * buffered output stream per remote node UID. sendPacketTo opens a connection to a node on first
 * use, whether direct, through an HTTP CONNECT proxy, SSL-mapped or by concurrent attempts, then
 * writes a magic int and this node's UID. The Accepter thread hands each inbound socket to a
 * PacketReader, which checks the same handshake and registers the socket under the sender's UID.
 * Every PacketReader then reads length-prefixed packets and passes them to the local Node. When
 * locks nest, the per-target lock from socketlock is always taken before socks_LOCK.
 */
package com.syrorio.nodelink.tcp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.attempt.ConcurrentAttempt;
import com.syrorio.nodelink.attempt.socket.ClientSocketConnectAttempt;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.NotNodelinkSslConnectionException;
import com.syrorio.nodelink.utils.SslToTcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class TcpTransport implements Transport
{
	/**
	 * Compile-time switches: while false, the println calls they guard never run.
	 */
	final private static boolean VERBOSE = false;
	final private static boolean VERBOSE_SSL_PROXY = false;
	final private static boolean VERBOSE_BYTES = false;
	
	/** Magic Value for TCP connections */
	final private static int MAGIC_NODELINK = 1313098827;
	
	/**
	 * Closes every registered socket while holding socks_LOCK. A failure on one socket is printed
	 * and the loop goes on to the next. The maps themselves are not cleared here.
	 */
	@Override
	public void cleanupAllConnections() throws Exception
	{
		synchronized(socks_LOCK)
		{
			try
			{
				Object[] all = socks.values().toArray();
				for(int i=0; i<all.length; i++)
				{
					try
					{
						Socket tcpsock = (Socket)all[i];
						tcpsock.close();
					}
					catch(Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * If no socket is registered for the target, the map lookup gives null and the
	 * NullPointerException from close is caught and printed, so the call still returns normally.
	 */
	@Override
	public void cleanupAllConnectionsTo(Node target) throws Exception
	{
		synchronized(socks_LOCK)
		{
			try
			{
				Socket tcpsock = (Socket)socks.get(target.getUID());
				tcpsock.close();
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * While FAIL_ON_NO_DATA is set, sendPacketTo fails once more than FAIL_ON_NO_DATA_TIMEOUT ms
	 * have passed since the endpoint last received data.
	 */
	private static boolean UNIVERSAL_AGGRESSIVE_RECONNECT = false;
	private static boolean FAIL_ON_NO_DATA = false;
	private static long FAIL_ON_NO_DATA_TIMEOUT = Long.MAX_VALUE;
	public static void setFailOnNoDataTimeout(long ms)
	{
		setFailOnNoDataTimeout(ms,NodeLink.KEEPALIVE_WRITE_EVERY);
	}
	/**
	 * Also overwrites the global NodeLink keepalive interval, so both ends' keepalives should
	 * arrive well inside the timeout.
	 */
	public static void setFailOnNoDataTimeout(long ms, int nodeLinkKeepaliveEvery)
	{
		NodeLink.KEEPALIVE_WRITE_EVERY = nodeLinkKeepaliveEvery;
		FAIL_ON_NO_DATA_TIMEOUT = ms;
		FAIL_ON_NO_DATA = true;
	}
	/**
	 * The timeout is worked out from the keepalive interval as it stands before this call sets it
	 * to 1500. For example, a prior interval of 8000 gives max(16000, 10000) = 16000 ms, while
	 * anything up to 5000 gives 10000 ms.
	 */
	static 
	{
		setFailOnNoDataTimeout(Math.max(NodeLink.KEEPALIVE_WRITE_EVERY * 2, 10000),1500);
	}
	

	final private static boolean DEBUG_SIMULATE_LATENCY = false;
	final private static long DEBUG_SIMULATE_LATENCY_MS = 200;
	

	/** Node for us */
	Node mynode;
	/** Node UID */
	String node;
	/** Our TCP connect timeout */
	long tcpConnectTimeout;

	/**
	 * tcpConnectTimeout is cast to int for Socket.connect, so values above Integer.MAX_VALUE do
	 * not survive the cast.
	 */
	public TcpTransport(Node selfnode, long tcpConnectTimeout)
	{
		mynode = selfnode;
		node = selfnode.getUID();
		this.tcpConnectTimeout = tcpConnectTimeout;
	}


	/** Synchronized access for opening socket to a given node */
	private Object socketlock(String target)
	{
		synchronized(socks_LOCK)
		{
			Object ret = sockslocks.get(target);
			if (ret==null)
			{
				ret = new Object();
				sockslocks.put(target,ret);
			}
			sockslocksmasters.put(target, new Exception("Socket Lock Owner"));
			return ret;
		}
	}

	/** For a locked node, return the owner of the lock */
	private Exception getSocketLockOwner(String target)
	{
		synchronized(socks_LOCK)
		{
			return (Exception)sockslocksmasters.get(target);
		}
	}

	
	Object ssocks_LOCK = new Object();
	HashMap ssocks = new HashMap();

	/**
	 * socks_LOCK guards socks (UID to Socket), outs (UID to buffered OutputStream), sockslocks
	 * (UID to monitor) and sockslocksmasters (UID to owner trace).
	 */
	Object socks_LOCK = new Object();
	HashMap socks = new HashMap();
	HashMap outs = new HashMap();
	HashMap sockslocks = new HashMap();
	HashMap sockslocksmasters = new HashMap();

	/**
	 * Gives the remote IP of the socket registered for the target. It needs an existing
	 * connection, because the socket is read from the map without connecting.
	 */
	@Override
	public String getHumanReadableTransportIdentifierFor(Node target) throws Exception
	{
		synchronized (socketlock(target.getUID()))
		{
			Socket sock;
			synchronized(socks_LOCK)
			{
				sock = (Socket)socks.get(target.getUID());
			}
			
			return ((InetSocketAddress)sock.getRemoteSocketAddress()).getAddress().getHostAddress();
		}
	}
	
	/**
	 * Sends one packet, connecting first if no socket is registered for the target. The socket and
	 * stream are read under socks_LOCK while the per-target lock is held, so two senders to one
	 * node cannot both open connections.
	 */
	public void sendPacketTo(Node target,Endpoint ep,byte[] data, boolean rarelyVerifyLiveness) throws Exception
	{
		synchronized (socketlock(target.getUID()))
		{
			Socket sock;
			OutputStream out;
			
			synchronized(socks_LOCK)
			{
				sock = (Socket)socks.get(target.getUID());
				out = (OutputStream)outs.get(target.getUID());
			}

				if (sock==null)
				{
					TcpEndpoint et = (TcpEndpoint)ep;

					// A server-side endpoint only ever receives connections, so it cannot dial
					// out. Sending fails until the peer connects back and its PacketReader
					// registers the socket.
					if(et.isServerEndpoint())
					{
						throw new Exception("Waiting for client to re-establish connection");
					}

					if (Robustness.ALL_TCP_CONNECTIONS_FAIL) throw new Exception("Robustness forcing all TCP connects to fail");
					
					
					if (et.ssl)
					{
						sock = SslToTcp.createSslMappedTcpSocket(et.host,et.port);
					}
					else if (et.proxyhost!=null)
					{
						sock = new Socket();
						sock.connect(new InetSocketAddress(et.proxyhost,et.proxyport), (int)tcpConnectTimeout);

						// Tunnels through an HTTP proxy. A CONNECT line plus a blank line is sent,
						// then the status line and headers are read up to the first empty line.
						// After that, Content-Length bytes of body are skipped so the tunnel
						// starts clean. A 15 s read timeout covers the exchange and is reset to
						// the old value afterwards.
						if (Robustness.HALF_SSL_TCP_CONNECTIONS_FAIL && Math.random()<0.5) throw new Exception("Robustness forcing half of all SSL proxied TCP connections to fail");

						int origTimeout = sock.getSoTimeout();
						sock.setSoTimeout(15000);
						
						OutputStream sslout = sock.getOutputStream();
						sslout.write(new StringBuffer().append("CONNECT ").append(et.host).append(":").append(et.port).append(" HTTP/1.0\r\n").toString().getBytes("UTF8"));
						sslout.write("\r\n".getBytes("UTF8"));
						sslout.flush();

						InputStream sslin = sock.getInputStream();
						String resp = new String(DataUtils.readLine(sslin));
						if (VERBOSE_SSL_PROXY) System.out.println("Initial Response = "+resp);
						String line = new String(DataUtils.readLine(sslin));
						if (VERBOSE_SSL_PROXY) System.out.println("Line ="+line);
						int contentLength = 0;
						while (line.trim().length()>0)
						{
							if (line.toLowerCase().indexOf("content-length")!=-1)
							{
								contentLength = Integer.parseInt(line.substring(line.indexOf(':')+1).trim());
								if (VERBOSE_SSL_PROXY) System.out.println("Content-Length: "+contentLength);
							}		
							line = new String(DataUtils.readLine(sslin));
							if (VERBOSE_SSL_PROXY) System.out.println("Line ="+line);
						}
						if (VERBOSE_SSL_PROXY) System.out.println("End of response, skipping content");
						for (int i=0 ;i<contentLength; i++)
						{
							char c = (char)sslin.read();
							if (VERBOSE_SSL_PROXY) System.out.print(c);
						}
						if (VERBOSE_SSL_PROXY) System.out.println("End of content");
						// A 407 status line means the proxy wants credentials. The CONNECT is sent
						// again on a new proxy connection, now with a Basic Proxy-authorization
						// header built from base64 of "user:password". Any status line that lacks
						// "200" then fails.
						if (resp.indexOf("407")!=-1)
						{
							try
							{
								sock.close();
							}
							catch(Throwable t){}

							sock = new Socket();
							sock.connect(new InetSocketAddress(et.proxyhost,et.proxyport), (int)tcpConnectTimeout);
							
							sslin = sock.getInputStream();
							sslout = sock.getOutputStream();
							
							if (et.auth==null) throw new Exception("SSL Proxy requires authentication but no provider has been set");
							
							String[] credentials = et.auth.getBasicCredentials(et.host,et.port);
							String base64 = Base64.byteArrayToBase64(new StringBuffer().append(credentials[0]).append(":").append(credentials[1]).toString().getBytes("ASCII"));
							sslout.write(new StringBuffer().append("CONNECT ").append(et.host).append(":").append(et.port).append(" HTTP/1.0\r\n").toString().getBytes("UTF8"));
							sslout.write(new StringBuffer().append("Proxy-authorization: basic ").append(base64).append("\r\n").toString().getBytes("UTF8"));
							sslout.write("\r\n".getBytes("UTF8"));
							sslout.flush();
							resp = new String(DataUtils.readLine(sslin));
							if (VERBOSE_SSL_PROXY) System.out.println("Initial Response = "+resp);
							line = new String(DataUtils.readLine(sslin));
							if (VERBOSE_SSL_PROXY) System.out.println("Line ="+line);
							contentLength = 0;
							while (line.trim().length()>0)
							{
								if (line.toLowerCase().indexOf("content-length")!=-1)
								{
									contentLength = Integer.parseInt(line.substring(line.indexOf(':')+1).trim());
									if (VERBOSE_SSL_PROXY) System.out.println("Content-Length: "+contentLength);
								}		
								line = new String(DataUtils.readLine(sslin));
								if (VERBOSE_SSL_PROXY) System.out.println("Line ="+line);
							}
							if (VERBOSE_SSL_PROXY) System.out.println("End of response, skipping content");
							for (int i=0 ;i<contentLength; i++)
							{
								char c = (char)sslin.read();
								if (VERBOSE_SSL_PROXY) System.out.print(c);
							}
							if (VERBOSE_SSL_PROXY) System.out.println("End of content");
							if (resp.indexOf("200")==-1)
							{
								throw new Exception("Failed to authenticate against SSL proxy, response was "+resp);
							}
						}
						else if (resp.indexOf("200")==-1)
						{
							throw new Exception("Failed to tunnel via SSL proxy, response was "+resp);
						}
						
						sock.setSoTimeout(origTimeout);
					}
					else if (et.aggressiveReconnect || UNIVERSAL_AGGRESSIVE_RECONNECT)
					{
						// Races three ClientSocketConnectAttempts to the same host and port in one
						// attempt layer and takes the socket of whichever ConcurrentAttempt
						// returns. A null result means all of them failed.
						for(int i=0; i<3; i++)
						{
							// aggressively try opening the socket
							ConcurrentAttempt ca = new ConcurrentAttempt();
							ca.newAttemptLayer();
							ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt(et.host,et.port,0,7500,0,0));
							ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt(et.host,et.port,0,7500,0,2500));
							ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt(et.host,et.port,0,7500,0,5000));
							ClientSocketConnectAttempt attempt = (ClientSocketConnectAttempt)ca.attemptNow();
							if (attempt==null) throw new IOException("Socket connection failed");
							sock = attempt.getSocket();
							break;
						}
					}
					else
					{
						sock = new Socket();
						sock.connect(new InetSocketAddress(et.host,et.port), (int)tcpConnectTimeout);
					}
					if (NodeLink.DISABLE_NAGLE)
					{
						System.out.println("Disabling Nagle on socket "+sock.getLocalSocketAddress()+"->"+sock.getRemoteSocketAddress());
						sock.setTcpNoDelay(true);
					}
					// Handshake order: the magic int is sent and flushed, and the socket is
					// registered before this node's UID is written. The receiving PacketReader
					// reads them in that same order.
					out = new java.io.BufferedOutputStream(sock.getOutputStream());
					DataUtils.writeInt(out,MAGIC_NODELINK);
					out.flush();
					synchronized(socks_LOCK)
					{
						socks.put(target.getUID(),sock);
						outs.put(target.getUID(),out);
					}
					DataUtils.writeString(out,node);
					out.flush();
					
					// A PacketReader built with a known target node skips the handshake checks and
					// only reads packets. Resetting lastReceivedData keeps the new connection from
					// failing the no-data check at once.
					new PacketReader(this,sock,et,target).start();
					if (FAIL_ON_NO_DATA)
					{
						et.lastReceivedData = System.currentTimeMillis();
					}
				}

			if (Robustness.BROKEN_UNDERLYING_CONNECTION)
			{
				sock.close();
				Robustness.BROKEN_UNDERLYING_CONNECTION = false;
			}
			
			try
			{
				if (DEBUG_SIMULATE_LATENCY) Thread.sleep(DEBUG_SIMULATE_LATENCY_MS);
				// Liveness check: lastReceivedData is updated by this endpoint's PacketReader. For
				// example, with a 10000 ms timeout and no data for 12000 ms, the send throws
				// before anything is written.
				if (FAIL_ON_NO_DATA)
				{
					TcpEndpoint et = (TcpEndpoint)ep;
					if ((System.currentTimeMillis() - et.lastReceivedData) > FAIL_ON_NO_DATA_TIMEOUT)
					{
						throw new Exception("No data received for "+FAIL_ON_NO_DATA_TIMEOUT+"ms");
					}
				}
				DataUtils.writeBytes(out,data);
				out.flush();
			}
			catch(Exception e)
			{
				try{sock.close();}catch(Exception ee){}
				synchronized(socks_LOCK)
				{
					socks.remove(target.getUID());
				}
				throw e;
			}
		}
	}

	HashMap accepters = new HashMap();
	/**
	 * Binding happens in the Accepter constructor, so a bind failure is thrown from here.
	 * Accepters are keyed by the endpoint's toString value.
	 */
	public void ensureAcceptingOn(Endpoint ee) throws Exception
	{
		TcpEndpoint e = (TcpEndpoint)ee;
		e.setIsServerEndpoint(true);
		Accepter accepter = new Accepter(this,e);
		accepters.put(e.toString(),accepter);
	}
	
	/**
	 * Does nothing if no Accepter is stored for this endpoint's string key.
	 */
	public void stopAcceptingOn(Endpoint ee) throws Exception
	{
		TcpEndpoint e = (TcpEndpoint)ee;
		Accepter accepter = (Accepter)accepters.get(e.toString());
		if (accepter!=null)
		{
			accepter.shutdown();
		}
	}
		
	static class Accepter extends Thread
	{
		TcpEndpoint e;
		ServerSocket ssock;
		boolean die;

		final TcpTransport transport;
		/**
		 * Setting die and then closing the server socket makes the blocked accept throw. The loop
		 * sees die and exits instead of retrying.
		 */
		private void shutdown()
		{
			die=true;
			try
			{
				ssock.close();
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}

		}
		public Accepter(TcpTransport transport)throws Exception
		{
			this.transport = transport;
			die=false;
			setName("TcpTransport$Accepter");
		}
		public Accepter(TcpTransport transport, TcpEndpoint e)throws Exception
		{
			this.transport = transport;
			die=false;
			this.e = e;
			setName("TcpTransport$Accepter");
			setDaemon(true);
			if (Robustness.ALL_TCP_BINDS_FAIL) throw new Exception("Robustness forcing all TCP binds to fail");
			if (e.bindIp!=null)
				ssock = new ServerSocket(e.port, -1, InetAddress.getByName(e.bindIp));
			else
				ssock = new ServerSocket(e.port);
			start();
		}
		/**
		 * Each accepted socket gets its own PacketReader with no known sender, so that reader does
		 * the full handshake. On errors, two failures less than 500 ms apart cause a 1500 ms sleep
		 * to stop a tight loop. The first failure after a success never sleeps, because a success
		 * resets lastError to 0.
		 */
		public void run()
		{
			int count=0;
			long lastError = 0;
			InfiniteLoop il = new InfiniteLoop();
			while(!die)
			{
				il.LOOP();
				try
				{
					Socket sock = ssock.accept();
					count++;
					if (NodeLink.VERBOSE_SOCKETS) System.out.println("New incoming TCP connection (no "+count+") from "+sock.getRemoteSocketAddress());
					// we'll PacketReader this
					new PacketReader(transport,sock,e,null).start();
					lastError = 0;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					try
					{
						if (System.currentTimeMillis()-lastError<500)
						{
							// we had an error recently and have all this tight looping going on, so lets just sleep it off a bit
							Thread.sleep(1500);
						}
					}
					catch(Exception e2){}
					lastError = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Reads packets from one socket until any exception occurs, then closes that socket and ends
	 * the thread. fromnode is null for inbound sockets, which must first prove the handshake and
	 * name their sender.
	 */
	static class PacketReader extends Thread
	{
		Socket sock;
		TcpEndpoint e;
		String fromnode;
		final TcpTransport transport; 
		public PacketReader(TcpTransport transport,Socket sock,TcpEndpoint e, Node node)
		{
			this.transport = transport;
			setName("TcpTransport$PacketReader");
			this.sock = sock;
			this.e = e;
			if (node!=null)
			{
				this.fromnode=node.getUID();
			}
			else
				fromnode=null;
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
		}
		public void run()
		{
			try
			{
				InputStream in = sock.getInputStream();
				if (fromnode==null)
				{
					int magic = DataUtils.readInt(sock.getInputStream());
					// If the first four bytes are not the magic value, they are put back into a
					// 4-byte array. They go first to the endpoint's alternate handler and, failing
					// that, to SSL mapping, after which the magic is read again from the decrypted
					// stream.
					if (magic!=MAGIC_NODELINK)
					{
						// this may be a SSL mapped connection
						if (VERBOSE) System.out.println("Incoming socket not a nodelink socket!?!?, maybe it's SSL, if not i'll assume it's an alternate socket protocol");
						TcpSocketHandler handler = e.getAlternateSocketHandler();
						byte[] initialData = new byte[4];
						DataUtils.writeInt(initialData,magic);
						boolean handled = handler!=null && handler.incomingSocket(initialData,sock);
						if (handled) return;
						
						// ok, not handled as an alternate socket connection, so lets start listening for SSL
						SslToTcp.startListening();
						try
						{
							sock = SslToTcp.mapTcpToSsl(sock,initialData);
							in = sock.getInputStream();
							magic = DataUtils.readInt(in);
							if (magic!=MAGIC_NODELINK)
							{
								throw new Exception("Incoming secure socket not a nodelink socket");
							}
						}
						catch(NotNodelinkSslConnectionException xxx)
						{					
							if (VERBOSE) System.out.println("Secure socket is not a NodeLink connection");
							handled = handler!=null && handler.incomingSocket(xxx.initialData,xxx.sslSock);
							if (handled) return;
							throw new Exception("Incoming secure socket not a nodelink socket or a web connection");
						}
					}
					else
					{
						if (VERBOSE) System.out.println("Incoming socket *IS* a nodelink socket");
						if (SslToTcp.ACCEPT_ONLY_SSL_CONNECTIONS)
						{
							throw new Exception("Non-SSL connections are being refused");
						}
					}
				
					// The sender UID is read with a 100000 cap. Under the same lock order that
					// sendPacketTo uses, any older socket for that UID is closed; a null one just
					// throws and is ignored. The new socket and stream are registered so replies
					// go over this connection.
					fromnode = DataUtils.readNString(in,100000);
					synchronized (transport.socketlock(fromnode))
					{
						synchronized(transport.socks_LOCK)
						{
							Socket oldsock = (Socket)transport.socks.get(fromnode);
							try
							{
								oldsock.close();
							}
							catch(Exception e){}
							if (NodeLink.DISABLE_NAGLE)
							{
								System.out.println("Disabling Nagle on socket "+sock.getLocalSocketAddress()+"->"+sock.getRemoteSocketAddress());
								sock.setTcpNoDelay(true);
							}
							OutputStream out = new BufferedOutputStream(sock.getOutputStream());
							transport.socks.put(fromnode,sock);
							transport.outs.put(fromnode,out);

							// make sure the endpoint knows this exists as a connected server node
							transport.mynode.setRemoteNodeAddress(new Node(fromnode),e,transport);
						}
					}
				}

				if (VERBOSE_BYTES) System.out.println("sock="+sock);
				if (VERBOSE_BYTES) System.out.println("in="+in);
				in = new BufferedInputStream(in);
				if (VERBOSE_BYTES) System.out.println("in="+in);

				for(;;)
				{			
					// Each packet is read with a 10000000 cap and handed to the local node
					// together with the sender UID. Receiving data also refreshes the endpoint's
					// no-data timer used by sendPacketTo.
					byte[] dat = DataUtils.readNBytes(in,10000000);
					if (FAIL_ON_NO_DATA) e.lastReceivedData = System.currentTimeMillis();
					if (DEBUG_SIMULATE_LATENCY) Thread.sleep(DEBUG_SIMULATE_LATENCY_MS);
	
					transport.mynode.processPacket(dat,fromnode);
				}
			}
			catch(Exception e)
			{
				if (VERBOSE) System.out.println(e);
				try{sock.close();}catch(Exception ee){}
				return;
			}
		}
	}
}
