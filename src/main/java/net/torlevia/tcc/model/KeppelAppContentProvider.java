package net.torlevia.tcc.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import m.a.a.e_2;
import m.a.a.g_2;

/**
 * Exposes the model tables through one content authority. Each table answers a collection path,
 * and most also answer a path ending in a numeric id. Every read and write goes through the
 * database from cupboardSQLiteOpenHelper.
 */
public class KeppelAppContentProvider extends ContentProvider {

    /**
     * Match codes handed to the UriMatcher. From 0 to 23 they come in pairs: the even code is the
     * single-row path and the odd code the collection path. Every code must stay distinct, because
     * each switch below branches on it alone.
     */
    private static final int SMART_THINGS_DEVICE = 0;
    private static final int SMART_THINGS_DEVICES = 1;
    private static final int SMART_THINGS_SCHEDULE_CONFIG = 2;
    private static final int SMART_THINGS_SCHEDULE_CONFIGS = 3;
    private static final int FACILITY_GROUP = 4;
    private static final int FACILITY_GROUPS = 5;
    private static final int FACILITY = 6;
    private static final int FACILITIES = 7;
    private static final int FACILITY_BOOKING = 8;
    private static final int FACILITY_BOOKINGS = 9;
    private static final int FREQUENT_VISITOR = 10;
    private static final int FREQUENT_VISITORS = 11;

    private static final int DAY_OF_WEEK_FREQUENCY = 12;
    private static final int DAY_OF_WEEK_FREQUENCIES = 13;
    private static final int EVENT = 14;
    private static final int EVENTS = 15;
    private static final int INVITATION = 16;
    private static final int INVITATIONS = 17;
    private static final int NOTIFICATION = 18;
    private static final int NOTIFICATIONS = 19;
    private static final int SYSTEM_CONFIGURATION = 20;
    private static final int SYSTEM_CONFIGURATIONS = 21;
    private static final int SMART_THINGS_SCENE = 22;
    private static final int SMART_THINGS_SCENES = 23;
    /**
     * This one code stands for both feedback paths, so the switch statements cannot tell them
     * apart.
     */
    private static final int FEEDBACK = 24;
    
    /**
     * Set in onCreate. Every other method uses it, so none of them may run before onCreate has set
     * it.
     */
    private CupboardSQLiteOpenHelper cupboardSQLiteOpenHelper;
    /**
     * Built once when the class loads and shared by every instance.
     */
    private static final UriMatcher uriMatcher=getUriMatcher();
    
    private static UriMatcher getUriMatcher() {
        // NO_MATCH is the root code, so any URI that no pattern matches returns -1. No case takes
        // -1, so each switch falls through with its default result.
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Each path here has to equal the last segment of the matching URI in
        // KeppelAppProviderContract. Otherwise the URIs that insert hands back, and the ones
        // callers build from the contract, would not match. "#" accepts only a numeric segment, so
        // "smartThingsDevice/abc" does not match.
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "smartThingsDevice", SMART_THINGS_DEVICES);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "smartThingsDevice/#", SMART_THINGS_DEVICE);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "smartThingsScheduleConfig", SMART_THINGS_SCHEDULE_CONFIGS);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "smartThingsScheduleConfig/#", SMART_THINGS_SCHEDULE_CONFIG);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "smartThingsScene", SMART_THINGS_SCENES);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "smartThingsScene/#", SMART_THINGS_SCENE);

        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "facilityGroup", FACILITY_GROUPS);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "facilityGroup/#", FACILITY_GROUP);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "facility", FACILITIES);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "facility/#", FACILITY);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "facilityBooking", FACILITY_BOOKINGS);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "facilityBooking/#", FACILITY_BOOKING);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "frequentVisitor", FREQUENT_VISITORS);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "frequentVisitor/#", FREQUENT_VISITOR);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "dayOfWeekFrequency", DAY_OF_WEEK_FREQUENCIES);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "dayOfWeekFrequency/#", DAY_OF_WEEK_FREQUENCY);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "event", EVENTS);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "event/#", EVENT);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "invitation", INVITATIONS);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "invitation/#", INVITATION);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "notification", NOTIFICATIONS);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "notification/#", NOTIFICATION);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "systemConfiguration", SYSTEM_CONFIGURATIONS);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "systemConfiguration/#", SYSTEM_CONFIGURATION);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "feedback", FEEDBACK);
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "feedback/#", FEEDBACK);
        return  uriMatcher;
    }

    /**
     * Removes rows that satisfy the caller's selection and arguments from the table chosen by the
     * URI. It returns the count kept in result, which is 0 for any code without a case.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase = cupboardSQLiteOpenHelper.getWritableDatabase();
        int result = 0;
        
        // Only the collection codes (and FEEDBACK) have a case here. Any other code leaves result
        // at 0.
        switch (uriMatcher.match(uri)){
            case SMART_THINGS_DEVICES:
                result = e_2.a().j(sqLiteDatabase).e(SmartThingsDevice.class,selection,selectionArgs);
                break;
            case SMART_THINGS_SCHEDULE_CONFIGS:
                result = e_2.a().j(sqLiteDatabase).e(SmartThingsScheduleConfig.class,selection,selectionArgs);
                break;
            case FACILITY_GROUPS:
                result = e_2.a().j(sqLiteDatabase).e(FacilityGroup.class,selection,selectionArgs);
                break;
            case FACILITIES:
                result = e_2.a().j(sqLiteDatabase).e(Facility.class,selection,selectionArgs);
                break;
            case FACILITY_BOOKINGS:
                result = e_2.a().j(sqLiteDatabase).e(FacilityBooking.class,selection,selectionArgs);
                break;
            case FREQUENT_VISITORS:
                result = e_2.a().j(sqLiteDatabase).e(FrequentVisitor.class,selection,selectionArgs);
                break;
            case DAY_OF_WEEK_FREQUENCIES:
                result = e_2.a().j(sqLiteDatabase).e(DayOfWeekFrequency.class,selection,selectionArgs);
                break;
            case EVENTS:
                result = e_2.a().j(sqLiteDatabase).e(Event.class,selection,selectionArgs);
                break;
            case INVITATIONS:
                result = e_2.a().j(sqLiteDatabase).e(Invitation.class,selection,selectionArgs);
                break;
            case NOTIFICATIONS:
                result = e_2.a().j(sqLiteDatabase).e(Notification.class,selection,selectionArgs);
                break;
            case SYSTEM_CONFIGURATIONS:
                result = e_2.a().j(sqLiteDatabase).e(SystemConfiguration.class,selection,selectionArgs);
                break;
            case SMART_THINGS_SCENES:
                result = e_2.a().j(sqLiteDatabase).e(SmartThingsScene.class,selection,selectionArgs);
                break;
            case FEEDBACK:
                result = e_2.a().j(sqLiteDatabase).e(FeedBack.class,selection,selectionArgs);
                break;
        }
        // Observers of this URI are told about the change only when the count is positive. A
        // delete that removed nothing raises no change event.
        if(result > 0){
            getContext().getContentResolver().notifyChange(uri,null);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Adds a row built from values to the table chosen by the URI and returns a URI for that row.
     * It returns null when the URI matches nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase sqLiteDatabase = cupboardSQLiteOpenHelper.getWritableDatabase();
        
        Uri uriResult = null;
        
        // The single-row and collection codes share one branch, so the numeric id in a path like
        // ".../event/7" plays no part in where the row goes.
        switch (uriMatcher.match(uri)){
            case SMART_THINGS_DEVICE:
            case SMART_THINGS_DEVICES:
                long device_id = e_2.a().j(sqLiteDatabase).g(SmartThingsDevice.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI+"/"+device_id);
                break;
            case SMART_THINGS_SCHEDULE_CONFIG:
            case SMART_THINGS_SCHEDULE_CONFIGS:
                long smartDevice_id = e_2.a().j(sqLiteDatabase).g(SmartThingsScheduleConfig.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.SMART_THINGS_SCHEDULE_CONFIG_URI+"/"+smartDevice_id);
                break;
            case FACILITY_GROUPS:
            case FACILITY_GROUP:
                long facilityGroupId = e_2.a().j(sqLiteDatabase).g(FacilityGroup.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.FACILITY_GROUP_URI+"/"+facilityGroupId);
                break;
            case FACILITIES:
            case FACILITY:
                long facility_id = e_2.a().j(sqLiteDatabase).g(Facility.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.FACILITY_URI+"/"+facility_id);
                break;
            case FACILITY_BOOKINGS:
            case FACILITY_BOOKING:
                long facilityBooking_id = e_2.a().j(sqLiteDatabase).g(FacilityBooking.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.FACILITY_BOOKING_URI+"/"+facilityBooking_id);
                break;
            case FREQUENT_VISITORS:
            case FREQUENT_VISITOR:
                long frequentVisitor_id = e_2.a().j(sqLiteDatabase).g(FrequentVisitor.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.FREQUENT_VISITOR_URI+"/"+frequentVisitor_id);
                break;
            case DAY_OF_WEEK_FREQUENCIES:
            case DAY_OF_WEEK_FREQUENCY:
                long dayOfWeekFrequency_id = e_2.a().j(sqLiteDatabase).g(DayOfWeekFrequency.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.DAY_OF_WEEK_FREQUENCY_URI+"/"+dayOfWeekFrequency_id);
                break;
            case EVENTS:
            case EVENT:
                long event_id = e_2.a().j(sqLiteDatabase).g(Event.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.EVENT_URI+"/"+event_id);
                break;
            case INVITATION:
            case INVITATIONS:
                long invitation_id = e_2.a().j(sqLiteDatabase).g(Invitation.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.INVITATION_URI+"/"+invitation_id);
                break;
            case NOTIFICATION:
            case NOTIFICATIONS:
                long notification_id = e_2.a().j(sqLiteDatabase).g(Notification.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.NOTIFICATION_URI+"/"+notification_id);
                break;
            case SYSTEM_CONFIGURATION:
            case SYSTEM_CONFIGURATIONS:
                long systemConfiguration_id = e_2.a().j(sqLiteDatabase).g(SystemConfiguration.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.SYSTEM_CONFIG_URI+"/"+systemConfiguration_id);
                break;
            case SMART_THINGS_SCENE:
            case SMART_THINGS_SCENES:
                long smartThingsScene_id = e_2.a().j(sqLiteDatabase).g(SmartThingsScene.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.SMART_THINGS_SCENE_URI+"/"+smartThingsScene_id);
                break;
            case FEEDBACK:
                long feedback_id = e_2.a().j(sqLiteDatabase).g(FeedBack.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.FEEDBACK_URI+"/"+feedback_id);
                break;
        }
        // Notifies the URI the caller passed in, not the new row's URI. A cursor registered on the
        // collection path is therefore told about an insert made on that same path.
        if(uriResult != null){
            getContext().getContentResolver().notifyChange(uri,null);
        }
        return uriResult;
    }

    /**
     * Only the helper is built here. The database is first asked for inside delete, insert or
     * query. Returning true tells the platform the provider loaded.
     */
    @Override
    public boolean onCreate() {
        cupboardSQLiteOpenHelper = new CupboardSQLiteOpenHelper(getContext());
        return true;
    }

    /**
     * Each collection code applies the caller's projection, then the selection with its arguments,
     * then the sort order, in that order for every table. A URI with no case gets null back.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {

        SQLiteDatabase sqLiteDatabase = cupboardSQLiteOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        
        // As in delete, only the collection codes (and FEEDBACK) produce a cursor.
        switch (uriMatcher.match(uri)){
            case SMART_THINGS_DEVICES:
                g_2.b smartDeviceQueryBuilder = e_2.a().j(sqLiteDatabase).h(SmartThingsDevice.class);

                smartDeviceQueryBuilder.d(projection);
                smartDeviceQueryBuilder.e(selection,selectionArgs);
                smartDeviceQueryBuilder.b(sortOrder);

                cursor = smartDeviceQueryBuilder.a();
                break;
            case SMART_THINGS_SCHEDULE_CONFIGS:
                g_2.b smartThingsScheduleConfigQueryBuilder = e_2.a().j(sqLiteDatabase).h(SmartThingsScheduleConfig.class);

                smartThingsScheduleConfigQueryBuilder.d(projection);
                smartThingsScheduleConfigQueryBuilder.e(selection,selectionArgs);
                smartThingsScheduleConfigQueryBuilder.b(sortOrder);

                cursor = smartThingsScheduleConfigQueryBuilder.a();
                break;
            case FACILITY_GROUPS:
                g_2.b facilityGroupQueryBuilder = e_2.a().j(sqLiteDatabase).h(FacilityGroup.class);

                facilityGroupQueryBuilder.d(projection);
                facilityGroupQueryBuilder.e(selection,selectionArgs);
                facilityGroupQueryBuilder.b(sortOrder);

                cursor = facilityGroupQueryBuilder.a();
                break;
            case FACILITIES:
                g_2.b facilityQueryBuilder = e_2.a().j(sqLiteDatabase).h(Facility.class);

                facilityQueryBuilder.d(projection);
                facilityQueryBuilder.e(selection,selectionArgs);
                facilityQueryBuilder.b(sortOrder);

                cursor = facilityQueryBuilder.a();
                break;
            case FACILITY_BOOKINGS:
                g_2.b facilityBookingQueryBuilder = e_2.a().j(sqLiteDatabase).h(FacilityBooking.class);

                facilityBookingQueryBuilder.d(projection);
                facilityBookingQueryBuilder.e(selection,selectionArgs);
                facilityBookingQueryBuilder.b(sortOrder);

                cursor = facilityBookingQueryBuilder.a();
                break;
            case FREQUENT_VISITORS:
                g_2.b frequentVisitorQueryBuilder = e_2.a().j(sqLiteDatabase).h(FrequentVisitor.class);

                frequentVisitorQueryBuilder.d(projection);
                frequentVisitorQueryBuilder.e(selection,selectionArgs);
                frequentVisitorQueryBuilder.b(sortOrder);

                cursor = frequentVisitorQueryBuilder.a();
                break;
            case DAY_OF_WEEK_FREQUENCIES:
                g_2.b dayOfWeekFrequencyQueryBuilder = e_2.a().j(sqLiteDatabase).h(DayOfWeekFrequency.class);

                dayOfWeekFrequencyQueryBuilder.d(projection);
                dayOfWeekFrequencyQueryBuilder.e(selection,selectionArgs);
                dayOfWeekFrequencyQueryBuilder.b(sortOrder);

                cursor = dayOfWeekFrequencyQueryBuilder.a();
                break;
            case EVENTS:
                g_2.b eventQueryBuilder = e_2.a().j(sqLiteDatabase).h(Event.class);

                eventQueryBuilder.d(projection);
                eventQueryBuilder.e(selection,selectionArgs);
                eventQueryBuilder.b(sortOrder);

                cursor = eventQueryBuilder.a();
                break;
            case INVITATIONS:
                g_2.b invitationQueryBuilder = e_2.a().j(sqLiteDatabase).h(Invitation.class);

                invitationQueryBuilder.d(projection);
                invitationQueryBuilder.e(selection,selectionArgs);
                invitationQueryBuilder.b(sortOrder);

                cursor = invitationQueryBuilder.a();
                break;
            case NOTIFICATIONS:
                g_2.b notificationQueryBuilder = e_2.a().j(sqLiteDatabase).h(Notification.class);

                notificationQueryBuilder.d(projection);
                notificationQueryBuilder.e(selection,selectionArgs);
                notificationQueryBuilder.b(sortOrder);

                cursor = notificationQueryBuilder.a();
                break;
            case SYSTEM_CONFIGURATIONS:
                g_2.b systemConfigurationQueryBuilder = e_2.a().j(sqLiteDatabase).h(SystemConfiguration.class);

                systemConfigurationQueryBuilder.d(projection);
                systemConfigurationQueryBuilder.e(selection,selectionArgs);
                systemConfigurationQueryBuilder.b(sortOrder);

                cursor = systemConfigurationQueryBuilder.a();
                break;
            case SMART_THINGS_SCENES:
                g_2.b smartThingsSceneQueryBuilder = e_2.a().j(sqLiteDatabase).h(SmartThingsScene.class);

                smartThingsSceneQueryBuilder.d(projection);
                smartThingsSceneQueryBuilder.e(selection,selectionArgs);
                smartThingsSceneQueryBuilder.b(sortOrder);

                cursor = smartThingsSceneQueryBuilder.a();
                break;
            case FEEDBACK:
                g_2.b feedbackQueryBuilder = e_2.a().j(sqLiteDatabase).h(FeedBack.class);

                feedbackQueryBuilder.d(projection);
                feedbackQueryBuilder.e(selection,selectionArgs);
                feedbackQueryBuilder.b(sortOrder);

                cursor = feedbackQueryBuilder.a();
                break;
        }

        // Registering the request URI lets the notifyChange calls in insert and delete reach this
        // cursor's observers, so lists built on it can reload.
        if(cursor != null){
            cursor.setNotificationUri(getContext().getContentResolver(),uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
