/*
 * A fixed pool of accepter threads each loops, building NodeLinks on the shared node and handing
 * each one to the handler on a new thread, so the accepter can go straight back to building the
 * next. Failures while building are swallowed and the loop continues. stop sets the shared flag
 * and interrupts every accepter; handler threads already started keep running.
 */
package com.syrorio.nodelink;

import java.util.ArrayList;

public class NodeLinkFactoryServer 
{
	public static final int DEFAULT_TIMEOUT = NodeLink.DEFAULT_RECONNECT_TIMEOUT;
	
	Node me;		
	ArrayList accepters = new ArrayList();
	boolean stop = false;
	int timeout;
	NodeLinkFactoryHandler handler;
	
	public NodeLinkFactoryServer(Node me, NodeLinkFactoryHandler handler) throws Exception
	{
		this(me, handler, DEFAULT_TIMEOUT);
	}
	
	public NodeLinkFactoryServer(Node me, NodeLinkFactoryHandler handler, int timeout) throws Exception
	{
		this.me = me;
		this.timeout = timeout;
		this.handler = handler;
		
		// All 25 accepters start during construction, before the constructor returns.
		for(int i = 0; i < 25; i++)
		{
			Accepter ac = new Accepter(this);
			ac.start();
			accepters.add(ac);
		}
	}
	
	static class Accepter extends Thread
	{
		final NodeLinkFactoryServer server;
		
		public Accepter(NodeLinkFactoryServer server)
		{
			this.server = server;
			setName("NodeLinkFactoryServer$Accepter");
			setPriority(Thread.MAX_PRIORITY);
		}
		
		public void run()
		{
			InfiniteLoop il = new InfiniteLoop();

			while (!server.stop)
			{
				il.LOOP();
				
				try
				{
					// Built with NodeLink.INFINITE_TIMEOUT and the server's configured timeout.
					NodeLink nl = new NodeLink(server.me,NodeLink.INFINITE_TIMEOUT,server.timeout);			
					new NodeLinkHandler(server,nl).start();
				}
				catch(Throwable x)
				{
				}
			}
		}		
	}

	static class NodeLinkHandler extends Thread
	{
		NodeLink nl;
		final NodeLinkFactoryServer server;
		
		public  NodeLinkHandler(NodeLinkFactoryServer server, NodeLink nl)
		{
			this.server = server;
			setName("NodeLinkFactoryServer$NodeLinkHandler");
			this.nl = nl;
		}
		
		public void run()
		{
			server.handler.nodeLinkConnected(nl);
		}
	}		

	/**
	 * Each accepter checks the flag only between iterations, so it exits after its current attempt
	 * ends.
	 */
	public void stop()
	{
		stop = true;
		
		for(int i = 0; i < accepters.size(); i++)
		{
			Accepter ac = (Accepter) accepters.get(i);
			ac.interrupt();
		}
	}
}
