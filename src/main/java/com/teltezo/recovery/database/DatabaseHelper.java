/*
 * Keeps recovered chat data in an SQLite database at schema version 4, in six tables keyed by
 * title text rather than by id. The tables hold: per-chat messages with a sender field, chat
 * titles with a date, other-app titles and messages, unread counts per title, and a
 * deleted-message table that this class only creates and clears. Inserts never check for an
 * existing row, so a caller that wants one row per title must call the matching has method first
 * and update instead of inserting. Some write methods close the database when done and others
 * leave it open; the next getReadableDatabase or getWritableDatabase call opens it again.
 */
package com.teltezo.recovery.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "WhatsDelete.db";
    /**
     * Used only for Other_Apps_Messages dates. 'KK' is the zero-padded hour 0–11 and 'aa' the
     * AM/PM marker, so a message stored at 15:07 gets the time part '03:07 PM'.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy KK:mm aa");
    /**
     * Taken afresh by every insertOtherAppMessage call, which stores it with the message.
     */
    private Date now = new Date();

    public DatabaseHelper(Context context) {
        // Version 4 is the schema version: a database created under a lower number goes through
        // onUpgrade. Opening the writable database here makes SQLite create or upgrade the file at
        // construction rather than on the first query.
        super(context, DATABASE_NAME, null, 4);
        this.getWritableDatabase();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every Date column is TEXT and holds whatever string its writer produced: insertChat's
        // locale format, dateFormat for other-app messages, or the caller's string for the title
        // tables.
        db.execSQL("CREATE TABLE AllChat_Pro (ID INTEGER PRIMARY KEY AUTOINCREMENT,Title TEXT,Text TEXT,Date TEXT,SenRec TEXT) ");
        db.execSQL("CREATE TABLE DeleteMessage_Pro (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Text TEXT,Date TEXT) ");
        db.execSQL("CREATE TABLE ChatTitle_Pro (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Date TEXT) ");
        db.execSQL("CREATE TABLE Other_Apps_Title (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Date TEXT) ");
        db.execSQL("CREATE TABLE Other_Apps_Messages (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Text TEXT,Date TEXT) ");
        db.execSQL("CREATE TABLE Unread_Msg_Table (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Unread INTEGER) ");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Upgrading drops all six tables and recreates them empty, so every stored row is lost.
        db.execSQL("DROP TABLE IF EXISTS AllChat_Pro");
        db.execSQL("DROP TABLE IF EXISTS DeleteMessage_Pro");
        db.execSQL("DROP TABLE IF EXISTS ChatTitle_Pro");
        db.execSQL("DROP TABLE IF EXISTS Other_Apps_Title");
        db.execSQL("DROP TABLE IF EXISTS Other_Apps_Messages");
        db.execSQL("DROP TABLE IF EXISTS Unread_Msg_Table");

        onCreate(db);


    }

    public boolean insertChat(String title, String text, String whoPost) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Uses the default locale's date-time format, so the stored text varies with the device
        // language.
        String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        ContentValues contentValues = new ContentValues();
        contentValues.put("Title", title);
        contentValues.put("Text", text);
        contentValues.put("Date", date);
        contentValues.put("SenRec", whoPost);


        // SQLiteDatabase.insert returns -1 on failure, so true means a row was written.
        return db.insert("AllChat_Pro", null, contentValues) != -1;
    }

    public boolean insertOtherAppMessage(String title, String text) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("Title", title);
        contentValues.put("Text", text);
        now = new Date();
        contentValues.put("Date", dateFormat.format(now));


        return db.insert("Other_Apps_Messages", null, contentValues) != -1;
    }

    /**
     * The date string is stored exactly as given; getChatDate later returns it, and
     * ChatListAdapter formats it.
     */
    public boolean insertChatTitle(String title, String date) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("Title", title);
        contentValues.put("Date", date);
        return db.insert("ChatTitle_Pro", null, contentValues) != -1;
    }

    public boolean insertOtherAppTitle(String title, String date) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("Title", title);
        contentValues.put("Date", date);
        return db.insert("Other_Apps_Title", null, contentValues) != -1;
    }


    /**
     * Stores the starting count for a title; updateUnread changes it later and deleteUnread
     * removes it.
     */
    public boolean insertUnread(String title, int count) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("Title", title);
        contentValues.put("Unread", count);
        return db.insert("Unread_Msg_Table", null, contentValues) != -1;
    }


    /**
     * Returns one TripleString per AllChat_Pro row for the title. The query has no ORDER BY, so
     * rows come in the order SQLite returns them. An unknown title gives an empty list.
     */
    public List<TripleString> getChatMessages(String title) {

        SQLiteDatabase databases = this.getReadableDatabase();
        List<TripleString> messages = new ArrayList<>();

        Cursor cursor = databases.query("AllChat_Pro", new String[]{"Text", "Date", "SenRec"}, "Title =?", new String[]{title}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    messages.add(new TripleString(cursor.getString(cursor.getColumnIndex("Text")), cursor.getString(cursor.getColumnIndex("Date")), cursor.getString(cursor.getColumnIndex("SenRec"))));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return messages;
    }

    public List<TripleString> getOtherAppMessages(String title) {

        SQLiteDatabase databases = this.getReadableDatabase();
        List<TripleString> messages = new ArrayList<>();

        Cursor cursor = databases.rawQuery("SELECT * FROM Other_Apps_Messages WHERE Title= ?", new String[]{title});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    // Other-app rows have no sender column, so only text and date go into each
                    // TripleString.
                    messages.add(new TripleString(cursor.getString(cursor.getColumnIndex("Text")), cursor.getString(cursor.getColumnIndex("Date"))));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return messages;
    }

    public List<StringPair> getChatTitles() {

        SQLiteDatabase databases = this.getReadableDatabase();
        List<StringPair> chatTitles = new ArrayList<>();

        Cursor cursor = databases.query("ChatTitle_Pro", new String[]{"Title", "Date"}, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    chatTitles.add(new StringPair(cursor.getString(cursor.getColumnIndex("Title")), cursor.getString(cursor.getColumnIndex("Date"))));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return chatTitles;
    }

    public List<StringPair> getOtherAppTitles() {

        SQLiteDatabase databases = this.getReadableDatabase();
        List<StringPair> otherAppTitles = new ArrayList<>();

        // SELECT * still returns the Title and Date columns that the loop reads by name; the ID
        // column is not read.
        Cursor cursor = databases.rawQuery("SELECT * FROM Other_Apps_Title",null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                do {
                    otherAppTitles.add(new StringPair(cursor.getString(cursor.getColumnIndex("Title")), cursor.getString(cursor.getColumnIndex("Date"))));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return otherAppTitles;
    }


    public Boolean hasChat(String title) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Title FROM ChatTitle_Pro WHERE Title= ?", new String[]{title});
        // Existence is judged by row count, so a title inserted twice still reports true. The
        // result is a boxed Boolean but is never null.
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public Boolean hasOtherAppTitle(String title) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Title FROM Other_Apps_Title WHERE Title= ?", new String[]{title});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }
    public Boolean hasUnread(String title) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Title FROM Unread_Msg_Table WHERE Title= ?", new String[]{title});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public int countChatMessages(String title) {

        SQLiteDatabase databases = this.getReadableDatabase();
        Cursor cursor = databases.rawQuery("SELECT  Text FROM AllChat_Pro WHERE Title= ?", new String[]{title});
        int count = cursor.getCount();
        cursor.close();
        return count;


    }

    /**
     * Counts rows by the cursor's row count, without reading any of them.
     */
    public int countOtherAppMessages(String title) {

        SQLiteDatabase databases = this.getReadableDatabase();
        Cursor cursor = databases.rawQuery("SELECT  Text FROM Other_Apps_Messages WHERE Title= ?", new String[]{title});
        int count = cursor.getCount();
        cursor.close();
        return count;


    }

    public int getUnreadCount(String title) {

        SQLiteDatabase databases = this.getReadableDatabase();
        Cursor cursor = databases.rawQuery("SELECT Unread FROM Unread_Msg_Table WHERE Title= ?", new String[]{title});
        int count=0;
        // A title with no row gives 0. With several rows only the first returned is read, while
        // updateUnread changes them all.
        if (cursor.moveToFirst()) {
             count = cursor.getInt(cursor.getColumnIndex("Unread"));
        }
        cursor.close();
        return count;


    }

   public String getLastChatMessage(String title){

       SQLiteDatabase databases = this.getReadableDatabase();
       String lastMsg="";
       Cursor cursor = databases.rawQuery("SELECT Text FROM AllChat_Pro WHERE Title= ?", new String[]{title});
       // moveToLast takes the final row of an unordered query, which is the newest message only as
       // far as SQLite returns rows in insertion order. With no row the result is an empty string.
       // getLastChatText runs the same query.
       if (cursor.moveToLast()) {
           lastMsg = cursor.getString(cursor.getColumnIndex("Text"));
       }
       cursor.close();
       return lastMsg;
   }

    public String getChatDate(String title){

        SQLiteDatabase databases = this.getWritableDatabase();
        String dateStr="";
        Cursor cursor = databases.rawQuery("SELECT Date FROM ChatTitle_Pro WHERE Title= ?", new String[]{title});
        // Takes the last matching ChatTitle_Pro row. The empty default, like any text that does
        // not parse, makes ChatListAdapter.formatTime return an empty string.
        if (cursor.moveToLast()) {
            dateStr = cursor.getString(cursor.getColumnIndex("Date"));
        }
        cursor.close();
        return dateStr;
    }

    public String getLastChatText(String title) {

        SQLiteDatabase databases = this.getReadableDatabase();
        String lastText = "";
        Cursor cursor = databases.rawQuery("SELECT Text FROM AllChat_Pro WHERE Title= ?", new String[]{title});
        if (cursor.moveToLast()) {
            lastText = cursor.getString(cursor.getColumnIndex("Text"));
        }
        cursor.close();
        return lastText;
    }

    public String getLastOtherAppMessage(String title) {

        SQLiteDatabase databases = this.getReadableDatabase();
        String lastText = "";
        Cursor cursor = databases.rawQuery("SELECT Text FROM Other_Apps_Messages WHERE Title= ?", new String[]{title});
        if (cursor.moveToLast()) {
            lastText = cursor.getString(cursor.getColumnIndex("Text"));
        }
        cursor.close();
        return lastText;
    }


    public void updateChatTitleDate(String date, String title) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("Date", date);

        // Changes every ChatTitle_Pro row with this title; a title with no row still has none
        // afterwards, because update adds nothing.
        db.update("ChatTitle_Pro", contentValues, "Title =?", new String[]{title});

        // Closing here ends the shared connection; the next getReadableDatabase or
        // getWritableDatabase call reopens it.
        db.close();
    }
    public void updateOtherAppTitleDate(String date, String title) {

        SQLiteDatabase db = this.getWritableDatabase();

        // Has the same effect as updateChatTitleDate but uses bound SQL, which does not report how
        // many rows changed.
        db.execSQL(" UPDATE Other_Apps_Title SET Date=? WHERE Title = ?", new Object[]{date, title});

        db.close();
    }
    public void updateUnread(String title, int count) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("Unread", count);

        db.update("Unread_Msg_Table", contentValues, "Title =?", new String[]{title});

        db.close();
    }

    public void deleteChatByText(String chatText) {


        SQLiteDatabase db = this.getWritableDatabase();
        // Matches by message text, not by id or title, so every identical message in every chat is
        // removed.
        db.delete("AllChat_Pro", "Text =?", new String[]{chatText});
        db.close();
    }

    public void deleteOtherAppMessageByText(String text) {


        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Other_Apps_Messages", "Text =?", new String[]{text});
        db.close();
    }

    public void deleteChatTitle(String title) {


        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("ChatTitle_Pro", "Title =?", new String[]{title});
        db.close();
    }
    public void deleteUnread(String title) {


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor= db.rawQuery("DELETE FROM Unread_Msg_Table WHERE Title= ?", new String[]{title});
        cursor.close();
        // Removes every unread row for the title, so a later getUnreadCount returns 0 and
        // hasUnread returns false.
        db.execSQL("DELETE FROM Unread_Msg_Table WHERE Title= ?", new Object[]{title});
        db.close();
    }

    public void deleteOtherAppTitle(String title) {


        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Other_Apps_Title", "Title =?", new String[]{title});
        db.close();
    }

    public void deleteChat(String title) {


        SQLiteDatabase db = this.getWritableDatabase();
        // Removes only the chat's messages; its ChatTitle_Pro and Unread_Msg_Table rows need
        // deleteChatTitle and deleteUnread.
        db.delete("AllChat_Pro", "Title =?", new String[]{title});
        db.close();
    }

    public void deleteOtherAppMessages(String title) {


        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Other_Apps_Messages", "Title =?", new String[]{title});
        db.close();
    }


    public void clearChats() {

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM AllChat_Pro");
        db.close();
    }

    public void clearOtherAppTitles() {

        SQLiteDatabase db = this.getWritableDatabase();
        // Unlike clearChats, this method and clearOtherAppMessages leave the database open.
        db.execSQL("DELETE FROM Other_Apps_Title");

    }

    public void clearOtherAppMessages() {

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM Other_Apps_Messages");

    }

    public void clearDeletedMessages() {

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM DeleteMessage_Pro");
        db.close();
    }

    public void clearChatTitles() {

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM ChatTitle_Pro");
        db.close();
    }
}
