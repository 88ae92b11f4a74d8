// Stand-in for the runtime-permission helper library com.master.android:permissionhelper (no
// registry serves it); the app also used it under the names lib.permissions.helper.PermissionHelper
// and g.e.a.a, whose callers now point here. It asks for the permissions not yet granted and, once
// the host hands on onRequestPermissionsResult, calls back granted / individually granted / denied /
// denied by the system (denied with "don't ask again", so no rationale may be shown any more).
package com.master.permissionhelper;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public interface PermissionCallback {
        void onPermissionGranted();

        void onIndividualPermissionGranted(String[] grantedPermission);

        void onPermissionDenied();

        void onPermissionDeniedBySystem();
    }

    private final Activity activity;
    private final Fragment fragment;
    private final String[] permissions;
    private final int requestCode;
    private PermissionCallback callback;

    public PermissionHelper(Activity activity, String[] permissions, int requestCode) {
        this.activity = activity;
        this.fragment = null;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    public PermissionHelper(Fragment fragment, String[] permissions, int requestCode) {
        this.activity = null;
        this.fragment = fragment;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /** Calls back at once when everything is granted; otherwise asks for what is missing. */
    public void request(PermissionCallback callback) {
        this.callback = callback;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(host(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onPermissionGranted();
            }
            return;
        }
        String[] ask = missing.toArray(new String[0]);
        if (fragment != null) {
            fragment.requestPermissions(ask, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, ask, requestCode);
        }
    }

    /** To be called from the host's onRequestPermissionsResult; other request codes are ignored. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode || callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (permissions.length > 0 && denied.isEmpty()) {
            callback.onPermissionGranted();
            return;
        }
        if (!granted.isEmpty()) {
            callback.onIndividualPermissionGranted(granted.toArray(new String[0]));
        }
        boolean mayAskAgain = denied.isEmpty();
        for (String permission : denied) {
            if (showRationale(permission)) {
                mayAskAgain = true;
                break;
            }
        }
        if (mayAskAgain) {
            callback.onPermissionDenied();
        } else {
            callback.onPermissionDeniedBySystem();
        }
    }

    private boolean showRationale(String permission) {
        if (fragment != null) {
            return fragment.shouldShowRequestPermissionRationale(permission);
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    private Activity host() {
        return fragment != null ? fragment.requireActivity() : activity;
    }
}
