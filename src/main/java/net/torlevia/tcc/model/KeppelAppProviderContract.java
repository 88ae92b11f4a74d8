/*
 * Holds the constants that clients and KeppelAppContentProvider share: the provider authority,
 * literal column names for building selection and sort strings, and one content URI for each
 * entity path.
 */
package net.torlevia.tcc.model;

import android.net.Uri;

public final class KeppelAppProviderContract {

    /**
     * The authority of every URI below and of every pattern that the provider's UriMatcher
     * registers. The matcher reads this constant, so changing it changes both sides together.
     */
    public static final String PROVIDER_NAME = "net.torlevia.tcc.provider";

    //Columns Name available on tables
    public static final String COLUMN_ID = "id";
    /**
     * Each value is a literal column name, so it can go straight into a selection such as
     * COLUMN_STATUS + "=?" with the value in selectionArgs, or into sortOrder.
     */
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_BOOK_BY  = "bookedBy";
    public static final String COLUMN_DEVICE_TYPE  = "deviceType";
    public static final String COLUMN_USER_ID  = "userId";
    public static final String COLUMN_ACKNOWLEDGE  = "acknowledge";
    public static final String COLUMN_FACILITY_GRP_ID  = "facilityGroupId";
    public static final String COLUMN_SCHEDULE_CONFIG_GRP_ID  = "scheduleConfigGroupId";
    public static final String COLUMN_FROM  = "fromTime";
    public static final String COLUMN_JSON = "extra";

    //Content Uri
    public static final  Uri SMART_THINGS_DEVICE_URI = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/smartThingsDevice");
    public static final  Uri SMART_THINGS_SCHEDULE_CONFIG_URI = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/smartThingsScheduleConfig");
    public static final  Uri SMART_THINGS_SCENE_URI = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/smartThingsScene");
    public static final  Uri FACILITY_GROUP_URI  = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/facilityGroup");
    public static final  Uri FACILITY_URI  = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/facility");
    public static final  Uri FEEDBACK_URI  = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/feedback");
    public static final  Uri FACILITY_BOOKING_URI = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/facilityBooking");
    public static final  Uri FREQUENT_VISITOR_URI = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/frequentVisitor");
    public static final  Uri DAY_OF_WEEK_FREQUENCY_URI = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/dayOfWeekFrequency");
    public static final  Uri EVENT_URI = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/event");
    public static final  Uri INVITATION_URI = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/invitation");
    public static final  Uri NOTIFICATION_URI = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/notification");
    public static final  Uri SYSTEM_CONFIG_URI = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/systemConfiguration");

    private static final  Uri HUB_URI = Uri.parse("content://"+KeppelAppProviderContract.PROVIDER_NAME+"/hubs");
}
