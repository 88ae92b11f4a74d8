/*
 * Serves several app tables through Android's ContentProvider interface, mapping content URIs
 * under one authority onto entity classes stored with Cupboard. A static UriMatcher turns each
 * incoming URI into an integer code. Each of delete, insert and query switches on that code to
 * pick the entity class, then runs the matching Cupboard call on a database taken from the helper
 * created in onCreate. Android runs onCreate before it sends any requests, so the helper is set by
 * the time those methods read it. Changes are announced on the request URI, and query attaches
 * that same URI to the cursor it returns, so observers see later inserts and deletes.
 */
package net.torlevia.tcc.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

public class KeppelAppContentProvider extends ContentProvider {

    /**
     * Each entity has a pair of match codes. For codes 0 through 23, the even code is the
     * single-row path/# pattern and the odd code is the bare collection path. The feedback pair at
     * 24 and 25 has the reverse order.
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
     * FEEDBACK is the collection path and FEEDBACK_ITEM the single-row path.
     */
    private static final int FEEDBACK = 24;
    private static final int FEEDBACK_ITEM = 25;
    
    /**
     * Created once in onCreate and read by delete, insert and query. Each of these asks it for a
     * writable database on every call instead of keeping the database in a field.
     */
    private CupboardSQLiteOpenHelper cupboardSQLiteOpenHelper;
    /**
     * Built once when the class loads and shared by all provider instances. The root is NO_MATCH,
     * so a URI with an unknown path or authority gets a code that hits no case in any switch
     * below.
     */
    private static final UriMatcher uriMatcher=getUriMatcher();
    
    /**
     * Registers two patterns for each entity under PROVIDER_NAME: the bare path for the
     * collection, and path/# for one row, where # matches only a numeric segment. For example, the
     * authority plus /event gives EVENTS, /event/42 gives EVENT, and /event/abc gives no match.
     * These path strings must stay identical to the ones built into the KeppelAppProviderContract
     * URIs, because insert returns URIs built from those constants.
     */
    private static UriMatcher getUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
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
        uriMatcher.addURI(KeppelAppProviderContract.PROVIDER_NAME, "feedback/#", FEEDBACK_ITEM);
        return  uriMatcher;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase = cupboardSQLiteOpenHelper.getWritableDatabase();
        // Stays 0 when no case matches, which also skips the change notification below.
        int result = 0;
        
        switch (uriMatcher.match(uri)){
            case SMART_THINGS_DEVICES:
                // The cases differ only in the entity class given to Cupboard, which chooses the
                // table. Selection and selectionArgs are passed on unchanged, so callers must use
                // that entity's column names, such as the constants in KeppelAppProviderContract.
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(SmartThingsDevice.class,selection,selectionArgs);
                break;
            case SMART_THINGS_SCHEDULE_CONFIGS:
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(SmartThingsScheduleConfig.class,selection,selectionArgs);
                break;
            case FACILITY_GROUPS:
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(FacilityGroup.class,selection,selectionArgs);
                break;
            case FACILITIES:
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(Facility.class,selection,selectionArgs);
                break;
            case FACILITY_BOOKINGS:
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(FacilityBooking.class,selection,selectionArgs);
                break;
            case FREQUENT_VISITORS:
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(FrequentVisitor.class,selection,selectionArgs);
                break;
            case DAY_OF_WEEK_FREQUENCIES:
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(DayOfWeekFrequency.class,selection,selectionArgs);
                break;
            case EVENTS:
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(Event.class,selection,selectionArgs);
                break;
            case INVITATIONS:
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(Invitation.class,selection,selectionArgs);
                break;
            case NOTIFICATIONS:
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(Notification.class,selection,selectionArgs);
                break;
            case SYSTEM_CONFIGURATIONS:
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(SystemConfiguration.class,selection,selectionArgs);
                break;
            case SMART_THINGS_SCENES:
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(SmartThingsScene.class,selection,selectionArgs);
                break;
            case FEEDBACK:
                result = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).delete(FeedBack.class,selection,selectionArgs);
                break;
        }
        // Observers are told only when at least one row was removed, so a delete that matched
        // nothing does not make registered cursors requery.
        if(result > 0){
            getContext().getContentResolver().notifyChange(uri,null);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase sqLiteDatabase = cupboardSQLiteOpenHelper.getWritableDatabase();
        
        // Stays null when the URI matches no case. Then nothing is written, no change is
        // announced, and the caller gets null.
        Uri uriResult = null;
        
        // Each pair of case labels lists the single-row and collection codes together, in either
        // order, so both forms of a path reach the same put call.
        switch (uriMatcher.match(uri)){
            case SMART_THINGS_DEVICE:
            case SMART_THINGS_DEVICES:
                // Cupboard's put with a class and ContentValues returns the new row id as a long.
                // That id becomes the last path segment of the returned URI.
                long device_id = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(SmartThingsDevice.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.SMART_THINGS_DEVICE_URI+"/"+device_id);
                break;
            case SMART_THINGS_SCHEDULE_CONFIG:
            case SMART_THINGS_SCHEDULE_CONFIGS:
                long smartDevice_id = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(SmartThingsScheduleConfig.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.SMART_THINGS_SCHEDULE_CONFIG_URI+"/"+smartDevice_id);
                break;
            case FACILITY_GROUPS:
            case FACILITY_GROUP:
                long facilityGroupId = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(FacilityGroup.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.FACILITY_GROUP_URI+"/"+facilityGroupId);
                break;
            case FACILITIES:
            case FACILITY:
                long facility_id = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(Facility.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.FACILITY_URI+"/"+facility_id);
                break;
            case FACILITY_BOOKINGS:
            case FACILITY_BOOKING:
                long facilityBooking_id = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(FacilityBooking.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.FACILITY_BOOKING_URI+"/"+facilityBooking_id);
                break;
            case FREQUENT_VISITORS:
            case FREQUENT_VISITOR:
                long frequentVisitor_id = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(FrequentVisitor.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.FREQUENT_VISITOR_URI+"/"+frequentVisitor_id);
                break;
            case DAY_OF_WEEK_FREQUENCIES:
            case DAY_OF_WEEK_FREQUENCY:
                long dayOfWeekFrequency_id = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(DayOfWeekFrequency.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.DAY_OF_WEEK_FREQUENCY_URI+"/"+dayOfWeekFrequency_id);
                break;
            case EVENTS:
            case EVENT:
                long event_id = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(Event.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.EVENT_URI+"/"+event_id);
                break;
            case INVITATION:
            case INVITATIONS:
                long invitation_id = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(Invitation.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.INVITATION_URI+"/"+invitation_id);
                break;
            case NOTIFICATION:
            case NOTIFICATIONS:
                long notification_id = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(Notification.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.NOTIFICATION_URI+"/"+notification_id);
                break;
            case SYSTEM_CONFIGURATION:
            case SYSTEM_CONFIGURATIONS:
                long systemConfiguration_id = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(SystemConfiguration.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.SYSTEM_CONFIG_URI+"/"+systemConfiguration_id);
                break;
            case SMART_THINGS_SCENE:
            case SMART_THINGS_SCENES:
                long smartThingsScene_id = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(SmartThingsScene.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.SMART_THINGS_SCENE_URI+"/"+smartThingsScene_id);
                break;
            case FEEDBACK:
            case FEEDBACK_ITEM:
                long feedback_id = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).put(FeedBack.class,values);
                uriResult = Uri.parse(KeppelAppProviderContract.FEEDBACK_URI+"/"+feedback_id);
                break;
        }
        if(uriResult != null){
            // The change is announced on the request URI, not on the returned row URI. This is the
            // same URI that query attaches to the cursors it returns for that path.
            getContext().getContentResolver().notifyChange(uri,null);
        }
        return uriResult;
    }

    @Override
    public boolean onCreate() {
        cupboardSQLiteOpenHelper = new CupboardSQLiteOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {

        // Reads use the same writable database handle as the write methods.
        SQLiteDatabase sqLiteDatabase = cupboardSQLiteOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        
        switch (uriMatcher.match(uri)){
            case SMART_THINGS_DEVICES:
                // The builder only gathers options through the calls that follow; the query runs
                // when getCursor is called last.
                DatabaseCompartment.QueryBuilder smartDeviceQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(SmartThingsDevice.class);

                // A null projection, selection or sortOrder is handed to the builder as it is, so
                // what gets selected and how rows are ordered is then up to Cupboard.
                smartDeviceQueryBuilder.withProjection(projection);
                smartDeviceQueryBuilder.withSelection(selection,selectionArgs);
                smartDeviceQueryBuilder.orderBy(sortOrder);

                cursor = smartDeviceQueryBuilder.getCursor();
                break;
            case SMART_THINGS_SCHEDULE_CONFIGS:
                DatabaseCompartment.QueryBuilder smartThingsScheduleConfigQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(SmartThingsScheduleConfig.class);

                smartThingsScheduleConfigQueryBuilder.withProjection(projection);
                smartThingsScheduleConfigQueryBuilder.withSelection(selection,selectionArgs);
                smartThingsScheduleConfigQueryBuilder.orderBy(sortOrder);

                cursor = smartThingsScheduleConfigQueryBuilder.getCursor();
                break;
            case FACILITY_GROUPS:
                DatabaseCompartment.QueryBuilder facilityGroupQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(FacilityGroup.class);

                facilityGroupQueryBuilder.withProjection(projection);
                facilityGroupQueryBuilder.withSelection(selection,selectionArgs);
                facilityGroupQueryBuilder.orderBy(sortOrder);

                cursor = facilityGroupQueryBuilder.getCursor();
                break;
            case FACILITIES:
                DatabaseCompartment.QueryBuilder facilityQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(Facility.class);

                facilityQueryBuilder.withProjection(projection);
                facilityQueryBuilder.withSelection(selection,selectionArgs);
                facilityQueryBuilder.orderBy(sortOrder);

                cursor = facilityQueryBuilder.getCursor();
                break;
            case FACILITY_BOOKINGS:
                DatabaseCompartment.QueryBuilder facilityBookingQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(FacilityBooking.class);

                facilityBookingQueryBuilder.withProjection(projection);
                facilityBookingQueryBuilder.withSelection(selection,selectionArgs);
                facilityBookingQueryBuilder.orderBy(sortOrder);

                cursor = facilityBookingQueryBuilder.getCursor();
                break;
            case FREQUENT_VISITORS:
                DatabaseCompartment.QueryBuilder frequentVisitorQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(FrequentVisitor.class);

                frequentVisitorQueryBuilder.withProjection(projection);
                frequentVisitorQueryBuilder.withSelection(selection,selectionArgs);
                frequentVisitorQueryBuilder.orderBy(sortOrder);

                cursor = frequentVisitorQueryBuilder.getCursor();
                break;
            case DAY_OF_WEEK_FREQUENCIES:
                DatabaseCompartment.QueryBuilder dayOfWeekFrequencyQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(DayOfWeekFrequency.class);

                dayOfWeekFrequencyQueryBuilder.withProjection(projection);
                dayOfWeekFrequencyQueryBuilder.withSelection(selection,selectionArgs);
                dayOfWeekFrequencyQueryBuilder.orderBy(sortOrder);

                cursor = dayOfWeekFrequencyQueryBuilder.getCursor();
                break;
            case EVENTS:
                DatabaseCompartment.QueryBuilder eventQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(Event.class);

                eventQueryBuilder.withProjection(projection);
                eventQueryBuilder.withSelection(selection,selectionArgs);
                eventQueryBuilder.orderBy(sortOrder);

                cursor = eventQueryBuilder.getCursor();
                break;
            case INVITATIONS:
                DatabaseCompartment.QueryBuilder invitationQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(Invitation.class);

                invitationQueryBuilder.withProjection(projection);
                invitationQueryBuilder.withSelection(selection,selectionArgs);
                invitationQueryBuilder.orderBy(sortOrder);

                cursor = invitationQueryBuilder.getCursor();
                break;
            case NOTIFICATIONS:
                DatabaseCompartment.QueryBuilder notificationQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(Notification.class);

                notificationQueryBuilder.withProjection(projection);
                notificationQueryBuilder.withSelection(selection,selectionArgs);
                notificationQueryBuilder.orderBy(sortOrder);

                cursor = notificationQueryBuilder.getCursor();
                break;
            case SYSTEM_CONFIGURATIONS:
                DatabaseCompartment.QueryBuilder systemConfigurationQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(SystemConfiguration.class);

                systemConfigurationQueryBuilder.withProjection(projection);
                systemConfigurationQueryBuilder.withSelection(selection,selectionArgs);
                systemConfigurationQueryBuilder.orderBy(sortOrder);

                cursor = systemConfigurationQueryBuilder.getCursor();
                break;
            case SMART_THINGS_SCENES:
                DatabaseCompartment.QueryBuilder smartThingsSceneQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(SmartThingsScene.class);

                smartThingsSceneQueryBuilder.withProjection(projection);
                smartThingsSceneQueryBuilder.withSelection(selection,selectionArgs);
                smartThingsSceneQueryBuilder.orderBy(sortOrder);

                cursor = smartThingsSceneQueryBuilder.getCursor();
                break;
            case FEEDBACK:
                DatabaseCompartment.QueryBuilder feedbackQueryBuilder = CupboardFactory.cupboard().withDatabase(sqLiteDatabase).query(FeedBack.class);

                feedbackQueryBuilder.withProjection(projection);
                feedbackQueryBuilder.withSelection(selection,selectionArgs);
                feedbackQueryBuilder.orderBy(sortOrder);

                cursor = feedbackQueryBuilder.getCursor();
                break;
        }

        // Registers the request URI on the cursor, so notifyChange calls on that URI from insert
        // or delete mark the cursor as changed and let its users requery. This step is skipped
        // when no case matched and the cursor is null.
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
