package app.session;

/**
 * The connection a request arrived on, handed to every request handler.
 */
public interface HttpConnection {
}
