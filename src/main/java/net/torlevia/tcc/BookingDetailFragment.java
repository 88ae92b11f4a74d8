/*
 * Shows one facility booking read from the local content provider and lets the resident cancel it
 * through the API. newInstance stores the id in the arguments, onCreate reads it back into
 * bookingId, and each onResume restarts the cursor loader whose selection uses that id.
 * onLoadFinished maps the row with Cupboard and fills the text views. The yes button posts the
 * cancellation with the stored profile's condo and unit ids, and the response leads to a follow-up
 * dialog, a local broadcast for a 401, or an alert. The host activity must implement
 * FragmentCallback, which onAttach enforces and through which navigation and alerts run.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.Date;

import nl.qbusict.cupboard.CupboardFactory;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.BookingStatus;
import net.torlevia.tcc.model.Facility;
import net.torlevia.tcc.model.FacilityBooking;
import net.torlevia.tcc.model.FacilityGroup;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import net.torlevia.tcc.views.MessageDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookingDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    public static final String TAG = BookingDetailFragment.class.getName();

    /**
     * Host activity, cast in onAttach; titles, alerts and going back all go through it.
     */
    FragmentCallback callback;
    /**
     * One Retrofit service instance per fragment, created when the fragment is constructed.
     */
    APIService apiService = ApiClient.create(APIService.class);

    /**
     * Set in onCreate from the "bookingId" argument and used both as the loader's selection
     * argument and as the id in the cancel request.
     */
    Long bookingId;
    /**
     * Last row mapped by onLoadFinished; cleared when the loader resets.
     */
    FacilityBooking booking;
    TextView dateText;
    TextView facilityTypeText;
    TextView facilityText;
    TextView timeSlotText;
    TextView yesButton;
    TextView noButton;
    /**
     * At most one progress dialog is held, because showProgress dismisses any earlier one before
     * creating another.
     */
    ProgressDialog progressDialog;

    /**
     * Sends the cancel request for bookingId with the stored profile's condo id and unit id and an
     * empty JSON body. Without a stored profile nothing happens: no progress dialog, no request,
     * no message.
     */
    private void cancelBooking() {
        DateUtils.hideKeyboard(getActivity());
        final UserProfile profile = SecurePrefs.getUserProfile(getActivity());
        if (profile != null) {
            showProgress(getString(R.string.cancelling));
            DebugLog.logDebug(TAG, "booking id : " + bookingId);
            Call<JsonObject> call = apiService.cancelFacilityBooking(
                    profile.getUnit().getCondoId(),
                    profile.getUnit().getId(),
                    bookingId,
                        new JsonObject());

            // The request runs asynchronously, and both callbacks dismiss the progress dialog
            // before handling the outcome.
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // Any exception while handling the response, such as reading the error body,
                    // is caught and only printed, so the progress dialog closes without a message.
                    try {
                        dismissProgress();
                        DebugLog.logDebug(TAG, "result code: " + response.code());
                        if (response.isSuccessful()) {
                            final Gson gson = new GsonBuilder().create();

                            // On success the dialog offers two ways on: its yes button returns to
                            // the previous screen and its no button opens the invites screen.
                            final MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                                    getString(R.string.alert),
                                    getString(R.string.booking_cancellation_msg),
                                    false,
                                    getString(R.string.manage_another_booking),
                                    getString(R.string.btn_manage_invites),
                                    null);
                            dialog.setYesListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog2, int which) {
                                    // The dismiss listener is removed before dismissing; otherwise
                                    // onDismiss would also call goBack and the navigation would
                                    // run on top of the button's own.
                                    dialog.setDismissListener(null);
                                    dialog2.dismiss();
                                    callback.goBack();
                                }
                            });

                            dialog.setNoListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog2, int which) {
                                    dialog.setDismissListener(null);
                                    dialog2.dismiss();
                                    // Pops this detail screen first, then puts InvitesFragment in
                                    // the container under its class name and adds it to the back
                                    // stack so it can be popped in turn.
                                    getFragmentManager().popBackStack();
                                    FragmentTransaction tr = getFragmentManager().beginTransaction();
                                    tr.replace(R.id.container, InvitesFragment.newInstance(), InvitesFragment.class.getName());
                                    tr.addToBackStack(InvitesFragment.class.getName());
                                    tr.commit();
                                }
                            });

                            // Closing the dialog without either button still goes back through the
                            // callback.
                            dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    DebugLog.logDebug(TAG, "onDismiss");
                                    callback.goBack();
                                }
                            });
                            dialog.show(getActivity().getSupportFragmentManager(), MessageDialogFragment.class.getName());
                        } else {
                            DebugLog.logDebug(TAG, "result : " + response.errorBody().string());
                            final ApiError apiError = ErrorMapper.fromResponse(response);
                            // A 401 is not shown as an alert. A local broadcast is sent instead,
                            // with the code as the intent action, for a receiver
                            // registered for that action.
                            if( 401 == apiError.getCode() ){
                                Intent intent = new Intent();
                                intent.setAction( String.valueOf(apiError.getCode()) );
                                final LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());
                                mgr.sendBroadcast( intent );
                            } else {
                                // Errors other than 401 show the mapped message in an alert whose
                                // OK action does nothing further.
                                callback.showAlertDialog(getString(R.string.alert), apiError.getMessage(), false, getString(R.string.ok), null, new Runnable() {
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

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // A network failure only logs its message; the progress dialog closes and no
                    // alert is shown.
                    dismissProgress();
                    DebugLog.logDebug(TAG, t.getMessage());
                }
            });
        }
    }

    /**
     * Does nothing when no dialog is held; clearing the field means a repeated call from another
     * callback skips a second dismiss.
     */
    private void dismissProgress() {
        if (this.progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * bookingId must not be null, since putLong takes a primitive long; the "bookingId" key must
     * match the one read in onCreate.
     */
    public static BookingDetailFragment newInstance(Long bookingId) {
        BookingDetailFragment fragment = new BookingDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("bookingId", bookingId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns early when detached. restartLoader, unlike initLoader, discards any earlier load, so
     * the row is queried again on every resume.
     */
    private void loadBooking() {
        if (getActivity() == null) {
            return;
        }

        getLoaderManager().restartLoader(0, null, this);
    }

    private void showProgress(String msg) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the facility booking rows whose id column equals bookingId, with all columns and
        // no sort order; for bookingId 42 the selection argument is "42".
        return new CursorLoader(getActivity(), KeppelAppProviderContract.FACILITY_BOOKING_URI, null,
                "id=?", new String[]{String.valueOf(bookingId)}, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The mapped booking is dropped together with the cursor it came from.
        booking = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host does not implement FragmentCallback, naming the
            // activity in the message.
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(View v) {
        // No leaves without cancelling by popping this fragment immediately; yes starts the cancel
        // request.
        switch (v.getId()) {
            case R.id.btnNo:
                getFragmentManager().popBackStackImmediate();
                break;
            case R.id.btnYes:
                cancelBooking();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookingId = getArguments().getLong("bookingId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_facility_booking, container, false);
        dateText = (TextView) v.findViewById(R.id.tvDate);
        facilityTypeText = (TextView) v.findViewById(R.id.tvFacilityType);
        facilityText = (TextView) v.findViewById(R.id.tvFacility);
        timeSlotText = (TextView) v.findViewById(R.id.tvTimeSlot);
        yesButton = (TextView) v.findViewById(R.id.btnYes);
        yesButton.setOnClickListener(this);
        noButton = (TextView) v.findViewById(R.id.btnNo);
        noButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Host chrome is set on every resume, and the booking is then reloaded so the screen
        // reflects the stored row each time it returns to the foreground.
        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.manageBookings));
        callback.setBackVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);

        loadBooking();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Cupboard maps the cursor to a FacilityBooking. A null cursor leaves booking untouched, a
        // cursor without a row sets it to null, and in both cases the views keep their text.
        if (data != null && (booking = CupboardFactory.cupboard().withCursor(data).get(FacilityBooking.class)) != null) {
            final Gson gson = new GsonBuilder().create();
            // from and to hold epoch milliseconds; a booking from 09:00 to 10:00 shows its date as
            // day/month/two-digit year and its slot times as "09:00 AM" and "10:00 AM".
            final Date from = new Date(booking.getFrom().longValue());
            final Date to = new Date(booking.getTo().longValue());

            dateText.setText(DateUtils.formatDate(from, "dd/MM/yy"));
            // The facility is stored as JSON inside the booking row and its group as JSON inside
            // the facility; a missing group leaves the type text empty.
            Facility selectedFacility = gson.fromJson(booking.getFacilityJson(), Facility.class);
            facilityText.setText(selectedFacility.getName());

            FacilityGroup fg = gson.fromJson(selectedFacility.getFacilityGroupJson(), FacilityGroup.class);
            facilityTypeText.setText(fg != null ? fg.getName() : "");

            String fromText = DateUtils.formatDate(from, "hh:mm a");
            String toText = DateUtils.formatDate(to, "hh:mm a");

            // The slot text comes from the resource format with fromText and toText as its two
            // arguments.
            timeSlotText.setText(getString(R.string.time_slot_format, fromText, toText));

            // A cancelled booking can no longer be acted on
            if (booking.getStatus().equalsIgnoreCase(BookingStatus.CANCELLED.toString())) {
                // Both buttons are disabled, not hidden; the status comparison ignores case, so
                // "cancelled" and "CANCELLED" both match.
                yesButton.setEnabled(false);
                noButton.setEnabled(false);
            }
        }
    }
}
