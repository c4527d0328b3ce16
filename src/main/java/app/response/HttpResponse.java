package app.response;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.util.HttpDates;

/**
 * A status line, header fields and a body read from a stream. Each connection carries one
 * request, so the body ends where the connection closes.
 */
public class HttpResponse {
    public int statusCode = 200;
    public String statusMessage = "OK";
    public final HashMap<String, String> headers = new HashMap<>();
    public long contentLength = -1;
    public InputStream input;

    public HttpResponse(InputStream input) {
        this.input = input;
    }

    /** A bodiless answer such as 404 or 304. */
    public HttpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.contentLength = 0;
        headers.put("Content-Length", "0");
    }

    /** A 200 with this type; a negative length is left out, and a null stream sends no body. */
    public HttpResponse(String mimeType, long contentLength, InputStream input) {
        this.input = input;
        this.contentLength = contentLength;
        headers.put("Content-Type", mimeType);
        if (contentLength >= 0) {
            headers.put("Content-Length", Long.toString(contentLength));
        }
    }

    public String buildHeader() {
        StringBuilder header = new StringBuilder("HTTP/1.1 ").append(statusCode).append(' ').append(statusMessage).append("\r\n");
        for (Map.Entry<String, String> field : headers.entrySet()) {
            header.append(field.getKey()).append(": ").append(field.getValue()).append("\r\n");
        }
        return header.append("Connection: close\r\n\r\n").toString();
    }

    public InputStream openStream() {
        return input;
    }

    public void writeTo(BufferedOutputStream os) throws IOException {
        os.write(buildHeader().getBytes("UTF-8"));
        InputStream body = openStream();
        if (body != null) {
            try (InputStream in = body) {
                HttpDates.copy(in, os);
            }
        }
    }
}
