/*
 * Carries everything CallManager.startCall copies into the service intent. Instances come only
 * from CallParamsBuilder, whose constructor takes the host, port and activation code and fills in
 * defaults. build then picks one of two private constructors. The fields are public and mutable,
 * so a built instance can still be changed before startCall reads it.
 */
package com.bratetix.module.api;

import android.os.Build;

import java.util.HashMap;

public class CallParams {
        public String hostname,actCode,firebaseToken;
        public int port,alertTime,connectionTimeForExt,connectionTimeForInt,closeTime;
        public ServiceListener listener;
        public boolean withUi,enableSwDecode;
        public AudioSettings audioSettings;
        /**
         * Stays eth0 unless the second constructor sets it; the first constructor, used for
         * ordinary builds, never assigns it.
         */
        public String preferredNetworkInterface = "eth0";
        /**
         * Used by build when either secondary field is null; it copies every builder value except
         * the network interface.
         */
        private CallParams(String hostname, int port, String actCode,
                           ServiceListener listener, String firebaseToken, boolean withUi,boolean enableSwDecode,
                           int alertTime, int connctTimeForExt, int connctTimeForInt, int closeTime, AudioSettings audioSettings)
        {
            this.hostname = hostname;
            this.port = port;
            this.actCode = actCode;
            this.listener = listener;
            this.firebaseToken = firebaseToken;
            this.withUi = withUi;
            this.enableSwDecode = enableSwDecode;
            this.alertTime = alertTime;
            this.connectionTimeForExt = connctTimeForExt;
            this.connectionTimeForInt = connctTimeForInt;
            this.closeTime = closeTime;
            this.audioSettings = audioSettings;
        }
        /**
         * Chosen by build only when both secondaryHost and secondaryAddress are non-null.
         */
        private CallParams(String secondaryAddress, String secondaryToken,HashMap<String,String> secondaryExtraHeaders,
                           ServiceListener listener, String firebaseToken, boolean withUi,boolean enableSwDecode,
                           int alertTime, int connctTimeForExt, int connctTimeForInt, int closeTime,
                           AudioSettings audioSettings, String preferredNetworkInterface)
        {
            this.listener = listener;
            this.firebaseToken = firebaseToken;
            this.withUi = withUi;
            this.enableSwDecode = enableSwDecode;
            this.alertTime = alertTime;
            this.connectionTimeForExt = connctTimeForExt;
            this.connectionTimeForInt = connctTimeForInt;
            this.closeTime = closeTime;
            this.audioSettings = audioSettings;
            this.preferredNetworkInterface = preferredNetworkInterface;
        }

    public static class CallParamsBuilder
    {
        private String hostname;
        private int port;
        private String actCode;
        private ServiceListener listener;
        private String firebaseToken;
        /**
         * withUi defaults to true and enableSwDecode to false when the caller sets neither.
         */
        private boolean withUi = true,enableSwDecode= false;
        private int alertTime ,connectionTimeForExt,connectionTimeForInt,closeTime;;
        /**
         * Public, so callers replace the default settings by assigning this field; there is no
         * setter for it.
         */
        public AudioSettings audioSettings;
        private String preferredNetworkInterface = "eth0";

        private HashMap<String,String> extraHeaders;
        private String secondaryAddress, secondaryHost;

        public CallParamsBuilder(String hostname, int port, String actCode)
        {
            this.hostname = hostname;
            this.port = port;
            this.actCode = actCode;
            int currentapiVersion = Build.VERSION.SDK_INT;
            // Timing defaults are alert 60, external connection 90, internal connection 60 and
            // close 5. No setter changes them, so every build carries these values.
            this.alertTime = 60;
            this.connectionTimeForExt = 90;
            this.connectionTimeForInt = 60;
            this.closeTime = 5;
            this.alertTime = 60;
            // A fresh all-default AudioSettings, so startCall sends an audio_settings_bundle
            // unless this field is set to null.
            audioSettings = new AudioSettings.Builder()
                    .build();
        }

        public CallParamsBuilder setEnableSwDecode(boolean enableSwDecode) {
            this.enableSwDecode = enableSwDecode;
            return this;
        }

        public CallParamsBuilder setListener(ServiceListener listener) {
            this.listener = listener;
            return this;
        }

        public CallParamsBuilder setFirebaseToken(String firebaseToken) {
            this.firebaseToken = firebaseToken;
            return this;
        }

        public CallParams.CallParamsBuilder setWithUi(boolean withUi) {
            this.withUi = withUi;
            return this;
        }

        public CallParams build()
        {
            // Both secondary fields must be non-null to take the first branch. With either one
            // null, as after only the constructor and setters, the host, port and code constructor
            // is used.
            if (secondaryHost != null && secondaryAddress != null)
                return new CallParams(secondaryHost,secondaryAddress, this.extraHeaders,
                        this.listener, this.firebaseToken, this.withUi, this.enableSwDecode,
                        this.alertTime, this.connectionTimeForExt, this.connectionTimeForInt, this.closeTime, this.audioSettings, this.preferredNetworkInterface);
            else
                return new CallParams(this.hostname,this.port,this.actCode,
                        this.listener, this.firebaseToken, this.withUi, this.enableSwDecode,
                        this.alertTime, this.connectionTimeForExt, this.connectionTimeForInt, this.closeTime, this.audioSettings);
        }
    }
}
