/*
 * The client is used in a fixed order: connect opens the socket and queues CONNECT; once the
 * server answers CONNECTED, state 2 is reported. sendRequest and unsubscribe add and remove
 * entries in the requests map, and each sends its frame. onFrame runs on OkHttp's listener thread
 * and routes each MESSAGE through that map. disconnect raises the closing flag, so the close or
 * failure it causes is not reported as a state.
 */
package net.torlevia.tcc.socket;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.torlevia.tcc.util.DebugLog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * STOMP client over a WebSocket for the live device-state updates. Frames are HeaderedRecords.
 * sendRequest subscribes a PendingRequest (id = its key, destination = its token); each MESSAGE
 * for that subscription goes to the request's RecordListener on the given handler. Connection
 * states go to the ProgressListener, also on the handler: 1 connecting, 2 connected, 3 failed,
 * 4 closed by the server (3 and 4 mean the caller should reconnect).
 * <p>
 * The system property "tcc.socket.url", when set, replaces the URL given (the setting that points
 * the app at a stand-in server).
 */
public class SocketClient {

    private static final String TAG = SocketClient.class.getName();

    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_CLOSED = 4;

    private final String url;
    private final Map<String, String> headers;
    private final boolean logFrames;
    private final ProgressListener progressListener;
    private final Handler handler;
    /**
     * Keyed by subscription id. It is a concurrent map because onFrame reads it on OkHttp's thread
     * while the caller's thread adds and removes entries.
     */
    private final Map<String, PendingRequest> requests = new ConcurrentHashMap<>();
    private WebSocket webSocket;
    /**
     * Written by connect and disconnect and read in listener callbacks on another thread. While it
     * is true, STATE_CLOSED and STATE_FAILED are not reported, so a deliberate disconnect never
     * asks the caller to reconnect.
     */
    private volatile boolean closing;

    public SocketClient(String url, Map<String, String> headers, boolean logFrames,
                        ProgressListener progressListener, Handler handler) {
        String override = System.getProperty("tcc.socket.url");
        this.url = override != null && !override.isEmpty() ? override : url;
        // A null map becomes empty so that connect can copy it.
        this.headers = headers != null ? headers : new HashMap<String, String>();
        this.logFrames = logFrames;
        this.progressListener = progressListener;
        this.handler = handler;
    }

    /**
     * With a handler, the work runs on that handler's thread; without one, it runs on the calling
     * thread, which for incoming frames is OkHttp's thread.
     */
    private void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private void progress(final int state) {
        if (progressListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    progressListener.onProgress(state);
                }
            });
        }
    }

    /**
     * Every frame built here has an empty body. Before connect or after disconnect, webSocket is
     * null, so the frame is only logged.
     */
    private void send(String command, Map<String, String> properties) {
        String frame = HeaderedRecord.serialize(command, properties, "");
        if (logFrames) {
            DebugLog.logDebug(TAG, ">>> " + frame);
        }
        if (webSocket != null) {
            webSocket.send(frame);
        }
    }

    public void connect() {
        // Cleared so that states are reported again after an earlier disconnect.
        closing = false;
        progress(STATE_CONNECTING);
        Request.Builder request = new Request.Builder().url(url);
        webSocket = new OkHttpClient().newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                onFrame(text);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answers the server's close with the normal code 1000, which leads on to
                // onClosed.
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                if (!closing) {
                    progress(STATE_CLOSED);
                }
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                DebugLog.logError(TAG, "socket failure: " + t);
                if (!closing) {
                    progress(STATE_FAILED);
                }
            }
        });
        // OkHttp sends queued frames in order once the handshake is done, so CONNECT goes first.
        Map<String, String> connect = new HashMap<>(headers);
        // Offers STOMP 1.1 and 1.2; a heart-beat of "0,0" asks for no heartbeats in either
        // direction.
        connect.put("accept-version", "1.1,1.2");
        connect.put("heart-beat", "0,0");
        send("CONNECT", connect);
    }

    private void onFrame(String text) {
        if (logFrames) {
            DebugLog.logDebug(TAG, "<<< " + text);
        }
        HeaderedRecord frame = HeaderedRecord.parse(text);
        // A null parse result means there is no frame to act on, so nothing is reported.
        if (frame == null) {
            return;
        }
        if ("CONNECTED".equals(frame.getHeader())) {
            progress(STATE_CONNECTED);
        } else if ("MESSAGE".equals(frame.getHeader())) {
            // A missing subscription header becomes the string "null", so the lookup finds nothing
            // unless a request was registered under that key.
            final PendingRequest request = requests.get(String.valueOf(frame.getProperties().get("subscription")));
            if (request != null && request.getListener() != null) {
                final HeaderedRecord message = frame;
                post(new Runnable() {
                    @Override
                    public void run() {
                        request.getListener().onRecord(message.getProperties(), message.getBody());
                    }
                });
            }
        } else if ("ERROR".equals(frame.getHeader())) {
            DebugLog.logError(TAG, "server error: " + frame.getProperties().get("message"));
        }
    }

    public void sendRequest(PendingRequest request) {
        // The request is stored before SUBSCRIBE goes out, so a MESSAGE that arrives right away
        // finds it; reusing a key replaces the earlier request.
        requests.put(request.getKey(), request);
        Map<String, String> subscribe = new HashMap<>();
        subscribe.put("id", request.getKey());
        subscribe.put("destination", request.getToken());
        send("SUBSCRIBE", subscribe);
    }

    public void unsubscribe(String key) {
        // Only a registered key sends UNSUBSCRIBE, so an unknown or repeated key does nothing.
        if (requests.remove(key) != null) {
            Map<String, String> unsubscribe = new HashMap<>();
            unsubscribe.put("id", key);
            send("UNSUBSCRIBE", unsubscribe);
        }
    }

    public void disconnect() {
        // Set first so that the onClosed callback caused by the close below reports nothing.
        closing = true;
        if (webSocket != null) {
            // OkHttp still sends messages queued before close, so DISCONNECT goes out ahead of the
            // close frame.
            send("DISCONNECT", new HashMap<String, String>());
            webSocket.close(1000, null);
            // Later send calls drop their frames until connect runs again.
            webSocket = null;
        }
    }
}
