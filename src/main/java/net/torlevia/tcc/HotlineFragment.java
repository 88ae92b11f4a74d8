/*
 * Shows hotline contact details taken from the local system configuration row named
 * APP_CONTACT_SMART_LOCK. onCreate registers a receiver for the configuration sync result and
 * starts a sync for the user's condo; every result and every onResume restart loader 0.
 * onLoadFinished parses the row's JSON value and shows or hides the opening hours, address, phone,
 * fax and email rows. Tapping the phone or email text or its button hands the shown value to the
 * dialer or a mail app, and the host activity must implement FragmentCallback.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;


import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SystemConfiguration;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.service.SystemConfigurationSyncService;
import net.torlevia.tcc.util.AppEnums;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;

public class HotlineFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final String TAG = HotlineFragment.class.getName();
    View view;
    RelativeLayout operatingHoursLayout;
    TextView addressView;
    TextView operatingHoursView;
    TextView phoneView;
    TextView faxView;
    TextView emailView;
    TextView callButton;
    TextView emailButton;
    ImageView phoneIcon;
    ImageView faxIcon;
    ImageView emailIcon;
    FragmentCallback callback;
    /**
     * The most recently loaded configuration row, or null when the query found none.
     */
    SystemConfiguration configuration;
    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call; when no
     * app handles it the exception is caught and the tap does nothing.
     */
    private void dialNumber(String phoneNo) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNo, null));
        try {
            this.startActivity(intent);
        }
        catch (android.content.ActivityNotFoundException ex) {

        }
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code is only logged; the loader is restarted for every result.
            int resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
            DebugLog.logDebug(TAG, "on receive : " + resultCode);
            restartLoader(0);
        }
    };
    private void syncConfiguration(){
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        // Without a stored user profile the sync falls back to AppEnums.CONSTANT_SIXTEEN as the
        // condo id.
        Long condoId = userProfile != null?userProfile.getUnit().getCondoId(): AppEnums.CONSTANT_SIXTEEN;
        Intent configSyncIntent = new Intent(getActivity(), SystemConfigurationSyncService.class);
        configSyncIntent.putExtra("net.torlevia.keppelapp.CONDO_ID ", condoId);
        SystemConfigurationSyncService.startSync(getContext(), configSyncIntent);
    }
    public static HotlineFragment newInstance() {
        HotlineFragment fragment = new HotlineFragment();
        return fragment;
    }

    public HotlineFragment() {
        // Required empty public constructor
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the choice to email apps; the resolveActivity check
     * means nothing happens when none is installed.
     */
    private void sendEmail(String recipient){
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:"));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sendIntent);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id is not checked, so every id gets the same query; this file only ever uses
        // 0.
        return new CursorLoader(getActivity(), KeppelAppProviderContract.SYSTEM_CONFIG_URI,
                null, "name=?",
                new String[]{"APP_CONTACT_SMART_LOCK"},
                null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            // The same exception is rethrown, so attaching to a host without FragmentCallback
            // fails immediately.
            throw e;
        }
    }

    @Override
    public void onClick(View v) {
        // Text and button share one action each and read the number or address from the views'
        // current text, which onLoadFinished sets.
        switch(v.getId()) {
            case R.id.btnCall:
            case R.id.tvPhoneNo:
                dialNumber(phoneView.getText().toString());
                break;
            case R.id.btnEmail:
            case R.id.tvEmail:
                sendEmail(emailView.getText().toString());
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so results arriving while the fragment
        // is paused still trigger a reload.
        IntentFilter intentFilter = new IntentFilter("net.torlevia.keppelapp.SystemConfigurationSyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, intentFilter);
        syncConfiguration();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_24_hour_hotline, container, false);
        operatingHoursLayout = (RelativeLayout)view.findViewById(R.id.operatingHrLayout);
        operatingHoursView = (TextView)view.findViewById(R.id.tvOperatingHr);
        phoneIcon = (ImageView)view.findViewById(R.id.ivPhone);
        phoneView = (TextView)view.findViewById(R.id.tvPhoneNo);
        phoneView.setOnClickListener(this);

        addressView = (TextView)view.findViewById(R.id.tvAddress);
        faxIcon = (ImageView)view.findViewById(R.id.ivFax);
        faxView = (TextView)view.findViewById(R.id.tvFaxNo);
        emailIcon = (ImageView)view.findViewById(R.id.ivEmail);
        emailView = (TextView)view.findViewById(R.id.tvEmail);
        emailView.setOnClickListener(this);
        emailButton = (TextView)view.findViewById(R.id.btnEmail);
        emailButton.setOnClickListener(this);
        callButton = (TextView)view.findViewById(R.id.btnCall);
        callButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.twentyFourHrHotline));
        callback.setBackVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
        callback.setNavigationItem(2);
        restartLoader(0);
    }

    /**
     * The row value must be a JSON object with string keys openingHours, address, contactNo, fax
     * and email. A missing or null key hides its row.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        configuration = CupboardFactory.cupboard().withCursor(cursor).get(SystemConfiguration.class);
        if(configuration != null){
            Gson gson = new GsonBuilder()
                    .create();
            // The value is parsed into a generic JsonElement and each field is read by key; for
            // example a value holding only an email key shows the email row, icon and button and
            // hides the hours, address, phone and fax rows.
            JsonElement jsonElement = gson.fromJson(configuration.getValue(), JsonElement.class);
            String operatingHours = DateUtils.getStringOrNull(jsonElement, "openingHours");
            // isNotEmpty treats a missing key and an empty string alike, so either hides the row.
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(operatingHours)){
                operatingHoursView.setText(operatingHours);
                operatingHoursLayout.setVisibility(View.VISIBLE);
            }else{
                operatingHoursLayout.setVisibility(View.GONE);
            }
            String address = DateUtils.getStringOrNull(jsonElement, "address");
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(address)){
                addressView.setText(address);
                addressView.setVisibility(View.VISIBLE);
            }else{
                addressView.setVisibility(View.GONE);
            }
            String contactNo = DateUtils.getStringOrNull(jsonElement, "contactNo");
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(contactNo)){
                // The phone text, icon and call button are shown or hidden together, so the call
                // button never appears without a number.
                phoneView.setText(contactNo);
                phoneView.setVisibility(View.VISIBLE);
                phoneIcon.setVisibility(View.VISIBLE);
                callButton.setVisibility(View.VISIBLE);
            }else{
                phoneView.setVisibility(View.GONE);
                phoneIcon.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
            }
            String fax = DateUtils.getStringOrNull(jsonElement, "fax");
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(fax)){
                faxView.setText(fax);
                faxView.setVisibility(View.VISIBLE);
                faxIcon.setVisibility(View.VISIBLE);
            }else{
                faxView.setVisibility(View.GONE);
                faxIcon.setVisibility(View.GONE);
            }
            String emailText = DateUtils.getStringOrNull(jsonElement, "email");
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(emailText)){
                emailView.setText(emailText);
                emailView.setVisibility(View.VISIBLE);
                emailIcon.setVisibility(View.VISIBLE);
                emailButton.setVisibility(View.VISIBLE);
            }else{
                emailView.setVisibility(View.GONE);
                emailIcon.setVisibility(View.GONE);
                emailButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The getActivity check keeps a broadcast that arrives while detached from calling
     * getLoaderManager.
     */
    public void restartLoader(int loaderId){
        if(getActivity() != null) {
            this.getLoaderManager().restartLoader(loaderId, null, this);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, while getActivity still returns the host, balancing
        // the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    /**
     * Parsed values are copied into the views and the cursor is not kept, so there is nothing to
     * release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
