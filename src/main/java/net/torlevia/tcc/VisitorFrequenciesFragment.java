/*
 * Shows and edits the days of the week on which a frequent visitor may come, as a checkable list.
 * A new visitor, with no id, gets one entry per day name from the dayOfWeeks array when the view
 * is created. An existing visitor is loaded in onResume through loader 0, which reads the visitor
 * row from the content provider, marks its stored days checked and appends the remaining days
 * unchecked. Both paths sort the list and bind it to a VisitorFrequencyAdapter whose callback
 * writes edits back into the visitor's own list by position. While resumed, a local broadcast
 * receiver restarts loader 0 each time a sync result arrives.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;


import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.torlevia.tcc.adapter.VisitorFrequencyAdapter;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.model.DayOfWeekFrequency;
import net.torlevia.tcc.model.FrequentVisitor;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.util.ActionCallback;
import net.torlevia.tcc.util.DebugLog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;
import com.google.gson.reflect.TypeToken;

public class VisitorFrequenciesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {


    private static final String TAG = VisitorFrequenciesFragment.class.getName();
    private  BroadcastReceiver resultReceiver;

    /**
     * Shared by every step: onCreate sets it, onCreateLoader queries by its id, and the adapter
     * callbacks write user edits into its frequency list.
     */
    FrequentVisitor visitor;

    private  APIService service;

    FragmentCallback callback;
    RecyclerView frequencyList;
    VisitorFrequencyAdapter adapter;

    /**
     * The receiver is built once here, so onResume and onPause pass the same instance. Every
     * broadcast triggers a reload with id 0. The resultCode is only logged, and it defaults to 0
     * when the extra is missing.
     */
    public VisitorFrequenciesFragment() {
        service = ApiClient.create(APIService.class);
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                int received = intent.getIntExtra("resultCode", 0);
                DebugLog.logDebug(TAG, "on receive : " + received);
                reloadFrequencies(0);
            }
        };
    }

    /**
     * A null visitor leaves the key out, so onCreate falls back to an empty FrequentVisitor, which
     * has no id and takes the new-visitor path.
     */
    public static VisitorFrequenciesFragment newInstance(FrequentVisitor visitor) {
        VisitorFrequenciesFragment fragment = new VisitorFrequenciesFragment();
        Bundle args = new Bundle();
        if (null != visitor )
            args.putSerializable("VISITOR", visitor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case 0:
                loader = new CursorLoader(getActivity(), KeppelAppProviderContract.FREQUENT_VISITOR_URI, null, "id=?", new String[]{String.valueOf(visitor.getId())}, null);
                break;
            case 1:
                loader = new CursorLoader(getActivity(), KeppelAppProviderContract.DAY_OF_WEEK_FREQUENCY_URI, null, "frequentVisitorId=?", new String[]{String.valueOf(visitor.getId())}, null);
                break;
        }
        return loader;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Kept for onResume, which configures the host's title, header and navigation through
            // it.
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw e;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is non-null when the fragment comes from newInstance, which always sets a
        // bundle.
        if (getArguments() != null) {
            visitor = (FrequentVisitor) getArguments().getSerializable("VISITOR");
            if (visitor == null)
                visitor = new FrequentVisitor();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_visitor_frequencies, container, false);
        final TextView tvFrequencyEmpty = (TextView) view.findViewById(R.id.tvFrequencyEmpty);
        frequencyList = (RecyclerView) view.findViewById(R.id.lvFrequency);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(),RecyclerView.VERTICAL,false);
        frequencyList.setLayoutManager(layoutManager);
        frequencyList.addItemDecoration(new DividerItemDecoration(getContext(), 1));



        // TODO .. if edit then load from db the day of week frequencies else for new visitor, adds all DOW frequencies to it.
        if (visitor.getId() == null) {

            DebugLog.logDebug(TAG, "frequencies : " + visitor.getFrequencies());
            if (org.apache.commons.collections4.CollectionUtils.isEmpty(visitor.getFrequencies())) {
                DebugLog.logDebug(TAG, "set up ");
                // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
                // remove would throw UnsupportedOperationException.
                List<String> weeks = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.dayOfWeeks)));
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(visitor.getFrequencies())) {
                    for (DayOfWeekFrequency dayOfWeek : visitor.getFrequencies()) {
                        // Removal needs exact string equality after capitalize raises only the
                        // first letter, so a stored "monday" removes an array entry "Monday".
                        weeks.remove(org.apache.commons.lang3.StringUtils.capitalize(dayOfWeek.getDayOfWeek()));
                    }
                }

                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(weeks)) {
                    for (String day : weeks) {
                        DayOfWeekFrequency dayOfWeek = new DayOfWeekFrequency();
                        dayOfWeek.setDayOfWeek(day);
                        // The list is created on the first added day, so the visitor gets a new
                        // list instead of adding to a null one.
                        if (org.apache.commons.collections4.CollectionUtils.isEmpty(visitor.getFrequencies())) {
                            visitor.setFrequencies(new ArrayList<DayOfWeekFrequency>());
                        }
                        visitor.getFrequencies().add(dayOfWeek);
                    }
                }
            }

            // Collections.sort uses DayOfWeekFrequency's natural ordering. Sorting before the
            // adapter is built keeps adapter positions equal to list indices, which the callback
            // below relies on.
            Collections.sort(visitor.getFrequencies());
            if (visitor.getFrequencies() != null && visitor.getFrequencies().size() > 0) {

                adapter = new VisitorFrequencyAdapter(getContext(), visitor.getFrequencies(), new ActionCallback() {
                    @Override
                    public void onAction(String action, Object object, int position) {
                        // Replaces the element at the adapter position with the edited object, so
                        // changes are held in visitor.getFrequencies() itself.
                        visitor.getFrequencies().set(position, (DayOfWeekFrequency) object);
                    }
                });
                frequencyList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                frequencyList.setVisibility(View.VISIBLE);
            } else {
                frequencyList.setVisibility(View.GONE);
            }

        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver only hears results between
        // resume and pause.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(resultReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();

        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.daily_visitors));
        callback.setBackVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
        // Checks on resume whether an existing visitor needs a reload.
        callback.setNavigationItem(2);
        // Registered here because onPause unregisters it. This action must match the broadcast
        // sender's exactly, or resultReceiver never fires.
        final IntentFilter intentFilter = new IntentFilter("net.torlevia.keppelapp.FrequentVisitorsSyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(resultReceiver, intentFilter);

        // An existing visitor is reloaded on every resume, so data changed while away is picked
        // up; a new visitor keeps the list built in onCreateView.
        if (null != visitor && visitor.getId() != null) {
            reloadFrequencies(0);
        }



    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {


        switch (loader.getId()) {
            case 0:
                Gson gson = new GsonBuilder().create();

                // Cupboard maps the cursor to a FrequentVisitor; when it returns null, the list is
                // left as it was.
                FrequentVisitor v = CupboardFactory.cupboard().withCursor(data).get(FrequentVisitor.class);

                List<String> weeks = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.dayOfWeeks)));
                List<DayOfWeekFrequency> frequencies = null;
                if (v != null) {
                    // The stored JSON is copied onto the fragment's visitor before the check
                    // below.
                    visitor.setFrequenciesJson(v.getFrequenciesJson());
                    // The list is rebuilt from the JSON only when the visitor has none; otherwise
                    // the existing list, with any edits, is re-sorted and rebound as it is.
                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(visitor.getFrequencies())) {
                        // Stored frequencies are checked; the remaining days of week are added unchecked
                        Type type = new TypeToken<ArrayList<DayOfWeekFrequency>>() {
                        }.getType();
                        // Example: JSON holding Monday and Wednesday yields those two entries
                        // checked and removed from weeks, and every name left in weeks is then
                        // appended unchecked.
                        frequencies = gson.fromJson(v.getFrequenciesJson(), type);
                        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(frequencies)) {
                            for (DayOfWeekFrequency dayOfWeek : frequencies) {
                                weeks.remove(org.apache.commons.lang3.StringUtils.capitalize(dayOfWeek.getDayOfWeek()));
                                dayOfWeek.setChecked(true);
                            }
                        }

                        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(weeks)) {
                            for (String day : weeks) {

                                DayOfWeekFrequency dayOfWeek = new DayOfWeekFrequency();
                                dayOfWeek.setDayOfWeek(day);
                                // frequencies is null or empty when the JSON held no days; in that
                                // case it is created on the first appended day.
                                if (org.apache.commons.collections4.CollectionUtils.isEmpty(frequencies)) {
                                    frequencies = new ArrayList<DayOfWeekFrequency>();
                                }
                                frequencies.add(dayOfWeek);
                            }
                        }

                        visitor.setFrequencies(frequencies);
                    }

                    // Sorted so appended days are placed by the natural ordering instead of after
                    // the stored ones, and so adapter positions match list indices for the
                    // callback.
                    Collections.sort(visitor.getFrequencies());
                    if (visitor.getFrequencies() != null && visitor.getFrequencies().size() > 0) {

                        adapter = new VisitorFrequencyAdapter(getContext(), visitor.getFrequencies(), new ActionCallback() {

                            @Override
                            public void onAction(String action, Object object, int position) {


                                visitor.getFrequencies().set(position, (DayOfWeekFrequency) object);
                            }
                        });
                        frequencyList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        frequencyList.setVisibility(View.VISIBLE);
                    } else {
                        frequencyList.setVisibility(View.GONE);
                    }
                }


                break;
            case 1:

                // Results from loader 1 leave the list hidden. moveToFirst also positions the
                // cursor at its first row, and the count check covers an empty cursor.
                frequencyList.setVisibility(View.GONE);


                if (!data.moveToFirst() || data.getCount() == 0) {
                    frequencyList.setVisibility(View.GONE);
                }
                break;
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    /**
     * Does nothing while the fragment has no activity, which the loader and provider query need.
     * restartLoader discards any load with the same id and calls onCreateLoader again, so fresh
     * results arrive in onLoadFinished.
     */
    public void reloadFrequencies(int id) {
        if (getActivity() == null) {
            return;
        }
        getLoaderManager().restartLoader(id, null, this);
    }
}
