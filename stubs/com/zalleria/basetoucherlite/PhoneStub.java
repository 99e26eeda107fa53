/*
 * Stand-in for the phone's contacts provider (authority "contacts", Contacts.Phones) and call log
 * (authority "call_log", CallLog.Calls), which Robolectric does not have. One in-memory SQLite
 * database serves both: the table is the Uri's first path segment ("phones" or "calls"), and
 * queries run the projection, selection, arguments and sort order they are given.
 */
package com.zalleria.basetoucherlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class PhoneStub extends ContentProvider {

    private SQLiteDatabase db;

    /**
     * Registers a new, empty stand-in for both authorities and returns it.
     */
    public static PhoneStub register() {
        return Robolectric.setupContentProvider(PhoneStub.class, "contacts;call_log");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, person INTEGER, name TEXT, display_name TEXT, number TEXT)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, date INTEGER, duration INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
