/*
 * Shows the guard house contact details (operating hours, address, phone, fax, email) taken from
 * one stored system configuration row whose value is a JSON object. onCreate registers a local
 * broadcast receiver and then asks a sync service to refresh the configuration for the user's
 * condo. Both the receiver and onResume restart cursor loader 0, and onLoadFinished then shows or
 * hides each view group from the row it reads. Taps on the phone or email text or buttons hand the
 * displayed value to a dialer or mail app. The host activity must implement FragmentCallback.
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

import nl.qbusict.cupboard.CupboardFactory;

import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SystemConfiguration;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.service.SystemConfigurationSyncService;
import net.torlevia.tcc.util.AppEnums;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;

import org.apache.commons.lang3.StringUtils;

public class GuardHouseFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener{

    private static final String TAG = GuardHouseFragment.class.getName();
    /**
     * Host activity, cast in onAttach and used in onResume to set the title, header image and
     * navigation state.
     */
    FragmentCallback listener;
    /**
     * Row mapped in the last onLoadFinished; null when the mapping yielded no row.
     */
    SystemConfiguration systemConfiguration;

    View rootView;
    RelativeLayout operatingHoursLayout;
    TextView         operatingHoursView;
    TextView         addressView;
    TextView phoneNoView;
    TextView  faxNoView;
    TextView  emailView;
    TextView callButton;
    TextView emailButton;
    ImageView phoneIcon;
    ImageView faxIcon;
    ImageView emailIcon;


    /**
     * The result code is only logged, so every broadcast on the registered action restarts the
     * loader, whether the sync succeeded or not, and the screen re-reads whatever the provider now
     * holds.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int result = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
            DebugLog.logDebug(TAG, "on receive : " +result);
            startLoader(0);

        }
    };

    public GuardHouseFragment() {
    }


    /**
     * ACTION_DIAL only opens the dialer prefilled with the text and does not place a call. If no
     * app can handle it, the exception is caught and the tap does nothing.
     */
    private void dialNumber(String text) {
        Intent intent =
                new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", text, null));
        try{
            startActivity(intent);
        } catch(ActivityNotFoundException ex) {

        }
    }

    /**
     * The condo id comes from the stored user profile's unit, falling back to
     * AppEnums.CONSTANT_SIXTEEN when no profile is stored.
     */
    private void syncSystemConfiguration() {
        UserProfile userProfile = SecurePrefs.getUserProfile(getActivity());
        Long condoId = AppEnums.CONSTANT_SIXTEEN;

        if (userProfile != null) {
            condoId = userProfile.getUnit().getCondoId();
        }

        Intent trackingItent = new Intent(getActivity(), SystemConfigurationSyncService.class);
        // The extra key is matched exactly by whatever reads it, so it has to stay character for
        // character as written.
        trackingItent.putExtra("net.torlevia.keppelapp.CONDO_ID ", condoId);

        SystemConfigurationSyncService.startSync(getContext(), trackingItent);
    }



    public static GuardHouseFragment newInstance() {
        GuardHouseFragment fragment = new GuardHouseFragment();
        return fragment;
    }


    /**
     * ACTION_SENDTO with a bare mailto: URI limits the choice to email apps, and EXTRA_EMAIL
     * expects an array of addresses. The resolveActivity check means the tap silently does nothing
     * when no app can handle it.
     */
    private void sendEmail(String email) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    /**
     * Queries the system config URI for rows whose name equals APP_CONTACT_GUARD_HOUSE, with all
     * columns and no sort order. The loader id and bundle are not used.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = null;

        String where = "name=?";
        String sensorName = "APP_CONTACT_GUARD_HOUSE";
        String[] whereArgs =new  String[] {sensorName};
        return new CursorLoader(getActivity(), KeppelAppProviderContract.SYSTEM_CONFIG_URI, projection, where, whereArgs,
                null);
    }

    /**
     * If the host does not implement FragmentCallback, the ClassCastException propagates and
     * attaching fails.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (FragmentCallback) activity;
        } catch (final ClassCastException e) {
            throw e;
        }
    }

    /**
     * The text and the button for a channel do the same thing. The value comes from the view's
     * current text, which is what the last load set.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case  R.id.btnCall:
                dialNumber(phoneNoView.getText().toString());
                break;


            case R.id.btnEmail:
                sendEmail(emailView.getText().toString());
                break;
            case R.id.tvEmail:
                sendEmail(emailView.getText().toString());

                break;
            case R.id.tvPhoneNo:
                dialNumber(phoneNoView.getText().toString());
                break;

        }
    }

    /**
     * The receiver is registered before the sync starts, so the service's result broadcast for
     * this request can be received. A sync runs each time the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("net.torlevia.keppelapp.SystemConfigurationSyncService.RESULT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver,
                filter);

        syncSystemConfiguration();

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only the phone text, email text and the two buttons get click listeners. The address and
        // fax are display only.
        rootView = inflater.inflate(R.layout.fragment_guard_house, container, false);

        operatingHoursLayout = (RelativeLayout) rootView.findViewById(R.id.operatingHrLayout);
        operatingHoursView =  (TextView) rootView.findViewById(R.id.tvOperatingHr);
        phoneIcon = (ImageView) rootView.findViewById(R.id.ivPhone);
        phoneNoView =  (TextView) rootView.findViewById(R.id.tvPhoneNo);
        phoneNoView.setOnClickListener(this);

        addressView =  (TextView) rootView.findViewById(R.id.tvAddress);
        faxIcon = (ImageView) rootView.findViewById(R.id.ivFax);
        faxNoView =  (TextView) rootView.findViewById(R.id.tvFaxNo);
        emailIcon = (ImageView) rootView.findViewById(R.id.ivEmail);
        emailView =  (TextView) rootView.findViewById(R.id.tvEmail);
        emailView.setOnClickListener(this);
        emailButton = (TextView) rootView.findViewById(R.id.btnEmail);
        emailButton.setOnClickListener(this);
        callButton = (TextView) rootView.findViewById(R.id.btnCall);
        callButton.setOnClickListener(this);

        return rootView;
    }
    /**
     * The loader restarts on every resume, so returning to this screen re-reads the configuration.
     */
    @Override
    public void onResume() {
        super.onResume();
        listener.setNavigationVisible(true);
        listener.setTitle(getString(R.string.guardHouse));
        listener.setNavigationVisible(true);
        listener.setHeaderImage(R.drawable.mycondo_header);
        listener.setNavigationItem(2);
        startLoader(0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        String responseJson = null;
        // Cupboard maps the row at the cursor into a SystemConfiguration. When that yields null,
        // nothing below runs and the views keep their current state.
        systemConfiguration  =  CupboardFactory.cupboard().withCursor(cursor).get(SystemConfiguration.class);

        if (systemConfiguration!= null) {
            responseJson =systemConfiguration.getValue();
            Gson gson = new GsonBuilder()
                    .create();

            // The stored value is parsed as generic JSON. For example,
            // {"contactNo":"123","email":""} shows the phone text, icon and call button, and hides
            // the email group because its value is empty. The opening hours, address and fax
            // groups are hidden because their keys are missing.
            JsonElement json = gson.fromJson(responseJson,JsonElement.class);

            // Each key should hold a string or number value. A missing key or a JSON null reads
            // as null, which hides the matching field.
            String value = DateUtils.getStringOrNull(json, "openingHours");
            if (StringUtils.isNotEmpty(value)){
                operatingHoursView.setText(value);
                operatingHoursLayout.setVisibility(View.VISIBLE);
            } else {
                operatingHoursLayout.setVisibility(View.GONE);
            }

            value = DateUtils.getStringOrNull(json, "address");
            if (StringUtils.isNotEmpty(value)){
                addressView.setText(value);
                addressView.setVisibility(View.VISIBLE);
            } else {
                addressView.setVisibility(View.GONE);
            }

            value = DateUtils.getStringOrNull(json, "contactNo");
            if (StringUtils.isNotEmpty(value)){
                phoneNoView.setText(value);
                phoneNoView.setVisibility(View.VISIBLE);
                phoneIcon.setVisibility(View.VISIBLE);
                callButton.setVisibility(View.VISIBLE);
            } else {
                phoneNoView.setVisibility(View.GONE);
                phoneIcon.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);

            }

            value = DateUtils.getStringOrNull(json, "fax");
            if (StringUtils.isNotEmpty(value)){
                faxNoView.setText(value);
                faxNoView.setVisibility(View.VISIBLE);
                faxIcon.setVisibility(View.VISIBLE);
            } else {
                faxNoView.setVisibility(View.GONE);
                faxIcon.setVisibility(View.GONE);

            }

            value = DateUtils.getStringOrNull(json, "email");
            if (StringUtils.isNotEmpty(value)){
                emailView.setText(value);
                emailView.setVisibility(View.VISIBLE);
                emailIcon.setVisibility(View.VISIBLE);
                emailButton.setVisibility(View.VISIBLE);
            } else {
                emailView.setVisibility(View.GONE);
                emailIcon.setVisibility(View.GONE);
                emailButton.setVisibility(View.GONE);
            }

        }

    }

    public void startLoader(int id) {
        if (getActivity() != null) {
            // restartLoader discards any loader with the same id and runs the query again. The
            // getActivity check keeps a late broadcast from reaching the loader manager after the
            // fragment has detached.
            getLoaderManager().restartLoader(id, null, GuardHouseFragment.this);
        }
    }

    /**
     * No cursor reference is kept beyond the mapped object, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
}
