/*
 * Converts between text records and their parts: a header line, "key:value" property lines, a
 * blank line, then a body ended by NUL. serialize writes that layout through toText, and parse
 * reads it back, skipping leading blank lines.
 */
package net.torlevia.tcc.socket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeaderedRecord {
    private String header;
    private Map<String, String> properties;
    private String body;

    public HeaderedRecord(String header, Map<String, String> properties, String body) {
        this.header = header;
        // Null properties or body become an empty map or "", so those getters never return null.
        this.properties = properties != null ? properties : new HashMap<String, String>();
        this.body = body != null ? body : "";
    }

    public static HeaderedRecord parse(String response) {
        // String.split drops trailing empty strings, so blank lines at the end do not reach the
        // loop.
        List<String> lines = new ArrayList<String>(Arrays.asList(response.split("\n")));

        while (lines.size() > 0 && lines.get(0).equals(""))
            lines.remove(0);

        // Input made only of empty lines has no header, and the result is null.
        if (lines.size() == 0)
            return null;

        String header = lines.get(0);

        Map<String, String> properties = new HashMap<String, String>();
        lines.remove(0);

        boolean fetchingBody = false;
        boolean firstBodyLine = true;
        String body = "";

        for (String line : lines) {
            if (fetchingBody) {
                // NULs are stripped and body lines are joined with "\n", so "x\0" parses
                // back to "x".
                if (!firstBodyLine)
                    body += "\n";
                firstBodyLine = false;
                for (int i = 0; i < line.length(); i++) {
                    Character c = line.charAt(i);
                    if (!c.equals('\0'))
                        body += c;
                }
            }
            else {
                // Only the first empty line switches to the body; later empty lines become empty
                // body lines.
                if (line.equals("")) {
                    fetchingBody = true;
                    continue;
                }

                // The key ends at the first colon; the rest of the line is the value. A repeated
                // key keeps its last value.
                String[] part = line.split(":", 2);
                properties.put(part[0], part[1]);
            }
        }

        return new HeaderedRecord(header, properties, body);
    }

    /**
     * serialize("H", {k=v}, "b") gives "H\nk:v\n\nb\0", which parse turns back into header "H",
     * property k to v and body "b".
     */
    public static String serialize(String header, Map<String, String> properties, String body) {
        return new HeaderedRecord(header, properties, body).toText();
    }

    private String toText() {
        String text = header + "\n";

        // Properties are written in the map's iteration order.
        for (String key : properties.keySet()) {
            text += key + ":" + properties.get(key);
            text += "\n";
        }

        text += "\n" + body + "\0";

        return  text;
    }

    public String getBody() {
        return body;
    }

    public String getHeader() {
        return header;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
