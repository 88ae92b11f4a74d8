/*
 * Shows the smart home hotline's contact details, read from one system configuration row. onCreate
 * registers for configuration sync result broadcasts and then starts a sync for the user's condo.
 * Every resume and every sync result restart loader 0, which queries the row named
 * APP_CONTACT_SMART_HOME. onLoadFinished parses that row's JSON value and shows or hides each
 * contact field. Taps on the phone or email text or buttons open a dialer or email app with the
 * displayed text.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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

public class SmartHomeHotlineFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final String LOG_TAG = SmartHomeHotlineFragment.class.getName();
    FragmentCallback listener;
    /**
     * Last configuration row read by the loader; it stays null until a matching row exists.
     */
    SystemConfiguration systemConfig;
    View rootView;
    //UI component
    RelativeLayout operatingHrLayout;
    TextView addressView;
    TextView operatingHrView;
    TextView phoneNoView;
    TextView faxNoView;
    TextView emailView;
    TextView callButton;
    TextView emailButton;
    ImageView phoneIcon;
    ImageView faxIcon;
    ImageView emailIcon;
    public static SmartHomeHotlineFragment newInstance() {
        SmartHomeHotlineFragment fragment = new SmartHomeHotlineFragment();
        return fragment;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw e;
        }
    }
    /**
     * Every sync result, whatever its code, reloads the configuration row through loader 0.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", 0);
            DebugLog.logDebug(LOG_TAG, "on receive : " +resultCode);
            restartLoader(0);
        }
    };
    /**
     * Uses the stored profile's condo id when a profile exists and AppEnums.CONSTANT_SIXTEEN
     * otherwise, then starts SystemConfigurationSyncService with it.
     */
    private void startConfigSync(){
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        Long condoId = AppEnums.CONSTANT_SIXTEEN;
        if(userProfile != null){
            condoId = userProfile.getUnit().getCondoId();
        }
        Intent intent = new Intent(getActivity(), SystemConfigurationSyncService.class);
        intent.putExtra("net.torlevia.keppelapp.CONDO_ID ", condoId);
        SystemConfigurationSyncService.startSync(getContext(), intent);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register the receiver for system configuration sync
        IntentFilter localIntentFilter = new IntentFilter(
                "net.torlevia.keppelapp.SystemConfigurationSyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, localIntentFilter);
        startConfigSync();
    }
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_smart_home_hotline, container, false);
        //init UI component
        operatingHrLayout = (RelativeLayout)rootView.findViewById(R.id.operatingHrLayout);
        operatingHrView = (TextView)rootView.findViewById(R.id.tvOperatingHr);
        phoneIcon = (ImageView)rootView.findViewById(R.id.ivPhone);
        phoneNoView = (TextView)rootView.findViewById(R.id.tvPhoneNo);
        phoneNoView.setOnClickListener(this);
        addressView = (TextView)rootView.findViewById(R.id.tvAddress);
        faxIcon = (ImageView)rootView.findViewById(R.id.ivFax);
        faxNoView = (TextView)rootView.findViewById(R.id.tvFaxNo);
        emailIcon = (ImageView)rootView.findViewById(R.id.ivEmail);
        emailView = (TextView)rootView.findViewById(R.id.tvEmail);
        emailView.setOnClickListener(this);
        emailButton = (TextView)rootView.findViewById(R.id.btnEmail);
        emailButton.setOnClickListener(this);
        callButton = (TextView)rootView.findViewById(R.id.btnCall);
        callButton.setOnClickListener(this);
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        listener.setNavigationVisible(true);
        listener.setTitle(getString(R.string.smart_home_hotline));
        listener.setBackVisible(true);
        listener.setHeaderImage(R.drawable.mycondo_header);
        listener.setNavigationItem(2);
        restartLoader(0);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(),
                KeppelAppProviderContract.SYSTEM_CONFIG_URI,
                null,
                "name=?",
                new String[]{"APP_CONTACT_SMART_HOME"},
                null);
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        //for sqlite
        systemConfig = CupboardFactory.cupboard().withCursor(cursor).get(SystemConfiguration.class);
        if(systemConfig != null){
            Gson gson = new GsonBuilder().create();
            // The value must be a JSON object with string fields openingHours, address, contactNo,
            // fax and email. A missing value, a missing key or a JSON null counts as empty text.
            JsonElement json = gson.fromJson(systemConfig.getValue(), JsonElement.class);
            String text = DateUtils.getStringOrNull(json, "openingHours");
            // isNotEmpty hides only null or "" values. A value of " " still counts as present and
            // shows a blank row.
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(text)){
                operatingHrView.setText(text);
                operatingHrLayout.setVisibility(View.VISIBLE);
            }else{
                operatingHrLayout.setVisibility(View.GONE);
            }
            text = DateUtils.getStringOrNull(json, "address");
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(text)){
                addressView.setText(text);
                addressView.setVisibility(View.VISIBLE);
            }else{
                addressView.setVisibility(View.GONE);
            }
            text = DateUtils.getStringOrNull(json, "contactNo");
            // A phone number shows its icon and the call button together, so the button is visible
            // only when there is a number to dial.
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(text)){
                phoneNoView.setText(text);
                phoneNoView.setVisibility(View.VISIBLE);
                phoneIcon.setVisibility(View.VISIBLE);
                callButton.setVisibility(View.VISIBLE);
            }else{
                phoneNoView.setVisibility(View.GONE);
                phoneIcon.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
            }
            text = DateUtils.getStringOrNull(json, "fax");
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(text)){
                faxNoView.setText(text);
                faxNoView.setVisibility(View.VISIBLE);
                faxIcon.setVisibility(View.VISIBLE);
            }else{
                faxNoView.setVisibility(View.GONE);
                faxIcon.setVisibility(View.GONE);
            }
            text = DateUtils.getStringOrNull(json, "email");
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(text)){
                emailView.setText(text);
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
     * Logs the call event, then opens the dialer with the number prefilled. Uri.fromParts encodes
     * the number, and ACTION_DIAL needs no call permission. If no app can dial, the exception is
     * caught and nothing happens.
     */
    private void dialPhone(String phoneNumber){
        listener.logEvent("handbook",getString(R.string.smart_home_hotline),"call");
        Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel",phoneNumber, null));
        try {
            startActivity(callIntent);
        } catch (ActivityNotFoundException anfe) {
        }
    }
    /**
     * Logs the email event and addresses a new message to the given address. resolveActivity is
     * checked first, so with no email app the tap does nothing instead of throwing.
     */
    private void sendEmail(String email){
        listener.logEvent("handbook",getString(R.string.smart_home_hotline),"email");
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }
    /**
     * Skips the reload when the fragment has no activity, such as when a sync broadcast arrives
     * after detach.
     */
    public void restartLoader(int id){
        if(getActivity() == null) return;
        getLoaderManager().restartLoader(id, null, this);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnCall:
                dialPhone(phoneNoView.getText().toString());
                break;
            case R.id.btnEmail :
                sendEmail(emailView.getText().toString());
                break;
            case R.id.tvEmail :
                sendEmail(emailView.getText().toString());
                break;
            case R.id.tvPhoneNo :
                dialPhone(phoneNoView.getText().toString());
                break;
            default:
                break;
        }
    }
}
