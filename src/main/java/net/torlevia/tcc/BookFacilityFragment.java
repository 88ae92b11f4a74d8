/*
 * Runs a facility booking screen in two steps: the user picks a facility group, then a facility,
 * then a day on the calendar and a time slot, and after a server pre-check reads the group's terms
 * and confirms. Groups, facilities and the management-office contact come from the local content
 * provider through cursor loaders. Those loaders are restarted only when a sync service broadcasts
 * a result while the fragment is resumed. Open days, time slots, the deposit balance and the
 * booking itself come from the remote API through asynchronous Retrofit calls. The spinners, the
 * calendar and those callbacks hand work to one another through BookingHandler messages and share
 * the selected group, facility, date and slot fields, so each later step reads the choices stored
 * by the earlier ones.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;


import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.Facility;
import net.torlevia.tcc.model.FacilityBooking;
import net.torlevia.tcc.model.FacilityDate;
import net.torlevia.tcc.model.FacilityGroup;
import net.torlevia.tcc.model.FacilityTimeSlot;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SystemConfiguration;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.service.FacilityGroupSyncService;
import net.torlevia.tcc.service.FacilitySyncService;
import net.torlevia.tcc.service.SystemConfigurationSyncService;
import net.torlevia.tcc.util.AppFont;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import org.json.JSONObject;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import androidx.fragment.app.FragmentTransaction;

/**
 * The fragment is its own loader callback, spinner listener, click listener and touch listener, so
 * onLoadFinished, onItemSelected, onClick and onTouch each dispatch on the loader id or the view
 * id.
 */
public class BookFacilityFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnTouchListener {

    public static final String TAG = BookFacilityFragment.class.getName();
    /**
     * Disables and tints calendar days that the server listed as closed. A day counts only when
     * its start-of-day key is present in the map with the value false.
     */
    private static class UnavailableDateDecorator implements com.prolificinteractive.materialcalendarview.DayViewDecorator {

        /**
         * Keys are start-of-day epoch milliseconds as built in loadOpenDays, and values are the
         * server's availability flag; lookups use the same DateUtils.startOfDay key, so both sides
         * must normalise identically or no day will match.
         */
        Map<Long, Boolean> dates = null;

        /**
         * Text color applied as a span to each matched day.
         */
        int color = 0;

        UnavailableDateDecorator(Map<Long, Boolean> markerDates, int color) {
            this.dates = markerDates;
            this.color = color;
        }

        @Override
        public void decorate(com.prolificinteractive.materialcalendarview.DayViewFacade facade) {
            // Matched days cannot be tapped, so onDateSelected never fires for them.
            facade.setDaysDisabled(true);
            facade.addSpan(new ForegroundColorSpan(this.color));
        }

        @Override
        public boolean shouldDecorate(com.prolificinteractive.materialcalendarview.CalendarDay day) {
            // The calendar day is reduced to midnight so it matches the keys stored in
            // loadOpenDays, which were reduced the same way.
            Date date = DateUtils.startOfDay(day.getDate());
            // A missing entry or a true entry leaves the day alone; only an explicit false is
            // decorated, e.g. a map {D: false} marks D, while {D: true} or no entry for D does
            // not.
            if (this.dates.get(date.getTime()) == null || this.dates.get(date.getTime()).booleanValue()) {
                return false;
            }
            return true;
        }
    }
    /**
     * Disables and tints every day that is not explicitly open, including days the server never
     * mentioned. With an empty map it therefore covers every day, which is how the calendar is
     * blanked before any facility dates arrive.
     */
    private class BlockedDateDecorator implements com.prolificinteractive.materialcalendarview.DayViewDecorator {

        Map<Long, Boolean> dates = null;

        int color = 0;

        BlockedDateDecorator(Map<Long, Boolean> markerDates, int color) {
            this.dates = markerDates;
            this.color = color;
        }

        @Override
        public void decorate(com.prolificinteractive.materialcalendarview.DayViewFacade facade) {
            facade.setDaysDisabled(true);
            facade.addSpan(new ForegroundColorSpan(this.color));
        }

        @Override
        public boolean shouldDecorate(com.prolificinteractive.materialcalendarview.CalendarDay day) {
            Date date = DateUtils.startOfDay(day.getDate());
            // Decorates when the day has no entry or its entry is false, so only days mapped to
            // true escape this decorator.
            if (this.dates.get(date.getTime()) == null || !this.dates.get(date.getTime()).booleanValue()) {
                return true;
            }
            return false;
        }
    }
    /**
     * Re-enables days the server listed as open. It adds no span, and the color given to the
     * constructor is not kept.
     */
    private static class AvailableDateDecorator implements com.prolificinteractive.materialcalendarview.DayViewDecorator {

        Map<Long, Boolean> dates = null;

        AvailableDateDecorator(Map<Long, Boolean> markerDates, int color) {
            this.dates = markerDates;
        }

        @Override
        public void decorate(com.prolificinteractive.materialcalendarview.DayViewFacade facade) {
            // Turns back on days that BlockedDateDecorator disabled, so a day mapped to true stays
            // tappable even though the blocked decorator was added first in loadOpenDays.
            facade.setDaysDisabled(false);
        }

        @Override
        public boolean shouldDecorate(com.prolificinteractive.materialcalendarview.CalendarDay day) {
            Date date = DateUtils.startOfDay(day.getDate());
            // Each day checked that has an entry overwrites the shared static flag, so after a
            // pass it holds the availability of the last such day the calendar asked about.
            if (this.dates.get(date.getTime()) != null)
                lastAvailable = this.dates.get(date.getTime()).booleanValue();
            // Only an entry that is present and true is decorated; missing or false entries return
            // false.
            if (this.dates.get(date.getTime()) != null && this.dates.get(date.getTime()).booleanValue()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Static and written only by AvailableDateDecorator during its checks, so its value depends on
     * the order in which the calendar evaluates days.
     */
    static boolean lastAvailable;
    /**
     * Set from the facility spinner in onItemSelected or automatically in onLoadFinished when a
     * group has exactly one facility; read by the handler, the deposit checks and both booking
     * requests.
     */
    Facility selectedFacility;
    /**
     * Raw date from the calendar tap; loadTimeSlots widens it to a whole day and onTouch uses null
     * here to mean no date chosen.
     */
    Date selectedDate;
    /**
     * Set only when the time slot spinner moves to a non-blank entry; choosing the blank entry
     * leaves the previous slot here, so validateSelections checks the spinner position instead.
     */
    FacilityTimeSlot selectedTimeSlot;
    /**
     * Chosen group; its id drives the facility sync and loader 2, and its terms text fills the
     * terms step.
     */
    FacilityGroup selectedGroup;
    /**
     * Filled by loadDepositBalance from the deposit endpoint; starts at zero until that call
     * succeeds.
     */
    double depositBalance = 0.0;
    /**
     * Static month cursor shared by the month-change listener and the 701 handler message. Both
     * overwrite its day of month while building a query range, so it always ends on the last day
     * of the month it was set to.
     */
    static Calendar currentCalendar = Calendar.getInstance();
    /**
     * Both contact fields are filled only from loader 703, so they stay null until a system
     * configuration sync result has arrived while resumed.
     */
    String contactNo;
    String contactEmail;

    LinearLayout bookingLayout;
    LinearLayout termsLayout;

    /**
     * The three adapters always hold a blank string at index 0 followed by model objects, which
     * ArrayAdapter shows through toString. Position 0 means nothing is chosen and later positions
     * are cast back to the model type.
     */
    ArrayAdapter timeSlotAdapter;
    Spinner timeSlotSpinner;

    ArrayAdapter facilityAdapter;
    Spinner facilitySpinner;
    /**
     * Hidden when a group has a single facility, since that facility is then chosen automatically.
     */
    FrameLayout facilityContainer;

    ArrayAdapter groupAdapter;
    Spinner groupSpinner;
    TextView facilityLabel;
    TextView timeSlotLabel;
    TextView groupLabel;
    MaterialCalendarView calendarView;
    TextView termsText;
    TextView bookingTermsText;
    CheckBox termsCheck;
    CheckBox termsAttachedCheck;
    NestedScrollView termsScrollView;
    TextView bookButton;
    TextView callButton;
    TextView emailButton;
    TextView confirmButton;
    TextView cancelButton;
    TextView sectionTitle;

    /**
     * Groups read from loader 1; the spinner holds these same objects after its blank entry.
     */
    List<FacilityGroup> facilityGroups;
    List<Facility> facilities;
    /**
     * Open days from the last successful loadOpenDays call, sorted by FacilityDate's own ordering.
     */
    List<FacilityDate> facilityDates;
    /**
     * Replaced wholesale by each successful loadOpenDays; the decorators added in that call keep
     * references to the map they were given.
     */
    Map<Long, Boolean> availableDates;

    /**
     * The host activity, cast in onAttach; used for dialogs, navigation and header settings.
     */
    FragmentCallback callback;
    /**
     * At most one dialog at a time: showProgress and showBlockingProgress dismiss the current one
     * before creating another.
     */
    ProgressDialog progressDialog;
    SystemConfiguration systemConfig;

    /**
     * Shared client for the open day, time slot, pre-check and booking calls; the deposit methods
     * create their own client instead.
     */
    APIService apiService = ApiClient.create(APIService.class);

    /**
     * Created with the fragment and cleared of pending messages in onPause.
     */
    BookingHandler handler = new BookingHandler(this);

    public static BookFacilityFragment newInstance() {
        BookFacilityFragment fragment = new BookFacilityFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the system configuration sync early; the contact details are read only later,
        // when that service's result broadcast arrives and loader 703 is restarted.
        syncSystemConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_book_facilities, container, false);

        // Resets the shared month cursor to now, since a previous instance may have left it on
        // another month.
        currentCalendar = Calendar.getInstance();
        bookingLayout = (LinearLayout) root.findViewById(R.id.layout_booking);
        termsLayout = (LinearLayout) root.findViewById(R.id.layout_terms_n_cond);
        termsScrollView = (NestedScrollView) root.findViewById(R.id.sv_terms_n_cond);
        termsAttachedCheck = (CheckBox) root.findViewById(R.id.cbTermsBookAttached);
        termsCheck = (CheckBox) root.findViewById(R.id.cbTerms);
        // Both checkboxes get the same asset font; they are hidden whenever the group or facility
        // changes.
        termsCheck.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                AppFont.FONT_NEUTRA_BOOK.getPath()));
        termsAttachedCheck.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                AppFont.FONT_NEUTRA_BOOK.getPath()));
        // Registered on the inner terms scroller so it can scroll inside the outer scrolling
        // parent.
        termsScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // let the terms scroll inside the parent scroll view
                root.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the NestedScrollView still handle the event itself after
                // the parent has been told not to intercept it.
                return false;
            }
        });
        bookingTermsText = (TextView) root.findViewById(R.id.tvBookingTerms);
        sectionTitle = (TextView) root.findViewById(R.id.section_title);

        // set up group spinner
        groupLabel = (TextView) root.findViewById(R.id.tvSelectGroup);
        groupSpinner = (Spinner) root.findViewById(R.id.spFacilityGroup);
        // Each spinner starts with an empty list; onLoadFinished and loadTimeSlots later fill
        // them, blank entry first.
        groupAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item,
                new ArrayList());
        groupSpinner.setAdapter(groupAdapter);
        groupSpinner.setOnItemSelectedListener(this);

        // set up facility spinner
        facilityLabel = (TextView) root.findViewById(R.id.tvSelectFacility);
        facilityContainer = (FrameLayout) root.findViewById(R.id.spFacilityLayout);
        facilitySpinner = (Spinner) root.findViewById(R.id.spFacility);
        facilityAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item,
                new ArrayList());
        facilitySpinner.setAdapter(facilityAdapter);
        facilitySpinner.setOnItemSelectedListener(this);
        // The touch listener only warns when earlier choices are missing; the spinner still opens
        // because onTouch returns false.
        facilitySpinner.setOnTouchListener(this);

        // set up time slot spinner
        timeSlotLabel = (TextView) root.findViewById(R.id.tvSelectTimeSlot);
        timeSlotSpinner = (Spinner) root.findViewById(R.id.spTimeSlot);
        timeSlotAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item,
                new ArrayList());
        timeSlotSpinner.setAdapter(timeSlotAdapter);
        timeSlotSpinner.setOnItemSelectedListener(this);
        timeSlotSpinner.setOnTouchListener(this);

        Date today = new Date();
        Calendar maxDate = Calendar.getInstance();
        maxDate.set(Calendar.DAY_OF_MONTH, maxDate.getActualMinimum(Calendar.DAY_OF_MONTH));

        calendarView = (MaterialCalendarView) root.findViewById(R.id.cvDate);
        maxDate.add(Calendar.YEAR, 1);

        // On each month page change, loads that month's open days for the chosen facility, or
        // blanks the page if the month is before the current one. Nothing happens until a facility
        // is chosen.
        calendarView.setOnMonthChangedListener(new com.prolificinteractive.materialcalendarview.OnMonthChangedListener() {
            @Override
            public void onMonthChanged(
                    MaterialCalendarView widget,
                    com.prolificinteractive.materialcalendarview.CalendarDay date) {
                // Replaces the shared cursor with the calendar of the first day shown, which the
                // 701 handler message will later reuse.
                currentCalendar = date.getCalendar();
                if (selectedFacility != null) {
                    // The yyyyMM pattern turns a month into a six-digit number whose numeric order
                    // matches calendar order, because the year digits come first; December of one
                    // year is smaller than January of the next.
                    long newDate = Long.parseLong(DateUtils.formatDate(
                            currentCalendar.getTimeInMillis(), "yyyyMM"));
                    long today = Long.parseLong(DateUtils.formatDate(
                            Calendar.getInstance().getTimeInMillis(), "yyyyMM"));
                    // A past month gets only an empty-map BlockedDateDecorator, which disables
                    // every day without calling the server.
                    if (today > newDate) {
                        // clear the calendar schedule as it is older than current date
                        calendarView.addDecorator(new BlockedDateDecorator(new HashMap<Long, Boolean>(),
                                Color.parseColor("#D9D9D9")));
                    } else {
                        long fromDate = 0;
                        long toDate = 0;

                        // For the current month the range runs from the present moment, not
                        // midnight, to the end of the month's last day, so days already past are
                        // not queried.
                        if (today == newDate) {
                            // get dates from current date till end of month
                            currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar
                                    .getActualMaximum(Calendar.DAY_OF_MONTH));
                            fromDate = Calendar.getInstance().getTimeInMillis();
                            toDate = DateUtils.endOfDay(currentCalendar.getTime()).getTime();
                        } else {
                            // For a future month the cursor is moved first to day one for the
                            // start and then to the last day for the end; both reads come from the
                            // same mutated calendar, so the order of these statements matters.
                            currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar
                                    .getActualMinimum(Calendar.DAY_OF_MONTH));
                            fromDate = DateUtils.startOfDay(currentCalendar.getTime()).getTime();
                            currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar
                                    .getActualMaximum(Calendar.DAY_OF_MONTH));
                            toDate = DateUtils.endOfDay(currentCalendar.getTime()).getTime();
                        }
                        // loadOpenDays removes all decorators and adds new ones when the server
                        // answers.
                        loadOpenDays(selectedFacility.getId(), fromDate, toDate);

                    }
                }

            }
        });
        // Starts with every day disabled, because an empty map makes BlockedDateDecorator match
        // all days, until a facility's open days are loaded.
        calendarView.addDecorator(new BlockedDateDecorator(new HashMap<Long, Boolean>(),
                Color.parseColor("#D9D9D9")));

        // Only a day that is not disabled by a decorator can be tapped, so a selected day is one
        // the server reported open.
        calendarView.setOnDateChangedListener(new com.prolificinteractive.materialcalendarview.OnDateSelectedListener() {
            @Override
            public void onDateSelected(
                    MaterialCalendarView widget,
                    com.prolificinteractive.materialcalendarview.CalendarDay date,
                    boolean selected) {

                DebugLog.logDebug(TAG, date.toString() + " : " + selected);
                // Spinner positions of 0 (the blank entry) or -1 (no selection) both mean the
                // choice is missing.
                if (groupSpinner.getSelectedItemPosition() <= 0) {
                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.facility_type_required), false,
                            getString(R.string.ok), null, null, null);
                } else if (facilitySpinner.getSelectedItemPosition() <= 0) {
                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.facility_required), false,
                            getString(R.string.ok), null, null, null);
                } else {
                    selectedDate = date.getDate();
                    // Time slots are loaded through the handler message rather than directly, so
                    // the fragment's state is checked again before the request starts.
                    handler.sendEmptyMessage(702);
                }
            }
        });

        termsText = (TextView) root.findViewById(R.id.tvTerms);

        bookButton = (TextView) root.findViewById(R.id.btnBook);
        bookButton.setOnClickListener(this);
        callButton = (TextView) root.findViewById(R.id.btnCall);
        callButton.setOnClickListener(this);
        emailButton = (TextView) root.findViewById(R.id.btnEmail);
        emailButton.setOnClickListener(this);
        confirmButton = (TextView) root.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);
        cancelButton = (TextView) root.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);

        // The fragment always opens on the selection step with the terms layout hidden.
        showStep(10);

        return root;
    }

    /**
     * Runs the deferred load steps. Message 700 syncs facilities for the chosen group, 701 loads
     * open days for the month in currentCalendar, and 702 loads time slots for the chosen date.
     */
    static class BookingHandler extends Handler {

        /**
         * Holds the fragment only weakly, so a queued message does not keep a destroyed fragment
         * in memory.
         */
        private final WeakReference<BookFacilityFragment> activityRef;

        BookingHandler(BookFacilityFragment activity) {
            activityRef = new WeakReference<BookFacilityFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BookFacilityFragment parent = activityRef.get();
            // Drops the message if the fragment was collected, has no activity or is no longer
            // added, since every case below touches views or the context.
            if (parent == null || parent.getActivity() == null || !parent.isAdded()) {
                return;
            }

            switch (msg.what) {
                case 700:
                    // Assumes selectedGroup was set; onItemSelected sends 700 only right after
                    // storing it.
                    parent.syncFacilities(parent.selectedGroup.getId());
                    break;
                // Same range logic as the month-change listener, applied to whatever month
                // currentCalendar holds, so selecting a facility loads the month currently on
                // screen.
                case 701:
                    if (parent.selectedFacility != null) {
                        long newDate = Long.parseLong(DateUtils.formatDate(
                                currentCalendar.getTimeInMillis(), "yyyyMM"));
                        long today = Long.parseLong(DateUtils.formatDate(
                                Calendar.getInstance().getTimeInMillis(), "yyyyMM"));
                        if (today > newDate) {
                            // clear the calendar schedule as it is older than current date
                            parent.clearCalendarMarks();
                        } else {
                            long fromDate = 0;
                            long toDate = 0;

                            if (today == newDate) {
                                // get dates from current date till end of month
                                currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar
                                        .getActualMaximum(Calendar.DAY_OF_MONTH));
                                fromDate = Calendar.getInstance().getTimeInMillis();
                                toDate = DateUtils.endOfDay(currentCalendar.getTime()).getTime();
                            } else {
                                currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar
                                        .getActualMinimum(Calendar.DAY_OF_MONTH));
                                fromDate = DateUtils.startOfDay(currentCalendar.getTime()).getTime();
                                currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar
                                        .getActualMaximum(Calendar.DAY_OF_MONTH));
                                toDate = DateUtils.endOfDay(currentCalendar.getTime()).getTime();
                            }
                            parent.loadOpenDays(parent.selectedFacility.getId(), fromDate, toDate);

                        }
                    }
                    break;
                // Does nothing without a facility; onDateSelected checks the facility spinner
                // before sending this message.
                case 702:
                    if (parent.selectedFacility != null) {
                        parent.loadTimeSlots(parent.selectedFacility.getId(), parent.selectedDate);
                    }
                    break;
            }

        }
    }

    /**
     * Receives the three sync services' result broadcasts and restarts the matching loader: 1 for
     * groups, 2 for facilities, 703 for the contact configuration. The result code is only logged,
     * so a failed sync still reloads whatever the provider holds.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("net.torlevia.keppelapp.FacilityGroupSyncService.RESULT")) {
                int resultCode = intent.getIntExtra("resultCode", 0);
                DebugLog.logDebug(TAG, "on receive facility group: " + resultCode);
                restartLoader(1);
            } else if (intent.getAction().equals("net.torlevia.keppelapp.FacilitySyncService.RESULT")) {
                int resultCode = intent.getIntExtra("resultCode", 0);
                DebugLog.logDebug(TAG, "on receive facility: " + resultCode);
                // Loader 2 filters by selectedGroup's id, so it is restarted only once a group has
                // been chosen.
                if (selectedGroup != null) {
                    restartLoader(2);
                }
            } else if (intent.getAction().equals("net.torlevia.keppelapp.SystemConfigurationSyncService.RESULT")) {
                int resultCode = intent.getIntExtra("resultCode", 0);
                DebugLog.logDebug(TAG, "on receive config: " + resultCode);
                restartLoader(703);
            }
        }
    };

    /**
     * Starts the group sync only when a user profile is stored; otherwise no sync runs and no
     * broadcast arrives to restart loader 1.
     */
    private void syncFacilityGroups() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            Intent intent = new Intent(getActivity(), FacilityGroupSyncService.class);
            intent.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            // Completion is reported through the FacilityGroupSyncService result broadcast that
            // syncReceiver listens for in onResume.
            FacilityGroupSyncService.startSync(getContext(), intent);
        }
    }

    /**
     * Fetches facilities for one group into the provider; the FacilitySyncService result broadcast
     * then restarts loader 2, which fills the facility spinner.
     */
    private void syncFacilities(Long facilityGroupId) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            Intent intent = new Intent(getActivity(), FacilitySyncService.class);
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID ", userProfile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.FACILITY_GROUP_ID", facilityGroupId);
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            FacilitySyncService.startSync(getContext(), intent);
        }
    }

    /**
     * Its result broadcast restarts loader 703, which reads the contact number and email.
     */
    private void syncSystemConfig() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            Intent intent = new Intent(getActivity(), SystemConfigurationSyncService.class);
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID ", userProfile.getUnit().getCondoId());
            SystemConfigurationSyncService.startSync(getContext(), intent);
        }
    }

    /**
     * Asks the server which days in [fromDate, toDate] are open for the facility and redraws the
     * calendar from the answer. All decorators are removed first, so if the call fails no day is
     * disabled until another load succeeds.
     */
    private void loadOpenDays(Long facilityId, long fromDate, long toDate) {
        calendarView.removeDecorators();

        // Non-cancelable, so the user cannot tap days while the previous facility's decorators are
        // gone and the new ones are not yet in place.
        showBlockingProgress("loading available dates...");

        final Gson gson = new GsonBuilder().create();

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        // Reads the profile's unit without a null check, unlike the sync methods.
        apiService.getFacilityOpenDays(userProfile.getUnit().getCondoId(),
                facilityId, fromDate, toDate, userProfile.getUnit().getId())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call,
                            Response<JsonObject> response) {
                        DebugLog.logDebug(TAG, "result code: " + response.code()
                                + " : " + String.valueOf(response.body()));
                        try {
                            Log.e("error", response.raw().toString());
                            if (response.isSuccessful()) {

                                // The body must hold an "entities" array; if it is missing, the
                                // exception is caught below, the dialog is dismissed and the
                                // calendar keeps no decorators.
                                JsonArray entities = response.body()
                                        .getAsJsonArray("entities");
                                facilityDates = new ArrayList<>();
                                availableDates = new HashMap<>();
                                for (JsonElement elem : entities) {
                                    FacilityDate facDate = gson.fromJson(elem, FacilityDate.class);

                                    facilityDates.add(facDate);
                                    // Each server timestamp is reduced to midnight so the key
                                    // matches what the decorators compute; two entries for the
                                    // same day keep the later one in the map.
                                    Date date = DateUtils.startOfDay(new Date(facDate.getDate().longValue()));
                                    DebugLog.logDebug(TAG, facDate.getDate() + " : " + date.getTime()
                                            + " : " + facDate.isAvailable());
                                    availableDates.put(date.getTime(), facDate.isAvailable());
                                }
                                Log.e("date mark", availableDates.toString());
                                // Sorting requires FacilityDate to be comparable; the map above is
                                // unaffected by this order.
                                Collections.sort(facilityDates);

                                // All three decorators share the same map: days not mapped to true
                                // are disabled and tinted, days mapped to true are enabled, and
                                // days mapped to false also receive the second tint.
                                calendarView.addDecorator(new BlockedDateDecorator(availableDates,
                                        Color.parseColor("#D9D9D9")));
                                calendarView.addDecorator(new AvailableDateDecorator(availableDates,
                                        Color.parseColor("#5DC94E")));
                                calendarView.addDecorator(new UnavailableDateDecorator(availableDates,
                                        Color.parseColor("#EF7D80")));
                                // Makes the calendar apply the new decorators to the month already
                                // on screen.
                                calendarView.invalidateDecorators();
                                calendarView.requestFocus();

                                dismissProgress();
                            } else {

                                // A 401 is sent as a local broadcast whose action is the code
                                // itself, for some other receiver to handle the expired session.
                                if (401 == response.code()) {
                                    dismissProgress();
                                    LocalBroadcastManager.getInstance(getActivity())
                                            .sendBroadcast(new Intent()
                                                    .setAction(String.valueOf(401)));
                                } else {
                                    dismissProgress();
                                    DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());
                                }

                            }
                        } catch (Exception e) {
                            // Any failure while reading the response, including a null body, only
                            // closes the dialog and prints the trace.
                            dismissProgress();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<JsonObject> call,
                            Throwable throwable) {
                        dismissProgress();

                        DebugLog.logError(TAG, "onFailure");
                    }
                });

    }

    /**
     * Requests the facility's slots for the whole day of the given date and puts only slots
     * flagged available into the spinner. Unlike loadOpenDays, the progress dialog here can be
     * cancelled.
     */
    private void loadTimeSlots(Long facilityId, Date date) {

        showProgress("loading...");

        // Widens the tapped date to midnight through end of day, so any time of day within it
        // gives the same query.
        Date fromDate = DateUtils.startOfDay(date);
        Date toDate = DateUtils.endOfDay(date);
        final Gson gson = new GsonBuilder().create();

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        // Sends the view format as a literal string, where the other calls use
        // ViewFormat.EXTPUB.toString().
        apiService.getFacilityTimeSlots(userProfile.getUnit().getCondoId(),
                facilityId, fromDate.getTime(), toDate.getTime(), "EXTPUB")
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call,
                            Response<JsonObject> response) {
                        DebugLog.logDebug(TAG, "result code: " + response.code()
                                + " : " + String.valueOf(response.body()));
                        try {
                            dismissProgress();
                            if (response.isSuccessful()) {

                                JsonArray entities = response.body()
                                        .getAsJsonArray(
                                                "entities");
                                List<FacilityTimeSlot> slots = new ArrayList<>();
                                // The adapter is cleared once before the loop and filled after
                                // it, so it holds the blank entry plus all available slots. With
                                // an empty entities array it holds only the blank entry.
                                timeSlotAdapter.clear();
                                timeSlotAdapter.add("");
                                for (JsonElement elem : entities) {
                                    FacilityTimeSlot facTimeSlot = gson
                                            .fromJson(
                                                    elem,
                                                    FacilityTimeSlot.class);
                                    Log.e("time in facility", "->" + facTimeSlot.toString());
                                    // Slots the server marks unavailable are dropped, so they
                                    // never appear in the spinner.
                                    if (facTimeSlot.getAvailable()) {
                                        slots.add(facTimeSlot);
                                    }
                                }
                                // Adding the slots in one batch after the blank entry keeps
                                // position 0 as the no-choice entry that validateSelections tests.
                                timeSlotAdapter.addAll(slots);
                                Log.e("current time slots", "" + slots.size());
                            } else {

                                // Error statuses other than 401 are only logged, so the spinner
                                // stays cleared to its blank entry.
                                if (401 == response.code()) {
                                    LocalBroadcastManager.getInstance(getActivity())
                                            .sendBroadcast(new Intent()
                                                    .setAction(String.valueOf(401)));
                                } else {
                                    DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());
                                }

                            }
                        } catch (Exception e) {
                            dismissProgress();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<JsonObject> call,
                            Throwable throwable) {
                        dismissProgress();
                        // ErrorMapper turns the network failure into a user-facing message; the
                        // Toast is skipped once the fragment has no context.
                        ApiError error = ErrorMapper.fromThrowable(throwable);
                        if (getContext() != null) {
                            Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        DebugLog.logError(TAG, "onFailure");
                    }
                });

    }

    /**
     * Used from the Book button when the facility's group requires a deposit. It fetches the
     * current balance and continues to checkBeforeBooking only when the balance covers the
     * facility's deposit. It neither stores the balance nor retries.
     */
    private void checkDeposit() {

        APIService api = ApiClient.create(APIService.class);
        final ProgressDialog loadProgress = new ProgressDialog(getContext());
        loadProgress.setMessage(getString(R.string.loading_api));
        loadProgress.show();

        UserProfile userProfile = SecurePrefs.getUserProfile(getContext());

        Call<JsonObject> depositAccount = api.getDepositBalance();

        depositAccount.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(
                    Call<JsonObject> call,
                    Response<JsonObject> response) {

                try {
                    final Gson gson = new GsonBuilder().create();

                    if (response.isSuccessful()) {
                        // The Gson JsonObject body is reparsed with org.json from its string form
                        // so that getJSONObject and getDouble can be used.
                        JSONObject json = new JSONObject(response.body().toString());

                        try {
                            JSONObject fromJson = json.getJSONObject("entity");

                            if (fromJson != null) {

                                // getDouble throws when "deposit" is absent or not numeric, which
                                // lands in the catch below and shows the same not-enough-credit
                                // alert.
                                double depo = fromJson.getDouble("deposit");

                                // Strictly greater fails: a deposit of 50 against a balance of 30
                                // shows the alert, while a balance of exactly 50 continues to the
                                // pre-check.
                                if (selectedFacility.getDeposit() > depo) {
                                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.not_enough_credit), false,
                                            getString(R.string.ok), null, null, null);
                                } else {
                                    checkBeforeBooking();
                                }

                            }
                        } catch (Exception ex) {
                            // Any parsing failure is reported as not enough credit rather than as
                            // an error.
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.not_enough_credit), false,
                                    getString(R.string.ok), null, null, null);
                        }

                        // The dialog is dismissed on every path, including the outer catch and
                        // onFailure.
                        loadProgress.dismiss();
                    } else {
                        ApiError error = ErrorMapper.fromResponse(response);
                        Toast.makeText(getContext(),
                                error.getMessage(),
                                Toast.LENGTH_LONG).show();
                        loadProgress.dismiss();
                    }
                } catch (Exception e) {
                    loadProgress.dismiss();
                }

            }

            @Override
            public void onFailure(
                    Call<JsonObject> call,
                    Throwable t) {
                loadProgress.dismiss();

                ApiError error = ErrorMapper.fromThrowable(t);
                if (getContext() != null) {
                    Toast.makeText(getContext(),
                            error.getMessage(),
                            Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Runs when a deposit-requiring facility is picked. It stores the balance, warns if it is
     * below the deposit, and then loads the open days either way. The Book button checks the
     * balance again through checkDeposit.
     */
    private void loadDepositBalance() {

        APIService api = ApiClient.create(APIService.class);
        final ProgressDialog loadProgress = new ProgressDialog(getContext());
        loadProgress.setMessage(getString(R.string.loading_api));
        loadProgress.show();

        UserProfile userProfile = SecurePrefs.getUserProfile(getContext());

        Call<JsonObject> depositAccount = api.getDepositBalance();

        depositAccount.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(
                    Call<JsonObject> call,
                    Response<JsonObject> response) {

                try {
                    final Gson gson = new GsonBuilder().create();

                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body().toString());

                        try {
                            JSONObject fromJson = json.getJSONObject("entity");

                            if (fromJson != null) {
                                // The stored balance is written here; the booking path does not
                                // read it and fetches a fresh balance in checkDeposit.
                                depositBalance = fromJson.getDouble("deposit");

                                if (selectedFacility.getDeposit() > depositBalance) {
                                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.not_enough_credit), false,
                                            getString(R.string.ok), null, null, null);
                                }

                                // The open days load even after the warning, so the user can still
                                // browse dates; if parsing fails before this line, message 701 is
                                // never sent and the calendar stays as it was.
                                handler.sendEmptyMessage(701);
                            }
                        } catch (Exception ex) {
                            callback.showAlertDialog(getString(R.string.alert), getString(R.string.not_enough_credit), false,
                                    getString(R.string.ok), null, null, null);
                        }

                        loadProgress.dismiss();

                    } else {

                        ApiError error = ErrorMapper.fromResponse(response);
                        Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                        loadProgress.dismiss();
                    }
                } catch (Exception e) {

                    loadProgress.dismiss();
                }

            }

            @Override
            public void onFailure(
                    Call<JsonObject> call,
                    Throwable t) {
                loadProgress.dismiss();
                ApiError error = ErrorMapper.fromThrowable(t);
                if (getContext() != null) {
                    Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Switches between the selection layout (10) and the terms layout (11); any other value
     * changes nothing.
     */
    private void showStep(int step) {
        switch (step) {
            case 10: // select facility & date
                bookingLayout.setVisibility(View.VISIBLE);
                termsLayout.setVisibility(View.GONE);
                break;
            case 11: // show terms & condition
                bookingLayout.setVisibility(View.GONE);
                termsLayout.setVisibility(View.VISIBLE);
                // Moving focus to the title brings the top of the terms section into view.
                sectionTitle.requestFocus();
                if (selectedGroup != null) {
                    termsText.setText(Html.fromHtml(selectedGroup.getTermsAndConditions()));
                }
                // The group's name is capitalised and passed twice to the format string; this line
                // reads selectedGroup without the null check used just above.
                bookingTermsText.setText(getString(R.string.terms_n_cond_confirm_msg,
                        org.apache.commons.lang3.StringUtils.capitalize(selectedGroup.getName()),
                        org.apache.commons.lang3.StringUtils.capitalize(selectedGroup.getName())));

                break;
        }
    }

    /**
     * Replaces any open dialog with a cancelable one, so overlapping requests never leave two
     * dialogs showing.
     */
    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Like showProgress but the user cannot dismiss it; only dismissProgress closes it.
     */
    private void showBlockingProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Nulling the field makes repeated calls harmless, which matters because several callbacks
     * call this more than once on error paths.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Asks the server whether the chosen slot can be booked before showing the terms. It builds
     * the same FacilityBooking body that confirmBooking sends, and nothing happens without a
     * stored user profile.
     */
    private void checkBeforeBooking() {
        DateUtils.hideKeyboard(getActivity());

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {

            showProgress(getString(R.string.updating));

            FacilityBooking facBooking = new FacilityBooking();

            facBooking.setBookedBy(String.valueOf(userProfile.getAuthentication().getUserName()));
            // Needs a chosen time slot; validateSelections has already checked the spinner
            // position before any path reaches this method.
            facBooking.setFrom(selectedTimeSlot.getFrom());
            facBooking.setTo(selectedTimeSlot.getTo());
            facBooking.setFacility(selectedFacility);

            final Gson gson = new GsonBuilder().create();
            apiService.checkBeforeFacilityBooking(userProfile
                    .getUnit().getCondoId(),
                    userProfile
                            .getUnit().getId(),
                    gson.toJsonTree(facBooking)
                            .getAsJsonObject())
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call,
                                Response<JsonObject> response) {
                            try {
                                dismissProgress();
                                DebugLog.logDebug(TAG, "result code: " + response.code());

                                // The fragment may have been detached while the request was in
                                // flight, and the code below needs the activity.
                                if (getActivity() == null) {
                                    return;
                                }

                                if (response.isSuccessful()) {

                                    // Passing the pre-check moves to the terms step, where Confirm
                                    // calls confirmBooking and Cancel returns to step 10.
                                    showStep(11);
                                } else {
                                    ApiError error
                                            = ErrorMapper.fromResponse(response);
                                    // A 401 is broadcast with the code as the action, as in
                                    // loadOpenDays.
                                    if (401 == error.getCode()) {
                                        LocalBroadcastManager.getInstance(getActivity())
                                                .sendBroadcast(new Intent()
                                                        .setAction(
                                                                String.valueOf(error.getCode())));
                                    } else {
                                        // The Runnable handed to the dialog calls showStep(10) and
                                        // brings the user back to the selection step.
                                        callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false,
                                                getString(R.string.ok), null, new Runnable() {
                                            @Override
                                            public void run() {
                                                showStep(10);
                                            }
                                        }, null);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<JsonObject> call,
                                Throwable t) {
                            dismissProgress();
                            DebugLog.logDebug(TAG, t.getMessage());
                        }

                    });
        }
    }

    /**
     * Checks the four choices in screen order and stops at the first missing one, showing an alert
     * and focusing its label. For example, with a group chosen but no facility, it alerts on the
     * facility only and never looks at the date or slot. The flag only controls whether the label
     * also gets an inline error.
     */
    private boolean validateSelections(boolean showErrorLabel) {
        // A position of 0 or less covers both the blank entry and no selection at all.
        if (groupSpinner.getSelectedItemPosition() <= 0) {
            callback.showAlertDialog(getString(R.string.alert), getString(R.string.facility_type_required), false,
                    getString(R.string.ok), null, null, null);
            groupLabel.requestFocus();
            if (showErrorLabel) {
                groupLabel.setError(getString(R.string.facility_type_required));
            }
            return false;
        } else {
            // Clears an error left from an earlier failed check once this choice is present.
            groupLabel.setError(null);
        }

        if (facilitySpinner.getSelectedItemPosition() <= 0) {
            callback.showAlertDialog(getString(R.string.alert), getString(R.string.facility_required), false,
                    getString(R.string.ok), null, null, null);
            facilityLabel.requestFocus();
            if (showErrorLabel) {
                facilityLabel.setError(getString(R.string.facility_required));

            }
            return false;
        } else {
            facilityLabel.setError(null);
        }

        // The calendar has no label, so a missing date only gets the alert and focus, never an
        // inline error.
        if (calendarView.getSelectedDate() == null) {
            callback.showAlertDialog(getString(R.string.alert), getString(R.string.booking_date_required), false,
                    getString(R.string.ok), null, null, null);
            calendarView.requestFocus();
            return false;
        }

        if (timeSlotSpinner.getSelectedItemPosition() <= 0) {
            callback.showAlertDialog(getString(R.string.alert), getString(R.string.time_slot_required), false,
                    getString(R.string.ok), null, null, null);
            timeSlotLabel.requestFocus();
            if (showErrorLabel) {
                timeSlotLabel.setError(getString(R.string.time_slot_required));
            }
            return false;
        } else {
            timeSlotLabel.setError(null);
        }

        return true;
    }

    /**
     * Books the chosen slot and, on success, swaps in BookingConfirmationFragment with the
     * server's booking. This runs from the Confirm button on the terms step, after
     * checkBeforeBooking has passed.
     */
    private void confirmBooking() {
        DateUtils.hideKeyboard(getActivity());

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {

            showProgress(getString(R.string.updating));

            FacilityBooking facBooking = new FacilityBooking();

            facBooking.setBookedBy(String.valueOf(userProfile.getAuthentication().getUserName()));
            facBooking.setFrom(selectedTimeSlot.getFrom());
            facBooking.setTo(selectedTimeSlot.getTo());
            facBooking.setFacility(selectedFacility);

            DebugLog.logDebug(TAG, facBooking.getFrom() + " - " + facBooking.getTo());
            DebugLog.logDebug(TAG, selectedFacility.getId() + " : "
                    + new Date(facBooking.getFrom().longValue()).toString()
                    + " - " + new Date(facBooking.getTo().longValue()).toString());

            final Gson gson = new GsonBuilder().create();
            apiService.bookFacility(userProfile
                    .getUnit().getCondoId(),
                    userProfile
                            .getUnit().getId(),
                    gson.toJsonTree(facBooking)
                            .getAsJsonObject(), ViewFormat.EXTPUB.toString())
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call,
                                Response<JsonObject> response) {
                            try {
                                dismissProgress();
                                DebugLog.logDebug(TAG, "result code: " + response.code());

                                if (getActivity() == null) {
                                    return;
                                }

                                if (response.isSuccessful()) {
                                    Log.e("Response", response.body().toString());
                                    // The booking returned under "entity" replaces the local
                                    // request object from here on.
                                    FacilityBooking facBooking = gson.fromJson(response.body()
                                            .getAsJsonObject("entity"),
                                            FacilityBooking.class);
                                    // Copies the server id into the _id field.
                                    facBooking.set_id(facBooking.getId());
                                    Facility fac = facBooking.getFacility();

                                    // check additional facility info if available
                                    Cursor c = getActivity().getContentResolver()
                                            .query(KeppelAppProviderContract.FACILITY_URI, null,
                                                    "id=?",
                                                    new String[]{String.valueOf(facBooking.getFacility().getId())},
                                                    null);
                                    // When the provider has a row for the booked facility, that
                                    // local copy replaces the facility embedded in the server's
                                    // reply; otherwise the reply's facility is kept.
                                    if (c != null && c.getCount() > 0) {
                                        fac = CupboardFactory.cupboard().withCursor(c)
                                                .get(Facility.class);
                                    }
                                    // The cursor is closed whether or not it had rows.
                                    if (c != null) {
                                        c.close();
                                    }
                                    facBooking.setFacility(fac);
                                    // The facility is stored a second time as JSON text alongside
                                    // the object before the booking is handed on.
                                    facBooking.setFacilityJson(gson.toJson(fac));
                                    DebugLog.logDebug(TAG, facBooking.getFacilityJson());

                                    // Replaces the fragment in the activity's container, so this
                                    // booking screen leaves the view once the confirmation is
                                    // shown.
                                    FragmentTransaction transaction
                                            = getFragmentManager().beginTransaction();
                                    transaction.replace(R.id.container, BookingConfirmationFragment
                                            .newInstance(facBooking),
                                            BookingConfirmationFragment.class.getName());
                                    transaction.commit();

                                } else {
                                    ApiError error
                                            = ErrorMapper.fromResponse(response);
                                    // As in checkBeforeBooking: a 401 is broadcast, and any other
                                    // error shows an alert whose Runnable returns to step 10.
                                    if (401 == error.getCode()) {
                                        LocalBroadcastManager.getInstance(getActivity())
                                                .sendBroadcast(new Intent()
                                                        .setAction(
                                                                String.valueOf(error.getCode())));
                                    } else {
                                        callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false,
                                                getString(R.string.ok), null, new Runnable() {
                                            @Override
                                            public void run() {
                                                showStep(10);
                                            }
                                        }, null);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<JsonObject> call,
                                Throwable t) {
                            dismissProgress();
                            DebugLog.logDebug(TAG, t.getMessage());
                        }
                    });
        }
    }

    /**
     * Loader restarts go through here so they happen only while the fragment is resumed; a
     * broadcast arriving at any other time restarts nothing.
     */
    public void restartLoader(int loaderId) {
        if (getActivity() == null) {
            return;
        }

        if (getLifecycle().getCurrentState().isAtLeast(
                androidx.lifecycle.Lifecycle.State.RESUMED)) {
            // restartLoader discards any running loader with the same id and starts a new query.
            getLoaderManager().restartLoader(loaderId, null, this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement FragmentCallback; otherwise attaching fails with a
            // ClassCastException naming the activity.
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCallback");
        }
    }

    /**
     * Builds one of three queries by id: 1 for all groups sorted by name, 2 for the chosen group's
     * active facilities sorted by name, and 703 for the configuration row named
     * APP_CONTACT_MGT_OFFICE. Any other id, or id 2 with no group chosen, yields null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        CursorLoader loader = null;

        switch (loaderId) {
            case 1:
                // return a CursorLoader for Facility Group info
                loader = new CursorLoader(getActivity(),
                        KeppelAppProviderContract.FACILITY_GROUP_URI,
                        null,
                        null,
                        null,
                        "name ASC");
                break;
            case 2:
                // return a CursorLoader for Facility
                if (selectedGroup != null) {
                    loader = new CursorLoader(getActivity(),
                            KeppelAppProviderContract.FACILITY_URI,
                            null,
                            "facilityGroupId=? and active=?",
                            new String[]{String.valueOf(selectedGroup.getId()), "1"},
                            "name ASC");
                }
                break;
            case 703:
                return new CursorLoader(
                        getActivity(),
                        KeppelAppProviderContract.SYSTEM_CONFIG_URI,
                        null,
                        "name=?",
                        new String[]{"APP_CONTACT_MGT_OFFICE"},
                        null);
        }

        return loader;
    }

    /**
     * Copies each cursor into model objects and refreshes the matching spinner or the contact
     * fields.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        int id = loader.getId();

        switch (id) {
            case 1:
                // Cupboard maps every row of the cursor into a FacilityGroup.
                this.facilityGroups = CupboardFactory.cupboard().withCursor(c)
                        .iterate(FacilityGroup.class)
                        .list(false);

                // The listener is detached while the items are replaced, so the refill is not
                // reported through onItemSelected, and is attached again before the selections
                // reset.
                groupSpinner.setOnItemSelectedListener(null);
                groupAdapter.clear();
                groupAdapter.add("");
                groupAdapter.addAll(facilityGroups);
                groupSpinner.setOnItemSelectedListener(this);
                facilityContainer.setVisibility(View.VISIBLE);
                // Both spinners go back to the blank entry, since a fresh group list makes any
                // earlier choice stale.
                groupSpinner.setSelection(0, false);
                facilitySpinner.setSelection(0, false);

                break;
            case 2:
                this.facilities = CupboardFactory.cupboard().withCursor(c)
                        .iterate(Facility.class)
                        .list(false);

                facilitySpinner.setOnItemSelectedListener(null);
                facilityAdapter.clear();
                facilityAdapter.add("");
                facilityAdapter.addAll(facilities);
                facilitySpinner.setOnItemSelectedListener(this);

                // A group with exactly one facility selects it at once: position 1 is the
                // facility, because position 0 is the blank entry.
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(facilities) && facilities.size() == 1) {
                    DebugLog.logDebug(TAG, "facilities = " + facilities.size());
                    facilitySpinner.setSelection(1, false);
                    // The field is set directly because setSelection with animate false happens
                    // while the listener is attached, and this branch does not rely on
                    // onItemSelected to store the facility.
                    selectedFacility = (Facility) facilitySpinner.getAdapter().getItem(1);
                    DebugLog.logDebug(TAG, "selected facility : " + selectedFacility.getId() + " : " + selectedFacility.getName());
                    // Loads open days right away, skipping the deposit balance that onItemSelected
                    // would fetch for a deposit-requiring group.
                    handler.sendEmptyMessage(701);
                    // The facility container is hidden since there is nothing to choose.
                    facilityContainer.setVisibility(View.GONE);
                } else {
                    // With zero or several facilities the user must choose, so the blank entry is
                    // shown.
                    facilitySpinner.setSelection(0, false);
                    facilityContainer.setVisibility(View.VISIBLE);
                }
                break;
            case 703:
                // Takes the single matching configuration row; with no row, systemConfig is null
                // and the contact fields keep their previous values.
                systemConfig = CupboardFactory.cupboard().withCursor(c)
                        .get(SystemConfiguration.class);

                if (systemConfig != null) {
                    Gson gson = new GsonBuilder().create();
                    // The row's value must be JSON text for an object holding string fields
                    // contactNo and email; anything else throws here.
                    JsonElement elem = gson.fromJson(systemConfig.getValue(), JsonElement.class);
                    contactNo = elem.getAsJsonObject().get("contactNo").getAsString();
                    contactEmail = elem.getAsJsonObject().get("email").getAsString();
                }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // not applicable
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                callback.goBack();
                break;
            case R.id.btnBook:
                // The Book button runs validateSelections and then either the deposit check or the
                // pre-check; the terms step is shown only from the pre-check's success.
                if (validateSelections(true)) {
                    // Rebuilds the facility's group from its stored JSON each time, since only
                    // that JSON may be stored with the facility row.
                    if (selectedFacility.getFacilityGroupJson() != null) {
                        FacilityGroup group = new Gson().fromJson(selectedFacility.getFacilityGroupJson(), FacilityGroup.class);
                        selectedFacility.setFacilityGroup(group);
                    }
                    // Requires a group on the facility, either parsed just above or already set.
                    if (selectedFacility.getFacilityGroup().isDepositRequired()) {
                        checkDeposit();
                    } else {
                        checkBeforeBooking();
                    }
                }

                break;
            case R.id.btnCall:
                callContact();
                break;
            case R.id.btnEmail:
                sendEmail();
                break;
            case R.id.btnConfirm:
                confirmBooking();
                break;
            case R.id.btnCancel:
                showStep(10);
                break;
        }
    }

    /**
     * Opens the dialer with the management office number from loader 703.
     */
    private void callContact() {
        try {
            // ACTION_DIAL only fills in the number and needs no call permission; the user still
            // places the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(
                    "tel", this.contactNo, null));
            startActivity(callIntent);
        } catch (Exception e) {
            // Any failure to start the dialer, such as no app handling the intent, becomes this
            // alert.
            callback.showAlertDialog(getString(R.string.error), "No calling service.",
                    false, getString(R.string.ok), null, null, null);
        }
    }

    /**
     * Handles all three spinners. A new group or facility hides the terms checkboxes and resets
     * the time slot choice, and a non-blank choice starts the next load through the handler.
     */
    @Override
    public void onItemSelected(AdapterView<?> spinner, View view, int position, long arg3) {
        switch (spinner.getId()) {
            case R.id.spFacilityGroup:
                termsCheck.setVisibility(View.GONE);
                termsAttachedCheck.setVisibility(View.GONE);
                timeSlotLabel.setVisibility(View.VISIBLE);
                // A new group or facility makes any chosen slot stale, so the slot spinner returns
                // to its blank entry.
                timeSlotSpinner.setSelection(0);
                // The label doubles as a prompt: shown while the blank entry is selected and
                // hidden once a real choice is made.
                if (position == 0) {
                    groupLabel.setVisibility(View.VISIBLE);
                } else {
                    groupLabel.setVisibility(View.GONE);
                    this.selectedGroup = (FacilityGroup) groupSpinner.getAdapter().getItem(position);
                    DebugLog.logDebug(TAG, "selected group : " + selectedGroup.getName());
                    // Message 700 runs syncFacilities, whose result broadcast restarts loader 2 to
                    // fill the facility spinner.
                    handler.sendEmptyMessage(700);
                }
                break;
            case R.id.spFacility:
                termsCheck.setVisibility(View.GONE);
                termsAttachedCheck.setVisibility(View.GONE);
                timeSlotLabel.setVisibility(View.VISIBLE);
                timeSlotSpinner.setSelection(0);
                if (position == 0) {
                    facilityLabel.setVisibility(View.VISIBLE);
                } else {
                    facilityLabel.setVisibility(View.GONE);
                    // Position is offset by one because index 0 of the adapter is the blank entry.
                    this.selectedFacility = (Facility) facilitySpinner.getAdapter().getItem(position);

                    if (selectedFacility.getFacilityGroupJson() != null) {
                        FacilityGroup group = new Gson().fromJson(selectedFacility.getFacilityGroupJson(), FacilityGroup.class);
                        selectedFacility.setFacilityGroup(group);
                    }

                    // Deposit-requiring facilities load the balance first, and that callback then
                    // sends 701; other facilities send 701 directly to load the open days.
                    if (selectedFacility.getFacilityGroup().isDepositRequired()) {
                        loadDepositBalance();
                    } else {
                        handler.sendEmptyMessage(701);
                    }
                    DebugLog.logDebug(TAG, "selected facility : " + selectedFacility.getId() + " : " + selectedFacility.getName());
                }
                break;
            case R.id.spTimeSlot:
                timeSlotLabel.setVisibility(View.GONE);
                // Any new slot choice unchecks both terms boxes.
                termsCheck.setChecked(false);
                termsAttachedCheck.setChecked(false);
                if (position == 0) {
                    timeSlotLabel.setVisibility(View.VISIBLE);
                } else {
                    // Position 0 leaves the previous slot object in place, but validateSelections
                    // rejects position 0 before it is used.
                    this.selectedTimeSlot = (FacilityTimeSlot) timeSlotSpinner.getAdapter().getItem(position);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Stops pending handler messages and broadcasts while paused, so loads and loader restarts
     * cannot run against a paused fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    /**
     * Sets up the host's header, registers syncReceiver for all three sync results, and then
     * starts a group sync. Registering first means the group result, once the sync finishes,
     * reaches a receiver that is already listening.
     */
    @Override
    public void onResume() {
        super.onResume();
        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.bookFacilities));
        callback.setBackVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
        callback.setNavigationItem(2);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver,
                new IntentFilter("net.torlevia.keppelapp.FacilityGroupSyncService.RESULT"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver,
                new IntentFilter("net.torlevia.keppelapp.FacilitySyncService.RESULT"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver,
                new IntentFilter("net.torlevia.keppelapp.SystemConfigurationSyncService.RESULT"));

        // Each resume starts a new group sync, whose result restarts loader 1 and resets both
        // spinners to their blank entries.
        syncFacilityGroups();
    }

    /**
     * Warns on the first touch of the facility or slot spinner when an earlier choice is missing.
     * Every path returns false, so the spinner still receives the touch and opens.
     */
    @Override
    public boolean onTouch(View v, MotionEvent theEvent) {
        int action = theEvent.getAction();
        // Only ACTION_DOWN is checked, so one tap shows at most one alert.
        if (action == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.spFacility:
                    if (groupSpinner.getSelectedItemPosition() <= 0) {
                        callback.showAlertDialog(getString(R.string.alert), getString(R.string.facility_type_required), false,
                                getString(R.string.ok), null, null, null);
                    }
                    break;
                // The slot spinner checks group, facility and date in that order and alerts on the
                // first one missing.
                case R.id.spTimeSlot:
                    if (groupSpinner.getSelectedItemPosition() <= 0) {
                        callback.showAlertDialog(getString(R.string.alert), getString(R.string.facility_type_required), false,
                                getString(R.string.ok), null, null, null);
                        return false;
                    } else if (facilitySpinner.getSelectedItemPosition() <= 0) {
                        callback.showAlertDialog(getString(R.string.alert), getString(R.string.facility_required), false,
                                getString(R.string.ok), null, null, null);
                        return false;
                    } else if (selectedDate == null) {
                        callback.showAlertDialog(getString(R.string.alert), getString(R.string.booking_date_required), false,
                                getString(R.string.ok), null, null, null);
                        return false;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Opens a mail app addressed to the contact email from loader 703; if no app handles mailto,
     * nothing happens.
     */
    public void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{this.contactEmail});
        // resolveActivity returns null when no app can take the intent, so startActivity is
        // skipped instead of throwing.
        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    /**
     * Adds an empty-map BlockedDateDecorator, which disables every day on the calendar without
     * removing earlier decorators.
     */
    public void clearCalendarMarks() {
        calendarView.addDecorator(new BlockedDateDecorator(new HashMap<Long, Boolean>(),
                Color.parseColor("#D9D9D9")));
    }
}
