package com.bratetix.module.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility class for the database management (schema management)
 */
public class DatabaseHelper extends SQLiteOpenHelper {

  //*******************************  Declare internal variables ***************************
  private Context context;

  //*******************************  Declare the static constants ***************************
  private static final String LOG_TAG = "ModuleDatabaseHelper";
  private static final String DATABASE_NAME = "module_db.db";
  /**
   * Each increment needs one more asset script: raising this to 6 requires
   * database/scripts/module_script_v5.sql, which onUpgrade runs to go from 5 to 6.
   */
  private static final int DATABASE_VERSION = 5;

  /**
   * Create a new instance of {@link DatabaseHelper} working on a given application context
   *
   * @param context application context to use for working with the database
   */
  public DatabaseHelper(Context context) {
    // Call the superclass constructor to initialize the database
    super(context, DATABASE_NAME, null, DATABASE_VERSION);

    // Initialize the internal variables
    this.context = context;
  }

  /*******************************  OVERRIDE SQLITEOPENHELPER METHODS ***************************/

  /**
   * Run a script from the asset directory
   *
   * @param db         database to apply the script to
   * @param scriptName name (full path) of the asset to read from (e.g., database/scripts/module_script_v0.sql)
   * @return TRUE if the script has been read properly and the data applied
   */
  private boolean runScript(SQLiteDatabase db, String scriptName) {

    // Try to open and read the script
    InputStream inputStream = null;
    BufferedReader bufferedReader = null;

    // Open the given file in the assets
    try {

      // Open and read the script
      inputStream = context.getAssets().open(scriptName);
      bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

      String line;
      // Each line is executed as a whole statement, so every SQL statement in a script must fit on
      // a single line. Only truly empty lines are skipped.
      while ((line = bufferedReader.readLine()) != null) {

        // Check whether this is not an empty string
        if (line.isEmpty()) {
          continue;
        }

        // If we get here it means this isn't an empty record let's apply it
        Log.i(LOG_TAG, "Query: " + line);
        // If a line fails, the script stops there and the lines before it have already been
        // executed.
        db.execSQL(line);
      }

      Log.i(LOG_TAG, "Script " + scriptName + " applied successfully");

    } catch (IOException e) {
      // Apply operation failed, let's inform the sender
      Log.i(LOG_TAG, "Unable to apply the script " + scriptName + " (IOException)");
      e.printStackTrace();

      return false;
    } catch (SQLException e) {
      // Apply operation failed, let's inform the sender
      Log.i(LOG_TAG, "Unable to apply the script " + scriptName + " (SQLException)");
      e.printStackTrace();

      return false;
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }

        if (bufferedReader != null) {
          bufferedReader.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    // Reached only when every line ran without an IOException or SQLException; other runtime
    // exceptions propagate to the caller.
    return true;
  }

  /**
   * This method is automatically called during the database configuration phase (before creation)
   * In this method we need to change the database settings, i.e., turning on foreign key support
   * by setting the {@code PRAGMA foreign_keys} to ON
   *
   * @param db database
   */
  @Override
  public void onConfigure(SQLiteDatabase db) {
    // Set the PRAGMA foreign_keys to ON with this we can properly execute the ON DELETE CASCADE statements
    db.setForeignKeyConstraintsEnabled(true);
  }

  /**
   * This method is automatically called while onCreating the database
   * In this method, we should insert the statement to create the entire schema (or apply the updates here
   * according to the version)
   *
   * @param db database to use for applying the schema manipulations
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    // Creation counts as an upgrade from version 0, so scripts v0 through v4 run in that order.
    onUpgrade(db, 0, DATABASE_VERSION);
  }

  /**
   * This is called when we increment the database version
   *
   * @param databaseh           database to apply the schema modifications to
   * @param currentDatabaseVersion current version we are migrating from
   * @param targetDatabaseVersion   the version to move to
   */
  @Override
  public void onUpgrade(SQLiteDatabase databaseh, int currentDatabaseVersion, int targetDatabaseVersion) {

    // Log the event
    Log.i(LOG_TAG, "Upgrade database from " + currentDatabaseVersion + " to " + targetDatabaseVersion + " version");

    // Cycle and apply the updates (one by one)
    int currentVersion = currentDatabaseVersion;

    // For each version let's load the related script and apply it
    while(currentVersion < targetDatabaseVersion) {

      // Define the script to apply and apply it
      String scriptName = String.format("database/scripts/module_script_v%s.sql", currentVersion);
      // Script vN takes the schema from version N to N+1; e.g. going from 3 to 5 runs v3 then v4.
      // The first failure stops the loop, so later scripts are not attempted.
      if (!runScript(databaseh, scriptName)) {

        // Log the event
        Log.i(LOG_TAG, "Upgrade to database version " + currentVersion + " has failed");

        // Apply no more updates and leave the version untouched
        throw new SQLException("Unable to apply the script " + scriptName);
      }
      currentVersion++;
    }

    // Update the database version to that of the last successfully applied script
    databaseh.setVersion(currentVersion);

    // Log the event
    Log.i(LOG_TAG, "Final database version: " + currentVersion);
  }

}
