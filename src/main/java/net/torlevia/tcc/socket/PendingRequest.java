/*
 * Holds a key, a token and a RecordListener for one request; all three are set once in the
 * constructor and only read through getters.
 */
package net.torlevia.tcc.socket;

public class PendingRequest {
    private String key;
    private String token;
    private RecordListener listener;

    public PendingRequest(String key, String token, RecordListener listener) {
        this.key = key;
        this.token = token;
        this.listener = listener;
    }

    public RecordListener getListener() {
        return listener;
    }

    public String getToken() {
        return token;
    }

    public String getKey() {
        return key;
    }
}
