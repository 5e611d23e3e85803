/*
 * Runs a full-screen music player screen that drives a bound MusicService and mirrors a remote
 * device's volume. Playback buttons send action intents to the service through startService, while
 * the mode buttons call the service directly and redraw the three mode icons. A 250 ms Runnable on
 * a static Handler refreshes the progress bar and time labels while music plays; playback
 * broadcasts, seek-bar touches and onDestroy start and stop it. Volume changes from the slider or
 * the hardware keys are broadcast as a "VL00" command, and a status broadcast brings the slider
 * back to the application's stored volume.
 */
package com.allaria.doss2014.bang;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allaria.doss2014.bang.music.MusicService;
import com.allaria.doss2014.bang.music.MusicService.PlayMode;
import com.allaria.doss2014.bang.music.Music_ListActivity;
import com.allaria.doss2014.bang.myutils.ConvertNum;
import com.allaria.doss2014.bang.myutils.MyUtils;
import com.allaria.doss2014.bang.myutils.SDCardOperation;

public class MuicMainActivity1 extends Activity{

	public static final String GET_BLUETOOTH_MODE_CMD = "ak0109";
	public static final String GET_BLUETOOTH_EQ_STATUS_CMD = "ak0121";
	public static final String GET_BLUETOOTH_VOLUME_CMD = "ak0102";
	public static final String GET_BLUETOOTH_PLAY_STATUS_CMD = "ak0112";
	public static final String GET_BLUETOOTH_PLAY_MODE_CMD = "ak0111";
	public static final String GET_BLUETOOTH_PLAY_MODE_ALL = "XD0000";
	public static final String GET_BLUETOOTH_PLAY_MODE_ONE = "XD0001";
	public static final String GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL = "XD0002";
	public static final String GET_BLUETOOTH_PLAY_MODE_SHUFFLE = "XD0003";

	private static String TAG = "DOSS_TF_MainActivity";

    private Activity myActivity;
	private static String tag = TAG;
	/**
	 * Gates the onDestroy log line.
	 */
	private boolean D = true;

	/**
	 * Copied from the application; -1 there means no volume is known, and the slider then shows 0.
	 */
	private int curVolume = 0;
	SharedPreferences.Editor editor;
	SharedPreferences preferences;
	/**
	 * Background drawables indexed by the "play_background" preference; a missing value (-1) or an
	 * index past the end leaves the layout's own background.
	 */
	private int[] image = { R.drawable.background_image_1,
			R.drawable.background_image_2, R.drawable.background_image_3,
			R.drawable.background_image_4, R.drawable.background_image_5,
			R.drawable.background_image_6 };
	
	/**
	 * Static, so the seek listener can read its max through the class name; it holds the view of
	 * the most recently created screen.
	 */
	private static SeekBar playing_seekbar;
    private Button play_setting_back_button = null;
	private Button tf_main_playlist_button = null;
    private TextView tf_main_music_title = null;
	private ImageView play_button = null;
	private ImageView prev_button = null;
	private ImageView next_button = null;
	private ImageView playallbutton = null;
	private ImageView shufflebutton = null;
	private ImageView repeatbutton = null;
    private TextView playing_progress = null;
    private TextView playing_total_time = null;
	private ImageView tf_play_setting_button = null;
	private SeekBar volumebar = null;
	/**
	 * Result code the settings screen returns to ask for the background to be reloaded.
	 */
	static final int BACK_SET_OK = 100;
	private MyUtils myUtils = new MyUtils();
	/**
	 * True from the start to the end of a touch on the progress bar; while set, playProgressThread
	 * neither updates the views nor reschedules itself.
	 */
	private static boolean isPlayingSeekbarTouch = false;
	
	 /**
	  * Static, so every instance of this screen shares one queue of posted runnables.
	  */
	 private static Handler mHandler = new Handler();
	 
	 RelativeLayout myLayout = null;
	
	/**
	 * Integer mode copied from the application by setPlayMode.
	 */
	private int curPlayMode = MainApplication.CUR_PLAY_MODE_NULL;
	
	/**
	 * Static, so it carries over into later instances of the screen; it is null until
	 * onServiceConnected runs and again after a disconnect.
	 */
	private static MusicService mMusicPlayerService = null;
	
	/**
	 * Pushes the mode into the service first, then lights one of the three icons. RepeatOne and
	 * any other value fall to the last branch, which shows repeat-one on the repeat icon. Every
	 * caller runs it only with a non-null service.
	 */
	private void setPlayModeImage(PlayMode playModeType)
	{
	       
        mMusicPlayerService.SetPlayMode(playModeType);
		if(playModeType == PlayMode.PlayAll)
		{
            playallbutton.setImageResource(R.drawable.play_all_on);
            shufflebutton.setImageResource(R.drawable.shuffle_off);
            repeatbutton.setImageResource(R.drawable.repeat_all_off);
		}else if(playModeType == PlayMode.RepeatAll)
		{
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_all_on);
			
		}else if(playModeType == PlayMode.Shuffle)
		{
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_onpng);
			repeatbutton.setImageResource(R.drawable.repeat_all_off);
		
		}else 
		{
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_one_on);
		}
		
	}

	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.music_main1);
		// Canceled is the default result; only the mode-change broadcast replaces it with
		// RESULT_OK before finishing.
		setResult(RESULT_CANCELED);
		
		// Broadcasts and the bind callback are delivered on the main thread after onCreate
		// returns, so the views found below are in place before any receiver touches them.
		initService();
		myActivity = MuicMainActivity1.this;
		myLayout = (RelativeLayout) findViewById(R.id.TFmainLinearLayout);
		
		prev_button = (ImageView) findViewById(R.id.prev_button);
		play_button = (ImageView) findViewById(R.id.play_button);
		next_button = (ImageView) findViewById(R.id.next_button);
		playallbutton = (ImageView) findViewById(R.id.play_all_button);
		shufflebutton = (ImageView) findViewById(R.id.shuffle_button);
		repeatbutton = (ImageView) findViewById(R.id.repeat_all_button);
		tf_play_setting_button = (ImageView) findViewById(R.id.tf_play_setting_button);
		tf_main_playlist_button = (Button) findViewById(R.id.tf_main_playlist_button);
		volumebar = (SeekBar) findViewById(R.id.volumebar);
		// Fifteen steps; the 0..15 progress is the level sent in the volume command and stepped by
		// the hardware keys.
		volumebar.setMax(15);
	    playing_total_time = (TextView) findViewById(R.id.playing_total_time);
		playing_progress = (TextView) findViewById(R.id.playing_progress);
		playing_seekbar = (SeekBar) findViewById(R.id.playing_seekBar);
		playing_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// The last progress and its source are kept so that onStopTrackingTouch can seek to
			// where the finger was released.
			int progress = 0;
			boolean fromUser = false;
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A seek is applied only if the last change came from the user and music is
				// playing; otherwise the touch just ends.
				if (fromUser && MuicMainActivity1.mMusicPlayerService.isPlaying()) {
					// The fraction of the bar becomes a position in the track; with a duration of
					// 240000 ms, max 100 and progress 25, the seek goes to 60000 ms.
					int position = (MuicMainActivity1.mMusicPlayerService.getDuration() *progress) / MuicMainActivity1.playing_seekbar.getMax();
					MuicMainActivity1.mMusicPlayerService.setPosition(position);
				}
				// The refresh loop stopped while the bar was held, so it is restarted whenever music
				// plays, seek or not; the labels and bar catch up without waiting for a tick.
				if (MuicMainActivity1.mMusicPlayerService.isPlaying()) {
					MuicMainActivity1.mHandler.removeCallbacks(MuicMainActivity1.this.playProgressThread);
					MuicMainActivity1.mHandler.post(MuicMainActivity1.this.playProgressThread);
				}
				isPlayingSeekbarTouch = false;
			
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isPlayingSeekbarTouch = true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				this.fromUser = fromUser;
				this.progress = progress;
			}
		});
	
		prev_button.setOnClickListener(btn_OnClickListener);
		play_button.setOnClickListener(btn_OnClickListener);
		next_button.setOnClickListener(btn_OnClickListener);
		playallbutton.setOnClickListener(btn_OnClickListener);
		shufflebutton.setOnClickListener(btn_OnClickListener);
		repeatbutton.setOnClickListener(btn_OnClickListener);
		tf_play_setting_button.setOnClickListener(btn_OnClickListener);
		tf_main_playlist_button.setOnClickListener(btn_OnClickListener);
		volumebar.setOnSeekBarChangeListener(vol_onSeekBarChange);
		// The new bind completes asynchronously, so the service is non-null here only when an
		// earlier instance of the screen already bound it; the play button, title and mode icons
		// are then refreshed at once.
		if (mMusicPlayerService != null) 
		{
			setPlayButtonImage();
			// Posted rather than called, so playAction runs once after onCreate has finished.
			mHandler.post(updateUIThread);
			PlayMode playModeType = mMusicPlayerService.getPlayMode();
			setPlayModeImage(playModeType);
		}
		
		preferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
		int play_background = preferences.getInt("play_background", -1);
		if (play_background != -1 && play_background < image.length) {
			myLayout.setBackgroundResource(image[play_background]);
		}
	
		tf_main_music_title = (TextView) findViewById(R.id.tf_main_music_title);
		play_setting_back_button = (Button) findViewById(R.id.tf_main_back_button);
		play_setting_back_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//set text
		tf_main_music_title.setText(((MainApplication)getApplication()).getCurTitle());
	
		setPlayButtonImage();
		// Runs after the service block above, so the application's stored mode decides the icons
		// until onServiceConnected redraws them from the service.
		setPlayMode();
	
		batterynotify(8, false);
		
		setVolumeBar();
	}
    

	
	    /**
	     * On connect, stores the service in the static field and redraws the mode icons from its
	     * current mode; on disconnect, clears the field so later code sees no service.
	     */
	    private ServiceConnection mPlaybackConnection = new ServiceConnection() {
	        @Override
	        public void onServiceConnected(ComponentName className, IBinder service) {
	        	// The cast holds only for the in-process LocalBinder that MusicService returns.
	        	mMusicPlayerService = ((MusicService.LocalBinder)service).getService();
	        	PlayMode playModeType = mMusicPlayerService.getPlayMode();
				setPlayModeImage(playModeType);
	        }

	        @Override
	        public void onServiceDisconnected(ComponentName className) {
	            Log.i(TAG, "Disconnected");
	            mMusicPlayerService = null;
	        }
	    };
	    
	    protected void initService(){
	    	
	        // Bound through the application context, so the binding does not go with this
	        // activity; onDestroy unbinds it.
	        getApplicationContext().bindService(new Intent(this, MusicService.class),
	                mPlaybackConnection, Context.BIND_AUTO_CREATE);
	        
	        IntentFilter playerFilter = new IntentFilter();
	        // play_change triggers a play/pause refresh; send_status carries a
	        // "status_change_code" extra handled below.
	        playerFilter.addAction("com.dossav.asimom.music1.play_change");
	        playerFilter.addAction("com.allaria.doss2014.send_status");
	      
	        registerReceiver(mPlayerEvtReceiver, playerFilter);
	        IntentFilter sdCardFilter = new IntentFilter();
	    
	        sdCardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
	        sdCardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	        // Media mount and eject broadcasts carry a file URI, so without this data scheme the
	        // filter would not match them.
	        sdCardFilter.addDataScheme("file");
	        registerReceiver(sdCardReceiver, sdCardFilter);
	    }
	  
	    protected BroadcastReceiver mPlayerEvtReceiver = new BroadcastReceiver() {

	        
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if(action != null){
	                if(action.equals("com.dossav.asimom.music1.play_change")){
	                	// Before the bind completes or after a disconnect there is no service: shown stopped.
	                	if(mMusicPlayerService != null && mMusicPlayerService.getState() == MusicService.State.Playing){
	                    	play_button.setImageResource(R.drawable.pause_ico1);
	                    	mHandler.post(playProgressThread);
	                    	 tf_main_music_title.setText(MusicService.getSinger()+ "--" + MusicService.getSongname());
	                    }else{
	                    	tf_main_music_title.setText("");
	                    	play_button.setImageResource(R.drawable.play_ico1);	
	                    	mHandler.removeCallbacks(playProgressThread);
	                    }
	                	
	                	
	                }else if("com.allaria.doss2014.send_status".equals(action)){	                	
	                	// A missing extra gives -1, which matches neither case and is ignored.
	                	int cmd_code=intent.getIntExtra("status_change_code", -1);
	                	switch(cmd_code){
	                	case MainApplication.volumestatus_change:		//音量发生改变，更新音量滑动条				
	                		setVolumeBar();	                		
	                		// Re-opens the hardware volume keys at once, without waiting out their
	                		// 500 ms gate.
	                		isSend=true;
	                		break;
	                	case MainApplication.modestatus_change:
	                		//连接断开，跳转到主界面
	                		 if(((MainApplication)getApplication()).getCurMode()!=MainApplication.CUR_MODE_BT)
	                		 {
		           	            // Tells the screen that started this one that it closed because
		           	            // the mode changed.
		           	            myActivity.setResult(Activity.RESULT_OK);
		           	            finish();
	                		 }
	                		break;
	                	}	                	
	                	
	                }
	            }
	        }
	    };
	    
	    /**
	     * On eject, shows a toast, stops playback and the refresh loop, and shows the play icon; a
	     * mount needs no action.
	     */
	    protected BroadcastReceiver sdCardReceiver = new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if(action.equals(Intent.ACTION_MEDIA_EJECT)){ // sdcard 被卸载时
	                Toast.makeText( MuicMainActivity1.this, R.string.nosdcard, Toast.LENGTH_SHORT).show();
	                mMusicPlayerService.stopPlaying();
	                mHandler.removeCallbacks(playProgressThread);
	                play_button.setImageResource(R.drawable.play_ico1);
	            }else if(action.endsWith(Intent.ACTION_MEDIA_MOUNTED)){// if sdcard been mount
	            
	            	
	            }

	        }
	        
	    };
	private void setVolumeBar()
	{
		// The slider takes the application's stored volume, or 0 when it is -1.
		curVolume = ((MainApplication)getApplication()).getCurVolume();
		if (curVolume != -1) 
		{
			volumebar.setProgress(curVolume);
		}
		else
		{
			volumebar.setProgress(0);
		}
	}
	
	/**
	 * Matches the screen to the service: while playing, it shows the pause icon and the singer and
	 * song, and starts the refresh loop; otherwise it stops the loop, shows the play icon and
	 * clears the title. Without a service it changes nothing.
	 */
	private void playAction() {

		if (mMusicPlayerService != null) {
			if (mMusicPlayerService.isPlaying()) {
				play_button.setImageResource(R.drawable.pause_ico1);
				
			
				  tf_main_music_title.setText(MusicService.getSinger()+ "--" + MusicService.getSongname());
				mHandler.post(playProgressThread);				
			} 
			else 
			{
				mHandler.removeCallbacks(playProgressThread);
				play_button.setImageResource(R.drawable.play_ico1);				
				tf_main_music_title.setText("");
			}

		}

	}

	
	   Runnable playProgressThread = new Runnable() {

	        public void run() {
	            try{
	                if(!isPlayingSeekbarTouch){    // if user touch the playing seekbar,stop update panel
	                // update playing progress status
	                	if (mMusicPlayerService.getMusicPath().length()<1) {
							
						    return;
						}
	                	int position = mMusicPlayerService.getPosition();
	                	int duration = mMusicPlayerService.getDuration();
	                	int max = playing_seekbar.getMax();
	                	int pg=0;
	                	// A zero duration would divide by zero, so the bar is left at 0.
	                	if(duration == 0){
	                		pg=0;
	                	}else{
	                		// Maps the position onto the bar; with max 100, position 30000 and
	                		// duration 120000 the bar shows 25.
	                		pg = (max * position / duration );
	                	}

	                	String playProgress= ConvertNum.milliToSecs(MuicMainActivity1.mMusicPlayerService.getPosition());
	                	
	                	// A label changes only when the formatted time is shorter than six
	                	// characters; a longer string leaves the previous text in place.
	                	if(playProgress.length()<6)
	                	{	               		
	                		playing_progress.setText(playProgress);
	                	}
	                	
	                	playProgress= ConvertNum.milliToSecs(MuicMainActivity1.mMusicPlayerService.getDuration());
	                	if(playProgress.length()<6)
	                	{	               		
	                		playing_total_time.setText(playProgress);
	                	}
	                	
	                   
	                   playing_seekbar.setProgress(pg);
	                   
	                    // Reschedules itself every 250 ms; playAction, the play_change receiver,
	                    // the eject receiver and onDestroy remove these callbacks to stop it.
	                    mHandler.postDelayed(playProgressThread, 250);
	                }
	            }catch(Exception e){
	                // Rescheduling sits inside the try, so any exception also ends the loop.
	                e.printStackTrace();
	            }
	        }
	    };
	
	/**
	 * Runs playAction once; removeCallbacks then drops any other pending copy of this runnable.
	 */
	Runnable updateUIThread = new Runnable() {

		public void run() {
			playAction();
			mHandler.removeCallbacks(updateUIThread);
		}
	};
	
	
	/**
	 * Acts only when the finger is released, so dragging the slider sends one command rather than
	 * one per step.
	 */
	public SeekBar.OnSeekBarChangeListener vol_onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			// The 0..15 progress fits in one byte; it is converted by bytesToHexText and sent as the
			// text after the "VL00" prefix.
			byte data = (byte) seekBar.getProgress();

			byte[] datas = { data };
	    	byte[] tmpbyte = myUtils.bytesToHexText(datas);
	    	String tmpstr = new String(tmpbyte);
			int lev_progress=seekBar.getProgress();			
			// Scales the level to 0..10 with integer division: progress 15 gives 10 and progress 7
			// gives 70 / 15 = 4.
			lev_progress=lev_progress * 10 /seekBar.getMax();
			
			batterynotify(lev_progress,false);
			
			Intent mintent = new Intent();
			mintent.setAction("com.example.android.BluetoothChat");
			mintent.putExtra("sendcmd", "VL00" + tmpstr);
			sendBroadcast(mintent);
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};
	/**
	 * Dispatches on which view was clicked; playback buttons go through service intents, while the
	 * mode buttons need a bound service and otherwise do nothing.
	 */
	public View.OnClickListener btn_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.equals(play_button)) 
			{

				// Without a storage card, only a toast is shown and no playback intent is sent.
				if (!SDCardOperation.IsExistSdCard()) {
					Toast.makeText(MuicMainActivity1.this, R.string.nosdcard, Toast.LENGTH_SHORT).show();
				}
				else
				{
					if(mMusicPlayerService != null)
					{

						// PAUSE is sent while playing; otherwise, or when no service is bound yet,
						// TOGGLE_PLAYBACK is sent.
						if(mMusicPlayerService.isPlaying())
						{
							Intent mediaCFG = new Intent("com.dossav.doss2014.music.bang.action.PAUSE").setPackage(getPackageName());
							startService(mediaCFG);
						}
						else
						{
							Intent mediaCFG = new Intent("com.dossav.doss2014.music.bang.action.TOGGLE_PLAYBACK").setPackage(getPackageName());
							startService(mediaCFG);
						}
						
					}else{
						Intent mediaCFG = new Intent("com.dossav.doss2014.music.bang.action.TOGGLE_PLAYBACK").setPackage(getPackageName());
						startService(mediaCFG);
					}

				}

			} 
			else if (v.equals(prev_button)) 
			{	
				Intent mediaCFG = new Intent("com.dossav.doss2014.music.bang.action.REWIND").setPackage(getPackageName());
				startService(mediaCFG);
		
			} 
			else if (v.equals(next_button)) 
			{
				Intent mediaCFG = new Intent("com.dossav.doss2014.music.bang.action.SKIP").setPackage(getPackageName());
				startService(mediaCFG);
			}
			else if (v.equals(playallbutton)) 
			{
				if(mMusicPlayerService != null)
				{
					PlayMode playModeType = mMusicPlayerService.getPlayMode();
					// Clicking the mode that is already on changes nothing.
					if(playModeType != PlayMode.PlayAll)
					{
						setPlayModeImage(PlayMode.PlayAll);
					}	
				}
			} 
			else if (v.equals(shufflebutton)) 
			{
				if(mMusicPlayerService != null)
				{
					PlayMode playModeType = mMusicPlayerService.getPlayMode();
					if(playModeType != PlayMode.Shuffle)
					{
						setPlayModeImage(PlayMode.Shuffle);
					}	
				}
			} 
			else if (v.equals(repeatbutton)) 
			{
				if(mMusicPlayerService != null)
				{
					PlayMode playModeType = mMusicPlayerService.getPlayMode();
					// Repeat cycles RepeatAll to RepeatOne; any other mode, RepeatOne included,
					// goes to RepeatAll.
					if (playModeType == PlayMode.RepeatAll) {
						setPlayModeImage(PlayMode.RepeatOne);
					} else 
					{
						setPlayModeImage(PlayMode.RepeatAll);
					}
				}
			}
			
			else if (v.equals(tf_play_setting_button)) 
			{
				Intent serverIntent = new Intent(MuicMainActivity1.this,play_setting.class);
	            // The settings screen answers in onActivityResult under SETTING_INTENT.
	            startActivityForResult(serverIntent, SETTING_INTENT);
	            
			}
			else if (v.equals(tf_main_playlist_button))	
			{
				Intent serverIntent = new Intent(MuicMainActivity1.this,Music_ListActivity.class);
	            startActivity(serverIntent);
			}
			
		}
	};
	
	@Override
	public void onDestroy()
	{
 	   super.onDestroy();
 	   if(D) Log.e(tag, "onDestroy");
 	   batterynotify(-1,true);
	   // Both receivers from initService are unregistered, and the service is unbound through the
	   // same application context that bound it.
	   unregisterReceiver(mPlayerEvtReceiver);
 	   unregisterReceiver(sdCardReceiver);
	   // The handler is static, so the refresh loop would outlive this screen.
	   mHandler.removeCallbacks(playProgressThread);
	   getApplicationContext().unbindService(mPlaybackConnection);
	}
	
	/**
	 * Request code that links the settings screen to its result in onActivityResult.
	 */
	private static final int SETTING_INTENT=4;
	private void batterynotify(int notify,boolean isclose){
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        switch (requestCode) 
        {	      
        case SETTING_INTENT:
        	// Only BACK_SET_OK reloads the background; the preference is read again because the
        	// settings screen may have changed it.
        	if(resultCode==BACK_SET_OK)//返回参数设置
        	{
        		int play_background = preferences.getInt("play_background", -1);
        		if (play_background != -1 && play_background < image.length) {
        			myLayout.setBackgroundResource(image[play_background]);
        		}
        	}
        	break;
        }	
	}
	
	/**
	 * Uses the application's play flag rather than the service, so it works before the bind
	 * completes.
	 */
	private void setPlayButtonImage() {
		MainApplication app = (MainApplication) MuicMainActivity1.this
				.getApplication();
		boolean play_status = app.isPlay_status();
		if (play_status == true) {
			play_button.setImageResource(R.drawable.pause_ico1);
		} else {
			play_button.setImageResource(R.drawable.play_ico1);
		}

	}
	
	/**
	 * Maps the application's integer mode onto the three icons; an unknown or null mode turns all
	 * three off, unlike setPlayModeImage, whose last branch shows repeat-one.
	 */
	private void setPlayMode() {
		MainApplication app = (MainApplication) MuicMainActivity1.this
				.getApplication();
		curPlayMode = app.getCurPlayMode();

		if (curPlayMode == MainApplication.CUR_PLAY_MODE_ALL) 
		{
			playallbutton.setImageResource(R.drawable.play_all_on);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_all_off);
		} else if (curPlayMode == MainApplication.CUR_PLAY_MODE_ONE) 
		{
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_one_on);
		} else if (curPlayMode == MainApplication.CUR_PLAY_MODE_SHUFFLE) 
		{
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_onpng);
			repeatbutton.setImageResource(R.drawable.repeat_all_off);
		} else if (curPlayMode == MainApplication.CUR_PLAY_REPEAT_ALL) 
		{
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_all_on);
		} else {
			playallbutton.setImageResource(R.drawable.play_all_off);
			shufflebutton.setImageResource(R.drawable.shuffle_off);
			repeatbutton.setImageResource(R.drawable.repeat_all_off);
		}
	}
	/**
	 * Sends the same "VL00" command as the slider release, built from the slider's current 0..15
	 * level; the hardware volume keys call it after moving the slider.
	 */
	private void SendVolume() {
		byte data = (byte) volumebar.getProgress();

		byte[] datas = { data };
		byte[] tmpbyte = myUtils.bytesToHexText(datas);
		String tmpstr = new String(tmpbyte);

		
		Intent mintent = new Intent();
		mintent.setAction("com.example.android.BluetoothChat");
		mintent.putExtra("sendcmd", "VL00" + tmpstr);
		sendBroadcast(mintent);
}
	
	 /**
	  * True lets the next volume key act at once; a handled key sets it false until 500 ms pass or
	  * a volume status broadcast arrives.
	  */
	 private boolean isSend=true;	 
	 /**
	  * Event time of the last volume key that was acted on.
	  */
	 private long curTime;
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Both volume keys return true even when the gate drops them, so they are consumed
	        // here; every other key goes to the default handling.
	        boolean result = true;
            long eventTime = event.getEventTime();
	        switch (keyCode) {
	        	case KeyEvent.KEYCODE_VOLUME_DOWN: {
	        		if(eventTime-curTime>500||isSend)
		        	{
	        			curTime=eventTime;
	        			float vol=volumebar.getProgress();	       
	        			float max=volumebar.getMax();
	        			// One step is max/16, which is 0.9375 for max 15; from 7 the value is
	        			// 6.0625 and rounds to 6, and from 0 it goes negative and is clamped to 0.
	        			vol=(float)(vol-max/16.0);
	        			if(vol<0)
	        				vol=0;
	        			volumebar.setProgress(Math.round(vol));
	        			SendVolume();
	        			isSend=false;
		        	}        	    	        	
	                break;
	        	}
	            case KeyEvent.KEYCODE_VOLUME_UP: {	            	  
	            	if(eventTime-curTime>500||isSend)
		        	{
	            		curTime=eventTime;
	            		float vol=volumebar.getProgress();	    
	            		float max=volumebar.getMax();
	            		// From 7 the value is 7.9375 and rounds to 8; from 15 it is 15.9375 and is
	            		// clamped back to 15.
	            		vol=(float)(vol+max/16.0);
	        			if(vol>max)
	        				vol=max;
	        			volumebar.setProgress(Math.round(vol)); 
	        			SendVolume();
	        			isSend=false;
		        	}	    		       	
	            	break;
	            }
	            default:
	                result = super.onKeyDown(keyCode, event);
	        }
	        return result;
	    }
	 
	
}
