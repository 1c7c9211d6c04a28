/*
 * Builds the installation database on first run and leaves an existing file alone. createDataBase
 * checks for the file, makes its folder, then opens it writable; SQLiteOpenHelper finds no file
 * and calls onCreate, which creates the tables and then calls seed. Rows refer to each other by
 * random 36-character uid strings rather than by their integer id columns: ward and ant point at
 * the station, and bed points at both ward and ant.
 */
package com.branoro.vitalsign.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Opens the installation database "vtguard_install" that VTDbMgr reads and writes. When the file
 * is missing it is created with every table VTDbMgr uses and seeded with the least an installation
 * needs to start and admit a patient: one nurse station, wards with beds, panels 1..PANEL_COUNT and
 * antenna 0 on this machine's local TCP source (127.0.0.1:4004). An existing file is never
 * overwritten.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
     * next open of an existing file call onUpgrade instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "vtguard_install";

    /**
     * Seed values are written only by seed, into a new file; changing them later leaves an
     * existing database as it was.
     */
    private static final int NSTATION_ID = 1;
    private static final int ANT_ID = 0;
    private static final String ANT_IP = "127.0.0.1";
    // MainActivity takes port 4004 of the first antenna as the local TCP source.
    private static final int ANT_PORT = 4004;
    /**
     * Two wards times two labels gives four beds, named A01, A02, B01 and B02.
     */
    private static final String[] WARDS = {"A", "B"};
    private static final String[] BED_LABELS = {"01", "02"};
    private static final int PANEL_COUNT = 4;

    private final Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Creates and seeds the database when its file does not exist yet; otherwise does nothing.
     */
    public void createDataBase() throws IOException {
        // getDatabasePath is where the helper opens DATABASE_NAME, so the existence test looks at
        // the same file the helper would create.
        File dbFile = mContext.getDatabasePath(DATABASE_NAME);
        if (dbFile.exists()) {
            return;
        }
        File dir = dbFile.getParentFile();
        // The order of the tests means mkdirs runs only for a missing folder, and its false result
        // is an error only then.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create database folder " + dir);
        }
        // Creating the file runs onCreate.
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each uid column is TEXT(36), the length of the UUID string that newUid returns.
        db.execSQL("CREATE TABLE nstation (uid TEXT(36) PRIMARY KEY NOT NULL, id INTEGER, name TEXT, ip TEXT, status INTEGER)");
        db.execSQL("CREATE TABLE ward (uid TEXT(36) PRIMARY KEY NOT NULL, Name TEXT, nstation TEXT(36), status INTEGER)");
        db.execSQL("CREATE TABLE bed (uid TEXT(36) PRIMARY KEY NOT NULL, ward TEXT(36), ant TEXT(36), id INTEGER, label TEXT, name TEXT, status INTEGER)");
        db.execSQL("CREATE TABLE ant (uid TEXT(36) PRIMARY KEY NOT NULL, id INTEGER, nstation TEXT(36), name TEXT, descp TEXT, ip TEXT NOT NULL, port INTEGER, rf INTEGER, cr DATETIME, up DATETIME, status INTEGER, loc TEXT(36))");
        db.execSQL("CREATE TABLE loc (uid TEXT(36) PRIMARY KEY NOT NULL, Name TEXT, display TEXT)");
        db.execSQL("CREATE TABLE panel (uid TEXT(36) PRIMARY KEY NOT NULL, id INTEGER, status INTEGER)");
        // UNIQUE (nstation, id) makes a second insert of the same hospital ID under one station
        // fail.
        db.execSQL("CREATE TABLE patient (uid TEXT(36) PRIMARY KEY NOT NULL, nstation TEXT(36), id TEXT, name TEXT, birthdate TEXT, gender INTEGER, cr DATETIME, status INTEGER, UNIQUE (nstation, id))");
        db.execSQL("CREATE TABLE reg (uid TEXT(36) PRIMARY KEY NOT NULL, panel TEXT(36), nstation TEXT(36), ant TEXT(36), ward TEXT(36), bed TEXT(36), bed0 TEXT(36), devSn TEXT, patient TEXT(36), visitNo TEXT, mode INTEGER, lead INTEGER, leadselect INTEGER, leadorder INTEGER, spike INTEGER, site INTEGER, cr DATETIME, status INTEGER, nid INTEGER, rid INTEGER, bid INTEGER)");
        // limit is a reserved word in SQL, so the table name is quoted with backticks here and
        // must be quoted the same way in any query that uses it.
        db.execSQL("CREATE TABLE `limit` (uid TEXT(36) PRIMARY KEY NOT NULL, reg TEXT(36), type INTEGER, level INTEGER, hi REAL, lo REAL, status INTEGER)");
        // seed runs inside onCreate, so it happens once, on the same open that created the tables
        // and within the transaction SQLiteOpenHelper wraps around onCreate.
        seed(db);
        Log.d(TAG, "Database tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void seed(SQLiteDatabase db) {
        // One timestamp, in the default locale and time zone, fills both cr and up of the antenna
        // row.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        String nsUid = newUid();
        ContentValues ns = new ContentValues();
        ns.put("uid", nsUid);
        ns.put("id", NSTATION_ID);
        ns.put("name", "NS" + NSTATION_ID);
        ns.put("ip", ANT_IP);
        ns.put("status", 1);
        db.insert("nstation", null, ns);

        String antUid = newUid();
        ContentValues ant = new ContentValues();
        ant.put("uid", antUid);
        ant.put("id", ANT_ID);
        ant.put("nstation", nsUid);
        ant.put("name", "ANT-" + ANT_ID);
        ant.put("descp", "");
        ant.put("ip", ANT_IP);
        ant.put("port", ANT_PORT);
        ant.put("rf", 0);
        ant.put("cr", now);
        ant.put("up", now);
        ant.put("status", 1);
        db.insert("ant", null, ant);

        // bid is not reset for each ward, so bed ids run on across wards: A01 and A02 get 1 and 2,
        // and B01 and B02 get 3 and 4.
        int bid = 1;
        for (String wardName : WARDS) {
            String wardUid = newUid();
            ContentValues ward = new ContentValues();
            ward.put("uid", wardUid);
            ward.put("Name", wardName);
            ward.put("nstation", nsUid);
            ward.put("status", 1);
            db.insert("ward", null, ward);

            for (String label : BED_LABELS) {
                ContentValues bed = new ContentValues();
                bed.put("uid", newUid());
                bed.put("ward", wardUid);
                // Every seeded bed is tied to the single antenna row created above.
                bed.put("ant", antUid);
                bed.put("id", bid++);
                bed.put("label", label);
                // VTDbMgr.addReg finds the bed by ward name followed by label.
                bed.put("name", wardName + label);
                bed.put("status", 1);
                db.insert("bed", null, bed);
            }
        }

        // Panels get ids 1 to PANEL_COUNT, here 1 to 4, each with its own uid.
        for (int id = 1; id <= PANEL_COUNT; id++) {
            ContentValues panel = new ContentValues();
            panel.put("uid", newUid());
            panel.put("id", id);
            panel.put("status", 1);
            db.insert("panel", null, panel);
        }
    }

    /**
     * A random UUID in its 36-character text form, which matches the TEXT(36) key columns.
     */
    private static String newUid() {
        return UUID.randomUUID().toString();
    }
}
