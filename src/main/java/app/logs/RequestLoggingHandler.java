/*
 * Wraps the auth stage. It runs the request through next and puts back any URI that a route prefix
 * stripped. It then records the session and response in a bounded, newest-first history and
 * notifies the service when one is attached.
 */
package app.logs;

import com.sylador.simpleserver.service.ServerService;

import app.response.HttpResponse;
import app.session.ClientSession;
import app.session.HttpConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

public final class RequestLoggingHandler implements RequestHandler {
    public BasicAuthHandler next;
    public ServerService service;

    public final LinkedList history = new LinkedList();
    public final int maxHistory = 1000;

    @Override
    public final HttpResponse handle(Router r, ClientSession session, HttpConnection c) throws IOException, InterruptedException {
        if (next == null) {
            return null;
        }

        HttpResponse response = next.handle(r, session, c);

        // r must be a map-backed router, because original_path is read from its data.
        if (((HashMap) r.data).containsKey("original_path")) {
            session.uri = (String) ((HashMap) r.data).get("original_path");
        }

        LogEntry entry = new LogEntry();
        entry.request = session;
        entry.response = response;

        synchronized (history) {
            // At 1000 entries the oldest one, at the tail, is removed before the new one is added
            // at the front.
            if (history.size() >= maxHistory) {
                history.removeLast();
            }
            history.addFirst(entry);
        }

        if (service != null) {
            service.onRequestLogged(entry);
        }

        return response;
    }
}
