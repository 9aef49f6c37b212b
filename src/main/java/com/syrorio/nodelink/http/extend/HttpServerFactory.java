package com.syrorio.nodelink.http.extend;

import java.net.URL;

/** Provide to Node to have the Node start receiving http data.
  * Gives you what you need to get the data into the node.*/
public interface HttpServerFactory {

	/** Call when you're ready to receive data.
	  */
	public void redirectUrlRequests(
			URL listenHere,
			HttpRequestProcessor proc)
			throws Exception;
	
}
