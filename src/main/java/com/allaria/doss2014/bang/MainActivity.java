/*
 * Runs the home screen. On create it claims media-button routing for MusicIntentReceiver, raises
 * the music stream to full volume, and starts MainService once Bluetooth is on, first asking the
 * user to enable it if needed. Taps on the main view send a "com.example.android.BluetoothChat"
 * broadcast carrying a mode command and open the matching mode screen, or open system settings.
 * When a mode screen returns RESULT_OK, the mode stored in MainApplication decides which screen
 * opens next. onDestroy stops the service, cancels the view, sends a STOP intent and releases the
 * media-button receiver.
 */
package com.allaria.doss2014.bang;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import com.allaria.doss2014.bang.music.MusicIntentReceiver;
import com.allaria.doss2014.bang.music.MusicMainActivity;
import com.allaria.doss2014.bang.myutils.MyMainView;

public class MainActivity extends Activity {

	/**
	 * tag is an alias of TAG; the log calls use either one.
	 */
	private static String TAG = "DOSS_MainActivity";
	private static String tag = TAG;

	/**
	 * Gates the debug log calls; it starts true and nothing here changes it.
	 */
	private boolean D = true;

	// Intent request codes
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Every mode screen shares this code, so onActivityResult cannot tell which screen returned
	 * and picks the next one from the stored mode instead.
	 */
	private static final int REQUEST_ENABLE_MODE = 3;

	private BluetoothAdapter adapter = null;

	/**
	 * Set only by setupChat, so it stays null when there is no adapter or the user declined to
	 * enable Bluetooth; onDestroy relies on that to skip stopService.
	 */
	private Intent serviceIntent = null;

	private MyMainView mainView = null;

	/**
	 * Static, so one manager reference is shared by every instance of this activity; onDestroy
	 * uses it to undo the registration made in onCreate.
	 */
	private static AudioManager mAudioManager=null;
	
	private  ComponentName mRemoteControlClientReceiverComponent=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (D)
			Log.e(tag, "onCreate");
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		mRemoteControlClientReceiverComponent = new ComponentName(getPackageName(),
				MusicIntentReceiver.class.getName());
		mAudioManager.registerMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
		
		// Sets the music stream to its maximum; FLAG_PLAY_SOUND plays a tone when the change is
		// made.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);	

		// getmAdapter() is null on devices without Bluetooth; MainService then never starts.
		adapter = ((MainApplication) getApplication()).getmAdapter();
		if (adapter == null) {
		} else if (!adapter.isEnabled()) {
			// The system dialog answers through REQUEST_ENABLE_BT, and setupChat runs there only
			// on RESULT_OK.
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else
			setupChat();

		mainView = (MyMainView) findViewById(R.id.mainView);
		mainView.setOnMyClickListener(new MyMainView.OnMyClickListener() {

			@Override
			public void onClickListener(int whichKey) {
				// whichKey is the index MyMainView reports: 0 is Bluetooth music, 1 is TF, 2 is
				// settings and 3 is radio; any other value does nothing.
				if(whichKey==0)
				{
					Intent intent = new Intent();
					// The broadcast goes out before the mode screen opens and carries the chosen
					// MainService.BT_cmd_index value under the "cmdIndex" extra.
					intent.setAction("com.example.android.BluetoothChat");
					intent.putExtra("cmdIndex", MainService.BT_cmd_index.BT_TURN_TO_BLUETOOTH);
					sendBroadcast(intent);
					Intent serverIntent = new Intent(MainActivity.this,
							MusicMainActivity.class);
					startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
				}else if(whichKey==1)
				{
					Intent intent = new Intent();
					intent.setAction("com.example.android.BluetoothChat");
					intent.putExtra("cmdIndex", MainService.BT_cmd_index.BT_TURN_TO_TF);
					sendBroadcast(intent);
					Intent serverIntent = new Intent(MainActivity.this,
							TF_MainActivity.class);
					startActivityForResult(serverIntent, REQUEST_ENABLE_MODE);
				}else if(whichKey==2)
				{
					int currentapiVersion = android.os.Build.VERSION.SDK_INT;
					// API levels above GINGERBREAD_MR1 (10) open the Bluetooth settings page;
					// older ones open the wireless settings page.
					if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
						startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
					else // 低版本sdk的处理
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));			
					
				}
				else if(whichKey==3)
				{
					Intent intent = new Intent();
					intent.setAction("com.example.android.BluetoothChat");
					intent.putExtra("cmdIndex", MainService.BT_cmd_index.BT_TURN_TO_RADIO);
					sendBroadcast(intent);
					Intent serverIntent = new Intent(MainActivity.this,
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
		if (D)
			Log.e(tag, "onDestroy");
		if (mainView != null) {
			mainView.cancel();
			mainView = null;
		}
		// setPackage restricts the STOP intent to a service in this app; it is sent even when
		// MainService never started.
		Intent i = new Intent("com.dossav.doss2014.music.bang.action.STOP").setPackage(getPackageName());
		startService(i);
		
		// Matches the registration in onCreate through the same component name.
		mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
	}

	/**
	 * Reopens the screen for the mode held in MainApplication: FM opens RadioActivity, TF opens
	 * TF_MainActivity and BT opens MusicMainActivity, while AUX or CUR_MODE_NULL open nothing.
	 * Each screen is started with REQUEST_ENABLE_MODE, so a RESULT_OK return leads back here.
	 */
	private void SwitchMode(int sendCmd) {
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
		// Results other than RESULT_OK are ignored, which leaves this screen showing.
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK)
				setupChat();
			break;
		case REQUEST_ENABLE_MODE:
			if (resultCode == Activity.RESULT_OK)
				SwitchMode(resultCode);
			break;
		}
	}

	public void setupChat() {
		// The intent is kept so onDestroy can stop the same service.
		serviceIntent = new Intent(MainActivity.this, MainService.class);
		startService(serviceIntent);
	}

}
