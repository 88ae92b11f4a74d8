/*
 * Runs a form for creating or editing an event invitation, with a date, time, venue, host details,
 * a message and an optional image, and sends it to the server as a multipart request. onAttach
 * takes the host activity as the callback, and onCreate reads the event and edit flag from the
 * arguments, listens for the facility sync result and starts the sync. onCreateView builds the
 * views and starts the cursor loaders that fill the venue spinner and, for stored events, the
 * form. Camera or gallery images go through a crop step into a local file on the event. Confirm
 * validates the form, sends the event, stores the returned event in the content provider and moves
 * to the next screen.
 */
package net.torlevia.tcc;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;


import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.Facility;
import net.torlevia.tcc.model.FacilityGroup;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.Person;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.service.FacilitySyncService;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Acts as its own loader callback for the event and facility queries, its own spinner listener for
 * the venue list, and its own click listener for the confirm, cancel, camera, gallery, view and
 * delete buttons.
 */
public class SendInvitesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemSelectedListener, View.OnClickListener{
    private static final String TAG = SendInvitesFragment.class.getName();
    /**
     * Loader ids shared by onCreateLoader and onLoadFinished, which switch on them to pick the
     * query and how its cursor is used.
     */
    private static final int VISIT_EVENT_LOADER = 1;
    private static final int FACILITY_LOADER = 2;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so a grant that
     * arrives later still launches the camera.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 902;
    APIService apiService = ApiClient.create(APIService.class);
    /**
     * Read from the "EDIT" argument; it picks the update call over the add call, the button and
     * title text, whether the event name is prefilled, and which screen follows a successful save.
     */
    boolean isEdit;
    /**
     * Set only when the event passed in already has an id; it is the selection argument for the
     * stored-event query.
     */
    Long eventId;
    /**
     * Both are filled by the calendar listener, the time picker and populateForm, but submitEvent
     * uses only the hour and minute of selectedTime and reads the day from the calendar's own
     * selection.
     */
    Date selectedDate, selectedTime;
    /**
     * Set to the same temp_image.jpg path in the files directory before each camera or gallery
     * pick; onActivityResult writes the picked or captured image into it and starts the crop from
     * it.
     */
    File tempImageFile;
    /**
     * Shows the camera-denied dialog when onRequestPermissionsResult sends it message 903.
     */
    PermissionHandler handler = new PermissionHandler(this);
    private MaterialCalendarView calendarView;
    private TextView timeView, venueLabel, confirmButton, cancelButton, galleryButton, cameraButton, viewButton, deleteButton;
    private EditText nameField, contactField, eventNameField, messageField;
    private Spinner venueSpinner;
    private ProgressDialog progressDialog;
    /**
     * Holds a blank entry at position 0, then "Home", then the facility names, so position 0
     * always means no venue chosen.
     */
    ArrayAdapter venueAdapter;
    /**
     * Rebuilt from scratch each time the facility query finishes.
     */
    List<String> facilityNames;
    /**
     * Never null after onCreate; its tempFile holds a newly cropped local image and its imagePath
     * holds an image already on the server.
     */
    Event event;
    private ImageView previewImage;
    /**
     * The host activity, cast in onAttach; alerts, dialogs, titles and navigation all go through
     * it.
     */
    FragmentCallback callback;
    /**
     * Handed to the crop builder so the crop activity returns its result to this fragment's
     * onActivityResult rather than only to the activity.
     */
    WeakReference<SendInvitesFragment> fragmentRef = new WeakReference(this);
    /**
     * Restarts the facility query when the sync result action arrives, so the spinner shows rows
     * the sync wrote; the result code is only logged and does not change what happens.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("net.torlevia.keppelapp.FacilitySyncService.RESULT")) {
                int resultCode = intent.getIntExtra("resultCode", 0);
                DebugLog.logDebug(TAG, "on receive facility : "+resultCode);
                initLoader(FACILITY_LOADER);
            }
        }
    };

    // Disables days before today in the calendar
    private static class PastDateDecorator implements com.prolificinteractive.materialcalendarview.DayViewDecorator {
        PastDateDecorator(){

        }

        @Override
        public boolean shouldDecorate(com.prolificinteractive.materialcalendarview.CalendarDay day) {
            // Compares epoch millis against midnight today, so only earlier days are disabled and
            // today stays selectable; for example a day ending at 23:59 yesterday is before
            // today's 00:00 and is greyed out.
            return day.getDate().getTime() < DateUtils.startOfDay(new Date()).getTime();
        }
        @Override
        public void decorate(com.prolificinteractive.materialcalendarview.DayViewFacade view) {
            view.setDaysDisabled(true);
        }
    }

    /**
     * Dismisses the progress dialog first so it closes on success, error or exception alike. On
     * success it parses the "entity" object, fills the flat columns the local row needs, inserts
     * it through the content provider and then navigates; on failure it maps the response to an
     * ApiError. Any exception, for example when the fragment has already detached, is printed and
     * swallowed.
     */
    private void handleCreateEventResponse(Response<JsonObject> response){
        try {
            dismissProgress();
            DebugLog.logDebug(TAG,"handleCreateEventResponse: "+response.code());
            Gson gson = new GsonBuilder().create();
            if (response.isSuccessful()) {
                Event event = gson.fromJson(response.body().getAsJsonObject("entity"), Event.class);
                // Copies the server id into the local key field so the stored row and the server
                // event share the same id.
                event.set_id(event.getId());
                // The condo unit and invitations are nested objects, so they are stored as JSON
                // strings alongside the unit id for the flat provider row.
                event.setCondoUnitJson(gson.toJson(event.getCondoUnit()));
                event.setCondoUnitId(event.getCondoUnit().getId());
                event.setInvitationsJson(gson.toJson(event.getInvitations()));

                getActivity().getContentResolver().insert(KeppelAppProviderContract.EVENT_URI,
                        CupboardFactory.cupboard().withEntity(Event.class).toContentValues(event));
                // Popping to the named entry with flag 0 removes everything above MyCondoFragment
                // but keeps that entry, so the next fragment is pushed directly on top of it.
                getFragmentManager().popBackStack(MyCondoFragment.class.getName(), 0);
                // An edited event returns to the invites list, while a new event goes on to adding
                // visitors for the id the server just assigned.
                if(isEdit){
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, InvitesFragment.newInstance(),  InvitesFragment.class.getName());
                    transaction.addToBackStack(InvitesFragment.class.getName());
                    // Uses commitAllowingStateLoss because this runs from an asynchronous network
                    // callback, which may arrive after the activity has saved its state.
                    transaction.commitAllowingStateLoss();
                }
                else {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, AddVisitorsFragment.newInstance(event.getId(), isEdit),  AddVisitorsFragment.class.getName());
                    transaction.addToBackStack(AddVisitorsFragment.class.getName());
                    transaction.commitAllowingStateLoss();
                }

            }else{
                // A 401 is sent as a local broadcast whose action is the code's string form, so
                // whichever receiver listens for that action handles the expired session.
                ApiError error = ErrorMapper.fromResponse(response);
                // A 401 is broadcast with the code as the intent action instead of being
                // shown. Every other error appears as an alert.
                if(HttpURLConnection.HTTP_UNAUTHORIZED == error.getCode()){
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction(String.valueOf(error.getCode())));
                }else{
                    callback.showAlertDialog(getString(R.string.alert), error.getMessage(), false, getString(R.string.ok), null,
                            new Runnable() {
                                @Override
                                public void run() {
                                }
                            }, null);
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Returns true only when the camera permission is already granted. Otherwise it asks for it,
     * either straight away or after an explanatory alert, and returns false so onClick does not
     * launch the camera yet; the launch then happens in onRequestPermissionsResult once the grant
     * arrives.
     */
    private boolean checkCameraPermission(){
        if ((androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)) {

            // When the platform reports that no rationale is needed, the alert is shown first and
            // its OK button makes the request; when a rationale is expected, the request is made
            // directly.
            if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

                callback.showAlertDialog(getString(R.string.alert), "You need to allow access to Camera.", false, getString(R.string.ok),
                        getString(R.string.cancel),
                        new Runnable() {
                            @Override
                            public void run() {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                            }
                        }, null);

            } else {

                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
            return false;
        }else{
           return true;
        }
    }
    /**
     * Has the camera app write the photo to images/tempfile.jpeg through a content URI, and
     * request code 901 routes the result to onActivityResult, which copies that file into
     * tempImageFile and starts the crop.
     */
    private void launchCamera(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imagePath = getImageDirectory();
        File newFile = new File(imagePath, "tempfile.jpeg");

        // FileProvider only builds the URI when this authority matches a provider declared for the
        // app, and the file has to sit under a path that provider exposes.
        Uri contentUri = FileProvider.getUriForFile(getContext(),
                "net.torlevia.tcc.imageProvider",
                newFile);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        takePictureIntent.putExtra("return-data", false);
        // The camera app gets no direct file access, so these flags let it read and write through
        // the granted content URI.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(takePictureIntent, 901);
    }

    /**
     * Lets the user pick any image; request code 900 sends the chosen URI to onActivityResult,
     * which copies it into tempImageFile.
     */
    private void launchGallery(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, 900);
    }

    /**
     * Fetches an image already stored on the server and shows it in the preview, decoded with 100
     * by 100 as the requested size. A blank path returns before any request is made. A successful
     * decode swaps the gallery and camera buttons for view and delete, the same state a fresh crop
     * produces, and the try-with-resources closes the response body.
     */
    private void loadEventImage(String path){
        try{
            DebugLog.logDebug(TAG, "event image path : "+path);
            if (org.apache.commons.lang3.StringUtils.isBlank(path)) return;
            apiService.getEventImage(path).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    DebugLog.logDebug(TAG, "loadEventImage : "+response.isSuccessful());
                    if (response.isSuccessful()) {
                        try (ResponseBody body = response.body()) {
                            BufferedInputStream fileInputStream = new BufferedInputStream(body.byteStream());
                            Bitmap bitmap = DateUtils.decodeSampledBitmap(fileInputStream, null, 100, 100);
                            DebugLog.logDebug(TAG,"bitmap "+bitmap);
                            if(bitmap != null) {
                                previewImage.setImageBitmap(bitmap);
                                galleryButton.setVisibility(View.GONE);
                                cameraButton.setVisibility(View.GONE);
                                viewButton.setVisibility(View.VISIBLE);
                                deleteButton.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A failed download is only logged, and the preview keeps its placeholder
                    // image.
                    dismissProgress();
                    DebugLog.logDebug(TAG, t.getMessage());
                }
            });
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Nothing is started without a stored user profile. The service gets the condo id and the
     * EXTPUB view format, and resultReceiver listens for its result action.
     */
    private void startFacilitySync() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        if(userProfile != null){
            Intent intent = new Intent(getActivity(), FacilitySyncService.class);
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID ", userProfile.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            FacilitySyncService.startSync(getContext(), intent);
        }
    }

    /**
     * The event may be null, in which case onCreate creates an empty one; the edit flag is always
     * stored.
     */
    public static SendInvitesFragment newInstance(Event event, boolean isEdit){
        SendInvitesFragment invite = new SendInvitesFragment();
        Bundle bundle = new Bundle();
        if(event != null) bundle.putSerializable("EVENT", event);
        bundle.putBoolean("EDIT", isEdit);
        invite.setArguments(bundle);
        return invite;
    }

    /**
     * Fills the form from an event. Its from time sets both the calendar day and the time text.
     * The event name is filled only in edit mode, falling back to the host name plus " event", so
     * host X with no name gives "X event". The venue is selected only once the spinner has
     * entries; otherwise the facility loader selects it when it finishes.
     */
    private void populateForm(Event event){
        if(event != null) {
            if(event.getFrom() != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(event.getFrom());
                selectedDate = calendar.getTime();
                selectedTime = calendar.getTime();

                calendarView.setCurrentDate(selectedDate);
                calendarView.setSelectedDate(selectedDate);
                timeView.setText(event.getFrom() == null ? "--select--" : DateUtils.formatDate(selectedTime, "hh:mm a"));
            }
            eventNameField.setText(isEdit? (org.apache.commons.lang3.StringUtils.isNotEmpty(event.getName()) ? event.getName() : event.getHostName()+" event") : "");
            if(venueSpinner.getCount() > 0 && event.getVenue() != null)
            venueSpinner.setSelection(venueAdapter.getPosition(event.getVenue()));
            nameField.setText(org.apache.commons.lang3.StringUtils.isNotEmpty(event.getHostName()) ? event.getHostName() : "");
            contactField.setText(org.apache.commons.lang3.StringUtils.isNotEmpty(event.getHostMobileNumber()) ? event.getHostMobileNumber() : "");
            messageField.setText(org.apache.commons.lang3.StringUtils.isNotEmpty(event.getMessage()) ? event.getMessage() : "");
            loadEventImage(event.getImagePath());
        }
    }

    /**
     * Prefers the server image path and opens the viewer with it as a URL extra; only when there
     * is no path does it pass the local temp file as a file URI. With neither, no activity starts.
     */
    private void viewImage(){
        Intent webIntent = new Intent(getActivity(), ImageViewActivity.class);
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(event.getImagePath())){
            webIntent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", event.getImagePath());
            startActivity(webIntent);
        }
        else if(event.getTempFile() != null) {
            webIntent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URI", Uri.fromFile(event.getTempFile()).toString());
            startActivity(webIntent);
        }
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * When a local cropped file exists only that file is cleared, leaving any server path in
     * place; otherwise the server path is cleared, so submitEvent then sends neither. Both cases
     * restore the placeholder and the gallery and camera buttons.
     */
    private void removeImage(){
        if(event.getTempFile() != null) {
            event.setTempFile(null);
            previewImage.setImageBitmap(null);
        }else {
            event.setImagePath(null);
            previewImage.setImageURI(null);
        }
        previewImage.setImageResource(R.drawable.photo_icon);
        galleryButton.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.VISIBLE);
        viewButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
    }

    /**
     * Dismisses any open dialog first so the field never loses track of one that is still showing.
     */
    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * The checks run in this order: date, time, venue, host name, contact. The first failure shows an
     * alert and stops, and fields that pass have their error cleared.
     */
    private boolean validateForm() {

        // Checks the calendar's own selection rather than selectedDate, matching the day that
        // submitEvent reads.
        if(calendarView.getSelectedDate() == null){
            callback.showAlertDialog(getString(R.string.alert),
                    getString(R.string.date_required), false,
                    getString(R.string.ok), null, null, null);
            return false;
        }
        if(selectedTime == null){
            callback.showAlertDialog(getString(R.string.alert),
                    "Please select a time.", false,
                    getString(R.string.ok), null, null, null);
            return false;
        }
        // Position 0 is the blank entry and -1 means nothing is selected, so both count as a
        // missing venue.
        if(venueSpinner.getSelectedItemPosition() <= 0){
            callback.showAlertDialog(getString(R.string.alert),
                    getString(R.string.venue_required), false,
                    getString(R.string.ok), null, null, null);
            venueLabel.requestFocus();
            venueLabel.setError(getString(R.string.venue_required));
            return false;
        }
        venueLabel.setError(null);

        if (org.apache.commons.lang3.StringUtils.isBlank(nameField.getText().toString())) {
            callback.showAlertDialog(getString(R.string.alert),
                    getString(R.string.name_required), false,
                    getString(R.string.ok), null, null, null);
            nameField.requestFocus();
            nameField.setError(getString(R.string.name_required));
            return false;
        }
        nameField.setError(null);
        if (org.apache.commons.lang3.StringUtils.isBlank(contactField.getText().toString())) {
            callback.showAlertDialog(getString(R.string.alert),
                    getString(R.string.contact_required), false,
                    getString(R.string.ok), null, null, null);
            contactField.requestFocus();
            contactField.setError(getString(R.string.contact_required));
            return false;
        }
        contactField.setError(null);

        return true;
    }

    /**
     * Joins the calendar day with the picked hour and minute; for example a selected 14 March and
     * a picked 3:30 PM give 14 March 15:30, sent as epoch millis in "from". All form text goes as
     * multipart form fields, and a local image adds the file and its checksum. Without a stored
     * profile nothing is sent and no progress is shown.
     */
    private void submitEvent(){
        try{
            String s = eventNameField.getText().toString();
            DebugLog.logDebug(TAG, s);

            Calendar cTime = Calendar.getInstance();
            cTime.setTime(selectedTime);
            Calendar cDate = Calendar.getInstance();
            cDate.setTime(calendarView.getSelectedDate().getDate());
            // Only the hour and minute are copied, because the picker's Calendar carries today's
            // date rather than the chosen day.
            cDate.set(Calendar.HOUR_OF_DAY, cTime.get(Calendar.HOUR_OF_DAY));
            cDate.set(Calendar.MINUTE, cTime.get(Calendar.MINUTE));

            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
            requestBodyBuilder.setType(MultipartBody.FORM);

            requestBodyBuilder.addFormDataPart("name", eventNameField.getText().toString());
            requestBodyBuilder.addFormDataPart("from", String.valueOf((cDate.getTime().getTime())));
            requestBodyBuilder.addFormDataPart("venue", venueSpinner.getSelectedItem().toString());
            requestBodyBuilder.addFormDataPart("message", messageField.getText().toString());
            requestBodyBuilder.addFormDataPart("hostName", nameField.getText().toString());
            requestBodyBuilder.addFormDataPart("hostMobileNumber", contactField.getText().toString());

            // In edit mode the existing image path is sent along while it is still set;
            // removeImage clears it when the user deletes that image.
            if(isEdit && org.apache.commons.lang3.StringUtils.isNotEmpty(event.getImagePath()))
                requestBodyBuilder.addFormDataPart("imagePath", event.getImagePath());

            // Reads the file once to take its MD5 and hex-encode it into a 32-character checksum,
            // then closes that stream; the file part itself is read again from the file when the
            // body is written.
            if(event.getTempFile() != null) {

                FileInputStream imageStream = new FileInputStream(event.getTempFile());
                String hashVal = new String(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(imageStream)));
                imageStream.close();

                requestBodyBuilder.addFormDataPart("uploadfile", event.getTempFile().getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), event.getTempFile()));
                requestBodyBuilder.addFormDataPart("fileName", event.getTempFile().getName());
                requestBodyBuilder.addFormDataPart("checksum", hashVal);
                requestBodyBuilder.addFormDataPart("contentType", "image/jpeg");
            }

            UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
            if (userProfile != null) {
                showProgress(getString(R.string.updating));
                Gson gson = new GsonBuilder().create();
                MultipartBody requestBody = requestBodyBuilder.build();
                // Both Calls are built, but only the one picked by isEdit is enqueued, and a
                // Retrofit Call sends nothing until it is enqueued or executed.
                Call<JsonObject> addEvent = apiService.addEvent(userProfile.getUnit().getCondoId(),
                        userProfile.getUnit().getId(), requestBody);
                Call<JsonObject> call = isEdit? apiService.updateEvent(userProfile.getUnit().getCondoId(),
                        userProfile.getUnit().getId(), event.getId(), requestBody) : addEvent;

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        handleCreateEventResponse(response);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A network failure closes the dialog and is only logged; the user gets no
                        // alert and the form stays as it was.
                        dismissProgress();
                        DebugLog.logDebug(TAG, t.getMessage());
                    }
                });
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Safe to call when no dialog is open; clearing the field lets showProgress and every response
     * path call it freely.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Creates the images directory under internal storage on first use; the camera's output file
     * and its FileProvider URI live there.
     */
    private File getImageDirectory() {
        File directory = new File(getActivity().getFilesDir(), "images");
        if (!directory.exists())
            directory.mkdir();
        return directory;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        Gson gson = new GsonBuilder().create();
        switch (id){
            case VISIT_EVENT_LOADER:
                // An empty cursor leaves the form as it is; only the first row is read.
                if(data.moveToFirst()){
                    event = CupboardFactory.cupboard().withCursor(data).get(Event.class);
                    DebugLog.logDebug(TAG, "VISIT_EVENT_LOADER : "+event);
                    if(event != null) {
                        populateForm(event);
                    }
                }
                break;
            case FACILITY_LOADER:
                DebugLog.logDebug(TAG, "FACILITY_LOADER");
                facilityNames = new ArrayList<>();
                facilityNames.add("Home");
                if(data.moveToFirst()){
                    List<Facility> facilities = CupboardFactory.cupboard().withCursor(data).list(Facility.class);
                    for(Facility facility: facilities){
                        FacilityGroup facilityGroup = gson.fromJson(facility.getFacilityGroupJson(), FacilityGroup.class);
                        // Adds the group name when it differs from the facility name, ignoring
                        // case; for example "Pool" in group "Recreation" becomes "Pool -
                        // Recreation", and "Gym" in group "gym" stays "Gym".
                        facilityNames.add(facility.getName() +((facilityGroup != null && !facilityGroup.getName().equalsIgnoreCase(facility.getName())) ?
                                " - "+facilityGroup.getName(): ""));
                    }
                }
                // Final order is blank, "Home", then facilities by name ascending, which keeps
                // position 0 meaning no selection for validation and for the venue label.
                venueAdapter.clear();
                venueAdapter.add("");
                venueAdapter.addAll(facilityNames);
                venueSpinner.setOnItemSelectedListener(this);

                if(event != null) {
                   venueSpinner.setSelection(venueAdapter.getPosition(event.getVenue()));
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
    /**
     * Uses restartLoader so each call runs a fresh query, for example after the sync broadcast;
     * returns early once the fragment is detached, because the loader needs the activity.
     */
    public void initLoader(int id) {
        if (getActivity() == null) return;
        getLoaderManager().restartLoader(id, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id){
            case VISIT_EVENT_LOADER:
                loader = new CursorLoader(getActivity(),
                        KeppelAppProviderContract.EVENT_URI, null, "id=?", new String[]{String.valueOf(eventId)}, null);
                break;
            case FACILITY_LOADER:
                loader = new CursorLoader(getActivity(), KeppelAppProviderContract.FACILITY_URI, null,
                        "active=?", new String[]{String.valueOf(1)}, "name ASC");
                break;
        }

        return loader;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logError(TAG, "onActivityResult code = "+requestCode + " result code = "+resultCode);
        if (requestCode == 901) {
            if (resultCode == -1) {
                try {
                    // The camera wrote to images/tempfile.jpeg, not to tempImageFile, so that file
                    // is created if needed and the capture is copied into it before cropping.
                    if (!tempImageFile.exists()) {
                        tempImageFile.createNewFile();
                    }
                    File newFile = new File(getImageDirectory(), "tempfile.jpeg");
                    org.apache.commons.io.FileUtils.copyFile(newFile, tempImageFile);
                    DebugLog.logDebug(TAG, "onActivityResult URI = " + tempImageFile.getPath());

                    CropImage.ActivityBuilder builder = CropImage.activity(Uri.fromFile(tempImageFile));
                    builder.setGuidelines(CropImageView.Guidelines.ON);
                    builder.setOutputCompressFormat(Bitmap.CompressFormat.JPEG);
                    builder.setOutputCompressQuality(50);
                    builder.start(getActivity(), fragmentRef.get());
                } catch (Exception e) {e.printStackTrace();
                    }
                }
            }

            if (requestCode == 900) {
                if (resultCode == -1 && data != null) {
                    try {
                        // The picked image is a content URI, so its stream is copied into the
                        // local temp file, which gives the crop step a plain file URI to work
                        // from.
                        org.apache.commons.io.FileUtils.copyInputStreamToFile(getActivity().getContentResolver().openInputStream(data.getData()), tempImageFile);
                        CropImage.ActivityBuilder builder = CropImage.activity(Uri.fromFile(tempImageFile));
                        builder.setGuidelines(CropImageView.Guidelines.ON);
                        builder.setOutputCompressFormat(Bitmap.CompressFormat.JPEG);
                        builder.setOutputCompressQuality(50);
                        builder.start(getActivity(), fragmentRef.get());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // result of the crop activity
            if(requestCode == 203){
                CropImageView.CropResult result = CropImage.getActivityResult(data);
            DebugLog.logDebug(TAG, "CROP_IMAGE_ACTIVITY_REQUEST_CODE : "+result);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                DebugLog.logDebug(TAG, "CROP_IMAGE_ACTIVITY_REQUEST_CODE : "+resultUri.toString());
                try {
                    File sourceFile = new File(resultUri.getPath());
                    // The millisecond timestamp in the name gives each crop its own file, so a
                    // later crop does not overwrite one already attached.
                    File imageFile = new File(getActivity().getFilesDir(), "invites"+new Date().getTime()+".jpeg");
                    DebugLog.logDebug(TAG, imageFile.getAbsolutePath());
                    org.apache.commons.io.FileUtils.copyFile(sourceFile, imageFile);
                    // This file is what submitEvent uploads and what viewImage and removeImage act
                    // on while no server path takes precedence.
                    event.setTempFile(imageFile);

                    previewImage.setImageURI(resultUri);
                    galleryButton.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.GONE);
                    viewButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == 204) {
                // crop failed
                Exception error = result.getError();
                DebugLog.logDebug(TAG, error.getMessage());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (FragmentCallback) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCamera:
                // Camera and gallery share one temp path, so each new pick overwrites the previous
                // uncropped image.
                tempImageFile = new File(getActivity().getFilesDir(), "temp_image.jpg");
                if (checkCameraPermission())
                    launchCamera();
                break;
            case R.id.btnCancel:
                callback.goBack();
                break;
            case R.id.btnConfirm:
                DateUtils.hideKeyboard(getActivity());
                if (validateForm()) {
                    // Any venue other than Home, ignoring case, first asks for confirmation: yes
                    // submits, no returns focus to the venue label, and the third choice opens the
                    // facility bookings screen without submitting. Home submits straight away.
                    if(!"Home".equalsIgnoreCase(venueSpinner.getSelectedItem().toString()))
                        callback.showConfirmDialog(getString(R.string.alert),
                                getString(R.string.confirm_venue), false,
                                getString(R.string.yes), getString(R.string.no),
                                getString(R.string.check_bookings), new Runnable() {
                            @Override
                            public void run() {
                                submitEvent();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                venueLabel.requestFocus();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.replace(R.id.container, FacilityBookingsFragment.newInstance(),
                                                FacilityBookingsFragment.class.getName());
                                transaction.addToBackStack(FacilityBookingsFragment.class.getName());
                                transaction.commitAllowingStateLoss();
                            }
                        });
                    else submitEvent();
                }
                break;
            case R.id.btnView:
                viewImage();
                break;
            case R.id.btnDelete:
                removeImage();
                break;
            case R.id.btnGallery:
                tempImageFile = new File(getActivity().getFilesDir(), "temp_image.jpg");
                launchGallery();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        event = (Event) getArguments().getSerializable("EVENT");
        
        if(event != null && event.getId() != null) eventId = event.getId();
        if(event == null) event = new Event();

        isEdit = getArguments().getBoolean("EDIT");
        IntentFilter filter = new IntentFilter("net.torlevia.keppelapp.FacilitySyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, filter);
        startFacilitySync();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_invites, container, false);

        calendarView = view.findViewById(R.id.cvDate);
        // Adds the decorator that disables days before today, so past dates cannot be selected.
        calendarView.addDecorator(new PastDateDecorator());
        calendarView.setCurrentDate(new Date());
        calendarView.setOnDateChangedListener(new com.prolificinteractive.materialcalendarview.OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, com.prolificinteractive.materialcalendarview.CalendarDay date, boolean selected) {
                 DebugLog.logDebug(TAG, date.toString()+" : "+selected);
                 selectedDate = date.getDate();
            }
        });
        timeView = view.findViewById(R.id.tvTime);
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View timeText) {
                // The picker opens at the current time in 12-hour mode, since the last argument
                // asks for a non-24-hour view.
                Calendar mcurrentTime = Calendar.getInstance();
                final TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // The new Calendar starts at now, so the stored time carries today's date;
                        // only its hour and minute are used later.
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, selectedHour);
                        c.set(Calendar.MINUTE, selectedMinute);
                        selectedTime = c.getTime();
                        ((TextView) timeText).setText(DateUtils.formatDate(c.getTime(), "hh:mm a"));
                    }
                }, mcurrentTime.get(Calendar.HOUR_OF_DAY), mcurrentTime.get(Calendar.MINUTE), false);
                mTimePicker.show();
            }
        });
        venueLabel = (TextView) view.findViewById(R.id.tvSelectVenue);
        venueSpinner = (Spinner) view.findViewById(R.id.spVenue);
        // Starts empty and is filled by the facility query; the listener updates the venue label
        // visibility as the selection changes.
        venueAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        venueSpinner.setAdapter(venueAdapter);
        venueSpinner.setOnItemSelectedListener(this);
        nameField = view.findViewById(R.id.etName);
        contactField = (EditText) view.findViewById(R.id.etContact);
        eventNameField = view.findViewById(R.id.etEventName);
        messageField = view.findViewById(R.id.etMsg);
        previewImage = (ImageView) view.findViewById(R.id.ivPreview);

        confirmButton = view.findViewById(R.id.btnConfirm);
        confirmButton.setText(getString(isEdit? R.string.update_invite : R.string.create_invite));
        confirmButton.setOnClickListener(this);
        cancelButton = (TextView) view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        galleryButton = (TextView) view.findViewById(R.id.btnGallery);
        galleryButton.setOnClickListener(this);
        cameraButton = (TextView) view.findViewById(R.id.btnCamera);
        cameraButton.setOnClickListener(this);
        viewButton = (TextView) view.findViewById(R.id.btnView);
        viewButton.setOnClickListener(this);
        deleteButton = (TextView) view.findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);

        // The facility query always runs. An event with an id is loaded from the provider before
        // filling the form; otherwise the argument event, or the empty one from onCreate, fills it
        // at once.
        initLoader(FACILITY_LOADER);
        if(event != null && event.getId() != null)
        initLoader(VISIT_EVENT_LOADER);
        else if (event != null)
        populateForm(event);

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        // Only new invites are prefilled with the resident's name and mobile number; in edit mode
        // the event's own host details from populateForm stay.
        if(!isEdit && userProfile != null && userProfile.getResident() != null){
            Person person = userProfile.getResident().getPersonDetails();
            if(person != null) {
                String name = person.getFullName();
                String contact = person.getMobileNumber().getNumberWithCountryCode();
                nameField.setText(org.apache.commons.lang3.StringUtils.isNotEmpty(name) ? name : "");
                contactField.setText(org.apache.commons.lang3.StringUtils.isNotEmpty(contact) ? contact : "");
            }
        }
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(parent.getId() == R.id.spVenue) {
            if(position == 0){
                venueLabel.setVisibility(View.VISIBLE);
            }
            else venueLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebug(TAG, "onRequestPermissionsResult : " +requestCode);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    handler.sendEmptyMessage(903);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Holds the fragment through a weak reference so a pending message does not keep it alive, and
     * shows the dialog only while the fragment is still attached to an activity. Its retry action
     * asks for the camera again and its second action opens the app settings.
     */
    static class PermissionHandler extends Handler {
        private final WeakReference<SendInvitesFragment> fragment;
        PermissionHandler(SendInvitesFragment inviteFragment){
            fragment = new WeakReference<>(inviteFragment);
        }
        @Override
        public void handleMessage(Message msg) {
            final SendInvitesFragment fragment = this.fragment.get();
            if(fragment != null && fragment.getActivity() != null && fragment.isAdded() &&
                    msg.what == 903){
                fragment.callback.showConfirmDialog(fragment.getString(R.string.alert),
                        fragment.getString(R.string.camera_permission_deny_msg), false,
                        fragment.getString(R.string.reTry),
                        fragment.getString(R.string.open_settings), fragment.getString(R.string.sure),
                        new Runnable() {
                            @Override
                            public void run() {
                                fragment.requestPermissions(new String[]{Manifest.permission.CAMERA},
                                        REQUEST_CAMERA_PERMISSION);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                DateUtils.openAppSettings(fragment.getContext());
                            }
                        }, null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is removed in onPause, so it is registered again here. Removing first keeps
        // a single registration after onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver,
                new IntentFilter("net.torlevia.keppelapp.FacilitySyncService.RESULT"));
        callback.setNavigationVisible(true);
        callback.setTitle(getString(isEdit? R.string.editInvite :R.string.newInvites));
        callback.setNavigationVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
        callback.setNavigationItem(2);
    }
}
