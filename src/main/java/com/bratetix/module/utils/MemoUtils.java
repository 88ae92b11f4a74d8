/*
 * Builds per-call memo directory paths under a prefix read from preferences, and creates or checks
 * those directories on disk.
 */
package com.bratetix.module.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.net.util.PreferenceContext;

import java.io.File;

public class MemoUtils {

    public static void ensureMemoDir(Context ctx, int idCall) {
        File memosDir = new File(getMemoDir(ctx, idCall));
        if(!memosDir.exists()) {
            memosDir.mkdirs();
        }
    }

    public static boolean memoDirExists(Context ctx, int idCall) {
        File memosDir = new File(getMemoDir(ctx, idCall));
        return memosDir.exists();
    }

    public static String getMemoDir(Context ctx, int idCall) {
        PreferenceContext prefContext = new PreferenceContext(ctx);
        // Falls back to external storage when memo_prefix is unset or empty. With prefix /sdcard
        // and idCall 7, the path ends in /MemoVideo/7.
        String prefix = prefContext.getPreference("memo_prefix", Environment.getExternalStorageDirectory().getAbsolutePath());

        if (prefix.equals("")) {
            prefix = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        Log.d("MemoUtils", "Get prefix: " +prefix);

        return prefix+"/Northwind/MemoVideo/"+idCall;
    }


    public static String getMemoFilePrefix(Context ctx, int idCall, String vipId) {
        // File names inside that directory start with the vipId and an underscore.
        return getMemoDir(ctx, idCall) +"/"+vipId+"_";
    }

}
