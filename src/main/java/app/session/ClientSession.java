/*
 * Plain holder for one client's request state: connection, timing, remote address, method, URI and
 * query. It also keeps parsed parameters, cookies, headers and a set of arbitrary tags, with no
 * logic of its own.
 */
package app.session;

import app.logs.Router;

import java.util.HashMap;
import java.util.HashSet;

public final class ClientSession {
    public HttpConnection connection;

    public long startTime;
    public String remoteAddress;
    public String method;
    public String uri;
    public String query;
    public String userAgent;
    public Router request;
    public HashMap<String, String> params;
    public HashSet<Object> tags;
    public HashMap<String, String> cookies;
    public HashMap<String, String> headers;
    public long lastAccess;
}
