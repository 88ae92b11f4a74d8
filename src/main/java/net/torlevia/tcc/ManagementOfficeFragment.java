/*
 * Shows the management office's contact card (opening hours, address, phone, fax and email) from
 * the system-configuration row named APP_CONTACT_MGT_OFFICE. onCreate registers for the sync
 * service's result broadcast and then requests a sync for the user's condo. Every broadcast and
 * every resume restarts loader 0. When the cursor has a row, onLoadFinished parses its JSON value
 * and toggles each section's views. Phone and email taps launch the dialer or a mail app. The host
 * activity must implement FragmentCallback, which receives toolbar and navigation settings on
 * resume.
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
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import nl.qbusict.cupboard.CupboardFactory;

public class ManagementOfficeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final String TAG = ManagementOfficeFragment.class.getName();
    /**
     * Assigned in onAttach; onResume calls it without a null check.
     */
    FragmentCallback host;
    View rootView;

    TextView addressText,callButton,emailButton;
    TextView operatingHrText;
    TextView phoneText,faxText,emailText;
    ImageView phoneIcon,faxIcon,emailIcon;
    RelativeLayout operatingHrLayout;
    /**
     * Last row read from the cursor; replaced on each load that finds a row.
     */
    SystemConfiguration systemConfig;

    /**
     * Any result code from the sync service, including failure, triggers a reload; the code only
     * goes to the debug log.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int resultCode = intent.getIntExtra ("resultCode", 0);
            DebugLog.logDebug(TAG,"on receive : " + resultCode);
            // The reload is skipped when the fragment has no activity.
            restartLoader(0);
        }
    };

    public ManagementOfficeFragment() {
        // Required empty public constructor
    }

    /**
     * Prefills the dialer without placing a call. A missing dialer app is ignored silently.
     */
    private void dialNumber(String contactNo) {
        // setup dial intent
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", contactNo, null));
        // try to invoke dial function
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // no dialer available, ignore
        }
    }

    /**
     * Uses the stored profile's unit condo id, or AppEnums.CONSTANT_SIXTEEN when no profile is
     * stored. getUnit() is called unchecked, so any stored profile needs a unit.
     */
    private void syncSystemConfiguration() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        Long condoId = AppEnums.CONSTANT_SIXTEEN;
        if (userProfile != null) {
            condoId = userProfile.getUnit().getCondoId();
        }
        Intent intent = new Intent(getActivity(), SystemConfigurationSyncService.class);
        intent.putExtra("net.torlevia.keppelapp.CONDO_ID ", condoId);
        SystemConfigurationSyncService.startSync(getContext(), intent);
    }


    public static ManagementOfficeFragment newInstance() {
        ManagementOfficeFragment fragment = new ManagementOfficeFragment();
        return fragment;
    }

    /**
     * Offers only apps that handle mailto:, with the address as the sole recipient. If none
     * resolves, nothing happens and no error is shown.
     */
    private void sendEmail(String email) {

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

        // Start an activity only if one can handle the intent
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 0 builds a query; any other id falls through the switch and returns null.
        Loader<Cursor> loader = null;

        switch (id) {
            case 0:

                // Selects by the name column with a bound argument, returning all columns of the
                // APP_CONTACT_MGT_OFFICE row in unspecified order.
                loader = new CursorLoader(getActivity(),
                        KeppelAppProviderContract.SYSTEM_CONFIG_URI,
                        null,
                        "name=?",
                        new String[]{"APP_CONTACT_MGT_OFFICE"},
                        null
                );
        }
        return loader;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            host = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            throw e;
        }
    }

    @Override
    public void onClick(View v) {
        // The text views and buttons send whatever text is currently displayed, which may be the
        // layout default if no row has loaded yet.
        switch (v.getId()) {
            case R.id.btnCall:
                dialNumber(phoneText.getText().toString());
                break;
            case R.id.btnEmail:
                sendEmail(emailText.getText().toString());
                break;
            case R.id.tvEmail:
                sendEmail(emailText.getText().toString());
                break;
            case R.id.tvPhoneNo:
                dialNumber(phoneText.getText().toString());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so results are heard for the fragment's
        // whole life, including while its view is torn down.
        IntentFilter statusIntentFilter = new IntentFilter(
                "net.torlevia.keppelapp.SystemConfigurationSyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver,
                statusIntentFilter);

        // The sync request follows registration so its result broadcast is received.
        syncSystemConfiguration();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Phone text, email text and both action buttons listen for clicks; address and fax views
        // only display data.
        rootView = inflater.inflate(R.layout.fragment_management_office, container, false);

        operatingHrLayout = (RelativeLayout) rootView.findViewById(R.id.operatingHrLayout);
        operatingHrText = (TextView)rootView.findViewById(R.id.tvOperatingHr);

        phoneIcon = (ImageView) rootView.findViewById(R.id.ivPhone);
        phoneText = (TextView) rootView.findViewById(R.id.tvPhoneNo);
        phoneText.setOnClickListener(this);

        addressText = (TextView) rootView.findViewById(R.id.tvAddress);

        faxIcon = (ImageView) rootView.findViewById(R.id.ivFax);
        faxText = (TextView) rootView.findViewById(R.id.tvFaxNo);

        emailIcon = (ImageView) rootView.findViewById(R.id.ivEmail);
        emailText = (TextView) rootView.findViewById(R.id.tvEmail);
        emailText.setOnClickListener(this);

        emailButton = (TextView) rootView.findViewById(R.id.btnEmail);
        emailButton.setOnClickListener(this);

        callButton = (TextView) rootView.findViewById(R.id.btnCall);
        callButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reload broadcasts are handled until the fragment is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update the toolbar title
        host.setNavigationVisible(true);
        host.setTitle(getString(R.string.management_office));
        host.setBackVisible(true);
        host.setHeaderImage(R.drawable.mycondo_header);
        host.setNavigationItem(2);

        // Rerunning the query on resume shows any configuration synced while the screen was
        // hidden.
        restartLoader(0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // moveToFirst puts the cursor on its first row before Cupboard reads it. An empty cursor
        // fails this test, leaving all views unchanged. The getCount check repeats the same
        // condition.
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            systemConfig = CupboardFactory.cupboard().withCursor(cursor).get(SystemConfiguration.class);

            if (systemConfig != null) {
                Gson gson = new GsonBuilder().create();
                // The row value must be a JSON object holding openingHours, address, contactNo,
                // fax and email. A missing or null key reads as null.
                JsonElement element = gson.fromJson(systemConfig.getValue(), JsonElement.class);

                String operatingHr = DateUtils.getStringOrNull(element, "openingHours");

                // Null and "" both hide the section. Example: "openingHours":"9am-6pm" shows the
                // layout with that text, while a missing key hides it.
                if (StringUtils.isNotEmpty(operatingHr)) {
                    operatingHrText.setText(operatingHr);
                    operatingHrLayout.setVisibility(View.VISIBLE);
                } else {
                    operatingHrLayout.setVisibility(View.GONE);
                }

                String address = DateUtils.getStringOrNull(element, "address");
                if (StringUtils.isNotEmpty(address)) {
                    addressText.setText(address);
                    addressText.setVisibility(View.VISIBLE);
                } else {
                    addressText.setVisibility(View.GONE);
                }

                // Number, icon and call button share one visibility, so the call button only shows
                // when there is a number to dial.
                String phone = DateUtils.getStringOrNull(element, "contactNo");
                if (StringUtils.isNotEmpty(phone)) {
                    phoneText.setText(phone);
                    phoneText.setVisibility(View.VISIBLE);
                    phoneIcon.setVisibility(View.VISIBLE);
                    callButton.setVisibility(View.VISIBLE);
                } else {
                    phoneText.setVisibility(View.GONE);
                    phoneIcon.setVisibility(View.GONE);
                    callButton.setVisibility(View.GONE);
                }

                // Fax is display-only: its text and icon toggle, with no button.
                String fax = DateUtils.getStringOrNull(element, "fax");
                if (StringUtils.isNotEmpty(fax)) {
                    faxText.setText(fax);
                    faxText.setVisibility(View.VISIBLE);
                    faxIcon.setVisibility(View.VISIBLE);
                } else {
                    faxText.setVisibility(View.GONE);
                    faxIcon.setVisibility(View.GONE);
                }

                // Email text, icon and button share one visibility, matching the phone section.
                String email = DateUtils.getStringOrNull(element, "email");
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
    }

    /**
     * The fragment holds no cursor beyond onLoadFinished, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Restarting forces a fresh query each time instead of reusing a cached result. Without an
     * activity, the call is skipped.
     */
    public void restartLoader(int loaderId) {
        if (getActivity() != null)
            getLoaderManager().restartLoader(loaderId, null, this);
    }
}
