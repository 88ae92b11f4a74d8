/*
 * Runs a loopback STOMP-over-WebSocket broker. start opens a server socket on a free port and an
 * acceptor thread, which gives each client a Connection with its own reader thread. A connection
 * does the HTTP upgrade, joins text frames into STOMP frames and keeps its subscriptions (id to
 * destination) in a map. publish, subscriberCount and close read or change that map. publish
 * serves tests, publishDevice and client SENDs alike, and numbers each MESSAGE from one counter
 * shared by all connections.
 */
package stubs.devicesocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the live-update socket server (wss://ws.condo.example/api/deviceSocket): a STOMP
 * broker over WebSocket on 127.0.0.1. It answers CONNECT with CONNECTED, keeps each connection's
 * SUBSCRIBE (id, destination) until UNSUBSCRIBE/DISCONNECT, and sends every message published to
 * a destination (by publish, publishDevice or a client's SEND) as a MESSAGE frame to the
 * subscriptions on that destination.
 */
public final class DeviceSocketServer {

    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket serverSocket;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private int messageIds;

    private DeviceSocketServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        Thread acceptor = new Thread(this::acceptLoop, "device-socket-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts on a free port of 127.0.0.1. */
    public static DeviceSocketServer start() throws IOException {
        return new DeviceSocketServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
    }

    /** The URL to put in the app's "tcc.socket.url" setting. */
    public String url() {
        return "ws://127.0.0.1:" + serverSocket.getLocalPort() + "/api/deviceSocket";
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Connection c : connections) {
            c.close();
        }
    }

    /** Number of live subscriptions on a destination (for waiting until a screen subscribed). */
    public int subscriberCount(String destination) {
        int n = 0;
        for (Connection c : connections) {
            for (String d : c.subscriptions.values()) {
                if (d.equals(destination)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Sends body to every subscription on destination; returns how many got it. */
    public synchronized int publish(String destination, String body) {
        int sent = 0;
        for (Connection c : connections) {
            for (Map.Entry<String, String> s : c.subscriptions.entrySet()) {
                if (s.getValue().equals(destination)) {
                    Map<String, String> headers = new LinkedHashMap<>();
                    headers.put("subscription", s.getKey());
                    headers.put("destination", destination);
                    headers.put("message-id", String.valueOf(++messageIds));
                    headers.put("content-type", "application/json");
                    if (c.sendFrame("MESSAGE", headers, body)) {
                        sent++;
                    }
                }
            }
        }
        return sent;
    }

    /**
     * A changed smart-home device of a unit, as the backend announces it: on the unit's topic of
     * that device type and on the unit's all-devices topic.
     */
    public int publishDevice(long unitId, String deviceType, String deviceJson) {
        return publish("/topic/condo-units/" + unitId + "/deviceType/" + deviceType, deviceJson)
                + publish("/topic/condo-units/" + unitId + "/devices", deviceJson);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Connection c = new Connection(socket);
                connections.add(c);
                Thread t = new Thread(c::run, "device-socket-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private final class Connection {
        final Socket socket;
        final Map<String, String> subscriptions = new java.util.concurrent.ConcurrentHashMap<>();
        OutputStream out;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                InputStream in = socket.getInputStream();
                out = socket.getOutputStream();
                if (!handshake(in)) {
                    return;
                }
                DataInputStream data = new DataInputStream(in);
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                while (true) {
                    int b0 = data.readUnsignedByte();
                    int b1 = data.readUnsignedByte();
                    int opcode = b0 & 0x0f;
                    long len = b1 & 0x7f;
                    if (len == 126) {
                        len = data.readUnsignedShort();
                    } else if (len == 127) {
                        len = data.readLong();
                    }
                    byte[] mask = new byte[4];
                    if ((b1 & 0x80) != 0) {
                        data.readFully(mask);
                    }
                    byte[] payload = new byte[(int) len];
                    data.readFully(payload);
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                    if (opcode == 8) {
                        writeFrame(0x88, payload);
                        return;
                    } else if (opcode == 9) {
                        writeFrame(0x8A, payload);
                    } else if (opcode == 1 || opcode == 0) {
                        message.write(payload);
                        if ((b0 & 0x80) != 0) {
                            onStomp(new String(message.toByteArray(), StandardCharsets.UTF_8));
                            message.reset();
                        }
                    }
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                close();
            }
        }

        boolean handshake(InputStream in) throws IOException {
            String key = null;
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    String l = line.toString().trim();
                    line.setLength(0);
                    if (l.isEmpty()) {
                        break;
                    }
                    int colon = l.indexOf(':');
                    if (colon > 0 && l.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                        key = l.substring(colon + 1).trim();
                    }
                } else {
                    line.append((char) c);
                }
            }
            if (key == null) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return false;
            }
            String accept;
            try {
                accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + WS_GUID).getBytes(StandardCharsets.US_ASCII)));
            } catch (Exception e) {
                throw new IOException(e);
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return true;
        }

        void onStomp(String text) {
            // A STOMP frame: command line, header lines, a blank line, the body up to NUL.
            int start = 0;
            while (start < text.length() && (text.charAt(start) == '\n' || text.charAt(start) == '\r')) {
                start++;
            }
            if (start >= text.length()) {
                return; // heart-beat
            }
            String[] parts = text.substring(start).split("\n\n", 2);
            String[] lines = parts[0].split("\n");
            String command = lines[0].trim();
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    // Header values are used as written: the STOMP 1.2 escapes (\c, \n, \r, \\)
                    // are not undone here, and any content-length header is ignored, so the body
                    // ends at its first NUL.
                    headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1).trim());
                }
            }
            String body = parts.length > 1 ? parts[1] : "";
            int nul = body.indexOf('\0');
            if (nul >= 0) {
                body = body.substring(0, nul);
            }
            switch (command) {
                case "CONNECT":
                case "STOMP":
                    Map<String, String> connected = new LinkedHashMap<>();
                    connected.put("version", "1.2");
                    // Always answers version 1.2 and heart-beat 0,0, ignoring the client's
                    // accept-version and heart-beat headers, where STOMP 1.2 lets the two sides
                    // agree on heart-beat intervals.
                    connected.put("heart-beat", "0,0");
                    sendFrame("CONNECTED", connected, "");
                    break;
                case "SUBSCRIBE":
                    if (headers.containsKey("id") && headers.containsKey("destination")) {
                        subscriptions.put(headers.get("id"), headers.get("destination"));
                    } else {
                        error("SUBSCRIBE needs id and destination");
                    }
                    break;
                case "UNSUBSCRIBE":
                    subscriptions.remove(String.valueOf(headers.get("id")));
                    break;
                case "SEND":
                    publish(String.valueOf(headers.get("destination")), body);
                    break;
                case "DISCONNECT":
                    // DISCONNECT only drops subscriptions: no RECEIPT is sent and the socket stays
                    // open, whereas STOMP 1.2 answers a receipt header with a RECEIPT frame.
                    subscriptions.clear();
                    break;
                default:
                    error("unknown command " + command);
            }
        }

        /**
         * The connection stays open after this ERROR frame, whereas STOMP 1.2 has the server close
         * it right after sending ERROR.
         */
        void error(String message) {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("message", message);
            sendFrame("ERROR", headers, "");
        }

        synchronized boolean sendFrame(String command, Map<String, String> headers, String body) {
            StringBuilder frame = new StringBuilder(command).append('\n');
            for (Map.Entry<String, String> h : headers.entrySet()) {
                frame.append(h.getKey()).append(':').append(h.getValue()).append('\n');
            }
            frame.append('\n').append(body).append('\0');
            try {
                writeFrame(0x81, frame.toString().getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        synchronized void writeFrame(int first, byte[] payload) throws IOException {
            out.write(first);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >>> 8);
                out.write(payload.length & 0xff);
            } else {
                out.write(127);
                for (int i = 7; i >= 0; i--) {
                    out.write((int) (((long) payload.length >>> (8 * i)) & 0xff));
                }
            }
            out.write(payload);
            out.flush();
        }

        void close() {
            connections.remove(this);
            subscriptions.clear();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
