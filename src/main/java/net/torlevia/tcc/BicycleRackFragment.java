/*
 * Drives one resident's bicycle-rack booking: it books a rack from a scanned QR code, opens the
 * rack over Bluetooth LE, shows a usage or charging timer, and releases the booking through the
 * REST API. A QR result goes through bookAndUnlockRack, requestLocationPermission, the scanTimeout
 * poll plus startBleScan, scanCallback, connectToDevice and onDeviceConnected, whose lock-status
 * observer updates bookingState and calls updateBookingView. Release-and-unlock follows the same
 * BLE path with the MAC taken from the booking. The steps share booking, bookingState,
 * disconnected, macAddress and one Handler. The handler is created in onCreate, the views in
 * onCreateView, and bleScanner and timerTick in onViewCreated, so a scan can only start after all
 * three.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.master.permissionhelper.PermissionHelper;

import app.bike.ble.BikeBleService;
import app.bike.ble.BikeLockStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.chooser.IssueDescriptionDialog;
import net.torlevia.tcc.model.BicycleRackBooking;
import net.torlevia.tcc.model.BicycleRackRequest;
import net.torlevia.tcc.model.SystemConfiguration;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.AppEnums;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.OnItemActionListener;
import net.torlevia.tcc.util.SecurePrefs;

import no.nordicsemi.android.ble.ConnectRequest;
import no.nordicsemi.android.ble.DisconnectRequest;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host activity must implement FragmentCallback, which onAttach checks. Create the fragment
 * through newInstance so the arguments Bundle exists, because onCreate calls getArguments()
 * without a null check. Several paths also cast getContext() to MainActivity to show alerts.
 */
public class BicycleRackFragment extends Fragment {
    View rootView;
    TextView scanQrButton, lockerHourText, lockerMinText, lockerSecText, chargingMinText, chargingSecText, chargingOkText, rackNoText;
    TextView reUnlockText, doneText, unlockEndText, problemInLockingText;
    ImageView closeReleaseImage;
    RelativeLayout releaseBookingLayout, chargingCountdownLayout;
    LinearLayout activeRackLayout, selectRackLayout;
    /**
     * Filled from the lock's status in onDeviceConnected. While it is empty, both release calls
     * leave the batteryLevel field out of the request body.
     */
    String batteryLevel = "";
    /**
     * The colon-separated address used as the BLE scan filter. onActivityResult sets it from the
     * QR code, and releaseAndUnlockRack sets it from the booked rack.
     */
    public String macAddress;
    /**
     * The host activity cast in onAttach. It is used for the title, the header image, the selected
     * navigation item and navigation visibility.
     */
    FragmentCallback fragmentCallback;
    APIService apiService = ApiClient.create(APIService.class);

    /**
     * A null booking means there is no active booking. updateActionBarTitle then shows the
     * select-rack title, and updateBookingView falls to its select-rack branch.
     */
    private BicycleRackBooking booking;
    /**
     * One dialog shared by scanning, connecting and the timeout paths. It is created in onCreate,
     * and onDeviceConnected, scanTimeout and releaseBooking dismiss it.
     */
    ProgressDialog scanProgressDialog;
    /**
     * Loaded by fetchSystemConfigs. Until it is set, callContact fetches the configs again instead
     * of dialing.
     */
    String contactNo;
    /**
     * Counts scanTimeout runs. It is reset to 0 before every new scan so each scan gets the full
     * window.
     */
    int scanAttempts = 0;
    /**
     * Holds an AppEnums.BookingStatus2 label naming the flow in progress. Branches compare labels
     * with equals, so any new state needs a label distinct from the others.
     */
    private String bookingState = AppEnums.BookingStatus2.READY_TO_BOOK.getLabel();
    /**
     * Assigned in onCreate and null before then. It is posted only after a permission grant, which
     * happens later.
     */
    private Runnable scanTimeout = null;
    /**
     * Used both for the camera permission request and for the QR scanner activity result, so the
     * two results are told apart by the callback they arrive in.
     */
    private int cameraRequestCode = 999;
    private int locationRequestCode = 1000;
    /**
     * Non-null only while a permission request is outstanding. onRequestPermissionsResult forwards
     * results to it only in that case, and each grant or deny path clears it.
     */
    private PermissionHelper permissionHelper;

    /**
     * Set in onViewCreated. connectToDevice and startBleScan use it without a null check, so
     * scanning requires the view to have been created.
     */
    private BluetoothLeScannerCompat bleScanner = null;
    public BluetoothDevice bluetoothDevice;
    /**
     * A new BikeBleService is built for every connection. disconnectDevice tolerates null here,
     * but retryConnect and stopConnecting call it directly.
     */
    private BikeBleService rackConnection;
    /**
     * Created in onCreate with the no-argument constructor, so it posts to the looper of the
     * thread running onCreate. scanTimeout, timerTick, the retry delay and the release delay all
     * run on it.
     */
    private Handler handler;
    /**
     * Set from the lock status, so true means the lock reported not locked. While it is false,
     * scanTimeout keeps polling. Each new book or release response resets it to false.
     */
    boolean disconnected = false;
    /**
     * Built in onViewCreated. Posting it before then posts null.
     */
    Runnable timerTick;
    /**
     * Set by callContact when no number is loaded yet, so the fetchSystemConfigs response dials
     * once the number arrives.
     */
    private boolean callPending = false;
    /**
     * startBleScan sets a report delay, so matches usually arrive batched in onBatchScanResults,
     * but onScanResult also connects. Either way connectToDevice stops the scan first.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Only the first batched result is used. The scan filter allows a single device
            // address, so any result is the target rack.
            super.onBatchScanResults(results);          if (results.size() > 0) {
                ScanResult result = results.get(0);
                bluetoothDevice = result.getDevice();
                connectToDevice(bluetoothDevice);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Scan failures only show a toast. The scanTimeout poll keeps running and ends the
            // attempt when its count runs out.
            Toast.makeText(getContext(), "onScanFailed with error code " + errorCode, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Each single-result callback starts a connection to the reported device.
            BluetoothDevice bleDevice = result.getDevice();
            Log.e(">>>>>", "Scan Result Found device : ${bleDevice.name}");
            // get device here for connection
            connectToDevice(bleDevice);

        }
    };

    /**
     * Stops the scan before connecting so later results cannot start a second connection. A new
     * BikeBleService is then connected with a 100000 ms timeout and 3 retries spaced 1000 ms
     * apart, and onDeviceConnected runs only when the connect request completes successfully.
     */
    private void connectToDevice(BluetoothDevice device) {
        bleScanner.stopScan(scanCallback);
        rackConnection = new BikeBleService(getContext());
        ConnectRequest connect = rackConnection.connect(device);
        connect.timeout(100000);
        connect.retry(3, 1000);
        connect.done(new SuccessCallback() {
            @Override
            public void onRequestCompleted(BluetoothDevice device) {
                onDeviceConnected();
            }
        });
        connect.enqueue();
    }

    /**
     * Stores the booking as a Serializable argument under BICYCLE_RACK. A null booking is allowed,
     * and onCreate then skips fetchCurrentBooking.
     */
    public static BicycleRackFragment newInstance(BicycleRackBooking rackBooking) {
        BicycleRackFragment fragment = new BicycleRackFragment();
        Bundle args = new Bundle();
        args.putSerializable("BICYCLE_RACK", rackBooking);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the condo's system configuration and extracts contactNo from the
     * APP_CONTACT_MGT_OFFICE entry. That entry's value is itself a JSON string with a contactNo
     * key. Any parse error, including a missing entities array, ends in the catch, which dismisses
     * the dialog without setting a number.
     */
    private void fetchSystemConfigs() {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loading_api));
        progressDialog.show();

        final UserProfile profile = SecurePrefs.getUserProfile(getContext());
        Call<JsonObject> call = null;
            // The condo id comes from the profile stored in SecurePrefs, so a user profile with a
            // unit must be saved before this runs.
            call = apiService.getSystemConfigs(profile.getUnit().getCondoId());

        final Gson gson = new GsonBuilder().create();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                DebugLog.logInfo("TCC", "result code: " + response.code() + " : " + response.body());
                try {
                    if (response.isSuccessful()) {
                        JsonObject object = response.body();
                        JsonArray entities = object.getAsJsonArray("entities");
                        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                        List<String> startingList = new ArrayList<String>();
                        boolean isContactNoFound = false;
                        // This is a do-while, so index 0 is read even when the array is empty.
                        // That throws into the catch below.
                        int counter = 0;
                        do {
                            SystemConfiguration config = gson.fromJson(entities.get(counter), SystemConfiguration.class);
                            config.set_id(config.getId());
                            // The name match ignores case. The loop stops at the first matching
                            // entry, so a later duplicate is never read.
                            if (config.getName().equalsIgnoreCase("APP_CONTACT_MGT_OFFICE")) {
                                JSONObject messageJson = new JSONObject(config.getValue());
                                contactNo = messageJson.getString("contactNo");
                                isContactNoFound = true;
                            }
                            counter++;
                        } while (counter < entities.size() && !isContactNoFound);

                        // Runs only when callContact asked for a call before the number was
                        // loaded.
                        if (callPending) {
                            callContact();
                        }
                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        // A 401 is sent as a local broadcast whose action is the status code as
                        // text ("401"), leaving session handling to whatever receiver registers
                        // for that action.
                        if (HttpsURLConnection.HTTP_UNAUTHORIZED == apiError.getCode()) {
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                                    new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            DebugLog.logDebug("TCC", "error result : " + response.code() + " " + response.errorBody().string());
                        }
                    }
                    // The dialog is dismissed on both response branches and again in the catch, so
                    // it closes however the response is handled.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugLog.logInfo("TCC", "onFailure");
                progressDialog.dismiss();
                ApiError apiError = ErrorMapper.fromThrowable(t);
                // Network failures are mapped to an ApiError only for its message.
                Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Books the scanned rack. The server gets the raw QR value, lowercased and without colons,
     * while the later scan uses the colon form stored in the macAddress field beforehand. A
     * successful response moves the flow into BOOK_AND_UNLOCK and starts the location-permission
     * step that leads to the BLE scan.
     */
    private void bookAndUnlockRack(String macAddress) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loading_api));
        progressDialog.show();
        UserProfile profile = SecurePrefs.getUserProfile(getContext());
        JsonObject object = new JsonObject();
        object.addProperty("macAddress", macAddress);
        apiService.bookAndUnlockBicycleRack(profile.getUnit().getCondoId(), object).enqueue(
                new Callback<BicycleRackRequest>() {
                    @Override
                    public void onResponse(Call<BicycleRackRequest> call, Response<BicycleRackRequest> response) {
                        try {
                            Gson dateGson = new GsonBuilder().create();
                            if (response.isSuccessful()) {
                                // A successful response with no entity leaves booking and
                                // bookingState unchanged and starts no scan. Only the title is
                                // refreshed.
                                if ((response.body() != null && response.body().getEntity() != null)) {
                                    booking = response.body().getEntity();
                                    bookingState = AppEnums.BookingStatus2.BOOK_AND_UNLOCK.getLabel();
                                    // Reset so the scanTimeout poll treats the rack as still
                                    // closed until the lock reports otherwise.
                                    disconnected = false;
                                    requestLocationPermission();
                                }
                                // With booking now set, the title switches to the my-booking text.
                                updateActionBarTitle();
                                progressDialog.dismiss();
                            } else {
                                ApiError apiError = ErrorMapper.fromResponse(response);
                                Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<BicycleRackRequest> call, Throwable t) {
                        progressDialog.dismiss();
                        ApiError apiError = ErrorMapper.fromThrowable(t);
                        Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Refreshes the booking passed in the arguments. The server list is searched for the entry
     * with the same id, and a match replaces booking and sets BICYCLE_IN_USE. If the list has
     * entries but none match, booking becomes null. If the list is empty or missing, the passed
     * booking is kept as is.
     */
    private void fetchCurrentBooking() {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loading_api));
        progressDialog.show();
        UserProfile profile = SecurePrefs.getUserProfile(getContext());
        apiService.getCurrentBicycleRack(profile.getUnit().getCondoId()).enqueue(
                new Callback<BicycleRackRequest>() {
                    @Override
                    public void onResponse(Call<BicycleRackRequest> call, Response<BicycleRackRequest> response) {
                        try {
                            Gson dateGson = new GsonBuilder().create();
                            if (response.isSuccessful()) {
                                if ((response.body() != null && response.body().getEntities() != null &&
                                        response.body().getEntities().size() > 0)) {
                                    int counter = 0;
                                    boolean isFound = false;
                                    do {
                                        BicycleRackBooking locker = response.body().getEntities().get(counter);
                                        // booking is the argument from onCreate, which only calls
                                        // this method when that argument is non-null.
                                        if (locker.getId().equals(booking.getId())) {
                                            booking = response.body().getEntities().get(counter);
                                            bookingState = AppEnums.BookingStatus2.BICYCLE_IN_USE.getLabel();
                                            isFound = true;
                                        }
                                        counter++;
                                    } while (counter < response.body().getEntities().size() && !isFound);

                                    // Clearing booking here makes updateBookingView show the
                                    // select-rack layout and the title show the select-rack text.
                                    if (!isFound) {
                                        booking = null;
                                    }
                                }
                                // The title and the view are refreshed even when the list was
                                // empty.
                                updateActionBarTitle();
                                updateBookingView();
                                progressDialog.dismiss();
                            } else {
                                ApiError apiError = ErrorMapper.fromResponse(response);
                                Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<BicycleRackRequest> call, Throwable t) {
                        progressDialog.dismiss();
                        ApiError apiError = ErrorMapper.fromThrowable(t);
                        Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Asks the server to release the booking and unlock the rack, then reconnects to the rack so
     * it can be opened. The booking id is always sent, and the battery level only once a status
     * has been read. On success the rack's MAC is turned into colon form for the scan filter.
     */
    private void releaseAndUnlockRack(final String macAddress) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loading_api));
        progressDialog.show();
        UserProfile profile = SecurePrefs.getUserProfile(getContext());
        JsonObject object = new JsonObject();
        object.addProperty("bicycleRackBookingId", booking.getId());
        if(batteryLevel!=null && !batteryLevel.equals("")) {
            object.addProperty("batteryLevel", batteryLevel);
        }
        apiService.releaseAndUnLockBicycleRack(profile.getUnit().getCondoId(), object).enqueue(
                new Callback<BicycleRackRequest>() {
                    @Override
                    public void onResponse(Call<BicycleRackRequest> call, Response<BicycleRackRequest> response) {
                        try {
                            Gson dateGson = new GsonBuilder().create();
                            if (response.isSuccessful()) {
                                String macAddress = "";
                                // Without an entity, neither the state nor macAddress changes and
                                // no scan starts.
                                if ((response.body() != null && response.body().getEntity() != null)) {
                                    bookingState = AppEnums.BookingStatus2.RELEASE_AND_UNLOCK.getLabel();
                                    booking = response.body().getEntity();
                                    disconnected = false;
                                    StringBuffer locksb = new StringBuffer();
                                    String macBuff = booking.getBicycleRack().getMacAddress();

                                    // A colon goes after every second character: "A1B2C3D4E5F6"
                                    // becomes "A1:B2:C3:D4:E5:F6:", and the trailing colon is
                                    // trimmed below. An odd length such as "ABC" gives "AB:C".
                                    for (int i = 0; i < macBuff.length(); i++) {
                                        locksb.append(macBuff.charAt(i));
                                        if (i % 2 == 1) {
                                            locksb.append(':');
                                        }
                                    }
                                    macAddress = locksb.toString();
                                    if (macAddress.endsWith(":")) {
                                        macAddress = macAddress.substring(0, macAddress.length() - 1);
                                    }
                                    // The result is stored in the fragment field, not the
                                    // same-named local or parameter, because startBleScan reads
                                    // the field through requestLocationPermission.
                                    BicycleRackFragment.this.macAddress = macAddress;
                                    requestLocationPermission();
                                }
                                updateActionBarTitle();
                                progressDialog.dismiss();
                            } else {
                                ApiError apiError = ErrorMapper.fromResponse(response);
                                Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<BicycleRackRequest> call, Throwable t) {
                        progressDialog.dismiss();
                        ApiError apiError = ErrorMapper.fromThrowable(t);
                        Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Ends the booking, sending any issue text as remarks and the battery level when known. On
     * success it disconnects BLE and, 2000 ms later, updates the UI. A release during
     * BOOK_AND_UNLOCK happens when the rack never opened, so the view resets to select-rack with
     * the rack_not_exist alert. Any other state becomes READY_TO_BOOK.
     */
    private void releaseBooking(String issue) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loading_api));
        progressDialog.show();
        UserProfile profile = SecurePrefs.getUserProfile(getContext());
        JsonObject object = new JsonObject();
        object.addProperty("bicycleRackBookingId", booking.getId());
        if (batteryLevel != null && !batteryLevel.equals("")) {
            object.addProperty("batteryLevel", batteryLevel);
        }
        if (issue != null && !issue.equals("")) {
            object.addProperty("remarks", issue);
        }
        apiService.releaseBicycleRackBooking(profile.getUnit().getCondoId(), object).enqueue(
                new Callback<BicycleRackRequest>() {
                    @Override
                    public void onResponse(Call<BicycleRackRequest> call, Response<BicycleRackRequest> response) {
                        try {
                            Gson dateGson = new GsonBuilder().create();
                            if (response.isSuccessful()) {
                                booking = response.body().getEntity();
                                disconnectDevice(); //disconnect after success booking release
                                // The UI work runs 2000 ms after the disconnect request is
                                // enqueued, on the fragment's handler.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // bookingState is still BOOK_AND_UNLOCK only when the lock
                                        // never reported open after booking. onDeviceConnected
                                        // would otherwise have moved it to BICYCLE_IN_USE.
                                        if (bookingState.equals(AppEnums.BookingStatus2.BOOK_AND_UNLOCK.getLabel())) {
                                            if (timerTick != null) {
                                                // Stops the usage timer chain so it cannot re-show
                                                // booking fields after the reset.
                                                handler.removeCallbacks(timerTick);
                                            }
                                            chargingCountdownLayout.setVisibility(View.GONE);
                                            selectRackLayout.setVisibility(View.VISIBLE);
                                            fragmentCallback.setNavigationVisible(true);
                                            activeRackLayout.setVisibility(View.GONE);
                                            releaseBookingLayout.setVisibility(View.GONE);
                                            // Both dialogs are dismissed before the alert, and the
                                            // alert needs the host to be MainActivity.
                                            bookingState = AppEnums.BookingStatus2.READY_TO_BOOK.getLabel();
                                            scanProgressDialog.dismiss();
                                            progressDialog.dismiss();
                                            ((MainActivity) getContext()).showAlertDialog(getString(R.string.alert),
                                                    getString(R.string.rack_not_exist), false, getString(R.string.ok), null, null, null);

                                        } else {
                                            bookingState = AppEnums.BookingStatus2.READY_TO_BOOK.getLabel();
                                            // If the lock had reported open, the done button is
                                            // offered. Otherwise the view follows the status of
                                            // the booking returned by the server.
                                            if (disconnected) {
                                                releaseBookingLayout.setVisibility(View.GONE);
                                                selectRackLayout.setVisibility(View.GONE);
                                                reUnlockText.setVisibility(View.GONE);
                                                chargingCountdownLayout.setVisibility(View.GONE);
                                                fragmentCallback.setNavigationVisible(true);
                                                activeRackLayout.setVisibility(View.VISIBLE);
                                                doneText.setVisibility(View.VISIBLE);
                                                reUnlockText.setVisibility(View.GONE);
                                            } else {
                                                updateBookingView();
                                            }
                                            scanProgressDialog.dismiss();
                                            progressDialog.dismiss();
                                        }
                                    }
                                }, 2000);

                            } else {
                                ApiError apiError = ErrorMapper.fromResponse(response);
                                // Server-side release errors are shown as an alert rather than a
                                // toast, and the booking stays as it was.
                                progressDialog.dismiss();
                                ((MainActivity) getContext()).showAlertDialog(getString(R.string.error),
                                        apiError.getMessage(), false, getString(R.string.ok), null, null, null);

                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Call<BicycleRackRequest> call, Throwable t) {
                        progressDialog.dismiss();
                        ApiError apiError = ErrorMapper.fromThrowable(t);
                        ((MainActivity) getContext()).showAlertDialog(getString(R.string.error),
                                apiError.getMessage(), false, getString(R.string.ok), null, null, null);

                    }
                });
    }

    /**
     * Stops any scan still running on the same callback so restarts never stack, then scans for
     * just one address. setLegacy(false) also admits extended advertisements. The 1000 ms report
     * delay batches results into onBatchScanResults. The address filter needs the colon-separated
     * form, which is why callers build macAddress that way.
     */
    private void startBleScan(String macAddress) {
        bleScanner.stopScan(scanCallback);
        Log.e(">>>>>", "Scan Mac Address " + macAddress);
        ScanSettings.Builder sb = new ScanSettings.Builder();
        sb.setLegacy(false);
        sb.setScanMode(2);
        sb.setReportDelay(1000);
        sb.setUseHardwareBatchingIfSupported(true);
        ScanSettings builder = sb.build();
        // The dialog stays up from scan start until the lock opens, a release completes, or
        // scanTimeout gives up.
        scanProgressDialog.setMessage("Connecting Bicycle Rack ");
        scanProgressDialog.show();
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        scanFilterBuilder.setDeviceAddress(macAddress);
        scanFilters.add(scanFilterBuilder.build());
        bleScanner.startScan(scanFilters, builder, scanCallback);
    }

    /**
     * Requests fine location, which the BLE scan depends on. When it is granted, the attempt
     * counter resets and the scanTimeout chain restarts: removeCallbacks first, so only one chain
     * runs. The scan then starts on the macAddress field. The same sequence is repeated in
     * onActivityResult and onRequestPermissionsResult.
     */
    public void requestLocationPermission() {
        String[] perms = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        this.permissionHelper = new PermissionHelper(this, perms, locationRequestCode);
        this.permissionHelper.request(new PermissionHelper.PermissionCallback() {
            @Override
            public void onIndividualPermissionGranted(String[] permissionName) {
                // A partial grant only clears the helper and does not start scanning.
                permissionHelper = null;
            }

            @Override
            public void onPermissionGranted() {
                permissionHelper = null;
                scanAttempts = 0;
                handler.removeCallbacks(scanTimeout);
                handler.post(scanTimeout);
                startBleScan(macAddress);
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(getContext(), "Please turn on location for bluetooth scanning", Toast.LENGTH_LONG).show();
                DebugLog.logDebug("BicycleRackFragment", "onPermissionDenied() called");
                permissionHelper = null;
            }

            @Override
            public void onPermissionDeniedBySystem() {
                DebugLog.logDebug("BicycleRackFragment", "onPermissionDeniedBySystem() called");
                Toast.makeText(getContext(), "Please turn on location for bluetooth scanning", Toast.LENGTH_LONG).show();
                DebugLog.logDebug("BicycleRackFragment", "onPermissionDenied() called");
                permissionHelper = null;
            }
        });
    }

    /**
     * Requests the camera and, once it is granted, opens QRSCannerActivity with cameraRequestCode
     * so the result comes back through onActivityResult.
     */
    public void requestCameraPermission() {
        String[] perms = new String[]{"android.permission.CAMERA"};
        this.permissionHelper = new PermissionHelper(this, perms, cameraRequestCode);
        this.permissionHelper.request(new PermissionHelper.PermissionCallback() {
            @Override
            public void onIndividualPermissionGranted(String[] permissionName) {
                permissionHelper = null;
            }

            @Override
            public void onPermissionGranted() {
                permissionHelper = null;
                Intent intent = new Intent(getContext(), QRSCannerActivity.class);
                startActivityForResult(intent, cameraRequestCode);
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(getContext(), "Please turn on  camera permission to scan QR.", Toast.LENGTH_LONG).show();
                DebugLog.logDebug("BicycleRackFragment", "onPermissionDenied() called");
                permissionHelper = null;
            }

            @Override
            public void onPermissionDeniedBySystem() {
                DebugLog.logDebug("BicycleRackFragment", "onPermissionDeniedBySystem() called");
                Toast.makeText(getContext(), "Please turn on  camera permission to scan QR .", Toast.LENGTH_LONG).show();
                DebugLog.logDebug("BicycleRackFragment", "onPermissionDenied() called");
                permissionHelper = null;
            }
        });
    }

    /**
     * Does nothing until a connection has been created. The disconnect is queued on the BLE
     * service, and its completion is only logged.
     */
    public void disconnectDevice() {
        if (rackConnection != null) {
            DisconnectRequest action = rackConnection.disconnect();
            action.done(new SuccessCallback() {
                @Override
                public void onRequestCompleted(BluetoothDevice device) {
                    Log.e(">>>>>>", "Disconnected");
                }
            });
            action.enqueue();
        }
    }

    /**
     * Posts on the handler field, replacing any pending tick, so only one tick chain runs and
     * handler.removeCallbacks(timerTick) cancels it.
     */
    public void scheduleTimerTick() {
        // Called from onDeviceConnected when the rack opens, and from timerTick itself while the
        // lock release flag is false.
        handler.removeCallbacks(timerTick);
        handler.postDelayed(timerTick, 1000);
    }

    /**
     * Opens the dialer with the office number through ACTION_DIAL, which does not place the call.
     * Without a number it sets callPending and fetches the configs, whose response calls back
     * here. callPending is cleared first so a successful dial leaves no pending request.
     */
    public void callContact() {
        callPending = false;
        if(contactNo!=null) {
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setData(Uri.parse("tel:" + contactNo));
            startActivity(i);
        }else{
            callPending = true;
            fetchSystemConfigs();
        }
    }

    /**
     * Queries the lock status again on the current connection, which must already exist.
     */
    public void retryConnect() {
        rackConnection.queryStatus();
    }

    /**
     * Picks one of three layouts from booking.getStatus(): BOOKED shows the active rack and
     * restarts the timer, RELEASED shows the done button, and any other status or a null booking
     * shows rack selection. It runs on the UI thread. An exception, such as getActivity()
     * returning null after detach, is swallowed and the view stays as it was.
     */
    public void updateBookingView() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (booking != null && booking.getStatus().equals("BOOKED")) {
                        selectRackLayout.setVisibility(View.GONE);
                        activeRackLayout.setVisibility(View.VISIBLE);
                        if (booking != null && booking.getBicycleRack() != null) {
                            rackNoText.setText(booking.getBicycleRack().getRackNo());
                        }
                        // Removing before posting keeps a single timer chain, so repeated view
                        // updates never double the tick rate.
                        handler.removeCallbacks(timerTick);
                        handler.post(timerTick);

                        // lockRelease false means the bicycle is in use, so re-unlock is offered.
                        // true means the rack was opened for release, so the release layout shows
                        // and navigation is hidden.
                        if (!booking.isLockRelease()) {
                            doneText.setVisibility(View.GONE);
                            reUnlockText.setVisibility(View.VISIBLE);
                            fragmentCallback.setNavigationVisible(true);
                        } else {
                            fragmentCallback.setNavigationVisible(false);
                            releaseBookingLayout.setVisibility(View.VISIBLE);
                            reUnlockText.setVisibility(View.GONE);
                        }
                    } else if (booking != null && booking.getStatus().equals("RELEASED")) {
                        releaseBookingLayout.setVisibility(View.GONE);
                        doneText.setVisibility(View.VISIBLE);
                        reUnlockText.setVisibility(View.GONE);
                        problemInLockingText.setVisibility(View.GONE);
                        fragmentCallback.setNavigationVisible(true);
                        chargingCountdownLayout.setVisibility(View.GONE);
                        activeRackLayout.setVisibility(View.VISIBLE);
                    } else {
                        fragmentCallback.setNavigationVisible(true);
                        chargingCountdownLayout.setVisibility(View.GONE);
                        selectRackLayout.setVisibility(View.VISIBLE);
                        activeRackLayout.setVisibility(View.GONE);
                        releaseBookingLayout.setVisibility(View.GONE);
                        doneText.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {

        }
    }




    /**
     * Runs once the BLE connection is up. It calls stopConnecting, which sends openLock, then
     * observes the lock status for the view's lifetime. An unlocked report disconnects and
     * advances the flow. A still-locked report sends openLock again and re-queries after 2000 ms,
     * repeating until the lock opens or scanTimeout gives up.
     */
    public void onDeviceConnected() {
        stopConnecting();
        scanProgressDialog.setMessage("Connected Bicycle Rack ");

        rackConnection.queryStatus().observe(getViewLifecycleOwner(), new Observer<BikeLockStatus>() {
            @Override
            public void onChanged(BikeLockStatus status) {
                // Kept so the next release call can send the battery level.
                batteryLevel = status.getBattery() ;
                // The scanTimeout poll reads this flag, so setting it true ends the poll on its
                // next run.
                disconnected = !status.isLocked();
                if (disconnected) {
                    disconnectDevice();
                    scanProgressDialog.dismiss();
                    // In book-and-unlock, an open rack starts the usage timer and the bicycle is
                    // in use. In release-and-unlock, marking lockRelease makes updateBookingView
                    // show the release layout and hide navigation.
                    if (bookingState.equals(AppEnums.BookingStatus2.BOOK_AND_UNLOCK.getLabel())) {
                        scheduleTimerTick();
                        bookingState = AppEnums.BookingStatus2.BICYCLE_IN_USE.getLabel();
                    } else if (bookingState.equals(AppEnums.BookingStatus2.RELEASE_AND_UNLOCK.getLabel())) {
                        booking.setLockRelease(true);
                    }
                    updateBookingView();
                } else {
                    // The lock is still closed, so the open command is sent again before the
                    // delayed status query.
                    stopConnecting();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryConnect();
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * The title depends only on whether a booking is held, not on bookingState.
     */
    public void updateActionBarTitle() {
        if (booking != null) {
            fragmentCallback.setTitle(getString(R.string.my_booking));
        } else {
            fragmentCallback.setTitle(getString(R.string.select_rack_));
        }
    }

    /**
     * Sends the open command to the rack over the current connection, which must be non-null.
     */
    public void stopConnecting() {
        rackConnection.openLock();
    }

    /**
     * Handles the QR scanner result and the location settings result. The QR text is split into
     * pairs joined by colons for the scan filter, while the server gets the raw text lowercased.
     * Any other request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logInfo("BicycleRackFragment", "onActivityResult code = " + requestCode + " result code = " + resultCode);

        if (requestCode == cameraRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String macId = data.getStringExtra("QR_RESULT");
                char[] charArray = macId.toCharArray();
                StringBuffer sb = new StringBuffer();
                int counter = 0;
                // A colon follows every second character: "a1b2c3d4e5f6" becomes
                // "a1:b2:c3:d4:e5:f6:", and the trailing colon is removed below. The case of the
                // QR text is kept in this form.
                for (int i = 0; i < charArray.length; i++) {
                    sb.append(charArray[i]);
                    counter++;
                    if (counter % 2 == 0) {
                        sb.append(':');
                    }
                }
                String macAddress = sb.toString();
                if (macAddress.endsWith(":")) {
                    macAddress = macAddress.substring(0, macAddress.length() - 1);
                }
                this.macAddress = macAddress;
                bookAndUnlockRack(macId.toString().toLowerCase());
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == locationRequestCode) {
            // A successful result restarts the scan exactly as a permission grant does.
            if (resultCode == Activity.RESULT_OK) {
                scanAttempts = 0;
                permissionHelper = null;
                handler.removeCallbacks(scanTimeout);
                handler.post(scanTimeout);
                startBleScan(macAddress);
            }
        }
    }

    /**
     * Fails fast with a ClassCastException naming the activity if the host does not implement
     * FragmentCallback.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            fragmentCallback = (FragmentCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentCallback");
        }
    }

    /**
     * Loads the argument booking and refreshes it, creates the handler, preloads the contact
     * number and builds the scan dialog and the timeout poll. The handler is created after
     * fetchCurrentBooking is called, but the response arrives asynchronously, after this method
     * has returned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments().getSerializable("BICYCLE_RACK") != null) {
            booking = (BicycleRackBooking) getArguments().getSerializable("BICYCLE_RACK");
            fetchCurrentBooking();
        }
        handler = new Handler();
        fetchSystemConfigs();
        scanProgressDialog = new ProgressDialog(getContext());
        scanProgressDialog.setMessage(getString(R.string.scanning_device));

        // Polls once a second until the lock reports open or the attempts run out
        scanTimeout = new Runnable() {
            @Override
            public void run() {
                // Once the lock has reported open, the chain ends without rescheduling.
                if (!disconnected) {
                    // Starting from 0, the run that finds scanAttempts at 29 fails this check. The
                    // first run is posted with no delay, so the 30th run, about 29 seconds in,
                    // gives up.
                    if (scanAttempts+1 < 30) {
                        scanAttempts++;
                        handler.postDelayed(scanTimeout, 1000);
                    } else {
                        // When the poll gives up, the connection is dropped and the dialog closed
                        // before the state decides what follows.
                        disconnectDevice();
                        scanProgressDialog.dismiss();
                        // A fresh booking whose rack never opened is released with no remarks, and
                        // releaseBooking then shows the rack_not_exist alert.
                        if (bookingState.equals(AppEnums.BookingStatus2.BOOK_AND_UNLOCK.getLabel())) {
                            scanAttempts = 0;
                            releaseBooking("");
                        } else {
                            // In other flows the rack could not be opened for release. The alert
                            // offers a problem action that collects an issue text and releases
                            // with it as remarks, and the problem-in-locking link is shown as
                            // well.
                            updateBookingView();
                            ((MainActivity) getContext()).showAlertDialog(getString(R.string.error),
                                    getString(R.string.rack_timeout), false, getString(R.string.ok), getString(R.string.problem_returning), null, new Runnable() {
                                        @Override
                                        public void run() {
                                            new IssueDescriptionDialog(getContext(), new OnItemActionListener() {
                                                @Override
                                                public void onItemAction(String action, int position, Object object) {
                                                    DateUtils.hideKeyboard(getActivity());
                                                    releaseBooking(action);
                                                }
                                            }).show();
                                        }
                                    });
                            problemInLockingText.setVisibility(View.VISIBLE);
                        }

                    }
                }
            }
        };
    }

    /**
     * Inflates the layout and binds every view field used elsewhere. Listeners are attached later
     * in onViewCreated, once these fields are set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bicycle_rack, container, false);
        scanQrButton = (TextView) rootView.findViewById(R.id.btnScanQRCode);
        lockerHourText = (TextView) rootView.findViewById(R.id.txtLockerTimerHr);
        Volley.newRequestQueue(getContext()).stop();
        lockerMinText = (TextView) rootView.findViewById(R.id.txtLockerTimerMin);
        lockerSecText = (TextView) rootView.findViewById(R.id.txtLockerTimerSec);
        chargingMinText = (TextView) rootView.findViewById(R.id.txtChargingTimerMin);
        chargingSecText = (TextView) rootView.findViewById(R.id.txtChargingTimerSec);
        problemInLockingText = (TextView) rootView.findViewById(R.id.txtProblemInLocking);
        chargingOkText = (TextView) rootView.findViewById(R.id.txtChargingOk);
        rackNoText = (TextView) rootView.findViewById(R.id.txtRackNo);
        reUnlockText = (TextView) rootView.findViewById(R.id.txtReUnlockRack);
        activeRackLayout = (LinearLayout) rootView.findViewById(R.id.activeBicycleRackLayout);
        doneText = (TextView) rootView.findViewById(R.id.txtDone);
        unlockEndText = (TextView) rootView.findViewById(R.id.txtUnlockLockerEndBooking);
        releaseBookingLayout = (RelativeLayout) rootView.findViewById(R.id.releaseBicycleRackBookingLayout);
        closeReleaseImage = (ImageView) rootView.findViewById(R.id.imgCloseReleseBooking);
        chargingCountdownLayout = (RelativeLayout) rootView.findViewById(R.id.chargingCountDownTimerLayout);
        selectRackLayout = (LinearLayout) rootView.findViewById(R.id.selectBicycleRackLayout);
        return rootView;
    }

    /**
     * Handles raw permission results for both request codes. Permission counts as granted only if
     * every result is granted, and an empty results array counts as denied. On denial the app
     * settings screen opens. The helper gets the result afterwards only if still set, and both
     * grant paths clear it first, so the scanner or the scan starts only once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebug("BicycleRackFragment", "onRequestPermissionsResult : " + requestCode);
        if (requestCode == cameraRequestCode) {
            boolean isAllGranted = false;
            for (int res : grantResults) {
                isAllGranted = res == PackageManager.PERMISSION_GRANTED;
                if (!isAllGranted) {
                    break;
                }
            }
            if (isAllGranted) {
                this.permissionHelper = null;
                // The scanner activity starts here directly because the helper was just cleared
                // and will not start it.
                startActivityForResult(new Intent(getContext(), QRSCannerActivity.class), cameraRequestCode);
            } else {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    DateUtils.openAppSettings(activity);
                    Toast.makeText(getContext(), "Please turn on location for bluetooth scanning", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == locationRequestCode) {
            boolean isAllGranted = false;
            for (int res : grantResults) {
                isAllGranted = res == PackageManager.PERMISSION_GRANTED;
                if (!isAllGranted) {
                    break;
                }
            }
            if (isAllGranted) {
                scanAttempts = 0;
                this.permissionHelper = null;
                // Same restart sequence as the helper's grant callback: reset the attempts,
                // replace any pending poll, then scan.
                handler.removeCallbacks(scanTimeout);
                handler.post(scanTimeout);
                startBleScan(macAddress);
            } else {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    DateUtils.openAppSettings(activity);
                    Toast.makeText(getContext(), "Please turn on location for bluetooth scanning", Toast.LENGTH_LONG).show();
                }

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (this.permissionHelper != null) {
            this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Refreshes the host chrome each time the fragment resumes: navigation visible, title from the
     * booking, header image and navigation item 2. It also turns Bluetooth on when the default
     * adapter reports it off.
     */
    @Override
    public void onResume() {
        super.onResume();
        fragmentCallback.setNavigationVisible(true);
        updateActionBarTitle();
        fragmentCallback.setNavigationVisible(true);
        fragmentCallback.setHeaderImage(R.drawable.mycondo_header);
        fragmentCallback.setNavigationItem(2);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
    }

    /**
     * Stops any scan and clears every pending handler post, including the poll, the timer and
     * delayed retries or releases, so none of them runs after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (bleScanner != null) {
            bleScanner.stopScan(scanCallback);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Gets the BLE scanner, attaches the click handlers and builds timerTick. Everything posted to
     * the handler that uses views depends on this having run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bleScanner = BluetoothLeScannerCompat.getScanner();
        closeReleaseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the release panel drops the BLE link and redraws from the current
                // booking before hiding the panel.
                disconnectDevice();
                updateBookingView();
                releaseBookingLayout.setVisibility(View.GONE);
            }
        });

        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stored rack number and the booking, resets to READY_TO_BOOK, turns
                // the Bluetooth adapter off and leaves the screen.
                AppPreferences.setValue(getContext(), "RACKNO_", "");
                Log.e(">>>>13", AppPreferences.getValue(getContext(),"RACKNO_")+", "+booking.getBicycleRack().getId());
                booking = null;
                bookingState = AppEnums.BookingStatus2.READY_TO_BOOK.getLabel();
                updateBookingView();
                BluetoothAdapter.getDefaultAdapter().disable();
                getActivity().onBackPressed();
            }
        });


        // The empty listener makes the layout clickable, so taps on it are consumed and do not
        // reach the views behind it.
        releaseBookingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        chargingOkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores this rack's id under RACKNO_, which makes timerTick take its plain
                // countdown branch instead of showing the charging countdown for this rack.
                disconnectDevice();
                AppPreferences.setValue(getContext(), "RACKNO_", booking.getBicycleRack().getId()+"");
                Log.e(">>>>14", AppPreferences.getValue(getContext(),"RACKNO_"));
                reUnlockText.setVisibility(View.VISIBLE);
                doneText.setVisibility(View.GONE);
                chargingCountdownLayout.setVisibility(View.GONE);
            }
        });

        unlockEndText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Releases the booking without remarks.
                releaseBooking("");
            }
        });

        problemInLockingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text entered in the issue dialog is sent as the release remarks.
                new IssueDescriptionDialog(getContext(), new OnItemActionListener() {
                    @Override
                    public void onItemAction(String action, int position, Object object) {
                        DateUtils.hideKeyboard(getActivity());
                        releaseBooking(action);

                    }
                }).show();
            }
        });
        reUnlockText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops any existing BLE link before the release-and-unlock flow opens a new one.
                disconnectDevice();
                releaseAndUnlockRack("");
            }
        });


        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops any existing BLE link before a new QR scan can start a booking.
                disconnectDevice();
                requestCameraPermission();
            }
        });

        // Compares booking.getFrom(), an epoch time in milliseconds, with now. If the start has
        // passed, it shows elapsed hh:mm:ss: 3725 s shows 01:02:05. If the start is ahead, it
        // counts down to it, showing the charging countdown unless RACKNO_ holds this rack's id.
        // The tick reschedules itself while lockRelease is false.
        timerTick = new Runnable() {
            public void run() {
                try {
                    if (booking != null && booking.getFrom() != null) {
                        long seconds;
                        Calendar cal = Calendar.getInstance();
                        // Integer division truncates toward zero, so a start up to 999 ms in the
                        // future already counts as 0 elapsed.
                        seconds = (cal.getTimeInMillis() - booking.getFrom()) / 1000;
                        if (seconds >= 0) {
                            // Once the start has passed, the stored rack number is cleared, so a
                            // later countdown would show the charging layout again.
                            AppPreferences.setValue(getContext(), "RACKNO_", "");
                            Log.e(">>>>12", AppPreferences.getValue(getContext(), "RACKNO_"));
                            long hours = seconds / 3600;
                            long remainder = seconds % 3600;
                            long minutes = remainder / 60;
                            seconds = (remainder % 60);

                            lockerHourText.setText(String.format("%02d", hours));
                            lockerMinText.setText(String.format("%02d", minutes));
                            lockerSecText.setText(String.format("%02d", seconds));
                            chargingCountdownLayout.setVisibility(View.GONE);
                            doneText.setVisibility(View.GONE);
                            reUnlockText.setVisibility(View.VISIBLE);
                        }else{
                            Log.e(">>>>11", AppPreferences.getValue(getContext(),"RACKNO_")+", "+booking.getBicycleRack().getId());
                            if (booking.getBicycleRack()!=null && !AppPreferences.getValue(getContext(), "RACKNO_").equals(""+booking.getBicycleRack().getId())) {
                                fragmentCallback.setNavigationVisible(true);
                                chargingCountdownLayout.setVisibility(View.VISIBLE);
                                cal = Calendar.getInstance();
                                // Seconds left until the start. 125 s gives 02:05. Minutes are not
                                // wrapped at 60, so 4000 s shows 66:40, with hours fixed at 00.
                                seconds = (booking.getFrom() - cal.getTimeInMillis() )/1000;

                                if (seconds >= 0) {
                                    long minutes = seconds / 60;
                                    seconds = (seconds % 60);

                                    chargingMinText.setText(String.format("%02d", minutes));
                                    chargingSecText.setText(String.format("%02d", seconds));
                                    lockerHourText.setText(String.format("%02d", 0));
                                    lockerMinText.setText(String.format("%02d", minutes));
                                    lockerSecText.setText(String.format("%02d", seconds));

                                }
                            } else {
                                // This branch counts down only in the locker fields and keeps the
                                // charging layout hidden.
                                cal = Calendar.getInstance();
                                seconds = (booking.getFrom() - cal.getTimeInMillis() )/1000;
                                if (seconds >= 0) {
                                    long minutes = seconds / 60;
                                    seconds = (seconds % 60);
                                    lockerHourText.setText(String.format("%02d", 0));
                                    lockerMinText.setText(String.format("%02d", minutes));
                                    lockerSecText.setText(String.format("%02d", seconds));
                                }
                                activeRackLayout.setVisibility(View.VISIBLE);
                                doneText.setVisibility(View.GONE);
                                reUnlockText.setVisibility(View.VISIBLE);
                                chargingCountdownLayout.setVisibility(View.GONE);
                            }
                        }

                        // Once the lock release flag is set, the chain stops. An exception thrown
                        // before this point also ends it until a later post restarts it.
                        if (!booking.isLockRelease()) {
                            scheduleTimerTick();
                        }
                    }

                } catch (Exception e) {
                    // Errors in a tick are logged and not rethrown, so the handler keeps running
                    // other posts.
                    DebugLog.logErrorException("BicycleRackFragment", "Error in timer", e);
                }
            }
        };
    }
}
