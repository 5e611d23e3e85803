/*
 * Stand-in for the phone's media library: a ContentProvider for authority "media" over SQLite,
 * serving MediaStore.Audio.Media.EXTERNAL_CONTENT_URI (query, insert, update, delete) for
 * MusicInfoController. Used by the Host (the start) and the tests.
 */
package com.allaria.doss2014.bang.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

public class MediaLibraryProvider extends ContentProvider {

	private static final String TABLE = "audio";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
				+ " title_key TEXT, album TEXT, album_id INTEGER, artist TEXT, artist_key TEXT,"
				+ " _data TEXT, _display_name TEXT, duration INTEGER)");
		return true;
	}

	/** A row's own URI (.../media/ID) narrows the selection to that row. */
	private static boolean isRow(Uri uri) {
		String id = uri.getLastPathSegment();
		return id != null && id.matches("\\d+");
	}

	private static String where(Uri uri, String selection) {
		if (!isRow(uri))
			return selection;
		return "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (!isRow(uri))
			return selectionArgs;
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] out = new String[n + 1];
		out[0] = uri.getLastPathSegment();
		if (n > 0)
			System.arraycopy(selectionArgs, 0, out, 1, n);
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE);
		return builder.query(db, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		// The keys here are just the lower-cased title and artist, whereas MediaStore builds them
		// with MediaStore.Audio.keyFor, so sorting on them can differ from a phone.
		if (!row.containsKey(Media.TITLE_KEY) && row.containsKey(Media.TITLE))
			row.put(Media.TITLE_KEY, row.getAsString(Media.TITLE).toLowerCase());
		if (!row.containsKey(Media.ARTIST_KEY) && row.containsKey(Media.ARTIST))
			row.put(Media.ARTIST_KEY, row.getAsString(Media.ARTIST).toLowerCase());
		// The uri argument is ignored; the new row's URI is always under EXTERNAL_CONTENT_URI.
		return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, db.insert(TABLE, null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		return "audio/*";
	}
}
