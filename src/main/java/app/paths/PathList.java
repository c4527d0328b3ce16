/*
 * Splits text on "\n" and keeps each non-empty line, in order, as one path. A line of spaces is
 * kept, and a trailing "\r" stays attached to its line.
 */
package app.paths;

import java.util.ArrayList;

/**
 * Paths given one per line.
 */
public final class PathList {
    public final ArrayList<String> entries = new ArrayList<>();

    public PathList(String lines) {
        for (String line : lines.split("\n")) {
            if (!line.isEmpty()) {
                entries.add(line);
            }
        }
    }

    public String get(int index) {
        return entries.get(index);
    }
}
