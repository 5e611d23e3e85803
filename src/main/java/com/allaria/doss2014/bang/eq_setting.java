/*
 * Lists six EQ presets for single choice, marks the one MainApplication reports as current, and on
 * a tap broadcasts SEND_CMD_TOBT with that preset's command for MainService to send. showCurEq()
 * runs on create and again whenever a SEND_BT_STATUS broadcast carries status_change_code
 * eq_change.
 */
package com.allaria.doss2014.bang;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * The speaker's six EQ presets with the current one marked; choosing one sends it to the speaker.
 */
public class eq_setting extends Activity {

	// presets 0..5, the numbering of MainApplication.getCurEq()
	private static final String[] EQ_NAMES = { "普通", "摇滚", "流行", "古典", "爵士", "乡村" };

	private ListView eq_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.eq_setting);

		eq_list = (ListView) findViewById(R.id.eq_list);
		eq_list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, EQ_NAMES));
		eq_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setAction(MainService.SEND_CMD_TOBT);
				// The command is EQ000 followed by the row position, so the fourth row (position
				// 3) sends EQ0003.
				intent.putExtra("sendcmd", "EQ000" + position);
				sendBroadcast(intent);
			}
		});
		showCurEq();

		Button back = (Button) findViewById(R.id.eq_back_button);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction(MainService.SEND_BT_STATUS);
		// Registered here and unregistered in onDestroy(), so it stays active for the activity's
		// whole life.
		registerReceiver(mReceiver, filter);
	}

	private void showCurEq() {
		// getCurEq() counts in the same 0..5 order as EQ_NAMES.
		eq_list.setItemChecked(((MainApplication) getApplication()).getCurEq(), true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other codes, and intents without the extra (read as -1), are ignored.
			if (intent.getIntExtra("status_change_code", -1) == MainApplication.eq_change)
				showCurEq();
		}
	};
}
