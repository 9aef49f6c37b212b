package com.syrorio.nodelink.http;

import com.syrorio.nodelink.http.extend.HttpClientFactory;
import com.syrorio.nodelink.http.extend.HttpRequestPoster;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DefaultHttpClientFactory implements HttpClientFactory,
        HttpRequestPoster {

    static {
        // These JVM-wide properties give the built-in URL handlers a 15000 ms connect timeout and
        // a 15000 ms read timeout. They are set once, when the class loads, and apply to every
        // URLConnection in the process, not just to this class.
        System.setProperty("sun.net.client.defaultConnectTimeout", "15000"); // 15 seconds
        System.setProperty("sun.net.client.defaultReadTimeout", "15000"); // 15 seconds
    }

    /**
     * set the MIME for application data.
     */
    public static String MIME_APPLICATION = "application/octet-stream";

    /**
     * set the MIME for image data.
     */
    public static String MIME_IMAGE = "image/png";

    /**
     * set the MIME for audio data.
     */
    public static String MIME_AUDIO = "audio/x-wav";

    /**
     * set the MIME for plaintext data.
     */
    public static String MIME_PLAINTEXT = "text/plain";

    /**
     * set the MIME for HTML data.
     */
    public static String MIME_HTML = "text/html";

    /**
     * set the MIME type for outgoing HTTP requests. This will apply to future POSTs made
     * by this class
     */
    static public String MIME_TYPE = MIME_APPLICATION;

    /**
     * MIME_TYPE is static, so this changes the Content-Type of later POSTs from every instance.
     * Passing null leaves the header out.
     */
    public static void setMimeType(String mime) {
        MIME_TYPE = mime;
    }

    /**
     * Every client is this same instance, and close() does nothing.
     */
    public HttpRequestPoster newClient() {
        return this;
    }

    public DefaultHttpClientFactory() {
    }

    /**
     * The whole body is written and the stream closed before getInputStream is called, and the
     * whole reply is then read into memory.
     */
    public byte[] doPost(URL url, byte[] tosend) throws Exception {
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        if (MIME_TYPE != null) {
            conn.setRequestProperty("Content-Type", MIME_TYPE);
        }
        conn.connect();
        OutputStream out = conn.getOutputStream();
        out.write(tosend);
        out.flush();
        out.close();
        InputStream in = new BufferedInputStream(conn.getInputStream());
        byte[] ret = DataUtils.readAll(in);
        return ret;
    }

    public void close() {
    }
}
