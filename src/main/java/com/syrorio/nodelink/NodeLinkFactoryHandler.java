/*
 * Callback given each NodeLink the factory server accepts, on its own thread.
 */
package com.syrorio.nodelink;

public interface NodeLinkFactoryHandler
{
	public void nodeLinkConnected(NodeLink nl);
}
