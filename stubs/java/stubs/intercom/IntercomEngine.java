/*
 * Stand-in for the native intercom engine (the two native libraries VipComelitEngine loads with
 * ReLinker). It is picked by the setting -Dvipcomelit.engine=stubs.intercom.IntercomEngine.
 * Like the native engine it is the client of the module's loopback event socket: it connects to
 * the port given to init() and reports everything as "@{...}@" JSON frames. It plays the
 * intercom gateway through IntercomGateway (requests on viper channels, unit registration, calls,
 * doors, relays) and serves generated media for connected calls: stream info, RGB565 frames
 * (software decoding), JPEG frames (MJPEG decoding) and a 440 Hz tone as received audio.
 *
 * Frame out-arrays are filled the way CallMediaController reads them: the first gets the frame
 * number (timestamp), the second the width, the third the height and the fourth the status.
 */
package stubs.intercom;

import android.graphics.Bitmap;

import app.gateway.core.types.MsgType;
import app.gateway.types.DisconnectCause;
import app.gateway.types.EventId;
import app.gateway.types.EventKind;
import app.gateway.types.Status;
import app.gateway.types.UnitKind;
import app.gateway.types.UnitType;
import app.gateway.types.rtsp.RtspFsmStatus;
import app.gateway.types.rtsp.RtspMessageType;

import com.bratetix.vipcomelit.VipComelitEngine;
import com.bratetix.vipcomelit.model.call.CallFsmStatus;
import com.bratetix.vipcomelit.types.vip.VipMsgTypeId;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the intercom engine by answering the app's calls in Java, with one counter handing out
 * system, unit and call (fsm) ids alike, and a map of Call records keyed by fsm id that the
 * test-facing methods (ring, switchboardCall, hangUp, getCall) share with the engine overrides.
 * Every report is built as a frame and queued on a single-thread executor that writes it to the
 * socket opened in init, so frames keep their order; frames emitted before init or after stop are
 * dropped, and a failed write clears the alive flag. vipUnits keeps one VIP unit per system, and
 * ring and switchboardCall use whichever entry that map yields first. The media methods answer
 * only for a call that is connected and belongs to the given system, and they pace each call to at
 * most one frame per 100 ms and one audio packet per 20 ms.
 */
public class IntercomEngine extends VipComelitEngine {

    private static final int WIDTH = 160, HEIGHT = 120, FPS = 10, MJPG = 129;

    /** One call on a VIP unit or one RTSP stream, keyed by fsm id. */
    public static final class Call {
        final int system, unit, fsm;
        final String peer;
        final boolean rtsp;
        public volatile boolean connected;
        volatile int framesSent;
        volatile int samplesReceived;
        /** loudest sample of the last audio packet received from the phone */
        public volatile int lastPeak;
        public volatile int videoRequests;
        volatile long lastFrameMillis;
        volatile long lastAudioMillis;
        volatile String recordPath;

        Call(int system, int unit, int fsm, String peer, boolean rtsp) {
            this.system = system;
            this.unit = unit;
            this.fsm = fsm;
            this.peer = peer;
            this.rtsp = rtsp;
        }
    }

    private final IntercomGateway gateway = IntercomGateway.get();
    private final AtomicInteger ids = new AtomicInteger(0);
    private final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    /** VIP unit id per system */
    private final Map<Integer, Integer> vipUnits = new ConcurrentHashMap<>();
    private ExecutorService sender;
    private Socket socket;
    private OutputStream out;
    private volatile boolean alive;

    public IntercomEngine() {
        super();
    }

    // ---- driven by the person at the door / the building (tests and the start command) ----

    /** An entrance panel of the building calls the apartment. Returns the call's fsm id, or -1. */
    public int ring(String entranceAddress) {
        Map.Entry<Integer, Integer> unit = firstUnit();
        if (unit == null || !gateway.hasEntrance(entranceAddress)) return -1;
        Call call = new Call(unit.getKey(), unit.getValue(), ids.incrementAndGet(), entranceAddress, false);
        calls.put(call.fsm, call);
        sendStatus(call, CallFsmStatus.IN_ALERTING, 0, UnitKind.PORTER);
        sendCapabilities(call, UnitKind.PORTER);
        return call.fsm;
    }

    /** The switchboard calls in; a switchboard call has no fsm of its own, so it is call 0. */
    public boolean switchboardCall(String address) {
        Map.Entry<Integer, Integer> unit = firstUnit();
        if (unit == null) return false;
        calls.put(0, new Call(unit.getKey(), unit.getValue(), 0, address, false));
        emit(UnitType.VIP.getCode(), VipMsgTypeId.CFP_EVENT.getCode(), unit.getKey(), unit.getValue(),
                data("logaddr", address, "event_id", EventId.CFP_CALL.getCode()));
        return true;
    }

    /** The gateway tells every connected system that its configuration changed. */
    public void configurationChanged() {
        for (Integer system : vipUnits.keySet()) {
            emit(UnitType.NONE.getCode(), MsgType.VIPER_CHANNEL_MSG.getCode(), system, 0, data("channel_id", system,
                    "message", "{\"message-type\":\"notification\",\"message\":\"configuration-changed\"}"));
        }
    }

    /** The far end hangs up. */
    public void hangUp(int fsm) {
        Call call = calls.remove(fsm);
        if (call != null) release(call);
    }

    public Call getCall(int fsm) {
        return calls.get(fsm);
    }

    public boolean isRecording(int fsm) {
        Call call = calls.get(fsm);
        return call != null && call.recordPath != null;
    }

    private Map.Entry<Integer, Integer> firstUnit() {
        for (Map.Entry<Integer, Integer> e : vipUnits.entrySet()) return e;
        return null;
    }

    // ---- event socket ----

    private static JSONObject data(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private void emit(int unitType, int msgType, int system, int unit, JSONObject msgData) {
        final String frame;
        try {
            frame = "@" + new JSONObject().put("unit_type_id", unitType).put("msg_type_id", msgType)
                    .put("system_id", system).put("unit_id", unit).put("msg_data", msgData) + "@";
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        ExecutorService s = sender;
        if (s == null) return;
        s.execute(() -> {
            try {
                if (out != null) {
                    out.write(frame.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                alive = false;
            }
        });
    }

    private void sendStatus(Call call, CallFsmStatus status, int direction, UnitKind role) {
        emit(UnitType.VIP.getCode(), VipMsgTypeId.CALL_FSM_STATUS_CHANGE.getCode(), call.system, call.unit,
                data("fsm_id", call.fsm, "call_fsm_status_id", status.getCode(), "peer_logaddr", call.peer,
                        "call_type_id", 0, "call_direction_id", direction, "role_id", role.getCode()));
    }

    private void sendCapabilities(Call call, UnitKind role) {
        emit(UnitType.VIP.getCode(), VipMsgTypeId.CALL_EVENT.getCode(), call.system, call.unit,
                data("fsm_id", call.fsm, "event_id", EventKind.CAP_REPORT.getCode(), "capab_audio_dst", 1,
                        "capab_audio_src", 1, "capab_video_dst", 0, "capab_video_src", 1, "capab_opendoor", 1,
                        "capab_mstream", 0, "role_id", role.getCode()));
    }

    private void release(Call call) {
        call.connected = false;
        if (call.rtsp) {
            emit(UnitType.RTSP.getCode(), RtspMessageType.STATUS_CHANGE.getCode(), call.system, call.unit,
                    data("fsm_id", call.fsm, "rtsp_fsm_status_id", RtspFsmStatus.CLOSED.getCode()));
            return;
        }
        emit(UnitType.VIP.getCode(), VipMsgTypeId.CALL_EVENT.getCode(), call.system, call.unit,
                data("fsm_id", call.fsm, "event_id", EventKind.RELEASED.getCode(), "cause_id", DisconnectCause.NORMAL.getCode()));
        sendStatus(call, CallFsmStatus.CLOSED, 0, UnitKind.PORTER);
    }

    // ---- lifecycle ----

    @Override
    public int init(String ip, String mask, int port, boolean secure) {
        try {
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            out = socket.getOutputStream();
            sender = Executors.newSingleThreadExecutor();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public void start() {
        alive = socket != null;
    }

    @Override
    public int stop() {
        alive = false;
        ExecutorService s = sender;
        sender = null;
        if (s != null) {
            s.shutdown();
            try {
                s.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
        return 0;
    }

    @Override
    public void setSessionId(int sessionId) {
    }

    @Override
    public void destroyInstance() {
        calls.clear();
        vipUnits.clear();
    }

    @Override
    public boolean isEngineAlive() {
        return alive;
    }

    @Override public int setLevelEchoCanceller(int l) { return 0; }
    @Override public int setDelayEchoCanceller(int l) { return 0; }
    @Override public int setUseEchoCanceller(boolean c2) { return 0; }
    @Override public void setAudioShiftVolume(float volumeIn, float volumeOut) { }
    @Override public void setAudioEncodeDecode(boolean n, boolean n2, boolean b) { }

    // ---- systems, channels, units ----

    @Override
    public int createSystem() {
        return ids.incrementAndGet();
    }

    @Override
    public int createViperSystem(String host, int tcpPort, int udpPort, int mode) {
        return host == null || host.isEmpty() ? -1 : ids.incrementAndGet();
    }

    @Override
    public int createViperP2pSystem(char serverType, String domain, String mcId, String login, String passw, String ptid,
                                    String osid, String ptForwId, String userId, String sipAddr, String pubKeyStub,
                                    String forwOpt, int timeout, String tcpRifling, int myNat) {
        int system = ids.incrementAndGet();
        emit(UnitType.NONE.getCode(), MsgType.VIPER_CONNECTION_EVENT.getCode(), system, 0, data("type_id", 0));
        return system;
    }

    @Override
    public int removeSystem(int systemId) {
        vipUnits.remove(systemId);
        calls.values().removeIf(c -> c.system == systemId);
        return 0;
    }

    @Override
    public int sysViperOpenChannel(int system, int connection) {
        emit(UnitType.NONE.getCode(), MsgType.VIPER_CHANNEL_OPEN_RES.getCode(), system, 0,
                data("channel_id", system, "connection_id", connection, "status_id", 0));
        return 0;
    }

    @Override
    public int sysViperSendOnChannel(int system, int connection, String message) {
        String reply = gateway.answer(system, message);
        if (reply == null) return -1;
        emit(UnitType.NONE.getCode(), MsgType.VIPER_CHANNEL_MSG.getCode(), system, 0,
                data("channel_id", system, "message", reply));
        return 0;
    }

    @Override
    public int sysCreateVipUnit(int system, String address, String subaddress, int deviceType, int flags) {
        int unit = ids.incrementAndGet();
        vipUnits.put(system, unit);
        emit(UnitType.VIP.getCode(), VipMsgTypeId.SUBUNIT_FSM_STATUS_CHANGE.getCode(), system, unit,
                data("subunit_fsm_status_id", 1));
        return unit;
    }

    @Override public int sysCreateRtspUnit(int systemId, int unitId) { return ids.incrementAndGet(); }
    @Override public int sysRemoveRtspUnit(int systemId, int unitId) { return 0; }
    @Override public int sysRtspStopUnit(int systemId, int unitId) { return 0; }
    @Override public int sysRtspSetCallTimeParam(int systemId, int unitId, int a, int b) { return 0; }
    @Override public int sysVipSetCallTimeParam(int sysId, int unitId, int j, int k) { return 0; }
    @Override public int sysVipSetCallNumberRestriction(int sysId, int unitId, int a, int b, int c) { return 0; }
    @Override public int sysVipSetDivertCall(int sysId, int unitId, String s, boolean a, boolean b, int d, boolean c) { return 0; }
    @Override public int sysVipSetBitrate(int sysId, int unitId, boolean config, int bitStream) { return 0; }
    @Override public int sysVipSetUnitMaxRtpPayloadSize(int sysId, int unitId, int size) { return 0; }
    @Override public int sysVipSetRtpMaxVideoResolution(int sysId, int unitId, int s, int a, int b) { return 0; }
    @Override public int sysVipSetRtpPrefVideoResolution(int sysId, int unitId, int mode, int a) { return 0; }

    // ---- calls ----

    @Override
    public int sysVipStartOutgoingCall(int system, int unit, String code, String index, int mode, int priority) {
        String peer = index == null || index.isEmpty() ? code : code + "#" + index;
        Call call = new Call(system, unit, ids.incrementAndGet(), peer, false);
        calls.put(call.fsm, call);
        UnitKind role = gateway.hasEntrance(code) ? UnitKind.PORTER : UnitKind.INT_UNIT;
        sendStatus(call, CallFsmStatus.OUT_INITIATED, 1, role);
        sendCapabilities(call, role);
        // an entrance panel answers a look-in call at once
        if (role == UnitKind.PORTER) {
            call.connected = true;
            sendStatus(call, CallFsmStatus.CONNECTED, 1, role);
        }
        return 0;
    }

    @Override
    public int sysVipAnswerCall(int system, int unit, int fsm) {
        Call call = calls.get(fsm);
        if (call == null) return -1;
        call.connected = true;
        sendStatus(call, CallFsmStatus.CONNECTED, 0, UnitKind.PORTER);
        return 0;
    }

    @Override
    public int sysVipReleaseCall(int system, int unit, int fsm) {
        Call call = calls.remove(fsm);
        if (call == null) return -1;
        release(call);
        return 0;
    }

    @Override
    public int sysVipRequestVideo(int system, int unit, int fsm) {
        Call call = calls.get(fsm);
        if (call == null) return -1;
        call.videoRequests++;
        call.lastFrameMillis = 0;
        return 0;
    }

    @Override
    public int sysVipSendOpenDoorCmdOnCall(int system, int unit, int fsm, int[] outputs, int count) {
        Call call = calls.get(fsm);
        if (call == null) return -1;
        String owner = call.peer.split("#")[0];
        for (int i = 0; i < Math.min(count, outputs.length); i++) openDoor(system, unit, owner, outputs[i]);
        return 0;
    }

    @Override
    public int sysVipSendOpenDoorCmd(int system, int unit, String address, int[] outputs, int count) {
        for (int i = 0; i < Math.min(count, outputs.length); i++) openDoor(system, unit, address, outputs[i]);
        return 0;
    }

    private void openDoor(int system, int unit, String address, int output) {
        gateway.openDoor(address, output);
        String logaddr = address + "#" + output;
        emit(UnitType.VIP.getCode(), VipMsgTypeId.OPEN_DOOR_EVENT.getCode(), system, unit,
                data("logaddr", logaddr, "event_id", EventId.RECEIVED_STATUS.getCode(), "status_id", Status.OPEN.getCode()));
        emit(UnitType.VIP.getCode(), VipMsgTypeId.OPEN_DOOR_EVENT.getCode(), system, unit,
                data("logaddr", logaddr, "event_id", EventId.RELEASE.getCode(), "cause_id", DisconnectCause.NORMAL.getCode()));
    }

    @Override
    public int sysVipSendActuatorCmd(int system, int unit, String address, int module, int output, int mode) {
        gateway.switchRelay(address, module, output);
        emit(UnitType.VIP.getCode(), VipMsgTypeId.SET_OUTPUT_EVENT.getCode(), system, unit,
                data("logaddr", address + "#" + output, "event_id", EventId.RELEASE.getCode(), "cause_id", DisconnectCause.NORMAL.getCode()));
        return 0;
    }

    @Override
    public int sysRtspStartCall(int system, int rtspUnit, String url, String user, String password) {
        if (url == null || url.isEmpty()) return -1;
        Call call = new Call(system, rtspUnit, ids.incrementAndGet(), url, true);
        calls.put(call.fsm, call);
        emit(UnitType.RTSP.getCode(), RtspMessageType.STATUS_CHANGE.getCode(), system, rtspUnit,
                data("fsm_id", call.fsm, "rtsp_fsm_status_id", RtspFsmStatus.WAIT_FOR_CONN.getCode()));
        call.connected = true;
        emit(UnitType.RTSP.getCode(), RtspMessageType.STATUS_CHANGE.getCode(), system, rtspUnit,
                data("fsm_id", call.fsm, "rtsp_fsm_status_id", RtspFsmStatus.CONNECTED.getCode()));
        return 0;
    }

    @Override
    public int sysRtspStopCall(int system, int rtspUnit, int fsm) {
        Call call = calls.remove(fsm);
        if (call == null) return -1;
        release(call);
        return 0;
    }

    // ---- media: arguments are (system, group unit type, unit, fsm, ...) ----

    private Call mediaCall(int system, int fsm) {
        Call call = calls.get(fsm);
        return call != null && call.system == system && call.connected ? call : null;
    }

    @Override
    public boolean sysIsOnSource(int system, int group, int unit, int fsm, int[] status, int link, int media) {
        Call call = mediaCall(system, fsm);
        status[0] = call == null ? -1 : 0;
        return call != null;
    }

    @Override
    public int sysGetStreamInfo(int system, int group, int unit, int fsm, int[] codec, int[] width, int[] height, int[] fps) {
        if (mediaCall(system, fsm) == null) return -1;
        codec[0] = MJPG;
        width[0] = WIDTH;
        height[0] = HEIGHT;
        fps[0] = FPS;
        return 0;
    }

    @Override
    public int requestVideoKeyFrameGeneration(int system, int unit, int fsm) {
        Call call = calls.get(fsm);
        if (call == null) return -1;
        call.lastFrameMillis = 0;
        return 0;
    }

    /** A frame is due every 1000/FPS ms; returns the frame number, or 0 when none is due. */
    private int nextFrame(Call call) {
        long now = System.currentTimeMillis();
        if (now - call.lastFrameMillis < 1000 / FPS) return 0;
        call.lastFrameMillis = now;
        return ++call.framesSent;
    }

    /** A test picture: a bar that moves one step per frame over a grey gradient, RGB565. */
    private static short[] picture(int n) {
        short[] px = new short[WIDTH * HEIGHT];
        int bar = (n * 8) % WIDTH;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int g = (x + y) * 31 / (WIDTH + HEIGHT);
                px[y * WIDTH + x] = (short) (Math.abs(x - bar) < 4 ? 0xF800 : (g << 11) | (g << 6) | g);
            }
        }
        return px;
    }

    @Override
    public byte[] sysGetVideoFrame2(int system, int group, int unit, int fsm, int[] stamp, int[] width, int[] height, int[] status) {
        Call call = mediaCall(system, fsm);
        int n = call == null ? 0 : nextFrame(call);
        if (n == 0) {
            status[0] = call == null ? -1 : 1;
            return null;
        }
        short[] px = picture(n);
        byte[] raw = new byte[px.length * 2];
        for (int i = 0; i < px.length; i++) {
            raw[2 * i] = (byte) px[i];
            raw[2 * i + 1] = (byte) (px[i] >> 8);
        }
        stamp[0] = n;
        width[0] = WIDTH;
        height[0] = HEIGHT;
        status[0] = 0;
        return raw;
    }

    @Override
    public byte[] sysGetVideoFrame(int system, int group, int unit, int fsm, int[] stamp, int[] width, int[] height, int[] status, boolean cache) {
        Call call = mediaCall(system, fsm);
        int n = call == null ? 0 : nextFrame(call);
        if (n == 0) {
            status[0] = call == null ? -1 : 1;
            return null;
        }
        short[] px = picture(n);
        int[] argb = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            int p = px[i] & 0xFFFF;
            argb[i] = 0xFF000000 | ((p >> 11) << 19) | (((p >> 5) & 0x3F) << 10) | ((p & 0x1F) << 3);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(argb, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        stamp[0] = n;
        width[0] = WIDTH;
        height[0] = HEIGHT;
        status[0] = 0;
        return jpeg.toByteArray();
    }

    @Override
    public short[] sysGetAudioPck(int system, int group, int unit, int fsm, int[] length, int[] timestamp, int[] status) {
        Call call = mediaCall(system, fsm);
        long now = System.currentTimeMillis();
        if (call == null || now - call.lastAudioMillis < 20) {
            status[0] = -1;
            return null;
        }
        call.lastAudioMillis = now;
        short[] pcm = new short[160];
        int start = call.framesSent * 160;
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (start + i) / 8000.0));
        }
        length[0] = pcm.length;
        timestamp[0] = start;
        status[0] = 0;
        return pcm;
    }

    @Override
    public void sysSendAudioPck(int system, int group, int unit, int fsm, short[] audio, int count, int stamp, int[] rc) {
        Call call = mediaCall(system, fsm);
        if (call != null) {
            int peak = 0;
            for (int i = 0; i < Math.min(count, audio.length); i++) peak = Math.max(peak, Math.abs(audio[i]));
            call.samplesReceived += count;
            call.lastPeak = peak;
        }
        rc[0] = call == null ? -1 : 0;
    }

    @Override
    public int sysStartRecording(int system, int group, int unit, int fsm, String path, int[] ret) {
        Call call = mediaCall(system, fsm);
        if (call == null) return ret[0] = -1;
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(("stand-in memo of " + call.peer + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return ret[0] = -1;
        }
        call.recordPath = path;
        return ret[0] = 0;
    }

    @Override
    public int sysStopRecording(int system, int group, int unit, int fsm, int[] ret) {
        Call call = calls.get(fsm);
        if (call == null || call.recordPath == null) return ret[0] = -1;
        try (FileOutputStream f = new FileOutputStream(call.recordPath, true)) {
            f.write(("frames " + call.framesSent + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return ret[0] = -1;
        }
        call.recordPath = null;
        return ret[0] = 0;
    }
}
