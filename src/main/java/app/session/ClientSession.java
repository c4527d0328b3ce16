package app.session;

import app.logs.Router;

import app.http.Connection;

import java.util.HashMap;
import java.util.HashSet;

public final class ClientSession {
    public Connection connection;

    public long startTime;
    public String remoteAddress;
    public String method;
    public String uri;
    public String query;
    public String userAgent;
    public Router request;
    public HashMap<String, String> headers;
    public HashSet<String> tags;
    public HashMap<String, String> cookies;
    public HashMap<String, String> formData;
    public long lastAccess;
}
