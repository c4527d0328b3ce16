/*
 * Wraps a string as a text response with Content-Type and Content-Length set, optionally replacing
 * the status code and reason.
 */
package app.response;

import java.io.ByteArrayInputStream;

final public class TextResponse extends HttpResponse {
    public TextResponse(String message) {
        this(message, "text/plain");
    }

    public TextResponse(String message, String mimeType) {
        // The body and the length both come from getBytes() with the platform default charset, so
        // Content-Length matches the bytes sent.
        super(new ByteArrayInputStream(message.getBytes()));
        byte [] content = message.getBytes();
        headers.put("Content-Type", mimeType);
        contentLength = content.length;
        headers.put("Content-Length", Long.toString(contentLength));
    }

    public TextResponse(int code, String reason, String message) {
        this(message);
        this.statusCode = code;
        this.statusMessage = reason;
    }
}
