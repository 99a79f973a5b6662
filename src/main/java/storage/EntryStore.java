/*
 * SQLite helper for one table of log entries. addEntry inserts a row, getEntries reads rows newest
 * first either as LogEntry objects or as string maps for a list adapter, and the delete methods
 * remove rows by timestamp or clear the table. Each call gets the database through
 * getWritableDatabase or getReadableDatabase.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import scanning.LogEntry;

/**
 * The log entries, kept in an SQLite table. Timestamps are seconds since the epoch.
 */
public class EntryStore extends SQLiteOpenHelper
{
    private static final String TABLE = "entries";
    // Newest first, for the list and for the search of an already stored code.
    private static final String ORDER = "ts DESC";
    /**
     * This order fixes the cursor indices 0 to 3 used by both getEntries methods; status is not
     * read.
     */
    private static final String[] COLUMNS = {"ts", "tb", "typ", "ort"};

    public EntryStore(Context context)
    {
        // Version 1; onCreate runs only when the database doesn't exist yet.
        super(context, "TBWolf.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE + " (ts INTEGER, tb TEXT, typ TEXT, ort TEXT, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public void addEntry(Long timestamp, String code, String logType, String note, int status)
    {
        ContentValues values = new ContentValues();
        values.put("ts", timestamp);
        values.put("tb", code);
        values.put("typ", logType);
        values.put("ort", note);
        values.put("status", status);
        getWritableDatabase().insert(TABLE, null, values);
    }

    public List<LogEntry> getEntries()
    {
        List<LogEntry> entries = new ArrayList<>();
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, ORDER))
        {
            while (c.moveToNext()) { entries.add(new LogEntry(c.getLong(0), c.getString(1), c.getString(2), c.getString(3))); }
        }
        return entries;
    }

    /**
     * All entries when seconds is null, else those of the local calendar day that holds that
     * instant. Each row has the keys ts, datum (dd.MM.yyyy HH:mm), tb, typ and ort.
     */
    public ArrayList<HashMap<String, String>> getEntries(Long seconds)
    {
        String where = null;
        String[] args = null;
        if (seconds != null)
        {
            // Day bounds use the device's default time zone: the instant is cut back to local
            // midnight, and the next local midnight is the exclusive end. An instant at 14:30
            // gives [that day 00:00, next day 00:00). Adding a calendar day rather than 86400
            // seconds keeps days with a clock change correct.
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(seconds * 1000L);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            long start = day.getTimeInMillis() / 1000L;
            day.add(Calendar.DAY_OF_MONTH, 1);
            where = "ts >= ? AND ts < ?";
            args = new String[]{String.valueOf(start), String.valueOf(day.getTimeInMillis() / 1000L)};
        }

        // The fixed German locale gives the same date text whatever the device language; the time
        // zone is still the device's.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
        ArrayList<HashMap<String, String>> entries = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null, ORDER))
        {
            while (c.moveToNext())
            {
                HashMap<String, String> entry = new HashMap<>();
                // Kept as the raw seconds in text form, which is the value deleteEntry takes.
                entry.put("ts", c.getString(0));
                entry.put("datum", format.format(c.getLong(0) * 1000L));
                entry.put("tb", c.getString(1));
                entry.put("typ", c.getString(2));
                entry.put("ort", c.getString(3));
                entries.add(entry);
            }
        }
        return entries;
    }

    public void deleteEntry(String ts)
    {
        // Removes every row with exactly this timestamp, so entries saved in the same second are
        // deleted together.
        getWritableDatabase().delete(TABLE, "ts = ?", new String[]{ts});
    }

    public void deleteAllEntries()
    {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
