/*
 * Holds one process-wide MimeTypeResolver, created when the class loads.
 */
package app.compat;

public abstract class SharedState {
    public static final MimeTypeResolver instance = new MimeTypeResolver();
}
