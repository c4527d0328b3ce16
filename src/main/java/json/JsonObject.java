/*
 * Holds named values in a LinkedHashMap and writes them as JSON object text in the order keys were
 * first put. Putting a key again replaces its value but keeps its place.
 */
package json;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object whose text keeps the order of put.
 */
public final class JsonObject {
    public final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public void put(String name, Object value) {
        values.put(name, value);
    }

    static String write(Object value) {
        // Only strings are quoted and escaped; numbers, booleans, null and nested JsonObject or
        // JsonArray print through String.valueOf.
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            text.append(text.length() > 1 ? "," : "").append(JSONObject.quote(entry.getKey())).append(':').append(write(entry.getValue()));
        }
        return text.append('}').toString();
    }
}
