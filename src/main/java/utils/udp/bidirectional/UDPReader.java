/*
 * A thread that receives datagrams in a loop, holding the shared lock during each receive. It
 * unwraps each packet and passes it to the listener, with the sender's socket address and the host
 * the responder reports for it. die sets a flag that is checked only at the top of the loop.
 */
package utils.udp.bidirectional;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;

import utils.udp.util.UDPWrapUtil;

public class UDPReader extends Thread
{
	public static final int DEF_MAX_READ=4096;

	Object LOCK;
	DatagramSocket sock;
	int maxRead;

	UDPListener listener;
	UDPResponder respond;

	boolean die=false;

	UDPWrapUtil util=new UDPWrapUtil();

	UnrecognisedPacketHandler failHandler;

	public void setUnrecognisedPacketHandler(UnrecognisedPacketHandler h) { this.failHandler=h; }

	public UDPReader(Object lock, DatagramSocket sock, int maxRead, UDPListener listener, UDPResponder respond)
	{
		super("UDPReader");

		this.LOCK=lock;
		this.sock=sock;
		this.maxRead=maxRead;

		this.listener=listener;
		this.respond=respond;

		setPriority(Thread.MAX_PRIORITY);
	}

	public void run()
	{
		// One packet object and its 4096-byte buffer are reused for every receive.
		final DatagramPacket pack=new DatagramPacket(new byte [4096], 4096);

		while (!die)
		{
			try
			{
				// Other threads that hold the same lock are blocked until a packet arrives.
				synchronized (LOCK) { sock.receive(pack); }

				final SocketAddress socketAddress=pack.getSocketAddress();
				listener.handleMessage(util.unwrap(pack), socketAddress, respond, respond.getHostFor(socketAddress));
			}
			catch (IOException x)
			{
				// Any IOException in the try goes to the handler with the raw buffer, length and
				// address from the last receive. continue skips the log and the 100 ms pause.
				if (failHandler!=null)
				{
					failHandler.unrecognisedUdpPacket(pack.getData(), pack.getLength(), pack.getSocketAddress(), respond);
					continue;
				}

				System.out.println("[UDPReader] "+x);

				try { Thread.sleep(100); } catch (Exception e) {}
			}
		}
	}

	public void die()
	{
		die=true;
	}
}
