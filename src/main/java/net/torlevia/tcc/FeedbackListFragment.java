/*
 * Shows the user's feedback items in two tabs, Outstanding and Closed, and marks outstanding items
 * against the user's stored notifications. onCreate registers a local receiver for
 * notification-sync results and then enqueues that sync. Each result broadcast restarts loader 0,
 * which reads up to 50 of the user's newest notifications. onLoadFinished collects their subjects
 * and then calls the feedback API. The response is split into the two lists and bound to the
 * RecyclerView, and tab changes swap the adapter between them. Nothing else in this class starts
 * the loader, so the list fills only after a sync broadcast arrives.
 */
package net.torlevia.tcc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;


import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.FeedBack;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.service.NotificationSyncService;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.FeedbackAdapter;
import net.torlevia.tcc.util.SecurePrefs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import com.google.gson.reflect.TypeToken;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own LoaderCallbacks, so restartLoader passes this and the cursor results arrive in
 * onLoadFinished.
 */
public class FeedbackListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String LOG_TAG = FeedbackListFragment.class.getName();
    /**
     * Host activity cast in onAttach; onResume and onDetach use it to drive the shared header and
     * navigation.
     */
    FragmentCallback callback;
    RecyclerView feedbackList;
    TextView addButton;
    ProgressBar progressBar;
    TabLayout resultTabs;
    Event event;
    UserProfile userProfile;
    FeedbackAdapter feedbackAdapter;
    /**
     * Outstanding and closed lists are replaced with new instances on every API response, and the
     * tab listener reads whichever instances are current when a tab is selected.
     */
    List<FeedBack> outstandingFeedBacks = new ArrayList<>();
    List<FeedBack> closedFeedBacks = new ArrayList<>();
    List<FeedBack> allFeedBacks = new ArrayList<>();
    APIService apiService;
    /**
     * Subjects of the notification rows returned by the loader; they are compared against feedback
     * serial numbers to set each item's remark flag.
     */
    ArrayList<String> remarkSubjects = new ArrayList<>();

    /**
     * Builds the API service for this instance; the public no-argument constructor lets the
     * framework recreate the fragment, while callers use newInstance to attach arguments.
     */
    public FeedbackListFragment() {
        WeakReference<FeedbackListFragment> wk = new WeakReference<>(this);
        apiService = ApiClient.create(APIService.class);
    }

    /**
     * Requires userProfile, which onCreate sets, because the condo id and user name are read from
     * it without a null check. The condo id, the user name as the unit id and the fixed "EXTMAX"
     * value go to getAllFeedBack, and the Retrofit callback then rebuilds all three lists and a
     * fresh adapter.
     */
    private void loadFeedBacks(){
        long condoId = userProfile.getUnit().getCondoId();
        String unitId = userProfile.getAuthentication().getUserName();
        apiService.getAllFeedBack(condoId, unitId, "EXTMAX").enqueue(new Callback<JsonObject>() {
            Gson gson= new Gson();
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> resp) {
                // A TypeToken keeps the List<FeedBack> element type, which erasure would otherwise
                // lose, so Gson builds FeedBack objects from the "entities" array.
                Type listType=new TypeToken<List<FeedBack>>(){}.getType();
                List<FeedBack> reports=new ArrayList<>();
                Log.e("Response", resp.body().get("entities").toString());
                allFeedBacks=gson.fromJson(resp.body().get("entities"), listType);
                closedFeedBacks = new ArrayList<>();
                outstandingFeedBacks= new ArrayList<>();
                // The reversal happens before the split, so both the closed and outstanding lists
                // keep the reversed server order.
                Collections.reverse(allFeedBacks);
                for (int i = 0; i < allFeedBacks.size(); i++) {
                    // Only the exact status "CLOSED" goes to the closed list; every other status,
                    // including unrecognised ones, counts as outstanding. getStatus() must not
                    // return null here.
                    if(allFeedBacks.get(i).getStatus().equals("CLOSED")){
                        closedFeedBacks.add(allFeedBacks.get(i));
                    }else{
                        outstandingFeedBacks.add(allFeedBacks.get(i));
                    }
                }
                for(int i = 0; i < outstandingFeedBacks.size(); i++) {
                    for (int j = 0; j < remarkSubjects.size(); j++) {
                        outstandingFeedBacks.get(i).setRemarkAble(remarkSubjects.get(j).contains(outstandingFeedBacks.get(i).getSerialNo()));
                    }
                }

                // After each load the outstanding list is bound, which matches tab 0 that
                // onCreateView selects.
                feedbackAdapter = new FeedbackAdapter(outstandingFeedBacks, new FeedBackCallback() {

                    @Override
                    public void onTabChanged(int index) {

                    }

                    @Override
                    public void onModeChanged(int mode) {

                    }

                    // Opens the detail screen for the tapped item. This path passes 0, while the
                    // closed tab's adapter passes 1. It is added to the back stack so Back returns
                    // to this list.
                    @Override
                    public void onFeedBackSubmitted(FeedBack feedBack) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        FeedbackDetailFragment feedbackDetailFragment = FeedbackDetailFragment.newInstance(feedBack, 0);
                        ft.replace(R.id.container, feedbackDetailFragment, FeedbackDetailFragment.class.getName());
                        ft.addToBackStack(FeedbackDetailFragment.class.getName());
                        ft.commit();
                    }
                });
                // The progress bar is hidden and the list shown only once the response is bound,
                // so the spinner stays up until the first successful load.
                progressBar.setVisibility(View.GONE);
                feedbackList.setVisibility(View.VISIBLE);
                feedbackList.setAdapter(feedbackAdapter);
                feedbackAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
            }
        });
    }

    /**
     * Restarts loader 0 for every sync result; the result code is only logged, so failed and
     * successful syncs both trigger a reload.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", 0);
            DebugLog.logError(LOG_TAG, "on receive : " +resultCode);
            restartLoader(0);
        }
    };

    /**
     * Reads the profile again from SecurePrefs and does nothing when none is stored. Otherwise it
     * sends the condo id, unit id and user name to NotificationSyncService.
     */
    private void startNotificationSync(){
            UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
            if(userProfile != null){
                DebugLog.logDebug(LOG_TAG, "unit no : " + userProfile.getUnit().getId());
                Intent intent = new Intent(getActivity(), NotificationSyncService.class);
                intent.putExtra("net.torlevia.keppelapp.CONDO_ID", userProfile.getUnit().getCondoId());
                intent.putExtra("net.torlevia.keppelapp.UNIT_ID", userProfile.getUnit().getId());
                intent.putExtra("net.torlevia.keppelapp.USER_ID", userProfile.getAuthentication().getUserName());

                // Messages of type ASSOCIATION_CODE are excluded unless the profile has a trusted
                // device that is marked primary; a missing trusted device counts as not primary.
                if(userProfile.getTrustedDevice() == null || !userProfile.getTrustedDevice().isPrimaryDeivce()){
                    intent.putExtra("net.torlevia.keppelapp.EXCLUDE_PUSH_MSG_TYPE", "ASSOCIATION_CODE");
                }

                NotificationSyncService.enqueueNotificationSync(getContext(), intent);
            }
    }

    /**
     * Stores the event under "EVENT" only when it is non-null, so the key may be absent. The
     * editable flag is always stored under "EDIT".
     */
    public static FeedbackListFragment newInstance(Event event, boolean editable) {
        FeedbackListFragment fragment = new FeedbackListFragment();
        Bundle args = new Bundle();
        if(event != null){
            args.putSerializable("EVENT",event);
        }
        args.putBoolean("EDIT",editable);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        DebugLog.logError("On crate", "Loader");
        return new CursorLoader(getActivity(),
                KeppelAppProviderContract.NOTIFICATION_URI,
                null,
                "userId=?",
                new String[]{String.valueOf(userProfile.getAuthentication().getUserName().toLowerCase())},
                "createdDate DESC limit 50");
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (FragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement FragmentCallback");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register the receiver for notification sync
        IntentFilter localIntentFilter = new IntentFilter(
                "net.torlevia.keppelapp.NotificationSyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, localIntentFilter);
        userProfile = SecurePrefs.getUserProfile(getActivity());
        startNotificationSync();
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_feedback_list, container, false);
        resultTabs = (TabLayout) view.findViewById(R.id.result_tabs);
        TabLayout.Tab firstTab = resultTabs.newTab();
        firstTab.setText(R.string.outstanding);
        resultTabs.addTab(firstTab);
        TabLayout.Tab thirdTab = resultTabs.newTab();
        thirdTab.setText(R.string.closed);
        resultTabs.addTab(thirdTab);
        resultTabs.setTabMode(TabLayout.MODE_FIXED);
        resultTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        feedbackList = (RecyclerView)view.findViewById(R.id.feedback_list);
        feedbackList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        feedbackList.setLayoutManager(llm);
        resultTabs.getTabAt(0).select();
        addButton = (TextView) view.findViewById(R.id.btnAdd);
        progressBar = (ProgressBar)view.findViewById(R.id.mProgress);
        // Opens FeedBackFragment for the current event. addToBackStack(null) lets Back return to
        // this list.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                FeedBackFragment feedBackFragment = FeedBackFragment.newInstance(event, false);
                ft.replace(R.id.container, feedBackFragment, FeedBackFragment.class.getName());
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        resultTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 binds the outstanding list and every other position binds the closed
                // list. Both branches recompute remark flags against the current subjects before
                // creating the adapter.
                if(tab.getPosition() == 0){
                    for(int i = 0; i < remarkSubjects.size(); i++) {
                        for (int j = 0; j < outstandingFeedBacks.size(); j++) {
                            outstandingFeedBacks.get(j).setRemarkAble(remarkSubjects.get(i).contains(outstandingFeedBacks.get(j).getSerialNo()));
                        }
                    }
                    feedbackAdapter = new FeedbackAdapter(outstandingFeedBacks, new FeedBackCallback() {

                        @Override
                        public void onTabChanged(int index) {

                        }

                        @Override
                        public void onModeChanged(int mode) {

                        }

                        @Override
                        public void onFeedBackSubmitted(FeedBack feedBack) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            FeedbackDetailFragment feedbackDetailFragment = FeedbackDetailFragment.newInstance(feedBack, 0);
                            ft.replace(R.id.container, feedbackDetailFragment, FeedbackDetailFragment.class.getName());
                            ft.addToBackStack(FeedbackDetailFragment.class.getName());
                            ft.commit();
                        }
                    });
                    feedbackList.setAdapter(feedbackAdapter);
                    feedbackAdapter.notifyDataSetChanged();

                } else{
                    for(int i = 0; i < remarkSubjects.size(); i++) {
                        for (int j = 0; j < closedFeedBacks.size(); j++) {
                            closedFeedBacks.get(j).setRemarkAble(remarkSubjects.get(i).contains(closedFeedBacks.get(j).getSerialNo()));
                        }
                    }
                    feedbackAdapter = new FeedbackAdapter(closedFeedBacks, new FeedBackCallback() {
                        @Override
                        public void onTabChanged(int index) {

                        }

                        @Override
                        public void onModeChanged(int mode) {

                        }

                        @Override
                        public void onFeedBackSubmitted(FeedBack feedBack) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            FeedbackDetailFragment feedbackDetailFragment = FeedbackDetailFragment.newInstance(feedBack, 1);
                            ft.replace(R.id.container, feedbackDetailFragment, FeedbackDetailFragment.class.getName());
                            ft.addToBackStack(FeedbackDetailFragment.class.getName());
                            ft.commit();
                        }
                    });
                    feedbackList.setAdapter(feedbackAdapter);
                    feedbackAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
        return view;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        callback.setNavigationVisible(false);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        callback.setNavigationVisible(true);
        callback.setTitle("   "+getString(R.string.common_area));
        callback.setBackVisible(true);
        callback.setHeaderImage(R.drawable.headerimage_smartcontrols);
        callback.setNavigationItem(2);
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            if (cursor.moveToFirst()) {
                do {
                    String subject = cursor.getString(cursor.getColumnIndex("subject"));
                    remarkSubjects.add(subject);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        loadFeedBacks();
    }
    /**
     * Returns without acting when the fragment is not attached, for example when a broadcast
     * arrives after detach. restartLoader drops any earlier loader with the same id and runs a new
     * query.
     */
    public void restartLoader(int id){
        if(getActivity() == null) return;
        getLoaderManager().restartLoader(id, null, this);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }
}
