/*
 * Lets a user add, edit or delete a frequent visitor for their condo unit. Each change goes to a
 * remote API through Retrofit, and the result is copied into a local content provider through
 * Cupboard. newInstance puts the visitor and an edit flag into the arguments. onCreate reads them
 * and, when the visitor already has an id, starts a background service that syncs its weekly days;
 * that service's result broadcast restarts a cursor loader, which reloads the row and refills the
 * form. Saving takes two chained requests: saveVisitor posts the visitor fields and stores the
 * server's copy, then syncFrequencies posts the checked days only if they changed and then leaves
 * the form. The visitor field is the state these steps share, and one progress dialog stays open
 * across both requests.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;


import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.DayOfWeekFrequency;
import net.torlevia.tcc.model.FrequentVisitor;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.model.VisitingPattern;
import net.torlevia.tcc.service.DayOfWeekFrequencySyncService;
import net.torlevia.tcc.util.AppFont;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Equator;
import org.apache.commons.collections4.Predicate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Handles clicks on the four action buttons and serves as the loader callbacks for loader 0, which
 * reads the visitor row by id.
 */
public class VisitorEditFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    
    private static final String TAG = VisitorEditFragment.class.getName();

    APIService apiService = ApiClient.create(APIService.class);

    /**
     * Kept so that dismissProgress can close it. showProgress closes any earlier dialog first, so
     * at most one dialog is held at a time.
     */
    ProgressDialog progressDialog;

    TextView sectionTitle;
    EditText firstNameInput;
    EditText lastNameInput;
    EditText mobileNumberInput;
    EditText vehicleNoInput;
    MaterialCalendarView dateCalendar;
    CheckBox adhocCheckBox;
    TextView frequencyButton;
    TextView confirmButton;
    TextView deleteButton;
    TextView cancelButton;

    /**
     * Copied from the argument visitor in onCreate and used as the loader's query argument. It is
     * not updated when a save returns the server's record.
     */
    Long visitorId;
    /**
     * Chooses between the add and update endpoints in saveVisitor, and decides whether the delete
     * button is shown.
     */
    boolean editMode;
    /**
     * Current visitor, read by the form, save, delete, the days screen and the loader. Both
     * saveVisitor and onLoadFinished replace it with a new object and carry over only the picked
     * frequencies.
     */
    FrequentVisitor visitor;

    /**
     * Host activity, cast in onAttach. It is used for alert dialogs, back navigation and toolbar
     * setup.
     */
    FragmentCallback callbacks;
    
    // Disables the days before today.
    private static class PastDateDecorator implements DayViewDecorator {

        PastDateDecorator() {
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // Both dates lose their time part before the compare, so today stays enabled at any
            // hour and only strictly earlier days are disabled. For example, with today the 10th,
            // the 9th is disabled and the 10th is not.
            return DateUtils.stripTime(day.getDate()).getTime() < DateUtils.stripTime(new Date()).getTime();
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);
        }
    }

    /**
     * Second step of a save. It compares the days the user checked with the days stored as JSON on
     * the visitor. If they match, it closes the dialog and leaves the form at once; otherwise it
     * posts the checked days and writes the server's reply into the local row.
     */
    private void syncFrequencies(FrequentVisitor frequentVisitor) {
        final Gson gson = new GsonBuilder().create();

        // Days as last stored, parsed from the visitor's JSON field. Gson gives null for a null
        // field, and the isEmpty and isNotEmpty checks below treat null as empty.
        final List<DayOfWeekFrequency> originalDfs = gson.fromJson(frequentVisitor.getFrequenciesJson(), new TypeToken<ArrayList<DayOfWeekFrequency>>() {
        }.getType());

        // Only entries with isChecked true count as the new selection.
        final List<DayOfWeekFrequency> newCheckedDfs = (List<DayOfWeekFrequency>) CollectionUtils.select(frequentVisitor.getFrequencies(), new Predicate<DayOfWeekFrequency>() {
            @Override
            public boolean evaluate(DayOfWeekFrequency frequency) {
                return frequency.isChecked();
            }
        });

        // Treated as different only when exactly one of the two lists is empty
        boolean sameFrequencies = false;
        // With originalDfs null and nothing checked, both halves hold and the flag becomes true.
        // With originalDfs [MONDAY] and nothing checked, the first half fails, the flag stays
        // false, and an empty array is posted below.
        if ((!CollectionUtils.isEmpty(newCheckedDfs) || !CollectionUtils.isNotEmpty(originalDfs))
                && (!CollectionUtils.isNotEmpty(newCheckedDfs) || !CollectionUtils.isEmpty(originalDfs))) {
            sameFrequencies = true;
        }

        // When both lists have entries, this recomputes the flag with the equator below. Every
        // element hashes to 0, so matching rests on equate alone, which compares day names
        // ignoring case. For example, [Monday, Friday] against [FRIDAY, monday] counts as the
        // same: order is ignored, but how many times each day appears still matters.
        if (CollectionUtils.isNotEmpty(originalDfs) && CollectionUtils.isNotEmpty(newCheckedDfs)) {
            DebugLog.logDebug(TAG, "3");
            sameFrequencies = CollectionUtils.isEqualCollection(originalDfs, newCheckedDfs, new Equator<DayOfWeekFrequency>() {
                @Override
                public int hash(DayOfWeekFrequency frequency) {
                    return 0;
                }

                @Override
                public boolean equate(DayOfWeekFrequency origFrequency, DayOfWeekFrequency newFrequency) {
                    return origFrequency.getDayOfWeek().equalsIgnoreCase(newFrequency.getDayOfWeek());
                }
            });
        }

        DebugLog.logDebug(TAG, "Same Frequencies : " + sameFrequencies);
        // Nothing to send. The dialog that saveVisitor left open is closed here, and the form is
        // left without a request.
        if (sameFrequencies) {
            dismissProgress();
            getFragmentManager().popBackStackImmediate();
            return;
        }

        final UserProfile profile = SecurePrefs.getUserProfile(getActivity());

        JsonArray data = new JsonArray();
        // Each checked day becomes an object holding the upper-cased day name; for example, Monday
        // becomes {"dayOfWeek":"MONDAY"}.
        for (DayOfWeekFrequency df : newCheckedDfs) {
            JsonObject json = new JsonObject();
            json.addProperty("dayOfWeek", org.apache.commons.lang3.StringUtils.upperCase(df.getDayOfWeek()));
            data.add(json);
        }

        DebugLog.logDebug(TAG, "data :  " + data);
        // Keyed by frequentVisitor's id. When called from saveVisitor, that is the id from the
        // server's response.
        apiService.updateFrequentVisitorFrequencies(profile.getUnit().getCondoId(),
                profile.getUnit().getId(), frequentVisitor.getId(), data).enqueue(new Callback<JsonObject>() {

            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                dismissProgress();
                DebugLog.logDebug(TAG, throwable.getMessage());
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {
                    dismissProgress();
                    DebugLog.logDebug(TAG, "result code: " + response.code());
                    if (response.isSuccessful()) {
                        DebugLog.logDebug(TAG, "result : " + response.body().toString());

                        // The server's list of frequencies, which is stored below as JSON on the
                        // visitor row.
                        final JsonArray entities = response.body().getAsJsonArray("entities");
                        // The local write is skipped when the fragment is no longer attached to an
                        // activity.
                        if (getActivity() != null) {

                            // Reads the stored row again by id instead of writing frequentVisitor.
                            // Only the row's frequencies JSON is replaced before it is inserted
                            // back.
                            Cursor frequentVisitorsCursor = getActivity().getContentResolver().query(KeppelAppProviderContract.FREQUENT_VISITOR_URI, null, "id=?", new String[]{String.valueOf(frequentVisitor.getId())}, null);
                            FrequentVisitor visitor = CupboardFactory.cupboard().withCursor(frequentVisitorsCursor).get(FrequentVisitor.class);
                            if (frequentVisitorsCursor != null) {
                                frequentVisitorsCursor.close();
                            }
                            if (visitor != null) {
                                visitor.setFrequenciesJson(gson.toJson(entities));
                            }

                            getActivity().getContentResolver().insert(KeppelAppProviderContract.FREQUENT_VISITOR_URI, CupboardFactory.cupboard().withEntity(FrequentVisitor.class).toContentValues(visitor));
                        }

                        getFragmentManager().popBackStackImmediate();

                    } else {
                        final ApiError error = ErrorMapper.fromResponse(response);
                        // A 401 is broadcast locally with the action "401" for a receiver outside
                        // this class. Any other error is shown in an alert whose OK action does
                        // nothing.
                        if (401 == error.getCode()) {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                        } else {
                            callbacks.showAlertDialog(getString(
                                    R.string.alert), error.getMessage(), false, getString(R.string.ok),
                                    null, new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    }, null);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while handling the reply closes the dialog and prints the
                    // trace, and the form stays open.
                    dismissProgress();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * First step of a save. It validates the form, copies the fields into visitor (a fresh object
     * in add mode) and posts them as JSON to the add or update endpoint. On success it goes on
     * into syncFrequencies, which closes the progress dialog.
     */
    private void saveVisitor() {
        DateUtils.hideKeyboard(getActivity());
        // Validation must pass first, because it guarantees the selected date that is read below
        // without a null check.
        if (!validateForm()) {
            return;
        }

        final UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        // Without a stored profile, nothing is sent and no dialog appears.
        if (profile != null) {
            showProgress(getString(R.string.updating));

            final Gson gson = new GsonBuilder().create();

            if (!editMode) {
                visitor = new FrequentVisitor();
            }

            visitor.setFirstName(firstNameInput.getText().toString());
            visitor.setLastName(lastNameInput.getText().toString());
            visitor.setMobileNumber(mobileNumberInput.getText().toString());
            visitor.setVehicleNo(vehicleNoInput.getText().toString());
            // A checked box means ADHOC and an unchecked one means FREQUENT, stored as the enum's
            // string form.
            visitor.setVisitingPattern((adhocCheckBox.isChecked() ? VisitingPattern.ADHOC : VisitingPattern.FREQUENT).toString());
            visitor.setStartDate(DateUtils.toStartDate(dateCalendar.getSelectedDate().getDate()).getTime());

            // The body holds every field Gson serializes on the visitor, including fields the form
            // does not show.
            final JsonObject data = gson.toJsonTree(visitor).getAsJsonObject();
            // The add call is built first and replaced by the update call in edit mode. A Retrofit
            // call is only sent when enqueued, so just one request goes out.
            Call<JsonObject> call = apiService.addFrequentVisitor(profile.getUnit().getCondoId(), profile.getUnit().getId(), data, ViewFormat.EXTPUB.toString());

            if (editMode) {
                call = apiService.updateFrequentVisitor(profile.getUnit().getCondoId(), profile.getUnit().getId(), visitor.getId(), data, ViewFormat.EXTPUB.toString());
            }

            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onFailure(Call<JsonObject> call, Throwable throwable) {
                    dismissProgress();
                    DebugLog.logDebug(TAG, throwable.getMessage());
                }

                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    try {
                        DebugLog.logDebug(TAG, "result code: " + response.code());

                        if (response.isSuccessful()) {
                            DebugLog.logDebug(TAG, "result : " + response.body().toString());

                            final Gson gson = new GsonBuilder().create();
                            // The saved record comes back under the entity key.
                            final JsonObject resultJson = response.body().getAsJsonObject("entity");
                            // The fragment's visitor is replaced by the server's copy, so later
                            // steps use the server id and values; the picked days are carried over.
                            final List<DayOfWeekFrequency> picked = visitor.getFrequencies();
                            visitor = gson.fromJson(resultJson, FrequentVisitor.class);
                            visitor.setFrequencies(picked);
                            // Copies the server id into _id, the key Cupboard uses for the row, so
                            // the insert below writes the row for that id.
                            visitor.set_id(visitor.getId());
                            JsonObject condoUnitJson = resultJson.getAsJsonObject("condoUnit");
                            // condoUnit.id is read as a string and parsed. A value that is not
                            // numeric throws and ends in the catch, which closes the dialog.
                            String unitId = condoUnitJson.get("id").getAsString();
                            visitor.setCondoUnitId(Long.parseLong(unitId));

                            getActivity().getContentResolver().insert(KeppelAppProviderContract.FREQUENT_VISITOR_URI,
                                    CupboardFactory.cupboard().withEntity(FrequentVisitor.class).toContentValues(visitor));

                            // The dialog is still open at this point, and syncFrequencies closes
                            // it.
                            syncFrequencies(visitor);
                        } else {
                            dismissProgress();

                            final ApiError error = ErrorMapper.fromResponse(response);
                            if (401 == error.getCode()) {
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent()
                                        .setAction(String.valueOf(error.getCode())));
                            } else {
                                callbacks.showAlertDialog(getString(R.string.alert), error.getMessage(), false,
                                        getString(R.string.ok), null, new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        }, null);
                            }
                        }
                    } catch (Exception e) {
                        dismissProgress();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Removes the visitor on the server. On success it deletes the local row with the same id and
     * leaves the form. It is reached only through the delete button, which is shown in edit mode.
     */
    private void deleteVisitor() {
        final UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        if (profile != null) {
            showProgress(getString(R.string.updating));
            // The application context is taken before the request, so the callback can still reach
            // the content resolver and the broadcast manager without calling getActivity.
            final Context appContext = getActivity().getApplicationContext();

            apiService.removeFrequentVisitor(profile.getUnit().getCondoId(), profile.getUnit().getId(),
                    visitor.getId(),
                    ViewFormat.EXTPUB.toString()).enqueue(new Callback<JsonObject>() {

                @Override
                public void onFailure(Call<JsonObject> call, Throwable throwable) {
                    dismissProgress();
                    DebugLog.logDebug(TAG, throwable.getMessage());
                }

                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    try {
                        // The dialog is closed first, so the catch below only prints.
                        dismissProgress();
                        DebugLog.logDebug(TAG, "result code: " + response.code());
                        if (response.isSuccessful()) {
                            DebugLog.logDebug(TAG, "result : " + response.body().toString());

                            appContext.getContentResolver().delete(KeppelAppProviderContract.FREQUENT_VISITOR_URI, "id=?", new String[]{
                                    String.valueOf(visitor.getId())
                            });

                            getFragmentManager().popBackStackImmediate();
                        } else {
                            final ApiError error = ErrorMapper.fromResponse(response);
                            if (401 == error.getCode()) {
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                            } else {
                                callbacks.showAlertDialog(getString(R.string.alert), error.getMessage(), false,
                                        getString(R.string.ok), null, new Runnable() {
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
            });
        }
    }

    /**
     * Clearing the field makes repeated calls harmless; several reply paths call this method,
     * sometimes more than once.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Registered only while the fragment is resumed. Any result from the frequency sync service
     * restarts loader 0, so the form shows the row as the service left it. resultCode is only
     * logged, so success and failure are handled alike.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int resultCode = intent.getIntExtra("resultCode", 0);
            DebugLog.logDebug(TAG, "on receive : " + resultCode);

            initLoader(0);
        }
    };

    /**
     * Starts the background frequency sync for the current visitor. The stored profile supplies
     * the condo and unit ids, and the visitor id and view format go in as extras. The outcome
     * comes back through syncReceiver.
     */
    private void startFrequencySync() {
        UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        if (profile != null) {
            DebugLog.logDebug(TAG, "unit no : " + profile.getUnit().getId());

            Intent service = new Intent(getActivity(), DayOfWeekFrequencySyncService.class);
            service.putExtra("net.torlevia.keppelapp.CONDO_ID", profile.getUnit().getCondoId());
            service.putExtra("net.torlevia.keppelapp.UNIT_ID", profile.getUnit().getId());
            service.putExtra("net.torlevia.keppelapp.FREQUENT_VISITOR_ID", visitor.getId());
            service.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            DayOfWeekFrequencySyncService.startSync(getContext(), service);
        }
    }

    /**
     * The framework needs an empty public constructor to recreate the fragment, so arguments are
     * passed through newInstance.
     */
    public VisitorEditFragment() {
    }

    /**
     * Stores the whole visitor as a Serializable under VISITOR_ID (left out when null) together
     * with the edit flag. onCreate reads both back.
     */
    public static VisitorEditFragment newInstance(FrequentVisitor visitor, boolean editMode) {
        final VisitorEditFragment fragment = new VisitorEditFragment();

        final Bundle bundle = new Bundle();
        if (visitor != null) {
            bundle.putSerializable("VISITOR_ID", visitor);
        }
        bundle.putBoolean("EDIT", editMode);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Closes any dialog already shown before creating the new one.
     */
    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Requires only a non-blank first name and a selected date, and stops at the first failure
     * with an alert. A first name of only spaces counts as blank. Last name, mobile and vehicle
     * number may be empty.
     */
    private boolean validateForm() {

        // name
        if (org.apache.commons.lang3.StringUtils.isBlank(firstNameInput.getText().toString())) {
            callbacks.showAlertDialog(getString(R.string.alert),
                    getString(R.string.name_required),
                    false, getString(R.string.ok), null, null, null);
            firstNameInput.requestFocus();
            firstNameInput.setError(getString(R.string.first_name_required));
            return false;
        } else {
            // Clears an error left over from an earlier failed attempt.
            firstNameInput.setError(null);
        }

        // date
        if (dateCalendar.getSelectedDate() == null) {
            callbacks.showAlertDialog(getString(R.string.alert),
                    getString(R.string.date_required),
                    false, getString(R.string.ok), null, null, null);
            dateCalendar.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement FragmentCallback fails here with ClassCastException,
            // which is rethrown, rather than failing later at the first callback.
            callbacks = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw e;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                saveVisitor();
                break;
            case R.id.btnDelete:
                deleteVisitor();
                break;
            case R.id.btnFrequency:
                // Opens the days screen for the current visitor and adds it to the back stack, so
                // going back returns to this form.
                FragmentTransaction t = getFragmentManager().beginTransaction();
                t.replace(R.id.container, VisitorFrequenciesFragment
                        .newInstance(visitor), VisitorFrequenciesFragment.class.getName());
                t.addToBackStack(VisitorFrequenciesFragment.class.getName());
                t.commit();
                break;
            case R.id.btnCancel:
                callbacks.goBack();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no visitor in the arguments an empty one is created, so visitorId stays null and no
        // sync starts.
        if (getArguments() != null) {
            visitor = (FrequentVisitor) getArguments().getSerializable("VISITOR_ID");
            if (visitor == null) {
                visitor = new FrequentVisitor();
            }
            visitorId = visitor.getId();
            editMode = getArguments().getBoolean("EDIT");
        }

        // Only a visitor that already exists on the server has days to sync.
        if (visitor.getId() != null) {
            startFrequencySync();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitor, container, false);

        sectionTitle = (TextView) view.findViewById(R.id.section_title);

        firstNameInput = (EditText) view.findViewById(R.id.etFirstName);
        lastNameInput = (EditText) view.findViewById(R.id.etLastName);
        mobileNumberInput = (EditText) view.findViewById(R.id.etMobileNo);
        vehicleNoInput = (EditText) view.findViewById(R.id.etVehicleNo);

        dateCalendar = (MaterialCalendarView) view.findViewById(R.id.cvDate);
        // Past days cannot be picked, and the widget opens on the current month.
        dateCalendar.addDecorator(new PastDateDecorator());
        dateCalendar.setCurrentDate(new Date());
        // The selection is read from the widget at save time, so this listener does nothing.
        dateCalendar.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
            }
        });

        adhocCheckBox = (CheckBox) view.findViewById(R.id.cbAdhoc);
        adhocCheckBox.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                AppFont.FONT_NEUTRA_BOOK.getPath()));
        // Ad hoc visitors have no weekly days, so the days button is disabled while the box is
        // checked. The listener uses frequencyButton, which is assigned further down, so any
        // setChecked call must come after that assignment.
        adhocCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                frequencyButton.setEnabled(!isChecked);
            }
        });

        // A visitor without an id is new and gets the add title; one with an id gets the edit
        // title.
        sectionTitle.setText(getString(visitor.getId() == null ? R.string.add_visitor : R.string.edit_details));

        confirmButton = (TextView) view.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);

        deleteButton = (TextView) view.findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);

        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);

        frequencyButton = (TextView) view.findViewById(R.id.btnFrequency);
        frequencyButton.setEnabled(!adhocCheckBox.isChecked());
        frequencyButton.setOnClickListener(this);

        // Fills the form from the argument visitor. The start date is selected only when set, so a
        // new visitor has no date until the user picks one, and validateForm enforces that.
        if (visitor != null) {
            firstNameInput.setText(visitor.getFirstName());
            lastNameInput.setText(visitor.getLastName());
            mobileNumberInput.setText(visitor.getMobileNumber());
            vehicleNoInput.setText(visitor.getVehicleNo());
            if (visitor.getStartDate() != null) {
                dateCalendar.setSelectedDate(new Date(visitor.getStartDate()));
            }
            adhocCheckBox.setChecked(VisitingPattern.ADHOC.toString().equalsIgnoreCase(visitor.getVisitingPattern()));
            // Repeated here because setChecked does not fire the listener when the checked state
            // is unchanged.
            frequencyButton.setEnabled(!adhocCheckBox.isChecked());
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so this fragment receives sync results only
        // while it is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter("net.torlevia.keppelapp.DayOfWeekFrequencySyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
        // Each time the form comes to the front, it sets up the host's header and back button and
        // selects navigation item 2.
        callbacks.setNavigationVisible(true);
        callbacks.setTitle(getString(R.string.daily_visitors));
        callbacks.setBackVisible(true);
        callbacks.setHeaderImage(R.drawable.mycondo_header);
        callbacks.setNavigationItem(2);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 0 is handled: it queries the visitor row whose id equals visitorId. Any other id
        // gets null.
        switch (id) {
            case 0:
                return new CursorLoader(getActivity(),
                        KeppelAppProviderContract.FREQUENT_VISITOR_URI,
                        null,
                        "id=?",
                        new String[]{String.valueOf(visitorId)},
                        null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (loader.getId() == 0) {
            final Cursor c = cursor;
            // The days picked on the days screen are not stored in the row, and the cursor comes
            // again when the form is back from that screen, so the picks are carried over.
            final List<DayOfWeekFrequency> picked = visitor == null ? null : visitor.getFrequencies();
            visitor = CupboardFactory.cupboard().withCursor(c).get(FrequentVisitor.class);
            // The form is refilled only when a row was read from the cursor.
            if (visitor != null) {
                visitor.setFrequencies(picked);
                firstNameInput.setText(visitor.getFirstName());
                lastNameInput.setText(visitor.getLastName());
                mobileNumberInput.setText(visitor.getMobileNumber());
                vehicleNoInput.setText(visitor.getVehicleNo());
                dateCalendar.setSelectedDate(new Date(visitor.getStartDate()));
                adhocCheckBox.setChecked(VisitingPattern.ADHOC.toString().equalsIgnoreCase(visitor.getVisitingPattern()));
                frequencyButton.setEnabled(!adhocCheckBox.isChecked());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Uses restartLoader rather than initLoader, so each call drops the earlier query and reads
     * the row again. Nothing happens while the fragment is detached and getActivity is null.
     */
    public void initLoader(int id) {
        if (getActivity() == null) {
            return;
        }

        getLoaderManager().restartLoader(id, null, this);
    }
}
