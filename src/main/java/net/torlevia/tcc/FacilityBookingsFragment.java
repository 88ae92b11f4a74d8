/*
 * Shows the signed-in user's facility bookings in a list that is read from a local content
 * provider and refreshed whenever a background sync service broadcasts its result. onCreate and
 * onResume register the broadcast receiver and start the sync service. The receiver calls
 * reloadBookings, which restarts loader 0; onCreateLoader queries the user's bookings, and
 * onLoadFinished turns the rows into FacilityBooking objects for a new adapter. The adapter's
 * "invite" and "cancel" actions replace R.id.container with an invites screen or a booking-detail
 * screen on the back stack. The host activity must implement FragmentCallback, which onAttach
 * checks.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.torlevia.tcc.adapter.FacilityBookingAdapter;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.Facility;
import net.torlevia.tcc.model.FacilityBooking;
import net.torlevia.tcc.model.FacilityGroup;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.Person;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.service.FacilityBookingsSyncService;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import nl.qbusict.cupboard.CupboardFactory;

public class FacilityBookingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = FacilityBookingsFragment.class.getName();

    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    TextView emptyView;
    FacilityBookingAdapter adapter;
    APIService service = ApiClient.create(APIService.class);
    FragmentCallback callback;
    /**
     * The handler holds the fragment only through a weak reference, so a queued message does not
     * keep a destroyed fragment alive; message 901 triggers a reload.
     */
    ReloadHandler mHandler = new ReloadHandler(FacilityBookingsFragment.this);


    /**
     * The result code defaults to RESULT_CANCELED when absent and is only logged, so the list is
     * reloaded from the provider after every sync, successful or not.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
            DebugLog.logDebug(TAG, "on receive : " + resultCode);
            reloadBookings();
        }
    };

    /**
     * Clears both the centre progress bar and the pull-to-refresh spinner; this undoes
     * showLoading.
     */
    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Opens the detail screen by booking id in place of this list; adding it to the back stack
     * lets Back return here.
     */
    private void openCancel(FacilityBooking booking) {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, BookingDetailFragment.newInstance(booking.getId()), BookingDetailFragment.class.getName());
        transaction.addToBackStack(BookingDetailFragment.class.getName());
        transaction.commit();
    }

    /**
     * Converts the booking into an Event through buildEvent before handing it to the invites
     * screen.
     */
    private void openInvite(FacilityBooking booking) {
        Event event = buildEvent(booking);
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, SendInvitesFragment.newInstance(event, false), SendInvitesFragment.class.getName());
        transaction.addToBackStack(SendInvitesFragment.class.getName());
        transaction.commit();
    }

    /**
     * Does nothing when no profile is stored; otherwise the condo id, unit id and the EXTPUB view
     * format go to the sync service, and its completion comes back through syncReceiver.
     */
    private void startSync() {
        UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        if (profile != null) {
            Intent sendMessageIntent = new Intent(getActivity(), FacilityBookingsSyncService.class);
            sendMessageIntent.putExtra("net.torlevia.keppelapp.CONDO_ID ", profile.getUnit().getCondoId());
            sendMessageIntent.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
            sendMessageIntent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            FacilityBookingsSyncService.startSync(getContext(), sendMessageIntent);
        }
    }

    public static FacilityBookingsFragment newInstance() {
        return new FacilityBookingsFragment();
    }

    /**
     * The facility parsed from the booking's JSON is replaced by the stored facility row with the
     * same id when one exists. The venue is the facility name, plus " - " and the group name
     * unless the group is missing or has the same name ignoring case: facility "Court 1" in group
     * "Tennis" gives "Court 1 - Tennis", while group "court 1" gives just "Court 1".
     */
    private Event buildEvent(FacilityBooking booking) {
        Gson gson = new GsonBuilder().create();
        Event event = new Event();
        event.setFrom(booking.getFrom());
        event.setTo(booking.getTo());
        Facility facility = gson.fromJson(booking.getFacilityJson(), Facility.class);
        Cursor c = getActivity().getContentResolver().query(KeppelAppProviderContract.FACILITY_URI, null, "id=?",
                new String[]{String.valueOf(facility.getId())}, null);
        if (c != null && c.getCount() > 0) {
            facility = CupboardFactory.cupboard().withCursor(c).get(Facility.class);
        }
        // The cursor is closed whether or not it held a matching row.
        if (c != null) {
            c.close();
        }
        FacilityGroup facilityGroup = gson.fromJson(facility.getFacilityGroupJson(), FacilityGroup.class);
        event.setVenue(facility.getName() + (facilityGroup == null || facilityGroup.getName().equalsIgnoreCase(facility.getName()) ? "" : " - " + facilityGroup.getName()));
        UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        if (profile != null && profile.getResident() != null) {
            Person person = profile.getResident().getPersonDetails();
            if (person != null) {
                // defaultString turns a null part into "" before trimming, so a first name "Ann"
                // with no last name gives "Ann" rather than "Ann null".
                String name = (org.apache.commons.lang3.StringUtils.defaultString(person.getFirstName()) + " " + org.apache.commons.lang3.StringUtils.defaultString(person.getLastName())).trim();
                String number = person.getMobileNumber().getNumberWithCountryCode();
                event.setHostName(org.apache.commons.lang3.StringUtils.isNotEmpty(name) ? name : "");
                event.setHostMobileNumber(org.apache.commons.lang3.StringUtils.isNotEmpty(number) ? number : "");
            }
        }
        return event;
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Requires a stored profile, because its user name is the bookedBy filter. fromTime holds
        // milliseconds, so it is divided by 1000 for 'unixepoch'. The second argument is the start
        // of today in milliseconds, so bookings from earlier today stay listed. The sort puts
        // bookings not yet started (key 0) before past ones (key 1), each ordered by distance from
        // now: at 10:00, bookings at 12:00, 18:00 and 09:00 appear in that order.
        UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
        // Bookings of this month or later, upcoming ones first and nearest first
        CursorLoader loader = new CursorLoader(getActivity(), KeppelAppProviderContract.FACILITY_BOOKING_URI, null,
                "bookedBy=?  and (strftime('%Y-%m', 'now') = strftime('%Y-%m', fromTime / 1000, 'unixepoch') or fromTime >= ?)"
                , new String[]{profile.getAuthentication().getUserName(), String.valueOf(DateUtils.startOfDay(new Date()).getTime())},
                "(case when strftime('%s', fromTime / 1000, 'unixepoch') - strftime('%s','now') < 0 then 1 else 0 end) , abs(strftime('%s', fromTime / 1000, 'unixepoch') - strftime('%s','now'))");
        return loader;
    }

    /**
     * Fails at attach time with a clearer message if the host activity cannot receive title,
     * header and navigation calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (FragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "Activity must implements FragmentCallback");
        }
    }

    /**
     * The receiver is registered before the first sync starts, so that sync's completion triggers
     * a reload.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter statusIntentFilter = new IntentFilter("net.torlevia.keppelapp.FacilityBookingsSyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, statusIntentFilter);
        startSync();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_facility_bookings, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        // Pull-to-refresh shows both indicators and resyncs; onLoadFinished clears them after the
        // result broadcast leads to a reload.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DebugLog.logDebug(TAG, "onRefresh");
                showLoading();
                startSync();
            }
        });
        emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);

        // The list runs vertically and is not reversed; its adapter is set later, in
        // onLoadFinished.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.lvBookings);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    /**
     * While paused the fragment stops receiving sync results; onResume registers again and
     * resyncs.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    /**
     * Sets the host's chrome for this screen: the navigation, the bookings title, the header image
     * and navigation item 2.
     */
    @Override
    public void onResume() {
        super.onResume();
        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.manageBookings));
        callback.setNavigationVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
        callback.setNavigationItem(2);
        // Registered again here because onPause unregisters it; removing first avoids a duplicate.
        IntentFilter statusIntentFilter = new IntentFilter("net.torlevia.keppelapp.FacilityBookingsSyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, statusIntentFilter);
        startSync();
    }

    /**
     * A new adapter is built on each load. Its callback handles only "invite" and "cancel"; it
     * ignores any other action name. An empty result shows the no-bookings message in place of the
     * list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ArrayList<FacilityBooking> dataList = new ArrayList<>();
        for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
            dataList.add(CupboardFactory.cupboard().withCursor(data).get(FacilityBooking.class));
        }
        swipeRefreshLayout.setRefreshing(false);
        if (dataList.size() > 0) {
            adapter = new FacilityBookingAdapter(getContext(), dataList, new ActionCallback() {
                @Override
                public void onAction(String actionName, Object data, int position) {
                    if(actionName.equals("invite")){
                        openInvite((FacilityBooking) data);
                    }else if(actionName.equals("cancel")){
                        openCancel((FacilityBooking) data);
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText(getString(R.string.no_booking_found));
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        hideLoading();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Ignored while detached; restarting discards the previous query and runs onCreateLoader again
     * with the current time and profile.
     */
    public void reloadBookings() {
        if (getActivity() == null) return;
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * handleMessage returns without acting once the fragment is collected, has no activity or is
     * no longer added, and it ignores every code but 901.
     */
    static class ReloadHandler extends Handler {
        private final WeakReference<FacilityBookingsFragment> fragmentRef;

        ReloadHandler(FacilityBookingsFragment feedBackFragment) {
            fragmentRef = new WeakReference<FacilityBookingsFragment>(feedBackFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FacilityBookingsFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null || !fragment.isAdded()) {
                return;
            }

            switch (msg.what) {
                case 901:
                    fragment.reloadBookings();
                    break;
                default:
                    break;

            }
        }
    }
}
