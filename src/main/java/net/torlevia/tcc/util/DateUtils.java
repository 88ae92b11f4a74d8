package net.torlevia.tcc.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date, text and device helpers of the app. It extends the commons-lang3 DateUtils, so
 * isSameDay, truncate and truncatedCompareTo are reached through this class too.
 */
public class DateUtils extends org.apache.commons.lang3.time.DateUtils {

    private static final String TAG = "DateUtils";

    /**
     * Days of the week in the order the screens list them, Monday first.
     */
    private static final String[] DAYS_OF_WEEK = {
            "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};

    /**
     * Formats with a SimpleDateFormat pattern in the default locale and time zone, e.g.
     * "hh:mm a" gives "02:00 PM".
     */
    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatDate(long millis, String pattern) {
        return formatDate(new Date(millis), pattern);
    }

    public static String format(Date date, String pattern) {
        return formatDate(date, pattern);
    }

    /**
     * Midnight at the start of the date's day, in the default time zone.
     */
    public static Date startOfDay(Date date) {
        return truncate(date, Calendar.DATE);
    }

    public static Date truncateToDay(Date date) {
        return startOfDay(date);
    }

    public static Date stripTime(Date date) {
        return startOfDay(date);
    }

    public static Date normalizeDate(Date date) {
        return startOfDay(date);
    }

    public static Date toStartDate(Date date) {
        return startOfDay(date);
    }

    /**
     * The last millisecond of the date's day, 23:59:59.999.
     */
    public static Date endOfDay(Date date) {
        return new Date(addDays(startOfDay(date), 1).getTime() - 1);
    }

    /**
     * SQL parameter marks for an IN list: 3 gives "?,?,?". Fewer than one gives "".
     */
    public static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append('?');
        }
        return builder.toString();
    }

    public static String makePlaceholders(int count) {
        return placeholders(count);
    }

    /**
     * Position of a day name in the week, Monday 0 to Sunday 6, ignoring case; "Mon" and
     * "monday" both give 0. An unknown or null name gives 7, so it sorts after every day.
     */
    public static int dayOfWeekIndex(String dayOfWeek) {
        if (dayOfWeek != null && dayOfWeek.trim().length() >= 3) {
            String day = dayOfWeek.trim().toUpperCase(Locale.ROOT);
            for (int i = 0; i < DAYS_OF_WEEK.length; i++) {
                if (DAYS_OF_WEEK[i].startsWith(day)) {
                    return i;
                }
            }
        }
        return DAYS_OF_WEEK.length;
    }

    public static int getDaySortOrder(String dayOfWeek) {
        return dayOfWeekIndex(dayOfWeek);
    }

    public static int getDayOfWeekOrder(String dayOfWeek) {
        return dayOfWeekIndex(dayOfWeek);
    }

    public static int getSortOrder(String dayOfWeek) {
        return dayOfWeekIndex(dayOfWeek);
    }

    /**
     * Seconds as hours, minutes and seconds: 3725 gives "01:02:05"; hours go past 99 as needed.
     */
    public static String formatDuration(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * True for a real calendar date written as dd/MM/yyyy, e.g. "29/02/2024"; "30/02/2024" and
     * "1/1/24x" are false.
     */
    public static boolean isValidDate(String text) {
        if (text == null || !text.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return format.parse(text, position) != null && position.getIndex() == text.length();
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Hides the soft keyboard shown for the activity's focused view, if any.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Tells whether the permission is granted; when it is not, adds it to permissionsNeeded.
     */
    public static boolean hasPermission(Context context, List<String> permissionsNeeded, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(permission);
            return false;
        }
        return true;
    }

    /**
     * Opens the system settings page of this app, where the user can grant permissions.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The version code of the installed app, or 0 when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError(TAG, "Could not get package name: " + e);
            return 0;
        }
    }

    /**
     * Maker and model of the phone, e.g. "Samsung SM-G991B"; the model alone when it already
     * starts with the maker's name.
     */
    public static String getModelName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return org.apache.commons.lang3.StringUtils.capitalize(model);
        }
        return org.apache.commons.lang3.StringUtils.capitalize(manufacturer) + " " + model;
    }

    /**
     * The string value of a key of a JSON object, or null when the element is not an object or the
     * key is missing, JSON null or not a plain value.
     */
    public static String getStringOrNull(JsonElement json, String key) {
        if (json == null || !json.isJsonObject()) return null;
        JsonElement value = json.getAsJsonObject().get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /**
     * Decodes an image scaled down by a power of two so that it is still at least reqWidth by
     * reqHeight. The stream is read to its end; null comes back if it cannot be read or decoded.
     */
    public static Bitmap decodeSampledBitmap(InputStream input, Rect outPadding, int reqWidth, int reqHeight) {
        byte[] data;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            data = buffer.toByteArray();
        } catch (IOException e) {
            DebugLog.logError(TAG, "Could not read image: " + e);
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(new ByteArrayInputStream(data), outPadding, options);
    }
}
