package app.media.audio.device;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Devices whose capture thread must not call into the engine itself; their captured audio goes
 * through a queue drained by a consumer thread.
 */
public final class DeviceQuirks {
    /** Manufacturer/model pairs, upper case, as "MANUFACTURER/MODEL". None is known yet. */
    private static final Set<String> QUEUED_MIC_DEVICES = new HashSet<>(Arrays.<String>asList());

    private DeviceQuirks() {
    }

    public static boolean isBlacklistedForDirectMicUse() {
        String key = (Build.MANUFACTURER + "/" + Build.MODEL).toUpperCase(java.util.Locale.ROOT);
        return QUEUED_MIC_DEVICES.contains(key);
    }
}
