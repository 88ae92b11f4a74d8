/*
 * Shows a contact screen whose operating hours, address, phone, fax and email come from one system
 * configuration row named APP_CONTACT_CFU, read from a content provider through a CursorLoader. On
 * creation it registers a local broadcast receiver and then starts a sync service for the user's
 * condo. Each time that service broadcasts a result, and on every resume, the loader restarts and
 * the views refresh from the provider. Each field's views are shown only when the row's JSON value
 * holds a non-empty string for that field. Taps on the phone or email views hand off to the dialer
 * or to a mail app.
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

import org.apache.commons.lang3.StringUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Serves as the loader callback and as the click listener for its own views, so both the loader
 * and the views call back into this instance.
 */
public class CustomerFocusUnitFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener{

    private static final String TAG = CustomerFocusUnitFragment.class.getName();
    View rootView;
    /**
     * Host activity, cast in onAttach; onResume uses it to set the title, header and navigation,
     * so it must be set before the first resume.
     */
    FragmentCallback listener;
    RelativeLayout operatingHrLayout;
    TextView operatingHrText, addressText, phoneText, faxText, emailText, callButton, emailButton;
    ImageView phoneIcon, faxIcon, emailIcon;
    /**
     * Row mapped in the last onLoadFinished; null when no row matched.
     */
    SystemConfiguration configuration;

    public static CustomerFocusUnitFragment newInstance() {
        return new CustomerFocusUnitFragment();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // A host that does not implement FragmentCallback throws here, and the catch rethrows
            // it, so attaching fails instead of leaving listener null.
            listener = (FragmentCallback) context;
        } catch (ClassCastException e) {
            throw e;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only broadcasts carrying exactly this action string reach syncResultReceiver.
        IntentFilter syncIntentFilter = new IntentFilter("net.torlevia.keppelapp.SystemConfigurationSyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncResultReceiver, syncIntentFilter);
        // The sync starts after the receiver is registered, so a quick result broadcast is not
        // missed.
        startConfigSync();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver stops firing once the fragment
        // is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncResultReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_customer_focus_unit, container, false);
        // These fields are refilled on each view creation; onLoadFinished writes into them, so it
        // depends on the view already existing.
        operatingHrLayout = (RelativeLayout)rootView.findViewById(R.id.operatingHrLayout);
        operatingHrText = (TextView)rootView.findViewById(R.id.tvOperatingHr);
        phoneIcon = (ImageView)rootView.findViewById(R.id.ivPhone);
        phoneText = (TextView)rootView.findViewById(R.id.tvPhoneNo);
        phoneText.setOnClickListener(this);
        addressText = (TextView)rootView.findViewById(R.id.tvAddress);
        faxIcon = (ImageView)rootView.findViewById(R.id.ivFax);
        faxText = (TextView)rootView.findViewById(R.id.tvFaxNo);
        emailIcon = (ImageView)rootView.findViewById(R.id.ivEmail);
        emailText = (TextView)rootView.findViewById(R.id.tvEmail);
        emailText.setOnClickListener(this);
        emailButton = (TextView)rootView.findViewById(R.id.btnEmail);
        emailButton.setOnClickListener(this);
        callButton = (TextView)rootView.findViewById(R.id.btnCall);
        callButton.setOnClickListener(this);

        return rootView;
    }

    private BroadcastReceiver syncResultReceiver = new BroadcastReceiver() {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent
         * broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to 0 when the extra is absent; the code only logs it, and the reload below
            // runs whatever the result.
            int resultCode = intent.getIntExtra("resultCode", 0);
            DebugLog.logDebug(TAG, "on receive : " + resultCode);
            // Uses loader id 0, the same id as onResume, so the new query replaces any running one
            // instead of adding a second loader.
            loadConfiguration(0);
        }
    };

    private void startConfigSync() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        // Fallback condo id, used when no user profile is stored.
        Long condoId = AppEnums.CONSTANT_SIXTEEN;
        if (userProfile != null) {
            condoId = userProfile.getUnit().getCondoId();
        }
        Intent svcIntent = new Intent(getActivity(), SystemConfigurationSyncService.class);
        svcIntent.putExtra("net.torlevia.keppelapp.CONDO_ID ", condoId);
        SystemConfigurationSyncService.startSync(getContext(), svcIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.setNavigationVisible(true);
        listener.setTitle(getString(R.string.customerFocusUnit));
        listener.setNavigationVisible(true);
        listener.setHeaderImage(R.drawable.mycondo_header);
        listener.setNavigationItem(2);
        // Reloading on every resume picks up provider changes made while the screen was hidden.
        loadConfiguration(0);
    }

    public void loadConfiguration(int loaderId) {
        if (getActivity() != null) {
            // restartLoader drops any loader with this id and starts a fresh query. The activity
            // check skips the reload when the fragment is detached, for example when a broadcast
            // arrives late.
            getLoaderManager().restartLoader(loaderId, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With the argument below, the query matches rows where name = 'APP_CONTACT_CFU'.
        String selection = "name=?";
        return new CursorLoader(getActivity(), KeppelAppProviderContract.SYSTEM_CONFIG_URI,
                null, selection, new String[]{"APP_CONTACT_CFU"}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Cupboard maps a row of the cursor into a SystemConfiguration. When no row matches, the
        // result is null and the views keep whatever they last showed.
        configuration = CupboardFactory.cupboard().withCursor(data).get(SystemConfiguration.class);

        if (configuration != null) {
            Gson gson = new GsonBuilder().create();
            // The value is read as a JSON object holding the string fields openingHours, address,
            // contactNo, fax and email. A missing key or a JSON null reads as null, which hides
            // the matching views.
            JsonElement _configValueElement = gson.fromJson(configuration.getValue(), JsonElement.class);

            //show or hide operating hours
            String operatingHr = DateUtils.getStringOrNull(_configValueElement, "openingHours");
            // isNotEmpty treats null and "" alike. For a value like
            // {"openingHours":"9am-5pm","fax":""}, the hours show and the fax views hide.
            if (StringUtils.isNotEmpty(operatingHr)) {
                operatingHrText.setText(operatingHr);
                operatingHrLayout.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the views from the layout, so a hidden field leaves no blank gap.
                operatingHrLayout.setVisibility(View.GONE);
            }

            //show or hide address
            String address = DateUtils.getStringOrNull(_configValueElement, "address");
            if (StringUtils.isNotEmpty(address)) {
                addressText.setText(address);
                addressText.setVisibility(View.VISIBLE);
            } else {
                addressText.setVisibility(View.GONE);
            }

            //show or hide contact
            String contact = DateUtils.getStringOrNull(_configValueElement, "contactNo");
            // The number text, its icon and the call button toggle together, so the call button
            // never shows without a number to dial.
            if (StringUtils.isNotEmpty(contact)) {
                phoneText.setText(contact);
                phoneText.setVisibility(View.VISIBLE);
                phoneIcon.setVisibility(View.VISIBLE);
                callButton.setVisibility(View.VISIBLE);
            } else {
                phoneText.setVisibility(View.GONE);
                phoneIcon.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
            }

            //show or hide fax
            String fax = DateUtils.getStringOrNull(_configValueElement, "fax");
            if (StringUtils.isNotEmpty(fax)) {
                faxText.setText(fax);
                faxText.setVisibility(View.VISIBLE);
                faxIcon.setVisibility(View.VISIBLE);
            } else {
                faxText.setVisibility(View.GONE);
                faxIcon.setVisibility(View.GONE);
            }

            //show or hide email
            String email = DateUtils.getStringOrNull(_configValueElement, "email");
            // Same grouping as the phone: text, icon and email button are shown or hidden as one.
            if (StringUtils.isNotEmpty(email)) {
                emailText.setText(email);
                emailText.setVisibility(View.VISIBLE);
                emailIcon.setVisibility(View.VISIBLE);
                emailButton.setVisibility(View.VISIBLE);
            } else {
                emailText.setVisibility(View.GONE);
                emailIcon.setVisibility(View.GONE);
                emailButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View v) {
        // Text views and buttons share actions, and each action reads the value currently
        // displayed, which is whatever the last load set.
        switch (v.getId()) {
            case R.id.tvEmail:
            case R.id.btnEmail:
                sendEmail(emailText.getText().toString());
                break;
            case R.id.tvPhoneNo:
            case R.id.btnCall:
                dialPhone(phoneText.getText().toString());
                break;
        }
    }

    private void dialPhone(String phoneNo) {
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        // If no dialer app exists, the exception is caught and the tap does nothing.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNo, null));
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
        }
    }

    private void sendEmail(String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // A SENDTO intent with a bare mailto: URI limits the choice to email apps, and the
        // recipient travels in EXTRA_EMAIL.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        // Starts the mail app only if one resolves, so on a device without one the tap silently
        // does nothing.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
