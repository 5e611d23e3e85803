package com.allaria.doss2014.bang;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Sleep timer: a fixed time after it is started it turns the speaker off, then stops itself;
 * stopping it first removes the pending power-off.
 */
public class sleepService extends Service {

	/**
	 * 30 minutes: 1,800,000 ms.
	 */
	static final long SLEEP_TIME_MS = 30 * 60 * 1000;

	/**
	 * On the main looper, so the power-off runs on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mPowerOff = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(MainService.SEND_CMD_TOBT);
			intent.putExtra("cmdIndex", MainService.BT_cmd_index.BT_TURN_TO_OFF);
			sendBroadcast(intent);
			stopSelf();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start restarts the full countdown, and only one power-off is ever pending.
		mHandler.removeCallbacks(mPowerOff);
		mHandler.postDelayed(mPowerOff, SLEEP_TIME_MS);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// A stop before the time is up removes the power-off.
		mHandler.removeCallbacks(mPowerOff);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
