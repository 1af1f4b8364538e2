/*
 * Reads and writes the user_Info table, which the code treats as holding a single user row.
 * countUsers reports how many rows exist, getTagA reads tag_a from the first row returned, and
 * updateTagA rewrites tag_a only in the row whose pid is 1.
 */
package com.ralrilix.jiahaotranscript.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class UserInfoDao {
    private SQLiteDatabase db;

    public UserInfoDao(Context context) {
        db= DatabaseHelper.getDatabase(context);
    }

    public int countUsers() {
        int result = 0;
        String SQL = "SELECT COUNT(*) FROM user_Info";
        Cursor cursor = db.rawQuery(SQL, null);

        if (cursor.moveToNext()){
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns an empty string when the table is empty; with several rows, the first one the query
     * returns is used.
     */
    public String getTagA() {
        String result = "";
        String SQL = "SELECT tag_a From user_Info";
        Cursor cursor = db.rawQuery(SQL, null);

        if (cursor.moveToNext()){
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * pid on the record becomes the inserted row id, or -1 if the insert failed; insert_date is
     * taken from the record as given.
     */
    public UserInfo insertUserInfo(UserInfo record) {
        ContentValues cv = new ContentValues();
        cv.put("licence_way", record.getLicenceWay());
        cv.put("devicesid", record.getDevicesId());
        cv.put("tag_a", record.getTagA());
        cv.put("tag_b", record.getTagB());
        cv.put("tag_c", record.getTagC());
        cv.put("tag_d", record.getTagD());
        cv.put("tag_e", record.getTagE());
        cv.put("tag_f", record.getTagF());
        cv.put("tag_g", record.getTagG());
        cv.put("tag_h", record.getTagH());
        cv.put("tag_I", record.getTagI());
        cv.put("tag_j", record.getTagJ());
        cv.put("insert_date", record.getInsertDate());

        long id = db.insert("user_Info", null, cv);

        record.setPid(id);

        return record;
    }

    public boolean updateTagA(String tagA) {
        ContentValues cv = new ContentValues();

        cv.put("tag_a", tagA);
        cv.put("insert_date", new Date().getTime());

        // Updates only pid 1 and stamps insert_date with the current time; returns false when no
        // such row exists.
        String where = "pid=1";
        int r = db.update("user_Info", cv, where, null);

        return (r > 0);
    }

}
