package app.http;

/**
 * One satisfiable byte range, both ends included.
 */
public final class ByteRange {
    public final long start;
    public final long end;
    public final long length;

    public ByteRange(long start, long end) {
        this.start = start;
        this.end = end;
        this.length = end - start + 1;
    }
}
