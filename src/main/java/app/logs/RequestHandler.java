/*
 * Shared contract of the routing, auth and logging stages; each returns a response or null.
 */
package app.logs;

import app.response.HttpResponse;
import app.session.ClientSession;
import app.session.HttpConnection;

import java.io.IOException;

public interface RequestHandler {
    HttpResponse handle(Router r, ClientSession session, HttpConnection c) throws IOException, InterruptedException;
}
