package com.syrorio.nodelink.http.extend;

/** Decides what object fires off outgoing http requests.
  *  
  *  Plug your own implementation of this factory into the Node if
  *  required.
  */
public interface HttpClientFactory {
	
	/**
	 * Returns a poster for outgoing requests; each poster has close() for its cleanup.
	 */
	public HttpRequestPoster newClient();

}
