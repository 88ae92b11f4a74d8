/*
 * Ties the shared VipComelitEngine to an EngineConnection, together with a SocketHandler built
 * from the task runner, VipComelitMessageFactory and the event hub. Most public methods forward
 * their arguments straight to the matching engine method and return its integer result. initEngine
 * has to run before the first session is built, because the constructor calls getInstance, which
 * on its native path needs the libraries loaded.
 */
package com.bratetix.vipcomelit;

import android.content.Context;

import app.gateway.EngineConnection;
import app.gateway.EventHub;
import app.gateway.SocketHandler;
import app.gateway.TaskRunner;

public class VipComelitSession extends EngineConnection<VipComelitEngine> {

    /**
     * Every session receives the same engine object from getInstance, so engine settings made here
     * are not per session.
     */
    public VipComelitSession(final TaskRunner taskRunner, final EventHub eventBus, boolean syncTimeDB, String ip) {
        super(VipComelitEngine.getInstance(),
                new SocketHandler(taskRunner, new VipComelitMessageFactory(), eventBus),
                syncTimeDB, ip);
        // Audio encode/decode is set to true, true, false as soon as the session exists.
        engine.setAudioEncodeDecode(true, true, false);
    }

    /**
     * Call once with a Context before constructing any session; errors inside are only printed, so
     * success is not reported here.
     */
    public static void initEngine(Context context) {
        VipComelitEngine.initRelinker(context);
    }


    /**
     * This and the wrappers below, except setAudioEncodeDecode, pass their arguments unchanged and
     * return the engine's result code without checking it.
     */
    public int setLevelEchoCanceller(int l){
        return engine.setLevelEchoCanceller(l);
    }
    public int setUseEchoCanceller(boolean c2) {
        return engine.setUseEchoCanceller( c2 );
    }

    public int createVipUnit(int systemId, String unitName, String lcn, int deviceType, int unitId) {
        return engine.sysCreateVipUnit(systemId, unitName, lcn, deviceType, unitId);
    }

    public int answerVipCall(int sysId, int unitId, int newDeviceId) {
        return engine.sysVipAnswerCall(sysId, unitId, newDeviceId);
    }

    public int releaseVipCall(int sysId, int unitId, int deviceId) {
        return engine.sysVipReleaseCall(sysId, unitId, deviceId);
    }

    public int requestVipVideo(int sysId, int unitId, int deviceId) {
        return engine.sysVipRequestVideo(sysId, unitId, deviceId);
    }

    public int sendVipActuatorCmd(int sysId, int unitId, String actuator, int j, int k, int iIdx) {
        return engine.sysVipSendActuatorCmd(sysId, unitId, actuator, j, k, iIdx);
    }

    /**
     * doorOpenId is the caller's own array, passed by reference, so any values the native side
     * writes into it are visible to the caller afterwards.
     */
    public int sendVipOpenDoorCmd(int sysId, int unitId, String callee, final int[] doorOpenId, int idx) {
        return engine.sysVipSendOpenDoorCmd(sysId, unitId, callee, doorOpenId, idx);
    }

    public int sendVipOpenDoorCmdOnCall(int sysId, int unitId, int deviceId, final int[] doorOpenId, int idx) {
        return engine.sysVipSendOpenDoorCmdOnCall(sysId, unitId, deviceId, doorOpenId, idx);
    }

    public int setVipBitrate(int sysId, int unitId, boolean config, int bitStream) {
        return engine.sysVipSetBitrate(sysId, unitId, config, bitStream);
    }

    public int setVipCallNumberRestriction(int sysId, int unitId, int iCfgId, int iOpts, int j) {
        return engine.sysVipSetCallNumberRestriction(sysId, unitId, iCfgId, iOpts, j);
    }

    public int setVipCallTimeParam(int sysId, int unitId, int j, int k) {
        return engine.sysVipSetCallTimeParam(sysId, unitId, j, k);
    }

    public int setVipDivertCall(int sysId, int unitId, String split, boolean defineCfg, boolean j, int delay, boolean k) {
        return engine.sysVipSetDivertCall(sysId, unitId, split, defineCfg, j, delay, k);
    }

    public int setVipRtpMaxVideoResolution(int sysId, int unitId, int s, int maxResolution, int resolution) {
        return engine.sysVipSetRtpMaxVideoResolution(sysId, unitId, s, maxResolution, resolution);
    }

    public int setVipRtpPrefVideoResolution(int sysId, int unitId, int mode, int maxResolution) {
        return engine.sysVipSetRtpPrefVideoResolution(sysId, unitId, mode, maxResolution);
    }

    public int setVipUnitMaxRtpPayloadSize(int sysId, int unitId, int uMaxRtpPayloadSize) {
        return engine.sysVipSetUnitMaxRtpPayloadSize(sysId, unitId, uMaxRtpPayloadSize);
    }

    /**
     * sourceStream and streamId are forwarded as given; no range is checked on the Java side.
     */
    public int startVipOutgoingCall(int sysId, int unitId, String caller, String callee, int sourceStream, int streamId) {
        return engine.sysVipStartOutgoingCall(sysId, unitId, caller, callee, sourceStream, streamId);
    }

    public int openViperChannel(int systemId, int unitId){
        return engine.sysViperOpenChannel(systemId, unitId);
    }
    public int sendViperOnChannel(int systemId, int unitId, String m){
        return engine.sysViperSendOnChannel(systemId, unitId, m);
    }

    /**
     * Forwards fifteen positional parameters, twelve of them String, so swapping two strings still
     * compiles.
     */
    public int createViperP2pSystem(char server_type, String domain, String m_c_id, String login, String passw,
                                    String ptid, String osid, String ptForwId, String user_id, String sip_addr,
                                    String pub_key_stub, String forw_opt, int timeout, String tcp_rifling, int myNat){

        return engine.createViperP2pSystem(server_type, domain, m_c_id, login, passw,
                ptid, osid, ptForwId, user_id, sip_addr, pub_key_stub,
                forw_opt, timeout, tcp_rifling, myNat);
    }

    /**
     * Unlike createViperP2pSystem, this takes an address string and a socket number, both passed
     * to the engine untouched.
     */
    public int createViperSystem(String ipTx, int sock, int sysId, int sysIdDwnStream){
        return engine.createViperSystem(ipTx, sock, sysId, sysIdDwnStream);
    }

    // The arguments are ignored; the engine always gets the fixed settings.
    public void setAudioEncodeDecode(boolean b, boolean b1, boolean b2){

        engine.setAudioEncodeDecode(true, true, false);
    }

    public void setAudioShiftVolume(float f, float f1){

        engine.setAudioShiftVolume(f, f1);
    }

    /**
     * Like the level and use settings above, the delay goes to the one engine object shared by
     * every session.
     */
    public int setDelayEchoCanceller(int l){

        return engine.setDelayEchoCanceller(l);
    }


}
