/*
 * Shows the music service's playlist in a list and plays the row the user taps. onCreate binds to
 * MusicService through the application context and sets an adapter that reads the static Items
 * list. When the static connection callback delivers the service, it stores the service and its
 * list and refreshes the list view if one is showing. A tap sends a PLAY_PRESET intent carrying
 * the row position to the service and closes the screen. MusicListAdapter is a separate
 * cursor-backed row binder whose column set is picked by a layout code.
 */
package com.allaria.doss2014.bang.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.allaria.doss2014.bang.R;

import java.io.File;
import java.util.List;

public class Music_ListActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Column names that MusicListAdapter reads from cursors that are not local-song cursors;
	 * KEY_RATE is read only under RATING_LAYOUT.
	 */
	public static final String KEY_ALBUM = "album";
	public static final String KEY_SINGER = "singer";
	public static final String KEY_URL = "url";
	public static final String KEY_SONGNAME = "songname";
	public static final String KEY_RATE = "rate";

	private static String TAG = "Music_ListActivity";
	private static String tag = TAG;

	private Button music_list_back_button;
	/**
	 * Static so the static connection callback can reach the current screen's list to refresh it.
	 */
	private static ListView local_list_all;

	private static Cursor mLocalCursor = null;

	/**
	 * Shared by the connection callback, onStart and the adapter; null until the service connects,
	 * and until then getCount reports 0 rows.
	 */
	private static List<MusicRetriever.Item> Items = null;

	/**
	 * Layout codes compared against MusicListAdapter.layoutindex; any other value, including the
	 * default 0, selects the KEY_* columns.
	 */
	private final static int LOCALSONG_LAYOUT = 1;

	private final static int RATING_LAYOUT = 3;

	private static MusicService mMusicPlayerService = null;
	/**
	 * One static connection object is shared by every instance of this screen, so the service
	 * reference outlives a single activity until onServiceDisconnected clears it.
	 */
	private static ServiceConnection mPlaybackConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast expects the service's own LocalBinder, which it gets only when the service
			// runs in this process.
			mMusicPlayerService = ((MusicService.LocalBinder) service)
					.getService();
			// The list arrives only after the connection completes, which is after onCreate has
			// already set the adapter, so the shown list is told of it.
			Items = mMusicPlayerService.getList();
			System.out.println("have music:" + Items.size());
			if (local_list_all != null)
				((BaseAdapter) local_list_all.getAdapter()).notifyDataSetChanged();
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "Disconnected");
			mMusicPlayerService = null;
		}
	};
	
	LayoutInflater inflater;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android rejects the feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.music_list);

		Log.w(tag, "onCreate");
		
		inflater = LayoutInflater.from(this);

		music_list_back_button = (Button) findViewById(R.id.music_list_back_button);
		music_list_back_button.setOnClickListener(this);

		// BIND_AUTO_CREATE starts the service if it is not running; the connection callback comes
		// later on the main thread, so Items is still empty when the adapter is set below.
		getApplicationContext().bindService(new Intent(this, MusicService.class),
				mPlaybackConnection, Context.BIND_AUTO_CREATE);

		local_list_all = (ListView) findViewById(R.id.list_localsong_all);

		local_list_all.setAdapter(adapter);

		local_list_all.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position is sent as EXTRA_ID, which matches the index into Items because
				// the adapter lists Items in order and uses the position as the id.
				Intent i = new Intent(
						"com.dossav.doss2014.music.bang.action.PLAY_PRESET").setPackage(getPackageName());
				i.putExtra("EXTRA_ID", position);
				startService(i);
				finish();
			}

		});

	}

	@Override
	public void onClick(View v) {
		if (v.equals(music_list_back_button))
			finish();
	}

	protected void onStart() {
		super.onStart();
		// Refreshes the list reference when the service is already bound, for example when the
		// screen comes back to the front; on the first start the binding has not completed yet.
		if (mMusicPlayerService != null) {
			Items = mMusicPlayerService.getList();
			Log.w(tag, "Items:" + Items.size());
		}
	}

	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocalCursor != null) {
			mLocalCursor = null;
		}
		// static, so it would keep this screen's views after it is gone
		local_list_all = null;
	}

	/**
	 * Binds one cursor row into the list item views; layoutindex decides whether MediaStore audio
	 * columns or the KEY_* columns are read, and RATING_LAYOUT changes only the album line.
	 */
	class MusicListAdapter extends SimpleCursorAdapter {

		/**
		 * Stays 0 when the cursor is null or empty, so in that case bindView reads the KEY_*
		 * columns.
		 */
		private int layoutindex = 0;

		public MusicListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int l) {
			// The l argument is not passed on; FLAG_REGISTER_CONTENT_OBSERVER makes the adapter
			// watch the cursor for content changes.
			super(context, layout, c, from, to,
					FLAG_REGISTER_CONTENT_OBSERVER);
			if (c == null || c.getCount() < 1) {
				Toast.makeText(Music_ListActivity.this, R.string.emptylist,
						Toast.LENGTH_SHORT)
						.show();
			} else
				layoutindex = l;
		}

		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			// Alternates row colours: position 0 is white, position 1 is light grey 0xfff5f5f5,
			// and so on.
			if (cursor.getPosition() % 2 == 0)
				view.setBackgroundColor(Color.WHITE);
			else
				view.setBackgroundColor(0xfff5f5f5);

			TextView num = (TextView) view.findViewById(R.id.list_item_num);
			// The shown number is 1-based: cursor position 4 shows "5".
			num.setText(cursor.getPosition() + 1 + "");

			TextView url = (TextView) view.findViewById(R.id.list_item_url);
			String url_String = null;
			if (layoutindex == LOCALSONG_LAYOUT)
				url_String = cursor.getString(cursor
						.getColumnIndex(AudioColumns.DATA));
			else
				url_String = cursor.getString(cursor
						.getColumnIndex(Music_ListActivity.KEY_URL));
			url.setText(url_String);

			TextView songname = (TextView) view
					.findViewById(R.id.list_item_song_name);
			String songname_String = null;
			if (layoutindex == LOCALSONG_LAYOUT)
				songname_String = cursor.getString(cursor
						.getColumnIndex(AudioColumns.TITLE));
			else
				songname_String = cursor.getString(cursor
						.getColumnIndex(Music_ListActivity.KEY_SONGNAME));
			// without a title, fall back to the file name
			if (songname_String == null || "".equals(songname_String)) {
				if (url_String != null) {
					File f = new File(url_String);
					// The file name is shown only if the path exists on disk; otherwise the title
					// is left empty, not what a recycled row last held.
					if (f.exists())
						songname.setText(f.getName());
					else
						songname.setText("");
				} else
					songname.setText("");
			} else
				songname.setText(songname_String);

			TextView album = (TextView) view
					.findViewById(R.id.list_item_album);
			if (layoutindex == LOCALSONG_LAYOUT)
				album.setText(cursor.getString(cursor
						.getColumnIndex(AudioColumns.ALBUM)));
			else if (layoutindex == RATING_LAYOUT)
				album.setText("评分: "
						+ cursor.getString(cursor
								.getColumnIndex(KEY_RATE)) + "分");

			else
				album.setText(cursor
						.getString(cursor
								.getColumnIndex(Music_ListActivity.KEY_ALBUM)));

			TextView singer = (TextView) view
					.findViewById(R.id.list_item_singer);
			// Only the local-song layout reads ARTIST; both the rating layout and the default read
			// KEY_SINGER.
			String singer_String = cursor
					.getString(cursor
							.getColumnIndex(layoutindex == LOCALSONG_LAYOUT ? AudioColumns.ARTIST
									: Music_ListActivity.KEY_SINGER));
			singer.setText(singer_String);
		}
	}
	
	
	
	/**
	 * Adapter in use by the list; each row shows the MusicRetriever.Item at the same index, and
	 * both getItem and getItemId return the position itself.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public int getCount() {
			if(Items != null)
				return Items.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if(convertView == null){
				// A recycled convertView keeps the text of its last row, so every field below is
				// set on every call.
				view = inflater.inflate(R.layout.list_musicitem, null);
			}
			else
				view = convertView;
			
			MusicRetriever.Item item = Items.get(position);
			
			TextView num = (TextView) view.findViewById(R.id.list_item_num);
			num.setText(position + 1 + "");

			TextView url = (TextView) view.findViewById(R.id.list_item_url);
			String url_String = item.getURI().toString();
			url.setText(url_String);

			TextView songname = (TextView) view
					.findViewById(R.id.list_item_song_name);
			String songname_String = item.getTitle();
			// without a title, fall back to the file name
			if (songname_String == null || "".equals(songname_String)) {
				// The file name fallback uses the URI string as the path, so it only works when
				// that string is a plain file path; otherwise the title is left empty.
				File f = new File(url_String);
				if (f.exists())
					songname.setText(f.getName());
				else
					songname.setText("");
			} else
				songname.setText(songname_String);

			TextView album = (TextView) view
					.findViewById(R.id.list_item_album);
			album.setText(item.getAlbum());

			TextView singer = (TextView) view
					.findViewById(R.id.list_item_singer);
			singer.setText(item.getArtist());
			
			return view;
		}
	};

}
