package app.logs;

/**
 * Told of each request the server logs.
 */
public interface LogListener {
    void onRequestLogged(LogEntry entry);
}
