/*
 * Immutable set of eight audio tuning values that a Builder fills with defaults and that travels
 * as a Parcelable. The Builder's setters change its own copies, and build passes them to the
 * private constructor. The Parcel constructor rebuilds an instance by reading the fields in
 * exactly the order writeToParcel writes them. CallParams creates one with all defaults, and
 * CallManager places it in a Bundle under audio_settings for the service.
 */
package com.bratetix.module.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every field is final and both constructors set all of them, so an instance never changes after
 * creation.
 */
public final class AudioSettings implements Parcelable {
    private final int nativeEchoLevel;
    private final int nativeEchoDelay;
    private final boolean nativeEchoCancellation;
    private final boolean androidEchoCancellation;
    private final boolean noiseSuppressor;
    private final int limitAmplification;
    private final float gainMicrophone;
    private final float gainSpeaker;

    public float getGainMicrophone() {
        return gainMicrophone;
    }

    public float getGainSpeaker() {
        return gainSpeaker;
    }

    public int getLimitAmplification() {
        return limitAmplification;
    }

    public int getNativeEchoDelay() {
        return nativeEchoDelay;
    }

    public int getNativeEchoLevel() {
        return nativeEchoLevel;
    }

    public boolean isAndroidEchoCancellation() {
        return androidEchoCancellation;
    }

    public boolean isNativeEchoCancellation() {
        return nativeEchoCancellation;
    }

    public boolean isNoiseSuppressor() {
        return noiseSuppressor;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes after its name; a default-built instance shows
        // nativeEchoLevel = '3'.
        return "CGAudioSettings { " +
                "nativeEchoLevel = '" + nativeEchoLevel + "' " +
                "nativeEchoDelay = '" + nativeEchoDelay + "' " +
                "nativeEchoCancellation = '" + nativeEchoCancellation + "' " +
                "androidEchoCancellation = '" + androidEchoCancellation + "' " +
                "noiseSuppressor = '" + noiseSuppressor + "' " +
                "limitAmplification = '" + limitAmplification + "' " +
                "gainMicrophone = '" + gainMicrophone + "' " +
                "gainSpeaker = '" + gainSpeaker + "' }";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel layout is int, int, three bytes, int, float, float. The Parcel constructor
        // must read in this same order, because adding or moving a field on only one side shifts
        // every later read.
        dest.writeInt(nativeEchoLevel);
        dest.writeInt(nativeEchoDelay);
        // Booleans go out as byte 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte((byte) (nativeEchoCancellation ? 1 : 0));
        dest.writeByte((byte) (androidEchoCancellation ? 1 : 0));
        dest.writeByte((byte) (noiseSuppressor ? 1 : 0));
        dest.writeInt(limitAmplification);
        dest.writeFloat(gainMicrophone);
        dest.writeFloat(gainSpeaker);
    }

    /**
     * Private, so instances come only from Builder.build or from a Parcel.
     */
    private AudioSettings(
            int nativeEchoLevel, int nativeEchoDelay, boolean nativeEchoCancellation,
            boolean androidEchoCancellation, boolean noiseSuppressor,
            int limitAmplification, float gainMicrophone, float gainSpeaker) {
        this.nativeEchoLevel = nativeEchoLevel;
        this.nativeEchoDelay = nativeEchoDelay;
        this.nativeEchoCancellation = nativeEchoCancellation;
        this.androidEchoCancellation = androidEchoCancellation;
        this.noiseSuppressor = noiseSuppressor;
        this.limitAmplification = limitAmplification;
        this.gainMicrophone = gainMicrophone;
        this.gainSpeaker = gainSpeaker;
    }

    public AudioSettings(Parcel in) {
        this.nativeEchoLevel = in.readInt();
        this.nativeEchoDelay = in.readInt();
        this.nativeEchoCancellation = in.readByte() != 0;
        this.androidEchoCancellation = in.readByte() != 0;
        this.noiseSuppressor = in.readByte() != 0;
        this.limitAmplification = in.readInt();
        this.gainMicrophone = in.readFloat();
        this.gainSpeaker = in.readFloat();
    }

    /**
     * Android looks this field up by the name CREATOR to rebuild instances from a Parcel; newArray
     * sizes arrays for typed array reads.
     */
    public static final Creator CREATOR = new Creator() {
        public AudioSettings createFromParcel(Parcel source) {
            return new AudioSettings(source);
        }

        public AudioSettings[] newArray(int size) {
            return new AudioSettings[size];
        }
    };

    /**
     * Starts from the defaults below. Setters return the builder for chaining and take any value
     * without range checks, so a negative gain passes through to build unchanged.
     */
    public static class Builder {
        /**
         * Defaults are echo level 3 and echo delay 120, native echo cancellation and the noise
         * suppressor on, Android echo cancellation off, an amplification limit of 32767 and both
         * gains at 1.0.
         */
        private int nativeEchoLevel = 3;
        private int nativeEchoDelay = 120;
        private boolean nativeEchoCancellation = true;
        private boolean androidEchoCancellation = false;
        private boolean noiseSuppressor = true;
        private int limitAmplification = 32767;
        private float gainMicrophone = 1.0f;
        private float gainSpeaker = 1.0f;

        /**
         * Each call makes a new instance from the current builder values, so one builder can
         * produce several settings objects.
         */
        public AudioSettings build() {
            return new AudioSettings(nativeEchoLevel, nativeEchoDelay, nativeEchoCancellation,
                    androidEchoCancellation, noiseSuppressor, limitAmplification, gainMicrophone,
                    gainSpeaker);
        }

        public Builder setAndroidEchoCancellation(boolean androidEchoCancellation) {
            this.androidEchoCancellation = androidEchoCancellation;
            return this;
        }

        public Builder setGainMicrophone(float gainMicrophone) {
            this.gainMicrophone = gainMicrophone;
            return this;
        }

        public Builder setGainSpeaker(float gainSpeaker) {
            this.gainSpeaker = gainSpeaker;
            return this;
        }

        public Builder setLimitAmplification(int limitAmplification) {
            this.limitAmplification = limitAmplification;
            return this;
        }

        public Builder setNativeEchoCancellation(boolean nativeEchoCancellation) {
            this.nativeEchoCancellation = nativeEchoCancellation;
            return this;
        }

        public Builder setNativeEchoDelay(int nativeEchoDelay) {
            this.nativeEchoDelay = nativeEchoDelay;
            return this;
        }

        public Builder setNativeEchoLevel(int nativeEchoLevel) {
            this.nativeEchoLevel = nativeEchoLevel;
            return this;
        }

        public Builder setNoiseSuppressor(boolean noiseSuppressor) {
            this.noiseSuppressor = noiseSuppressor;
            return this;
        }
    }
}
