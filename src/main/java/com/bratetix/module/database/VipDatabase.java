/*
 * Stores the app's configuration in one SQLite database, reached through a single lazily created
 * instance. The data is one selected global system, the vip system linked to it, that vip system's
 * connection data with MQTT, STUN and TURN child rows, its devices of seven kinds, opendoor
 * actions, memos, call times and audio settings. Most device and connection queries are scoped by
 * a subquery that finds the vip_system row joined to the global_system row with selected = 1. So a
 * global system must be inserted or selected, and a vip system inserted under it, before device or
 * connection saves store anything. Public methods are synchronized on the instance and return -1,
 * 0, null or an empty list when open() has not succeeded or close() was called. Saves of device
 * maps write one row per entry with replace and return the id of the last row written.
 */
package com.bratetix.module.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratetix.module.api.AudioSettings;
import com.bratetix.module.api.DeviceEntry;
import com.bratetix.module.database.model.DatabaseRecord;
import com.bratetix.module.database.model.DatabaseSettings;
import com.bratetix.module.session.AuthType;
import com.bratetix.module.session.Credentials;
import com.bratetix.module.session.SessionData;
import com.bratetix.module.session2.Session;
import com.bratetix.module.session.login.ActiveLogin;
import com.bratetix.module.session.login.DeviceType;
import com.bratetix.module.session.login.LevelLogin;
import com.bratetix.module.session.login.SecureLogin;
import com.bratetix.module.session.login.SlotLogin;
import com.bratetix.module.session.login.StatusLogin;
import com.bratetix.module.session.login.ZoneLogin;
import com.bratetix.module.session.login.connection.AddressType;
import com.bratetix.module.session.login.connection.ConnectionDetails;
import com.bratetix.module.session.login.connection.ConnectionState;
import com.bratetix.module.session.rtsp.RtspSession;
import com.bratetix.module.utils.Bounds;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/** database class for sqLite; implemented as singleton **/
public class VipDatabase
{
/**
 * Null until open() succeeds and again after close(); isClosed() tests only this field. The
 * private query helpers use it without that check, so they depend on a caller that already checked
 * it while holding the lock.
 */
private SQLiteDatabase database;
/**
 * Built once per instance from the application context; open() asks it for a writable database and
 * close() closes it.
 */
private DatabaseHelper helper;
/**
 * Shared instance created by the first getInstance call; later calls return it whatever context
 * they pass, and nothing in this class resets it.
 */
private static VipDatabase instance;

//creazione del singleton
private VipDatabase(Context context)
{
    // The application context is used so the helper keeps no reference to whatever shorter-lived
    // context the first caller passed.
    this.helper = new DatabaseHelper(context.getApplicationContext());
    // Nothing is opened here; until open() is called every public method takes its closed-state
    // branch.
    this.database = null;
}

//ritorna true se il db è chiuso
public synchronized boolean isClosed()
{
    // Only checks whether open() stored a database reference; it does not query the underlying
    // SQLiteDatabase for its open state.
    return this.database == null;
}

//apre il db
public synchronized void open()
{
    try
    {
        // Any exception from getWritableDatabase is printed and swallowed. The field then keeps
        // its previous value, so after a failed first open isClosed() still returns true and other
        // methods return their closed-state defaults.
        this.database = this.helper.getWritableDatabase();
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
}

//chiude il db
public synchronized void close()
{
    // Closing the helper closes the database it handed out; clearing the field afterwards makes
    // every later call take its closed-state branch until open() runs again.
    this.helper.close();
    this.database = null;
}

//crea un'istanza del db o, se esiste già, la restituisce
public static synchronized VipDatabase getInstance(Context context)
{
    // The check and the creation both run under the static class lock, so concurrent first calls
    // still produce one instance.
    if(instance == null) instance = new VipDatabase(context);
    return instance;
}

//converte un intero in un boolean
private boolean intToBoolean(int value)
{
    // Any positive value is true: 1 gives true, while 0 and negative values give false.
    // loadAudioSettings does not use this and treats any non-zero value, including negatives, as
    // true.
    return value > 0;
}

//converte un boolean in un intero
private int booleanToInt(boolean value)
{
    // Flag columns such as virtual, emergency_call and selected are written through this as 1 or 0
    // and read back through intToBoolean.
    return value ? 1 : 0;
}

//salva i dati dei dispositivi "actuator" e ritorna l'id dell'ultima riga salvata; "actuators" è una mappa che contiene, per ogni istanza, l'hash ed il contenuto del dispositivo
public synchronized long saveActuators(HashMap<String, SlotLogin> actuators)
{
    // Returns -1 when closed, when no vip system is selected, or when the map is empty, because
    // status is only set inside the loop.
    if(this.isClosed()) return -1;
    // Rows are keyed to the selected vip system; this is -1 when no global system is selected or
    // it has no vip_system row, and then nothing is written.
    int vipId = this.getSelectedVipId();
    long status = -1;

    if (vipId > -1)
    {
        //aggiunta dei dati di un dispositivo alla tabella relativa
        for (Map.Entry<String, SlotLogin> actuatorEntry : actuators.entrySet())
        {
            // Each map entry becomes one row. The map key is not stored; the id column comes from
            // the actuator's own getHash(). replace removes any row that conflicts on a unique key
            // of the table before inserting, and status ends as the row id of the last entry
            // written, or -1 if that last write failed.
            SlotLogin actuator = actuatorEntry.getValue();
            ContentValues values = new ContentValues();
            values.put("vip_id", vipId);
            values.put("id", actuator.getHash());
            values.put("name", actuator.getName());
            values.put("vipaddr", actuator.getCode());
            values.put("expansion_idx", actuator.getChannel());
            values.put("rele", actuator.getSlot());
            // virtual holds isEnabled() as 1 or 0, expansion_idx holds the channel and rele holds
            // the slot; loadActuator reads these same columns back.
            values.put("virtual", this.booleanToInt(actuator.isEnabled()));
            status = this.database.replace("vip_actuator", null, values);
        }
    }
    return status;
}

//carica i dati di un dispositivo "actuator" con "objectId" specificato
public synchronized SlotLogin loadActuator(String objectId)
{
    if(this.isClosed()) return null;
    // The subquery yields the selected vip system's id. When nothing is selected it yields NULL,
    // vip_id = NULL is never true in SQL, and the query returns no rows. objectId is bound as a
    // parameter, not formatted into the text.
    String sqlStatement = String.format("SELECT * FROM %s WHERE (%s = (%s) AND %s = ?)", "vip_actuator", "vip_id",
            "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1",
            "id");

    Cursor cursor = this.database.rawQuery(sqlStatement, new String[] { String.valueOf(objectId) });
    SlotLogin actuator = null;

    if (cursor != null)
    {
        // Column indices are looked up once before the row is read; getColumnIndex gives -1 for a
        // column the result does not contain.
        int nameColumn = cursor.getColumnIndex("name");
        int codeColumn = cursor.getColumnIndex("vipaddr");
        int channelColumn = cursor.getColumnIndex("expansion_idx");
        int slotColumn = cursor.getColumnIndex("rele");
        int virtualColumn = cursor.getColumnIndex("virtual");

        // Only the first matching row is used; with no match the method returns null.
        if (cursor.moveToFirst())
        {
            String name = cursor.getString(nameColumn);
            String code = cursor.getString(codeColumn);
            int slot = cursor.getInt(slotColumn);
            int channel = cursor.getInt(channelColumn);
            actuator = new SlotLogin();
            // configure takes slot before channel. rele feeds slot and expansion_idx feeds
            // channel, matching how saveActuators wrote them.
            actuator.configure(name, code, slot, channel);
            actuator.setEnabled(this.intToBoolean(cursor.getInt(virtualColumn)));
        }
        cursor.close();
    }
    return actuator;
}

//salva lo stato di un attuatore aggiuntivo del vip system selezionato e ritorna l'id della riga salvata
public synchronized long saveAdditionalActuator(ConnectionState attuactor)
{
    // Returns 0, not -1, when the database is closed. -1 still means a null argument, no selected
    // vip system or a failed replace.
    if(this.isClosed()) return 0;
    long status = -1;

    if (attuactor != null)
    {
        int vipId = this.getSelectedVipId();
        if (vipId > -1)
        {
            ContentValues values = new ContentValues();
            values.put("vip_id", vipId);
            // Links the element id from getAddress() to the enabled flag from isReady(). The
            // boolean goes straight into ContentValues and SQLite stores it as 1 or 0.
            values.put("element_id", attuactor.getAddress());
            values.put("enabled", attuactor.isReady());
            status = this.database.replace("vip_additional_actuator", null, values);
        }
    }
    return status;
}

//elimina tutti i dati relativi ai dispositivi "actuator" salvati nel db e ritorna il numero di righe eliminate
public synchronized int deleteActuators()
{
    if (this.isClosed()) return 0;
    // Deletes only rows of the selected vip system; with none selected the subquery is NULL and no
    // rows match.
    String selection = String.format("%s=(%s)", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    return this.database.delete("vip_actuator", selection, null);
}

/**
 * Removes the selected vip system's rows from vip_additional_actuator and returns how many were
 * deleted; 0 when closed or when nothing is selected.
 */
public synchronized int deleteAdditionalActuators()
{
    if (this.isClosed()) return 0;
    String selection = String.format("%s=(%s)", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    return this.database.delete("vip_additional_actuator", selection, null);
}

//salva i tempi della chiamata sostituendo quelli precedenti e ritorna l'id della riga inserita
public synchronized long saveCallTime(int alert, int outInitiated, int connected, int icConnected, int slConnected, int close, int proceeding)
{
    // The old rows are deleted before one new row is inserted, so call_time holds a single row
    // when written only through this method. Returns the new row id, or -1 when closed or when the
    // insert fails.
    if(this.isClosed()) return -1;
    long status = -1;

    //cancello la callTime effettuata in precedenza
    this.deleteCallTime();
    ContentValues values = new ContentValues();
    values.put("alert", alert);
    values.put("out_initiated", outInitiated);
    values.put("connected", connected);
    values.put("ic_connected", icConnected);
    values.put("sl_connected", slConnected);
    values.put("close", close);
    values.put("proceeding", proceeding);
    //inserisco la nuova callTime
    status = this.database.insert("call_time", null, values);
    return status;
}

//cancella tutti i dati relativi alle callTime salvati nel db e ritorna il numero di righe eliminate
public synchronized int deleteCallTime()
{
    // A null selection removes every row, since call times are not tied to any vip system.
    if(this.isClosed()) return 0;
    String selection = null;
    String[] selectionArgs = null;
    return this.database.delete("call_time", selection, selectionArgs);
}

//carica i dati relativi alla callTime salvata nel db
public synchronized Bounds loadCallTime()
{
    if(this.isClosed()) return null;
    String[] projection = null;
    String selection = null;
    String[] selectionArgs = null;
    String groupBy = null;
    String having = null;
    String orderBy = null;
    // Every argument is null, so all columns of every row are read; saveCallTime keeps that to one
    // row.
    Cursor cursor = this.database.query("call_time", projection, selection, selectionArgs, groupBy, having, orderBy);
    Bounds bound = null;

    if (cursor != null)
    {
        if(cursor.moveToFirst())
        {
            // Columns are read in a different order than Bounds takes them. The constructor
            // arguments follow saveCallTime's parameter order: alert, outInitiated, connected,
            // icConnected, slConnected, close, proceeding.
            int alert = cursor.getInt(cursor.getColumnIndex("alert"));
            int proceeding = cursor.getInt(cursor.getColumnIndex("proceeding"));
            int outInitiated = cursor.getInt(cursor.getColumnIndex("out_initiated"));
            int connected = cursor.getInt(cursor.getColumnIndex("connected"));
            int icConnected = cursor.getInt(cursor.getColumnIndex("ic_connected"));
            int slConnected = cursor.getInt(cursor.getColumnIndex("sl_connected"));
            int close = cursor.getInt(cursor.getColumnIndex("close"));
            bound = new Bounds(alert, outInitiated, connected, icConnected, slConnected, close, proceeding);
        }
        cursor.close();
    }
    return bound;
}

//salva i dati dei dispositivi "cps" e ritorna l'id dell'ultima riga salvata; "cps" è una mappa che contiene, per ogni istanza, l'hash ed il contenuto del dispositivo
public synchronized long saveCps(HashMap<String, ActiveLogin> cps)
{
    // Same pattern as saveActuators, with the body inside the open check. Returns -1 when closed,
    // when no vip system is selected or when the map is empty.
    if(!this.isClosed())
    {
        int vipId = this.getSelectedVipId();
        long status = -1;

        if (vipId > -1)
        {
            //aggiunta dei dati di un dispositivo alla tabella relativa
            for (Map.Entry<String, ActiveLogin> entry : cps.entrySet())
            {
                ActiveLogin element = entry.getValue();
                ContentValues values = new ContentValues();
                values.put("vip_id", vipId);
                values.put("id", element.getHash());
                values.put("name", element.getName());
                values.put("vipaddr", element.getCode());
                // emergency_call stores isActive() and virtual stores isEnabled(), each as 1 or 0;
                // loadCps restores the first through configure and the second through setEnabled.
                values.put("emergency_call", this.booleanToInt(element.isActive()));
                values.put("virtual", this.booleanToInt(element.isEnabled()));
                status = this.database.replace("vip_cps", null, values);
            }
        }
        return status;
    }
    return -1;
}

//carica i dati di un dispositivo "cps" con "objectId" specificato
public synchronized ActiveLogin loadCps(String objectId)
{
    if(!this.isClosed())
    {
        // Looks the id up only among rows of the selected vip system; the id is bound, the table
        // and column names are fixed text.
        String sqlStatement = String.format("SELECT * FROM %s WHERE (%s = (%s) AND %s = ?)", "vip_cps", "vip_id",
                "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1",
                "id");

        Cursor cursor = this.database.rawQuery(sqlStatement, new String[] { String.valueOf(objectId) });
        ActiveLogin element = null;

        if (cursor != null)
        {
            int nameColumn = cursor.getColumnIndex("name");
            int codeColumn = cursor.getColumnIndex("vipaddr");
            int statusColumn = cursor.getColumnIndex("emergency_call");
            int virtualColumn = cursor.getColumnIndex("virtual");

            if (cursor.moveToFirst())
            {
                String name = cursor.getString(nameColumn);
                String code = cursor.getString(codeColumn);
                // The stored flag becomes the third configure argument; any positive integer
                // counts as true.
                boolean status = this.intToBoolean(cursor.getInt(statusColumn));
                element = new ActiveLogin();
                element.configure(name, code, status);
                element.setEnabled(this.intToBoolean(cursor.getInt(virtualColumn)));
            }
            cursor.close();
        }
        return element;
    }
    return null;
}

//cancella tutti i dati relativi ai dispositivi "cps" salvati nel db e ritorna il numero di righe eliminate
public synchronized int deleteCps()
{
    if(this.isClosed()) return 0;
    // Scoped by the selected-vip subquery, so cps rows of other vip systems are kept.
    String selection = String.format("%s=(%s)", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    return this.database.delete("vip_cps", selection, null);
}

//salva i dati dei dispositivi "external unit" e ritorna l'id dell'ultima riga salvata; "externalUnits" è una mappa che contiene, per ogni istanza, l'hash ed il contenuto del dispositivo
public synchronized long saveExternalUnits(HashMap<String, StatusLogin> externalUnits)
{
    // Returns 0 when closed but -1 for no selected vip system or an empty map.
    if(this.isClosed()) return 0;
    int vipId = this.getSelectedVipId();
    long status = -1;

    if (vipId > -1)
    {
        //aggiunta dei dati di un dispositivo alla tabella relativa
        for (Map.Entry<String, StatusLogin> externalUnitEntry : externalUnits.entrySet())
        {
            StatusLogin externalUnit = externalUnitEntry.getValue();
            ContentValues values = new ContentValues();
            values.put("vip_id", vipId);
            values.put("id", externalUnit.getHash());
            values.put("name", externalUnit.getName());
            values.put("vipaddr", externalUnit.getCode());
            values.put("virtual", this.booleanToInt(externalUnit.isEnabled()));
            // status is stored as the string from getStatus(); updateExternalUnitStatus later
            // rewrites only this column.
            values.put("status", externalUnit.getStatus());
            status = this.database.replace("vip_external_unit", null, values);
        }
    }
    return status;
}

//cancella tutti i dati relativi ai dispositivi "external unit" salvati nel db e ritorna il numero di righe eliminate
public synchronized int deleteExternalUnits()
{
    if(this.isClosed()) return 0;
    // Only the selected vip system's external units are removed; returns the count deleted.
    String selection = String.format("%s=(%s)", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    return this.database.delete("vip_external_unit", selection, null);
}

//carica i dati di un dispositivo "external unit" con "objectId" specificato
public synchronized StatusLogin loadExternalUnit(String objectId)
{
    if(this.isClosed()) return null;
    // Same scoping as the other single-device loads: selected vip system plus bound id, first row
    // only.
    String sqlStatement = String.format("SELECT * FROM %s WHERE (%s = (%s) AND %s = ?)", "vip_external_unit", "vip_id",
            "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1",
            "id");

    Cursor cursor = this.database.rawQuery(sqlStatement, new String[] { String.valueOf(objectId) });
    StatusLogin externalUnit = null;

    if (cursor != null)
    {
        int nameColumn = cursor.getColumnIndex("name");
        int codeColumn = cursor.getColumnIndex("vipaddr");
        int virtualColumn = cursor.getColumnIndex("virtual");
        int statusColumn = cursor.getColumnIndex("status");

        if (cursor.moveToFirst())
        {
            String name = cursor.getString(nameColumn);
            String code = cursor.getString(codeColumn);
            externalUnit = new StatusLogin();
            // verify receives name and code; the virtual flag and status string are applied
            // afterwards through setters.
            externalUnit.verify(name, code);
            externalUnit.setEnabled(this.intToBoolean(cursor.getInt(virtualColumn)));
            externalUnit.setStatus(cursor.getString(statusColumn));
        }
        cursor.close();
    }
    return externalUnit;
}

//carica tutti i dati dei dispositivi "external unit" salvati nel db e li ritorna ordinati per nome
public synchronized LinkedList<DeviceEntry> listExternalUnits()
{
    // The list is created before the closed check, so callers always get a non-null list, empty
    // when closed or when no vip system is selected.
    LinkedList<DeviceEntry> units = new LinkedList<>();
    if(this.isClosed()) return units;

    // Only id and name are fetched, sorted ascending by name.
    String sqlStatement = String.format("SELECT %s, %s FROM %s WHERE %s = (%s) ORDER BY %s ASC", "id", "name",
            "vip_external_unit", "vip_id",
            "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1", "name");

    Cursor cursor = this.database.rawQuery(sqlStatement, null);

    if (cursor != null)
    {
        int objectIdColumn = cursor.getColumnIndex("id");
        int labelColumn = cursor.getColumnIndex("name");
        // On an empty result moveToFirst leaves the cursor after the last row, so isAfterLast is
        // true at once and the loop body never runs.
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            String objectId = cursor.getString(objectIdColumn);
            String name = cursor.getString(labelColumn);
            units.add(new DeviceEntry(objectId, name));
            cursor.moveToNext();
        }
        cursor.close();
    }
    return units;
}

//aggiorna lo stato di un dispositivo "external unit" con "externalCode" specificato
public synchronized int updateExternalUnitStatus(String externalCode, String status)
{
    if(this.isClosed()) return 0;
    String whereClause = "vipaddr = ?";
    String[] whereArgs = new String[] { externalCode };
    ContentValues values = new ContentValues();
    values.put("status", status);
    // Matches on vipaddr alone, without the selected-vip subquery, so every row with that code in
    // any vip system gets the new status. Returns the number of rows changed, 0 when closed.
    return this.database.update("vip_external_unit", values , whereClause, whereArgs);
}

//inserisce un nuovo global system selezionato al posto di quelli presenti
public synchronized long insertGlobalSystem(DatabaseRecord global)
{
    // Every existing global system is deleted first, so the table ends with this single row.
    if(this.isClosed()) return -1;

    //cancella tutti i global system salvati in precedenza
    this.deleteAllGlobalSystems();

    //inserisce i dati del global system e ritorna l'id della riga inserita
    long status;
    ContentValues values = new ContentValues();
    // The passed record is marked enabled before its flag is written, so the new row has selected
    // = 1 and the caller's object shows the same.
    global.setEnabled(true);
    values.put("name", global.getLabel());
    values.put("selected", this.booleanToInt(global.isEnabled()));
    // The returned row id, or -1 on failure, is the global_id that insertVipSystem later links a
    // vip system to.
    status = this.database.insert("global_system", null, values);
    return status;
}

//elimina l'intera lista di global systems; ritorna 0 se non ci sono righe eliminate
private int deleteAllGlobalSystems()
{
    // No closed check and no lock of its own; it depends on insertGlobalSystem having checked
    // isClosed under the lock.
    String selection = null;
    String[] selectionArgs = null;
    return this.database.delete("global_system", selection, selectionArgs);
}

//ritorna l'id del global system selezionato o -1 se non ce n'è uno
public synchronized int getSelectedGlobalId()
{
    if(this.isClosed()) return -1;
    int globalId = -1;

    // If more than one row has selected = 1, the first row returned wins. updateGlobalSystem
    // clears all flags before setting one, and insertGlobalSystem leaves a single row.
    String selection = String.format("%s=1", "selected");
    Cursor cursor = this.database.query("global_system", null, selection, null, null, null, null);
    if (cursor != null)
    {
        if (cursor.moveToFirst()) globalId = cursor.getInt(cursor.getColumnIndex("id"));
        cursor.close();
    }
    return globalId;
}

/**
 * Gives the same result as getSelectedGlobalId through a raw query that fetches only the id
 * column; -1 when closed or when nothing is selected.
 */
public synchronized int readSelectedGlobalId()
{
    if(this.isClosed()) return -1;
    int globalId = -1;

    String sqlStatement = String.format("SELECT %s FROM %s WHERE %s=1", "id", "global_system", "selected");
    Cursor cursor = this.database.rawQuery(sqlStatement, null);
    if (cursor != null)
    {
        if (cursor.moveToFirst()) globalId = cursor.getInt(cursor.getColumnIndex("id"));
        cursor.close();
    }
    return globalId;
}

//carica il global system con l'id specificato, lo imposta come selezionato e gli associa il relativo vip system
private DatabaseRecord selectGlobalSystem(int id)
{
    // No lock of its own; its caller findGlobalSystem holds it. loadGlobalSystem already marks the
    // row selected and builds the record with its vip system. This method then sets and writes the
    // flag again and attaches the vip system found by global id through attachSettings.
    DatabaseRecord global = null;
    global = this.loadGlobalSystem(id);
    if (global != null)
    {
        global.setEnabled(true);
        this.updateGlobalSystem(global);
        DatabaseSettings local = this.loadVipSystemByGlobalId(id);
        global.attachSettings(local);
    }
    return global;
}

//aggiorna i valori di un "global system" specificato dall'oggetto "global"
public synchronized int updateGlobalSystem(DatabaseRecord global)
{
    // Returns 0 when closed; otherwise the number of rows the final update changed.
    if(this.isClosed()) return 0;
    ContentValues values = new ContentValues();

    //se "global" è selezionato, deseleziona prima tutti i "global system"
    if (global.isEnabled())
    {
        values.put("selected", this.booleanToInt(false));
        this.database.update("global_system", values, null, null);
        values.clear();
    }

    values.put("name", global.getLabel());
    values.put("selected", this.booleanToInt(global.isEnabled()));
    // getVersion() supplies the row id and is formatted into the clause as a number; when no row
    // has that id, nothing changes and 0 is returned.
    String whereClause = String.format("%s=%d", "id", global.getVersion());
    int status = this.database.update("global_system", values, whereClause, null);

    return status;
}

//deseleziona tutti i global system
public synchronized void deselectGlobalSystems()
{
    // After this no global system is selected, so every query scoped to the selected vip system
    // finds nothing, and device saves write nothing until one is selected again.
    if(this.isClosed()) return;
    ContentValues values = new ContentValues();
    values.put("selected", 0);
    this.database.update("global_system", values, null, null);
    values.clear();
}

//elimina i dati di un global system specificato dal suo id
public synchronized int deleteGlobalSystem(int id)
{
    if(this.isClosed()) return 0;
    // Targets only global_system; the id is formatted in as a number and the count of deleted rows
    // is returned.
    String whereClause = String.format("%s=%d", "id", id);
    return this.database.delete("global_system", whereClause, null);
}

//carica, in base all'ID, i dati di un global system salvato nel db e lo imposta come selezionato; ritorna null se non trova nulla quindi, prima di usarla, controllare se il risultato è null
public synchronized DatabaseRecord loadGlobalSystem(int id)
{
    // Despite its name this changes state: a found row becomes the selected global system and
    // every other one is deselected through updateGlobalSystem.
    if(this.isClosed()) return null;
    String selection = String.format("%s=%d", "id", id);
    Cursor cursor = this.database.query("global_system", null, selection, null, null, null, null);
    DatabaseRecord system = null;

    if (cursor != null)
    {
        int idColumn = cursor.getColumnIndex("id");
        int nameColumn = cursor.getColumnIndex("name");
        int selectedColumn = cursor.getColumnIndex("selected");

        if (cursor.moveToFirst())
        {
            // The vip system is looked up by global id before the record is built; it is null when
            // no vip_system row references this id.
            DatabaseSettings vipSystem = this.loadVipSystemByGlobalId(id);
            String name = cursor.getString(nameColumn);
            int identifier = cursor.getInt(idColumn);
            boolean selected = this.intToBoolean(cursor.getInt(selectedColumn));
            // Constructor order is vip system, selected flag, name, row id. The stored flag is
            // passed here but overwritten with true on the next line.
            system = new DatabaseRecord(vipSystem, selected, name, identifier);
            system.setEnabled(true);
            this.updateGlobalSystem(system);
        }
        cursor.close();
    }
    return system;
}

//cerca il global system di un vip system tramite "activationCode" oppure, se questo è null, tramite "remoteIp" e "remotePort" (diversa da -1); se lo trova lo imposta come selezionato e lo ritorna, altrimenti ritorna null
public synchronized DatabaseRecord findGlobalSystem(String activationCode, String remoteIp, int remotePort)
{
    if (this.isClosed()) return null;

    DatabaseRecord global = null;
    Cursor cursor;
    String selection;
    int globalId;

    // An activation code takes precedence; the remote address is used only when activationCode is
    // null, remoteIp is not null and remotePort is not -1. With neither, the method returns null
    // without querying.
    boolean hasActivationCode = activationCode != null;
    boolean hasRemote = remoteIp != null && remotePort != -1;
    if (hasActivationCode)
    {
        selection = String.format("%s=?", "activation_code");
        // The code is bound as a parameter, and only the first matching vip_system row is used.
        cursor = this.database.query("vip_system", null, selection, new String[]{activationCode}, null, null, null);
        if (cursor != null)
        {
            int globalIdColumn = cursor.getColumnIndex("global_id");
            if (cursor.moveToFirst())
            {
                globalId = cursor.getInt(globalIdColumn);
                // selectGlobalSystem marks the found global system as selected, so a successful
                // lookup also changes which vip system every scoped query uses.
                global = this.selectGlobalSystem(globalId);
            }
            cursor.close();
        }
    }
    else if (hasRemote)
    {
        int vipId;
        selection = String.format("%s=? AND %s=?", "remote_ip", "remote_tcp_port");
        String[] selectionArgs = new String[]{remoteIp, Integer.toString(remotePort)};
        // The connection row matching ip and TCP port gives vip_id. loadVipSystem confirms that
        // vip_system row exists, a second query reads its global_id, and selectGlobalSystem loads
        // and selects that global system.
        cursor = this.database.query("vip_system_connection_data", null, selection, selectionArgs, null, null, null);
        if (cursor != null)
        {
            int vipIdColumn = cursor.getColumnIndex("vip_id");
            if (cursor.moveToFirst())
            {
                vipId = cursor.getInt(vipIdColumn);
                DatabaseSettings system = this.loadVipSystem(vipId);
                if (system != null)
                {
                    int version;
                    selection = String.format("%s='%s'", "id", vipId);
                    Cursor vipCursor = this.database.query("vip_system", null, selection, null, null, null, null);
                    if (vipCursor != null)
                    {
                        int globalIdColumn = vipCursor.getColumnIndex("global_id");
                        if (vipCursor.moveToFirst())
                        {
                            version = vipCursor.getInt(globalIdColumn);
                            global = this.selectGlobalSystem(version);
                        }
                        vipCursor.close();
                    }
                }
            }
            // The outer cursor is closed after the nested one, whether or not a match was found.
            cursor.close();
        }
    }
    return global;
}

//ritorna true se nel db c'è un global system selezionato
public synchronized boolean hasSelectedGlobalSystem()
{
    // True as soon as any row has selected = 1. The linked vip system is not checked, so
    // getSelectedVipId can still give -1 when this is true.
    if(this.isClosed()) return false;
    String sqlStatement = String.format("SELECT %s FROM %s WHERE %s=1", "id", "global_system", "selected");
    Cursor cursor = this.database.rawQuery(sqlStatement, null);
    boolean status = false;

    if (cursor != null)
    {
        if (cursor.moveToFirst()) status = true;
        cursor.close();
    }
    return status;
}

//ritorna, in millisecondi, il timestamp del memo salvato con il percorso specificato; -1 in caso di errore
private long getMemoTimestamp(String fileName)
{
    // Has no closed check or lock of its own; its caller updateMemoDuration checks and holds the
    // lock first.
    long stamp = -1;
    int vipId = this.getSelectedVipId();
    if (vipId > -1)
    {
        Cursor cursor = null;
        try
        {
            String[] projection = null;
            String[] selectionArgs = new String[] {fileName};
            // The path match is not scoped to the vip system; the vip id is only tested for being
            // present.
            cursor = this.database.query("memo", projection, "path = ? ", selectionArgs, null, null, null);
            String timestamp = "";
            // If several rows share the path, the loop leaves the last row's timestamp. If none
            // match, parsing fails, the exception is printed and -1 is returned.
            while (cursor.moveToNext())
            {
                timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
            }
            // The stored timestamp must be digits for year, month and day, an underscore, then
            // hour, minute and second. It is parsed in the device's default time zone; any other
            // shape makes parse throw and the method returns -1.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            Date tistampDate = format.parse(timestamp);
            // getTime gives milliseconds since the epoch, the same unit as the close time in
            // updateMemoDuration.
            stamp = tistampDate.getTime();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
    }
    return stamp;
}

//aggiorna la durata del memo con il percorso specificato calcolandola dal suo timestamp fino ad ora
public synchronized long updateMemoDuration(String fileName)
{
    // Returns -1 when closed or when no vip system is selected, otherwise the count of memo rows
    // updated.
    long status = -1;
    if(this.isClosed()) return status;
    int vipId = this.getSelectedVipId();
    if (vipId > -1)
    {
        Date closeDate = new Date();
        long openTime = this.getMemoTimestamp(fileName);
        // Example: a memo whose timestamp lies 95,800 ms before now gets 95,800 / 1000 = 95
        // seconds, because integer division drops the remainder.
        long closeTime = closeDate.getTime();

        //in seconds
        long delta = (closeTime - openTime)/1000;

        ContentValues values = new ContentValues();
        values.put("duration", delta);
        // Like the timestamp lookup, the update matches by path across all vip systems.
        status = this.database.update("memo", values , "path = ? ", new String[] {fileName});
    }
    return status;
}

//salva un nuovo memo; se ce ne sono già 20 elimina il più vecchio ed il relativo file
public synchronized long saveMemo(String vipName, String fileName, String timestamp)
{
    // Returns -1 when closed, when no vip system is selected or when any step in the block throws,
    // since status is only set by the final replace.
    if(this.isClosed()) return -1;
    long status = -1;

    int vipId = this.getSelectedVipId();
    if (vipId > -1)
    {
        Cursor memoCursor = null;
        try
        {
            // Every memo is counted in id order regardless of vip system, so the limit of 20 is
            // shared by all systems.
            memoCursor = this.database.query("memo", null, null, null, null, null, "id ASC");
            int num = memoCursor.getCount();

            // Each call removes at most one row, the one with the lowest id, then adds one; a
            // table at 20 rows therefore stays at 20. The removed memo's file is also deleted from
            // storage if it exists.
            if (num >= 20)
            {
                memoCursor.moveToFirst();
                String[] ids = new String[] {"" + memoCursor.getInt(memoCursor.getColumnIndex("id"))};
                this.database.delete("memo", "id = ?", ids);
                String file = memoCursor.getString(memoCursor.getColumnIndex("path"));
                File oldFile = new File(file);
                if (oldFile.exists()) oldFile.delete();
            }

            ContentValues values = new ContentValues();
            values.put("vip_id", vipId);
            values.put("name", vipName);
            values.put("path", fileName);
            values.put("timestamp", timestamp);
            values.put("duration", 0);
            // The memo starts unread, stored as 0, and with duration 0 until updateMemoDuration
            // measures it.
            values.put("isRead", false);
            status = this.database.replace("memo", null, values);
        }
        catch (Exception ex)
        {
            // Failures, including a failed file delete or replace, are printed rather than thrown;
            // the finally block still closes the cursor.
            ex.printStackTrace();
        }
        finally
        {
            if (memoCursor != null) memoCursor.close();
        }
    }
    return status;
}

//inserisce un vip system collegato al global system selezionato e ritorna l'id della riga inserita
public synchronized long insertVipSystem(DatabaseSettings system)
{
    // Returns -1 when closed, when no global system is selected or when the insert fails; the
    // selected global system's id becomes global_id.
    if(this.isClosed()) return -1;

    long status = -1;
    int globalSystem = this.getSelectedGlobalId();

    if(globalSystem != -1)
    {
        ContentValues values = new ContentValues();
        // Columns take values from getters whose names differ from the column names. loadVipSystem
        // and loadVipSystemByGlobalId read these columns back into matching constructor positions,
        // so a change to one mapping must be made in all of them and in updateVipSystem.
        values.put("activation_code", system.getUrl());
        values.put("addr_books_forced", this.booleanToInt(system.isSsl()));
        values.put("fw_version", system.getUsername());
        values.put("global_id", globalSystem);
        values.put("model", system.getToken());
        values.put("name", system.getSalt());
        values.put("user_enabled", this.booleanToInt(system.isAutoConnect()));
        values.put("user_token", system.getPassword());
        status = this.database.insert("vip_system", null, values);
    }
    return status;
}

//aggiorna i valori di un "vip system" specificato con l'oggetto "system"
public synchronized int updateVipSystem(DatabaseSettings system)
{
    // Returns 0 when closed, otherwise the number of vip_system rows changed.
    if(this.isClosed()) return 0;
    ContentValues values = new ContentValues();
    values.put("name", system.getSalt());
    values.put("fw_version", system.getUsername());
    values.put("model", system.getToken());
    values.put("activation_code", system.getUrl());
    values.put("user_token", system.getPassword());
    values.put("user_enabled", this.booleanToInt(system.isAutoConnect()));
    values.put("addr_books_forced", this.booleanToInt(system.isSsl()));
    // Writes the same mapping as insertVipSystem except global_id, which stays unchanged; the row
    // is chosen by getPort(), formatted into the clause as a number.
    String selection = String.format("%s=%d", "id", system.getPort());
    int result = this.database.update("vip_system", values, selection, null);
    return result;
}

//carica i dati del vip system salvati nel db in base al "global system" ID
public synchronized DatabaseSettings loadVipSystemByGlobalId(int id)
{
    // Reads the first vip_system row whose global_id equals id; null when closed or when there is
    // none.
    if(this.isClosed()) return null;
    String selection = String.format("%s=%d", "global_id", id);
    Cursor cursor = this.database.query("vip_system", null, selection, null, null, null, null);
    DatabaseSettings vipSystem = null;

    if (cursor != null)
    {
        int objectIdColumn = cursor.getColumnIndex("id");
        int forcedColumn = cursor.getColumnIndex("addr_books_forced");
        int codeColumn = cursor.getColumnIndex("activation_code");
        int autoColumn = cursor.getColumnIndex("user_enabled");
        int versionColumn = cursor.getColumnIndex("fw_version");
        int tokenColumn= cursor.getColumnIndex("user_token");
        int typeColumn = cursor.getColumnIndex("model");
        int labelColumn = cursor.getColumnIndex("name");

        if (cursor.moveToFirst())
        {
            boolean ssl = this.intToBoolean(cursor.getInt(forcedColumn));
            String url = cursor.getString(codeColumn);
            boolean autoconnect = this.intToBoolean(cursor.getInt(autoColumn));
            String username = cursor.getString(versionColumn);
            String password = cursor.getString(tokenColumn);
            String model = cursor.getString(typeColumn);
            String salt = cursor.getString(labelColumn);
            int pos = cursor.getInt(objectIdColumn);
            // The requested global id goes in the seventh constructor position and the row's own
            // id in the last, the same positions loadVipSystem fills.
            vipSystem = new DatabaseSettings(ssl, url, autoconnect, username, password, model, id, salt, pos);
        }
        cursor.close();
    }
    return vipSystem;
}

//carica i dati del vip system collegato al global system selezionato
public synchronized DatabaseSettings loadSelectedVipSystem()
{
    if(this.isClosed()) return null;
    // When nothing is selected, the lookup below is made for id -1.
    int vipId = this.getSelectedVipId();
    return this.loadVipSystem(vipId);
}

//returns vipId of selected "global system"
private int getSelectedVipId()
{
    // No closed check; callers check isClosed first. If several vip_system rows link to the
    // selected global system, the first one returned is used.
    String sql = "SELECT vip_system.id" +
            " FROM vip_system" +
            " JOIN global_system ON vip_system.global_id = global_system.id" +
            " WHERE global_system.selected = 1";
    Cursor cursor = this.database.rawQuery(sql, null);
    int objectId = -1;

    if (cursor != null)
    {
        // -1 stands for no selected global system or no vip system under it, and every save method
        // tests for it before writing.
        if(cursor.moveToFirst()) objectId = cursor.getInt(cursor.getColumnIndex("id"));
        cursor.close();
    }
    return objectId;
}

//carica i dati del vip system con l'id specificato; non controlla se il db è aperto
private DatabaseSettings loadVipSystem(int id)
{
    // No closed check; findGlobalSystem and loadSelectedVipSystem check before calling. The id is
    // formatted into the clause as a number.
    String selection = String.format("%s=%d", "id", id);

    Cursor cursor = this.database.query("vip_system", null, selection, null, null, null, null);
    DatabaseSettings vipSystem = null;

    if(cursor != null)
    {
        int globalIdColumn = cursor.getColumnIndex("global_id");
        int forcedColumn = cursor.getColumnIndex("addr_books_forced");
        int codeColumn = cursor.getColumnIndex("activation_code");
        int autoColumn = cursor.getColumnIndex("user_enabled");
        int versionColumn = cursor.getColumnIndex("fw_version");
        int tokenColumn= cursor.getColumnIndex("user_token");
        int typeColumn = cursor.getColumnIndex("model");
        int labelColumn = cursor.getColumnIndex("name");

        if (cursor.moveToFirst())
        {
            boolean ssl = this.intToBoolean(cursor.getInt(forcedColumn));
            String url = cursor.getString(codeColumn);
            boolean autoconnect = this.intToBoolean(cursor.getInt(autoColumn));
            String username = cursor.getString(versionColumn);
            String password = cursor.getString(tokenColumn);
            String model = cursor.getString(typeColumn);
            String salt = cursor.getString(labelColumn);
            int globalId = cursor.getInt(globalIdColumn);
            // The row's global_id fills the seventh constructor position and the requested id the
            // last, matching loadVipSystemByGlobalId.
            vipSystem = new DatabaseSettings(ssl, url, autoconnect, username, password, model, globalId, salt, id);
        }
        cursor.close();
    }
    return vipSystem;
}

//salva i dati di connessione del vip system selezionato
public synchronized long saveConnectionData(SessionData data)
{
    // Returns 0 when closed, and -1 for a null argument, no selected vip system or a failed
    // replace of the connection row.
    if (this.isClosed()) return 0;
    long status = -1;

    if (data != null)
    {
        int vipId = this.getSelectedVipId();
        if (vipId > -1)
        {
            ContentValues values = new ContentValues();
            values.put("vip_id", vipId);
            values.put("remote_ip", data.getServerName());
            values.put("remote_tcp_port", data.getRemoteTcpPort());
            values.put("remote_udp_port", data.getRemoteUdpPort());
            values.put("local_ip", data.getHost());
            values.put("local_tcp_port", data.getPort());
            values.put("local_udp_port", data.getBackupPort());
            values.put("apt_address", data.getUserName());
            values.put("apt_subaddress", data.getDisplayName());
            values.put("mqtt_base", data.getCallId());
            values.put("mqtt_role", data.getDeviceId());
            values.put("mqtt_server", data.getLocale());
            values.put("turn_server", data.getToken());
            // The connection row's id becomes id_conn_data, which links the MQTT, STUN and TURN
            // child rows written next.
            long rowId = this.database.replace("vip_system_connection_data", null, values);
            // Each child step runs only when the previous result was not -1. The helpers return 0
            // for a null or empty list, which lets the chain go on, and the final status is the
            // last helper's result rather than this row id.
            status = rowId;

            //save mqtt authorization data
            if(status != -1) status = this.insertMqttAuthorizations(data.getAuthTypes(), data.getPrimaryCredentials(), rowId);

            //save stun servers
            if(status != -1) status = this.insertStunServers(data.getUrls(), rowId);

            //save turn authorization data
            if(status != -1) status = this.insertTurnAuthorizations(data.getFallbackAuthTypes(), data.getFallbackCredentials(), rowId);
        }
    }
    return status;
}

//ritorna true se trova il dato che viene cercato nella tabella specificata
private boolean existsInTable(String tableName, String key)
{
    String sql = "SELECT vip_system.id" +
            " FROM vip_system" +
            " JOIN global_system ON vip_system.global_id = global_system.id" +
            " WHERE global_system.selected = 1";

    // tableName is formatted straight into the SQL while the key is bound, so only the fixed table
    // names used by loadDevice and getDeviceType belong here.
    sql = String.format("SELECT * FROM %s WHERE (vip_id = (%s) AND id = ?)", tableName, sql);
    Cursor cursor = this.database.rawQuery(sql, new String[] { String.valueOf(key) });
    boolean status = false;

    if (cursor != null)
    {
        // True when at least one row with that id belongs to the selected vip system.
        status = cursor.moveToFirst();
        cursor.close();
    }
    return status;
}

//cerca un dispositivo con key "hashcode" tra i dispositivi salvati del vip system selezionato; ritorna il dispositivo trovato o null
public synchronized Session loadDevice(String key)
{
    if (this.isClosed()) return null;
    Session data = null;

    // Tables are probed in a fixed order and the first hit wins, so an id present in two tables
    // loads from the earlier one. Each probe is a separate query, so a key found nowhere costs
    // seven queries and yields null.
    if (this.existsInTable("vip_actuator", key)) data = this.loadActuator(key);
    else if (this.existsInTable("vip_cps", key)) data = this.loadCps(key);
    else if (this.existsInTable("vip_external_unit", key)) data = this.loadExternalUnit(key);
    else if (this.existsInTable("vip_internal_unit", key)) data = this.loadInternalUnit(key);
    else if (this.existsInTable("vip_opendoor", key)) data = this.loadOpendoor(key);
    else if (this.existsInTable("vip_palip", key)) data = this.loadPalip(key);
    else if (this.existsInTable("rtsp_camera", key)) data = this.loadRtspCamera(key);
    return data;
}

//cerca nel db il dispositivo che ha "key" come hashCode e ritorna il suo tipo; se non trova nulla ritorna NONE
public synchronized DeviceType getDeviceType(String key)
{
    if (this.isClosed()) return DeviceType.NONE;
    DeviceType info = DeviceType.NONE;

    // Same probe order as loadDevice, so the type returned names the table loadDevice would read.
    if (this.existsInTable("vip_actuator", key)) info = DeviceType.ACTUATOR;
    else if (this.existsInTable("vip_cps", key)) info = DeviceType.CPS;
    else if (this.existsInTable("vip_external_unit", key)) info = DeviceType.EXTERNAL_UNIT;
    else if (this.existsInTable("vip_internal_unit", key)) info = DeviceType.INTERNAL_UNIT;
    else if (this.existsInTable("vip_opendoor", key)) info = DeviceType.OPENDOOR;
    else if (this.existsInTable("vip_palip", key)) info = DeviceType.PALIP;
    else if (this.existsInTable("rtsp_camera", key)) info = DeviceType.RTSP_CAMERA;
    return info;
}

//carica i dati di connessione del "vip system" selezionato
public synchronized SessionData loadConnectionData()
{
    if (this.isClosed()) return null;
    SessionData data = null;
    String sql;
    Cursor cursor;
    int idColumn;

    //select * from vip_system_connection_data where vip_id = "vip_system_id_selected"
    sql = "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1";
    // Only the first connection row of the selected vip system is read; with none, null is
    // returned and no child tables are queried.
    sql = String.format("SELECT * FROM %s WHERE %s=(%s)", "vip_system_connection_data", "vip_id", sql);

    cursor = this.database.rawQuery(sql, null);
    if (cursor != null)
    {
        int remoteIpColumn = cursor.getColumnIndex("remote_ip");
        idColumn = cursor.getColumnIndex("id");
        int remoteTcpPortColumn = cursor.getColumnIndex("remote_tcp_port");
        int remoteUdpPortColumn = cursor.getColumnIndex("remote_udp_port");
        int localIpColumn = cursor.getColumnIndex("local_ip");
        int localTcpPortColumn = cursor.getColumnIndex("local_tcp_port");
        int localUdpPortColumn = cursor.getColumnIndex("local_udp_port");
        int aptAddressColumn = cursor.getColumnIndex("apt_address");
        int aptSubaddressColumn = cursor.getColumnIndex("apt_subaddress");
        int mqttBaseColumn = cursor.getColumnIndex("mqtt_base");
        int mqttRoleColumn = cursor.getColumnIndex("mqtt_role");
        int mqttServerColumn = cursor.getColumnIndex("mqtt_server");
        int turnServerColumn = cursor.getColumnIndex("turn_server");

        if (cursor.moveToFirst())
        {
            int idValue = cursor.getInt(idColumn);
            String remoteIpValue = cursor.getString(remoteIpColumn);
            int remoteTcpPortValue = cursor.getInt(remoteTcpPortColumn);
            int remoteUdpPortValue = cursor.getInt(remoteUdpPortColumn);
            String localIpValue = cursor.getString(localIpColumn);
            int localTcpPortValue = cursor.getInt(localTcpPortColumn);
            int localUdpPortValue = cursor.getInt(localUdpPortColumn);
            String aptAddressValue = cursor.getString(aptAddressColumn);
            String aptSubaddressValue = cursor.getString(aptSubaddressColumn);

            String mqttBaseValue = cursor.getString(mqttBaseColumn);
            String mqttRoleValue = cursor.getString(mqttRoleColumn);
            String mqttServerValue = cursor.getString(mqttServerColumn);
            String turnServerValue= cursor.getString(turnServerColumn);

            //instanziate new "connection data" object
            data = new SessionData();
            // Columns map to setters whose names differ, mirroring saveConnectionData: for example
            // remote_ip goes to setServerName, local_ip to setHost and mqtt_base to setCallId.
            data.setServerName(remoteIpValue);
            data.setRemoteTcpPort(remoteTcpPortValue);
            data.setRemoteUdpPort(remoteUdpPortValue);
            data.setHost(localIpValue);
            data.setPort(localTcpPortValue);
            data.setBackupPort(localUdpPortValue);
            data.setUserName(aptAddressValue);
            data.setDisplayName(aptSubaddressValue);
            data.setCallId(mqttBaseValue);
            data.setDeviceId(mqttRoleValue);
            data.setLocale(mqttServerValue);
            data.setToken(turnServerValue);

            //select * from vip_mqtt_authorization where id_conn_data = idValue
            sql = String.format("SELECT * FROM %s WHERE %s=(%s)", "vip_mqtt_authorization", "id_conn_data", idValue);
            // The connection row id is formatted into the SQL as a number to fetch this
            // connection's MQTT authorization rows.
            Cursor mqttCursor = this.database.rawQuery(sql, null);

            if (mqttCursor != null)
            {
                ArrayList<AuthType> authTypes = new ArrayList<>();
                // A Credentials object is set even when no CREDENTIALS row exists, left as newly
                // constructed. If several CREDENTIALS rows exist, the last one read wins.
                Credentials primaryCredentials = new Credentials();
                int methodColumn = mqttCursor.getColumnIndex("method");
                int userColumn = mqttCursor.getColumnIndex("user");
                int passwordColumn = mqttCursor.getColumnIndex("password");
                mqttCursor.moveToFirst();
                while(!mqttCursor.isAfterLast())
                {
                    String methodValue = mqttCursor.getString(methodColumn);
                    // Each stored method string is turned back into an AuthType, and the order of
                    // the rows read becomes the list order.
                    AuthType authType = AuthType.fromString(methodValue);
                    authTypes.add(authType);

                    if(authType.equals(AuthType.CREDENTIALS))
                    {
                        String userValue = mqttCursor.getString(userColumn);
                        String passwordValue = mqttCursor.getString(passwordColumn);
                        primaryCredentials.setUsername(userValue);
                        primaryCredentials.setPassword(passwordValue);
                    }
                    mqttCursor.moveToNext();
                }
                data.setAuthTypes(authTypes);
                data.setPrimaryCredentials(primaryCredentials);
                mqttCursor.close();
            }

            //select * from vip_stun_server where id_conn_data = idValue
            sql = String.format("SELECT * FROM %s WHERE %s=(%s)", "vip_stun_server", "id_conn_data", idValue);
            Cursor stunCursor = this.database.rawQuery(sql, null);

            if (stunCursor != null)
            {
                // STUN server strings keep the cursor's order; with no rows the list set on data
                // is empty, not null.
                ArrayList<String> stunServers = new ArrayList<>();
                int serverColumn = stunCursor.getColumnIndex("server");
                stunCursor.moveToFirst();
                while(!stunCursor.isAfterLast())
                {
                    String serverValue = stunCursor.getString(serverColumn);
                    stunServers.add(serverValue);
                    stunCursor.moveToNext();
                }
                data.setUrls(stunServers);
                stunCursor.close();
            }

            //select * from vip_turn_authorization where id_conn_data = idValue
            sql = String.format("SELECT * FROM %s WHERE %s=(%s)", "vip_turn_authorization", "id_conn_data", idValue);
            Cursor turnCursor = this.database.rawQuery(sql, null);

            if (turnCursor != null)
            {
                // TURN rows are decoded like the MQTT ones but go into the fallback auth types and
                // credentials.
                ArrayList<AuthType> authTypes = new ArrayList<>();
                Credentials turnCredentials = new Credentials();
                int methodColumn = turnCursor.getColumnIndex("method");
                int userColumn = turnCursor.getColumnIndex("user");
                int passwordColumn = turnCursor.getColumnIndex("password");
                turnCursor.moveToFirst();
                while(!turnCursor.isAfterLast())
                {
                    String methodValue = turnCursor.getString(methodColumn);
                    AuthType authType = AuthType.fromString(methodValue);
                    authTypes.add(authType);

                    if(authType.equals(AuthType.CREDENTIALS))
                    {
                        String userValue = turnCursor.getString(userColumn);
                        String passwordValue = turnCursor.getString(passwordColumn);
                        turnCredentials.setUsername(userValue);
                        turnCredentials.setPassword(passwordValue);
                    }
                    turnCursor.moveToNext();
                }
                data.setFallbackAuthTypes(authTypes);
                data.setFallbackCredentials(turnCredentials);
                turnCursor.close();
            }
        }
        cursor.close();
    }
    return data;
}

//aggiorna i dati di connessione del vip system selezionato e ne sostituisce autorizzazioni e server
public synchronized long updateConnectionData(SessionData data)
{
    // Returns 0 when closed, when data is null or when the selected vip system has no connection
    // row.
    if (this.isClosed()) return 0;
    long status = 0;
    String sql = String.format("SELECT * FROM %s WHERE %s = (%s)", "vip_system_connection_data", "vip_id",
            "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    Cursor cursor = this.database.rawQuery(sql, null);

    if (data != null && cursor != null)
    {
        if (cursor.moveToFirst())
        {
            ContentValues values = new ContentValues();
            // apt_address and apt_subaddress are not part of this update, so the values written by
            // saveConnectionData stay in place.
            values.put("remote_ip", data.getServerName());
            values.put("remote_tcp_port", data.getRemoteTcpPort());
            values.put("remote_udp_port", data.getRemoteUdpPort());
            values.put("local_ip", data.getHost());
            values.put("local_tcp_port", data.getPort());
            values.put("local_udp_port", data.getBackupPort());
            values.put("mqtt_base", data.getCallId());
            values.put("mqtt_role", data.getDeviceId());
            values.put("mqtt_server", data.getLocale());
            values.put("turn_server", data.getToken());
            // The vip_id comes from the row just found and is formatted into the clause as a
            // number.
            String whereClause = String.format("%s=%d", "vip_id", cursor.getInt(cursor.getColumnIndex("vip_id")));
            status = this.database.update("vip_system_connection_data", values, whereClause, null);
            //id della riga a cui sono collegate autorizzazioni e server
            long connectionId = cursor.getInt(cursor.getColumnIndex("id"));

            if (status != -1)
            {
                //save mqtt authorization data
                whereClause = String.format("%s=%d", "id_conn_data", connectionId);
                // Child rows are replaced rather than merged: every row linked to this connection
                // id is deleted before the new list is inserted, so a null or empty list leaves
                // none.
                this.database.delete("vip_mqtt_authorization", whereClause, null);
                status = this.insertMqttAuthorizations(data.getAuthTypes(), data.getPrimaryCredentials(), connectionId);
            }

            if (status != -1)
            {
                //save stun servers
                whereClause = String.format("%s=%d", "id_conn_data", connectionId);
                // Same delete-then-insert step for STUN servers, run only if the previous step did
                // not return -1.
                this.database.delete("vip_stun_server", whereClause, null);
                status = this.insertStunServers(data.getUrls(), connectionId);
            }

            if (status != -1)
            {
                //save turn authorization data
                whereClause = String.format("%s=%d", "id_conn_data", connectionId);
                // Same delete-then-insert step for TURN authorizations; its result becomes the
                // method's return value.
                this.database.delete("vip_turn_authorization", whereClause, null);
                status = this.insertTurnAuthorizations(data.getFallbackAuthTypes(), data.getFallbackCredentials(), connectionId);
            }
        }
    }
    // The cursor is closed on every path, including when data was null and nothing was updated.
    if (cursor != null) cursor.close();
    return status;
}

//cancella tutti i dati relativi alla connessione del vip system selezionato
public synchronized int deleteConnectionData()
{
    if (this.isClosed()) return 0;
    String selection = String.format("%s=(%s)", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    // Removes only the selected vip system's connection rows; this statement does not touch the
    // MQTT, STUN or TURN tables.
    return this.database.delete("vip_system_connection_data", selection, null);
}

//salva i dati di una/e autorizzazione/i nella tabella "vip_mqtt_authorization" nel db
private long insertMqttAuthorizations(ArrayList<AuthType> authTypes, Credentials credentials, long id)
{
    // Writes one row per auth type in list order. Only CREDENTIALS entries carry username and
    // password, others store empty strings. Returns 0 for a null or empty list, otherwise the last
    // row id or -1.
    long status = 0;
    if (authTypes != null)
    {
        for (AuthType authType : authTypes)
        {
            String username = "";
            String password = "";

            // The single credentials object supplies every CREDENTIALS entry, so two such entries
            // store the same pair.
            if(credentials != null && authType.equals(AuthType.CREDENTIALS))
            {
                username = credentials.getUsername();
                password = credentials.getPassword();
            }

            ContentValues values = new ContentValues();
            values.put("id_conn_data", id);
            values.put("method", authType.toString());
            values.put("user", username);
            values.put("password", password);
            status = this.database.replace("vip_mqtt_authorization", null, values);
        }
    }
    return status;
}

//salva i dati di una lista di "stun server" nella tabella "vip_stun_server" nel db
private long insertStunServers(ArrayList<String> urls, long id)
{
    // One row per URL, in list order; returns 0 for a null or empty list, otherwise the last row
    // id or -1.
    long status = 0;
    if (urls != null)
    {
        for (String url : urls)
        {
            ContentValues values = new ContentValues();
            values.put("id_conn_data", id);
            values.put("server", url);
            status = this.database.replace("vip_stun_server", null, values);
        }
    }
    return status;
}

//salva i dati di una lista di "turn authorization" nella tabella "vip_turn_authorization" nel db
private long insertTurnAuthorizations(ArrayList<AuthType> authTypes, Credentials credentials, long id)
{
    // Same logic as insertMqttAuthorizations but writes vip_turn_authorization, which
    // loadConnectionData reads back as the fallback auth data.
    long status = 0;
    if (authTypes != null)
    {
        for (AuthType authType : authTypes)
        {
            String username = "";
            String password = "";
            if(credentials != null && authType.equals(AuthType.CREDENTIALS))
            {
                username = credentials.getUsername();
                password = credentials.getPassword();
            }
            ContentValues values = new ContentValues();
            values.put("id_conn_data", id);
            values.put("method", authType.toString());
            values.put("user", username);
            values.put("password", password);
            status = this.database.replace("vip_turn_authorization", null, values);
        }
    }
    return status;
}

//salva le impostazioni audio nella tabella "audio_settings" nel db e ritorna l'id della riga inserita
public synchronized long saveAudioSettings(int echoLevel, int echoDelay, boolean echoCancellation, boolean androidEchoCancellation, boolean noiseSuppressor, int limitAmplification, float microphoneGain, float speakerGain)
{
    // Old rows are deleted before one is inserted, so a single row exists when written only here.
    // Audio settings are not tied to any vip system.
    if (this.isClosed()) return -1;
    long status;

    //cancello le impostazioni audio presenti in precedenza
    this.deleteAudioSettings();

    //inserisco le nuove impostazioni audio
    ContentValues values = new ContentValues();
    values.put("echo_level", echoLevel);
    values.put("echo_delay", echoDelay);
    // The three booleans go in as Boolean values and are read back with getInt() != 0.
    values.put("echo_cancellation", echoCancellation);
    values.put("android_echo_cancellation", androidEchoCancellation);
    values.put("noise_suppressor", noiseSuppressor);
    values.put("limit_amplification", limitAmplification);
    // Gains are stored as floats and read back with getFloat, so fractional values survive the
    // round trip.
    values.put("gain_mic", microphoneGain);
    values.put("gain_spk", speakerGain);
    status = this.database.insert("audio_settings", null, values);
    return status;
}

//elimina tutti i dati relativi alle impostazioni audio salvati nel db
public synchronized int deleteAudioSettings()
{
    if(this.isClosed()) return 0;
    String whereClause = null;
    String[] whereArgs = null;
    // Null arguments delete every row in audio_settings.
    return this.database.delete("audio_settings", whereClause, whereArgs);
}

//carica i dati relativi alle impostazioni audio salvate nel db
public synchronized AudioSettings loadAudioSettings()
{
    if(this.isClosed()) return null;
    String[] columns = null;
    String selection = null;
    String[] selectionArgs = null;
    String groupBy = null;
    String having = null;
    String sortOrder = null;

    // Returns null when closed or when no row exists; only the first row is read.
    Cursor cursor = this.database.query("audio_settings", columns, selection, selectionArgs, groupBy, having, sortOrder);
    AudioSettings data = null;

    if (cursor != null)
    {
        if (cursor.moveToFirst())
        {
            int echoLevelColumn = cursor.getColumnIndex("echo_level");
            int echoDelayColumn = cursor.getColumnIndex("echo_delay");
            int echoCancellationColumn = cursor.getColumnIndex("echo_cancellation");
            int limitAmplificationColumn = cursor.getColumnIndex("limit_amplification");
            int microphoneGainColumn = cursor.getColumnIndex("gain_mic");
            int speakerGainColumn = cursor.getColumnIndex("gain_spk");
            int androidEchoCancellationColumn = cursor.getColumnIndex("android_echo_cancellation");
            int noiseSuppressorColumn = cursor.getColumnIndex("noise_suppressor");

            int echoLevel = cursor.getInt(echoLevelColumn);
            int echoDelay = cursor.getInt(echoDelayColumn);
            boolean echoCancellation = cursor.getInt(echoCancellationColumn) != 0;
            boolean androidEchoCancellation = cursor.getInt(androidEchoCancellationColumn) != 0;
            boolean noiseSuppressor = cursor.getInt(noiseSuppressorColumn) != 0;
            int limitAmplification = cursor.getInt(limitAmplificationColumn);
            float microphoneGain = cursor.getFloat(microphoneGainColumn);
            float speakerGain = cursor.getFloat(speakerGainColumn);

            // echo_level, echo_delay and echo_cancellation feed the native echo setters;
            // android_echo_cancellation feeds the separate Android echo setter.
            AudioSettings.Builder builder = new AudioSettings.Builder();
            builder.setNativeEchoLevel(echoLevel);
            builder.setNativeEchoDelay(echoDelay);
            builder.setNativeEchoCancellation(echoCancellation);
            builder.setAndroidEchoCancellation(androidEchoCancellation);
            builder.setNoiseSuppressor(noiseSuppressor);
            builder.setLimitAmplification(limitAmplification);
            builder.setGainMicrophone(microphoneGain);
            builder.setGainSpeaker(speakerGain);
            data = builder.build();
        }
        cursor.close();
    }
    return data;
}

//salva i dati relativi ai dispositivi RTSP Camera e ritorna l'id dell'ultima riga salvata; "rtspCameras" è una mappa che contiene, per ogni istanza, l'hash ed il contenuto del dispositivo
public synchronized long saveRtspCameras(HashMap<String, RtspSession> rtspCameras)
{
    // Returns -1 when closed, when no vip system is selected or when the map is empty.
    if (this.isClosed()) return -1;
    int vipId = this.getSelectedVipId();
    long status = -1;

    if (vipId > -1)
    {
        //aggiunta dei dati di un dispositivo RTSP Camera alla tabella relativa
        for (Map.Entry<String, RtspSession> entry : rtspCameras.entrySet())
        {
            RtspSession element = entry.getValue();
            ContentValues values = new ContentValues();
            values.put("vip_id", vipId);
            values.put("id", element.getHash());
            values.put("name", element.getName());
            // Columns are filled from getters with other names: remote_url from getHost(),
            // local_url from getCameraId(), username from getStreamPath(). loadRtspCamera passes
            // these columns, after the name, to the RtspSession constructor in that same order.
            values.put("remote_url", element.getHost());
            values.put("local_url", element.getCameraId());
            values.put("username", element.getStreamPath());
            values.put("password", element.getPassword());
            status = this.database.replace("rtsp_camera", null, values);
        }
    }
    return status;
}

//cancella tutti i dati relativi ai dispositivi RTSP Camera salvati nel db e ritorna il numero di righe eliminate
public synchronized int deleteRtspCameras()
{
    if (this.isClosed()) return 0;
    // Only the selected vip system's cameras are removed; the count deleted is returned.
    String selection = String.format("%s=(%s)", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    return this.database.delete("rtsp_camera", selection, null);
}

//carica i dati relativi a un dispositivo "rtsp camera"
public synchronized RtspSession loadRtspCamera(String objectId)
{
    if (this.isClosed()) return null;
    String sqlStatement = String.format("SELECT * FROM %s WHERE (%s = (%s) AND %s = ?)", "rtsp_camera", "vip_id",
            "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1",
            "id");
    // Scoped to the selected vip system with the id bound; only the first row is used.
    Cursor cursor = database.rawQuery(sqlStatement, new String[] { String.valueOf(objectId) });
    RtspSession rtspCamera = null;

    if (cursor != null)
    {
        int nameColumn = cursor.getColumnIndex("name");
        int remoteUrlColumn = cursor.getColumnIndex("remote_url");
        int localUrlColumn = cursor.getColumnIndex("local_url");
        int usernameColumn = cursor.getColumnIndex("username");
        int passwordColumn = cursor.getColumnIndex("password");

        if (cursor.moveToFirst())
        {
            String name = cursor.getString(nameColumn);
            String url = cursor.getString(remoteUrlColumn);
            String cameraId = cursor.getString(localUrlColumn);
            String user = cursor.getString(usernameColumn);
            String pass = cursor.getString(passwordColumn);
            rtspCamera = new RtspSession(name, url, cameraId, user, pass);
        }
        cursor.close();
    }
    return rtspCamera;
}

//salva i dati relativi ai dispositivi "opendoor" e ritorna l'id dell'ultima riga salvata; "opendoors" è una mappa che contiene, per ogni istanza, l'hash ed il contenuto del dispositivo
public synchronized long saveOpendoors(HashMap<String, LevelLogin> opendoors)
{
    // Returns -1 when closed, when no vip system is selected or when the map is empty.
    if (this.isClosed()) return -1;
    int vipId = this.getSelectedVipId();
    long status = -1;

    if (vipId > -1)
    {
        //aggiunta dei dati di un dispositivo OPEN DOOR alla tabella relativa
        for (Map.Entry<String, LevelLogin> entry : opendoors.entrySet())
        {
            LevelLogin element = entry.getValue();
            ContentValues values = new ContentValues();
            values.put("vip_id", vipId);
            values.put("id", element.getHash());
            values.put("name", element.getName());
            values.put("vipaddr", element.getCode());
            // rele holds getLevel(); loadOpendoor and listOpendoors pass it back as the third
            // configure argument.
            values.put("rele", element.getLevel());
            values.put("virtual", this.booleanToInt(element.isEnabled()));
            status = this.database.replace("vip_opendoor", null, values);
        }
    }
    return status;
}

//cancella tutti i dati relativi ai dispositivi "opendoor" salvati nel db e ritorna il numero di righe eliminate
public synchronized int deleteOpendoors()
{
    if (this.isClosed()) return 0;
    String selection = String.format("%s=(%s)", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    return this.database.delete("vip_opendoor", selection, null);
}

//carica i dati relativi a un dispositivo "opendoor"
public synchronized LevelLogin loadOpendoor(String objectId)
{
    // Same lookup as the other device loads: selected vip system, bound id, first row only.
    if (this.isClosed()) return null;
    String sqlStatement = String.format("SELECT * FROM %s WHERE (%s = (%s) AND %s = ?)", "vip_opendoor", "vip_id",
            "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1",
            "id");
    Cursor cursor = this.database.rawQuery(sqlStatement, new String[] { String.valueOf(objectId) });
    LevelLogin opendoor = null;

    if (cursor != null)
    {
        int nameColumn = cursor.getColumnIndex("name");
        int codeColumn = cursor.getColumnIndex("vipaddr");
        int relayColumn = cursor.getColumnIndex("rele");
        int virtualColumn = cursor.getColumnIndex("virtual");

        if (cursor.moveToFirst())
        {
            String name = cursor.getString(nameColumn);
            String code = cursor.getString(codeColumn);
            int relay = cursor.getInt(relayColumn);
            boolean virtual = this.intToBoolean(cursor.getInt(virtualColumn));

            opendoor = new LevelLogin();
            opendoor.configure(name, code, relay);
            opendoor.setEnabled(virtual);
        }
        cursor.close();
    }
    return opendoor;
}

//carica i dati di tutti i dispositivi "opendoor" salvati nel db
public synchronized ArrayList<LevelLogin> listOpendoors()
{
    // Returns full LevelLogin objects, unlike listExternalUnits and listPalips, and has no ORDER
    // BY, so rows come in whatever order SQLite returns them.
    ArrayList<LevelLogin> opendoors = new ArrayList<>();
    if (this.isClosed()) return opendoors;

    String sqlStatement = String.format("SELECT * FROM %s WHERE %s = (%s)", "vip_opendoor", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    Cursor cursor = this.database.rawQuery(sqlStatement, null);

    if (cursor != null)
    {
        int objectIdColumn = cursor.getColumnIndex("id");
        int labelColumn = cursor.getColumnIndex("name");
        int codeColumn = cursor.getColumnIndex("vipaddr");
        int relayColumn = cursor.getColumnIndex("rele");
        int virtualColumn = cursor.getColumnIndex("virtual");
        // On an empty result the cursor is already after the last row, so the loop body never runs
        // and the list stays empty.
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            String objectId = cursor.getString(objectIdColumn);
            String label = cursor.getString(labelColumn);
            LevelLogin door = new LevelLogin();
            String name = cursor.getString(labelColumn);
            String code = cursor.getString(codeColumn);
            int relay = cursor.getInt(relayColumn);
            door.configure(name, code, relay);
            door.setEnabled(this.intToBoolean(cursor.getInt(virtualColumn)));
            opendoors.add(door);
            cursor.moveToNext();
        }
        cursor.close();
    }
    return opendoors;
}

//salva le azioni "opendoor action" e ritorna l'id dell'ultima riga salvata
public synchronized long saveOpendoorActions(ArrayList<ConnectionDetails> actions)
{
    // Returns -1 when closed, when no vip system is selected or when the list is empty.
    if (this.isClosed()) return -1;
    int vipId = this.getSelectedVipId();
    long status = -1;

    if (vipId > -1)
    {
        //aggiunta dei dati di un'azione "opendoor action" alla tabella relativa
        for (ConnectionDetails action : actions)
        {
            ContentValues values = new ContentValues();
            values.put("vip_id", vipId);
            // The type is stored as its enum ordinal. listOpendoorActions turns it back with
            // AddressType.values()[n], so reordering or inserting constants changes the meaning of
            // stored rows. An ordinal outside the current constants makes that load throw
            // ArrayIndexOutOfBoundsException.
            values.put("action", action.getType().ordinal());
            // element_id takes getHost() and rele takes getPort(); listOpendoorActions reads them
            // back into setHost and setPort.
            values.put("element_id", action.getHost());
            values.put("rele", action.getPort());
            status = this.database.replace("vip_opendoor_action", null, values);
        }
    }
    return status;
}

//cancella tutti i dati relativi alle azioni "opendoor action" salvati nel db e ritorna il numero di righe eliminate
public synchronized int deleteOpendoorActions()
{
    if (this.isClosed()) return 0;
    String selection = String.format("%s=(%s)", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    return this.database.delete("vip_opendoor_action", selection, null);
}

//carica i dati relativi alle azioni "opendoor action"
public synchronized ArrayList<ConnectionDetails> listOpendoorActions()
{
    ArrayList<ConnectionDetails> actions = new ArrayList<>();
    if (this.isClosed()) return actions;
    String sqlStatement = String.format("SELECT * FROM %s WHERE %s = (%s)", "vip_opendoor_action", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    Cursor cursor = this.database.rawQuery(sqlStatement, null);

    if (cursor != null)
    {
        int typeColumn = cursor.getColumnIndex("action");
        int hostColumn = cursor.getColumnIndex("element_id");
        int portColumn = cursor.getColumnIndex("rele");
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            ConnectionDetails action = new ConnectionDetails();
            int typeFlag = cursor.getInt(typeColumn);
            // Decodes the ordinal written by saveOpendoorActions; the value must lie between 0 and
            // the number of AddressType constants minus one.
            AddressType type = AddressType.values()[typeFlag];
            action.setType(type);
            String host = cursor.getString(hostColumn);
            action.setHost(host);
            int port = cursor.getInt(portColumn);
            action.setPort(port);
            actions.add(action);
            cursor.moveToNext();
        }
        cursor.close();
    }
    return actions;
}

//salva i dati relativi ai dispositivi PALIP e ritorna l'id dell'ultima riga salvata; "palips" è una mappa che contiene, per ogni istanza, l'hash ed il contenuto del dispositivo
public synchronized long savePalips(HashMap<String, ZoneLogin> palips)
{
    // Returns -1 when closed, when no vip system is selected or when the map is empty.
    if (this.isClosed()) return -1;
    int vipId = this.getSelectedVipId();
    long status = -1;

    if (vipId > -1)
    {
        //aggiunta dei dati di un dispositivo palips alla tabella relativa
        for (Map.Entry<String, ZoneLogin> entry : palips.entrySet())
        {
            ZoneLogin element = entry.getValue();
            ContentValues values = new ContentValues();
            values.put("vip_id", vipId);
            values.put("id", element.getHash());
            values.put("name", element.getName());
            values.put("vipaddr", element.getCode());
            // subaddr stores getIndex(); palip rows have no virtual or emergency flag.
            values.put("subaddr", element.getIndex());
            status = this.database.replace("vip_palip", null, values);
        }
    }
    return status;
}

//cancella tutti i dati relativi ai dispositivi PALIP salvati nel db e ritorna il numero di righe eliminate
public synchronized int deletePalips()
{
    if(this.isClosed()) return 0;
    String selection = String.format("%s=(%s)", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    return this.database.delete("vip_palip", selection, null);
}

//carica i dati relativi a un dispositivo "palip"
public synchronized ZoneLogin loadPalip(String objectId)
{
    if(this.isClosed()) return null;
    String sqlStatement = String.format("SELECT * FROM %s WHERE (%s = (%s) AND %s = ?)", "vip_palip", "vip_id",
            "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1", "id");

    Cursor cursor = this.database.rawQuery(sqlStatement, new String[] { String.valueOf(objectId) });
    ZoneLogin palip = null;

    if (cursor != null)
    {
        int nameColumn = cursor.getColumnIndex("name");
        int codeColumn = cursor.getColumnIndex("vipaddr");
        int doorColumn = cursor.getColumnIndex("subaddr");

        if (cursor.moveToFirst())
        {
            String name = cursor.getString(nameColumn);
            String code = cursor.getString(codeColumn);
            String door = cursor.getString(doorColumn);
            palip = new ZoneLogin();
            // subaddr is read as a string and passed with name and code to setCredentials; no
            // enabled flag is restored.
            palip.setCredentials(name, code, door);
        }
        cursor.close();
    }
    return palip;
}

//carica tutti i dati relativi ai dispositivi "palip" salvati nel db e li ritorna ordinati per nome
public synchronized LinkedList<DeviceEntry> listPalips()
{
    // Same shape as listExternalUnits: a non-null list of id and name entries sorted by name,
    // empty when closed or when nothing is selected.
    LinkedList<DeviceEntry> places = new LinkedList<>();
    if(this.isClosed()) return places;

    String sqlStatement = String.format("SELECT %s, %s FROM %s WHERE %s = (%s) ORDER BY %s ASC", "id", "name",
            "vip_palip", "vip_id",
            "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1", "name");

    Cursor cursor = this.database.rawQuery(sqlStatement, null);

    if (cursor != null)
    {
        int objectIdColumn = cursor.getColumnIndex("id");
        int labelColumn = cursor.getColumnIndex("name");
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            String objectId = cursor.getString(objectIdColumn);
            String name = cursor.getString(labelColumn);
            places.add(new DeviceEntry(objectId, name));
            cursor.moveToNext();
        }
        cursor.close();
    }
    return places;
}

//salva i dati relativi ai dispositivi "internal unit" e ritorna l'id dell'ultima riga salvata; "units" è una mappa che contiene, per ogni istanza, l'hash ed il contenuto del dispositivo
public synchronized long saveInternalUnits(HashMap<String, SecureLogin> units)
{
    // Returns -1 when closed, when no vip system is selected or when the map is empty.
    if (this.isClosed()) return -1;
    int vipId = this.getSelectedVipId();
    long status = -1;

    if (vipId > -1)
    {
        //aggiunta dei dati di un dispositivo internal units alla tabella relativa
        for (Map.Entry<String, SecureLogin> entry : units.entrySet())
        {
            SecureLogin element = entry.getValue();
            ContentValues values = new ContentValues();
            values.put("vip_id", vipId);
            values.put("id", element.getHash());
            values.put("name", element.getName());
            values.put("vipaddr", element.getCode());
            values.put("subaddr", element.getIndex());
            // emergency_call stores isSecure() and virtual stores isEnabled(), each as 1 or 0.
            values.put("emergency_call", this.booleanToInt(element.isSecure()));
            values.put("virtual", this.booleanToInt(element.isEnabled()));
            status = this.database.replace("vip_internal_unit", null, values);
        }
    }
    return status;
}

//cancella tutti i dati relativi ai dispositivi "internal units" salvati nel db e ritorna il numero di righe eliminate
public synchronized int deleteInternalUnits()
{
    if (this.isClosed()) return 0;
    String selection = String.format("%s=(%s)", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1");
    return this.database.delete("vip_internal_unit", selection, null);
}

//carica i dati relativi a un dispositivo "internal unit"
public synchronized SecureLogin loadInternalUnit(String objectId)
{
    if(this.isClosed()) return null;
    String sqlStatement = String.format("SELECT * FROM %s WHERE (%s = (%s) AND %s = ?)", "vip_internal_unit", "vip_id", "SELECT vip_system.id FROM vip_system JOIN global_system ON vip_system.global_id = global_system.id WHERE global_system.selected = 1", "id");
    Cursor cursor = this.database.rawQuery(sqlStatement, new String[] { String.valueOf(objectId) });
    SecureLogin internal = null;

    if (cursor != null)
    {
        int nameColumn = cursor.getColumnIndex("name");
        int codeColumn = cursor.getColumnIndex("vipaddr");
        int indexColumn = cursor.getColumnIndex("subaddr");
        int priorityColumn = cursor.getColumnIndex("emergency_call");
        int virtualColumn = cursor.getColumnIndex("virtual");

        if (cursor.moveToFirst())
        {
            String name = cursor.getString(nameColumn);
            String code = cursor.getString(codeColumn);
            String index = cursor.getString(indexColumn);
            boolean priority = this.intToBoolean(cursor.getInt(priorityColumn));
            internal = new SecureLogin();
            // The emergency_call flag becomes the last configure argument and virtual is applied
            // through setEnabled, mirroring saveInternalUnits.
            internal.configure(name, code, index, priority);
            internal.setEnabled(this.intToBoolean(cursor.getInt(virtualColumn)));
        }
        cursor.close();
    }
    return internal;
}

}
