package net.torlevia.tcc.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import m.a.a.c_2;
import m.a.a.e_2;

/**
 * The static block runs once when the class loads, so the setup and every registration below
 * happen before any onCreate or onUpgrade.
 */
public class CupboardSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "TccApp.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    private static final int DATABASE_VERSION = 2;

    static {
        c_2 builder = new c_2();
        builder.b();
        e_2.b(builder.a());
        e_2.a().g(SmartThingsDevice.class);
        e_2.a().g(SmartThingsScheduleConfig.class);
        e_2.a().g(SmartThingsScene.class);
        e_2.a().g(FacilityGroup.class);
        e_2.a().g(Facility.class);
        e_2.a().g(FacilityBooking.class);
        e_2.a().g(FrequentVisitor.class);
        e_2.a().g(Event.class);
        e_2.a().g(Notification.class);
        e_2.a().g(SystemConfiguration.class);
    }

    public CupboardSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        e_2.a().j(db).d();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        e_2.a().j(db).m();
    }
}
