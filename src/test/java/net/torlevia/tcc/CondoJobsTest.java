/*
 * Drives the "My condo" hub screens end to end: each test logs in against a BackendServer started
 * per test, opens a job from MainActivity's bottom bar and acts on the screens as a user would.
 * Where a job has no screen for a step, such as the guest's reply, a booking set up in advance or
 * an added invitation, the test calls the API or the server directly. Shared helpers find the
 * fragment in the main container, wait on asynchronous work with FragmentHostTest.await, pick
 * spinner entries by text and tap calendar days. Every test starts from a fresh login, so no test
 * depends on another's data.
 */
package net.torlevia.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.model.DeviceRecord;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.views.MessageDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Response;
import stubs.backend.BackendServer;

/** Jobs of the "My condo" hub (6-14), each reached from MainActivity's bottom bar, on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CondoJobsTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * A new server per test, started in setUp and stopped in tearDown, so bookings, visitors and
     * reports never carry over between tests.
     */
    private BackendServer backend;
    private MainActivity activity;

    /**
     * Both properties point at the same origin, so code reading either of them reaches this test's
     * server.
     */
    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        System.setProperty("tcc.backend", backend.origin());
        System.setProperty("vakten.server", backend.origin());
    }

    /**
     * Clearing the properties after stopping keeps a later test from reaching a server that is
     * already stopped.
     */
    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("tcc.backend");
        System.clearProperty("vakten.server");
    }

    /** Logs in as LoginFragment does (profile and session cookie kept), then starts the app at home. */
    static MainActivity loggedIn(String user, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JsonObject json = new JsonObject();
        json.addProperty("username", user);
        json.addProperty("password", password);
        json.addProperty("userTypeTag", "RESIDENT");
        json.addProperty("condoCode", "TCC");
        // execute() runs the login call on the test thread and returns only once the server has
        // answered, so the profile is ready to save on the next line.
        Response<UserProfile> result = ApiClient.create(APIService.class).login(json).execute();
        assertTrue(result.isSuccessful());
        // These values are written before AppHost.start, so they are already stored when
        // MainActivity starts.
        SecurePrefs.saveUserProfile(context, result.body());
        AppPreferences.setFirstLogin(context, false);
        SecurePrefs.saveTrustedDevice(context, new Gson().fromJson("{\"id\":1,\"installationId\":\"i-1\"}", DeviceRecord.class));
        AppPreferences.saveValue(context, "DRAREZA_SESSION_RENEWED", "true");
        MainActivity activity = AppHost.start(MainActivity.class);
        // Idling runs the work the activity posted while starting, so the home screen is in place
        // when the caller gets it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The current screen is whichever fragment occupies R.id.container; it is null while no
     * fragment has been attached there.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Waits, five seconds at most, until the clicked button's screen is the one shown, then
     * returns it typed; the cast cannot fail because the wait has already checked the type.
     */
    private <T extends Fragment> T open(int button, Class<T> type) throws Exception {
        activity.findViewById(button).performClick();
        FragmentHostTest.await(() -> type.isInstance(shown()));
        return type.cast(shown());
    }

    /**
     * Each call goes through the bottom bar, so the hub is rebuilt and the returned item belongs
     * to the hub currently shown.
     */
    private View myCondo(int item) throws Exception {
        MyCondoFragment hub = open(R.id.btnMyCondo, MyCondoFragment.class);
        return hub.getView().findViewById(item);
    }

    @Test
    public void myCondoHubOffersTheCommunityJobs() throws Exception {
        // Set before logging in, so it is already in place when the activity starts.
        SecurePrefs.setDrarezaAssociateCheck(true);
        activity = loggedIn("bob", "bob-pass-2");
        View item = myCondo(R.id.tvBookFacilities);
        assertEquals(View.VISIBLE, item.getVisibility());
        // The tenant picks a common-area door and a door of the block from the fetched locks and opens each.
        View hub = shown().getView();
        choose(hub.findViewById(R.id.spCommonAccess), "Pool gate");
        hub.findViewById(R.id.tvUnlockCommonAccessArea).performClick();
        choose(hub.findViewById(R.id.spLocksInBlock), "Block 1 lift lobby");
        hub.findViewById(R.id.tvUnlockInBlock).performClick();
        // The two unlocks go out asynchronously, so the wait ends only when the server has counted
        // one unlock on each of ids 12 and 21; id 11 must still show none.
        FragmentHostTest.await(() -> backend.unlocks(12) == 1 && backend.unlocks(21) == 1);
        assertEquals(0, backend.unlocks(11));
    }

    private static void choose(Spinner spinner, String item) throws Exception {
        // The spinner's entries arrive from asynchronous loads, so this waits until a matching
        // entry exists before it selects one.
        FragmentHostTest.await(() -> position(spinner, item) >= 0);
        spinner.setSelection(position(spinner, item));
        // Idling runs work that the selection posted, such as the spinner's listener, before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a day (days from today) on a calendar, as a user's tap reaches its date listener. */
    private static void pickDay(MaterialCalendarView calendar, int days) throws Exception {
        // onDateClicked is not public, so it is looked up by its parameter types and made
        // accessible; calling it reaches the date listener just as a tap would.
        Method click = MaterialCalendarView.class.getDeclaredMethod("onDateClicked", CalendarDay.class, boolean.class);
        click.setAccessible(true);
        // The day is now plus days whole 24-hour periods; for example, days = 2 adds 172,800,000
        // ms, and CalendarDay.from keeps only the date.
        click.invoke(calendar, CalendarDay.from(new Date(System.currentTimeMillis() + days * 86_400_000L)), true);
    }

    private static int position(Spinner spinner, String item) {
        // Matches on a substring of each entry's text, so "07:00 AM" also finds a longer slot
        // label that contains it; the first match wins and -1 means no match.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).contains(item)) return i;
        }
        return -1;
    }

    /** Picks the tennis court's 07:00 slot the day after tomorrow in BookFacilityFragment and books it. */
    private void bookTennis(BookFacilityFragment booking) throws Exception {
        View root = booking.getView();
        choose(tennisDay(root), "07:00 AM");
        root.findViewById(R.id.btnBook).performClick();
    }

    /** Chooses the tennis court and the day after tomorrow; answers the time-slot spinner. */
    private static Spinner tennisDay(View root) throws Exception {
        // The group is chosen first, because the facility spinner shows the chosen group's
        // facilities; the slot spinner is returned without waiting for it to fill, which choose or
        // the caller does.
        choose(root.findViewById(R.id.spFacilityGroup), "Tennis");
        choose(root.findViewById(R.id.spFacility), "Tennis Court");
        pickDay(root.findViewById(R.id.cvDate), 2);
        return root.findViewById(R.id.spTimeSlot);
    }

    @Test
    public void bookAFacilityThenCancelTheBooking() throws Exception {
        activity = loggedIn("alice", "alice-pass-1");
        myCondo(R.id.tvBookFacilities).performClick();
        FragmentHostTest.await(() -> shown() instanceof BookFacilityFragment);
        bookTennis((BookFacilityFragment) shown());
        View confirm = shown().getView().findViewById(R.id.btnConfirm);
        // The confirm button only appears once the booking request has been prepared, so it is
        // awaited before being clicked.
        FragmentHostTest.await(confirm::isShown);
        confirm.performClick();
        FragmentHostTest.await(() -> shown() instanceof BookingConfirmationFragment);

        // Job 8: the booking is listed; its cancel button opens the detail, whose "yes" cancels it.
        shown().getView().findViewById(R.id.btnManage).performClick();
        FragmentHostTest.await(() -> shown() instanceof FacilityBookingsFragment);
        RecyclerView list = shown().getView().findViewById(R.id.lvBookings);
        FragmentHostTest.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        View cancel = FragmentHostTest.firstRow(list).findViewById(R.id.btnCancel);
        assertTrue(cancel.isEnabled()); // a new booking is PENDING, which the list lets be cancelled
        cancel.performClick();
        FragmentHostTest.await(() -> shown() instanceof BookingDetailFragment);
        View yes = shown().getView().findViewById(R.id.btnYes);
        FragmentHostTest.await(yes::isShown);
        yes.performClick();
        // The notice is found by the tag equal to its class name, so the wait ends as soon as the
        // cancellation's dialog has been added.
        FragmentHostTest.await(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(MessageDialogFragment.class.getName()) != null);
        // the user closes the notice and is back at the list
        ((MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.class.getName()))
                .getView().findViewById(R.id.tvDialogOk).performClick();
        FragmentHostTest.await(() -> shown() instanceof FacilityBookingsFragment);
    }

    @Test
    public void aBookedSlotIsNoLongerOffered() throws Exception {
        activity = loggedIn("alice", "alice-pass-1");
        open(R.id.btnMyCondo, MyCondoFragment.class).getView().findViewById(R.id.tvBookFacilities).performClick();
        FragmentHostTest.await(() -> shown() instanceof BookFacilityFragment);
        bookTennis((BookFacilityFragment) shown());
        View confirm = shown().getView().findViewById(R.id.btnConfirm);
        FragmentHostTest.await(confirm::isShown);
        confirm.performClick();
        FragmentHostTest.await(() -> shown() instanceof BookingConfirmationFragment);

        activity.findViewById(R.id.btnMyCondo).performClick();
        myCondo(R.id.tvBookFacilities).performClick();
        FragmentHostTest.await(() -> shown() instanceof BookFacilityFragment);
        Spinner slots = tennisDay(shown().getView());
        // Waiting for "08:00 AM" beyond the first entry shows that the slots for the day have
        // loaded, so the missing "07:00 AM" cannot be due to a list that has not filled yet.
        FragmentHostTest.await(() -> position(slots, "08:00 AM") > 0);
        assertEquals(-1, position(slots, "07:00 AM"));
    }

    @Test
    public void aClosedDayOffersNoSlotsOfTheDayPickedBefore() throws Exception {
        activity = loggedIn("alice", "alice-pass-1");
        myCondo(R.id.tvBookFacilities).performClick();
        FragmentHostTest.await(() -> shown() instanceof BookFacilityFragment);
        View root = shown().getView();
        choose(root.findViewById(R.id.spFacilityGroup), "BBQ");
        Spinner facility = root.findViewById(R.id.spFacility);
        // the group's facility sync lists the facilities again when it answers; the user picks again
        long[] picked = {0};
        FragmentHostTest.await(() -> {
            // If the sync re-lists the facilities and resets the selection, the facility is picked
            // again and the timer restarts.
            if (facility.getSelectedItemPosition() <= 0 && position(facility, "BBQ Pit 1") > 0) {
                facility.setSelection(position(facility, "BBQ Pit 1"));
                picked[0] = System.currentTimeMillis();
            }
            // The wait ends only once a pick has lasted more than a second without being reset,
            // and all of this must still fit within await's five seconds.
            return picked[0] > 0 && System.currentTimeMillis() - picked[0] > 1000;
        });
        Spinner slots = root.findViewById(R.id.spTimeSlot);
        // getValue runs from 1 for Monday to 7 for Sunday, so 8 minus it is the number of days to
        // the next Monday: a Wednesday (3) gives 5, and a Monday (1) gives 7 rather than 0.
        int monday = 8 - LocalDate.now().getDayOfWeek().getValue(); // BBQ Pit 1 is closed on Mondays
        // The day after that Monday is picked first, so the slot spinner has the entries of an
        // open day before the closed day is picked.
        pickDay(root.findViewById(R.id.cvDate), monday + 1);
        FragmentHostTest.await(() -> position(slots, "11:00 AM") > 0);
        pickDay(root.findViewById(R.id.cvDate), monday);
        // Once the closed Monday is picked, only one entry may remain, so none of the previous
        // day's slots are carried over.
        FragmentHostTest.await(() -> slots.getCount() == 1);
    }

    /** Opens the only event among the invites and taps its one invitation's action once it reads label. */
    private void tapInvitation(String label) throws Exception {
        // Starts from the bottom bar, so it works from any screen, and expects exactly one event
        // in the list.
        activity.findViewById(R.id.btnMyCondo).performClick();
        myCondo(R.id.tvManageInvites).performClick();
        FragmentHostTest.await(() -> shown() instanceof InvitesFragment);
        RecyclerView events = shown().getView().findViewById(R.id.lvEvents);
        FragmentHostTest.await(() -> events.getAdapter() != null && events.getAdapter().getItemCount() == 1);
        FragmentHostTest.firstRow(events).findViewById(R.id.btnManage).performClick();
        FragmentHostTest.await(() -> shown() instanceof EventInviteFragment);
        RecyclerView guests = shown().getView().findViewById(R.id.lvInvitations);
        // The row's action text is read until it matches label, because the invitation's state can
        // change after the list has first been shown.
        FragmentHostTest.await(() -> {
            View row = FragmentHostTest.firstRow(guests);
            return row != null && label.contentEquals(((TextView) row.findViewById(R.id.tvEdit)).getText());
        });
        FragmentHostTest.firstRow(guests).findViewById(R.id.tvEdit).performClick();
    }

    @Test
    public void createAVisitingEventThenSeeItAmongTheInvites() throws Exception {
        // Gson reads Event, whose tempFile is a java.io.File: on the JVM that needs
        // --add-opens java.base/java.io=ALL-UNNAMED (the pom gives it; ART has no modules).
        activity = loggedIn("alice", "alice-pass-1");
        myCondo(R.id.tvSendInvites).performClick();
        FragmentHostTest.await(() -> shown() instanceof SendInvitesFragment);
        View form = shown().getView();
        pickDay(form.findViewById(R.id.cvDate), 1);
        form.findViewById(R.id.tvTime).performClick();
        // Clicking the time field shows a TimePickerDialog; the latest dialog is that one, and its
        // positive button hands 19:30 to the form.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(19, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Spinner venue = form.findViewById(R.id.spVenue);
        // Home and the condo's three facilities ("" first means none chosen).
        FragmentHostTest.await(() -> venue.getCount() == 5 && position(venue, "Tennis Court") == 4);
        // Picking "Home" comes after the wait, since the venue list is only complete once the
        // facilities have loaded.
        choose(venue, "Home");
        ((TextView) form.findViewById(R.id.etEventName)).setText("Birthday dinner");
        ((TextView) form.findViewById(R.id.etName)).setText("Alice Tan");
        ((TextView) form.findViewById(R.id.etContact)).setText("91234567");
        form.findViewById(R.id.btnConfirm).performClick();
        FragmentHostTest.await(() -> shown() instanceof AddVisitorsFragment);
        // The new screen's arguments carry the created event's id as a string; it is used to add a
        // guest through the API.
        long eventId = Long.parseLong(shown().getArguments().getString("EVENT_ID"));
        assertTrue(ApiClient.create(APIService.class).addInvitations(16L, 101L, eventId, JsonParser.parseString(
                "[{\"firstName\":\"Eve\",\"mobileNumber\":\"93334444\"}]").getAsJsonArray(), null).execute().isSuccessful());

        // The list is filled by the event sync (condo and unit from the profile); the reminder
        // carries the guest's link, where the guest (played here) accepts.
        activity.getContentResolver().delete(KeppelAppProviderContract.EVENT_URI, null, null);
        // After the local events were deleted, opening the invites refills them from the server,
        // and the one invitation must offer the remind action.
        tapInvitation(activity.getString(R.string.remind));
        // The reminder starts an activity whose "sms_body" extra holds the message with the
        // guest's link.
        String sms = shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body");
        // The regex replaces the whole message with its captured group, leaving only the invite's
        // path, which is then resent to this server's origin.
        String link = sms.replaceAll(".*https://www\\.condo\\.example(/tcc/front/invites/\\w+).*", "$1");
        // Posts the guest's acceptance straight to the server, as the guest's browser would; a 200
        // answer means the reply was stored.
        HttpURLConnection guest = (HttpURLConnection) new URL(backend.origin() + link).openConnection();
        guest.setRequestMethod("POST");
        guest.setDoOutput(true);
        guest.getOutputStream().write("{\"accepted\":true,\"replyMessage\":\"See you there\",\"noOfAdult\":\"2\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, guest.getResponseCode());

        // Once accepted, the invitation's action reads details, and it opens a screen that shows
        // the guest's reply message.
        tapInvitation(activity.getString(R.string.details));
        FragmentHostTest.await(() -> shown() instanceof InvitationFragment);
        assertEquals("Message: See you there", ((TextView) shown().getView().findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void registerAFrequentVisitor() throws Exception {
        activity = loggedIn("alice", "alice-pass-1");
        myCondo(R.id.tvVisitors).performClick();
        FragmentHostTest.await(() -> shown() instanceof VisitorsFragment);
        shown().getView().findViewById(R.id.btnAdd).performClick();
        FragmentHostTest.await(() -> shown() instanceof VisitorEditFragment);
        View form = shown().getView();
        ((TextView) form.findViewById(R.id.etFirstName)).setText("Dora");
        ((TextView) form.findViewById(R.id.etMobileNo)).setText("92223333");
        pickDay(form.findViewById(R.id.cvDate), 1);
        form.findViewById(R.id.btnConfirm).performClick();
        // Saving is checked in the local provider, not on screen: exactly one row must hold the
        // new first name.
        FragmentHostTest.await(() -> visitors("firstName='Dora'") == 1);

        // Edited once the days sync has reloaded the form, given Monday and Thursday, saved; the
        // days screen then shows each day once, the saved ones checked; then removed.
        RecyclerView days = days(editVisitor());
        // Rows 0 and 3 are the days later read back as Monday and Thursday.
        days.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cbDayOfWeek).performClick();
        days.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.cbDayOfWeek).performClick();
        // Back returns to the form, which keeps the chosen days; the wait makes sure its view
        // exists again before fields are set.
        activity.onBackPressed();
        FragmentHostTest.await(() -> shown() instanceof VisitorEditFragment && shown().getView() != null);
        ((TextView) shown().getView().findViewById(R.id.etLastName)).setText("Lee");
        shown().getView().findViewById(R.id.btnConfirm).performClick();
        // The wait matches on both the new last name and the stored days JSON, so it passes only
        // after the edited form, days included, has been saved.
        FragmentHostTest.await(() -> visitors("lastName='Lee' AND frequenciesJson LIKE '%Thursday%'") == 1);
        RecyclerView saved = days(editVisitor());
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < saved.getAdapter().getItemCount(); i++) {
            CheckBox day = saved.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.cbDayOfWeek);
            if (day.isChecked()) checked.add(day.getText().toString());
        }
        // Seven rows prove that each day appears once after reloading, with no duplicated rows for
        // the saved days.
        assertEquals(7, saved.getAdapter().getItemCount());
        assertEquals(Arrays.asList("every Monday", "every Thursday"), checked);
        activity.onBackPressed();
        FragmentHostTest.await(() -> shown() instanceof VisitorEditFragment && shown().getView() != null);
        shown().getView().findViewById(R.id.btnDelete).performClick();
        // A null where clause counts every row, so this passes only when no frequent visitor is
        // left.
        FragmentHostTest.await(() -> visitors(null) == 0);
    }

    /** Opens the days screen from the visitor form; returns its list, laid out. */
    private RecyclerView days(View form) throws Exception {
        // The wait for at least seven rows ensures the day list is filled before any row is
        // tapped.
        form.findViewById(R.id.btnFrequency).performClick();
        FragmentHostTest.await(() -> shown() instanceof VisitorFrequenciesFragment);
        RecyclerView days = shown().getView().findViewById(R.id.lvFrequency);
        FragmentHostTest.await(() -> days.getAdapter() != null && days.getAdapter().getItemCount() >= 7);
        // Called only for its layout, so that view holders exist when the caller asks for them by
        // position.
        FragmentHostTest.firstRow(days);
        return days;
    }

    private int visitors(String where) {
        // try-with-resources closes the cursor even when getCount throws.
        try (Cursor c = activity.getContentResolver().query(KeppelAppProviderContract.FREQUENT_VISITOR_URI, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** Taps "edit" on the first frequent visitor; returns the form once its days sync has reloaded it. */
    private View editVisitor() throws Exception {
        // Starting from the list, exactly one visitor must be present, so its first row is the
        // visitor being edited.
        FragmentHostTest.await(() -> shown() instanceof VisitorsFragment);
        RecyclerView list = shown().getView().findViewById(R.id.lvFrequent);
        FragmentHostTest.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        FragmentHostTest.firstRow(list).findViewById(R.id.tvEdit).performClick();
        FragmentHostTest.await(() -> shown() instanceof VisitorEditFragment);
        // The form counts as reloaded once loader 0 exists and no loader is still running; before
        // then the fields could be overwritten by the reload.
        LoaderManager loaders = LoaderManager.getInstance(shown());
        FragmentHostTest.await(() -> loaders.getLoader(0) != null && !loaders.hasRunningLoaders());
        return shown().getView();
    }

    @Test
    public void aFaultReportIsSentThenTheReportsAreListed() throws Exception {
        activity = loggedIn("alice", "alice-pass-1");
        myCondo(R.id.tvSendFeedBack).performClick();
        FragmentHostTest.await(() -> shown() instanceof FeedBackFragment);
        View form = shown().getView();
        choose(form.findViewById(R.id.spSubject), "Lift");
        ((TextView) form.findViewById(R.id.description)).setText("The lift door does not close.");
        // a picture picked from the gallery, through the crop screen
        File picture = File.createTempFile("fault", ".png");
        // An 8×8 PNG is written to a real file, so the picture has a file URI to hand back.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        form.findViewById(R.id.btnGallery).performClick();
        // The gallery request is answered with the file's URI, after which the app starts the crop
        // screen for a result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The crop screen is run with the app's own intent, and its result code and data are
        // passed back to the app as the answer to that request.
        Activity cropper = AppHost.start(CropImageActivity.class, crop);
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        form.findViewById(R.id.btnConfirm).performClick();
        TextView number = form.findViewById(R.id.label_for_application);
        // The report has been sent when its application number, starting with "FR", appears in the
        // form.
        FragmentHostTest.await(() -> number.getText().toString().startsWith("Application no :FR"));

        activity.findViewById(R.id.btnMyCondo).performClick();
        myCondo(R.id.tvSeeFeedBack).performClick();
        FragmentHostTest.await(() -> shown() instanceof FeedbackListFragment);
        View root = shown().getView();
        RecyclerView reports = root.findViewById(R.id.feedback_list);
        // Selecting a tab is only done after loading has finished, since a reload could reset the
        // tab.
        FragmentHostTest.await(() -> root.findViewById(R.id.mProgress).getVisibility() == View.GONE);
        ((TabLayout) root.findViewById(R.id.result_tabs)).getTabAt(1).select();
        // The second tab must list exactly one report.
        FragmentHostTest.await(() -> reports.getAdapter() != null && reports.getAdapter().getItemCount() == 1);

        // the closed report, with the office's remark, opens; leaving the app then saves the
        // screen's state, its report included
        FragmentHostTest.firstRow(reports).findViewById(R.id.main_content).performClick();
        FragmentHostTest.await(() -> shown() instanceof FeedbackDetailFragment);
        // Writing the arguments to a Parcel fails if any of them cannot be parceled, which is what
        // saving the screen's state needs; the parcel is then recycled.
        Parcel saved = Parcel.obtain();
        shown().getArguments().writeToParcel(saved, 0);
        saved.recycle();
    }

    @Test
    public void staffContactsShowTheirDetails() throws Exception {
        activity = loggedIn("alice", "alice-pass-1");
        // items and mailboxes are parallel arrays: entry i of each belongs to the same contact.
        int[] items = {R.id.tvGuardHouse, R.id.tvConcierge, R.id.tvHotline, R.id.tv24HrHotline, R.id.tvCFU, R.id.tvOffice};
        String[] mailboxes = {"guard", "concierge", "smarthome", "smartlock", "cfu", "office"};
        for (int i = 0; i < items.length; i++) {
            myCondo(items[i]).performClick();
            String email = mailboxes[i] + "@condo.example";
            // During a screen change getView can be null, so the check guards it before reading
            // the email field.
            FragmentHostTest.await(() -> {
                TextView mail = shown().getView() == null ? null : shown().getView().findViewById(R.id.tvEmail);
                return mail != null && email.contentEquals(mail.getText());
            });
        }
        // the management office, last, dials its number
        TextView phone = shown().getView().findViewById(R.id.tvPhoneNo);
        // The call button's dial intent carries the number with its leading + encoded as %2B in
        // the tel: URI.
        assertEquals("+6560000001", phone.getText().toString());
        shown().getView().findViewById(R.id.btnCall).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:%2B6560000001", dial.getDataString());
    }

    @Test
    public void usefulInfoLoadsItsPage() throws Exception {
        activity = loggedIn("alice", "alice-pass-1");
        myCondo(R.id.tvUsefulInfo).performClick();
        FragmentHostTest.await(() -> shown() instanceof UsefulInfoFragment);
        WebView page = shown().getView().findViewById(R.id.webView);
        // Loading is asynchronous, so the URL is awaited before it is compared with the start of
        // the resource string.
        FragmentHostTest.await(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(activity.getString(R.string.useful_info_url)));
    }

    @Test
    public void depositBalanceAndHistoryAreShown() throws Exception {
        activity = loggedIn("alice", "alice-pass-1");
        // BBQ Pit 2 booked (its deposit held) and the booking cancelled (the deposit released)
        JsonObject booking = new JsonObject();
        booking.add("facility", JsonParser.parseString("{\"id\":2}"));
        // The booking runs from 11:00 the next day local time in epoch milliseconds; adding 4 ×
        // 3,600,000 = 14,400,000 ms sets its end at 15:00.
        long from = LocalDate.now().plusDays(1).atTime(11, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        booking.addProperty("from", from);
        booking.addProperty("to", from + 4 * 3_600_000L);
        APIService api = ApiClient.create(APIService.class);
        // The created booking's id is read from the "entity" object in the reply, and that id is
        // then cancelled.
        long id = api.bookFacility(16L, 101L, booking, null).execute().body().getAsJsonObject("entity").get("id").getAsLong();
        assertTrue(api.cancelFacilityBooking(16L, 101L, id, new JsonObject()).execute().isSuccessful());

        myCondo(R.id.tvDepositBalance).performClick();
        FragmentHostTest.await(() -> shown() instanceof CreditBalanceFragment2);
        TextView balance = shown().getView().findViewById(R.id.tvCreditBalance);
        // The balance text is compared as a string, so "200.00" must match exactly, two decimals
        // included.
        FragmentHostTest.await(() -> "200.00".contentEquals(balance.getText()));
        RecyclerView rows = shown().getView().findViewById(R.id.recyclerviewCreditBalance);
        FragmentHostTest.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // The list is laid out here, as firstRow does, so both of its rows get view holders.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        // newest first: the release adds, the deduction takes
        assertEquals("50.00", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvCredit)).getText().toString());
        assertEquals("-50.00", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvCredit)).getText().toString());
    }
}
