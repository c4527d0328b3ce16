package http;

import app.server.DirectoryListingHandler;

/**
 * The logger factory; its loggers do nothing.
 */
public final class LogSink {
    public final int level;

    public LogSink(int level) {
        this.level = level;
    }

    public DirectoryListingHandler getLogger(String name) {
        return new DirectoryListingHandler(name);
    }
}
