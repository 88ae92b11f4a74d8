package com.bratetix.module.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SystemUtils {

    /**
     * Utility method to copy a certificate file from the assets
     * to the app's files directory
     *
     * @param filename the name of the file to copy
     * @param ctx the current instance of Context
     * @return the file path of the copied certificate, or an empty string on failure
     */
    public static String copyCertificate(String filename, Context ctx) {
        try {

            AssetManager assetManager = ctx.getAssets();
            String filePath = ctx.getFilesDir().getPath();

            // The source is assets/certificates/<filename>. The copy keeps the same name directly
            // under getFilesDir().
            InputStream in = assetManager.open("certificates/"+filename);
            try {
            File directory = new File(filePath);
            if(!directory.exists()) {
                directory.mkdirs();
            }

            // Any existing file with the same name is overwritten.
            OutputStream out = new FileOutputStream(filePath+"/"+filename);
            try {
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) !=- 1){
                out.write(buffer, 0, read);
            }
            out.flush();
            } finally {
                out.close();
            }
            } finally {
                in.close();
            }

            return filePath+"/"+filename;
        }
        catch (FileNotFoundException e) {
            Log.e("tag", e.getMessage());
            return "";
        }
        catch (Exception e) {
            Log.e("tag", e.getMessage());
            return "";
        }
    }

    /**
     * Utility method to get the screen width in portrait orientation
     *
     * @param ctx the current instance of Context
     * @return the width in pixel, or the height in pixel when in landscape
     */
    public static int getScreenWidth(Context ctx) {
        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        // Uses the height in landscape so the result is the portrait width. Example: 1920x1080 in
        // landscape returns 1080.
        if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            width = metrics.heightPixels;
        }
        return width;
    }

    /**
     * Utility method to check the current audio mode
     *
     * @param ctx the current instance of Context
     * @return true if the audio mode is in call or in communication
     */
    public static boolean isAudioInCall(Context ctx) {
        AudioManager mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // MODE_IN_COMMUNICATION covers VoIP calls, so both modes count as being in a call.
        return mAudioManager.getMode() == AudioManager.MODE_IN_CALL || mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }

}
