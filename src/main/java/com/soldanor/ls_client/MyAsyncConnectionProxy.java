/*
 * Drives either a raw socket or a wrapped HttpURLConnection. Once wrap is called, every stream
 * request and disconnect goes to the wrapped connection. On the socket path, getInputStream reads
 * the status line and headers itself, byte by byte, and rejects any status but 2xx. It then
 * returns the stream positioned at the body.
 */
package com.soldanor.ls_client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The connection that HttpProvider uses when asynchronous IO is on: a plain
 * socket whose input stream starts after the HTTP headers, or a wrapped
 * HttpURLConnection.
 */
class MyAsyncConnectionProxy implements HttpProvider.AsyncConnection {

    private Socket socket;
    private HttpURLConnection http;

    static MyAsyncConnectionProxy getInstance() {
        return new MyAsyncConnectionProxy();
    }

    public void connect(InetSocketAddress saddr) throws IOException {
        socket = new Socket();
        socket.connect(saddr);
    }

    public void disconnect() throws IOException {
        if (http != null) {
            http.disconnect();
        } else if (socket != null) {
            socket.close();
        }
    }

    public OutputStream getOutputStream() throws IOException {
        return http != null ? http.getOutputStream() : socket.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        if (http != null) {
            return http.getInputStream();
        }
        InputStream in = socket.getInputStream();
        String status = readHeaderLine(in);
        // For example, "HTTP/1.1 200 OK" passes and "HTTP/1.1 302 Found" throws.
        if (!status.matches("HTTP/\\d\\.\\d 2\\d\\d.*")) {
            throw new IOException("Unexpected HTTP status: " + status);
        }
        // An empty line ends the headers; their contents are dropped.
        while (readHeaderLine(in).length() > 0) {
            // skip the headers
        }
        return in;
    }

    public void wrap(HttpURLConnection http) {
        this.http = http;
    }

    private static String readHeaderLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reading one byte at a time consumes nothing past the headers; CR is dropped, LF ends the
        // line, and end of stream throws.
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("Connection closed in the HTTP headers");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        // ISO-8859-1 maps each byte to exactly one char.
        return line.toString("ISO-8859-1");
    }
}
