/*
 * A route entry made of a URI prefix, its allowed methods (null accepts any) and its handler.
 */
package app.logs;

import java.util.HashSet;
import java.util.Set;

public final class Route {
    public final String prefix;
    public final Set methods;
    public final RequestHandler handler;

    public Route(String prefix, HashSet methods, RequestHandler handler) {
        this.prefix = prefix;
        this.methods = methods;
        this.handler = handler;
    }
}
