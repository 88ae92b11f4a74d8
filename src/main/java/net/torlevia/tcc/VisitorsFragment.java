/*
 * Lists the unit's daily visitors in two RecyclerViews, frequent and ad hoc, read from the local
 * content provider through loaders 0 and 1. A background sync is queued when the fragment is
 * created and on each swipe refresh. Its result broadcast reloads both loaders, and the receiver
 * is registered only between onResume and onPause. Each row can ask to reactivate, suspend or edit
 * a visitor: the first two call the server and write the returned visitor into the provider, and
 * the third opens the edit screen. The add button opens the same edit screen with a blank visitor.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;


import java.util.ArrayList;

import nl.qbusict.cupboard.CupboardFactory;
import net.torlevia.tcc.adapter.VisitorAdapter;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.FrequentVisitor;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.model.VisitingPattern;
import net.torlevia.tcc.service.FrequentVisitorsSyncService;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VisitorsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final String TAG = VisitorsFragment.class.getName();

    /**
     * Turned on by the user's pull and turned off in onLoadFinished by whichever loader finishes
     * first.
     */
    SwipeRefreshLayout swipeRefresh;

    /**
     * frequentList shows loader 0 rows and adhocList shows loader 1 rows; each list gets a new
     * adapter every time its loader finishes.
     */
    RecyclerView frequentList;
    RecyclerView adhocList;

    TextView frequentEmptyView;
    TextView adhocEmptyView;
    TextView addButton;

    /**
     * At most one dialog at a time: showProgress closes the old one first, and dismissProgress
     * nulls the field so repeat calls do nothing.
     */
    ProgressDialog progressDialog;

    VisitorAdapter frequentAdapter;
    VisitorAdapter adhocAdapter;

    /**
     * Cast from the host activity in onAttach; supplies alerts, the title, the header and
     * navigation state.
     */
    FragmentCallback callback;
    APIService apiService = ApiClient.create(APIService.class);

    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Queues the sync only when a stored profile exists, passing the condo id, unit id and EXTPUB
     * view format as extras. The lists are not touched here; they reload when a broadcast with the
     * sync result action reaches resultReceiver.
     */
    private void syncVisitors() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            DebugLog.logDebug(TAG, "unit no : " + userProfile.getUnit().getId());
            Intent intent = new Intent(getActivity(), FrequentVisitorsSyncService.class);
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            FrequentVisitorsSyncService.enqueueFrequentVisitorsSync(getContext(), intent);
        }
    }

    /**
     * Listens for the sync result action registered in onResume. The result code, which defaults
     * to RESULT_CANCELED when absent, is only logged. Both lists reload whatever the outcome, so a
     * failed sync still shows the stored rows and stops the refresh spinner through
     * onLoadFinished.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
            DebugLog.logDebug(TAG, "on receive : " + resultCode);

            loadVisitors(0);
            loadVisitors(1);
        }
    };

    /**
     * Takes no arguments, since the lists come from the stored profile and the provider.
     */
    public static VisitorsFragment newInstance() {
        VisitorsFragment instance = new VisitorsFragment();

        return instance;
    }

    /**
     * The true flag marks an existing visitor, while the add button passes false with an empty
     * FrequentVisitor. The edit screen replaces this one on the back stack, so back returns here
     * and onResume reloads both lists.
     */
    private void openEditVisitor(FrequentVisitor visitor) {
        DebugLog.logDebug(TAG, "onEditVisitor : " + visitor.getId() + visitor.getFrequencies());
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, VisitorEditFragment.newInstance(visitor, true), VisitorEditFragment.class.getName());
        transaction.addToBackStack(VisitorEditFragment.class.getName());
        transaction.commit();
    }

    /**
     * Does nothing without a stored profile. On success the server's updated visitor is written to
     * the provider, and server errors are reported the same way as on the other screens.
     */
    private void reactivateVisitor(FrequentVisitor visitor) {
        DebugLog.logDebug(TAG, "onReactivateVisitor : " + visitor.getId());
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            showProgress(getString(R.string.updating));
            Gson gson = new GsonBuilder().create();
            Call<JsonObject> call = apiService.reactivateFrequentVisitor(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), visitor.getId(), ViewFormat.EXTPUB.toString());
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        dismissProgress();
                        DebugLog.logDebug(TAG, "result code: " + response.code());
                        if (response.isSuccessful()) {
                            // The updated visitor sits under "entity". The local _id takes the
                            // server id, and condoUnitId comes from the nested condoUnit.id
                            // string. Without condoUnitId the stored row would not match the unit
                            // filter in onCreateLoader.
                            JsonObject json = response.body().getAsJsonObject("entity");
                            FrequentVisitor newVisitor = gson.fromJson(json, FrequentVisitor.class);
                            newVisitor.set_id(newVisitor.getId());
                            newVisitor.setCondoUnitId(Long.parseLong(json.get("condoUnit").getAsJsonObject().get("id").getAsString()));
                            // Cupboard turns the entity's fields into ContentValues for the
                            // provider insert.
                            getActivity().getContentResolver().insert(KeppelAppProviderContract.FREQUENT_VISITOR_URI, CupboardFactory.cupboard().withEntity(FrequentVisitor.class).toContentValues(newVisitor));
                        } else {
                            ApiError error = ErrorMapper.fromResponse(response);
                            // A 401 is broadcast locally with "401" as the action; any other error
                            // shows the mapped message with an OK button that does nothing.
                            if (401 == error.getCode()) {
                                Intent intent = new Intent();
                                intent.setAction(String.valueOf(error.getCode()));
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            } else {
                                callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false, getString(R.string.ok), null, new Runnable() {

                                    @Override
                                    public void run() {

                                    }
                                }, null);
                            }
                        }
                    } catch (Exception ex) {
                        // An exception, for example from a missing entity or condoUnit field or an
                        // id that is not a long, is printed and dropped; the dialog was already
                        // closed at the top of the try.
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // A network failure only closes the dialog and logs the message, so the user
                    // sees no alert.
                    dismissProgress();
                    DebugLog.logDebug(TAG, t.getMessage());
                }
            });
        }
    }

    /**
     * Same flow as reactivateVisitor, but it calls the suspend endpoint: the same profile check,
     * entity parsing, insert, 401 broadcast and error dialog.
     */
    private void suspendVisitor(FrequentVisitor visitor) {
        DebugLog.logDebug(TAG, "onSuspendVisitor : " + visitor.getId());
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if (userProfile != null) {
            showProgress(getString(R.string.updating));
            Gson gson = new GsonBuilder().create();
            Call<JsonObject> call = apiService.suspendFrequentVisitor(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), visitor.getId(), ViewFormat.EXTPUB.toString());
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        dismissProgress();
                        // The body is read for the log before the success check; Retrofit gives
                        // null for an error response, so the log shows null then.
                        DebugLog.logDebug(TAG, "result code: " + response.code() + response.body());
                        if (response.isSuccessful()) {
                            JsonObject json = response.body().getAsJsonObject("entity");
                            FrequentVisitor newVisitor = gson.fromJson(json, FrequentVisitor.class);
                            newVisitor.set_id(newVisitor.getId());
                            newVisitor.setCondoUnitId(Long.parseLong(json.get("condoUnit").getAsJsonObject().get("id").getAsString()));
                            getActivity().getContentResolver().insert(KeppelAppProviderContract.FREQUENT_VISITOR_URI, CupboardFactory.cupboard().withEntity(FrequentVisitor.class).toContentValues(newVisitor));
                        } else {
                            ApiError error = ErrorMapper.fromResponse(response);
                            if (401 == error.getCode()) {
                                Intent intent = new Intent();
                                intent.setAction(String.valueOf(error.getCode()));
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            } else {
                                callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false, getString(R.string.ok), null, new Runnable() {

                                    @Override
                                    public void run() {

                                    }
                                }, null);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    dismissProgress();
                    DebugLog.logDebug(TAG, t.getMessage());
                }
            });
        }
    }

    /**
     * The pattern number is also the loader id: 0 is frequent and 1 is ad hoc. restartLoader drops
     * any earlier query for that id and runs a new one, so each call reloads the list. It returns
     * early when the fragment has no activity.
     */
    public void loadVisitors(int pattern) {
        if (getActivity() == null) {
            return;
        }
        getLoaderManager().restartLoader(pattern, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        Loader<Cursor> loader = null;
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        switch (id) {
            case 0:
                loader = new CursorLoader(getActivity(), KeppelAppProviderContract.FREQUENT_VISITOR_URI, null, "condoUnitId=? and visitingPattern=?", new String[]{String.valueOf(userProfile.getUnit().getId()), VisitingPattern.FREQUENT.toString()}, "firstName ASC");
                break;

            case 1:
                loader = new CursorLoader(getActivity(), KeppelAppProviderContract.FREQUENT_VISITOR_URI, null, "condoUnitId=? and visitingPattern=?", new String[]{String.valueOf(userProfile.getUnit().getId()), VisitingPattern.ADHOC.toString()}, "firstName ASC");
                break;
        }
        return loader;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (FragmentCallback) activity;
            // Title and header are set as soon as the activity is known, then set again in
            // onResume.
            callback.setTitle(getString(R.string.daily_visitors));
            callback.setHeaderImage(R.drawable.mycondo_header);
        } catch (ClassCastException e) {
            throw e;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAdd:
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, VisitorEditFragment.newInstance(new FrequentVisitor(), false), VisitorEditFragment.class.getName());
                transaction.addToBackStack(VisitorEditFragment.class.getName());
                transaction.commit();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the first sync once per creation. The receiver is registered in onResume.
        syncVisitors();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitors, container, false);

        frequentEmptyView = view.findViewById(R.id.tvFrequentEmpty);
        frequentList = view.findViewById(R.id.lvFrequent);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        frequentList.setLayoutManager(linearLayoutManager);
// disable outer scroll view while the user scroll the recycler view
        frequentList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Blocks the parent from taking over this gesture; returning false leaves the
                // event unconsumed, so the RecyclerView itself still scrolls.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped in onLoadFinished once a sync result reloads the lists.
                swipeRefresh.setRefreshing(true);
                syncVisitors();
            }
        });

        adhocEmptyView = view.findViewById(R.id.tvAdhocEmpty);
        adhocList = view.findViewById(R.id.lvAdhoc);
        // A separate LayoutManager is needed because one instance can be attached to only one
        // RecyclerView.
        linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        adhocList.setLayoutManager(linearLayoutManager);


        addButton = view.findViewById(R.id.btnAdd);
        addButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume; sync results sent while paused are not received,
        // and the lists reload on the next resume instead.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.daily_visitors));
        callback.setHeaderImage(R.drawable.mycondo_header);
        callback.setNavigationVisible(true);
        callback.setNavigationItem(2);
        // Registered here because onPause unregisters it.
        IntentFilter syncFilter = new IntentFilter("net.torlevia.keppelapp.FrequentVisitorsSyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, syncFilter);

        // Both loaders restart on every resume, so returning from the edit screen shows what is
        // stored even if no sync result arrived while paused.
        loadVisitors(0);
        loadVisitors(1);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        DebugLog.logDebug(TAG, "onLoadFinished : " + loader.getId());
        // Both branches copy the cursor into a list and install a new adapter with the same three
        // actions. An empty result shows the no-visitor text and hides that list.
        switch (loader.getId()) {
            case 0:
                ArrayList<FrequentVisitor> list = new ArrayList<>();
                // On an empty cursor moveToFirst leaves it past the end, so isAfterLast is true at
                // once and the loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Cursor c = cursor;
                    // Cupboard reads the current row into a new FrequentVisitor before the cursor
                    // moves on, so the list holds copies and not the cursor.
                    list.add(CupboardFactory.cupboard().withCursor(c).get(FrequentVisitor.class));
                    cursor.moveToNext();
                }

                swipeRefresh.setRefreshing(false);

                if (list.size() > 0) {
                    frequentAdapter = new VisitorAdapter(getContext(), list, new ActionCallback() {
                        @Override
                        public void onAction(String action, Object data, int position) {
                            // Row actions arrive as strings and any other action string is
                            // ignored; the data object must be a FrequentVisitor.
                            if (action.equals("reactivate")) {
                                reactivateVisitor((FrequentVisitor) data);
                            } else if (action.equals("suspend")) {
                                suspendVisitor((FrequentVisitor) data);
                            } else if (action.equals("editVisitor")) {
                                openEditVisitor((FrequentVisitor) data);
                            }
                        }
                    });
                    frequentList.setAdapter(frequentAdapter);
                    frequentAdapter.notifyDataSetChanged();

                    frequentList.setVisibility(View.VISIBLE);
                    frequentEmptyView.setVisibility(View.GONE);
                } else {
                    frequentEmptyView.setText(getString(R.string.no_visitor_found));
                    frequentEmptyView.setVisibility(View.VISIBLE);
                    frequentList.setVisibility(View.GONE);
                }

                // Closes any progress dialog still showing once the list has been redrawn.
                dismissProgress();
                break;

            case 1:
                // This local list shadows the adhocList field, which is why the RecyclerView is
                // reached through this.adhocList below.
                ArrayList<FrequentVisitor> adhocList = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Cursor c = cursor;
                    adhocList.add(CupboardFactory.cupboard().withCursor(c).get(FrequentVisitor.class));
                    cursor.moveToNext();
                }

                swipeRefresh.setRefreshing(false);

                if (adhocList.size() > 0) {
                    adhocAdapter = new VisitorAdapter(getContext(), adhocList, new ActionCallback() {
                        @Override
                        public void onAction(String action, Object data, int position) {
                            if (action.equals("reactivate")) {
                                reactivateVisitor((FrequentVisitor) data);
                            } else if (action.equals("suspend")) {
                                suspendVisitor((FrequentVisitor) data);
                            } else if (action.equals("editVisitor")) {
                                openEditVisitor((FrequentVisitor) data);
                            }
                        }
                    });
                    this.adhocList.setAdapter(adhocAdapter);
                    adhocAdapter.notifyDataSetChanged();

                    this.adhocList.setVisibility(View.VISIBLE);
                    adhocEmptyView.setVisibility(View.GONE);
                } else {
                    adhocEmptyView.setText(getString(R.string.no_visitor_found));
                    adhocEmptyView.setVisibility(View.VISIBLE);
                    this.adhocList.setVisibility(View.GONE);
                }

                dismissProgress();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

    }
}
