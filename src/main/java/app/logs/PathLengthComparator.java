/*
 * Orders routes by descending prefix length, so the longest prefixes are tried first.
 */
package app.logs;

import java.util.Comparator;

public final class PathLengthComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        return Integer.compare(((Route) obj2).prefix.length(), ((Route) obj1).prefix.length());
    }
}
