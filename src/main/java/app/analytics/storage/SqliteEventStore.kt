/*
 * Keeps analytics events in one SQLite table and serves the buffer's needs in timestamp order.
 * Each event becomes a row through toContentValues and returns through readEvent, with enums saved
 * by name. All queries for the oldest rows go through buildSelectQuery. Deleting an event removes
 * every row at or before its timestamp, so a whole batch goes by its last event.
 */
package app.analytics.storage

/**
 * Creates an SQLite database for storing the recorded {@link proximity.event.ProximityAnalyticsEvent}s.
 */
class SqliteEventStore(context: android.content.Context,
                       dbName: String,
                       factory: android.database.sqlite.SQLiteDatabase.CursorFactory?,
                       version: Int)
    : android.database.sqlite.SQLiteOpenHelper(context, dbName, factory, version), app.analytics.pipeline.DatabaseInteractor<proximity.event.ProximityAnalyticsEvent> {

    /**
     * onCreate, the queries and both conversions share these names. Renaming one leaves existing
     * databases with old columns unless the schema version rises.
     */
    private val tableName = "events"
    private val packetIdColumn = "packet_identifier"
    private val eventTypeColumn = "event_type"
    private val packetTypeColumn = "packet_type"
    private val userIdColumn = "user_id"
    private val expectedDistanceColumn = "expected_distance"
    private val foregroundColumn = "foreground"
    private val timestampColumn = "timestamp"


    /**
     * Insert an event into the database
     * @param event Event that should be inserted
     */
    override fun insert(event: proximity.event.ProximityAnalyticsEvent) {
        writableDatabase.insert(tableName, null, toContentValues(event))
    }

    /**
     * Runs when the constructor's version is higher than the stored one. Buffered events are
     * dropped along with the table.
     */
    override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (db != null) {
            db?.execSQL("DROP TABLE IF EXISTS " + tableName)
            onCreate(db)
        }
    }

    /**
     * Add a new table "events" to the database
     * @param db database which should receive a new table
     */
    override fun onCreate(db: android.database.sqlite.SQLiteDatabase?) {
        // There is no key column, so identical events are stored as separate rows.
        var sqlCreate = "CREATE TABLE " + tableName + " (" +
                packetIdColumn + " TEXT NOT NULL, " +
                eventTypeColumn + " TEXT NOT NULL, " +
                packetTypeColumn + " TEXT NOT NULL, " +
                userIdColumn + " TEXT NOT NULL, " +
                expectedDistanceColumn + " REAL NOT NULL, " +
                foregroundColumn + " INTEGER NOT NULL, " +
                timestampColumn + " REAL NOT NULL )"
        if (db != null) {
            db?.execSQL(sqlCreate)
        }
    }

    /**
     * Delete the events with the oldest timestamp from the table.
     */
    override fun deleteOldest() {
        // Example: rows at 100, 100 and 200 make the subquery pick 100, so both rows at 100 are
        // deleted.
        val oldestEvent = buildSelectQuery(1, timestampColumn)
        writableDatabase.delete(tableName, timestampColumn + " in (" + oldestEvent + ")", null)
    }

    private fun deleteOlderThan(timestamp: Long) {
        // Example: a timestamp of 1500 removes rows at 1000 and 1500 and keeps a row at 1600.
        writableDatabase.delete(tableName, timestampColumn + " <= ?", arrayOf(timestamp.toString()))
    }

    /**
     * reads events from db
     */
    override fun readOldest(limit: Int) : kotlin.collections.List<proximity.event.ProximityAnalyticsEvent> {
        val events = ArrayList<proximity.event.ProximityAnalyticsEvent>()
        // Rows come oldest first. A limit above the row count returns every row, and an empty
        // table gives an empty list.
        val cursor = readableDatabase.rawQuery(buildSelectQuery(limit, "*"), null)
        while (cursor.moveToNext()) {
            events.add(readEvent(cursor))
        }
        cursor.close()
        return events
    }

    /**
     * Count all [proximity.event.ProximityAnalyticsEvent]s in the table.
     *
     * @return number of events in the table
     */
    override fun count(): Int {
        // count(*) always yields one row, so moveToNext succeeds on an empty table and getInt
        // gives 0.
        val cursor = readableDatabase.rawQuery("select count(*) from " + tableName, null)
        cursor.moveToNext()
        val count = cursor.getInt(0)
        cursor.close()
        return count
    }

    private fun buildSelectQuery(count: Int, columns: String): String {
        // Example: (1, "timestamp") gives "select timestamp from events order by timestamp asc
        // limit 1". Rows with equal timestamps have no fixed order.
        return "select " + columns + " from " + tableName + " order by " + timestampColumn + " asc limit " + count
    }

    override fun deleteEvent(event: proximity.event.ProximityAnalyticsEvent) {
        // Matches by timestamp only, so every other event at or before this time goes too.
        deleteOlderThan(event.timestampMillis)
    }

    private fun toContentValues(event: proximity.event.ProximityAnalyticsEvent): android.content.ContentValues {
        val values = android.content.ContentValues()
        values.put(eventTypeColumn, event.eventType.name)
        values.put(packetIdColumn, event.packetIdentifier)
        values.put(packetTypeColumn, event.packetType.name)
        values.put(expectedDistanceColumn, event.expectedDistance)
        values.put(userIdColumn, event.distinctId)
        values.put(foregroundColumn, event.isInForeground)
        values.put(timestampColumn, event.timestampMillis)
        return values
    }

    private fun readEvent(cursor: android.database.Cursor): proximity.event.ProximityAnalyticsEvent {
        // Columns are looked up by name, so the query must select all of them, as the "*" in
        // readOldest does.
        val eventType = parseEventType(cursor.getString(cursor.getColumnIndex(eventTypeColumn)))
        val packetType = parsePacketType(cursor.getString(cursor.getColumnIndex(packetTypeColumn)))
        val identifierString = cursor.getString(cursor.getColumnIndex(packetIdColumn))
        val expectedDistance = cursor.getDouble(cursor.getColumnIndex(expectedDistanceColumn))
        val inForeground = toBoolean(cursor.getInt(cursor.getColumnIndex(foregroundColumn)))
        val deviceId = cursor.getString(cursor.getColumnIndex(userIdColumn))
        val timestamp = cursor.getLong(cursor.getColumnIndex(timestampColumn))
        return proximity.event.ProximityAnalyticsEvent(eventType, packetType, identifierString, expectedDistance, inForeground, deviceId, timestamp)
    }

    private fun toBoolean(i: Int): Boolean {
        return i > 0
    }

    private fun parsePacketType(value: String): proximity.event.PacketType {
        // valueOf throws IllegalArgumentException when a stored name matches no constant, and
        // parseEventType does the same.
        return proximity.event.PacketType.valueOf(value)
    }

    private fun parseEventType(value: String): proximity.event.ProximityEventType {
        return proximity.event.ProximityEventType.valueOf(value)
    }

}
