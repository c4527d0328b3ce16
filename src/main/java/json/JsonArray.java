/*
 * Holds values in insertion order and writes them as JSON array text.
 */
package json;

import java.util.ArrayList;

/**
 * A JSON array.
 */
public final class JsonArray {
    public final ArrayList<Object> values = new ArrayList<>();

    public void add(Object value) {
        values.add(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[");
        for (Object value : values) {
            // Once something follows the "[", length is over 1, so a comma goes first; this gives,
            // for example, [1,"a"].
            text.append(text.length() > 1 ? "," : "").append(JsonObject.write(value));
        }
        return text.append(']').toString();
    }
}
