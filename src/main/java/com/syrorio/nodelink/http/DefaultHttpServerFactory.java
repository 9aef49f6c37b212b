/*
 * Serves HTTP requests on raw sockets and routes each request body to an HttpRequestProcessor
 * registered for a URL path, sending the processor's bytes back as the response body.
 * redirectUrlRequests stores the processor under a normalised, lower-cased path in map and makes
 * sure one PortServer thread listens on that URL's port. The PortServer hands each accepted socket
 * to its own ConnectionServer thread. ConnectionServer parses the request line and headers by
 * hand, looks up the processor in the shared map under map_LOCK, and keeps the connection open for
 * more requests unless the client sends HTTP/1.0 or an exception occurs.
 */
package com.syrorio.nodelink.http;

import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.http.extend.HttpServerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

public class DefaultHttpServerFactory implements HttpServerFactory {

    /**
     * Guards map, which callers of redirectUrlRequests write and every ConnectionServer thread
     * reads.
     */
    Object map_LOCK = new Object();
    /**
     * Maps normalised paths such as "/foo/" to their HttpRequestProcessor; registering the same
     * path again replaces the earlier processor.
     */
    HashMap map = new HashMap();

    /**
     * Maps a port number, as a decimal string, to the PortServer listening on it, so each factory
     * binds a port at most once.
     */
    Object ports_LOCK = new Object();
    HashMap ports = new HashMap();

    public DefaultHttpServerFactory() {
    }

    public void redirectUrlRequests(URL url, HttpRequestProcessor transport)
            throws Exception {
        url.getHost();
        int port = url.getPort();
        if (port == -1) {
            port = 80;
        }
        // Lower case, as the request lines are lower-cased before the lookup
        String res = url.getPath().toLowerCase();
        // Registration and lookup both pass through normaliseResource, so "foo", "/foo" and
        // "/foo/" all reach the same processor.
        res = normaliseResource(res);
        synchronized (map_LOCK) {
            map.put(res, transport);
        }
        // The path is stored before the port is bound, so if binding fails the exception reaches
        // the caller but the path stays in map.
        ensureListeningOn(port);
    }

    /**
     * Adds a leading and a trailing slash when either is missing: "foo" becomes "/foo/", and an
     * empty path becomes "/".
     */
    private String normaliseResource(String res) {
        if (!res.startsWith("/")) {
            res = new StringBuffer("/").append(res).toString();
        }
        if (!res.endsWith("/")) {
            res = new StringBuffer(res).append("/").toString();
        }
        return res;
    }

    private void ensureListeningOn(int port) throws Exception {
        synchronized (ports_LOCK) {
            String key = "" + new StringBuffer().append(port);
            // The check and the insert happen under one lock, so two concurrent registrations for
            // the same port start only one server.
            if (ports.get(key) == null) {
                // The PortServer constructor binds the ServerSocket, so a port already in use
                // throws here and nothing is stored, which lets a later call try again.
                PortServer ps = new PortServer(this, port);
                ps.start();
                ports.put(key, ps);
            }
        }
    }

    /**
     * Runs the accept loop for one port; as a daemon thread it does not keep the JVM alive.
     */
    private static class PortServer extends Thread {
        ServerSocket ssock;

        final DefaultHttpServerFactory owner;

        public PortServer(DefaultHttpServerFactory factory, int port)
                throws Exception {
            owner = factory;

            setName("DefaultHttpServerFactory$PortServer");
            ssock = new ServerSocket(port);
            setDaemon(true);
            setPriority(MAX_PRIORITY);
        }

        public void run() {
            InfiniteLoop loopGuard = new InfiniteLoop();
            while (true) {
                loopGuard.LOOP();
                try {
                    // An accept failure is printed and the loop goes on, so the port keeps being
                    // served.
                    Socket sock = ssock.accept();
                    new ConnectionServer(owner, sock).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean VERBOSE = false;

    /**
     * Serves one client socket and handles its requests one after another on the same connection.
     */
    private static class ConnectionServer extends Thread {
        Socket sock;
        OutputStream out;
        InputStream in;

        final DefaultHttpServerFactory owner;

        public ConnectionServer(DefaultHttpServerFactory factory, Socket sock)
                throws Exception {
            owner = factory;
            
            this.sock = sock;
            setName("DefaultHttpServerFactory$ConnectionServer");
            setDaemon(true);
            setPriority(MAX_PRIORITY);
            // Each read blocks for at most 15 seconds; a timeout throws, and the catch in run then
            // closes the connection.
            sock.setSoTimeout(15000); // timeout of 15 seconds when trying to read new lines etc.
            out = new BufferedOutputStream(sock.getOutputStream());
            in = new BufferedInputStream(sock.getInputStream());
        }

        public void run() {
            boolean loop = true;

            boolean OK = false;

            InfiniteLoop loopGuard = new InfiniteLoop();

            while (loop) {
                loopGuard.LOOP();
                try {
                    OK = true;
                    String s = nextLine();
                    OK = false;


                    // When the test flag is set, the socket is closed once and the flag is
                    // cleared, so the next reads or writes on this connection fail and end it.
                    if (Robustness.BROKEN_UNDERLYING_CONNECTION) {
                        sock.close();
                        Robustness.BROKEN_UNDERLYING_CONNECTION = false;
                    }

                    if (s == null) {
                        loop = false;
                        continue;
                    }
                    // Because the request line is lower-cased here, paths are registered in lower
                    // case.
                    s = s.toLowerCase().trim();
                    if (VERBOSE)
                        System.out.println(new StringBuffer("NEW REQUEST: ").append(s).toString());

                    if (s.startsWith("get") || s.startsWith("head") || s.startsWith("post")) {

                        // Decided on the request line, before it is cut down to the resource
                        boolean isHead = s.startsWith("head");

                        // Only request lines ending in "1.0" close the connection after this
                        // request; all others loop back for the next request.
                        if (s.endsWith("1.0")) {
                            loop = false; // For now, break after every
                            // transaction with HTTP1.0 clients
                        }
                        // Index 4 lies just after "get " or on the space after "post" or "head",
                        // and trim removes the rest: "post /foo http/1.1" gives "/foo". A line
                        // without "http" makes substring throw, which ends the connection.
                        s = s.substring(4, s.lastIndexOf("http"));
                        s = s.trim();
                        if (VERBOSE)
                            System.out.println(new StringBuffer("RESOURCE: ").append(s).toString());

                        String head;

                        int contentLen = -1;

                        InfiniteLoop headGuard = new InfiniteLoop();
                        while ((head = nextLine().trim()).length() > 0) {
                            headGuard.LOOP();
                            if (VERBOSE)
                                System.out.println(new StringBuffer("HEADER: ").append(head).toString());
                            if (head.toLowerCase().indexOf("content-length") != -1) {
                                // Takes the text after the last colon, so "content-length: 42"
                                // gives 42; a value that is not a number throws, which closes the
                                // connection.
                                contentLen = Integer.parseInt(head.substring(head.lastIndexOf(':') + 1).trim());
                            }
                        }


                        if (isHead) {
                            // HEAD gets a 200 with no Content-Length and no body, and no processor
                            // is called.
                            respondHead(null, "application/octet-stream");
                        } else {

                            // A request without Content-Length, such as a plain GET, gets a 501
                            // while the connection stays open.
                            if (contentLen == -1) {
                                respondBad();
                                continue;
                            }
                            // Strip query string and fragment
                            int n = s.indexOf('?');
                            if (n != -1) {
                                s = s.substring(0, n);
                            }
                            n = s.indexOf('#');
                            if (n != -1) {
                                s = s.substring(0, n);
                            }
                            // For example, "/foo?x=1#top" is cut to "/foo" and then becomes
                            // "/foo/".
                            s = owner.normaliseResource(s);
                            HttpRequestProcessor proc;
                            synchronized (owner.map_LOCK) {
                                proc = (HttpRequestProcessor) owner.map.get(s);
                            }
                            if (proc == null) {
                                // The body is read and thrown away so that the next request on
                                // this connection starts at its request line.
                                readBytes(in, contentLen);
                                write("HTTP/1.1 404 Not Found");
                                write("Content-Length: 0");
                                write("");
                                continue;
                            }
                            byte[] resp;
                            // A processor that supplies a lock object has its requests run one at
                            // a time across all connections; with null, its requests run at the
                            // same time.
                            if (proc.getLockObject() != null) {
                                synchronized (proc.getLockObject()) {
                                    if (VERBOSE)
                                        System.out.println(new StringBuffer("Processing HTTP request ").append(contentLen).toString());
                                    resp = proc.processHttpRequest(readBytes(in, contentLen), false);
                                    if (VERBOSE)
                                        System.out.println(new StringBuffer("Processed HTTP request ").append(resp.length).toString());
                                }
                            } else {
                                if (VERBOSE)
                                    System.out.println(new StringBuffer("Processing HTTP request ").append(contentLen).toString());
                                resp = proc.processHttpRequest(readBytes(in, contentLen), false);
                                if (VERBOSE)
                                    System.out.println(new StringBuffer("Processed HTTP request ").append(resp.length).toString());
                            }


                            respondDat(resp, "application/octet-stream");
                        }
                    } else {
                        // Other methods have their headers skipped before the 501; any body they
                        // send is not read.
                        String head;
                        InfiniteLoop badGuard = new InfiniteLoop();
                        while ((head = nextLine().trim()).length() > 0) {
                            badGuard.LOOP();
                            if (VERBOSE)
                                System.out.println(new StringBuffer("HEADER: ").append(head).toString());
                        }
                        respondBad();
                    }

                } catch (Exception e) {

                    // Any exception closes the socket and stops the loop, and no error response is
                    // sent.
                    try {
                        sock.close();
                    } catch (Exception ee) {
                    }

                    if (e instanceof SocketTimeoutException || (OK && e instanceof IOException)
                            || e instanceof IOException || e instanceof SocketException) {
                        // Expected, me guesses
                    }
                    // Silently end this connection
                    loop = false;
                }
            }
            // Closing here also covers the ordinary exits from the loop, such as after an HTTP/1.0
            // request.
            try {
                sock.close();
            } catch (Exception e) {
            }
        }

        /**
         * write sends and flushes the status line and headers line by line; the body follows and
         * is flushed.
         */
        private void respondDat(byte[] dat, String mime) throws IOException {
            write("HTTP/1.1 200 OK");
            write(new StringBuffer("Content-Type: ").append(mime).toString());
            write(new StringBuffer("Content-Length: ").append(dat.length).toString());
            write(""); // Blank line, important
            out.write(dat);
            out.flush();

        }

        private void respondHead(byte[] dat, String mime) throws IOException {
            write("HTTP/1.1 200 OK");
            write(new StringBuffer("Content-Type: ").append(mime).toString());
            if (dat != null) {
                write(new StringBuffer("Content-Length: ").append(dat.length).toString());
            }
            write(""); // Blank line, important

            out.flush();

        }

        private void respondBad() throws IOException {
            write("HTTP/1.1 501 Not Implemented");
            write("Content-Length: 0");
            write(""); // Blank line, important
        }

        private String nextLine() throws IOException {
            return new String(readLine(in), "ASCII");
        }

        /**
         * Appends CRLF and flushes at once, so each header line is sent as soon as it is written.
         */
        private void write(String text) throws IOException {
            text = new StringBuffer(text).append("\r\n").toString();
            out.write(text.getBytes("ASCII"));
            out.flush();
            if (VERBOSE)
                System.out.println(new StringBuffer("RESPONSE: ").append(text).toString());
        }

        /**
         * Returns the bytes before '\n' and drops a '\r' just before it: "GET / HTTP/1.1\r\n"
         * gives "GET / HTTP/1.1". The byte read most recently is held back in last, so a closing
         * '\r' can be left out. End of stream before the first byte throws; inside a line it
         * returns the bytes read so far.
         */
        private byte[] readLine(InputStream in) throws IOException {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int last = -1;
            int c = in.read();
            if (c == -1) {
                throw new IOException("End of stream");
            }
            InfiniteLoop loopGuard = new InfiniteLoop();
            while (c != '\n' && c != -1) {
                loopGuard.LOOP();
                if (last != -1) {
                    bout.write(last);
                }
                last = c;
                c = in.read();
            }
            if (last != -1 && last != '\r') {
                bout.write(last);
            }
            return bout.toByteArray();
        }

        /**
         * Reads exactly len bytes, or throws EOFException if the stream ends first.
         */
        private byte[] readBytes(InputStream in, int len) throws IOException {
            if (len < 0) {
                throw new IOException("Invalid content length");
            }
            // Grow the buffer only as data actually arrives
            int chunk = Math.min(len, 8192);
            // For len 0 the buffer is empty and the loop is skipped, which gives an empty array;
            // for len 20000 each call reads at most 8192 bytes.
            ByteArrayOutputStream bout = new ByteArrayOutputStream(chunk);
            byte[] b = new byte[chunk];
            int tot = 0;
            int red = 0;

            InfiniteLoop loopGuard = new InfiniteLoop();
            while (tot < len) {
                loopGuard.LOOP();
                // Never asks for more than remains, so the bytes of the next request stay in the
                // stream.
                red = in.read(b, 0, Math.min(b.length, len - tot));
                if (red == -1) {
                    throw new EOFException("End of stream");
                }
                bout.write(b, 0, red);
                tot += red;
            }

            return bout.toByteArray();
        }
    }
}
