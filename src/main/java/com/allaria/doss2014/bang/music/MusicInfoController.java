/*
 * Wraps the application's ContentResolver to query, update and delete rows of the external
 * MediaStore audio table, mostly matched by the file path column (DATA). One shared instance is
 * created on the first getInstance call and keeps the application in a static field, from which
 * every method fetches the resolver, returning null or 0 when none is available. Most song queries
 * keep only tracks longer than 120000 ms, that is two minutes. The returned cursors are handed to
 * the caller, who must close them.
 */
package com.allaria.doss2014.bang.music;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import com.allaria.doss2014.bang.MainApplication;

public class MusicInfoController {

	private static MusicInfoController mInstance = null;
	private static String[] prjs =
	        { 
	            Media._ID, 
	            Media.TITLE, 
	            Media.ALBUM, 
	            Media.ARTIST,
	            Media.ALBUM_ID,
	            Media.DATA
	        };
	/**
	 * Same columns as prjs plus count(*), which gives the number of songs per artist once the
	 * artist query groups its rows.
	 */
	private static String[] singerprjs =
        { 
            Media._ID, 
            Media.TITLE, 
            Media.ALBUM, 
            Media.ARTIST,
            Media.ALBUM_ID,
            Media.DATA,
            "count(*)",
        };
	private static MainApplication pApp = null;
	
    /**
     * The app argument is used only on the first call; later calls return the existing instance
     * and ignore it.
     */
    public static MusicInfoController getInstance(MainApplication app) {
            if (mInstance == null) {
            mInstance = new MusicInfoController(app);
                    }

            return mInstance;
    };
    
    private MusicInfoController(MainApplication app){
        pApp = app;
    };
    
    public MainApplication getApp(){
        return pApp;
    }
    
    /**
     * Shared by the three list queries; returns null instead of a cursor when the application has
     * no resolver.
     */
    private Cursor query(Uri uri,String[] prjs,String selections,String[] selectArgs, String order){
        Cursor result = null;
        ContentResolver resolver = pApp.getContentResolver();        
        if (resolver == null) {
        		return result;
        }        
        result = resolver.query(uri, prjs, selections, selectArgs, order);

        return result;
    }

	public Cursor getAllSongs() {		
        return query(Media.EXTERNAL_CONTENT_URI, prjs, "duration > 120000", null,
                        Media.DEFAULT_SORT_ORDER);
	}

	// The selection closes the provider's WHERE clause early to append a GROUP BY per artist
	public Cursor getAllSongsSortByArtist() {
        return query(Media.EXTERNAL_CONTENT_URI, singerprjs, "duration > 120000) group by artist_key -- (", null,
                Media.ARTIST_KEY);
	}

	/**
	 * The artist is bound as a parameter, so it must match exactly; a null artist becomes the text
	 * "null" through String.valueOf.
	 */
	public Cursor getAllSongsByArtist(String artist) {
        return query(Media.EXTERNAL_CONTENT_URI, prjs, " artist = ?"
                        + " and duration > 120000", new String[] { String.valueOf(artist) },
                        Media.DEFAULT_SORT_ORDER);
	}

	public int deleteByURL(String url) {
        int result = 0;
        ContentResolver resolver = pApp.getContentResolver();        
        if (resolver == null) {
                return result;
        }        
        // Returns the number of rows removed, 0 when no row has this exact path.
        result = resolver.delete(Media.EXTERNAL_CONTENT_URI, 
                          Media.DATA + " = ?", new String[] { String.valueOf(url) });
        
		return result;
	}

	public Cursor getSingleSongByURL(String url) {
        Cursor result = null;
        ContentResolver resolver = pApp.getContentResolver();        
        if (resolver == null) {
        		return result;
        }        
        // A null projection asks for every column of the matching row.
        result = resolver.query(Media.EXTERNAL_CONTENT_URI, null,
                Media.DATA + " = ?", new String[] { String.valueOf(url) }, null);
        
		return result;
	}

	public int updateSongInfo(String url, String songname, String title,
			String artist, String album) {
        int result = 0;
        ContentResolver resolver = pApp.getContentResolver();        
        if (resolver == null) {
                return result;
        }      
        
        // Four columns are set; DATA is left unchanged because it selects the row to update.
        ContentValues cv = new ContentValues(4);
        cv.put(Media.DISPLAY_NAME, songname);
        cv.put(Media.TITLE, title);
        cv.put(Media.ARTIST, artist);
        cv.put(Media.ALBUM, album);
        result = resolver.update(Media.EXTERNAL_CONTENT_URI, cv, Media.DATA+" = ?",
                new String[] { String.valueOf(url) });
        
		return result;
	}

	public Cursor getAllSongFolder(String url) {
		Cursor result = null;
        ContentResolver resolver = pApp.getContentResolver();        
        if (resolver == null) {
        		return result;
        }        
        // Matches paths that start with url, for example "/sdcard/Music/" followed by "%", and end
        // in .mp3; any % or _ inside url also acts as a wildcard.
        result = resolver.query(Media.EXTERNAL_CONTENT_URI, null,
               Media.DATA+" like ? and "+
               Media.DATA+" like'%.mp3' and duration > 120000", new String[] { url + "%" }, null);
        
		return result;
	}
}
