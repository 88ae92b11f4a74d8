/*
 * Holds the content URI of the external-unit table served by the app's VIP content provider, built
 * once in a static initializer when the class is first loaded.
 */
package com.bratetix.module.provider;

import android.net.Uri;

public class ProviderUris {
    /**
     * Only this URI is kept; the other Uri.parse calls in the static block build values that are
     * not stored anywhere, so they give no fields to use.
     */
    public static final Uri vipExternalUnitUri;

    static {
        vipExternalUnitUri = Uri.parse("content://com.bratetix.app_6803w.vip.provider/vip_external_unit");
        Uri.parse("content://com.bratetix.app_6803w.vip.provider/vip_internal_unit");
        Uri.parse("content://com.bratetix.app_6803w.vip.provider/vip_cps");
        Uri.parse("content://com.bratetix.app_6803w.vip.provider/vip_palip");
        Uri.parse("content://com.bratetix.app_6803w.vip.provider/vip_opendoor");
        Uri.parse("content://com.bratetix.app_6803w.vip.provider/vip_opendoor_action");
        Uri.parse("content://com.bratetix.app_6803w.vip.provider/vip_actuator");
        Uri.parse("content://com.bratetix.app_6803w.vip.provider/vip_system_connection_data");
        Uri.parse("content://com.bratetix.app_6803w.vip.provider/memo");
        Uri.parse("content://com.bratetix.app_6803w.vip.provider/rtsp_camera");
        Uri.parse("content://com.bratetix.app_6803w.vip.provider/global_system");
        Uri.parse("content://com.bratetix.app_6803w.vip.provider/vip_system");

    }

}
