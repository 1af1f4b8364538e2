/*
 * Keeps one SQLiteOpenHelper for the application context and hands out its writable database. The
 * first open runs onCreate, which builds the transcript table and the licence-row table at schema
 * version 1. getDatabase builds a new helper whenever it is called with a different application
 * context.
 */
package com.ralrilix.jiahaotranscript.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the app's one database: stt_list for the transcripts, user_Info for the licence row.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared across calls and guarded by the synchronized getDatabase. Replaced whenever the
     * caller's application context is a different object.
     */
    private static DatabaseHelper helper;
    private final Context appContext;

    private DatabaseHelper(Context appContext) {
        super(appContext, "jiahao_transcript.db", null, 1);
        this.appContext = appContext;
    }

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        // Application contexts are compared by identity, so a new Application gets a fresh helper
        // instead of one bound to the old context.
        if (helper == null || helper.appContext != appContext) {
            helper = new DatabaseHelper(appContext);
        }
        return helper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // TranscriptDao.readRecord reads the columns by index, so this order must stay.
        db.execSQL("CREATE TABLE stt_list (pid INTEGER PRIMARY KEY, record_id INTEGER, stt TEXT, create_at INTEGER)");
        db.execSQL("CREATE TABLE user_Info (pid INTEGER PRIMARY KEY, licence_way TEXT, devicesid TEXT, "
                + "tag_a TEXT, tag_b TEXT, tag_c TEXT, tag_d TEXT, tag_e TEXT, tag_f TEXT, tag_g TEXT, "
                + "tag_h TEXT, tag_I TEXT, tag_j TEXT, insert_date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
