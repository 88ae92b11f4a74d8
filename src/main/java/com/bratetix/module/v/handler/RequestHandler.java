/*
 * Tracks channel connections and outstanding requests for one session client. requestOpen asks the
 * client to open a connection and records it as pending, and handleOpenRes, fed by the event hub,
 * moves it into the opened set. Only after that does send accept requests on that connection. Each
 * sent request is stored under a channel-plus-message-id key: handleMsg removes it when the reply
 * arrives, and the CommandsRunnable started by start2 resends or expires it through the same map.
 */
package com.bratetix.module.v.handler;

import android.util.Log;

import com.bratetix.module.request.KeyPair;
import com.bratetix.module.request.PendingRequest;
import com.bratetix.module.messageparser.MessageJson;
import com.bratetix.module.notification3.Notification2;
import com.bratetix.module.v.request.Request;
import com.bratetix.vipcomelit.VipComelitSession;
import com.bratetix.vipcomelit.events.channel.ChannelMessage;
import com.bratetix.vipcomelit.events.channel.ChannelOpenResponse;
import com.bratetix.vipcomelit.model.channel.ConfigSource;
import com.bratetix.vipcomelit.model.channel.SessionNonce;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RequestHandler {

    private static int keyMultiplier = 1000000;

    private VipComelitSession client;
    private ConcurrentHashMap<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, LinkedList<ConfigSource>> openedConnections = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, LinkedList<ConfigSource>> pendingConnections = new ConcurrentHashMap<>();

    private CommandsRunnable commandsRunnable;
    private Thread workerThread;

    public RequestHandler(VipComelitSession client) {
        this.client = client;
    }

    /**
     * For example, channel 3 and message 11005 give key 3011005. Keys stay distinct while message
     * ids stay below 1000000, and the shown request types use 7000 to 12899.
     */
    public static int makeKey(int channelId, int messageId) {
        return (keyMultiplier * channelId) + messageId;
    }

    /**
     * Returns 0 when the connection is already open on this channel and 1 otherwise. It also
     * returns 1 when an open is still pending, and in that case no second open is sent.
     */
    public int requestOpen(int channelId, ConfigSource connection) {

        LinkedList<ConfigSource> confList = openedConnections.get(channelId);
        if (confList != null) {
            if (confList.contains(connection)) {
                return 0;
            }
        }

        confList = pendingConnections.get(channelId);
        if (confList == null) {
            confList = new LinkedList<>();
            // putIfAbsent keeps one list per channel when two callers race; the caller that loses
            // adopts the winning list.
            LinkedList<ConfigSource> existing = pendingConnections.putIfAbsent(channelId, confList);
            if (existing != null) {
                confList = existing;
            }
        }
        synchronized (confList) {
            if(!confList.contains(connection)) {
                confList.add(connection);
                client.openViperChannel(channelId, connection.getId());
            }
        }

        return 1;
    }

    public boolean send(Request request) {
        return sendWithRetries(request, 3);
    }

    public boolean sendWithRetries(Request request, int retries) {
        if (openedConnections.containsKey(request.getChannelId()) && openedConnections.get(request.getChannelId()).contains(request.getConnection())) {
            // Retries are clamped to at most 3: a negative value becomes 3, 5 becomes 3 and 2
            // stays 2. If the connection is not open, nothing is queued and false is returned.
            PendingRequest viperRequest = new PendingRequest(request, System.currentTimeMillis(), (retries < 0) ? 3 : (retries > 3 ? 3 : retries));
            // Recorded before sending, so a reply arriving at once finds its pending entry.
            pendingRequests.put(makeKey(request.getChannelId(), request.getMessageId()), viperRequest);
            client.sendViperOnChannel(request.getChannelId(), request.getConnection().getId(), request.toJson());
            return true;
        }
        return false;
    }

    public void start2() {

        // Without this registration replies are never matched, and without the worker below
        // unanswered requests are never resent or expired.
        client.getEventHub().register(this);

        commandsRunnable = new CommandsRunnable(pendingRequests, client);

        workerThread = new Thread(commandsRunnable);
        workerThread.start();
    }

    public void stop() {
        Log.i("ViperReqHandler", "stopPlayer request started");

        // Unregistering first keeps new channel events from touching the maps while they are being
        // cleared.
        client.getEventHub().unregister(this);

        if(commandsRunnable != null) {
            commandsRunnable.stop();
        }

        try {
            if (workerThread != null) {
                // The worker sees its flag within one 500 ms sleep, and the join waits at most
                // 2000 ms. The finally block clears the maps even if the wait is interrupted.
                workerThread.join(2000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } finally {
            pendingRequests.clear();
            openedConnections.clear();
            pendingConnections.clear();
        }

        Log.i("ViperReqHandler", "stopPlayer request completed");
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleMsg(ChannelMessage chanMsg) {
        int sessionId = MessageJson.getMessageId(chanMsg.getMessage());

        int key = makeKey(chanMsg.getChannelId(), sessionId);

        // A reply whose key is no longer pending, such as one arriving after expiry, reaches only
        // the notification check below and is otherwise ignored.
        if (pendingRequests.containsKey(key)) {
            PendingRequest pend = pendingRequests.remove(key);
            if (pend != null) {
                Object response = pend.getSession().parseResponse(chanMsg.getMessage());
                if (response != null) {
                    client.getEventHub().post(response);
                }
            }

        } else if (MessageJson.getMessageType(chanMsg.getMessage()).equals("notification") && MessageJson.getMessage(chanMsg.getMessage()).equals("configuration-changed")) {
            client.getEventHub().post(Notification2.parse(chanMsg.getMessage(), chanMsg.getChannelId()));
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleOpenRes(ChannelOpenResponse chanOpen) {
        // Only a successful open makes the connection usable for send. A failed open is still
        // removed from the pending list below.
        if (chanOpen.getStatus() == SessionNonce.OK) {
            LinkedList<ConfigSource> confList = openedConnections.get(chanOpen.getChannelId());
            if(confList == null){
                confList = new LinkedList<>();
                LinkedList<ConfigSource> existing = openedConnections.putIfAbsent(chanOpen.getChannelId(), confList);
                if (existing != null) {
                    confList = existing;
                }
            }
            synchronized (confList) {
                confList.add(chanOpen.getConnection());
            }
        }
        LinkedList<ConfigSource> confList = pendingConnections.get(chanOpen.getChannelId());
        if (confList != null) {
            synchronized (confList) {
                if (confList.contains(chanOpen.getConnection())) {
                    confList.remove(chanOpen.getConnection());
                }
            }
        }
        // A KeyPair is posted for every open response, failed ones included, with its status.
        client.getEventHub().post(new KeyPair(chanOpen.getConnection(), chanOpen.getStatus(), chanOpen.getChannelId()));
    }
}
