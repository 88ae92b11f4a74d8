/*
 * Opens the app's SQLite database and has Cupboard create or upgrade one table per registered
 * entity class. The static block runs once when the class loads, before any constructor. This
 * means the global Cupboard is configured and all twelve classes are registered before onCreate or
 * onUpgrade can run.
 */
package net.torlevia.tcc.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

public class CupboardSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "TccApp.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices that hold an older database,
     * which is how new entities or fields reach existing installs.
     */
    private static final int DATABASE_VERSION = 2;

    static {
        CupboardBuilder builder = new CupboardBuilder();
        // Without this, the @Column renames and @Ignore exclusions on the entities would not be
        // applied.
        builder.useAnnotations();
        CupboardFactory.setCupboard(builder.build());
        CupboardFactory.cupboard().register(SmartThingsDevice.class);
        CupboardFactory.cupboard().register(SmartThingsScheduleConfig.class);
        CupboardFactory.cupboard().register(SmartThingsScene.class);
        CupboardFactory.cupboard().register(FacilityGroup.class);
        CupboardFactory.cupboard().register(Facility.class);
        CupboardFactory.cupboard().register(FacilityBooking.class);
        CupboardFactory.cupboard().register(FrequentVisitor.class);
        CupboardFactory.cupboard().register(Event.class);
        CupboardFactory.cupboard().register(Notification.class);
        CupboardFactory.cupboard().register(SystemConfiguration.class);
        CupboardFactory.cupboard().register(DayOfWeekFrequency.class);
        CupboardFactory.cupboard().register(Invitation.class);
    }

    public CupboardSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CupboardFactory.cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CupboardFactory.cupboard().withDatabase(db).upgradeTables();
    }
}
