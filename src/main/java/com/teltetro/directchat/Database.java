/*
 * Stores a history of sent chat entries in one SQLite table and reads it back as POJO objects.
 * Rows are keyed by the _name column, so insert replaces any row with the same key instead of
 * adding a second one. fetchAll reads every row in the order SQLite returns them, and deleteRow
 * removes one row by that same key.
 */
package com.teltetro.directchat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.teltetro.directchat.helper.POJO;

import java.util.ArrayList;
import java.util.List;

import static android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

public class Database extends SQLiteOpenHelper {


    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "record";

    private static final String TABLE_NAME = "message_record";
    /**
     * DirectChat writes the dialled number, with "+" and country code, into _name and the message
     * text into _number; fetchAll maps them back in that crossed way.
     */
    private static final String KEY_NAME = "_name";
    private static final String KEY_NUMBER = "_number";
    private static final String KEY_TIME = "_time";
    private static final String KEY_DATE = "_date";

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    public Database(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // _name is the primary key, so each dialled number can occupy at most one row; the other
        // three columns are declared not null.
        db.execSQL("CREATE TABLE "+TABLE_NAME+" ("
                + KEY_NAME+" TEXT primary key, "
                + KEY_NUMBER+" TEXT not null,"
                + KEY_TIME+" TEXT not null,"
                + KEY_DATE+" TEXT not null"+");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    public void insert(String name,String dial,String time,String date) {
        SQLiteDatabase myWritableDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, name);
        values.put(KEY_NUMBER, dial);
        values.put(KEY_TIME, time);
        values.put(KEY_DATE, date);
        System.out.println("Database.insert --1");
        // CONFLICT_REPLACE drops the existing row with the same _name and writes this one, so
        // sending to a number again keeps only its latest message, time and date.
        myWritableDatabase.insertWithOnConflict(TABLE_NAME, null, values, CONFLICT_REPLACE);

    }

    private static final String[] PROJECTION = { KEY_NAME, KEY_NUMBER, KEY_TIME, KEY_DATE};

    public List<POJO> fetchAll() {

        List<POJO> pojo = new ArrayList<>();
        SQLiteDatabase myReadableDatabase = getReadableDatabase();

        // No selection and no order are given, so every row comes back in whatever order SQLite
        // yields; DirectChat reverses this list itself.
        Cursor cursor = myReadableDatabase.query(TABLE_NAME, PROJECTION, null, null, null, null, null);

        if(cursor != null && cursor.getCount() > 0) {

            if(cursor.moveToFirst()){
                do {
                    POJO dataList = new POJO();

                    // These indexes follow PROJECTION: 0 is _name, 1 _number, 2 _time, 3 _date.
                    // Reordering PROJECTION means changing these indexes too.
                    String name = cursor.getString(0);
                    String number = cursor.getString(1);
                    String time = cursor.getString(2);
                    String date = cursor.getString(3);

                    // The _number column, which holds the message text, goes to the message field,
                    // and _name, which holds the dialled number, goes to the number field.
                    dataList.setMessage(number);
                    dataList.setNumber(name);
                    dataList.setTime(time);
                    dataList.setDate(date);
                    pojo.add(dataList);

                } while (cursor.moveToNext());
            }
            cursor.close();
            myReadableDatabase.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return pojo;
    }

    public void deleteRow(String givenName) {
        System.out.println("MyDataBase.deleteRow > " + givenName);
        SQLiteDatabase myWritableDatabase = getWritableDatabase();
        // Deletes by the primary key, so at most one row is removed; a name that matches nothing
        // deletes nothing.
        myWritableDatabase.delete(TABLE_NAME, KEY_NAME + " = ?", new String[]{givenName});
    }

}
