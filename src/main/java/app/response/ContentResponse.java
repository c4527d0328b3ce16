/*
 * Builds responses of two kinds: an HTML page rendered in memory by HtmlBuilder for one FileEntry,
 * or a body streamed from an InputStream for a byte range. The constructor fixes the kind, and the
 * kind selects how writeTo and openStream behave. For the partial kind, content must be set to a
 * non-empty ArrayList of ByteRange before writeTo runs, and only its first range is sent.
 */
package app.response;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.http.ByteRange;
import app.http.HtmlBuilder;
import app.files.FileEntry;

final public class ContentResponse extends HttpResponse {

    private final int KIND_HTML = 0;
    private final int KIND_PARTIAL = 1;

    private final int kind;
    /**
     * Holds the rendered byte[] for the HTML kind, or the list of ByteRange for the partial kind;
     * writeTo and openStream cast it according to kind.
     */
    public Object content;

    public ContentResponse(String path, FileEntry file) {
        super((InputStream) null);
        kind = KIND_HTML;
        HtmlBuilder builder = new HtmlBuilder(path);
        builder.root.add(file);
        StringBuilder stringBuilder = new StringBuilder();
        builder.appendTo(stringBuilder, 0, builder.source.length() - 1);
        builder.root.clear();
        builder.cache.clear();
        byte [] content = stringBuilder.toString().getBytes();
        this.content = content;
        this.headers.put("Content-Type", "text/html");
        // The length is taken from the encoded bytes rather than the string, so multi-byte
        // characters are counted correctly.
        this.contentLength = content.length;
        this.headers.put("Content-Length", Long.toString(contentLength));
    }

    @Override
    public void writeTo(BufferedOutputStream os) throws IOException {
        switch (kind) {
            case KIND_HTML:
                super.writeTo(os);
                break;
            case KIND_PARTIAL: {
                String headers = buildHeader();
                // try-with-resources closes the source stream after the copy, whether it completes
                // or fails.
                try (InputStream in = this.input) {
                    os.write(headers.getBytes());
                    os.flush();
                    // skip to the start of the requested range
                    if (in.skip(((ArrayList<ByteRange>) content).get(0).start) != ((ArrayList<ByteRange>) content).get(0).start)
                        throw new IOException("Can not skip to start position");

                    // Copies until length bytes have been sent, and a read that overshoots leaves
                    // bytesLeft negative. With length 30000 and 20480-byte reads, the first read
                    // writes 20480 and leaves 9520. The second makes bytesLeft -10960 and writes
                    // -10960 + 20480 = 9520 bytes. Reaching exactly zero also stops. If the stream
                    // ends early, fewer bytes are sent.
                    long bytesLeft = ((ArrayList<ByteRange>) content).get(0).length;
                    int BUF_LEN = 20480;
                    byte[] buf = new byte[BUF_LEN];
                    int count;
                    while ((count = in.read(buf)) > 0) {
                        bytesLeft = bytesLeft - count;
                        if (bytesLeft > 0) {
                            os.write(buf, 0, count);
                        } else {
                            os.write(buf, 0, (int) bytesLeft + count);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public InputStream openStream() {
        // For the HTML kind each call returns a new stream over the same bytes, so the body can be
        // read more than once.
        switch (kind) {
            case KIND_HTML:
                return new ByteArrayInputStream((byte[]) content);
            default:
                return super.openStream();
        }
    }

    /**
     * Leaves content unset; writeTo for this kind needs it to hold the ranges first.
     */
    public ContentResponse(String mime, long length, InputStream input) {
        super(mime, length, input);
        this.kind = KIND_PARTIAL;
    }
}
