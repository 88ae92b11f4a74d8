/*
 * Runs a fault-report form: the user picks a subject loaded from the server, attaches a photo from
 * the camera or gallery, crops it, and submits it with a location and description as a multipart
 * upload. onCreateView binds the views and starts loadSubjects, and the camera and gallery clicks
 * set tempImageFile before starting an external activity. onActivityResult copies the picture into
 * tempImageFile, hands it to the cropper, and stores the cropped copy on event. The confirm click
 * reads event, subject and the text fields, posts the form, and on success swaps the form for a
 * status panel. A camera permission denial is routed through FeedBackHandler, which offers a retry
 * or the app settings.
 */
package net.torlevia.tcc;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.Event;
import net.torlevia.tcc.model.FeedBack;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The hosting activity must implement FragmentCallback: onAttach casts it and throws otherwise,
 * and onResume, the cancel button and the permission dialogs all call through it.
 */
public class FeedBackFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = FeedBackFragment.class.getName();
    private static final int REQUEST_IMAGE_GALLERY = 900;
    private static final int REQUEST_IMAGE_CAPTURE = 901;
    private static final int REQUEST_CAMERA = 902;
    /**
     * Not a request code; it is used only as the Message.what value that FeedBackHandler switches
     * on.
     */
    private static final int CAMERA_PERMISSION_DENIED = 903;
    /**
     * The cropper is started without a request code of its own, so these two values must equal the
     * codes the cropper library uses, or onActivityResult will never match its results.
     */
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    private static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    FragmentCallback fragmentCallback;
    Spinner subjectSpinner;
    TextView subjectLabel;
    RelativeLayout submitForm;
    LinearLayout statusLayout;
    TextView cameraButton;
    TextView galleryButton;
    TextView confirmButton;
    ImageView imagePreview;
    TextView locationView;
    TextView descriptionView;
    TextView deleteButton;
    TextView cancelButton;
    TextView closeButton;

    /**
     * Filled in only when confirm is pressed, from the number of roles in userProfile.
     */
    String userRole = "";
    /**
     * Updated by the spinner listener and sent as the "subject" form part, so it stays empty until
     * an item has been selected.
     */
    String subject = "";

    /**
     * Passed to the cropper's start call as the fragment, so the crop result is delivered to this
     * fragment's onActivityResult rather than only to the activity.
     */
    WeakReference<FeedBackFragment> weakSelf = new WeakReference<>(this);
    /**
     * Set in onCreate, either from the arguments or as a new Event; it holds the cropped image
     * file that confirm uploads.
     */
    Event event;
    APIService apiService = ApiClient.create(APIService.class);
    UserProfile userProfile;
    TextView applicationLabel;
    /**
     * Assigned on each camera or gallery click and written to in onActivityResult, so it must be
     * set before either picker returns.
     */
    File tempImageFile;
    FeedBackHandler handler = new FeedBackHandler(this);


    private void loadSubjects() {

        // Needs userProfile, which onCreateView loads just before calling this method.
        long condoId = userProfile.getUnit().getCondoId();

        APIService apiService = ApiClient.create(APIService.class);

        apiService.getSubject(condoId, "FAULT_REPORT_SUBJECT").enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // The fragment may have been detached while the call ran; the adapter below needs
                // a live activity.
                if (getActivity() == null) {
                    return;
                }
                DebugLog.logError("response", response.code() + "");
                if (response.isSuccessful()) {

                    ArrayList<String> items = new ArrayList<String>();
                    DebugLog.logError("current subject", response.body().toString());
                    JsonArray events = response.body().getAsJsonArray("entities");

                    // each entity value is a quoted, comma-separated list of subjects
                    for (int i = 0; i < events.size(); i++) {
                        String subject = events.get(i).getAsJsonObject().get("value").toString();
                        // JsonElement.toString keeps the JSON quotes, so they are stripped before
                        // splitting; for example the element "A,B" prints as "A,B" with quotes,
                        // becomes A,B and yields A and B. Spaces after commas are not trimmed.
                        items.addAll(Arrays.asList(subject.replaceAll("^\"|\"$", "").split(",")));
                    }


                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
                    subjectSpinner.setAdapter(adapter);
                } else {
                    // The mapped error is not shown, and onFailure does nothing, so on any error
                    // the spinner keeps no items.
                    ErrorMapper.fromResponse(response);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }


        });
    }

    /**
     * Uses the images folder under the app's internal files directory, creating that one level if
     * needed; the camera's content URI is built on this folder, so the FileProvider's path
     * configuration has to cover it.
     */
    private File getImageDir() {
        File imageDir = new File(getActivity().getFilesDir(), "images");
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        return imageDir;
    }

    //check permission
    private boolean checkCameraPermission() {
        // Returns true only when the permission is already granted; otherwise it asks
        // asynchronously and returns false, and the camera is then started from
        // onRequestPermissionsResult.
        int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is expected, an alert is shown first and the permission is
            // requested only if the user confirms it.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

                fragmentCallback.showAlertDialog(getString(R.string.alert), "You need to allow access to Camera.", false, getString(R.string.ok), getString(R.string.cancel), new Runnable() {
                    @Override
                    public void run() {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                    }
                }, null);
                return false;
            }
            // When a rationale is expected, the permission is requested directly without the
            // alert.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return false;
        }
        return true;

    }

    //lancement appareil photo
    private void launchCamera() {

        // The camera app writes the full-size picture to images/tempfile.jpeg through a content
        // URI, so each capture overwrites the last; onActivityResult reads back the same fixed
        // name.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File file = getImageDir();
        File newfile = new File(file, "tempfile.jpeg");
        Uri outputFileUri = FileProvider.getUriForFile(
                getContext(), "net.torlevia.tcc.imageProvider",
                newfile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        intent.putExtra("return-data", false);
        // The grant flags let the camera app write to the shared URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    //lancement galery
    private void launchGallery() {
        // The picked image comes back as a content URI in the result intent and is copied in
        // onActivityResult.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_IMAGE_GALLERY);
    }

    // Fragment factory
    public static FeedBackFragment newInstance(Event event, boolean editMode) {
        // The EDIT flag is stored in the arguments, but onCreate reads only EVENT.
        FeedBackFragment myFragment = new FeedBackFragment();
        Bundle args = new Bundle();
        if (event != null)
            args.putSerializable("EVENT", event);
        args.putBoolean("EDIT", editMode);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Prefers the server image path over the local file; if neither is set, no activity is opened
     * but the fade transition is still applied. Relies on event being non-null, which onCreate
     * ensures.
     */
    private void openImage() {
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(event.getImagePath())) {
            intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", event.getImagePath());
            startActivity(intent);
        } else if (event.getTempFile() != null) {
            intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URI", Uri.fromFile(event.getTempFile()).toString());
            startActivity(intent);
        }

        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void clearImage() {
        // Clears whichever source is in use, checking the local file first, then restores the
        // placeholder and shows the picker buttons again.
        if (event.getTempFile() != null) {
            event.setTempFile(null);
            imagePreview.setImageBitmap(null);
        } else {
            event.setImagePath(null);
            imagePreview.setImageURI(null);
        }
        imagePreview.setImageResource(R.drawable.photo_icon);
        galleryButton.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        DebugLog.logError(TAG, "onActivityResult code = " + requestCode + " result code = " + resultCode);
        // The camera wrote into images/tempfile.jpeg; that picture is copied to tempImageFile and
        // cropped as a 50-quality JPEG. If anything throws, the stack trace is printed and no crop
        // starts.
        if (requestCode == REQUEST_IMAGE_CAPTURE && getActivity().RESULT_OK == resultCode) {
            try {

                if (!tempImageFile.exists())
                    tempImageFile.createNewFile();
                FileUtils.copyFile(new File(getImageDir(), "tempfile.jpeg"), tempImageFile);
                DebugLog.logDebug(TAG, "onActivityResult URI = " + tempImageFile.getPath());
                CropImage.ActivityBuilder croppedImage = CropImage.activity(Uri.fromFile(tempImageFile));
                croppedImage.setGuidelines(CropImageView.Guidelines.ON).setOutputCompressFormat(Bitmap.CompressFormat.JPEG).setOutputCompressQuality(50).start(getActivity(), weakSelf.get());
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        // The gallery image is streamed from its content URI into the same temp file and then goes
        // through the same crop settings as the camera.
        if (requestCode == REQUEST_IMAGE_GALLERY && getActivity().RESULT_OK == resultCode && data != null) {
            try {
                FileUtils.copyInputStreamToFile(getActivity().getContentResolver().openInputStream(data.getData()), tempImageFile);
                CropImage.ActivityBuilder croppedGallery = CropImage.activity(Uri.fromFile(tempImageFile));
                croppedGallery.setGuidelines(CropImageView.Guidelines.ON).setOutputCompressFormat(Bitmap.CompressFormat.JPEG).setOutputCompressQuality(50).start(getActivity(), weakSelf.get());
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before resultCode is checked, so on the error branch its
            // getError supplies the message.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            DebugLog.logDebug(TAG, "CROP_IMAGE_ACTIVITY_REQUEST_CODE : " + result);
            if (getActivity().RESULT_OK == resultCode) {


                // The cropper's output file is copied below, and the preview is shown from the
                // cropper's URI.
                Uri resultUri = result.getUri();
                DebugLog.logDebug(TAG, "CROP_IMAGE_ACTIVITY_REQUEST_CODE : " + resultUri.toString());
                try {
                    File cacheFile = new File(resultUri.getPath());
                    // The name uses the current time in milliseconds, so each crop gets a new file
                    // in the files directory instead of overwriting the last.
                    File savedFile = new File(getActivity().getFilesDir(), "invites" + new Date().getTime() + ".jpeg");
                    DebugLog.logDebug(TAG, savedFile.getAbsolutePath());
                    FileUtils.copyFile(cacheFile, savedFile);
                    // This copy is the file that the confirm click hashes and uploads.
                    event.setTempFile(savedFile);
                    imagePreview.setImageURI(resultUri);
                    galleryButton.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (resultCode == CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                DebugLog.logDebug(TAG, error.getMessage());
            }

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // getActivity is already set during onAttach, so the cast tests the host activity.
            fragmentCallback = (FragmentCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement FragmentCallback");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCamera: {
                // Both picker buttons point tempImageFile at the same temp_image.jpg before
                // launching, because onActivityResult writes into it.
                tempImageFile = new File(getActivity().getFilesDir(), "temp_image.jpg");
                if (checkCameraPermission())
                    launchCamera();
                break;
            }
            case R.id.btnGallery: {
                tempImageFile = new File(getActivity().getFilesDir(), "temp_image.jpg");
                launchGallery();
                break;
            }
            case R.id.btnConfirm: {

                // Shown before any checks and dismissed on every branch below, including the
                // missing-image case.
                final ProgressDialog pd = new ProgressDialog(getActivity());
                pd.show();
                pd.setMessage("Submitting....");
                // More than one role selects "TENANT" and anything else, including an empty list,
                // selects "PRINCIPLE"; for example two roles give TENANT and one role gives
                // PRINCIPLE.
                if (userProfile.getRoles().size() > 1) {
                    userRole = "TENANT";
                } else {
                    userRole = "PRINCIPLE";
                }

                // A cropped image is required; without it nothing is sent and the user is asked to
                // add one.
                if (event.getTempFile() != null) {
                    MultipartBody formBody;
                    MultipartBody.Builder builder = new MultipartBody.Builder();
                    builder.setType(MultipartBody.FORM);
                    builder.addFormDataPart("submittedBy", userRole);
                    builder.addFormDataPart("subject", subject);
                    builder.addFormDataPart("contactNumber","");
                    builder.addFormDataPart("blockNo", userProfile.getUnit().getBlockNo());
                    builder.addFormDataPart("unitNo", userProfile.getUnit().getUnitNo());
                    builder.addFormDataPart("condoUnitId", userProfile.getUnit().getCondoId().toString());
                    builder.addFormDataPart("location", locationView.getText().toString());
                    builder.addFormDataPart("description", descriptionView.getText().toString());

                    try {
                        FileInputStream fs = new FileInputStream(event.getTempFile());
                        // The MD5 of the file's bytes is hex-encoded in lower case, 32 characters
                        // long, and sent as the checksum part. If opening or reading fails, the
                        // stack trace is printed and the form is sent without the file, fileName,
                        // checksum and contentType parts.
                        String hash = new String(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.md5(fs)));
                        fs.close();
                        // The request body is built from the File, so the bytes are read when the
                        // request is sent, not here.
                        builder.addFormDataPart("uploadfile", event.getTempFile().getName(), RequestBody.create(MediaType.parse("image/jpeg"), event.getTempFile()));

                        builder.addFormDataPart("fileName", event.getTempFile().getName());
                        builder.addFormDataPart("checksum", hash);
                        builder.addFormDataPart("contentType", "image/jpeg");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    formBody = builder.build();

                    // The condo id is passed next to the form body, and both callbacks below
                    // dismiss the progress dialog.
                    apiService.submitReport(userProfile.getUnit().getCondoId(), formBody).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                            DebugLog.logError("response", "in code" + response.message());
                            if (response.isSuccessful()) {

                                pd.dismiss();
                                Gson gson = new Gson();

                                submitForm.setVisibility(View.GONE);
                                statusLayout.setVisibility(View.VISIBLE);

                                TypeToken<FeedBack> vetToken = new TypeToken<FeedBack>() {
                                };

                                // The "faultReport" object in the response is mapped to FeedBack
                                // through the TypeToken, and its serial number is shown on the
                                // status panel.
                                FeedBack feedBack = gson.fromJson(response.body().get("faultReport"), vetToken.getType());
                                applicationLabel.setText(String.format("Application no :%s", feedBack.getSerialNo()));
                                closeButton.setVisibility(View.VISIBLE);
                            } else {

                                pd.dismiss();
                                ApiError error = ErrorMapper.fromResponse(response);
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {

                            // On a network failure the error is only logged and the form stays
                            // open, so the user can press confirm again.
                            pd.dismiss();
                            DebugLog.logError("error", t.getMessage());
                        }


                    });
                } else {
                    pd.dismiss();
                    Toast.makeText(getContext(), "Please add the image", Toast.LENGTH_LONG).show();
                }


                break;
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments bundle that newInstance sets; an event that is missing or has no
        // id is replaced by a new Event.
        event = (Event) getArguments().getSerializable("EVENT");
        if (event == null || event.getId() == null) {
            event = new Event();
            //new event
        } else {
            //event details
            Long eventId = event.getId();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle arguments) {

        // The close button gets this fragment as its listener here, and that listener is replaced
        // further down.
        View rootView = inflater.inflate(R.layout.fragment_feed_back,
                container, false);
        cameraButton = (TextView) rootView.findViewById(R.id.btnCamera);
        galleryButton = (TextView) rootView.findViewById(R.id.btnGallery);
        imagePreview = (ImageView) rootView.findViewById(R.id.ivPreview);
        confirmButton = (TextView) rootView.findViewById(R.id.btnConfirm);
        closeButton = (TextView) rootView.findViewById(R.id.btnClose);
        cameraButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        subjectSpinner = (Spinner) rootView.findViewById(R.id.spSubject);
        subjectLabel = (TextView) rootView.findViewById(R.id.tvSelectSubject);
        submitForm = (RelativeLayout) rootView.findViewById(R.id.mSubmitForm);
        statusLayout = (LinearLayout) rootView.findViewById(R.id.mStatus);
        locationView = (TextView) rootView.findViewById(R.id.location);
        descriptionView = (TextView) rootView.findViewById(R.id.description);
        deleteButton = (TextView) rootView.findViewById(R.id.btnDelete);
        cancelButton = (TextView) rootView.findViewById(R.id.btnCancel);
        applicationLabel = (TextView) rootView.findViewById(R.id.label_for_application);

        // Must run before loadSubjects, which reads the condo id from this profile.
        userProfile = SecurePrefs.getUserProfile(getActivity());

        // Replaces the fragment-wide listener set above, so close navigates back through the
        // activity.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearImage();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentCallback.goBack();
            }
        });
        imagePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImage();
            }
        });


        // The spinner is filled asynchronously when the subject call returns.
        loadSubjects();

        subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected text is copied into the label and from there into subject, which
                // confirm sends.
                String item = subjectSpinner.getSelectedItem().toString();
                subjectLabel.setText(item);
                subject = subjectLabel.getText().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return rootView;
    }

    /**
     * {@link FeedBackHandler} shows a custom alert dialog if the user denies camera access.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        DebugLog.logDebug(TAG, "onRequestPermissionsResult : " + requestCode);
        switch (requestCode) {
            case REQUEST_CAMERA: {
                // An empty results array, which Android returns for an interrupted request, is
                // treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                    //user has allowed this permission
                } else {
                    // Posted to the handler so the dialog is shown on a later message-loop pass,
                    // and only if the fragment is still attached then.
                    handler.sendEmptyMessage(CAMERA_PERMISSION_DENIED);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume resets the host's title, header image and selected navigation item 2, so
        // these appear again after returning from the camera, gallery or cropper.
        fragmentCallback.setNavigationVisible(true);
        fragmentCallback.setTitle(" " + getString(R.string.common_area));
        fragmentCallback.setNavigationVisible(true);
        fragmentCallback.setHeaderImage(R.drawable.headerimage_smartcontrols);
        fragmentCallback.setNavigationItem(2);
    }

    /**
     * Static, and it holds the fragment only weakly, so a pending message does not keep a
     * destroyed fragment alive.
     */
    static class FeedBackHandler extends Handler {

        private final WeakReference<FeedBackFragment> fragmentRef;

        FeedBackHandler(FeedBackFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final FeedBackFragment fFragment = fragmentRef.get();
            // Messages that arrive after the fragment is detached or has lost its activity are
            // dropped.
            if (fFragment != null && fFragment.getActivity() != null && fFragment.isAdded()) {
                switch (msg.what) {

                    case CAMERA_PERMISSION_DENIED:
                        // The dialog has three buttons: retry requests the camera permission
                        // again, the second opens the app's system settings, and the third has no
                        // action.
                        fFragment.fragmentCallback.showConfirmDialog(fFragment.getString(R.string.alert), fFragment.

                                getString(R.string.camera_permission_deny_msg), false,
                                fFragment.getString(R.string.reTry),
                                fFragment.getString(R.string.open_settings),
                                fFragment.getString(R.string.sure),
                                () -> fFragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA),
                                () -> DateUtils.openAppSettings(fFragment.getContext()), null);


                        break;
                }
            }
        }

    }
}
