/*
 * Shows one event passed in through newInstance and lets the user call it off. onCreate reads the
 * event from the arguments, and onCreateView fills in the name, date, time and venue. It shows the
 * cancellation notes only when the event has invitations. Tapping yes sends a cancel request; on
 * success the local event row is deleted and a dialog offers to manage bookings, and either choice
 * drops the screens back past the invites list before opening the next one. Tapping no asks the
 * host activity to go back.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.Invitation;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.gson.reflect.TypeToken;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class CallOffInviteFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = CallOffInviteFragment.class.getName();

    /**
     * Set once in onCreate from the "EVENT" argument; when it is null, onCreateView leaves every
     * text view empty.
     */
    private Event event;

    private TextView eventNameView;
    private TextView eventDateView;
    private TextView eventTimeView;
    private TextView venueView;
    private TextView cancelNotesView;

    private TextView yesButton;
    private TextView noButton;

    /**
     * Holds at most one dialog: showProgress closes any earlier one first, and dismissProgress
     * clears the field, so a second dismiss does nothing.
     */
    private ProgressDialog progressDialog;

    /**
     * Set in onAttach from the host activity and used for alerts, going back and the shared
     * toolbar state.
     */
    FragmentCallback callback;
    APIService apiService = ApiClient.create(APIService.class);

    private void cancelEvent() {
        showProgress(getString(R.string.updating));
        new GsonBuilder().create();

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        // The application context is taken before the request is queued, so the delete and the 401
        // broadcast in the callback don't depend on getActivity, which returns null once the
        // fragment is detached.
        final Context appContext = getActivity().getApplicationContext();
        // The request is keyed by condo id, unit id and event id, so a stored profile with a unit
        // is a precondition for the yes button.
        Call<JsonObject> call = apiService.cancelEvent(userProfile.getUnit().getCondoId(), userProfile.getUnit().getId(), event.getId());
        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // The dialog is closed first, so it goes away on every response, including one
                    // whose handling throws into the catch below.
                    dismissProgress();
                    DebugLog.logDebug(TAG, "result code: " + response.code());

                    if (response.isSuccessful()) {
                        // The local copy is removed by id only after the server accepts, so a
                        // refused cancel leaves the event in the stored list.
                        appContext.getContentResolver().delete(KeppelAppProviderContract.EVENT_URI, "id=?", new String[]{String.valueOf(event.getId())});

                        callback.showAlertDialog(getString(R.string.alert), getString(R.string.cancel_booking_remind_msg), false, getString(R.string.btn_yes_manage_bookings), getString(R.string.no), new Runnable() {
                            @Override
                            public void run() {
                                // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the entry tagged with the
                                // InvitesFragment name and everything above it, this screen
                                // included, are popped before facility bookings is pushed. Without
                                // the pop, this screen would stay on the stack under the new one.
                                getFragmentManager().popBackStack(InvitesFragment.class.getName(), 1);
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.replace(R.id.container, FacilityBookingsFragment.newInstance(), FacilityBookingsFragment.class.getName());
                                transaction.addToBackStack(FacilityBookingsFragment.class.getName());
                                transaction.commit();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // Same inclusive pop, then a fresh InvitesFragment is pushed under
                                // the same tag, so a later cancel can pop back to that tag again.
                                getFragmentManager().popBackStack(InvitesFragment.class.getName(), 1);
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.replace(R.id.container, InvitesFragment.newInstance(), InvitesFragment.class.getName());
                                transaction.addToBackStack(InvitesFragment.class.getName());
                                transaction.commit();
                            }
                        });
                    } else {
                        ApiError error = ErrorMapper.fromResponse(response);
                        if (401 == error.getCode()) {
                            Intent intent = new Intent();
                            // A 401 is broadcast locally with the code as the action text.
                            intent.setAction(String.valueOf(error.getCode()));
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                        } else {
                            // Any status other than 401 shows the mapped message with a single OK
                            // button whose action does nothing.
                            callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false, getString(R.string.ok), null, new Runnable() {

                                @Override
                                public void run() {

                                }
                            }, null);
                        }
                    }
                } catch (Exception ex) {
                    // Exceptions while handling the response are printed, not rethrown; dismissing
                    // again is a no-op if the dialog was already closed.
                    dismissProgress();
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
                DebugLog.logDebug(TAG, t.getMessage());

                // The alert needs getString, which needs an attached activity, so a failure that
                // arrives after the user has left shows nothing.
                if (getActivity() != null)
                    callback.showAlertDialog(getString(R.string.alert), getString(R.string.general_network_error), false, getString(R.string.ok), null, null, null);
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public CallOffInviteFragment() {
        // Required empty public constructor
    }

    /**
     * The event travels in the arguments Bundle as a Serializable, so it is read back in onCreate
     * even when the framework recreates the fragment through the empty constructor.
     */
    public static CallOffInviteFragment newInstance(Event event) {
        CallOffInviteFragment instance = new CallOffInviteFragment();
        Bundle args = new Bundle();
        args.putSerializable("EVENT", event);
        instance.setArguments(args);
        return instance;
    }

    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time with the activity named in the message, not later at
            // the first use of callback.
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons wired in onCreateView use this listener; any other id falls through
        // and does nothing.
        switch (v.getId()) {
            case R.id.btnNo:
                callback.goBack();
                break;

            case R.id.btnYes:
                cancelEvent();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        event = (Event) getArguments().getSerializable("EVENT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_call_off_invite, container, false);

        eventNameView = view.findViewById(R.id.tvEventName);
        eventDateView = view.findViewById(R.id.tvEventDate);
        eventTimeView = view.findViewById(R.id.tvEventTime);
        venueView = view.findViewById(R.id.tvVenue);
        cancelNotesView = view.findViewById(R.id.tvCancelNotes);

        yesButton = view.findViewById(R.id.btnYes);
        yesButton.setOnClickListener(this);
        noButton = view.findViewById(R.id.btnNo);
        noButton.setOnClickListener(this);

        if (event != null) {
            // An empty or null name falls back to the host name plus " event"; for example, host
            // "Lim" gives "Lim event".
            eventNameView.setText(org.apache.commons.lang3.StringUtils.isNotEmpty(event.getName()) ? event.getName() : (event.getHostName() + " event"));
            // getFrom is read as epoch milliseconds for both fields: "dd/MM/yy" gives a two-digit
            // day, month and year, and "hh:mm a" gives a 12-hour time with an AM/PM marker.
            eventDateView.setText(DateUtils.formatDate(new Date(event.getFrom()), "dd/MM/yy"));
            eventTimeView.setText(DateUtils.formatDate(new Date(event.getFrom()), "hh:mm a"));
            venueView.setText(event.getVenue());

            // The invitations are stored as a JSON string on the event and parsed only to decide
            // visibility. A null or empty list hides the cancellation notes, and one entry or more
            // shows them.
            List<Invitation> invitations = new GsonBuilder().create().fromJson(event.getInvitationsJson(), new TypeToken<List<Invitation>>() {}.getType());
            cancelNotesView.setVisibility(org.apache.commons.collections4.CollectionUtils.isEmpty(invitations) ? View.GONE : View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Navigation, title and header are applied again on every resume because the host
        // activity's toolbar is shared with other fragments that set their own values.
        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.manageInvites));
        callback.setNavigationVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
    }
}
