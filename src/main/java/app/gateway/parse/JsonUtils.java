/*
 * Static helpers for reading ints from JSON fields and for splitting a value at '#'.
 */
package app.gateway.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Returns -1 when the field is missing (JSONException) or its text is not an int; e.g. "12"
     * gives 12, "x" gives -1.
     */
    public static int parseIntField(JSONObject jobj, String fieldName) {
        try {
            return Integer.parseInt(jobj.getString(fieldName));
        } catch (NumberFormatException | JSONException e) {
            return -1;
        }
    }

    /**
     * Text before the first '#', or the whole value if there is none; e.g. "a#b" gives "a", and
     * "#" splits to an empty array, giving "".
     */
    public static String beforeHash(String value) {
        String[] parts = value.split("#");
        String first = "";
        if(parts.length >= 1) {
            first = parts[0];
        }
        return first;
    }

    /**
     * Non-null only when the split yields exactly two parts; e.g. "a#b" gives "b", while "a", "a#"
     * and "a#b#c" give null.
     */
    public static String afterHash(String value) {
        String[] parts = value.split("#");
        String second = null;
        if(parts.length == 2) {
            second = parts[1];
        }
        return second;
    }

    /**
     * optString gives "" for a missing field, which fails parseInt and returns -1.
     */
    public static int optIntField(JSONObject jobj, String fieldName) {
        try {
            return Integer.parseInt(jobj.optString(fieldName));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
