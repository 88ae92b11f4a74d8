/*
 * Lists the signed-in user's notifications from the local notification content provider, newest
 * first and capped at 50, and starts background sync services that refresh that store. onCreate
 * registers a local broadcast receiver for the sync result, then starts a trusted-device sync and
 * a notification sync. The receiver restarts the cursor loader, which is the only place the loader
 * is started, so the list appears only after a sync result arrives. onLoadFinished rebuilds the
 * adapter or shows an empty message. A tap acknowledges the notification on the server, stores the
 * returned copy, and opens NotificationDetailFragment.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;


import java.util.ArrayList;

import net.torlevia.tcc.adapter.NotificationAdapter;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.Notification;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.service.NotificationSyncService;
import net.torlevia.tcc.service.TrustedDeviceSyncService;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;

public class NotificationsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = NotificationsFragment.class.getName();

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ProgressBar progressBar;

    /**
     * Rebuilt on each load result that has at least one row.
     */
    private NotificationAdapter adapter;

    private FragmentCallback callback;

    private APIService apiService = ApiClient.create(APIService.class);

    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps listening while the view
     * is recreated. A broadcast with any resultCode reloads the list; the code, which defaults to
     * RESULT_CANCELED, is only logged.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);

            DebugLog.logDebug(TAG, "on receive : " + resultCode);

            restartLoader(0);

        }
    };



    public NotificationsFragment() {

    }

    /**
     * Posts an empty JSON body to acknowledge the notification. On success, the server's returned
     * entity is inserted into the provider, with _id copied from its server id so that the row
     * uses that id as its local key. Other errors appear in an alert whose OK action does nothing.
     */
    private void acknowledgeNotification(Notification notification) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());

        apiService.acknowledgeNotification(userProfile.getUnit().getCondoId(),
                userProfile.getUnit().getId(),notification.getId(),new JsonObject()).enqueue(new retrofit2.Callback<JsonObject>() {
                    @Override
                    public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {

                        try {
                            Gson gson = new GsonBuilder().create();

                            if (response.isSuccessful()) {

                                // A null body or a missing "entity" makes this step throw, and the
                                // catch only prints the stack trace.
                                Notification notification = gson.fromJson(response.body().getAsJsonObject("entity"), Notification.class);
                                notification.set_id(notification.getId());

                                // getActivity() is null if the fragment detached before the
                                // response; the resulting exception is caught and printed.
                                getActivity().getContentResolver().insert(KeppelAppProviderContract.NOTIFICATION_URI, CupboardFactory.cupboard().withEntity(Notification.class).toContentValues(notification));
                            } else {
                                ApiError error = ErrorMapper.fromResponse(response);

                                // A 401 is not shown here. It goes out as a local broadcast whose
                                // action is the string "401", for any registered receiver to
                                // handle.
                                if (401 == error.getCode()) {
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())) );
                                } else {
                                    callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false,getString(R.string.ok), null, new Runnable() {
                                        @Override
                                        public void run() {

                                        }
                                    }, null);

                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // Transport failures are dropped. The detail screen opens anyway, because
                    // navigation does not wait for this request.
                    @Override
                    public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {

                    }
                });

    }

    /**
     * Clears both loading indicators: the progress bar and the pull-to-refresh spinner.
     */
    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Enqueues a NotificationSyncService job with the condo, unit and user name. A device with no
     * trusted-device record, or with a record not marked primary, asks the sync to exclude
     * ASSOCIATION_CODE messages. Does nothing when no profile is stored.
     */
    private void syncNotifications() {

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());

        if (userProfile != null) {
            DebugLog.logDebug(TAG,"unit no : " + userProfile.getUnit().getId());

            Intent i = new Intent(getActivity(), NotificationSyncService.class);
            i.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
            i.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
            i.putExtra("net.torlevia.keppelapp.USER_ID", userProfile.getAuthentication().getUserName());

            if (userProfile.getTrustedDevice() == null || !userProfile.getTrustedDevice().isPrimaryDeivce()) {
                i.putExtra("net.torlevia.keppelapp.EXCLUDE_PUSH_MSG_TYPE", "ASSOCIATION_CODE");
            }

            NotificationSyncService.enqueueNotificationSync(getContext(), i);
        }
    }

    public static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();
        return fragment;
    }

    /**
     * Shows the progress bar only when the swipe spinner isn't already running, so a pull never
     * shows two indicators.
     */
    private void showLoading() {
        if (!swipeRefresh.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a trusted-device sync only when both a profile and a non-empty installation id are
     * stored.
     */
    private void syncTrustedDevice() {

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());

        if (userProfile != null) {

            if (org.apache.commons.lang3.StringUtils.isNotEmpty(SecurePrefs.getInstallationId(getActivity()))) {
                Intent i = new Intent(getActivity(), TrustedDeviceSyncService.class);
                i.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
                i.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
                i.putExtra("net.torlevia.keppelapp.RESIDENT_ACC_ID", userProfile.getAuthentication().getId());
                i.putExtra("net.torlevia.keppelapp.INSTALLATION_ID", SecurePrefs.getInstallationId(getActivity()));

                TrustedDeviceSyncService.startSync(getContext(), i);
            }
        }
    }

    /**
     * Matches rows whose userId equals the lower-cased user name, so stored rows must hold
     * lower-case ids to appear. The sort string orders by createdDate DESC and carries "limit 50"
     * to cap the rows.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        return new CursorLoader(getActivity(), KeppelAppProviderContract.NOTIFICATION_URI, null,
               "userId=?",
                new String[]{String.valueOf(userProfile.getAuthentication().getUserName().toLowerCase())}, "createdDate DESC limit 50");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


        try {
            callback = (FragmentCallback) activity;
        } catch(ClassCastException e) {
            throw  new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    /**
     * The receiver is registered before the syncs start so that a result sent quickly is not
     * missed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("net.torlevia.keppelapp.NotificationSyncService.RESULT");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, filter);

        syncTrustedDevice();

        syncNotifications();
    }

    /**
     * No adapter is set here; the list stays empty until onLoadFinished runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.lvNotifications);

        LinearLayoutManager mLayoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(mLayoutManager);

        callback.setBottomSheetVisible(false,false);

        callback.showBottomSheetContent(null,null);


        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // A pull shows loading and enqueues a sync. The indicators clear when the resulting
        // broadcast restarts the loader and onLoadFinished calls hideLoading.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showLoading();
                syncNotifications();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unregisters before super.onDestroy; onDetach runs later, so getActivity() is still available
     * here.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Sets the host to the notifications section without a back button and reports the screen to
     * analytics. It does not reload the list; that happens only through the sync broadcast.
     */
    @Override
    public void onResume() {
        super.onResume();

        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.notifications));
        callback.setBackVisible(false);
        callback.setHeaderImage(R.drawable.noticification_header);
        callback.setNavigationItem(0);
        callback.showBottomSheetContent("",null);
        callback.setBottomSheetVisible(false,false);

        TccApplication.getInstance().getAnalytics().setCurrentScreen(getActivity(), getString(R.string.menu_notifications), getString(R.string.menu_notifications));
    }

    /**
     * Walks the cursor from the first row to the end, mapping each row to a Notification. On an
     * empty cursor, isAfterLast is already true, so the loop never runs and the empty text is
     * shown. Both branches end by hiding the loading indicators.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ArrayList<Notification> notifications = new ArrayList<>();
            data.moveToFirst();

            while(!data.isAfterLast()) {
                Notification n = CupboardFactory.cupboard().withCursor(data).get(Notification.class);
                notifications.add(n);
                data.moveToNext();
            }
        if (notifications.size() > 0) {
            // A tap acknowledges the item and, without waiting for that request, replaces the
            // container with the detail fragment for its id, adding it to the back stack.
            adapter = new NotificationAdapter(getContext(), notifications, new ActionCallback() {
                @Override
                public void onAction(String name, Object object, int index) {
                    Notification n = (Notification)object;


                    acknowledgeNotification(n);

                    androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();

                    ft.replace(R.id.container,NotificationDetailFragment.newInstance(n.getId()), NotificationDetailFragment.class.getName());
                    ft.addToBackStack(NotificationDetailFragment.class.getName());
                    ft.commit();
                }
            });

            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText(getString(R.string.no_notifications));
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        hideLoading();
    }

    /**
     * Public so the receiver can call it. It returns early while no activity is attached, so a
     * broadcast that arrives then changes nothing.
     */
    public void restartLoader(int loaderId) {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        getLoaderManager().restartLoader(loaderId,null,this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
