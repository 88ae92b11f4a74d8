/*
 * Reads text from a connected socket on its own thread, cuts it into frames of the form @{...}@
 * and turns each frame into a JSONObject. Each object goes to the MessageParser, and any non-null
 * message is posted to the EventHub. Characters are kept in a buffer across reads, so a frame
 * split over two reads is parsed once its end arrives. close, called from another thread, sets the
 * stop flag and closes the socket, which ends run.
 */
package app.gateway;

import android.util.Log;

import app.gateway.model.BaseMessage;
import app.gateway.parse.MessageParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonSocketReader implements Runnable {

    private MessageParser parser;
    private EventHub listener;
    private Socket socket;
    private boolean stopped = false;
    JsonSocketReader(Socket sock, MessageParser parser, EventHub eventHub) {
        this.socket = sock;
        this.parser = parser;
        this.listener = eventHub;
    }

    /**
     * Closing the socket makes a read blocked in run throw IOException, which run logs as a closed
     * socket before returning.
     */
    public void close() {
        stopped = true;
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("JsonSocketReader", "Terminated... " + this.toString());
    }

    @Override
    public void run() {
        try {
            Log.d("JsonSocketReader", "Start on port:" + socket.getLocalPort());
            BufferedReader br = new BufferedReader((new InputStreamReader(socket.getInputStream())));
            char[] cbuf = new char[1024];
            StringBuilder sb = new StringBuilder();
            // The match is lazy, so each frame ends at the first "}@" after its "@{"; e.g.
            // "@{a}@@{b}@" gives two frames, not one.
            Pattern p = Pattern.compile("@\\{(.*?)\\}@");
            while (!stopped) {
                if (socket.getReceiveBufferSize() > 0 && !stopped) {
                    int len = br.read(cbuf);
                    if (len != -1) {
                        // Only the first len chars are new; the rest of cbuf still holds older
                        // data.
                        char[] temp = Arrays.copyOf(cbuf, len);
                        sb.append(new String(temp));
                    } else {
                        // -1 means end of stream; continue goes back to the loop test, which now
                        // exits.
                        Log.e("JsonSocketReader", "ERROR READ " + len + " LEN " + cbuf.length + " socket " + socket + " pointer " + this);
                        stopped = true;
                        continue;
                    }
                } else {
                    break;
                }
                Matcher m = p.matcher(sb);
                // End of the last frame found; it stays 0 if none, so the delete below removes
                // nothing.
                int consumed = 0;
                while (m.find()) {
                    consumed = m.end();
                    String found = m.group();
                    String message = "";
                    // Drops the framing character at each end, the "@" before the JSON object and the
                    // "@" after it.
                    message += found.substring(1, found.length() - 1);
                    Log.i("JsonSocketReader", "PARSE: " + message);
                    // A frame that fails to parse is printed and skipped, so later frames in the
                    // same buffer are still handled.
                    try {
                        JSONObject jobj = new JSONObject(message);
                        BaseMessage bmsg = parser.parse(jobj);
                        if (bmsg != null) {
                            this.listener.postEvent(bmsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Frames already posted are dropped; a frame cut by the read waits for the rest.
                sb.delete(0, consumed);
            }
            Log.i("JsonSocketReader", "### CLOSE SOCKET ### " + this.toString());
            br.close();
            socket.close();
        } catch (IOException e) {
            Log.i("JsonSocketReader", "Socket closed");
        }
    }

}
