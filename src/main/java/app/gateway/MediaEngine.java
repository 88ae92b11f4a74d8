/*
 * Declares the engine contract that EngineConnection forwards to and EngineStartTask drives. One
 * group of methods covers the lifecycle: session id, init, start, stop, the alive check and
 * instance destruction. The sys-prefixed methods and the system and key-frame calls take a system
 * id and mostly a unit id, and pass in caller-supplied arrays alongside their scalar arguments.
 */
package app.gateway;

public interface MediaEngine {
    /**
     * stopEngine sets a new random non-negative id here after destroyInstance.
     */
    void setSessionId(int sessionId);

    int createSystem();

    /**
     * EngineStartTask passes the socket's local port as port and treats any result of 0 or more as
     * success before calling start.
     */
    int init(String address, String ip, int port, boolean useSecure);

    int removeSystem(int systemId);

    int requestVideoKeyFrameGeneration(int systemId, int unitId, int streamId);

    void start();

    /**
     * stopEngine calls this only when isEngineAlive returns true and ignores the returned code.
     */
    int stop();

    boolean isEngineAlive();

    /**
     * Called by stopEngine whenever an engine is present, whether it was alive or not.
     */
    void destroyInstance();

    int sysCreateRtspUnit(int systemId, int unitId);

    short[] sysGetAudioPck(int systemId, int unitId, int audioId, int streamId, int[] length, int[] timestamp,
                           int[] unitReturnValue);

    int sysGetStreamInfo(int systemId, int unitId, int audioId, int streamId, int[] codecId, int[] width, int[] height,
                         int[] rotate);

    byte[] sysGetVideoFrame(int systemId, int unitId, int videoId, int streamId, int[] size, int[] pts, int[] index,
                            int[] returnValue, boolean keyFrame);

    byte[] sysGetVideoFrame2(int systemId, int unitId, int videoId, int streamId, int[] size, int[] pts, int[] index, int[] returnValue);

    boolean sysIsOnSource(int systemId, int sourceId, int channelId, int streamId, int[] result, int option, int flags);

    int sysRemoveRtspUnit(int systemId, int unitId);

    int sysRtspSetCallTimeParam(int systemId, int unitId, int connectTimeout, int readTimeout);

    int sysRtspStartCall(int systemId, int unitId, String uri, String user, String password);

    int sysRtspStopCall(int systemId, int unitId, int callId);

    int sysRtspStopUnit(int systemId, int unitId);

    void sysSendAudioPck(int systemId, int unitId, int audioId, int streamId, short[] audio, int bytesToSend, int timestamp, int[] buffer);

    int sysStartRecording(int systemId, int unitId, int videoId, int streamId, String path, int[] values);

    int sysStopRecording(int systemId, int unitId, int videoId, int streamId, int[] values);
}
