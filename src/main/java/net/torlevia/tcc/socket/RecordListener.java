/*
 * Callback that receives a record as its property map and body text.
 */
package net.torlevia.tcc.socket;

import java.util.Map;

public interface RecordListener {
    public void onRecord(Map<String, String> properties, String body);
}
