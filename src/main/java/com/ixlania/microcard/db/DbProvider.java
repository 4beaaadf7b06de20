/*
 * Serves a local SQLite database through content URIs. A UriMatcher maps the childitems and
 * groupitems paths to a table. DatabaseHelper creates both tables the first time the file is
 * opened and seeds one group row. query and insert then run on whichever table the URI names. Each
 * query registers its URI for change notifications and each insert notifies that URI, so open
 * cursors learn of added rows. delete and update throw UnsupportedOperationException.
 */
package com.ixlania.microcard.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Answers both ChildDbInfo and GroupDbInfo: the cards saved on the phone and their groups.
 */
public class DbProvider extends ContentProvider {

    private static final String DATABASE_NAME = "microcard.db";
    private static final int DATABASE_VERSION = 1;

    private static final int CHILD_ITEMS = 1;
    private static final int GROUP_ITEMS = 2;
    /**
     * A URI that matches neither registered path yields NO_MATCH, which getTable turns into an
     * IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(ChildDbInfo.AUTHORITY, "childitems", CHILD_ITEMS);
        uriMatcher.addURI(GroupDbInfo.AUTHORITY, "groupitems", GROUP_ITEMS);
    }

    private DatabaseHelper mOpenHelper;

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet, on the first getReadableDatabase or
         * getWritableDatabase call. A child row's group_id refers to a group's _ID by value only,
         * since no foreign key is declared.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + GroupDbInfo.GroupItems.TABLE_NAME + " ("
                    + GroupDbInfo.GroupItems._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + GroupDbInfo.GroupItems.group_name + " TEXT);");
            db.execSQL("CREATE TABLE " + ChildDbInfo.ChildItems.TABLE_NAME + " ("
                    + ChildDbInfo.ChildItems._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + ChildDbInfo.ChildItems.group_id + " INTEGER,"
                    + ChildDbInfo.ChildItems.user_name + " TEXT,"
                    + ChildDbInfo.ChildItems.person_name + " TEXT,"
                    + ChildDbInfo.ChildItems.enterprise_name + " TEXT,"
                    + ChildDbInfo.ChildItems.photo + " TEXT,"
                    + ChildDbInfo.ChildItems.visit_url + " TEXT);");
            //第一个分组为默认分组
            ContentValues values = new ContentValues();
            // This default group is the first row of a fresh AUTOINCREMENT table, so it gets _ID
            // 1.
            values.put(GroupDbInfo.GroupItems.group_name, "默认分组");
            db.insert(GroupDbInfo.GroupItems.TABLE_NAME, null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // The helper only stores the context here. The database file is opened lazily on the first
        // query or insert.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    private String getTable(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CHILD_ITEMS:
                return ChildDbInfo.ChildItems.TABLE_NAME;
            case GROUP_ITEMS:
                return GroupDbInfo.GroupItems.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTable(uri);
        // A null sortOrder falls back to the table's DEFAULT_SORT_ORDER, so rows come back in a
        // declared order rather than SQLite's unspecified one.
        if (sortOrder == null) {
            sortOrder = table.equals(ChildDbInfo.ChildItems.TABLE_NAME)
                    ? ChildDbInfo.ChildItems.DEFAULT_SORT_ORDER : GroupDbInfo.GroupItems.DEFAULT_SORT_ORDER;
        }
        Cursor c = mOpenHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI lets this cursor hear the notifyChange that insert sends for
        // the same URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // getTable runs first, so an unknown URI throws instead of falling through to the group
        // branch.
        return getTable(uri).equals(ChildDbInfo.ChildItems.TABLE_NAME)
                ? ChildDbInfo.ChildItems.CONTENT_TYPE : GroupDbInfo.GroupItems.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be added. In
        // that case the method returns null and sends no notification.
        long rowId = mOpenHelper.getWritableDatabase().insert(getTable(uri), null, values);
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row id is appended to the collection URI. For example, row id 7 on the
        // childitems URI gives that URI followed by /7.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported: " + uri);
    }
}
