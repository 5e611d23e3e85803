package com.allaria.doss2014.bang.music;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import com.allaria.doss2014.bang.MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's songs from the media library, through MusicInfoController, into a list of
 * items that MusicService plays in that order.
 */
public class MusicRetriever {

	private final MainApplication mApp;

	private final List<Item> mItems = new ArrayList<Item>();

	public MusicRetriever(MainApplication app) {
		mApp = app;
	}

	/**
	 * Replaces the list with the library's songs; without a library the list stays empty.
	 */
	public void prepare() {
		// Cleared first so that a reread replaces the list rather than adding to it; a null cursor
		// leaves it empty.
		mItems.clear();
		Cursor cur = MusicInfoController.getInstance(mApp).getAllSongs();
		if (cur == null)
			return;
		try {
			while (cur.moveToNext()) {
				// Rows keep the cursor order; a row's position in this list is the index
				// MusicService plays by.
				mItems.add(new Item(cur.getLong(cur.getColumnIndex(Media._ID)),
						cur.getString(cur.getColumnIndex(Media.ARTIST)),
						cur.getString(cur.getColumnIndex(Media.TITLE)),
						cur.getString(cur.getColumnIndex(Media.ALBUM)),
						cur.getString(cur.getColumnIndex(Media.DATA))));
			}
		} finally {
			// Closed even when a column read throws.
			cur.close();
		}
	}

	public List<Item> getItems() {
		// The live list, not a copy: the next prepare() changes it under any caller that kept it.
		return mItems;
	}

	public static class Item {
		long id;
		String artist;
		String title;
		String album;
		String path;

		public Item(long id, String artist, String title, String album, String path) {
			this.id = id;
			this.artist = artist;
			this.title = title;
			this.album = album;
			this.path = path;
		}

		public String getArtist() {
			return artist;
		}

		public String getTitle() {
			return title;
		}

		public String getAlbum() {
			return album;
		}

		public String getPath() {
			return path;
		}

		public Uri getURI() {
			// The id is the media _ID, so the URI points into the external audio table.
			return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
		}
	}
}
