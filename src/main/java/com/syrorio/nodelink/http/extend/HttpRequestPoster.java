package com.syrorio.nodelink.http.extend;

import java.net.URL;

/** Plug into the HttpClientFactory. Posts outgoing http payloads
  *  on behalf of a Node.
  */
public interface HttpRequestPoster {
	
	
	/** I'm being asked to send this to this http URL.
	  * If you can do it, return a payload.  If you can't
	  * do it, throw an exception.
	  */
	public byte[] doPost(URL destURL, byte[] payload) throws Exception;
	
	/** Will be called when it's time for you to cleanup */
	public void close();

}
