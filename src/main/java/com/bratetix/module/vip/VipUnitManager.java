/*
 * Creates and configures one VIP unit on an open engine channel and reports its registration as a
 * RegistrationState on the engine's event hub. connect creates the unit and applies fixed audio
 * and video defaults and the optional AudioSettings, then applyConfig overwrites them from the
 * extra key-value map; failures in connect post VIP_ERROR at once. Success is posted by
 * handleVipSubunitStatusChange when the subunit state machine reaches REGISTERED. The subaddress
 * decides the role: "0" makes a master, which also registers up to four extra addresses and may
 * forward calls on busy.
 */
package com.bratetix.module.vip;

import android.util.Log;

import app.gateway.types.StreamFlags;

import com.bratetix.module.api.AudioSettings;
import com.bratetix.module.utils.Bounds;
import com.bratetix.vipcomelit.VipComelitSession;
import com.bratetix.vipcomelit.model.call.CallPhase;
import com.bratetix.vipcomelit.data.types.UnitType;
import com.bratetix.vipcomelit.events.vip.subunit.SubunitFsmStatusEvent;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipUnitManager
{
    //------------------------------------------------------------------------------------------------
    public enum RegistrationState
    {
        /**
         * Posted from handleVipSubunitStatusChange, never from connect.
         */
        VIP_REGISTERED,
        /**
         * Posted when creation or configuration fails in connect, or when the subunit state
         * machine enters FAILWAIT.
         */
        VIP_ERROR
    }
    //------------------------------------------------------------------------------------------------
    private enum UnitRole
    {
        MASTER,
        SLAVE
    }
    //------------------------------------------------------------------------------------------------
    private VipComelitSession vipEngine;
    private AudioSettings vipSettings;
    private String address;
    private String subaddress;
    private HashMap<String, String> extraConfig;
    /**
     * engineId is the channel handle from the system manager; channelId is the unit id returned by
     * createVipUnit, or -1 after disconnect.
     */
    private int engineId;
    private int channelId;
    /**
     * The main unit and each extra address are all created with this type and these media flags.
     */
    private final int unitType = UnitType.INTUNIT.ordinal ();
    /**
     * Bitwise OR of the four stream flags, so audio and video in both directions.
     */
    private final int mediaFlags = StreamFlags.AUDIO_SRC.getBit () | StreamFlags.AUDIO_DST.getBit () | StreamFlags.VIDEO_DST.getBit () | StreamFlags.VIDEO_SRC.getBit ();
    /**
     * Unit ids for extra addresses 1 to 4 at indexes 0 to 3; -1 marks an address not enabled or
     * not created.
     */
    private int _channels[] = {-1, -1, -1, -1};
    protected final static String TAG = "VipUnitManager";
    /**
     * left, top, width and height are used as the ALERTED, CONNECTED, IC_CONNECTED and CLOSE call
     * times in connect.
     */
    private Bounds callbacks;
    private UnitRole role;
    //------------------------------------------------------------------------------------------------
    private void postEvent (RegistrationState state)
    {
        // Posted on the engine hub, which the system manager also hands to VipUnitTask.
        vipEngine.getEventHub ().post (state);
    }
    //------------------------------------------------------------------------------------------------
    //region vip call forward
    private int applyCallForwarding (HashMap<String, String> config, boolean masterOnBusy)
    {
        int result = 0;

        if (config.containsKey ("call_forwarding__enabled"))
        {
            int timeout;

            try
            {
                // A missing or non-numeric time falls back to 0.
                timeout = Integer.parseInt (config.get ("call_forwarding__time"));
            }
            catch (Exception e)
            {
                timeout = 0;
            }

            // Flags come from substrings of the mode: with mode "bytime_onbusy" a master gets
            // by-time true and on-busy true, a slave by-time true and on-busy false; enabled needs
            // the exact string "true".
            result = vipEngine.setVipDivertCall (
                    engineId,
                    channelId,
                    config.get ("call_forwarding__vipaddress"),
                    config.get ("call_forwarding__enabled").equals ("true"),
                    config.get ("call_forwarding__mode").contains ("bytime") ? true : false,
                    timeout,
                    (config.get ("call_forwarding__mode").contains ("onbusy") && masterOnBusy) ? true : false);

            checkResult ("sysVipSetDivertCall", result);
        }

        // 0 when forwarding is not configured, otherwise the engine's status code.
        return result;
    }
    //------------------------------------------------------------------------------------------------
    private int applyMultipleAddresses (HashMap<String, String> config)
    {
        // The four blocks differ only in the key index and the _channels slot; an address counts
        // only when its enabled flag is exactly "true".
        if (config.containsKey ("vip_setup__multiple_address_1__enabled") && config.get ("vip_setup__multiple_address_1__enabled").equals ("true"))
        {
            int result = vipEngine.createVipUnit (engineId,
                    config.get ("vip_setup__multiple_address_1__vip_address"),
                    config.get ("vip_setup__multiple_address_1__vip_subaddress"),
                    unitType,
                    mediaFlags);

            // A failure returns -1 at once; units already created for earlier addresses keep their
            // slots.
            if (result < 0)
            {
                Log.e (TAG, "vip_setup__multiple_address_1 failed");
                return -1;
            }
            else _channels[0] = result;
        }

        if (config.containsKey ("vip_setup__multiple_address_2__enabled") && config.get ("vip_setup__multiple_address_2__enabled").equals ("true"))
        {
            int result = vipEngine.createVipUnit (engineId,
                    config.get ("vip_setup__multiple_address_2__vip_address"),
                    config.get ("vip_setup__multiple_address_2__vip_subaddress"),
                    unitType,
                    mediaFlags);

            if (result < 0)
            {
                Log.e (TAG, "vip_setup__multiple_address_2 failed");
                return -1;
            }
            else _channels[1] = result;
        }

        if (config.containsKey ("vip_setup__multiple_address_3__enabled") && config.get ("vip_setup__multiple_address_3__enabled").equals ("true"))
        {
            int result = vipEngine.createVipUnit (engineId,
                    config.get ("vip_setup__multiple_address_3__vip_address"),
                    config.get ("vip_setup__multiple_address_3__vip_subaddress"),
                    unitType,
                    mediaFlags);

            if (result < 0)
            {
                Log.e (TAG, "vip_setup__multiple_address_3 failed");
                return -1;
            }
            else _channels[2] = result;
        }

        if (config.containsKey ("vip_setup__multiple_address_4__enabled") && config.get ("vip_setup__multiple_address_4__enabled").equals ("true"))
        {
            int result = vipEngine.createVipUnit (engineId,
                    config.get ("vip_setup__multiple_address_4__vip_address"),
                    config.get ("vip_setup__multiple_address_4__vip_subaddress"),
                    unitType,
                    mediaFlags);

            if (result < 0)
            {
                Log.e (TAG, "vip_setup__multiple_address_4 failed");
                return -1;
            }
            else _channels[3] = result;
        }

        // 0 also when no address is enabled.
        return 0;
    }
    //------------------------------------------------------------------------------------------------
    private void checkResult (String fn, int result)
    {
        // Only logs; the caller still decides what to do with the code.
        if (result < 0)
            Log.e (TAG, "Error in " + fn);
    }
    //------------------------------------------------------------------------------------------------
    //endregion
    public VipUnitManager (int engineHandle,
                           String vipAddress,
                           String vipSubAddress,
                           VipComelitSession engine,
                           Bounds callbacks,
                           AudioSettings settings,
                           HashMap<String, String> extra)
    {
        this.engineId = engineHandle;
        this.address = vipAddress;
        this.subaddress = vipSubAddress;
        this.vipEngine = engine;
        this.callbacks = callbacks;
        this.vipSettings = settings;
        this.extraConfig = extra;
        // The exact string "0" gives MASTER; any other subaddress, for example "1", gives SLAVE.
        this.role = vipSubAddress.equals ("0") ? UnitRole.MASTER : UnitRole.SLAVE;
    }
    //------------------------------------------------------------------------------------------------
    public void connect ()
    {
        // Registered before creating the unit so a subunit status change raised right after
        // creation is not missed.
        vipEngine.getEventHub ().register (this);

        int result = vipEngine.createVipUnit (engineId, address, subaddress, unitType, mediaFlags);
        // A negative id means the engine refused the unit; disconnect then only unregisters, and
        // VIP_ERROR is posted.
        if (result >= 0)
        {
            channelId = result;

            if (callbacks != null)
            {
                vipEngine.setVipCallTimeParam (engineId, result, CallPhase.ALERTED.ordinal (), callbacks.left);
                vipEngine.setVipCallTimeParam (engineId, result, CallPhase.CONNECTED.ordinal (), callbacks.top);
                vipEngine.setVipCallTimeParam (engineId, result, CallPhase.IC_CONNECTED.ordinal (), callbacks.width);
                vipEngine.setVipCallTimeParam (engineId, result, CallPhase.CLOSE.ordinal (), callbacks.height);
            }

            // Fixed default bitrate of 192 with the flag on; applyConfig may replace it when
            // bitrate__enabled is present.
            vipEngine.setVipBitrate (engineId,
                    result,
                    true,
                    192);

            // Default RTP payload limit of 1300, replaced by payload_rtp_setup in applyConfig.
            vipEngine.setVipUnitMaxRtpPayloadSize (engineId,
                    result,
                    1300);

            if (vipSettings != null)
            {
                Log.i (TAG, vipSettings.toString ());
                vipEngine.setUseEchoCanceller (vipSettings.isNativeEchoCancellation ());

                // With native echo cancellation off, level 3 and delay 120 are still set as fixed
                // values.
                if (vipSettings.isNativeEchoCancellation ())
                {
                    vipEngine.setLevelEchoCanceller (vipSettings.getNativeEchoLevel ());
                    vipEngine.setDelayEchoCanceller (vipSettings.getNativeEchoDelay ());
                }
                else
                {
                    vipEngine.setLevelEchoCanceller (3);
                    vipEngine.setDelayEchoCanceller (120);
                }

                // Microphone and speaker gains are applied in either case.
                vipEngine.setAudioShiftVolume (vipSettings.getGainMicrophone (), vipSettings.getGainSpeaker ());
            }

            if (extraConfig != null)
            {
                // Any negative sum from applyConfig counts as failure: the unit is dropped and
                // VIP_ERROR posted.
                if (applyConfig (extraConfig) < 0)
                {
                    Log.e (TAG, "Unable to setup the library, disconnect");
                    disconnect ();
                    postEvent (RegistrationState.VIP_ERROR);
                }
            }
        }
        else
        {
            disconnect ();
            postEvent (RegistrationState.VIP_ERROR);
        }
    }
    //------------------------------------------------------------------------------------------------
    public void disconnect ()
    {
        Log.i (TAG, "request disconnect started");
        // Resets only the local id and the subscription; no engine call releases the unit here.
        channelId = -1;
        vipEngine.getEventHub ().unregister (this);
        Log.i (TAG, "request disconnect completed");
    }
    //------------------------------------------------------------------------------------------------
    int getChannelId ()
    {
        return channelId;
    }
    //------------------------------------------------------------------------------------------------
    int applyConfig (HashMap<String, String> config)
    {
        // Engine status codes are summed into result; connect only checks whether the final sum is
        // negative.
        int result = 0;

        //region communication settings
        result += vipEngine.setVipCallNumberRestriction (engineId,
                channelId,
                Integer.parseInt (config.get ("max_in_conn")),
                Integer.parseInt (config.get ("max_out_conn")),
                Integer.parseInt (config.get ("max_concurrent_conn")));
        // max_in_conn, max_out_conn and max_concurrent_conn are parsed directly as integers.
        checkResult ("sysVipSetCallNumberRestriction", result);

        // Each of the four time settings maps to one call phase, like the callbacks values in
        // connect, and replaces that value when present.
        if (config.containsKey ("call_wait_time"))
        {
            int res = vipEngine.setVipCallTimeParam (engineId,
                    channelId,
                    CallPhase.ALERTED.ordinal (),
                    Integer.parseInt (config.get ("call_wait_time")));

            checkResult ("sysVipSetCallTimeParam:call_wait_time", res);
            result += res;
        }

        if (config.containsKey ("conversation_time"))
        {
            int res = vipEngine.setVipCallTimeParam (engineId,
                    channelId,
                    CallPhase.CONNECTED.ordinal (),
                    Integer.parseInt (config.get ("conversation_time")));

            checkResult ("sysVipSetCallTimeParam:conversation_time", res);
            result += res;
        }

        if (config.containsKey ("intercom_time"))
        {
            int res = vipEngine.setVipCallTimeParam (engineId,
                    channelId,
                    CallPhase.IC_CONNECTED.ordinal (),
                    Integer.parseInt (config.get ("intercom_time")));

            checkResult ("sysVipSetCallTimeParam:intercom_time", res);
            result += res;
        }

        if (config.containsKey ("shutdown_delay"))
        {
            int res = vipEngine.setVipCallTimeParam (engineId,
                    channelId,
                    CallPhase.CLOSE.ordinal (),
                    Integer.parseInt (config.get ("shutdown_delay")));

            checkResult ("sysVipSetCallTimeParam:shutdown_delay", res);
            result += res;
        }

        //endregion

        //region vip setup
        if (role == UnitRole.MASTER)
        {
            // Only a master registers the extra addresses and may forward on busy; a slave still
            // gets forwarding, but with on-busy off.
            result += applyMultipleAddresses (config);
            result += applyCallForwarding (config, true);
        }
        else
            result += applyCallForwarding (config, false);
        //endregion

        //region vip params
        if (config.containsKey ("bitrate__enabled"))
        {
            // Enabled uses bitrate__value; disabled still calls the engine, passing 1000 with the
            // flag off.
            if (config.get ("bitrate__enabled").equals ("true"))
                result += vipEngine.setVipBitrate (engineId,
                        channelId,
                        true,
                        Integer.parseInt (config.get ("bitrate__value")));
            else
                result += vipEngine.setVipBitrate (engineId,
                        channelId,
                        false,
                        1000);
        }
        //endregion

        //region resolution setup
        if (config.containsKey ("resolution_setup__pref"))
        {
            // The preference is a WIDTHxHEIGHT string: "640x480" splits into width 640 and height
            // 480.
            int res = vipEngine.setVipRtpPrefVideoResolution (engineId,
                    channelId,
                    Integer.parseInt (config.get ("resolution_setup__pref").split ("x")[0]),
                    Integer.parseInt (config.get ("resolution_setup__pref").split ("x")[1]));

            checkResult ("sysVipSetRtpPrefVideoResolution", res);
            result += res;
        }

        // The maximum resolution is set only when both the size and the fps keys exist.
        if (config.containsKey ("resolution_setup__max") && config.containsKey ("resolution_setup__max_fps"))
        {
            int res = vipEngine.setVipRtpMaxVideoResolution (engineId,
                    channelId,
                    Integer.parseInt (config.get ("resolution_setup__max").split ("x")[0]),
                    Integer.parseInt (config.get ("resolution_setup__max").split ("x")[1]),
                    Integer.parseInt (config.get ("resolution_setup__max_fps")));

            checkResult ("sysVipSetRtpMaxVideoResolution", res);
            result += res;
        }

        //endregion

        //region rtp payload
        if (config.containsKey ("payload_rtp_setup"))
        {
            int res = vipEngine.setVipUnitMaxRtpPayloadSize (engineId,
                    channelId,
                    Integer.parseInt (config.get ("payload_rtp_setup")));

            checkResult ("sysVipSetUnitMaxRtpPayloadSize", res);
            result += res;
        }
        //endregion

        vipEngine.setAudioEncodeDecode (true, true, false);

        // The summed code; the call to setAudioEncodeDecode above is not part of it.
        return result;
    }
    //------------------------------------------------------------------------------------------------
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleVipSubunitStatusChange (SubunitFsmStatusEvent event)
    {
        // Only FAILWAIT and REGISTERED are forwarded; other subunit states are ignored.
        switch (event.getStatus ())
        {
            case FAILWAIT: postEvent (RegistrationState.VIP_ERROR); break;
            case REGISTERED: postEvent (RegistrationState.VIP_REGISTERED); break;
        }
    }
    //------------------------------------------------------------------------------------------------
}
