package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.http.ByteRange;
import http.LogSink;

/**
 * HTTP dates, byte ranges and header lines, stream copying, and the logger factory.
 */
public abstract class HttpDates {
    public static LogSink loggers;

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /** A new format each call, since SimpleDateFormat isn't thread safe. */
    public static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * The ranges of a "bytes=" Range header ("0-99", "100-", "-50") within size bytes; throws
     * IllegalArgumentException for a header it can't read or a range past the end.
     */
    public static List<ByteRange> parseRanges(String header, long size) {
        if (!header.startsWith("bytes=")) {
            throw new IllegalArgumentException("Not a byte range: " + header);
        }
        List<ByteRange> ranges = new ArrayList<>();
        for (String spec : header.substring(6).split(",")) {
            spec = spec.trim();
            int dash = spec.indexOf('-');
            String first = spec.substring(0, dash);
            String last = spec.substring(dash + 1);
            long start;
            long end;
            if (first.isEmpty()) {
                start = Math.max(0, size - Long.parseLong(last));
                end = size - 1;
            } else {
                start = Long.parseLong(first);
                end = last.isEmpty() ? size - 1 : Math.min(Long.parseLong(last), size - 1);
            }
            if (start > end || start >= size) {
                throw new IllegalArgumentException("Range not satisfiable: " + spec);
            }
            ranges.add(new ByteRange(start, end));
        }
        return ranges;
    }

    /** "Name: value" lines; lines without a name are skipped. */
    public static HashMap<String, String> parseHeaders(String text) {
        HashMap<String, String> headers = new HashMap<>();
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && !line.substring(0, colon).trim().isEmpty()) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }
}
