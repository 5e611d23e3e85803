/*
 * Drives the music playback screen: it binds to MusicService, mirrors the service's play state,
 * track title, position and play mode into buttons, images and two seek bars, and turns user
 * actions into action intents passed to startService. Binding finishes asynchronously, so the
 * screen is synced from onServiceConnected, onResume and the service's play_change broadcast
 * rather than only from onCreate. Playback position is refreshed by playProgressThread, which
 * reposts itself every 250 ms on the shared static Handler until removed or told to stop. Volume
 * lives on the custom musicView: it is restored from MainApplication, changed by the volume keys
 * in sixteenth-of-max steps, and sent as a "VL00"-prefixed command broadcast on the BluetoothChat
 * action. The service reference, handler and position bar are static, so every instance of this
 * activity shares them.
 */
package com.allaria.doss2014.bang.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allaria.doss2014.bang.MainApplication;
import com.allaria.doss2014.bang.R;
import com.allaria.doss2014.bang.myutils.ConvertNum;
import com.allaria.doss2014.bang.myutils.MyUtils;
import com.allaria.doss2014.bang.myutils.SDCardOperation;
import com.allaria.doss2014.bang.myutils.myMusicView;

public class MusicMainActivity extends Activity{
	
	static final int BACK_SET_OK = 100;

	protected static boolean play_ismoved;
	
	/**
	 * Position bar; its max is the scale used both to turn a drag into milliseconds and to turn
	 * the playing position back into progress.
	 */
	private static SeekBar  playing_seekbar;
	private static String 	TAG = "Music_MainActivity";
	
	/**
	 * True while the user drags the position bar; playProgressThread then returns without updating
	 * or reposting, so it doesn't fight the drag.
	 */
	protected static boolean isPlayingSeekbarTouch = false;
	protected static boolean isPlaying;
	
	/**
	 * Shared by every instance; all posted runnables touch views, which is why onPause and
	 * onDestroy remove them.
	 */
	private static Handler mHandler = new Handler();
	
	/**
	 * Set only by mPlaybackConnection and stays null until the bind completes, so most callers
	 * check it before use.
	 */
	private static MusicService mMusicPlayerService = null;
	
	/**
	 * While true, playProgressThread returns at once and does not repost, ending the progress
	 * loop.
	 */
	protected static boolean thePlayingSongisDeleted = false;
	
	private Button 		play_setting_back_button= null;
	private Button 		tf_main_playlist_button = null;
	private TextView    tf_main_music_title     = null;
	private TextView 	playing_progress 	    = null;
	private TextView 	playing_total_time 		  = null;
	private Button 		play_button				= null;
	private Button 		prev_button				= null;
	private Button 		next_button				= null;
	
	private ImageView   music_play_all			= null;
	private ImageView   music_shufflie 		    = null;
	private ImageView   music_repeat_all		= null;

	private MyUtils myUtils = new MyUtils();
	
	private Activity myActivity;
	
	private myMusicView musicView;
	
	/**
     * Service Connection
     */
    private ServiceConnection mPlaybackConnection = new ServiceConnection() {
        // The cast works because the service hands back its LocalBinder; play-mode images are
        // refreshed here because onCreate usually runs before the bind has finished.
        @Override
        public void onServiceConnected(ComponentName className, final IBinder service) {
        	mMusicPlayerService = ((MusicService.LocalBinder) service).getService();
        	setPlayModeImage(mMusicPlayerService.getPlayMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	Log.i(TAG, "Disconnected");
        	mMusicPlayerService = null;	        	
        }
    };
    
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.music_main);
		// RESULT_CANCELED is the default; only the mode-change branch of mPlayerEvtReceiver
		// switches to RESULT_OK before finishing.
		this.setResult(RESULT_CANCELED);
		
		myActivity = this;
		// findViews must come first: setListeners attaches listeners to the views it looks up.
		findViews();
		initService();
		setListeners();
		
		// Since the bind completes later, this block only runs when the static reference is still
		// set from an earlier bind; otherwise onServiceConnected and onResume do the syncing.
		if(mMusicPlayerService != null) {
			if(mMusicPlayerService.isPlaying())
				musicView.setPlay(true, false, false);
			else
				musicView.setPlay(false, false, false);
			
			mHandler.post(updateUIThread);
			setPlayModeImage(mMusicPlayerService.getPlayMode());
		}
		
		setVolumeBar();	
	}
	
	/**
     * Binds to the service and register the event receiver
     */
    protected void initService() {
		/**
         * Binds to the service; onDestroy unbinds it
         */
		getApplicationContext().bindService(new Intent(this, MusicService.class), mPlaybackConnection, Context.BIND_AUTO_CREATE);

        /**
         * Registers playback events receiver
         */
        final IntentFilter playerFilter = new IntentFilter();
        playerFilter.addAction("com.dossav.asimom.music1.play_change");
        playerFilter.addAction("com.allaria.doss2014.send_status");
        registerReceiver(mPlayerEvtReceiver, playerFilter);
        
        final IntentFilter sdCardFilter = new IntentFilter();
        sdCardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        sdCardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount and eject broadcasts carry a file: URI, so the filter needs this scheme to
        // match them.
        sdCardFilter.addDataScheme("file");
        registerReceiver(sdCardReceiver,sdCardFilter);
    }
	
	private void setListeners() {
		playing_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		                
		    // Last values from onProgressChanged, kept so the seek on release uses where the drag
		    // ended.
		    int progress = 0;
		    boolean fromUser = false;
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    	// Seeks only if the last change was user-made and a track is playing; otherwise
		    	// releasing just clears the touch flag.
		    	if(fromUser && mMusicPlayerService.isPlaying())
		    	{
		    		int duration = mMusicPlayerService.getDuration();
		    		int max = playing_seekbar.getMax();		    		
		    		// Example: progress 500 of max 1000 on a 200000 ms track gives 500 * 200000 /
		    		// 1000 = 100000 ms.
		    		int msec = progress * duration / max;
		    		mMusicPlayerService.setPosition(msec);
		    		// The progress loop returned without reposting while the bar was touched, so
		    		// it is restarted here.
		    		mHandler.post(playProgressThread);
		    	}
		    	isPlayingSeekbarTouch = false;
		    }
		                
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    	isPlayingSeekbarTouch = true;
		    }
		    
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	this.fromUser = fromUser;
		    	this.progress = progress;
		    }
		});
		
		// Volume changes during a drag are ignored; the command is sent once on release.
		musicView.setOnSeekBarChangeListener(new myMusicView.OnMySeekBarChangeListener() {

			@Override
			public void onProgressChanged(myMusicView seekBar, int progress,
					boolean fromUser) {
				
			}

			@Override
			public void onStartTrackingTouch(myMusicView seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(myMusicView seekBar) {
				
				// The progress is narrowed to a single byte, converted with bytesToHexText, and appended
				// after "VL00" as the command text.
				byte   m = (byte)seekBar.getProgress();
				byte[] b = {m};
				byte[] hex_b  = myUtils.bytesToHexText(b);
				String str1 = new String(hex_b);
				
				Intent intent = new Intent();
				intent.setAction("com.example.android.BluetoothChat");
				intent.putExtra("sendcmd", "VL00"+str1);
				sendBroadcast(intent);
			}

			@Override
			public void onPlayStateChanged(boolean playState,
					boolean fromUser) {
				//自己发
				if (fromUser)
				{
					if (playState)
					{
						// Returning here stops TOGGLE_PLAYBACK from pausing a track that is
						// already playing; before the service is bound nothing plays yet.
						if(mMusicPlayerService != null && mMusicPlayerService.isPlaying()) 
							return;
						Intent i = new Intent("com.dossav.doss2014.music.bang.action.TOGGLE_PLAYBACK").setPackage(getPackageName());
						startService(i);
					}
					else
					{
						// PAUSE is sent explicitly to this app's own package, like every other
						// playback action here.
						Intent i = new Intent("com.dossav.doss2014.music.bang.action.PAUSE").setPackage(getPackageName());
						startService(i);			
					}
				}
			}
			
		});
		
	}
	
	/**
	 * -1 means no volume is stored; setVolumeBar then shows 0.
	 */
	private int curVolume = -1;
	
	private void setVolumeBar()
	{
		curVolume = ((MainApplication)getApplication()).getCurVolume();
		if (curVolume != -1)
		{
			musicView.setProgress(curVolume);
		}else
		{
			musicView.setProgress(0);
		}		
	}
	
	/**
	 * Same command as the musicView release handler; used by the volume keys after they move the
	 * bar.
	 */
	private void SendVolume()
	{
		byte   m = (byte)musicView.getProgress();
		byte[] b = {m};
		byte[] hex_b  = myUtils.bytesToHexText(b);
		String str1 = new String(hex_b);
		
		Intent intent = new Intent();
		intent.setAction("com.example.android.BluetoothChat");
		intent.putExtra("sendcmd", "VL00"+str1);
		sendBroadcast(intent);
	}
	
	private long curTime;
	/**
	 * isSend lets the first volume key after a volume status broadcast through at once; after
	 * that, presses less than 500 ms apart by event time are dropped.
	 */
	private boolean isSend = true;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
		long eventTime = event.getEventTime();
		// Volume keys always return true, even when throttled, so the key is consumed rather than
		// passed to the system.
		boolean handled = true;  
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        	if (eventTime - curTime > 500 || isSend)	        	
        	{
        		curTime = eventTime;
        		float m = musicView.getProgress();
        		float max = musicView.getMax();
        		// Example: max 100 gives a step of 6.25; progress 50 becomes 43.75, rounded to 44;
        		// from 3 the result goes negative and is clamped to 0.
        		m = m - max/16;
 			   	   		
 			   	if(m<0) m = 0;
 			   	musicView.setProgress(Math.round(m));
 			   	//发送指令
 			   	SendVolume();
 			   	isSend = false;
        	}
               
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        	if (eventTime - curTime > 500 || isSend)	        	
        	{
        		curTime = eventTime;
        		float m = musicView.getProgress();
        		float max = musicView.getMax();
        		m = m + max/16;
 			   	   		
 			   	// Clamped to max so the up key can't push the bar past its range.
 			   	if(m > max) m = max;
 			   	musicView.setProgress(Math.round(m));
 			   	//发送指令
 			   	SendVolume();
 			   	isSend = false;
        	}
        } else {
            handled = super.onKeyDown(keyCode, event);  
        }  
        
        return handled;  
    }  
	
	/**
	 * Also wires click handlers; all but the back button share btn_OnClickListener, which branches
	 * on which view was clicked.
	 */
	protected void findViews() {		
		playing_total_time	= (TextView) findViewById 	(R.id.playing_total_time);
		playing_progress	= (TextView) findViewById 	(R.id.playing_progress);
		playing_seekbar		= (SeekBar)  findViewById	(R.id.playing_seekBar);
		
		prev_button			= (Button)   findViewById (R.id.prev_button);	
		play_button			= (Button)   findViewById (R.id.play_button) ;	
		next_button			= (Button)   findViewById (R.id.next_button) ;
		tf_main_playlist_button = (Button)   findViewById (R.id.tf_main_playlist_button);
		
		musicView = (myMusicView) findViewById(R.id.musicView);
		
		music_play_all 		= (ImageView) findViewById(R.id.music_play_all);
		music_shufflie 		= (ImageView) findViewById(R.id.music_shufflie);
		music_repeat_all    = (ImageView) findViewById(R.id.music_repeat_all);
		
		music_play_all		.setOnClickListener(btn_OnClickListener);
		music_shufflie		.setOnClickListener(btn_OnClickListener);
		music_repeat_all	.setOnClickListener(btn_OnClickListener);
		
		prev_button			.setOnClickListener(btn_OnClickListener);
		play_button			.setOnClickListener(btn_OnClickListener);
		next_button			.setOnClickListener(btn_OnClickListener);
		tf_main_playlist_button			.setOnClickListener(btn_OnClickListener);
		
		tf_main_music_title = (TextView) findViewById (R.id.tf_main_music_title);
		
		play_setting_back_button = (Button)findViewById(R.id.tf_main_back_button);
		play_setting_back_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Finishing here leaves the result as RESULT_CANCELED.
				finish();
			}
			
		});
	}
	
	/**
	 * Syncs the play button and title with the service and starts or stops the progress loop; does
	 * nothing before the service is bound.
	 */
	private void playAction(){
		if(mMusicPlayerService != null)
	    {
			if(mMusicPlayerService.isPlaying())
	    	{
	    		play_button.setBackgroundResource(R.drawable.pause_ico_background);
				tf_main_music_title.setText(MusicService.getSinger()+ "--" +MusicService.getSongname());
	    		mHandler.post(playProgressThread);
	    	}
	    	else 
	    	{		   		
	    		mHandler.removeCallbacks(playProgressThread);
	    		play_button.setBackgroundResource(R.drawable.play_ico_background);
	    		tf_main_music_title.setText("");
	    	}
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// Posted rather than called so playAction runs after the current main-thread work
		// finishes.
		mHandler.post(updateUIThread);
	}
	
	@Override
	protected void onPause(){
		// Stops the progress loop while the screen isn't visible; onResume starts it again through
		// updateUIThread.
		if (mHandler != null) {
			mHandler.removeCallbacks(playProgressThread);
			mHandler.removeCallbacks(updateUIThread);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mPlayerEvtReceiver);
		unregisterReceiver(sdCardReceiver);
		
		if(musicView != null) musicView.cancel();
		// Unbinds through the application context because bindService was called on that same
		// context.
		getApplicationContext().unbindService(mPlaybackConnection);
		
		if (mHandler != null) {
			mHandler.removeCallbacks(playProgressThread);
			mHandler.removeCallbacks(updateUIThread);
		}
	}
	
	/**
	 * Reacts to the service's play_change broadcast and to status broadcasts from the application.
	 */
	protected BroadcastReceiver mPlayerEvtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if (action != null)
        	{
        		 
		        if(action.equals("com.dossav.asimom.music1.play_change")){			        
		        	// with no service bound yet (or any more) the screen shows stopped
		        	if(mMusicPlayerService != null && mMusicPlayerService.getState() == MusicService.State.Playing)
		        	{
		        		//是否正在播放
		        		musicView.setPlay(true, false, false);
		        		play_button.setBackgroundResource(R.drawable.pause_ico_background);
		        		mHandler.post(playProgressThread);
						tf_main_music_title.setText(MusicService.getSinger()+ "--" +MusicService.getSongname());
		        	}
					else
					{
		        		musicView.setPlay(false, false, false);
		        		tf_main_music_title.setText("");
			    		play_button.setBackgroundResource(R.drawable.play_ico_background);
		        		mHandler.removeCallbacks(playProgressThread);
					}  	
		        } else if("com.allaria.doss2014.send_status".equals(action)) {
        		// -1 matches no case, so a status broadcast without a code is ignored.
        		int cmd_code = intent.getIntExtra("status_change_code", -1);
        		switch(cmd_code) {
	    		case MainApplication.volumestatus_change:
	    		{
	    			// Reload the bar from the application's stored volume and let the next volume
	    			// key send at once.
	    			setVolumeBar();
	    			isSend = true;
	    		}
	    		break;
	    	
	    		case MainApplication.modestatus_change:
	    		{
	    			// Any mode other than CUR_MODE_BT closes this screen and reports RESULT_OK to
	    			// the caller.
	    			if (((MainApplication)getApplication()).getCurMode() != MainApplication.CUR_MODE_BT)
	    			{
	    				myActivity.setResult(RESULT_OK);
	    				finish();	    				
	    			} 
	    		}
	    		break;
	    		
        		}
        	}
        	}
        }
    };
    
    /**
     * On eject, shows the no-SD-card message, stops playback and the progress loop, and resets the
     * play button; the mounted branch takes no action.
     */
    protected BroadcastReceiver sdCardReceiver = new BroadcastReceiver() {
    	
        @Override
        //广播接受者，接收特定广播后的逻辑处理
        public void onReceive(Context context, Intent intent) {
            //intent为接受到的intent对象
            //获取intent对象携带的数据
        	String action = intent.getAction();
        	if (action.equals(Intent.ACTION_MEDIA_EJECT))
        	{
        		Toast.makeText(MusicMainActivity.this, R.string.nosdcard, Toast.LENGTH_SHORT).show();
				mMusicPlayerService.stopPlaying();
        		mHandler.removeCallbacks(playProgressThread);
        		play_button.setBackgroundResource(R.drawable.play_ico_background);
        	}
        	else if (action.endsWith(Intent.ACTION_MEDIA_MOUNTED))
        	{
        	}
        }
    };
    
    /**
     * Runs every 250 ms while playing; each early return and each caught exception skips the
     * repost, so the loop stays stopped until something posts it again.
     */
    Runnable playProgressThread = new Runnable() {
	
	@Override
	public void run() {
		try {			
			if (isPlayingSeekbarTouch || thePlayingSongisDeleted || mMusicPlayerService.getMusicPath().length()<1) return;
			int position = mMusicPlayerService.getPosition();
            int duration = mMusicPlayerService.getDuration();
            int mProgress = 0;
            // Guards against dividing by zero before the track length is known; otherwise, for
            // example, max 1000, position 30000 ms and duration 120000 ms give progress 250.
            if(duration == 0) mProgress = 0;
            else mProgress = playing_seekbar.getMax() * position/duration;
			String play_text_temp = ConvertNum.milliToSecs(mMusicPlayerService.getPosition());
			// Time text of 6 or more characters is not shown, leaving the previous text in place.
			if(play_text_temp.length()<6)playing_progress.setText(""+play_text_temp);
			play_text_temp = ConvertNum.milliToSecs(mMusicPlayerService.getDuration());
			if(play_text_temp.length()<6)playing_total_time.setText(play_text_temp);
			playing_seekbar.setProgress(mProgress);			
			mHandler.postDelayed(playProgressThread, 250);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
};

/**
 * One-shot sync; removeCallbacks also clears any other pending copy so repeated posts collapse
 * into one run.
 */
Runnable updateUIThread = new Runnable() {

	@Override
	public void run() {				
		playAction();
		mHandler.removeCallbacks(updateUIThread);
	}
};


public View.OnClickListener btn_OnClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		if (v.equals(tf_main_playlist_button))
		{
			Intent serverIntent = new Intent(MusicMainActivity.this, Music_ListActivity.class);
	        startActivity(serverIntent);
		} else if(v.equals(next_button)) {
				Intent i = new Intent ("com.dossav.doss2014.music.bang.action.SKIP").setPackage(getPackageName());
				startService(i);
		} else if(v.equals(play_button)) { 
			// The play button does nothing but show a message when IsExistSdCard reports no card.
			if (!SDCardOperation.IsExistSdCard())
	    	{
	    		Toast.makeText(MusicMainActivity.this, R.string.nosdcard, Toast.LENGTH_SHORT).show();
				return;
	    	}

			// The play button never calls the service directly; it asks musicView for the opposite
			// of the current state, or for playing when no service is bound.
			if(mMusicPlayerService != null) 
			{
				if(mMusicPlayerService.isPlaying()) 
				{
					musicView.setPlay(false, true, true);
				}
				else
				{
					musicView.setPlay(true, true, true);
				}
			}
			else
			{
				musicView.setPlay(true, true, true);
			}		
		} else if(v.equals(prev_button)) {
			Intent i = new Intent("com.dossav.doss2014.music.bang.action.REWIND").setPackage(getPackageName());
			startService(i);
		}else if(v.equals(music_play_all)) {
			// Mode buttons only act when the mode would change and the service is bound.
			if(mMusicPlayerService != null && mMusicPlayerService.getPlayMode() != MusicService.PlayMode.PlayAll)
				setPlayModeImage(MusicService.PlayMode.PlayAll);
		}else if(v.equals(music_shufflie)) {
			if(mMusicPlayerService != null && mMusicPlayerService.getPlayMode() != MusicService.PlayMode.Shuffle)
				setPlayModeImage(MusicService.PlayMode.Shuffle);
		}else if(v.equals(music_repeat_all)) {
			if(mMusicPlayerService != null) {
				// Repeat toggles: RepeatAll becomes RepeatOne, and any other mode becomes
				// RepeatAll.
				if(mMusicPlayerService.getPlayMode() == MusicService.PlayMode.RepeatAll)
					setPlayModeImage(MusicService.PlayMode.RepeatOne);
				else setPlayModeImage(MusicService.PlayMode.RepeatAll);
			}
		}
	}
	
};

/**
 * Writes the mode to the service first, so it needs a bound service, then lights one of the three
 * mode images; any mode other than PlayAll, RepeatAll or Shuffle shows the repeat-one image.
 */
private void setPlayModeImage(MusicService.PlayMode mode) {
	mMusicPlayerService.SetPlayMode(mode);
	if(mode == MusicService.PlayMode.PlayAll) {
		music_play_all.setImageResource   (R.drawable.music_play_all_on);
		music_shufflie.setImageResource   (R.drawable.music_shuffle_off);
		music_repeat_all.setImageResource (R.drawable.music_repeat_all_off);						
	} else if(mode == MusicService.PlayMode.RepeatAll) {
		music_play_all.setImageResource   (R.drawable.music_play_all_off);
		music_shufflie.setImageResource   (R.drawable.music_shuffle_off);
		music_repeat_all.setImageResource (R.drawable.music_repeat_all_on);	
	} else if(mode == MusicService.PlayMode.Shuffle) {
		music_play_all.setImageResource    (R.drawable.music_play_all_off);
		music_shufflie.setImageResource    (R.drawable.music_shuffle_on);
		music_repeat_all.setImageResource  (R.drawable.music_repeat_all_off);
	} else {
		music_play_all.setImageResource   (R.drawable.music_play_all_off);
		music_shufflie.setImageResource   (R.drawable.music_shuffle_off);
		music_repeat_all.setImageResource (R.drawable.repeat_one_on);		
	}		
}
}
