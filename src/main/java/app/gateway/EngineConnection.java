/*
 * Wraps a MediaEngine and a SocketHandler so callers can start and stop the engine behind a
 * loopback socket and reach it through per-system calls. startEngine first tears everything down
 * with stopEngine, then opens the socket on the handler's executor and blocks until that finishes.
 * On success it submits an EngineStartTask, which initializes and starts the engine with the
 * socket's port, the secure flag and the stored address. The engine, socket handler and executor
 * are shared with that task. Every other public method passes its arguments straight to the engine
 * and returns what the engine returns.
 */
package app.gateway;

import android.util.Log;

import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class EngineConnection<T extends MediaEngine> {
    /**
     * Protected so subclasses can reach it; stopEngine checks it for null before touching it.
     */
    protected T engine;

    /**
     * Taken from socketHandler.getExecutor(), so the socket's open() and the EngineStartTask are
     * submitted to the same TaskRunner.
     */
    private final TaskRunner executor;
    private final SocketHandler socketHandler;
    private boolean useSecure;

    public enum StartResult {
        ENGINE_STARTED,
        ERROR
    }

    protected EngineConnection(T engine, SocketHandler socketHandler, boolean useSecure) {
        super();
        this.engine = engine;
        this.socketHandler = socketHandler;
        this.executor = socketHandler.getExecutor();
        this.useSecure = useSecure;
        // Set to "" so the three-argument constructor never leaves the address null; the
        // four-argument constructor overwrites it right after this runs.
        this.address = "";
    }

    public int createSystem() {
        return engine.createSystem();
    }

    public EventHub getEventHub() {
        return socketHandler.getEventHub();
    }

    public int removeSystem(int systemId) {
        return engine.removeSystem(systemId);
    }

    public int requestVideoKeyFrameGeneration(int systemId, int unitId, int streamId) {
        return engine.requestVideoKeyFrameGeneration(systemId, unitId, streamId);
    }

    /**
     * Blocks the calling thread on future.get() until the socket handler's call() has finished.
     * Returns null if the socket reports CLOSED or if get throws, so callers must check for null
     * before reading the StartResult.
     */
    public Future<StartResult> startEngine() {
        // Stopping first releases any earlier engine instance and socket and assigns a fresh
        // session id before the socket is reopened.
        stopEngine();
        Log.i("EngineConn", "request start started");
        Future<SocketHandler.SocketState> future = socketHandler.open();
        try {
            switch (future.get()) {
                case OPENED: {
                    Log.i("EngineConn", "request start completed");
                    // Submitted only after the socket is OPENED, because the task reads
                    // socketHandler.getLocalPort(), which needs the bound server socket.
                    return executor.submit(new EngineStartTask(engine, socketHandler, useSecure, address));
                }
                case CLOSED: {
                    Log.i("EngineConn", "request start error, socket closed!");
                    break;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        Log.i("EngineConn", "request start completed");
        return null;
    }

    /**
     * When an engine is present, stop is called only if it is alive, but destroyInstance and the
     * new session id happen either way. The socket handler is closed afterwards.
     */
    public void stopEngine() {
        Log.i("EngineConn", "request stop started");
        if (engine != null) {
            if (engine.isEngineAlive()) {
                engine.stop();
                Log.i("EngineConn", "engine stopped");
            }
            engine.destroyInstance();
            // nextInt(Integer.MAX_VALUE) gives a value from 0 to 2147483646, so the session id is
            // never negative.
            engine.setSessionId(new SecureRandom().nextInt(Integer.MAX_VALUE));
        }
        if (socketHandler != null) {
            socketHandler.close();
            Log.i("EngineConn", "socket handler stopped");
        }
        Log.i("EngineConn", "request stop completed");
    }

    public int createRtspUnit(int systemId, int unitId) {
        return engine.sysCreateRtspUnit(systemId, unitId);
    }

    public short[] getAudioPacket(int systemId, int unitId, int audioId, int streamId, int[] length, int[] timestamp, int[] unitReturnValue) {
        return engine.sysGetAudioPck(systemId, unitId, audioId, streamId, length, timestamp, unitReturnValue);
    }

    public int getStreamInfo(int systemId, int unitId, int audioId, int streamId, int[] codecId, int[] width, int[] height, int[] rotate) {
        return engine.sysGetStreamInfo(systemId, unitId, audioId, streamId, codecId, width, height, rotate);
    }

    public byte[] getVideoFrame(int systemId, int unitId, int videoId, int streamId, int[] size, int[] pts, int[] index, int[] returnValue, boolean keyFrame) {
        return engine.sysGetVideoFrame(systemId, unitId, videoId, streamId, size, pts, index, returnValue, keyFrame);
    }

    public byte[] getVideoFrame2(int systemId, int unitId, int videoId, int streamId, int[] size, int[] pts, int[] index, int[] returnValue) {
        return engine.sysGetVideoFrame2(systemId, unitId, videoId, streamId, size, pts, index, returnValue);
    }

    public boolean isOnSource(int systemId, int sourceId, int channelId, int streamId, int[] result, int option, int flags) {
        return engine.sysIsOnSource(systemId, sourceId, channelId, streamId, result, option, flags);
    }

    public int removeRtspUnit(int systemId, int unitId) {
        return engine.sysRemoveRtspUnit(systemId, unitId);
    }

    public int setRtspCallTimeParam(int systemId, int unitId, int connectTimeout, int readTimeout) {
        return engine.sysRtspSetCallTimeParam(systemId, unitId, connectTimeout, readTimeout);
    }

    public int startRtspCall(int systemId, int unitId, String uri, String user, String password) {
        return engine.sysRtspStartCall(systemId, unitId, uri, user, password);
    }

    public int stopRtspCall(int systemId, int unitId, int callId) {
        return engine.sysRtspStopCall(systemId, unitId, callId);
    }

    public int stopRtspUnit(int systemId, int unitId) {
        return engine.sysRtspStopUnit(systemId, unitId);
    }

    public void sendAudioPacket(int systemId, int unitId, int audioId, int streamId, short[] audio, int bytesToSend, int timestamp, int[] buffer) {
        engine.sysSendAudioPck(systemId, unitId, audioId, streamId, audio, bytesToSend, timestamp, buffer);
    }

    public int startRecording(int systemId, int unitId, int videoId, int streamId, String path, int[] values) {
        return engine.sysStartRecording(systemId, unitId, videoId, streamId, path, values);
    }

    public int stopRecording(int systemId, int unitId, int videoId, int streamId, int[] values) {
        return engine.sysStopRecording(systemId, unitId, videoId, streamId, values);
    }

    private String address;

    /**
     * Runs the three-argument constructor, which sets address to "", and then replaces it with the
     * given value.
     */
    protected EngineConnection(T engine, SocketHandler socketHandler, boolean useSecure, String address) {
        this(engine, socketHandler, useSecure);
        this.address = address;
    }
}
