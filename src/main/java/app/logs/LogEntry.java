/*
 * Pairs a handled request session with the response returned for it.
 */
package app.logs;

import app.response.HttpResponse;
import app.session.ClientSession;

public final class LogEntry {
    public ClientSession request;
    public HttpResponse response;
}
