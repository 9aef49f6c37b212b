package com.syrorio.nodelink.http.extend;

/** Plugin to the HttpServerFactory.
  * The node gives you one of these; pass incoming request data to it.
  */
public interface HttpRequestProcessor {
	
	/** Call when you want to get this request data into the Node
	  * and get the response data back.
	  */
	public byte[] processHttpRequest(byte[] data, boolean fromSelf) throws Exception;
	
	/** Returns the lock object on which the HTTP server might
	  * want to synchronize while doing request-response.
	  */
	public Object getLockObject() throws Exception;
}
