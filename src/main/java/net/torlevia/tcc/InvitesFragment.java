/*
 * Lists the unit's non-cancelled events from the content provider whose start time is not before
 * DateUtils.normalizeDate of now, and reloads them whenever a background sync finishes. onCreate
 * and pull-to-refresh start EventSyncService with the condo and unit ids from the stored user
 * profile. While the fragment is resumed, the receiver listens for the service's result broadcast
 * and calls loadEvents, which restarts loader 0 so that onCreateLoader builds a fresh query.
 * onLoadFinished turns each row into an Event with Cupboard, then shows either the list or the
 * empty text with the bottom button bar. Tapping an event or the send-invites button replaces the
 * container with another fragment on the back stack.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import java.util.ArrayList;
import java.util.Date;

import net.torlevia.tcc.adapter.EventAdapter;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.service.EventSyncService;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Fragment used to list out the invites for the condo unit.
 */
public class InvitesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String TAG = InvitesFragment.class.getName();

    /**
     * Host activity, cast in onAttach; onResume and the cancel button call it without a null
     * check, so it must be set before either runs.
     */
    FragmentCallback callback;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView eventsList;
    TextView emptyView;
    TextView sendInvitesButton;
    TextView cancelButton;
    LinearLayout bottomLayout;

    EventAdapter eventsAdapter;

    /**
     * Reacts only to the sync service's result action; the result code is logged (0 when the extra
     * is missing), and fresh data is read back through the provider rather than from the intent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("net.torlevia.keppelapp.EventSyncService.RESULT")) {
                int resultCode = intent.getIntExtra("resultCode", 0);
                DebugLog.logDebug(TAG, "on receive facility : " + resultCode);
                loadEvents();
            }
        }
    };

    /**
     * Default constructor.
     */
    public InvitesFragment() {
        APIService service = ApiClient.create(APIService.class);
    }

    /**
     * Counterpart of showLoading; it clears both the progress bar and the swipe spinner.
     */
    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Starts the event sync service for the user's unit.
     */
    private void syncEvents() {
        // Without a stored profile nothing is synced; the condo and unit ids sent to the service
        // both come from the profile's unit.
        UserProfile oUserProfile = SecurePrefs.getUserProfile(getActivity());
        if (oUserProfile != null) {
            DebugLog.logDebug(TAG, "unit no : " + oUserProfile.getUnit().getId());

            // start the event sync service for the current unit
            Intent intent = new Intent(getActivity(), EventSyncService.class);
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID", oUserProfile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.UNIT_ID", oUserProfile.getUnit().getId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            EventSyncService.startSync(getContext(), intent);
        }
    }

    /**
     * Get a new instance of the fragment.
     *
     * @return InvitesFragment.
     */
    public static InvitesFragment newInstance() {
        return new InvitesFragment();
    }

    private void showEventDetails(Event event) {
        // Opens the detail screen for the tapped event's id with the flag true; because the
        // transaction is added to the back stack under the class name, Back returns to this list.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, EventInviteFragment.newInstance(event.getId(), true),
                EventInviteFragment.class.getName());
        transaction.addToBackStack(EventInviteFragment.class.getName());
        transaction.commit();
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns no loader when there is no profile; loadEvents checks the profile before
        // restarting, so a normal load reaches the query below.
        UserProfile oUserProfile = SecurePrefs.getUserProfile(getActivity());

        if (oUserProfile == null) {
            return null;
        }
        // Selection arguments bind in order: unit id, the normalized current date in millis, and
        // "0" for cancelled; rows come back earliest first. A row for another unit, or one whose
        // cancelled column is 1, is left out.
        return new CursorLoader(
                getActivity(),
                KeppelAppProviderContract.EVENT_URI,
                null,
                "condoUnitId =? and fromTime >= ? and cancelled = ?",
                new String[]{String.valueOf(oUserProfile.getUnit().getId()),
                        String.valueOf(DateUtils.normalizeDate(new Date()).getTime()), "0"},
                "fromTime ASC");
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // Fails fast with a readable message when the host activity does not implement
            // FragmentCallback.
            callback = (FragmentCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(View v) {
        // Handles only the two bottom buttons wired in onCreateView; any other view id is ignored.
        switch (v.getId()) {
            case R.id.btnSendInvites: {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Opens the send-invites screen with no preset id and the flag false, stacked so
                // Back returns here.
                transaction.replace(R.id.container, SendInvitesFragment.newInstance(null, false),
                        SendInvitesFragment.class.getName());
                transaction.addToBackStack(SendInvitesFragment.class.getName());
                transaction.commit();
                break;
            }

            case R.id.btnCancel: {
                callback.goBack();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sync starts once per fragment instance, not on each view re-creation; the list itself is
        // loaded in onResume.
        syncEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_invites, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        emptyView = (TextView) view.findViewById(R.id.tvEmpty);
        eventsList = (RecyclerView) view.findViewById(R.id.lvEvents);

        eventsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until onLoadFinished calls hideLoading after the sync
                // result triggers a reload.
                swipeRefreshLayout.setRefreshing(true);
                showLoading();
                // call sync
                syncEvents();
            }
        });

        swipeRefreshLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops parent views from taking over the gesture; returning false leaves the
                // event for the refresh layout to handle as usual.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        sendInvitesButton = (TextView) view.findViewById(R.id.btnSendInvites);
        sendInvitesButton.setOnClickListener(this);
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottomLayout);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts sent while the fragment is paused are not received; the loadEvents call in
        // onResume covers any sync that finished in the meantime.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the host's toolbar, header and bottom navigation for this screen, with navigation
        // item 2 selected.
        callback.setBackVisible(true);
        callback.setTitle(getString(R.string.manageInvites));
        callback.setNavigationVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
        callback.setNavigationItem(2);

        // The receiver is registered on every resume, since onPause removes it.
        IntentFilter intentFilter = new IntentFilter("net.torlevia.keppelapp.EventSyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);

        // Reloads on each resume so the list matches the provider even without a new broadcast.
        loadEvents();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        swipeRefreshLayout.setRefreshing(false);

        ArrayList<Event> entries = new ArrayList<>();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop adds nothing
        // and the empty branch below runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            entries.add(CupboardFactory.cupboard().withCursor(cursor).get(Event.class));
            cursor.moveToNext();
        }

        swipeRefreshLayout.setRefreshing(false);
        if (entries.size() > 0) {
            // A new adapter is built on every load; the callback uses only the object, which is
            // the tapped Event, and ignores the id and position.
            eventsAdapter = new EventAdapter(getContext(), entries, new ActionCallback() {
                @Override
                public void onAction(String id, Object object, int position) {
                    showEventDetails((Event) object);
                }
            });

            eventsList.setAdapter(eventsAdapter);

            eventsAdapter.notifyDataSetChanged();

            eventsList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // The bottom button bar shows only when the list is empty.
            bottomLayout.setVisibility(View.GONE);

        } else {
            emptyView.setText(getString(R.string.no_invites));
            emptyView.setVisibility(View.VISIBLE);
            eventsList.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
        }

        hideLoading();
    }

    public void loadEvents() {
        // Skips loading while detached or without a profile, the same case in which onCreateLoader
        // returns no loader.
        if (getActivity() == null)
            return;
        if (SecurePrefs.getUserProfile(getActivity()) == null)
            return;

        // Restarting rather than initializing the loader discards the old query, so the current
        // date in the selection is worked out again.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
