/*
 * Hosts the device-association dialog on a transparent window and acts on its outcome. onCreate
 * starts a cursor loader for the office contact configuration, configures the backend and adds the
 * dialog. The loader callbacks parse the contact number into a field that the dial action reads
 * later. onResult stores the associated device and returns RESULT_OK on success, finishes on
 * cancel, or opens the dialer when help is requested. onResume closes the activity whenever no
 * user profile is stored.
 */
package net.torlevia.tcc;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.security.device.ResultType;
import app.drareza.associate.AssociateDeviceDialog;
import app.model.DeviceRecord;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import nl.qbusict.cupboard.CupboardFactory;
import net.torlevia.tcc.model.KeppelAppProviderContract;
import net.torlevia.tcc.model.SystemConfiguration;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.SecurePrefs;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;

public class SecurityActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
    AssociateDeviceDialog.AssociationCallback {

  private static final String TAG = SecurityActivity.class.getName();

  /**
   * Null until onLoadFinished parses the configuration; dialOfficeNumber uses whatever value is
   * present at the moment it runs.
   */
  String officeContactNumber;
  SystemConfiguration systemConfig;

  private void dialOfficeNumber() {
    try {
      DebugLog.logDebug(TAG, officeContactNumber);
      // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
      // call, so no call permission is needed.
      Intent intent = new Intent(Intent.ACTION_DIAL,
          Uri.fromParts("tel", officeContactNumber, null));
      startActivity(intent);
    } catch (Exception e) {
      DebugLog.logDebug(TAG, e.getMessage());
    }
  }

  @Override
  public void onResult(final ResultType result, final DeviceRecord registeredDevice) {
    switch (result) {
      case SUCCESS: {
        Log.e("Drareza", "Device Associated");
        // The association flag is set even when no device record comes back. The profile,
        // trusted device and installation id are updated only when a record is present.
        SecurePrefs.setDrarezaAssociateCheck(true);
        if (registeredDevice != null) {
          SecurePrefs.saveTrustedDevice(getApplicationContext(), registeredDevice);
          // The stored profile is read, given the trusted device and written back, so its other
          // fields are kept.
          UserProfile profile = SecurePrefs.getUserProfile(getApplicationContext());
          profile.setTrustedDevice(registeredDevice);
          SecurePrefs.saveUserProfile(getApplicationContext(), profile);
          SecurePrefs.saveInstallationId(getApplicationContext(),
              registeredDevice.getInstallationId());
        }
        // The result carries no extras, only RESULT_OK.
        setResult(RESULT_OK, new Intent());
        finish();
        break;
      }
      // Cancelling stores an empty value under the session-renewed key and finishes without
      // setResult, so the default cancelled result is returned.
      case USER_CANCELLED:
        AppPreferences.saveValue(this, "DRAREZA_SESSION_RENEWED", "");
        finish();
        break;
      // Does not finish, so when the user leaves the dialer they come back to the association
      // screen.
      case CALL_FOR_ASSISTENT:
        dialOfficeNumber();
        break;
        // Any other result is ignored, and the activity stays open.
        default:
          break;
    }

  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Cupboard maps the first row of the cursor into a SystemConfiguration; an empty cursor gives
    // null, which leaves the previous contact number untouched.
    systemConfig = CupboardFactory.cupboard().withCursor(cursor)
        .get(SystemConfiguration.class);
    if (systemConfig != null) {
      // the configuration value is a JSON object holding the office contact number
      JsonElement jsonElement = new GsonBuilder().create().fromJson(systemConfig.getValue(), JsonElement.class);
      JsonObject json = jsonElement.getAsJsonObject();
      officeContactNumber = json.get("contactNo").getAsString();
    }
  }

  public void loadSystemConfig() {
    // restartLoader discards any existing loader with id 0 and queries again, so each call
    // refreshes the number; the result arrives later in onLoadFinished.
    LoaderManager.getInstance(this).restartLoader(0, null, this);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {

  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Selects only the row whose name column is APP_CONTACT_MGT_OFFICE; the null projection
    // returns all columns and the null sort order keeps the provider's default.
    String selection = "name=?";
    String[] selectionArgs = {"APP_CONTACT_MGT_OFFICE"};
    return new CursorLoader(this, KeppelAppProviderContract.SYSTEM_CONFIG_URI, null, selection,
        selectionArgs, null);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // The transparent background lets the previous screen show behind the dialog-style content.
    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    setContentView(R.layout.activity_security);
    loadSystemConfig();
    ((TccApplication) getApplication()).configureBackend();

    // On recreation the fragment manager restores the dialog by itself, so adding it again would
    // stack a second copy.
    if (savedInstanceState == null) {
      AssociateDeviceDialog frag = AssociateDeviceDialog.newInstance();
      FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
      tran.add(R.id.security_frag_container, frag,
          AssociateDeviceDialog.class.getCanonicalName());
      // commitAllowingStateLoss avoids an exception if the state has already been saved, at the
      // cost of possibly losing this add.
      tran.commitAllowingStateLoss();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // This check runs on every resume, including the first, so the activity closes even after the
    // user returns from the dialer if no profile is stored.
    if (SecurePrefs.getUserProfile(this) == null) {
      finish();
    }
  }
}
