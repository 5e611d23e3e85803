/*
 * Shows six background images in a grid. Tapping one stores its grid position under
 * play_background in the setting preferences and finishes with BACK_SET_OK. The back button, or
 * leaving any other way, finishes with RESULT_CANCELED.
 */
package com.allaria.doss2014.bang;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Chooses the music screen's background: the choice is stored under "play_background" in the
 * "setting" preferences and reported with result 100.
 */
public class play_setting extends Activity {

	/**
	 * Result code for a stored background choice.
	 */
	static final int BACK_SET_OK = 100;

	/**
	 * The stored value is the position in this array, 0..5, not the drawable id, so reordering the
	 * array changes what saved choices show.
	 */
	private int[] image = { R.drawable.background_image_1, R.drawable.background_image_2,
			R.drawable.background_image_3, R.drawable.background_image_4,
			R.drawable.background_image_5, R.drawable.background_image_6 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play_setting);
		// Set before anything else, so every exit other than a tap on an image reports a cancel.
		setResult(RESULT_CANCELED);

		GridView grid = (GridView) findViewById(R.id.background_grid);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return image.length;
			}

			@Override
			public Object getItem(int position) {
				return image[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled ImageView when the grid offers one. Each cell is 200 pixels
				// tall and as wide as its column.
				ImageView view = convertView == null ? new ImageView(play_setting.this) : (ImageView) convertView;
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				view.setPadding(8, 8, 8, 8);
				view.setImageResource(image[position]);
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences.Editor editor = getSharedPreferences("setting", MODE_PRIVATE).edit();
				editor.putInt("play_background", position);
				// commit() writes synchronously before finish(), so the value is already stored
				// when the result arrives.
				editor.commit();
				setResult(BACK_SET_OK);
				finish();
			}
		});

		Button back = (Button) findViewById(R.id.play_setting_back_button);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves with the RESULT_CANCELED set in onCreate and stores nothing.
				finish();
			}
		});
	}
}
