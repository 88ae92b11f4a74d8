/*
 * Drives the condo home screen: it binds the layout, hides resident sections for principal-role
 * users, and opens other screens by replacing the activity's container fragment and adding that
 * step to the back stack. On view creation it fetches the condo's available smart devices, fills
 * two spinners and a grid of facility-booking locks, and caches the raw device list in
 * preferences. Unlock taps pass through a SmartThings and tenant gate in onClick, then go either
 * to the host activity for NOKE locks or to unlockDevice's REST call. The host must implement
 * FragmentCallback; the lifecycle methods use it to show and reset the title, navigation and
 * bottom sheet.
 */
package net.torlevia.tcc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.DeviceDTO;
import net.torlevia.tcc.model.DeviceInfo;
import net.torlevia.tcc.model.DevicesInfo;
import net.torlevia.tcc.model.FacilityBookingDeviceInfo;
import net.torlevia.tcc.model.SmartDeviceDTO;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.model.ViewFormat;
import net.torlevia.tcc.service.FacilitySyncService;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MyCondoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyCondoFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Holder for the views filled by MyCondoFragment$SedonaView_ViewBinding; the annotations list
     * the same ids that the binding class looks up.
     */
    class SedonaView {
        @BindView(R.id.tvHomeService)
        TextView tvHomeService;
        @BindView(R.id.tvGolf)
        TextView tvGolfService;
        @BindView(R.id.Limousine)
        TextView Limousine;
        @BindView(R.id.cbTerms)
        CheckBox mCheckTerms;
        @BindView(R.id.sedona_value)
        TextView sedona_view;

        @BindView(R.id.tvAccept)
        TextView mAcceptView;

        @BindView(R.id.upperLayout)
        LinearLayout upperLayout;

        @BindView(R.id.lowerLayout)
        LinearLayout lowerLayout;

        @BindView(R.id.sedona_value_service)
        TextView sedona_value_service;

        @BindView(R.id.signUpLayout)
        LinearLayout signUpLayout;

        @BindView(R.id.termsAndCondition)
        TextView termsAndCondition;

        @BindView(R.id.notForPrincipal)
        LinearLayout notForPrincipal;
    }

    /**
     * Resident-only sections; onCreateView hides or shows these three together, based on the
     * user's roles.
     */
    @BindView(R.id.myCommonAreaLayout)
    RelativeLayout myCommonAreaLayout;

    @BindView(R.id.myVisitorsBoardLayout)
    RelativeLayout myVisitorsLayout;

    @BindView(R.id.myFacilitiesLayout)
    RelativeLayout myFacilitiesLayout;

    @BindView(R.id.tvManageInvites)
    TextView tvManageInvites;

    /**
     * Starts a background facility sync for the user's condo and asks for the EXTPUB view format.
     * With no stored profile nothing is started; onCreate calls this only for tenants.
     */
    private void syncFacilities() {

        UserProfile user = SecurePrefs.getUserProfile(getActivity());

        if (user != null) {
            Intent intent = new Intent(getActivity(), FacilitySyncService.class);
            intent.putExtra("net.torlevia.keppelapp.CONDO_ID ", user.getUnit().getCondoId());
            intent.putExtra("net.torlevia.keppelapp.VIEW_FORMAT", ViewFormat.EXTPUB.toString());
            FacilitySyncService.startSync(getContext(), intent);

        }

    }


    @BindView(R.id.tvSendInvites)
    TextView tvSendInvites;
    @BindView(R.id.tvToggleCommonAreaSection)
    TextView tvToggleCommonAreaSection;

    /**
     * Spinners backed by commonAreaAdapter and inBlockAdapter; the selected item of each is the
     * DeviceInfo unlocked by the matching unlock button.
     */
    @BindView(R.id.spCommonAccess)
    Spinner spCommonAccess;

    @BindView(R.id.commonAccessContentLayout)
    LinearLayout commonAccessContentLayout;

    @BindView(R.id.commonAccessLayout)
    RelativeLayout commonAccessLayout;

    @BindView(R.id.tvUnlockCommonAccessArea)
    TextView tvUnlockCommonAccessArea;

    @BindView(R.id.tvToggleLockInBlock)
    TextView tvToggleLockInBlock;

    @BindView(R.id.tvUnlockInBlock)
    TextView tvUnlockInBlock;

    @BindView(R.id.spLocksInBlock)
    Spinner spLocksInBlock;

    @BindView(R.id.imgLockCommonArea)
    ImageView imgLockCommonArea;

    @BindView(R.id.imgLockInBlock)
    ImageView imgLockInBlock;

    @BindView(R.id.blockLockContentLayout)
    LinearLayout blockLockContentLayout;

    @BindView(R.id.blockLockLayout)
    RelativeLayout blockLockLayout;

    @BindView(R.id.tvTitleBlockLock)
    TextView tvTitleBlockLock;

    @BindView(R.id.tvAppManual)
    TextView tvAppManual;


    @BindView(R.id.tvDepositBalance)
    TextView tvDepositBalance;

    @BindView(R.id.tvHotline)
    TextView tvHotline;

    @BindView(R.id.tvManageBookings)
    TextView tvManageBookings;

    @BindView(R.id.tv24HrHotline)
    TextView tv24HrHotline;


    @BindView(R.id.tvManageBicycleRack)
    TextView tvManageBicycleRack;

    @BindView(R.id.tvOffice)
    TextView tvOffice;

    @BindView(R.id.tvBookFacilities)
    TextView tvBookFacilities;

    @BindView(R.id.tvUsefulInfo)
    TextView tvUsefulInfo;

    @BindView(R.id.tvGuardHouse)
    TextView tvGuardHouse;


    public static final String TAG = MyCondoFragment.class.getName();
    /**
     * Host activity, cast in onAttach; every lifecycle method below calls it, so it must be set
     * before onCreate runs.
     */
    FragmentCallback fragmentCallback;

    /**
     * Starts true and onResume sets it true again; onPause resets the host's chrome only while it
     * is true.
     */
    boolean resumed = true;


    /**
     * Request code matched in onActivityResult, which only logs the result for it.
     */
    private static final int REQUEST_CODE_VIEW_PACKAGE_DETAIL = 904;


    /**
     * Opens the feedback list. The fragment is a FeedbackListFragment, but both its tag and its
     * back-stack name are FeedBackFragment's class name, so a lookup by tag or a pop by name must
     * use that name.
     */
    @OnClick
    void seeFeedBackList() {
        // Each navigation method here follows the same steps: replace whatever is in
        // R.id.container, record the transaction on the back stack, commit. Without
        // addToBackStack, Back would leave the screen instead of returning here.
        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, FeedbackListFragment.newInstance(null, false),
                FeedBackFragment.class.getName());

        ft.addToBackStack(FeedBackFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the feedback form; replace removes this fragment's view, so onDestroyView runs, and
     * the back-stack entry lets Back restore it.
     */
    @OnClick
    void sendFeedBack() {
        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, FeedBackFragment.newInstance(null, false),
                FeedBackFragment.class.getName());

        ft.addToBackStack(FeedBackFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the invite form with no preset arguments.
     */
    @OnClick
    void setTvSendInvites() {
        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, SendInvitesFragment.newInstance(null, false),
                SendInvitesFragment.class.getName());

        ft.addToBackStack(SendInvitesFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the user's facility bookings list under its own class name as tag and back-stack name.
     */
    @OnClick
    void sentManageBooking() {
        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, FacilityBookingsFragment.newInstance(),
                FacilityBookingsFragment.class.getName());

        ft.addToBackStack(FacilityBookingsFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the management office screen.
     */
    @OnClick
    void sentManageOffice() {
        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, ManagementOfficeFragment.newInstance(),
                ManagementOfficeFragment.class.getName());

        ft.addToBackStack(ManagementOfficeFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the invites list; its tag and its back-stack name are both InvitesFragment's class
     * name.
     */
    @OnClick
    void sentManageInvites() {
        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, InvitesFragment.newInstance(),
                InvitesFragment.class.getName());

        ft.addToBackStack(InvitesFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the facility booking screen.
     */
    @OnClick
    void sentBookingFacilities() {
        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, BookFacilityFragment.newInstance(),
                BookFacilityFragment.class.getName());

        ft.addToBackStack(BookFacilityFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the visitors screen.
     */
    @OnClick
    void sentVisistor() {
        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, VisitorsFragment.newInstance(),
                VisitorsFragment.class.getName());

        ft.addToBackStack(VisitorsFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the concierge screen.
     */
    @OnClick
    void sentCongerige() {
        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, ConciergeFragment.newInstance(),
                ConciergeFragment.class.getName());

        ft.addToBackStack(ConciergeFragment.class.getName());
        ft.commit();
    }

    /**
     * REST client built when the fragment object is constructed; loadAvailableDevices and
     * unlockDevice both use it.
     */
    APIService apiService = ApiClient.create(APIService.class);

    /**
     * Device lists from the last successful load; refreshDeviceLists copies the common-area and
     * in-block lists into the spinner adapters. They stay null until the first response arrives.
     */
    private List<DeviceInfo> commonAreaDevices;
    /**
     * Holds only NOKE-vendor devices of a facility booking; rebuilt inside the device response
     * handler.
     */
    private List<DeviceInfo> facilityDevices;
    private List<DeviceInfo> inBlockDevices;

    /**
     * Created empty in onCreateView before the device request starts, so they exist when the
     * response handler calls refreshDeviceLists.
     */
    private ArrayAdapter commonAreaAdapter;
    private ArrayAdapter inBlockAdapter;

    @BindView(R.id.devicesInFacilityBookingLayout)
    LinearLayout devicesInFacilityBookingLayout;

    /**
     * Inflates one row with two cells and fills each from a device; a null device leaves its cell
     * blank and not clickable. Tapping a cell unlocks that device: NOKE locks go to the host
     * activity's startNokeUnlock, any other vendor goes to unlockDevice. getContext() is cast to
     * MainActivity, so the host must be one. With a null container, as the caller passes, the row
     * root's layout parameters from the XML are not applied.
     */
    public View createDeviceRow(ViewGroup container, final DeviceInfo device, final DeviceInfo device2) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_common_acess_area, container, false);
        TextView tv1 = v.findViewById(R.id.tvView1);
        TextView tv2 = v.findViewById(R.id.tvView2);

        if (device != null) {
            tv1.setText(device.getName());
            tv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The vendor is compared exactly, so a vendor string in another case takes the
                    // REST path.
                    if(device.getVendor().equals("NOKE")) {
                        ((MainActivity) getContext()).startNokeUnlock(device);
                    }
                    else {
                        unlockDevice(device);
                    }
                }
            });
        }

        if (device2 != null) {
            tv2.setText(device2.getName());
            tv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(device2.getVendor().equals("NOKE")) {
                        ((MainActivity) getContext()).startNokeUnlock(device2);
                    }
                    else {
                        unlockDevice(device2);
                    }
                }
            });
        }

        return v;
    }

    /**
     * Page-indicator state read by onPageSelected; dotViews needs at least dotCount entries and an
     * entry for every page position.
     */
    int dotCount;
    ImageView[] dotViews;


    /**
     * Fetches the devices available to the user's condo and shows a progress dialog until the
     * callback finishes. Every path through both callbacks dismisses the dialog, including an
     * exception thrown while handling the response. A stored user profile with a unit is required,
     * since the condo id comes from it.
     */
    private void loadAvailableDevices() {

        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loading_api));
        progressDialog.show();
        final UserProfile userProfile = SecurePrefs.getUserProfile(getContext());


        JsonObject body = new JsonObject();

        // Retrofit runs the request off the main thread and, on Android, delivers both callbacks
        // on the main thread, so the views can be touched there.
        Call<DeviceDTO> getAvailableDevices = apiService.getAvailableDevices(userProfile.getUnit().getCondoId());
        getAvailableDevices.enqueue(new Callback<DeviceDTO>() {
            @Override
            public void onResponse(Call<DeviceDTO> call, Response<DeviceDTO> response) {
                try {
                    Gson gson = new GsonBuilder().create();
                    if (response.isSuccessful()) {
                        // On success the entity holds three lists: facility bookings with their
                        // smart devices, common-area devices and in-block devices.
                        DevicesInfo body = response.body().getEntity();

                        // An empty or missing booking list leaves the facility grid as it was;
                        // bookings without a facility or without smart devices are skipped.
                        if (body.getFacilityBookingList() != null && body.getFacilityBookingList().size() > 0) {
                            for (int i = 0; i < body.getFacilityBookingList().size(); i++) {
                                FacilityBookingDeviceInfo bookingDevices = body.getFacilityBookingList().get(i);
                                if (bookingDevices != null && bookingDevices.getFacility() != null && bookingDevices.getFacility().getSmartDevices() != null && bookingDevices.getFacility().getSmartDevices().size() > 0) {
                                    // A new list is made for each booking that has smart devices,
                                    // and the layout is cleared before its rows are added. After
                                    // the loop the grid therefore shows only the NOKE devices of
                                    // the last such booking, and a booking whose devices are all
                                    // non-NOKE still empties the grid.
                                    facilityDevices = new ArrayList<>();
                                    for (int j = 0; j < bookingDevices.getFacility().getSmartDevices().size(); j++) {
                                        // Only NOKE devices reach the grid; devices of other
                                        // vendors in the facility are left out.
                                        if(bookingDevices.getFacility().getSmartDevices().get(j).getVendor().equals("NOKE")) {
                                            facilityDevices.add(bookingDevices.getFacility().getSmartDevices().get(j));
                                        }
                                    }

                                    devicesInFacilityBookingLayout.removeAllViews();

                                    // Two devices per row; the last row may hold a single one
                                    for(int j = 0; j < facilityDevices.size(); ) {
                                        // Example with five devices: at j=0 it pairs devices 0 and
                                        // 1, at j=2 it pairs 2 and 3, at j=4 there is no index 5
                                        // so device 4 gets a row alone, and j becomes 5, which
                                        // ends the loop.
                                        if((j+1) < facilityDevices.size()) {
                                            devicesInFacilityBookingLayout.addView(createDeviceRow(null, facilityDevices.get(j), facilityDevices.get(j + 1)));
                                            j = j + 2;
                                        }
                                        else {
                                            devicesInFacilityBookingLayout.addView(createDeviceRow(null, facilityDevices.get(j), null));
                                            ++j;
                                        }
                                    }
                                }
                            }
                        }

                        // The entity is taken again from the response before the two spinner lists
                        // are read from it and stored in the fields.
                        body = response.body().getEntity();
                        commonAreaDevices = body.getCommonSmartDeviceList();
                        inBlockDevices = body.getUnitBlockSmartDeviceList();

                        // The whole entity is cached as JSON under AVAILABLE_DEVICES_LIST in app
                        // preferences, overwriting the previous load.
                        AppPreferences.setValue(getContext(), "AVAILABLE_DEVICES_LIST", gson.toJson(body).toString());
                        refreshDeviceLists();
                        progressDialog.dismiss();
                    } else {
                        // A 401 shows nothing here: a local broadcast is sent whose action is the
                        // string "401", for any receiver registered for that action.
                        if (401 == response.code()) {
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent().setAction(String.valueOf(response.code())));
                            progressDialog.dismiss();
                        } else {
                            // Other error codes are logged with the raw error body, and
                            // ErrorMapper's message is shown as a long toast.
                            DebugLog.logDebug(TAG, "error result : " + response.code() + " " + response.errorBody().string());
                            ApiError apiError = ErrorMapper.fromResponse(response);
                            Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception ex) {
                    // Any exception while handling the response is logged and ends with the dialog
                    // closed; the lists and adapters keep whatever was set before it.
                    DebugLog.logDebug(TAG, "error loading devices : " + ex);
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<DeviceDTO> call, Throwable t) {
                // Network or conversion failures close the dialog first and then toast
                // ErrorMapper's message; the toast sits inside a try, so a failure to show it, for
                // example after detach, is ignored.
                progressDialog.dismiss();
                ApiError apiError = ErrorMapper.fromThrowable(t);
                try {
                    Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }
        });

    }

    /**
     * Asks the server to unlock one non-NOKE device of the user's condo, sending a JSON body whose
     * sessionId is "-". Success only closes the progress dialog and shows no message. An error
     * response shows ErrorMapper's message as a toast, and an exception in the handler just closes
     * the dialog.
     */
    private void unlockDevice(DeviceInfo device) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loading_api));
        progressDialog.show();
        final UserProfile userProfile = SecurePrefs.getUserProfile(getContext());

        JsonObject body = new JsonObject();
        body.addProperty("sessionId", "-");

        Call<SmartDeviceDTO> openDevice = apiService.putUnlockDevice(userProfile.getUnit().getCondoId(), device.getId(), body);
        openDevice.enqueue(new Callback<SmartDeviceDTO>() {
            @Override
            public void onResponse(Call<SmartDeviceDTO> call, Response<SmartDeviceDTO> response) {
                try {
                    Gson gson = new GsonBuilder().create();
                    if (response.isSuccessful()) {
                        progressDialog.dismiss();
                    } else {
                        ApiError apiError = ErrorMapper.fromResponse(response);
                        Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<SmartDeviceDTO> call, Throwable t) {
                progressDialog.dismiss();
                ApiError apiError = ErrorMapper.fromThrowable(t);
                // This path checks for a context before the toast, since the callback can arrive
                // after the fragment is detached.
                if (getContext() != null) {
                    Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public MyCondoFragment() {
        // Required empty public constructor
    }

    /**
     * Stores showLaureate in the arguments bundle, which the framework keeps across re-creation;
     * onCreate reads it back and defaults to false.
     */
    public static MyCondoFragment newInstance(boolean showLaureate) {
        MyCondoFragment fragment = new MyCondoFragment();
        Bundle args = new Bundle();
        args.putBoolean("showLaureate", showLaureate);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Opens the useful information screen.
     */
    @OnClick
    void manageUserIno() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, UsefulInfoFragment.newInstance(), UsefulInfoFragment.class.getName());

        ft.addToBackStack(UsefulInfoFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the smart home hotline screen.
     */
    @OnClick
    void ManageHotLine() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, SmartHomeHotlineFragment.newInstance(), SmartHomeHotlineFragment.class.getName());

        ft.addToBackStack(SmartHomeHotlineFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the guard house screen.
     */
    @OnClick
    void ManageTVGuardHouse() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, GuardHouseFragment.newInstance(), GuardHouseFragment.class.getName());

        ft.addToBackStack(GuardHouseFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the FAQ page in WebViewActivity, passing the title and URL from string resources as
     * extras, with a fade transition.
     */
    @OnClick
    void manageFaq() {
        String url = getString(R.string.app_faqs_url);

        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", getString(R.string.app_faqs));
        intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", url);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * Opens the bulletin board.
     */
    @OnClick
    void manageBulletin() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, BulletinBoardFragment.newInstance(), BulletinBoardFragment.class.getName());

        ft.addToBackStack(BulletinBoardFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the customer focus unit screen.
     */
    @OnClick
    void manageCustomerFocus() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, CustomerFocusUnitFragment.newInstance(), CustomerFocusUnitFragment.class.getName());

        ft.addToBackStack(CustomerFocusUnitFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens ManageBicycleRackFragment, but records it on the back stack under
     * BicycleRackFragment's class name, while its tag is ManageBicycleRackFragment's.
     */
    @OnClick
    void processManageBicycleRack() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, ManageBicycleRackFragment.newInstance(), ManageBicycleRackFragment.class.getName());

        ft.addToBackStack(BicycleRackFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens CreditBalanceFragment2; its back-stack entry is named after CreditBalanceFragment, not
     * after its tag.
     */
    @OnClick
    void processCheckCreditBalanceHistory() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, CreditBalanceFragment2.newInstance(), CreditBalanceFragment2.class.getName());

        ft.addToBackStack(CreditBalanceFragment.class.getName());
        ft.commit();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Marks the dot at position as selected and every other dot as unselected. position indexes
     * dotViews directly, so the array needs an entry for every page.
     */
    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < dotCount; i++) {
            dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
        }

        dotViews[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Only REQUEST_CODE_VIEW_PACKAGE_DETAIL is handled, and only by logging its result code; other
     * request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_VIEW_PACKAGE_DETAIL:
                DebugLog.logDebug(TAG, "result code : " + resultCode);
                break;
        }
    }

    /**
     * Fails at attach time when the host does not implement FragmentCallback; the rethrown
     * exception names the context, so the message points at the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            fragmentCallback = (FragmentCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentCallback");
        }
    }

    /**
     * Handler that holds the fragment only weakly, so queued messages do not keep a destroyed
     * fragment in memory. A message is acted on only while the fragment is still referenced, has
     * an activity and is added; the switch has only a default case, so every message ends without
     * action.
     */
    static class WeakHandler extends Handler {
        private final WeakReference<MyCondoFragment> fragmentRef;

        WeakHandler(MyCondoFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MyCondoFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && fragment.isAdded()) {
                switch (msg.what) {

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Created with the fragment; onPause removes all of its pending callbacks and messages.
     */
    MyCondoFragment.WeakHandler handler = new MyCondoFragment.WeakHandler(this);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The same gate applies to both unlock buttons. A user with a SmartThings device must
            // have a Drareza association and a trusted device, or the host is asked to check the
            // session and nothing is unlocked. After that, only tenants may go on. Users without
            // such a device skip both checks.
            case R.id.tvUnlockCommonAccessArea: {

                // The profile is read from SecurePrefs on every tap rather than kept in a field.
                UserProfile user = SecurePrefs.getUserProfile(getContext());
                if(user.hasSmartThingsDevice()) {
                    if (!SecurePrefs.isDrarezaAssociateCheck() || user.getTrustedDevice() == null) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).checkDrarezaSession(true);
                        }
                        return;
                    }
                    else {
                        // Here the activity is cast without an instanceof check, so this branch
                        // needs a MainActivity host.
                        if(!((MainActivity) getActivity()).isTenant()) {
                            ((MainActivity) getActivity()).showAlertDialog(getString(R.string.unauthorized), getString(R.string.msg_no_permission), false, getString(R.string.ok), null, null, null);
                            return;
                        }
                    }
                }

                // The selected item is a DeviceInfo from commonAreaAdapter; it is null when the
                // list is empty, which leads to the error dialog. NOKE locks go to the host
                // activity, others to unlockDevice.
                selectedCommonAreaLock = (DeviceInfo) spCommonAccess.getSelectedItem();
                if (selectedCommonAreaLock != null) {
                    if(selectedCommonAreaLock.getVendor().equals("NOKE")) {
                        ((MainActivity) getContext()).startNokeUnlock(selectedCommonAreaLock);
                    }
                    else {
                        unlockDevice(selectedCommonAreaLock);
                    }
                } else {
                    ((MainActivity) getContext()).showAlertDialog(getString(R.string.error), "Please select the lock you want to open", false, getString(R.string.ok), null, null, null);
                }
            }
            break;

            case R.id.tvUnlockInBlock: {
                UserProfile user = SecurePrefs.getUserProfile(getContext());
                if(user.hasSmartThingsDevice()) {
                    if (!SecurePrefs.isDrarezaAssociateCheck() || user.getTrustedDevice() == null) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).checkDrarezaSession(true);
                        }
                        return;
                    }
                    else {
                        if(!((MainActivity) getActivity()).isTenant()) {
                            ((MainActivity) getActivity()).showAlertDialog(getString(R.string.unauthorized), getString(R.string.msg_no_permission), false, getString(R.string.ok), null, null, null);
                            return;
                        }
                    }
                }


                // Same selection and vendor routing as the common-area case, using the in-block
                // spinner.
                selectedInBlockLock = (DeviceInfo) spLocksInBlock.getSelectedItem();
                if (selectedInBlockLock != null) {
                    if(selectedInBlockLock.getVendor().equals("NOKE")) {
                        ((MainActivity) getContext()).startNokeUnlock(selectedInBlockLock);
                    }
                    else {
                        unlockDevice(selectedInBlockLock);
                    }
                } else {
                    ((MainActivity) getContext()).showAlertDialog(getString(R.string.error), "Please select that lock you want to open", false, getString(R.string.ok), null, null, null);
                }
            }
            break;

        }
    }

    /**
     * Last lock chosen from each spinner; set on each unlock tap and read only in that handler.
     */
    private DeviceInfo selectedCommonAreaLock;
    private DeviceInfo selectedInBlockLock;
    /**
     * Read from the arguments in onCreate; in this class it is only logged in onResume.
     */
    boolean showLaureate;

    /**
     * Opens the 24-hour hotline screen.
     */
    @OnClick
    void twentyFourHotLine() {
        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.container, HotlineFragment.newInstance(),
                HotlineFragment.class.getName());

        ft.addToBackStack(HotlineFragment.class.getName());
        ft.commit();
    }

    /**
     * Opens the user manual in WebViewActivity with an empty title and a fade transition.
     */
    @OnClick
    void setTvAppManual() {
        String url = getString(R.string.app_user_manual_url);
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE", "");
        intent.putExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL", url);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Reads showLaureate, shows the host navigation and, for tenants, starts the facility sync.
     * getArguments() must be non-null, so the fragment has to be created through newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLaureate = getArguments().getBoolean("showLaureate", false);
        fragmentCallback.setNavigationVisible(true);
        if (fragmentCallback.isTenant()) {
            syncFacilities();
        }

    }

    /**
     * Inflates and binds the layout, applies role-based visibility, sets up empty spinner adapters
     * and starts the device load. The adapters must exist before loadAvailableDevices, because its
     * callback calls refreshDeviceLists, which writes into them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_condo, container, false);
        ButterKnife.bind(this, view);


        SecurePrefs.getUserCredit(this.getContext());

        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());

        // Visibility is set on each pass, so the last role in the list decides: roles ["tenant",
        // "Principal"] hide the three sections, and ["Principal", "tenant"] shows them. The match
        // ignores case, and with no roles the layout's own visibility stays.
        for(int i=0; i < userProfile.getRoles().size(); i++) {
            if(userProfile.getRoles().get(i).toLowerCase().equals("principal")) {
                myCommonAreaLayout.setVisibility(View.GONE);
                myVisitorsLayout.setVisibility(View.GONE);
                myFacilitiesLayout.setVisibility(View.GONE);
            }
            else {
                myCommonAreaLayout.setVisibility(View.VISIBLE);
                myVisitorsLayout.setVisibility(View.VISIBLE);
                myFacilitiesLayout.setVisibility(View.VISIBLE);
            }
        }

        // Any unit with a block number gets the fixed title "MY BLOCK "; otherwise the layout's
        // text stays.
        if (userProfile != null && userProfile.getUnit() != null && userProfile.getUnit().getBlockNo() != null) {
            tvTitleBlockLock.setText("MY BLOCK ");
        }


        commonAreaAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        spCommonAccess.setAdapter(commonAreaAdapter);

        inBlockAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, new ArrayList());
        spLocksInBlock.setAdapter(inBlockAdapter);

        loadAvailableDevices();

        // The toggle views and lock images share this listener with the unlock buttons, but
        // onClick switches only on the two unlock ids, so taps on them fall through.
        tvToggleCommonAreaSection.setOnClickListener(this);
        tvToggleLockInBlock.setOnClickListener(this);

        tvUnlockCommonAccessArea.setOnClickListener(this);
        tvUnlockInBlock.setOnClickListener(this);

        imgLockCommonArea.setOnClickListener(this);
        imgLockInBlock.setOnClickListener(this);

        return view;
    }

    /**
     * Resets the host's chrome on destroy: navigation hidden, bottom sheet emptied and hidden.
     */
    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy");
        super.onDestroy();
        fragmentCallback.setNavigationVisible(false);
        fragmentCallback.showBottomSheetContent(null, null);
        fragmentCallback.setBottomSheetVisible(false, false);

    }

    /**
     * Clears navigation, title and bottom sheet content when the view goes, for example when
     * another screen replaces this one with a back-stack entry.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fragmentCallback.setNavigationVisible(false);
        fragmentCallback.setTitle(null);
        fragmentCallback.showBottomSheetContent(null, null);

    }

    /**
     * Same reset as onDestroyView; fragmentCallback still refers to the host set in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        fragmentCallback.showBottomSheetContent(null, null);
        fragmentCallback.setNavigationVisible(false);
        fragmentCallback.setTitle(null);

    }

    /**
     * Drops all pending handler messages, then hides the title, navigation and bottom sheet;
     * onResume restores navigation and title when the screen comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        DebugLog.logDebug(TAG, "onPause " + resumed);
        handler.removeCallbacksAndMessages(null);
        if (resumed) {
            fragmentCallback.setTitle(null);
            fragmentCallback.setNavigationVisible(false);
            fragmentCallback.setBottomSheetVisible(false, false);
        }
    }

    /**
     * Restores the host's chrome each time the screen returns: navigation, title, no back button,
     * header image and navigation item 2. It also reports the screen name to analytics. resumed is
     * set before super.onResume().
     */
    @Override
    public void onResume() {
        DebugLog.logDebug(TAG, "showLaureateExpandedView = " + showLaureate);
        resumed = true;
        super.onResume();
        fragmentCallback.setNavigationVisible(true);
        fragmentCallback.setTitle(getString(R.string.my_corals));
        fragmentCallback.setBackVisible(false);
        fragmentCallback.setHeaderImage(R.drawable.mycondo_header);
        fragmentCallback.setNavigationItem(2);
        TccApplication.getInstance().getAnalytics().setCurrentScreen(getActivity(),
                getString(R.string.menu_my_coral),
                getString(R.string.menu_my_coral));
    }

    /**
     * Hides navigation and clears the title when the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        fragmentCallback.setNavigationVisible(false);
        fragmentCallback.setTitle(null);

    }

    /**
     * Copies the loaded lists into the spinner adapters, replacing their previous items; a null
     * list leaves its adapter unchanged. It needs the adapters from onCreateView. The facility
     * devices go into no adapter here; their grid is built directly in the response handler.
     */
    public void refreshDeviceLists() {

        if (commonAreaDevices != null) {
            int count = commonAreaDevices.size();
            commonAreaAdapter.clear();
            commonAreaAdapter.addAll(commonAreaDevices);
        }

        int commonAreaCount = 0;

        if (facilityDevices != null) {
            commonAreaCount += facilityDevices.size();
        }

        if (inBlockDevices != null) {
            commonAreaCount += inBlockDevices.size();
            inBlockAdapter.clear();
            inBlockAdapter.addAll(inBlockDevices);
        }
    }
}
