/*
 * Pairs a path string with an in-memory byte buffer; no logic.
 */
package app.session;

import java.io.ByteArrayOutputStream;

public final class PendingData {
    public String path;
    public ByteArrayOutputStream bos;
}
