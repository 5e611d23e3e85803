/*
 * Shows a track list and a playback control panel on one screen, switching between the two
 * layouts, and sends every user action as a broadcast with a "sendcmd" string and the
 * "com.example.android.BluetoothChat" action. The cached track list, current title, play status,
 * volume and play mode are read from MainApplication whenever a layout is built or a
 * "com.allaria.doss2014.send_status" broadcast reports a change. The isPlayList flag selects which
 * layout LoadView builds, and every switch calls LoadView again, which re-inflates the layout and
 * re-binds its views. Each track entry starts with a five-character numeric prefix that is hidden
 * in the list but encoded into the play command. Volume changes from the hardware keys are
 * rate-limited until the device reports a new volume.
 */
package com.allaria.doss2014.bang;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allaria.doss2014.bang.myutils.MyUtils;

import java.util.ArrayList;

public class TF_MainActivity extends Activity {
	private static String TAG = "DOSS_TF_MainActivity";
	static final int BACK_SET_OK = 100;
	private static String tag = TF_MainActivity.TAG;
	private boolean D = true;

	/**
	 * Selects the layout LoadView builds: true for the track list, false for the control panel;
	 * the receiver also checks it so only views of the shown layout are touched.
	 */
	private boolean isPlayList = true;	

    private Button play_setting_back_button = null;
    private TextView playing_meassage = null;
    private TextView tf_main_music_title=null;
	private ImageView play_button = null;
	private ImageView prev_button = null;
	private ImageView next_button = null;
	private ImageView playallbutton = null;
	private ImageView shufflebutton = null;
	private ImageView repeatbutton = null;
	private ImageView eq_button = null;
	private SeekBar volumebar = null;
	RelativeLayout myLayout = null;
    /**
     * Last play mode read by setPlayMode; the repeat button reads it to pick the next mode.
     */
    private int curPlayMode = MainApplication.CUR_PLAY_MODE_NULL;
    private int curVolume = -1;
    //定义全局实做类
    private MyUtils myUtils = new MyUtils();
    private Handler mHandler =null;
    
    /**
     * List taken from MainApplication.getMyMusiclist(); entries still carry their five-character
     * prefix.
     */
    ArrayList<String> curBufMusicList = null;
    /**
     * Full entries, prefix included, kept at the same positions as playMusicList so a clicked
     * row's index can be recovered.
     */
    ArrayList<String> curMusicList = null;
    /**
     * Display titles with the prefix removed; the adapter holds this same list object, so
     * refilling it and calling notifyDataSetChanged updates the rows.
     */
    ArrayList<String> playMusicList = null;
    
    private ListView myListView;
    
    
    private MyMusicAdapter myAdapter;
    
    private Button getplaylist;
    private Button playing_button;

    private static final int SETTING_INTENT = 4;
    
 // 设置bluetooth的播放模式
  	public static final String GET_BLUETOOTH_PLAY_MODE_ALL = "XD0000";
  	public static final String GET_BLUETOOTH_PLAY_MODE_ONE = "XD0001";
  	public static final String GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL = "XD0002";
  	public static final String GET_BLUETOOTH_PLAY_MODE_SHUFFLE = "XD0003";
  	private Activity myActivity;
  	
    /**
     * Only the "playing" button is handled here; it switches from the track list to the control
     * panel.
     */
    public View.OnClickListener list_btn_OnClickListener = new View.OnClickListener() {
    	@Override
		public void onClick(View v){
    		if(v.equals(playing_button))
    		{
    			isPlayList = false;
    			LoadView();
    		}
    	}
    };
    
    /**
     * Turns a clicked row into a play command: the first five characters of the matching
     * curMusicList entry are read as a decimal number and sent as "SD" plus four hex digits.
     */
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			int musicIndex =0;
			// Entries shorter than five characters make substring throw, so every cached entry
			// needs the full prefix.
			String str =curMusicList.get(position).substring(0, 5);
			byte[] counts =str.getBytes();
			// Each non-digit character counts as 0, so "0a123" is read as 00123.
			for (int j = 0; j < 5; j++) {
				if((counts[j] >= 0x30) && (counts[j] <= 0x39))
					counts[j] -= 0x30;
				else
					counts[j] = 0;
			}
			// Example: prefix "00123" gives digits 0,0,1,2,3 and musicIndex 123.
			musicIndex = counts[0]*10000+counts[1]*1000+counts[2]*100+counts[3]*10+counts[4];	
			
			// 123 becomes the characters "007B", so the broadcast command is "SD007B".
			byte [] cmdBuffer = IntToHex(musicIndex );
			String cmd ="SD"+new String(cmdBuffer);
			
			Intent intent = new Intent();
			intent.setAction("com.example.android.BluetoothChat"); 
			intent.putExtra("sendcmd", cmd);
			TF_MainActivity.this.sendBroadcast(intent);
			// After a track is chosen the control panel is shown.
			isPlayList = false;
			LoadView();
			
		}  	 	
    };
    
    /** Called when the activity is first created. */
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Default result is cancelled; only a mode change reported by the receiver replaces it with
    // RESULT_OK.
    setResult(Activity.RESULT_CANCELED); 
    myActivity = this;
    IntentFilter playitFilter = new IntentFilter();//注册广播
	playitFilter.addAction("com.allaria.doss2014.send_status");
	// Registered here and unregistered in onDestroy, so status updates arrive for the whole life
	// of the activity.
	this.registerReceiver(mReceiverMain, playitFilter);
	playMusicList = new ArrayList<String>();
	curMusicList =  new ArrayList<String>();
    // The adapter is created once and reused by every ListView that LoadView builds, since the
    // lists it shows are never replaced, only cleared and refilled.
    myAdapter = new MyMusicAdapter(playMusicList,TF_MainActivity.this);
    mHandler =new Handler();
    // isPlayList starts true, so the track list is the first layout shown.
    LoadView();
   }  

    /**
     * Builds the layout chosen by isPlayList; setContentView replaces the whole view tree, so
     * every view field and listener is looked up and attached again on each call.
     */
    private void LoadView(){
    if (isPlayList == true) {
        setContentView(R.layout.playlist);
        //将缓存的列表放入显示列表
        ArrayList<String> plist = ((MainApplication)getApplication()).getMyMusiclist();
        // An empty cache triggers a request broadcast; the list is filled later by a
        // playlist_change status.
        if(plist.isEmpty()==true)//如果缓存列表为空，则发送“获取歌曲列表”事件
		{
			Intent intent = new Intent();
			intent.setAction("com.example.android.BluetoothChat"); 
			intent.putExtra("sendcmd", "ak0114");
			TF_MainActivity.this.sendBroadcast(intent);
		}
        curBufMusicList =((MainApplication)getApplication()).getMyMusiclist();
        // Both lists are cleared before refilling so that repeated calls to LoadView never
        // duplicate entries.
        curMusicList.clear();
    	playMusicList.clear();
        //将获取到的列表移到“播放列表”中
    	if(curBufMusicList.isEmpty()!=true)
    	{
    		//获取的列表头一个元素为歌曲查询的索引切片，在显示的时候去除，只显示歌名
    		for (int i = 0; i < curBufMusicList.size(); i++) {
        	String str =curBufMusicList.get(i);
        	curMusicList.add(str);
        	// Example: "00123Song" is stored whole in curMusicList and as "Song" in playMusicList.
        	playMusicList.add(str.substring(5));
        	}
    	}
    	
        myListView = (ListView) findViewById(R.id.playlist);
	    // The adapter is attached after the lists are refilled, and notifyDataSetChanged below
	    // redraws the rows.
	    myListView.setAdapter(myAdapter);  
	    myListView.setOnItemClickListener(itemClick);
	    
	    setResult(Activity.RESULT_CANCELED); 
	    getplaylist = (Button)findViewById(R.id.getplaylist);
        getplaylist.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if(((MainApplication)getApplication()).isPlaylist_send_over()==false)
        		{
        			Intent intent = new Intent();
        			intent.setAction("com.example.android.BluetoothChat"); 
        			intent.putExtra("sendcmd", "ak0114");
        			TF_MainActivity.this.sendBroadcast(intent);
        			// Clears the list object obtained from the application so the incoming list
        			// starts empty; a request is only sent while isPlaylist_send_over() reports
        			// false.
        			if(curBufMusicList !=null)
        				curBufMusicList.clear();
        		}
        	}
        });
        
        play_setting_back_button = (Button)findViewById(R.id.play_list_back_button);
        play_setting_back_button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
        
        playing_button = (Button)findViewById(R.id.playing_button);
        playing_button.setOnClickListener(list_btn_OnClickListener);
        
        // Keeps isPlaying in step with the application even while the control panel, which runs
        // the animation, is not shown.
        isPlaying = ((MainApplication)getApplication()).isPlay_status();
        // Needed because the lists were refilled after the adapter was last notified.
        myAdapter.notifyDataSetChanged();
    }else
{
        // The control panel: every button shares btn_OnClickListener, which tells them apart by
        // comparing the clicked view.
        setContentView(R.layout.tf_main);
        prev_button = (ImageView)findViewById(R.id.prev_button);
    	play_button = (ImageView)findViewById(R.id.play_button);
    	next_button = (ImageView)findViewById(R.id.next_button);
    	playallbutton= (ImageView)findViewById(R.id.play_all_button);
    	shufflebutton= (ImageView)findViewById(R.id.shuffle_button);
    	repeatbutton= (ImageView)findViewById(R.id.repeat_all_button);
    	eq_button= (ImageView)findViewById(R.id.eq_button);
    	volumebar= (SeekBar)findViewById(R.id.volumebar);
    	prev_button.setOnClickListener(btn_OnClickListener);
    	play_button.setOnClickListener(btn_OnClickListener);
    	next_button.setOnClickListener(btn_OnClickListener);
    	playallbutton.setOnClickListener(btn_OnClickListener);
    	shufflebutton.setOnClickListener(btn_OnClickListener);
    	repeatbutton.setOnClickListener(btn_OnClickListener);
    	eq_button.setOnClickListener(btn_OnClickListener);
    	volumebar.setOnSeekBarChangeListener(vol_onSeekBarChange);
    	
    	tf_main_music_title=(TextView)findViewById(R.id.tf_main_music_title);
    	playing_meassage = (TextView)findViewById(R.id.playing_meassage);
    	
    	play_setting_back_button = (Button)findViewById(R.id.tf_main_back_button);
        play_setting_back_button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The back button of the control panel returns to the track list instead of
        		// finishing the activity.
        		isPlayList = true;
    			LoadView();
        	}
        }
        );
        //显示曲名
        tf_main_music_title.setText(((MainApplication)getApplication()).getCurTitle());
	 //设置音量与播放模式
	    setVolumeBar();
	    // Starts or stops the dot animation from the current play status.
	    setPlayButtonImage();
	    // Sets the three mode icons from the application's current play mode.
	    setPlayMode();
    }
   }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(D) Log.e(tag, "onDestroy");
        // Paired with the registerReceiver call in onCreate.
        this.unregisterReceiver(mReceiverMain);     
        // the "playing" animation reposts itself while playing, so it is stopped with the screen
        mHandler.removeCallbacks(playProgressThread);
    }
 
    private void SendVolume()
    {
    	// Progress is cast to one byte, so values above 127 turn negative before conversion by
    	// bytesToHexText.
    	byte [] volumeBuffer ={(byte)volumebar.getProgress()};
    	volumeBuffer =myUtils.bytesToHexText(volumeBuffer);
    	String volume =new String(volumeBuffer);
    	Intent intent = new Intent();
		intent.setAction("com.example.android.BluetoothChat"); 
		intent.putExtra("sendcmd", "VL00"+volume);
		TF_MainActivity.this.sendBroadcast(intent);
    }
    /**
     * Encodes the low 16 bits of musicIndex as four uppercase hex characters, most significant
     * first; values above 65535 lose their higher bits.
     */
    private byte[] IntToHex(int musicIndex) {
		byte[] cmd = new byte[4];
		cmd[0] = (byte)((musicIndex>>12)&0xf);
		cmd[1] = (byte)((musicIndex>>8)&0xf);
		cmd[2] = (byte)((musicIndex>>4)&0xf);
		cmd[3] = (byte)((musicIndex)&0xf);
		// Nibbles 10 to 15 plus 55 give 'A' to 'F'; 0 to 9 plus 48 give '0' to '9'.
		if(cmd[0]>9)cmd[0] += 55;else cmd[0] += 48;
		if(cmd[1]>9)cmd[1] += 55;else cmd[1] += 48;
		if(cmd[2]>9)cmd[2] += 55;else cmd[2] += 48;
		if(cmd[3]>9)cmd[3] += 55;else cmd[3] += 48;
		return cmd;
	}
	private void setVolumeBar()
    {
	    curVolume = ((MainApplication)getApplication()).getCurVolume();
   	    // -1 means the application holds no volume yet, so the bar shows 0.
   	    if(curVolume != -1)
   	    	volumebar.setProgress(curVolume );
   	    else   	
   	    	volumebar.setProgress(0);
    }
	
	/**
	 * Event time in milliseconds of the last volume step taken by a hardware key; it starts at 0,
	 * so the first press always passes the 500 ms check.
	 */
	private long curTime;
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event){ 
    	boolean isChange = false;
    	long eventTime = event.getEventTime();  
    	if(volumebar != null && event.getAction() == KeyEvent.ACTION_DOWN){  
    		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
    			// A step is taken if more than 500 ms have passed since the last one or if the
    			// device has reported its volume since the last send.
    			if((eventTime-curTime)>500||isSend==true)
    			{
    				curTime = eventTime;
    				float vol =volumebar.getProgress();
    				float max =volumebar.getMax();
    				// Each press moves the bar by one fifteenth of its range; with a max of 30 a
    				// press lowers the progress by 2, clamped at 0.
    				vol -=max/15.0 ;
    				if(vol <0)
    					vol = 0;
    				volumebar.setProgress(Math.round(vol));
    				SendVolume();
    				// Blocks further steps until the 500 ms gap passes or a volumestatus_change
    				// sets isSend again.
    				isSend = false;
    			}
    			// the key is consumed even while a volume change is still pending
    			isChange = true;
    		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
    			if((eventTime-curTime)>500||isSend==true)
    			{
    				curTime = eventTime;
    				float vol =volumebar.getProgress();
    				float max =volumebar.getMax();
    				vol +=max/15.0 ;
    				if(vol >max)
    					vol = max;
    				volumebar.setProgress(Math.round(vol));
    				SendVolume();
    				isSend = false;
    			}
    			isChange = true;
    		}
    	} 
    	if (isChange ==true)
    		return true;
    	else
    		return super.onKeyDown(keyCode, event);  
    }  
    /**
     * Volume is sent only when the user releases the thumb, not on each progress change, so
     * dragging sends one command.
     */
    public SeekBar.OnSeekBarChangeListener vol_onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Builds the same "VL00" command as SendVolume, but from the seek bar passed to the
			// callback.
			byte [] volumeBuffer ={(byte)seekBar.getProgress()};
	    	volumeBuffer =myUtils.bytesToHexText(volumeBuffer);
	    	String volume =new String(volumeBuffer);
	    	Intent intent = new Intent();
			intent.setAction("com.example.android.BluetoothChat"); 
			intent.putExtra("sendcmd", "VL00"+volume);
			TF_MainActivity.this.sendBroadcast(intent);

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
     * Maps each control to a command string; a null command, as for the equalizer button, means
     * nothing is broadcast.
     */
    public View.OnClickListener btn_OnClickListener = new View.OnClickListener() {
    	@Override
		public void onClick(View v){
    		String cmd =null;
    		if(v.equals(play_button)){
    			if(D) Log.e(tag, "play key press");
    			cmd = "ak0005";
    		}else if(v.equals(prev_button)){
    			if(D) Log.e(tag, "prev key press");
    			cmd = "ak0007";
    		}else if(v.equals(next_button)){
    			if(D) Log.e(tag, "next key press");
    			cmd = "ak0006";
    		}else if(v.equals(playallbutton)){
    			cmd = GET_BLUETOOTH_PLAY_MODE_ALL;
    		}else if(v.equals(shufflebutton)){
    			cmd = GET_BLUETOOTH_PLAY_MODE_SHUFFLE;
    		}else if(v.equals(repeatbutton)){
    			// CUR_PLAY_REPEAT_ALL is shown as repeat-all, so pressing repeat there switches to repeat-one;
    			// from any other mode it selects repeat-all.
    			if(curPlayMode==MainApplication.CUR_PLAY_REPEAT_ALL)
    				cmd = GET_BLUETOOTH_PLAY_MODE_ONE;
    			else
    				cmd = GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL;
    			
    		}else if(v.equals(eq_button)){
    			// The equalizer opens its own screen instead of sending a command.
    			Intent serverIntent = new Intent(TF_MainActivity.this, eq_setting.class);
    		    startActivity(serverIntent);
				
			}
    		if(cmd !=null){
    		Intent intent  = new Intent();
    		intent.setAction("com.example.android.BluetoothChat");
    		intent.putExtra("sendcmd", cmd);
    		TF_MainActivity.this.sendBroadcast(intent);    
    		}    		
    	}
    };  
    /**
     * True when a volume key may send at once; cleared after each hardware-key send and set again
     * when the device reports its volume.
     */
    private boolean isSend = true;
    
    /**
     * Read by playProgressThread on each run; when false, the next run resets the dot counter and
     * stops reposting.
     */
    private boolean isPlaying = false;  
    
    private void setPlayButtonImage()
    {
    	if(((MainApplication)getApplication()).isPlay_status()==true)
		{
    		play_button.setImageResource(R.drawable.pause_ico1);
    		isPlaying = true;
    		//在状态栏显示“播放中”
    		mHandler.removeCallbacks(playProgressThread);
    		// Removing before posting keeps only one animation chain running when the play status
    		// is reported again.
    		mHandler.post(playProgressThread);
		}else{
			play_button.setImageResource(R.drawable.play_ico1);
			isPlaying = false;
    		mHandler.removeCallbacks(playProgressThread);
			playing_meassage.setText("");
		}
    	// Reads the play status again; it matches the value set in the branch above.
    	isPlaying = ((MainApplication)getApplication()).isPlay_status();
    }
    
    private int playingStep = 0;
    /**
     * Shows the label followed by playingStep dots, padded with spaces to six characters so the
     * text width stays fixed.
     */
    private void displayPlayingStep()
    {
    	switch (playingStep) {
		case 0:
			playing_meassage.setText("无线读卡播放中"+"      ");
			break;
		case 1:
			playing_meassage.setText("无线读卡播放中"+".     ");
			break;
		case 2:
			playing_meassage.setText("无线读卡播放中"+"..    ");
			break;
		case 3:
			playing_meassage.setText("无线读卡播放中"+"...   ");
			break;
		case 4:
			playing_meassage.setText("无线读卡播放中"+"....  ");
			break;
		case 5:
			playing_meassage.setText("无线读卡播放中"+"..... ");
			break;
		case 6:
			playing_meassage.setText("无线读卡播放中"+"......");
			break;
		default:
			break;
		}
    	
    }
    //线程，每隔一秒刷新一次文字
    Runnable playProgressThread = new Runnable()
    {
		@Override
		public void run() {
			try {
				// While playing, the task reposts itself one second ahead, so it runs about once a
				// second until removed or isPlaying turns false.
				if (isPlaying ==true) 
				{
					mHandler.postDelayed(this,
							1000);
					playingStep++;
					// Cycles the dot counter through 0 to 6; the first run after posting shows one
					// dot, since the counter is incremented before display.
					if(playingStep >6)
						playingStep = 0;
					displayPlayingStep();
				}else{
					playingStep = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    };

	
    /**
     * Exactly one mode icon is lit for the four known modes; any other value, including the null
     * mode, shows all three off.
     */
    private void setPlayMode()
    {
    	curPlayMode = ((MainApplication)getApplication()).getCurPlayMode();
    	if(curPlayMode == MainApplication.CUR_PLAY_MODE_ALL)
    	{
    		playallbutton.setImageResource(R.drawable.play_all_on);
    		shufflebutton.setImageResource(R.drawable.shuffle_off);
    		repeatbutton.setImageResource(R.drawable.repeat_all_off);
    	}else if(curPlayMode == MainApplication.CUR_PLAY_MODE_ONE)
    	{
    		playallbutton.setImageResource(R.drawable.play_all_off);
    		shufflebutton.setImageResource(R.drawable.shuffle_off);
    		repeatbutton.setImageResource(R.drawable.repeat_one_on);
    	}else if(curPlayMode == MainApplication.CUR_PLAY_MODE_SHUFFLE)
    	{
    		playallbutton.setImageResource(R.drawable.play_all_off);
    		shufflebutton.setImageResource(R.drawable.shuffle_onpng);
    		repeatbutton.setImageResource(R.drawable.repeat_all_off);
    	}else if(curPlayMode == MainApplication.CUR_PLAY_REPEAT_ALL)
    	{
    		playallbutton.setImageResource(R.drawable.play_all_off);
    		shufflebutton.setImageResource(R.drawable.shuffle_off);
    		repeatbutton.setImageResource(R.drawable.repeat_all_on);
    	}else{
    		playallbutton.setImageResource(R.drawable.play_all_off);
    		shufflebutton.setImageResource(R.drawable.shuffle_off);
    		repeatbutton.setImageResource(R.drawable.repeat_all_off);
    	}
    }
    private final BroadcastReceiver mReceiverMain = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.allaria.doss2014.send_status".equals(action)) {
			    // -1 is used when the extra is missing and falls through to the default case.
			    int cmd_code =intent.getIntExtra("status_change_code",-1);
			    switch (cmd_code) {
				case MainApplication.modestatus_change:
					// When the application reports a mode other than CUR_MODE_TF, the screen
					// closes and reports RESULT_OK to its caller.
					if(((MainApplication)getApplication()).getCurMode() !=MainApplication.CUR_MODE_TF)
					{
						myActivity.setResult(Activity.RESULT_OK);
						finish();
					}	
					break;
					//收到播放模式更改事件并刷新列表
				case MainApplication.playmodestatus_change:
					// Mode icons exist only while the control panel is shown, so they are
					// refreshed only then.
					if(isPlayList==false)
						setPlayMode();				
					// Rows are redrawn because their dimming depends on the current title and play
					// status.
					myAdapter.notifyDataSetChanged();
					break;
				//收到列表更新的事件并刷新列表
				case MainApplication.playlist_change:
					// The list is rebuilt from the application cache only while the track list is
					// shown; the control panel picks it up on the next LoadView.
					if(isPlayList == true)
					{
						curMusicList.clear();
				    	playMusicList.clear();
				    	
				    	// Same prefix split as in LoadView, keeping curMusicList and playMusicList
				    	// aligned by position.
				    	curBufMusicList =((MainApplication)getApplication()).getMyMusiclist();
				    	if(curBufMusicList.isEmpty()!=true)
				    	{
				    	//获取的列表头一个元素为歌曲查询的索引切片，在显示的时候去除，只显示歌名
				        	for (int i = 0; i < curBufMusicList.size(); i++) 
				        	{
					        	String str =curBufMusicList.get(i);
					        	curMusicList.add(str);
					        	playMusicList.add(str.substring(5));
				        	}		    
				        }
				        // also when the list was emptied, so that the ListView sees the new count
				        if (myAdapter!=null)
				            myAdapter.notifyDataSetChanged();
					}
					break;
				//显示新播放的歌曲名称
				case MainApplication.music_title_change:
					if (isPlayList==false)
						tf_main_music_title.setText(((MainApplication)getApplication()).getCurTitle());
					myAdapter.notifyDataSetChanged();
					break;
				//设置播放时在曲名出显示的滚动的点
				case MainApplication.playstatus_change:
					
					// Only the control panel has a play button; list rows are not redrawn for a
					// play-status change here.
					if(isPlayList == false)
						setPlayButtonImage();
					
					
					break;
					//显示音量、更改发送音量信号允许发送标志位
				case MainApplication.volumestatus_change:
					if(isPlayList == false)
					{
						setVolumeBar();
						// A fresh volume report from the device allows the next volume key press
						// to send immediately.
						isSend = true;
					}
					break;
				default:
					break;
				}			     
            }
        }
    };    
    
    /*播放列表代码的执行*/
    private class MyMusicAdapter extends BaseAdapter
    {
    	
    	private LayoutInflater inflater = null;
    	private ArrayList<String> plist;
    	/**
    	 * Keeps a reference to the given list, so changes the activity makes to that list appear
    	 * after notifyDataSetChanged.
    	 */
    	public MyMusicAdapter(ArrayList<String> list,Context context){
    		plist = list;
    		inflater = LayoutInflater.from(context);
    	}
    	
    	@Override
    	public int getCount() {
    		// A null or empty list counts as zero rows.
    		return plist != null && plist.size() > 0 ? plist.size() : 0;
    	}

    	@Override
    	public Object getItem(int position) {
    		return plist.get(position);
    	}

    	@Override
    	public long getItemId(int id) {
    		return id;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder viewHolder = null;
    		if (convertView == null) {
    			viewHolder = new ViewHolder();
    			convertView = inflater.inflate(R.layout.musiclistviewitem, null);
    			viewHolder.tv = (TextView) convertView
    					.findViewById(R.id.item_tv);
    			viewHolder.item_im = (ImageView)convertView.findViewById(R.id.item_im);
    			convertView.setTag(viewHolder);

    		} else {
    			viewHolder = (ViewHolder) convertView.getTag();
    		}
    		// Title and play status are read for each row, so the highlight follows the
    		// application state at the time of drawing.
    		String curTitle = ((MainApplication)getApplication()).getCurTitle();
    		boolean isPlaying = ((MainApplication)getApplication()).isPlay_status();
    		String listTitle = plist.get(position);
    		viewHolder.tv.setText(listTitle);
    		// A row is drawn at full opacity only when its title equals the current title and
    		// playback is on; every other row is drawn at half opacity.
    		if(listTitle.contentEquals(curTitle)&& isPlaying==true)
    		{
    			viewHolder.tv.setAlpha(1);
    			viewHolder.item_im.setAlpha(1);
    		}else
    		{
    			viewHolder.tv.setAlpha(0.5f);
    			viewHolder.item_im.setAlpha(0.5f);
    		}
    		return convertView;
    	}
    }
    
    /**
     * Caches a row's views in its tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
    	TextView tv;
    	ImageView item_im;
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request code is handled, so every activity result is ignored.
        switch (requestCode) {
	        default:
	        	break;
        }  
    }   
}
