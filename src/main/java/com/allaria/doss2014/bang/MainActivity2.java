/*
 * Runs the same home-screen flow as MainActivity, but with layout main_activity2 and an
 * XuanfengMainView, and without any audio or media-button setup. MainService starts once Bluetooth
 * is on. Keys 0, 1 and 3 send the mode broadcast and open the Bluetooth music, TF or radio screen,
 * and key 2 opens system settings. A RESULT_OK return from any mode screen reopens the screen
 * chosen by MainApplication's stored mode. onDestroy stops the service if it was started, cancels
 * the view and sends the STOP service intent.
 */
package com.allaria.doss2014.bang;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import com.allaria.doss2014.bang.music.MusicMainActivity;
import com.allaria.doss2014.bang.myutils.XuanfengMainView;

public class MainActivity2 extends Activity {

	/**
	 * Uses the same log tag as MainActivity, so entries from the two activities look alike in the
	 * log.
	 */
	private static String TAG = "DOSS_MainActivity";
	private static String tag = TAG;

	private boolean D = true;

	// Intent request codes
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Every mode screen is started with this one code, so the screen that opens next depends only
	 * on MainApplication's current mode.
	 */
	private static final int REQUEST_ENABLE_MODE = 3;

	private BluetoothAdapter adapter = null;

	/**
	 * Holds a value only after setupChat has run; onDestroy checks it so it calls stopService only
	 * for a service it started.
	 */
	private Intent serviceIntent = null;

	private XuanfengMainView mainView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (D)
			Log.e(tag, "onCreate");
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity2);

		adapter = ((MainApplication) getApplication()).getmAdapter();
		// Bluetooth must be on before MainService starts; otherwise the start waits for the
		// REQUEST_ENABLE_BT result. Without Bluetooth (no adapter) MainService never starts.
		if (adapter == null) {
		} else if (!adapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else
			setupChat();

		mainView = (XuanfengMainView) findViewById(R.id.mainView);
		mainView.setOnXuanfengClickListener(new XuanfengMainView.OnXuanfengClickListener() {

			@Override
			public void onClickListener(int whichKey) {
				// whichKey values other than 0 to 3 do nothing.
				if (whichKey == 0) {
					Intent intent = new Intent();
					// Each mode key sends its broadcast before it opens the screen, and the
					// MainService.BT_cmd_index value goes under the "cmdIndex" extra.
					intent.setAction("com.example.android.BluetoothChat");
					intent.putExtra("cmdIndex",
							MainService.BT_cmd_index.BT_TURN_TO_BLUETOOTH);
					sendBroadcast(intent);
					Intent serverIntent = new Intent(MainActivity2.this,
							MusicMainActivity.class);
					startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
				} else if (whichKey == 1) {
					Intent intent = new Intent();
					intent.setAction("com.example.android.BluetoothChat");
					intent.putExtra("cmdIndex",
							MainService.BT_cmd_index.BT_TURN_TO_TF);
					sendBroadcast(intent);
					Intent serverIntent = new Intent(MainActivity2.this,
							TF_MainActivity.class);
					startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
				} else if (whichKey == 2) {
					int currentapiVersion = android.os.Build.VERSION.SDK_INT;
					// Above API level 10 (GINGERBREAD_MR1) the Bluetooth settings page opens; at
					// 10 or below the wireless settings page opens.
					if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
						startActivity(new Intent(
								Settings.ACTION_BLUETOOTH_SETTINGS));
					else
						// 低版本sdk的处理
						startActivity(new Intent(
								Settings.ACTION_WIRELESS_SETTINGS));

				} else if (whichKey == 3) {
					Intent intent = new Intent();
					intent.setAction("com.example.android.BluetoothChat");
					intent.putExtra("cmdIndex",
							MainService.BT_cmd_index.BT_TURN_TO_RADIO);
					sendBroadcast(intent);
					Intent serverIntent = new Intent(MainActivity2.this,
							RadioActivity.class);
					startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (serviceIntent != null) {
			stopService(serviceIntent);
		}
		if (mainView != null) {
			// Unlike MainActivity, the reference is kept after cancel.
			mainView.cancel();
		}
		// The STOP intent is bound to this app's package and sent on every destroy, whether or not
		// MainService ran.
		Intent i = new Intent("com.dossav.doss2014.music.bang.action.STOP").setPackage(getPackageName());
		startService(i);
	}

	/**
	 * Maps the stored mode to a screen: FM opens RadioActivity, TF opens TF_MainActivity and BT
	 * opens MusicMainActivity. AUX and CUR_MODE_NULL open nothing, which leaves this screen
	 * showing.
	 */
	private void SwitchMode() {
		int curMode = ((MainApplication) getApplication()).getCurMode();
		if (curMode == MainApplication.CUR_MODE_FM) {
			Intent serverIntent = new Intent(this, RadioActivity.class);
			startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
		} else if (curMode == MainApplication.CUR_MODE_TF) {
			Intent serverIntent = new Intent(this, TF_MainActivity.class);
			startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
		} else if (curMode == MainApplication.CUR_MODE_BT) {
			Intent serverIntent = new Intent(this, MusicMainActivity.class);
			startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		// A result other than RESULT_OK for either request code does nothing.
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK)
				setupChat();
			break;
		case REQUEST_ENABLE_MODE:
			if (resultCode == Activity.RESULT_OK)
				SwitchMode();
			break;
		}
	}

	public void setupChat() {
		// The intent is stored so the same service can be stopped in onDestroy.
		serviceIntent = new Intent(MainActivity2.this, MainService.class);
		startService(serviceIntent);
	}
}
