/*
 * Parses one request from a raw stream into a ClientSession in this order: request line, header
 * fields up to the blank line, query parameters, then a body of exactly Content-Length bytes.
 * Malformed input at any stage returns null. A stream that closes before a line arrives makes
 * readLine throw IOException. Parameters from a form-encoded body go into the same map as the
 * query parameters, after them.
 */
package session;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;

import app.logs.Router;
import app.session.ClientSession;
import app.session.HttpConnection;

/**
 * Reads one request: the request line, the header fields (into headers), the query and form
 * parameters (into params) and the body (into request, a type 1 Router over its bytes).
 */
public final class HttpParser implements HttpConnection {

    /** The request, or null when it can't be read. */
    public ClientSession parse(InputStream stream, String remoteAddress) throws IOException {
        // The line must have exactly three space-separated parts, as in "GET /a%20b?x=1 HTTP/1.1";
        // an extra or missing space gives null.
        String[] requestLine = readLine(stream).split(" ");
        if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/")) {
            return null;
        }
        ClientSession session = new ClientSession();
        session.connection = this;
        // Both times start at the moment of parsing.
        session.startTime = session.lastAccess = System.currentTimeMillis();
        session.remoteAddress = remoteAddress;
        session.method = requestLine[0];
        session.params = new HashMap<>();
        session.headers = new HashMap<>();
        session.tags = new HashSet<>();
        String target = requestLine[1];
        int question = target.indexOf('?');
        // The query stays encoded for addParameters to decode pair by pair, while the path is
        // decoded now, so /a%20b?x=1 gives uri "/a b" and query "x=1".
        session.query = question < 0 ? "" : target.substring(question + 1);
        session.uri = Uri.decode(question < 0 ? target : target.substring(0, question));
        if (!session.uri.startsWith("/")) {
            return null;
        }
        // The header block ends at the first empty line; a repeated field keeps only its last
        // value.
        for (String line = readLine(stream); !line.isEmpty(); line = readLine(stream)) {
            int colon = line.indexOf(':');
            // A line with no colon, or one that starts with a colon, makes the request malformed.
            if (colon <= 0) {
                return null;
            }
            session.headers.put(canonicalName(line.substring(0, colon).trim()), line.substring(colon + 1).trim());
        }
        session.userAgent = session.headers.get("User-Agent");
        try {
            addParameters(session.params, session.query);
            String length = session.headers.get("Content-Length");
            if (length != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until the declared length is met, at most one buffer per read; a
                // non-numeric length throws NumberFormatException, which is caught below. Without
                // Content-Length no body is read.
                for (long left = Long.parseLong(length); left > 0; ) {
                    int count = stream.read(buffer, 0, (int) Math.min(buffer.length, left));
                    // A stream that ends early gives null instead of a short body.
                    if (count < 0) {
                        return null;
                    }
                    body.write(buffer, 0, count);
                    left -= count;
                }
                session.request = new Router(body, 1);
                String type = session.headers.get("Content-Type");
                // startsWith lets a charset parameter follow the type; the body is still decoded
                // as UTF-8.
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    addParameters(session.params, body.toString("UTF-8"));
                }
            }
        } catch (IllegalArgumentException e) {
            // a bad escape or length
            return null;
        }
        return session;
    }

    // A repeated parameter keeps every value, one per line
    private static void addParameters(HashMap<String, String> parameters, String text) throws IOException {
        // For example, "a=1&&b&a=2" gives a as "1\n2" and b as an empty string, because empty
        // pieces are skipped.
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // URLDecoder also turns + into a space, as form encoding requires.
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            String before = parameters.get(name);
            parameters.put(name, before == null ? value : before + "\n" + value);
        }
    }

    // "if-modified-since" becomes "If-Modified-Since", as the handlers look fields up
    private static String canonicalName(String name) {
        // Lowercasing first makes "CONTENT-LENGTH" and "content-length" both come out as
        // "Content-Length".
        StringBuilder canonical = new StringBuilder(name.toLowerCase());
        for (int i = 0; i < canonical.length(); i++) {
            if (i == 0 || canonical.charAt(i - 1) == '-') {
                canonical.setCharAt(i, Character.toUpperCase(canonical.charAt(i)));
            }
        }
        return canonical.toString();
    }

    private static String readLine(InputStream stream) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Reading one byte at a time consumes nothing past the line, so the body stays in the
        // stream; each byte becomes one char, in the ISO-8859-1 manner.
        while ((c = stream.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        // Only an end of stream with nothing read throws; a final line with no newline is still
        // returned.
        if (c == -1 && line.length() == 0) {
            throw new IOException("Connection closed");
        }
        return line.toString();
    }
}
