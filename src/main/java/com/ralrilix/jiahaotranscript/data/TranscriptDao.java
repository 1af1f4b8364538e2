/*
 * Reads and writes the stt_list table, where one transcript is a group of rows sharing a
 * record_id. Each row holds a piece of text in stt, its time in create_at and a row key pid.
 * Lookups build their SQL by concatenating the int id, and each query closes its cursor before
 * returning.
 */
package com.ralrilix.jiahaotranscript.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TranscriptDao {

    private SQLiteDatabase db;

    public TranscriptDao(Context context) {
        db= DatabaseHelper.getDatabase(context);
    }

    /**
     * Deletes every row of the transcript and returns true if at least one row was removed.
     */
    public boolean deleteRecord(int recordId) {
        String where = "record_id=" + recordId;
        int r = db.delete("stt_list", where, null);
        return (r > 0);
    }

    /**
     * Lists the newest transcript first; each row becomes one record, so a transcript with several
     * rows appears several times.
     */
    public List<TranscriptRecord> listRecords() {
        List<TranscriptRecord> result = new ArrayList<>();

        Cursor cursor = db.query("stt_list", null, null, null, null, null,
                "record_id  DESC", null);

        while(cursor.moveToNext()) {
            result.add(readRecord(cursor));
        }
        cursor.close();

        return result;
    }

    public String getTranscriptText(int recordId) {
        String aResultText = "";
        String SQL = "SELECT stt FROM stt_list WHERE record_id = " + recordId;
        Cursor cursor = db.rawQuery(SQL, null);

        while (cursor.moveToNext()){
            if (TextUtils.isEmpty(aResultText)) {
                aResultText = cursor.getString(0);
            } else {
                // Appends rows in query order until the text reaches 100 characters, so the result
                // can go past 100: rows of 80 and 50 give 130, and a third row is never read.
                if (aResultText.length() >= 100)
                    break;
                aResultText += cursor.getString(0);
            }
        }
        cursor.close();
        return aResultText;
    }

    public int countRecords(int recordId) {
        int result = 0;
        String SQL = "SELECT COUNT(*) FROM stt_list WHERE record_id = " + recordId;
        Cursor cursor = db.rawQuery(SQL, null);

        if (cursor.moveToNext()){
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    /**
     * create_at is read as a string and parsed, so it must hold digits; returns 0 when no row
     * exists.
     */
    public long getCreateTime(int recordId) {
        long result = 0;
        String SQL = "SELECT create_at FROM stt_list WHERE record_id = " + recordId;
        Cursor cursor = db.rawQuery(SQL, null);

        if (cursor.moveToNext()){
            result = Long.parseLong(cursor.getString(0));
        }
        cursor.close();
        return result;
    }

    /**
     * Returns 0 on an empty table, since MAX gives NULL and getInt reads that as 0.
     */
    public int getMaxRecordId() {
        int result = 0;
        String SQL = "SELECT MAX(record_id) FROM stt_list";
        Cursor cursor = db.rawQuery(SQL, null);

        if (cursor.moveToNext()){
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    public int getPid(int recordId) {
        int result = 0;
        String SQL = "SELECT pid FROM stt_list WHERE record_id = " + recordId;
        Cursor cursor = db.rawQuery(SQL, null);

        if (cursor.moveToNext()){
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Reads columns by position (0 row id, 1 record id, 2 text, 3 creation time), as returned by
     * the all-columns query in listRecords.
     */
    public TranscriptRecord readRecord(Cursor cursor) {
        TranscriptRecord result = new TranscriptRecord();
        result.setRowId(cursor.getLong(0));
        result.setRecordId(cursor.getInt(1));
        result.setText(cursor.getString(2));
        result.setCreatedAt(cursor.getLong(3));
        return result;
    }

    public String getFirstText(int recordId) {
        String result = "";
        String SQL = "SELECT stt FROM stt_list WHERE record_id = " + recordId;
        Cursor cursor = db.rawQuery(SQL, null);

        if (cursor.moveToNext()){
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * rowId becomes the new row's id from insert, or -1 if the insert failed.
     */
    public TranscriptRecord insertRecord(TranscriptRecord record) {
        ContentValues cv = new ContentValues();
        cv.put("record_id", record.getRecordId());
        cv.put("stt", record.getText());
        cv.put("create_at", record.getCreatedAt());

        long id = db.insert("stt_list", null, cv);
        record.setRowId(id);

        return record;
    }

    /**
     * Matches the row by pid against rowId, so the record must carry the id set by insertRecord or
     * readRecord.
     */
    public boolean updateRecord(TranscriptRecord record) {
        ContentValues cv = new ContentValues();

        cv.put("record_id", record.getRecordId());
        cv.put("stt", record.getText());
        cv.put("create_at", record.getCreatedAt());

        String where = "pid=" + record.getRowId();
        int r = db.update("stt_list", cv, where, null);
        return (r > 0);
    }

}
