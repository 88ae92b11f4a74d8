/*
 * Connects a Comelit VIP system and tears it down again, and reports the outcome as a
 * ConnectResult posted on the engine's event hub. connect runs on commandExecutor and does the
 * steps in a fixed order: start the engine, open a channel, create the RTSP unit, then create the
 * VIP unit. The channel comes either straight from createSystem or from a tunnel plus a chain
 * sequence when useVipChannel is set. Each step is a task on chainExecutor awaited with its own
 * timeout, so a stalled step becomes an error. disconnect releases vipChannelId, the units,
 * session and monitor.
 */
package com.bratetix.module.vip;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import app.gateway.EngineConnection;
import app.gateway.EventHub;
import app.gateway.TaskRunner;

import com.bratetix.module.v.handler.RequestHandler;
import com.bratetix.module.database.VipDatabase;
import com.bratetix.module.network.NetworkChecker;
import com.bratetix.module.provider.ProviderUris;
import com.bratetix.module.session.SessionData;
import com.bratetix.module.tasks.ChainTask;
import com.bratetix.module.tasks.RtspUnitTask;
import com.bratetix.module.tasks.TunnelTask;
import com.bratetix.module.tasks.VipUnitTask;
import com.bratetix.module.chain.ChainStep;
import com.bratetix.vipcomelit.VipComelitSession;
import com.bratetix.vipcomelit.events.connection.ConnectionEvent;
import com.bratetix.vipcomelit.events.status.ReceivedStatusEvent;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipSystemManager
{
    //------------------------------------------------------------------------------------------------
    public enum ConnectResult
    {
        /**
         * Every step succeeded: engine started, channel open, RTSP unit connected and VIP unit
         * registered.
         */
        VIP_CONNECTED,
        /**
         * Produced only when the chain sequence reports CHAIN_AUTH_ERROR, so only in vip-channel
         * mode.
         */
        AUTH_ERROR,
        /**
         * Any other failure, including step timeouts, an engine start error and a lost connection
         * reported through handleConnectionEvent.
         */
        ERROR
    }
    //------------------------------------------------------------------------------------------------
    private final static String TAG = "VipSystemManager";
    /**
     * Static, so one executor is shared by every instance: it is handed to the engine and also
     * runs the chain, tunnel and unit tasks awaited below.
     */
    private final static TaskRunner chainExecutor = new TaskRunner ();
    /**
     * Runs connect and disconnect requests, apart from chainExecutor where the awaited step tasks
     * run.
     */
    private final static TaskRunner commandExecutor = new TaskRunner ();
    //------------------------------------------------------------------------------------------------
    private SessionData sequenceParams;
    private NetworkChecker tunnelConfig;
    private VipComelitSession vipEngine;
    private VipUnitManager vipUnit;
    private RtspUnitManager rtspUnit;
    private ConfigManager dispatcher;
    private CallManager session;
    private OpenDoorStatusManager monitor;
    /**
     * vipDriver and dispatcher are built only when useVipChannel is true and stay null otherwise,
     * which disconnect allows for.
     */
    private RequestHandler vipDriver;
    private Context context;
    private VipDatabase settings;
    private String deviceAddress;
    private boolean useVipChannel;
    private HashMap<String, String> extraParams;
    //------------------------------------------------------------------------------------------------
    protected int vipChannelId = -1;
    //------------------------------------------------------------------------------------------------
    public CallManager getSession ()
    {
        return session;
    }
    //------------------------------------------------------------------------------------------------
    public int getRtspId ()
    {
        // -1 until createRtspUnit has run, for example when connect failed before reaching the
        // units.
        if (rtspUnit == null)
            return -1;
        return rtspUnit.getHandle ();
    }
    //------------------------------------------------------------------------------------------------
    public int getVipId ()
    {
        // -1 until createVipUnit has built the unit; afterwards the unit's own channel id, which
        // its disconnect resets to -1.
        if (vipUnit == null)
            return -1;
        return vipUnit.getChannelId ();
    }
    //------------------------------------------------------------------------------------------------
    public VipSystemManager (Context context,
                             NetworkChecker config,
                             VipDatabase database,
                             SessionData params,
                             String address,
                             HashMap<String, String> extra,
                             EventHub eventHub,
                             boolean useVipChannel,
                             String engineConfig)
    {
        this.context = context;
        this.tunnelConfig = config;
        this.settings = database;
        this.useVipChannel = useVipChannel;
        this.sequenceParams = params;
        this.deviceAddress = address;
        this.extraParams = extra;

        // The engine is given the shared chainExecutor and the hub that later carries every
        // ConnectResult from postResult.
        vipEngine = new VipComelitSession (chainExecutor, eventHub, useVipChannel, engineConfig);

        // Without the vip channel the connection goes through connectWithRoute, which needs
        // neither the driver nor the config dispatcher.
        if (this.useVipChannel)
        {
            vipDriver = new RequestHandler (vipEngine);
            dispatcher = new ConfigManager (vipDriver, database, vipEngine.getEventHub ());
        }
    }
    //------------------------------------------------------------------------------------------------
    private ChainStep.StepResult runChainSequence ()
    {
        try
        {
            ChainStep.StepResult result;
            // The task receives the open vipChannelId, so this runs only after createVipTunnel has
            // returned a non-negative id.
            ChainTask task = new ChainTask (vipChannelId, settings, vipDriver, dispatcher, vipEngine.getEventHub (), deviceAddress, context);

            Future<ChainStep.StepResult> future = chainExecutor.submit (task);
            // Waits at most 20 seconds; a timeout, an interruption or a failure inside the task
            // all land in the catch and map to CHAIN_ERROR.
            result = future.get (20, TimeUnit.SECONDS);

            return result;
        }
        catch (Exception e)
        {
            Log.i (TAG, "viper channel sequence timed out, exit with error");
            return ChainStep.StepResult.CHAIN_ERROR;
        }
    }
    //------------------------------------------------------------------------------------------------
    private void postResult (ConnectResult result)
    {
        // Delivered to whatever is subscribed to ConnectResult on the engine hub.
        vipEngine.getEventHub ().post (result);
    }
    //------------------------------------------------------------------------------------------------
    private ConnectResult connectWithRoute ()
    {
        // open the channel without the viper tunnel
        this.vipChannelId = vipEngine.createSystem ();
        // createSystem returns the channel id directly, so a negative value fails at once without
        // the tunnel or chain steps.
        if (vipChannelId >= 0)
        {
            // register the RTSP unit first
            return registerUnits ();
        }

        return ConnectResult.ERROR;
    }
    //------------------------------------------------------------------------------------------------
    private ConnectResult connectEngine ()
    {
        Log.i (TAG, "request connect startPlayer " + Thread.currentThread().getName ());

        // startPlayer the engine
        Future<EngineConnection.StartResult> future;
        // startEngine returns a Future at once; the start itself is awaited for at most 5 seconds
        // below.
        future = vipEngine.startEngine ();

        try
        {
            EngineConnection.StartResult result = future.get (5, TimeUnit.SECONDS);

            switch (result)
            {
                // all good, now iterate over the connection sequence
                case ENGINE_STARTED:
                    // The mode fixed in the constructor picks the path: tunnel plus chain
                    // sequence, or a direct system channel.
                    return useVipChannel ? connectVipChannel () : connectWithRoute ();
                // cannot start the engine
                case ERROR:

                    Log.i (TAG, "cannot startPlayer the comelit engine, exit with error");
                    return ConnectResult.ERROR;

            }
        }
        catch (Exception e)
        {
            // timed out or failed
            Log.i (TAG, "error during connection, exit with error");
            return ConnectResult.ERROR;
        }

        // Reached only for a StartResult other than ENGINE_STARTED or ERROR.
        return ConnectResult.ERROR;
    }
    //------------------------------------------------------------------------------------------------
    private ConnectResult connectVipChannel ()
    {
        // now create the viper channel tunnel
        this.vipChannelId = createVipTunnel ();
        // createVipTunnel returns -1 on timeout, so this check covers both a refused and a stalled
        // tunnel.
        if (vipChannelId >= 0)
        {
            switch (runChainSequence ())
            {
                // the chain sequence is done, reload the
                // connection data and register the units
                case CHAIN_DONE:
                {
                    // Reloaded so that createVipUnit uses the user name and display name now
                    // stored in the database rather than those passed to the constructor.
                    sequenceParams = settings.loadConnectionData ();
                    // register the RTSP unit first
                    return registerUnits ();
                }
                // cannot complete the connection sequence
                case CHAIN_ERROR:

                    Log.i (TAG, "cannot complete the vip channel sequence, exit with error");
                    return ConnectResult.ERROR;

                // cannot complete the connection sequence
                // because the authentication failed
                case CHAIN_AUTH_ERROR:

                    Log.i (TAG, "invalid authentication, exit with error");
                    return ConnectResult.AUTH_ERROR;
            }
        }
        else
        {
            Log.i (TAG, "cannot create the viper tunnel, exit with error");
            return ConnectResult.ERROR;
        }

        // Any other StepResult from the chain ends here as a plain error.
        return ConnectResult.ERROR;
    }
    //------------------------------------------------------------------------------------------------
    private ConnectResult registerUnits ()
    {
        // Create the RTSP unit
        if (createRtspUnit () == RtspUnitManager.RtspEvent.RTSP_CONNECTED)
        {
            // Create the VIP unit
            if (createVipUnit () == VipUnitManager.RegistrationState.VIP_REGISTERED)
                return ConnectResult.VIP_CONNECTED;
            else
            {
                // Reached when the RTSP unit connected but the VIP unit did not register; the RTSP
                // unit stays in its field and is released by disconnect.
                Log.i (TAG, "cannot register the vip unit, exit with error");
                return ConnectResult.ERROR;
            }
        }
        else
        {
            Log.i (TAG, "cannot register the rtsp unit, exit with error");
            return ConnectResult.ERROR;
        }
    }
    //------------------------------------------------------------------------------------------------
    private RtspUnitManager.RtspEvent createRtspUnit ()
    {
        try
        {
            RtspUnitManager.RtspEvent result;
            // The manager is stored in the field before its task runs, so disconnect can release
            // it even after a timeout.
            rtspUnit = new RtspUnitManager (vipChannelId, vipEngine, settings.loadCallTime ());
            RtspUnitTask task = new RtspUnitTask (rtspUnit, vipEngine.getEventHub ());
            Future<RtspUnitManager.RtspEvent> future = chainExecutor.submit (task);
            // 15 second limit; a timeout is logged and reported as RtspEvent.ERROR.
            result = future.get (15, TimeUnit.SECONDS);
            return result;
        }
        catch (Exception e)
        {
            Log.i (TAG, "rtsp unit creation timed out, exit with error");
            return RtspUnitManager.RtspEvent.ERROR;
        }
    }
    //------------------------------------------------------------------------------------------------
    private Integer createVipTunnel ()
    {
        Future<Integer> future = null;
        try
        {
            Integer channelId;

            // Uses the current sequenceParams, since the database reload only happens after the
            // chain sequence that follows.
            TunnelTask task = new TunnelTask (sequenceParams, vipEngine, tunnelConfig , context);
            future = chainExecutor.submit (task);
            // Up to 30 seconds, the longest of the step timeouts.
            channelId = future.get (30, TimeUnit.SECONDS);
            return channelId;
        }
        catch (Exception e)
        {
            // timed out, the caller treats -1 as a failure
            if (future != null)
                future.cancel (true);
            Log.i (TAG, "viper tunnel creation timed out, exit with error");
            // -1 matches the no-channel value checked by connectVipChannel.
            return -1;
        }
    }
    //------------------------------------------------------------------------------------------------
    private VipUnitManager.RegistrationState createVipUnit ()
    {
        try
        {
            VipUnitManager.RegistrationState result;
            // The unit's address and subaddress are the session's user name and display name; a
            // display name of "0" makes it a master in VipUnitManager.
            vipUnit = new VipUnitManager (vipChannelId,
                    sequenceParams.getUserName (),
                    sequenceParams.getDisplayName (),
                    vipEngine,
                    settings.loadCallTime (),
                    settings.loadAudioSettings(),
                    extraParams);

            VipUnitTask task = new VipUnitTask (vipUnit, vipEngine.getEventHub ());
            Future<VipUnitManager.RegistrationState> future = chainExecutor.submit (task);
            // 15 second limit for registration; a timeout reports VIP_ERROR.
            result = future.get (15, TimeUnit.SECONDS);
            return result;
        }
        catch (Exception e)
        {
            Log.i (TAG, "vip unit creation timed out, exit with error");
            return VipUnitManager.RegistrationState.VIP_ERROR;
        }
    }
    //------------------------------------------------------------------------------------------------
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleConnectionEvent (ConnectionEvent event)
    {
        // Only CONNECTION_LOST is acted on; it is reported as ERROR, the same value a failed
        // connect posts.
        switch (event.getState ())
        {
            case CONNECTION_LOST:
            {
                postResult (ConnectResult.ERROR);
                break;
            }
        }
    }
    //------------------------------------------------------------------------------------------------
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleOpenDoorEvent (ReceivedStatusEvent event)
    {
        Log.i (TAG, "received opendoor from: " + event.getLogAddrOwner () + ", status: " + event.getStatus ().name () + ", update database...");
        // The owner's logical address selects the rows through the vipaddr = ? placeholder.
        String args [] = {event.getLogAddrOwner ()};
        ContentValues values = new ContentValues ();
        values.put ("status", event.getStatus ().name ());
        try
        {
            // Writes the status enum's name into the status column of each matching external unit
            // row.
            context.getApplicationContext ().getContentResolver ().update (ProviderUris.vipExternalUnitUri, values, "vipaddr = ?", args);
        }
        catch (Exception e)
        {
            // Any exception from the update is logged as a missing provider and otherwise ignored.
            Log.w (TAG, "ViP provider is not installed");
        }
    }
    //------------------------------------------------------------------------------------------------
    public Future connect ()
    {
        return commandExecutor.submit (new Callable<ConnectResult>()
        {
            @Override
            public ConnectResult call ()
            {
                // Registered before connecting so connection-lost and open-door events raised
                // during the steps already reach this object.
                vipEngine.getEventHub ().register (VipSystemManager.this);
                // Runs the whole step chain synchronously on this command task.
                ConnectResult result = connectEngine ();

                Log.i (TAG, "request connect end " + Thread.currentThread ().getName ());

                // start the session
                session = new CallManager (context, vipChannelId, getVipId (), getRtspId (), vipEngine, settings);
                monitor = new OpenDoorStatusManager (vipChannelId, getVipId (), settings, vipEngine.getEventHub ());

                // Posted after session and monitor are rebuilt, so a subscriber reacting to this
                // sees the current session from getSession.
                postResult (result);

                return result;
            }
        });
    }
    //------------------------------------------------------------------------------------------------
    public Future disconnect ()
    {
        return commandExecutor.submit (new Callable<Integer> ()
        {
            @Override
            public Integer call ()
            {
                Log.i (TAG, "request disconnect startPlayer " + Thread.currentThread ().getName ());
                // Unregistered first so no ConnectionEvent posts an ERROR while the parts below
                // are torn down.
                vipEngine.getEventHub ().unregister (VipSystemManager.this);

                // destroy session
                if (session != null)
                    session.dispose ();
                if (monitor != null)
                    monitor.unregister ();

                // dispatcher and vipDriver exist only in vip-channel mode, hence the null checks.
                if (dispatcher != null)
                    dispatcher.unregister ();
                if (vipDriver != null)
                    vipDriver.stop ();
                if (vipUnit != null)
                    vipUnit.disconnect ();
                if (rtspUnit != null)
                    rtspUnit.disconnect ();

                Log.i (TAG, "request disconnect system started");

                // Only a channel that was actually opened is removed; vipChannelId is then reset
                // so a second disconnect skips this.
                if (vipChannelId != -1)
                    vipEngine.removeSystem (vipChannelId);

                Log.i (TAG, "request disconnect system completed");

                vipChannelId = -1;
                // The engine is stopped last, after the units and the channel that used it have
                // been released.
                vipEngine.stopEngine ();

                Log.i (TAG, "request disconnect end " + Thread.currentThread ().getName ());

                // The returned Future yields 0 once teardown has finished.
                return 0;
            }
        });
    }
}
