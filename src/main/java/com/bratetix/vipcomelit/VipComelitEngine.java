/*
 * Exposes the native libraries as one shared MediaEngine object whose methods are mostly JNI
 * bindings. VipComelitSession.initEngine calls initRelinker, which loads both libraries and sets
 * the persisted application UUID. That has to happen before the first getInstance on the native
 * path, because that call invokes the native initLibrary before building the engine. The
 * lock-guarded static instance is the engine every getInstance call returns, and setSessionId
 * feeds the same initLibrary entry point that getInstance gives a random value.
 */
package com.bratetix.vipcomelit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.gateway.MediaEngine;

import com.getkeepsafe.relinker.ReLinker;

import java.security.SecureRandom;
import java.util.UUID;

public class VipComelitEngine implements MediaEngine {

    /**
     * Static monitor for getInstance, so concurrent first calls create one engine and run the
     * first initLibrary only once.
     */
    private static final Object lock = new Object();
    private static VipComelitEngine instance = null;

    /**
     * Builds the engine on the first call and returns the same object afterwards. When the
     * property holds a class name, that class needs a no-argument constructor and must extend
     * VipComelitEngine, or the cast throws ClassCastException; reflection failures become
     * IllegalStateException. In both failure cases instance stays null, so the next call tries
     * again.
     */
    public static VipComelitEngine getInstance() {
        synchronized (lock) {
            if (instance == null) {
                // The setting vipcomelit.engine names a stand-in subclass that replaces the native
                // libraries; without it the native engine is used.
                String standIn = System.getProperty("vipcomelit.engine");
                if (standIn != null && !standIn.isEmpty()) {
                    try {
                        instance = (VipComelitEngine) Class.forName(standIn).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cannot create engine " + standIn, e);
                    }
                    // This branch returns without calling initLibrary, so no random value reaches
                    // the native side from here.
                    return instance;
                }
                SecureRandom rand = new SecureRandom();
                // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, so the value is never
                // negative. If initRelinker has not loaded the libraries yet, this native call
                // throws UnsatisfiedLinkError and no engine is stored.
                initLibrary(rand.nextInt(Integer.MAX_VALUE));
                instance = new VipComelitEngine();
            }

            return instance;
        }
    }

    public static native void initLibrary(int c);

    // Loads the native libraries and restores or creates the persisted application UUID.
    static void initRelinker(final Context context)
    {
        // Any exception is printed and swallowed, so this method returns normally even if a
        // library failed to load; APPLICATION_UUID then keeps its earlier value, null on a first
        // run.
        try {
            // Routes ReLinker's progress messages to logcat under the tag ReLinker.
            final ReLinker.Logger logger = new ReLinker.Logger() {
                @Override
                public void log(final String message) {
                    Log.i("ReLinker", message);
                }
            };
            // comelitpost is loaded first; if it throws, vipcomelit is never attempted because
            // control jumps to the catch.
            ReLinker.log(logger).loadLibrary(context, "comelitpost");
            ReLinker.log(logger).loadLibrary(context, "vipcomelit");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String uuid = prefs.getString("VIP_COMELIT_APPLICATION_UUID", null);
            // The id lives in the default shared preferences, so it is created once and reused on
            // later starts for as long as the preferences keep it.
            if (uuid != null){
                APPLICATION_UUID = uuid;
                Log.i("VipComelitEngine", "found app id:" + APPLICATION_UUID);
            }else {
                APPLICATION_UUID = UUID.randomUUID().toString();
                // apply stores the value in memory at once and writes it to disk in the
                // background.
                prefs.edit().putString("VIP_COMELIT_APPLICATION_UUID", APPLICATION_UUID).apply();
                Log.i("VipComelitEngine", "generated app id:" + APPLICATION_UUID);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Protected so that getInstance, or a stand-in engine it creates, is the only way to obtain
     * the engine.
     */
    protected VipComelitEngine() {
    }

    /**
     * Each native method here binds through JNI to the libraries loaded by initRelinker; calling
     * one before they load throws UnsatisfiedLinkError.
     */
    @Override
    public native int init(String c, String c2, int serverApiSelect, boolean j);

    @Override
    public native void start();

    @Override
    public native int stop();

    @Override
    public void setSessionId(int sessId)
    {
        // The session id goes through the same native initLibrary entry point that getInstance
        // calls once with a random value.
        initLibrary(sessId);
    }

    @Override
    public native void destroyInstance();
    @Override
    public native boolean isEngineAlive();

    public native int setLevelEchoCanceller(int l);
    public native int setDelayEchoCanceller(int l);
    public native int setUseEchoCanceller(boolean c2);

    public native void setAudioShiftVolume(float volumeIn, float volumeOut);

    /**
     * VipComelitSession always calls this with true, true, false, both in its constructor and in
     * its own setAudioEncodeDecode.
     */
    public native void setAudioEncodeDecode(boolean n, boolean n2, boolean b);

    @Override
    public native int createSystem();
    @Override
    public native int sysStartRecording(int systemId, int unitId, int strHandle, int lineId, String absPathfileName, int[] retIdValue);
    @Override
    public native int sysStopRecording(int systemId, int unitId, int uDataId, int lineId, int[] pIdValue);

    public native int sysCreateVipUnit(int systemId, String unitName, String lcn, int deviceType, int unitId);
    @Override
    public native void sysSendAudioPck(int systemId, int unitId, int lineId, int handle, short[] inBuffer, int uLen, int frameCnt, int[] rc );
    @Override
    public native short[] sysGetAudioPck(int systemId, int unitId, int lineId, int handle, int[] pLen, int[] pNext, int[] pFrameCnt );
    @Override
    public native int sysGetStreamInfo(int systemId, int unitId, int iLineId, int iStreamId, int[] pEncodingType, int[] pW, int[] pH, int[] pFps);
    @Override
    public native byte[] sysGetVideoFrame(int systemId, int unitId, int iLineId, int iStreamId, int[] pRetLen, int[] pNext, int[] pLastFrameId, int[] w, boolean useCacheBuffer);
    @Override
    public native byte[] sysGetVideoFrame2(int systemId, int unitId, int iLineId, int iStreamId, int[] pRetLen, int[] pNext, int[] pLastFrameId, int[] w);
    @Override
    public native boolean sysIsOnSource(int systemId, int unitId, int lineId, int handle, int[] pSrc, int off, int uLen);
    @Override
    public native int sysCreateRtspUnit(int systemId, int unitId);
    @Override
    public native int sysRemoveRtspUnit(int systemId, int unitId);
    @Override
    public native int sysRtspSetCallTimeParam(int systemId, int unitId, int timeWaitCalling, int timeWaitRetrieve);
    @Override
    public native int sysRtspStartCall(int systemId, int unitId, String jRtspAddrM, String jRtspAddr, String jUser);
    @Override
    public native int sysRtspStopCall(int systemId, int unitId, int callRef);
    @Override
    public native int sysRtspStopUnit(int systemId, int unitId);
    public native int createViperP2pSystem(char server_type, String domain, String m_c_id, String login, String passw,
                                           String ptid, String osid, String ptForwId, String user_id, String sip_addr,
                                           String pub_key_stub, String forw_opt, int timeout, String tcp_rifling, int myNat);
    public native int createViperSystem(String ipTx, int sock, int sysId, int sysIdDwnStream);

    @Override
    public native int removeSystem(int systemId);

    @Override
    public native int requestVideoKeyFrameGeneration(int systemId, int unitId, int lineId);

    public native int sysViperOpenChannel(int sysId, int unitId);

    public native int sysViperSendOnChannel(int sysId, int unitId, String message);

    public native int sysVipStartOutgoingCall(int sysId, int unitId, String caller, String callee, int sourceStream, int streamId);

    public native int sysVipAnswerCall(int sysId, int unitId, int newDeviceId);
    public native int sysVipReleaseCall(int sysId, int unitId, int deviceId);
    public native int sysVipRequestVideo(int sysId, int unitId, int deviceId);
    public native int sysVipSendOpenDoorCmd(int sysId, int unitId, String callee, final int[] doorOpenId, int idx);
    public native int sysVipSendOpenDoorCmdOnCall(int sysId, int unitId, int deviceId, final int[] doorOpenId, int idx);
    public native int sysVipSendActuatorCmd(int sysId, int unitId, String actuator, int j, int k, int iIdx);
    public native int sysVipSetCallTimeParam(int sysId, int unitId, int j, int k);
    public native int sysVipSetCallNumberRestriction(int sysId, int unitId, int iCfgId, int iOpts, int j);
    public native int sysVipSetDivertCall(int sysId, int unitId, String split, boolean defineCfg, boolean j, int delay, boolean k);
    public native int sysVipSetBitrate(int sysId, int unitId, boolean config, int bitStream);
    public native int sysVipSetUnitMaxRtpPayloadSize(int sysId, int unitId, int uMaxRtpPayloadSize);
    public native int sysVipSetRtpMaxVideoResolution(int sysId, int unitId, int s, int maxResolution, int resolution);
    public native int sysVipSetRtpPrefVideoResolution(int sysId, int unitId,int mode, int maxResolution);

    /**
     * Assigned only in initRelinker; it stays null until that method reaches the preferences
     * lookup.
     */
    private static String APPLICATION_UUID;
}
