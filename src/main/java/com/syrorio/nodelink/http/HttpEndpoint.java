package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.http.extend.HttpClientFactory;
import com.syrorio.nodelink.http.extend.HttpServerFactory;

import java.net.URL;

/**
 * An endpoint facilitating HTTP communication.
 */
public class HttpEndpoint implements Endpoint {

    /**
     * This URL is both the address the server side registers and the one clients POST to.
     */
    URL url;
    String stringval;
    /**
     * Each endpoint gets its own default server factory, so port bookkeeping is not shared. Two
     * default endpoints on one port would each try to bind it, and the second would fail.
     */
    HttpServerFactory factory = new DefaultHttpServerFactory();
    ;
    HttpClientFactory cfactory = new DefaultHttpClientFactory();
    ;

    /**
     * Create a new endpoint for HTTP communication, with the servers acting
     * through the {@link DefaultHttpServerFactory} and the clients acting
     * through the {@link DefaultHttpClientFactory}.
     *
     * @param url The base resource that the remote element will point
     *            URL-POST data to. e.g. "http://www.google.com/" will cause the
     *            HTTP POST data to go to http://www.google.com/, whereas
     *            "http://www.google.com/myResource" will cause the data to be
     *            posted to http://www.google.com/myResource.
     * @see DefaultHttpServerFactory
     * @see DefaultHttpClientFactory
     */
    public HttpEndpoint(URL url) {
        this.url = url;
        // The string form is fixed here. HttpTransport keys its pollers by it, so endpoints with
        // equal URLs share pollers.
        stringval = url.toString();
    }

    /**
     * Create a new endpoint facilitating HTTP communication.
     *
     * @param url      The base resource that the remote element will point
     *                 URL-POST data to. e.g. "http://www.google.com/" will cause the
     *                 HTTP POST data to go to http://www.google.com/, whereas
     *                 "http://www.google.com/myResource" will cause the data to be
     *                 posted to http://www.google.com/myResource.
     * @param cfactory specifies how HTTP client requests will be facilitated
     * @param factory  specifies how HTTP server requests will be facilitated.
     */
    public HttpEndpoint(URL url, HttpClientFactory cfactory, HttpServerFactory factory) {
        // Nothing is checked for null; a null factory fails only when it is used.
        this.url = url;
        this.factory = factory;
        this.cfactory = cfactory;
        this.stringval = url.toString();
    }

    /**
     * Specifies the factory whose HTTP servers field HTTP requests to this endpoint.
     *
     * @param factory specifies how HTTP server requests will be facilitated
     */
    public void setHttpServerFactory(HttpServerFactory factory) {
        // Takes effect only for registrations made after this call.
        this.factory = factory;
    }

    /**
     * Specifies the factory responsible for creating clients for communication. This
     * function need not be called unless you want to use a non-default means of
     * performing HTTP requests.
     *
     * @param cfactory specifies how HTTP client requests will be facilitated
     */
    public void setHttpClientFactory(HttpClientFactory cfactory) {
        this.cfactory = cfactory;
    }

    public String toString() {
        return stringval;
    }

    /**
     * Each call returns a new transport, which does not keep a reference to this endpoint.
     */
    public Transport newTransport(Node n) {
        return new HttpTransport(n);
    }

}
