/*
 * Drives the module's intercom jobs through CallManager, as the app does. Each test activates with
 * a code against a gateway seeded in setUp, then makes calls, opens doors, switches relays,
 * records memos or handles a push. The service is created by hand with Robolectric's
 * ServiceController and receives the start intent the manager issues, because Robolectric does not
 * run started services. The listener counts connects and errors, and waitFor polls for each
 * expected state while running the main looper. The CallManager and VipDatabase singletons are
 * reset before each test, and the service is destroyed after it.
 */
package com.bratetix.module.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.bratetix.module.ModuleService;
import com.bratetix.module.ViewIdResources;
import com.bratetix.module.ui.call.CallActivity;
import com.bratetix.module.database.VipDatabase;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.torlevia.tcc.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.intercom.IntercomEngine;
import stubs.intercom.IntercomGateway;

/** The intercom jobs as the app drives them through the CallManager facade, on the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {

    @Rule
    public final AppHost appHost = new AppHost();

    /**
     * This one address is used for the entrance entry, the door-opening action and every ring the
     * engine simulates.
     */
    private static final String ENTRANCE = "00000101";

    private Application app;
    private ServiceController<ModuleService> service;
    /**
     * The tests wait for an exact count of connect callbacks: 1 after connect, and 2 once a push
     * has started the service again.
     */
    private final AtomicInteger connected = new AtomicInteger();
    private final AtomicInteger errors = new AtomicInteger();

    private final ServiceListener listener = new ServiceListener() {
        @Override public void onConnected() { connected.incrementAndGet(); }
        // Disconnects are not counted, because no test waits for one.
        @Override public void onDisconnect() { }
        @Override public void onServiceError(ServiceError error) { errors.incrementAndGet(); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both singletons are cleared so each test gets a new manager and database tied to the new
        // Application.
        resetStatic(CallManager.class, "instance");
        resetStatic(VipDatabase.class, "instance");
        IntercomGateway gateway = IntercomGateway.get();
        // Only CODE-1 is accepted after the reset, and wrongActivationCodeReportsAnError relies on
        // that by using CODE-2.
        gateway.reset();
        gateway.addActivationCode("CODE-1");
        // The gateway has exactly one entrance, so the history holds one entry, named "Main gate".
        gateway.addEntry("entrance-address-book", new JSONObject().put("name", "Main gate").put("apt-address", ENTRANCE));
        // the phone's default ringtone, which the module plays when a call comes in
        android.net.Uri ring = android.net.Uri.parse("content://media/internal/audio/media/1");
        android.media.RingtoneManager.setActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_RINGTONE, ring);
        // Without media info registered for the ringtone source, Robolectric's media player
        // rejects it. The info is 1000 ms long with no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(app, ring),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // Output index 1 is what openDoorDuringCallOpensItAndStoresTheStatus reads back through
        // getDoorOpenings.
        gateway.addEntry("opendoor-actions", new JSONObject().put("action", "PEER").put("apt-address", ENTRANCE).put("output-index", 1));
    }

    @After
    public void tearDown() {
        // Null when a test fails before connect has run.
        if (service != null) service.destroy();
    }

    /**
     * Sets a private static field to null. A renamed field makes getDeclaredField throw, which
     * fails setUp.
     */
    private static void resetStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * The condition is checked before each pass. Each pass runs posted main-looper work, then
     * checks the deadline, then sleeps 20 ms so background threads can move on. Timing out throws
     * an AssertionError.
     */
    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** What the app does in MainActivity.connectIntercom; the host then starts and binds the service. */
    private CallManager connect(String code) throws Exception {
        return connect(code, false);
    }

    /**
     * The service binder is registered so that the manager's bindService reaches this service. The
     * host "gateway.invalid" and port 64100 come back in the push test's connection info.
     * softwareVideo decides whether software decoding is enabled.
     */
    private CallManager connect(String code, boolean softwareVideo) throws Exception {
        service = Robolectric.buildService(ModuleService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ModuleService.class),
                service.get().onBind(new Intent()));
        CallManager manager = CallManager.getInstance(app);
        manager.startCall(new CallParams.CallParamsBuilder("gateway.invalid", 64100, code).setListener(listener)
                .setEnableSwDecode(softwareVideo).build());
        final Intent[] started = new Intent[1];
        // Each poll stores the intent in a one-element array, because the lambda cannot assign to
        // a local variable.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null, 5000);
        // Clearing the list here means a later getNextStartedService, as in the push test, sees
        // only new starts.
        shadowOf(app).clearStartedServices();
        // Start id 1 here, and the push test's second start uses 2.
        service.withIntent(started[0]).startCommand(0, 1);
        return manager;
    }

    /**
     * The engine singleton is cast to IntercomEngine to reach the controls the tests use: ring,
     * getCall, switchboardCall, isRecording and configurationChanged.
     */
    private static IntercomEngine engine() {
        return (IntercomEngine) com.bratetix.vipcomelit.VipComelitEngine.getInstance();
    }

    @Test
    public void connectRegistersAndListsTheEntrance() throws Exception {
        CallManager manager = connect("CODE-1");
        waitFor(() -> connected.get() == 1, 20000);
        List<DeviceEntry> units = manager.getCallHistory();
        assertEquals(1, units.size());
        assertEquals("Main gate", units.get(0).getName());
        // The push test later reads the profile id from this one registration.
        assertEquals(1, IntercomGateway.get().getPushRegistrations().size());
    }

    @Test
    public void wrongActivationCodeReportsAnError() throws Exception {
        connect("CODE-2");
        waitFor(() -> errors.get() == 1, 20000);
        // A rejected code must not also report a connect.
        assertEquals(0, connected.get());
    }

    /** The door panel rings; the call screen opens; answering connects the call. */
    private CallActivity ringAndAnswer(int[] fsm) throws Exception {
        // Software decoding is turned on so the incoming video shows in the ImageView checked by
        // the tests.
        connect("CODE-1", true);
        waitFor(() -> connected.get() == 1, 20000);
        // Granted before the ring, so the answered call can read the microphone source that
        // muteSendsSilence installs.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // fsm is an out-parameter: the id that ring returns is how each test looks up the call
        // with getCall.
        fsm[0] = engine().ring(ENTRANCE);
        final Intent[] screen = new Intent[1];
        waitFor(() -> (screen[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        assertEquals(CallActivity.class.getName(), screen[0].getComponent().getClassName());
        // The module's intent is launched by hand, since Robolectric records started activities
        // but does not create them.
        CallActivity activity = AppHost.start(CallActivity.class, screen[0]);
        waitFor(() -> activity.findViewById(ViewIdResources.answerButton).isShown(), 10000);
        activity.findViewById(ViewIdResources.answerButton).performClick();
        // Answering is done once the engine marks this call as connected.
        waitFor(() -> engine().getCall(fsm[0]).connected, 10000);
        return activity;
    }

    @Test
    public void incomingCallIsAnsweredAndShowsVideo() throws Exception {
        CallActivity activity = ringAndAnswer(new int[1]);
        ImageView video = activity.findViewById(ViewIdResources.videoImageView);
        // A drawable on the video view is taken as the sign that a frame arrived.
        waitFor(() -> video.getDrawable() != null, 10000);
    }

    @Test
    public void muteSendsSilence() throws Exception {
        // Every read fills the buffer with 1000 and takes 20 ms, so the engine sees a steady peak
        // of 1000. An interrupt ends the read with 0 samples.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(data, offset, offset + size, (short) 1000);
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
        int[] fsm = new int[1];
        CallActivity activity = ringAndAnswer(fsm);
        // A peak of 1000 shows the microphone reaches the call. After the mic button is pressed, a
        // peak of 0 shows silence is sent.
        waitFor(() -> engine().getCall(fsm[0]).lastPeak == 1000, 10000);
        activity.findViewById(ViewIdResources.micButton).performClick();
        waitFor(() -> engine().getCall(fsm[0]).lastPeak == 0, 10000);
    }

    @Test
    public void requestVideoReachesTheDoorPanel() throws Exception {
        int[] fsm = new int[1];
        CallActivity activity = ringAndAnswer(fsm);
        activity.findViewById(ViewIdResources.videoStealButton).performClick();
        waitFor(() -> engine().getCall(fsm[0]).videoRequests == 1, 5000);
    }

    @Test
    public void openDoorDuringCallOpensItAndStoresTheStatus() throws Exception {
        int[] fsm = new int[1];
        CallActivity activity = ringAndAnswer(fsm);
        activity.findViewById(ViewIdResources.openDoorButton).performClick();
        // The opening is counted against ENTRANCE and output 1, the action seeded in setUp.
        waitFor(() -> IntercomGateway.get().getDoorOpenings(ENTRANCE, 1) == 1, 5000);
        // the door's reported state is kept with the entrance
        String hash = CallManager.getInstance(app).getCallHistory().get(0).getCode();
        waitFor(() -> "OPEN".equals(VipDatabase.getInstance(app).loadExternalUnit(hash).getStatus()), 5000);
    }

    @Test
    public void hangUpReleasesTheCall() throws Exception {
        int[] fsm = new int[1];
        CallActivity activity = ringAndAnswer(fsm);
        activity.findViewById(ViewIdResources.closeButton).performClick();
        // getCall returns null once the engine has dropped the call, and the end-of-call layout
        // then has to show.
        waitFor(() -> engine().getCall(fsm[0]) == null, 5000);
        waitFor(() -> activity.findViewById(ViewIdResources.endCallNotifLayout).isShown(), 5000);
    }

    @Test
    public void outgoingCallToTheEntranceShowsItsCamera() throws Exception {
        CallManager manager = connect("CODE-1", true);
        waitFor(() -> connected.get() == 1, 20000);
        // The entrance's code from the history starts an outgoing call, and DONE means it was
        // accepted.
        assertEquals(CallResult.DONE, manager.sendCommand(manager.getCallHistory().get(0).getCode()));
        final Intent[] screen = new Intent[1];
        waitFor(() -> (screen[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        CallActivity activity = AppHost.start(CallActivity.class, screen[0]);
        ImageView video = activity.findViewById(ViewIdResources.videoImageView);
        waitFor(() -> video.getDrawable() != null, 10000);
    }

    @Test
    public void actuatorCommandSwitchesTheRelay() throws Exception {
        // This entry has module index 1 and output index 2, which are read back as
        // getRelayCommands("00000201", 1, 2).
        IntercomGateway.get().addEntry("actuator-address-book", new JSONObject().put("name", "Garage")
                .put("apt-address", "00000201").put("module-index", 1).put("output-index", 2));
        CallManager manager = connect("CODE-1");
        waitFor(() -> connected.get() == 1, 20000);
        // The hash is built from the same address and indexes as the entry, so sendCommand can
        // match it.
        String hash = com.bratetix.module.session.login.Login.buildHash("00000201", null, 2, 1, false);
        assertEquals(CallResult.DONE, manager.sendCommand(hash));
        assertEquals(1, IntercomGateway.get().getRelayCommands("00000201", 1, 2));
    }

    @Test
    public void switchboardCallCanBeAnswered() throws Exception {
        CallManager manager = connect("CODE-1");
        waitFor(() -> connected.get() == 1, 20000);
        // A call from this switchboard address is looked up as call 0 below.
        assertTrue(engine().switchboardCall("00009000"));
        // The controller exists only once the call has reached the manager.
        waitFor(() -> manager.getCallController() != null, 10000);
        manager.getCallController().toggleAnswer();
        waitFor(() -> engine().getCall(0).connected, 5000);
    }

    @Test
    public void pushStartsTheServiceAndItsNotificationAnswersTheCall() throws Exception {
        CallManager manager = connect("CODE-1");
        waitFor(() -> connected.get() == 1, 20000);
        // what the gateway pushes for a waiting call, addressed with the profile the app registered
        JSONObject registration = IntercomGateway.get().getPushRegistrations().get(0);
        // The direct entry repeats the host and ports given to connect.
        JSONObject direct = new JSONObject().put("type", "direct").put("scope", "public").put("ip", "gateway.invalid")
                .put("tcp-port", 64100).put("udp-port", 64100);
        com.google.firebase.messaging.RemoteMessage push = new com.google.firebase.messaging.RemoteMessage.Builder("app")
                .addData("profile-id", registration.getString("profile-id"))
                .addData("data", new JSONObject().put("connection-info", new org.json.JSONArray().put(direct)).put("call-id", "1").toString())
                .build();
        manager.startCallFromPush(push, listener, true);
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null, 5000);
        // Start id 2, the second start of the same service.
        service.withIntent(started[0]).startCommand(0, 2);
        // A second connect callback shows the push session came up.
        waitFor(() -> connected.get() == 2, 20000);
        int fsm = engine().ring(ENTRANCE);
        // The foreground notification gains actions only once the ring has reached the service.
        waitFor(() -> shadowOf(service.get()).getLastForegroundNotification().actions != null, 10000);
        android.app.Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(2, notification.actions.length);
        // Sending the first of the two actions must answer the call.
        notification.actions[0].actionIntent.send();
        waitFor(() -> engine().getCall(fsm).connected, 10000);
    }

    @Test
    public void stopCallStopsTheService() throws Exception {
        CallManager manager = connect("CODE-1");
        waitFor(() -> connected.get() == 1, 20000);
        // The ActivityManager shadow reports ModuleService as running before stopCall is made, and
        // the test then waits for a stop request.
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ModuleService.class);
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(java.util.Collections.singletonList(running));
        manager.stopCall();
        waitFor(() -> shadowOf(app).getNextStoppedService() != null, 5000);
    }

    @Test
    public void memoIsRecordedAndThenPlayed() throws Exception {
        int[] fsm = new int[1];
        CallActivity activity = ringAndAnswer(fsm);
        // Granted before recording starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The record button's handler is called directly with a null view. The first call starts
        // recording and the second stops it.
        activity.toogleRecButton(null);
        waitFor(() -> engine().isRecording(fsm[0]), 5000);
        activity.toogleRecButton(null);
        final Intent[] player = new Intent[1];
        // Stopping opens the memo player, whose intent carries the file path.
        waitFor(() -> (player[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
        String path = player[0].getStringExtra(com.bratetix.module.ui.memo.ComelitMemoPlayerActivity.EXTRA_MEMO_PATH);
        assertTrue(new java.io.File(path).length() > 0);
        // Media info is registered for the recorded file so the shadow media player accepts it,
        // with a length of 2000 ms.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(path),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        com.bratetix.module.ui.memo.ComelitMemoPlayerActivity memo =
                AppHost.start(com.bratetix.module.ui.memo.ComelitMemoPlayerActivity.class, player[0]);
        android.view.SurfaceView surface = memo.findViewById(ViewIdResources.videoSurfaceView);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric does not create the surface, so each callback gets surfaceCreated by hand,
        // and playback can then begin.
        for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // The private player field is read reflectively to check that it is playing.
        Field field = memo.getClass().getDeclaredField("player");
        field.setAccessible(true);
        assertTrue(((android.media.MediaPlayer) field.get(memo)).isPlaying());
    }

    @Test
    public void configurationChangeOnTheGatewayIsFetchedAgain() throws Exception {
        CallManager manager = connect("CODE-1");
        waitFor(() -> connected.get() == 1, 20000);
        // The second entrance is added after connect, so it shows in the history only if the
        // module fetches the configuration again.
        IntercomGateway.get().addEntry("entrance-address-book", new JSONObject().put("name", "Back gate").put("apt-address", "00000102"));
        engine().configurationChanged();
        waitFor(() -> manager.getCallHistory().size() == 2, 10000);
    }

    @Test
    public void rtspCameraViewShowsVideo() throws Exception {
        String url = "rtsp://camera.invalid/live";
        IntercomGateway.get().addEntry("rtsp-camera-address-book", new JSONObject().put("name", "Lobby camera")
                .put("rtsp-url", url).put("rtsp-user", "viewer").put("rtsp-password", "secret"));
        CallManager manager = connect("CODE-1", true);
        waitFor(() -> connected.get() == 1, 20000);
        // The session is built from the same name, URL and credentials as the entry, with an empty
        // second argument, to get the hash sendCommand expects.
        String hash = new com.bratetix.module.session.rtsp.RtspSession("Lobby camera", "", url, "viewer", "secret").getHash();
        assertEquals(CallResult.DONE, manager.sendCommand(hash));
        final Intent[] screen = new Intent[1];
        waitFor(() -> (screen[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        CallActivity activity = AppHost.start(CallActivity.class, screen[0]);
        ImageView video = activity.findViewById(ViewIdResources.videoImageView);
        waitFor(() -> video.getDrawable() != null, 10000);
    }

    @Test
    public void doorFromTheAddressBookOpensWithoutACall() throws Exception {
        IntercomGateway.get().addEntry("opendoor-address-book", new JSONObject().put("name", "Side door")
                .put("apt-address", "00000301").put("output-index", 2));
        CallManager manager = connect("CODE-1");
        waitFor(() -> connected.get() == 1, 20000);
        // This uses the same address and output index as the opendoor entry. A door opening
        // counted by getDoorOpenings("00000301", 2) with no call made is the result checked.
        String hash = com.bratetix.module.session.login.Login.buildHash("00000301", null, 2, -1, false);
        assertEquals(CallResult.DONE, manager.sendCommand(hash));
        assertEquals(1, IntercomGateway.get().getDoorOpenings("00000301", 2));
    }
}
