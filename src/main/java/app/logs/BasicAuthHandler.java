/*
 * Protects the next router with HTTP Basic credentials. When enabled, it decodes the Authorization
 * header and compares it with user and password. On a match it resets the failure count, stores
 * the user in the request router's data map and delegates. Any other outcome gets a 401 challenge.
 * Once failedAttempts reaches maxAttempts (and that is not -1), credentials are no longer checked
 * and every request receives the 401.
 */
package app.logs;

import app.compat.HttpUtils;
import app.response.HttpResponse;
import app.session.ClientSession;
import app.session.HttpConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class BasicAuthHandler implements RequestHandler {
    public volatile String user;
    public volatile String password;
    public volatile boolean authEnabled;
    public Router next;

    /**
     * Counts consecutive failures and is set back to 0 by any successful login.
     */
    public volatile AtomicLong failedAttempts;
    /**
     * -1 disables the attempt limit.
     */
    public volatile long maxAttempts;

    @Override
    public final HttpResponse handle(Router r, ClientSession session, HttpConnection c) throws IOException, InterruptedException {
        if (next == null) {
            return null;
        }
        if (!authEnabled) {
            return next.handle(r, session, c);
        }

        String auth = session.headers.get("Authorization");
        if ((maxAttempts == -1 || failedAttempts.get() < maxAttempts) && auth != null && auth.toLowerCase().startsWith("basic")) {
            // The scheme check is case-insensitive, but only the length of "Basic" (five
            // characters) is cut off, so "basic xyz" and "Basic xyz" both leave "xyz".
            String base64Credentials = auth.substring("Basic".length()).trim();
            byte[] decoded = HttpUtils.decodeBase64(base64Credentials);
            String credentials = new String(decoded, "UTF-8");
            // The limit of 2 keeps any further colons in the password, so "user:a:b" splits into
            // "user" and "a:b".
            String[] values = credentials.split(":", 2);

            if (values.length == 2 && values[0].equals(user) && values[1].equals(password)) {
                failedAttempts.set(0);
                ((HashMap) r.data).put("basic_auth_user", user);
                return next.handle(r, session, c);
            } else {
                // failed attempts are delayed one at a time to slow down guessing
                synchronized (this) {
                    // Holding this handler's lock makes concurrent failures wait out their three
                    // seconds one after another.
                    Thread.sleep(3000);
                }
                failedAttempts.incrementAndGet();
            }
        }

        // Reached for a missing header, another scheme, an exhausted limit or wrong credentials.
        HttpResponse response = new HttpResponse(401, "Unauthorized");
        response.headers.put("WWW-Authenticate", "Basic realm=\"Authentication required\", charset=\"UTF-8\"");
        return response;
    }
}
