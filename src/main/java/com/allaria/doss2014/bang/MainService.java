/*
 * Runs the background Android service that links the phone to a Bluetooth speaker through
 * BluetoothChatService, turns app requests into speaker commands, and turns speaker replies into
 * state on MainApplication. When the HEADSET or A2DP profile reports a connected device, a delayed
 * MESSAGE_WAIT_CON_SPP makes checkconnect open the SPP link; once it is up, a mode query goes out,
 * and the reply schedules further staggered queries. Two wire formats coexist and protocolVer
 * picks one: format 0 sends ASCII commands and receives frames prefixed by a two-byte length,
 * while format 1 uses 0x01...0x02 frames with byte escaping, a little-endian length and a 16-bit
 * sum. Incoming bytes and timer-posted requests all pass through mHandler, so parsing, the shared
 * buffers and the writes they trigger run on that handler's thread. Results reach the UI as
 * SEND_BT_STATUS broadcasts whose "status_change_code" extra says which MainApplication field
 * changed.
 */
package com.allaria.doss2014.bang;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.allaria.doss2014.bang.myutils.MyUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service{
	private static String TAG = "DOSS_BTMainService";
	private static String tag = MainService.TAG;
	/**
	 * Gates most debug logging in the class; the Log and System.out calls without this check print
	 * regardless.
	 */
	private boolean D = true;
	
	/**
	 * Carries the link to the speaker: checkconnect connects it, every write goes through it after
	 * a STATE_CONNECTED check, and its state changes come back to mHandler as
	 * MESSAGE_STATE_CHANGE.
	 */
	private BluetoothChatService mChatService = null;
	private BluetoothAdapter adapter = null;
	
	/**
	 * Typed profile proxies from mProfileListener; each is set to null in onServiceDisconnected,
	 * and the disconnect logic treats a null one as not connected.
	 */
	private BluetoothHeadset Headset = null;
	/**
	 * Device holds the last device seen in a proxy's connected list, while myDevice is the one
	 * checkconnect opens SPP to when MESSAGE_WAIT_CON_SPP arrives; profile callbacks and
	 * connection broadcasts both overwrite myDevice.
	 */
	private BluetoothDevice Device = null;
	private BluetoothDevice myDevice =null;
	private BluetoothA2dp a2dp = null;
	private MyUtils myUtils = new MyUtils();
	
	/**
	 * List number from packet 0 of a protocol-1 playlist entry, kept until the last packet so it
	 * can become the five-digit prefix of the list string.
	 */
	private int playlistnum;
	/**
	 * Counts raw reads for the log only; reset to zero each time the link reports STATE_CONNECTED.
	 */
	private int packetct = 0;
	/**
	 * Number of bytes at the start of readbytebuf that belong to a protocol-0 frame not yet fully
	 * received; zero means nothing is pending.
	 */
	private int readbytelength = 0;
	/**
	 * Local copy of the link state, set from MESSAGE_STATE_CHANGE and set early to
	 * STATE_CONNECTING by checkconnect, so several delayed connect triggers start only one
	 * attempt.
	 */
	private int sppState = 0;
	/**
	 * Selects the wire format: 0 for ASCII commands with length-prefixed replies, 1 for escaped
	 * binary frames. It starts at 0, becomes 1 when the speaker sends "HELLO", and returns to 0 on
	 * "Hello" or when the link drops to STATE_NONE or STATE_LISTEN.
	 */
	private int protocolVer =0;
	/**
	 * Its size of 300 is also the largest frame length the protocol-0 reassembly accepts; a larger
	 * declared length drops the pending bytes.
	 */
	private byte[] readbytebuf = new byte[300];
	
	// Name of the connected device
    private String mConnectedDeviceName = null;
    /**
     * After onCreate these are the same objects MainApplication holds, so clearing or adding here
     * changes what the UI reads; the UI learns of changes through SEND_BT_STATUS broadcasts.
     */
    private  ArrayList<String> Musiclist = null;
    private  ArrayList<String> Radiolist = null;
    
    public static final String BT_SEND_STATUS = "com.allaria.doss2014.bt_send_status";
    /**
     * Action of every state broadcast this service sends; the int extra "status_change_code"
     * carries one of the MainApplication change codes.
     */
    public static final String SEND_BT_STATUS = "com.allaria.doss2014.send_status";
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    /**
     * High-level commands the rest of the app can request; SendCmdIndexToBT turns each into a
     * binary frame or an ASCII string depending on protocolVer. BT_EMPTY has no case in either
     * switch, so it sends nothing.
     */
    public enum BT_cmd_index
    {
    	BT_EMPTY,
    	BT_NEXT,
    	BT_PREV,
    	BT_PLAY,
    	BT_TURN_TO_LINEIN,
    	BT_TURN_TO_BLUETOOTH,
    	BT_TURN_TO_RADIO,
    	BT_TURN_TO_TF,
    	BT_TURN_TO_REC,
    	BT_GET_EQSTATUS,
    	BT_GET_VOLUMESTATUS,
    	BT_GET_PLAYSTATUS,
    	BT_GET_PLAYMODE,
    	BT_GET_SYS_MODE,
    	BT_GET_PLAY_NAME,
    	BT_GET_PLAYLIST,
    	BT_SET_PLAY_ALL,
    	BT_SET_PLAY_ONE,
    	BT_SET_PLAY_REPEATALL,
    	BT_SET_PLAY_SHUFFLE,
    	BT_TURN_TO_OFF
    }
    
    /**
     * Action the receiver accepts commands on; the intent carries either a "cmdIndex" enum, an int
     * "cmd" with optional byte[] "cmdData", or a "sendcmd" string, checked in that order.
     */
    public static final String SEND_CMD_TOBT = "com.example.android.BluetoothChat";
    
    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * Codes 6 through 15 are the ones mHandler turns into outgoing queries or link actions; Timer
     * tasks in this class post them after fixed delays.
     */
    public static final int MESSAGE_GET_FREQ_LIST = 7;

    public static final int MESSAGE_GET_NOW_PLAY_NAME = 6;
    
    public static final int MESSAGE_GET_NOW_PLAY_FREQ = 8;
    
    public static final int MESSAGE_GET_NOW_VOLUME = 9;
    public static final int MESSAGE_GET_NOW_PLAY_MODE = 10;
    public static final int MESSAGE_GET_NOW_PLAY_STATUS = 11;
    public static final int MESSAGE_GET_EQ_STATUS = 12;
    public static final int MESSAGE_GET_SPK_STATUS = 13;
    public static final int MESSAGE_WAIT_CON_SPP=14;
    public static final int MESSAGE_SEND_TIME=15;

    /**
     * Protocol-0 query strings; with protocolVer 1, sendMessageToBluetooth matches these same
     * strings and sends the equivalent binary frames instead.
     */
    public static final String GET_BLUETOOTH_MODE_CMD = "ak0109";
    public static final String GET_BLUETOOTH_PLAY_MODE_CMD = "ak0111";
    public static final String GET_BLUETOOTH_PLAY_STATUS_CMD = "ak0112";
    public static final String GET_BLUETOOTH_VOLUME_CMD = "ak0102";
    
    /**
     * Handshake greetings from the speaker, compared case-sensitively: "HELLO" switches this side
     * to protocol 1 and "Hello" to protocol 0.
     */
    public static final String REQ_BLUETOOTH_SYNC_CMD = "Hello";
    public static final String REQ_BLUETOOTH_SYNC_CMD1 = "HELLO";
    
    /**
     * Reply sent for either greeting; in protocol 1 it still goes out as plain bytes because
     * sendMessageToBluetooth passes it through raw.
     */
    public static final String SET_BLUETOOTH_SYNC_CMD = "ak0113";
    public static final String GET_BLUETOOTH_EQ_STATUS_CMD = "ak0121";
    
    /**
     * Play-mode strings used both ways: ReceiveCmdPro reads them as state reports, and
     * SendCmdIndexToBT sends them as protocol-0 set commands.
     */
    public static final String GET_BLUETOOTH_PLAY_MODE_ALL= "XD0000";
    public static final String GET_BLUETOOTH_PLAY_MODE_SHUFFLE = "XD0003";
    public static final String GET_BLUETOOTH_PLAY_MODE_ONE = "XD0001";
    public static final String GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL = "XD0002";
    
    
    /**
     * Countdown in 830 ms ticks of mRunnable; a read sets it to 4 when it is zero and a complete
     * protocol-0 frame sets it back to zero. If ticking brings it to zero, the pending partial
     * frame is dropped, so an unfinished frame survives about 2.5 to 3.3 s depending on where the
     * first tick falls.
     */
    private int PacketDelay=0;
    /**
     * Built without a Looper on the same thread as mHandler, so the ticker and the frame
     * reassembly never run at the same time.
     */
    Handler mHandler1 = new Handler();
    Runnable mRunnable = new Runnable(){
       @Override
       public void run() {
    	   // Reposts itself before doing any work, so ticking continues until onDestroy removes
    	   // the callback.
    	   mHandler1.postDelayed(mRunnable,830);
    	   if(PacketDelay>0)
    	   {
    		   PacketDelay--;
    		   if(PacketDelay==0)
    		   {
    			   // Logs only when there really were pending bytes to discard.
    			   if(readbytelength!=0)
    			   Log.e(MainService.tag,"mRunnable Run"+Thread.currentThread().getId());
    			   readbytelength =0;
    		   }
    	   }
       }
    };
    
	/**
	 * Registers the receiver, shares two empty lists with MainApplication, creates and starts the
	 * chat service, then asks for HEADSET and A2DP proxies whose answers arrive later in
	 * mProfileListener. mChatService exists before the proxy requests, and any connect they lead
	 * to runs a second later through mHandler.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if(D)Log.e(MainService.tag, "onCreate");
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		
		// Lets other components drive the speaker through a broadcast with this action.
		filter.addAction(MainService.SEND_CMD_TOBT);
		filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		this.registerReceiver(mReceiverMain, filter);
		
		// MainApplication keeps these references, so the lists are only cleared and appended to
		// later, never replaced.
		Musiclist = new ArrayList<String>();
		
		((MainApplication)getApplication()).setMyMusiclist(Musiclist);
		
		Radiolist = new ArrayList<String>();
		
		((MainApplication)getApplication()).setMyRadiolist(Radiolist);
		
		setupChat();
        // Only start the chat service if it is still in its initial state
        if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
          // Start the Bluetooth chat services
          mChatService.start();
        }
        
        adapter = ((MainApplication)getApplication()).getmAdapter();
		
		// Each request is answered asynchronously through mProfileListener, once per profile.
		adapter.getProfileProxy(MainService.this, mProfileListener, BluetoothProfile.HEADSET);
		adapter.getProfileProxy(MainService.this, mProfileListener, BluetoothProfile.A2DP);
		// Starts the 830 ms ticker that expires stale partial frames.
		mHandler1.post(mRunnable);
	}
	
	
	/**
	 * Recreates the chat service only when it is missing, then returns the default start result of
	 * Service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(D)Log.e(MainService.tag, "onStartConnand");
		if (mChatService == null)
			setupChat();
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Untyped proxies kept apart from the typed fields, so onDestroy can still close them after
	 * onServiceDisconnected has cleared Headset or a2dp.
	 */
	BluetoothProfile Headsetproxy = null;
	BluetoothProfile A2DPproxy =null;
	/**
	 * Reacts to each proxy arriving: a connected device leads to an SPP connect one second later,
	 * and a disconnected one broadcasts "Headset_Disconnect" only when the other profile is not
	 * connected to the same Device.
	 */
	private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() 
	{
		public void onServiceConnected(int profile, BluetoothProfile proxy)
		{
			if (profile == BluetoothProfile.HEADSET) {
				Headsetproxy = proxy;
				Headset = (BluetoothHeadset) proxy;
				
				// With several connected devices Device ends up as the last one in the list; with
				// none, it keeps whatever value it had before.
				List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
				for (BluetoothDevice device : mDevices) {
					if(D)Log.d(TAG, "BluetoothDevice found :" + device);
	
					Device = device;
				}
	
				int connect_state = Headset.getConnectionState(Device);
				if(D)Log.d(TAG, "connect state: " + connect_state);
	
				if (connect_state == BluetoothProfile.STATE_CONNECTED) {
				
					// The stored battery value is only read and logged here.
					int battery = getSharedPreferences("PREF_BATTERY", Context.MODE_PRIVATE).getInt("BATTERY_STAT", -1);
					if(D)Log.d(TAG, "battery = " + battery);
						
					((MainApplication)getApplication()).setHeadset_conn(true);
					if(D)Log.e(TAG, "HEADSET已经连接");
					myDevice = Device;
					{
						// Each one-shot java.util.Timer runs its task on its own background
						// thread; the task only posts to mHandler, so checkconnect itself runs on
						// the handler's thread.
						Timer timer = new Timer();
					    TimerTask task = new TimerTask() 
						{
							@Override
							public void run() 
							{
								mHandler.sendEmptyMessage(MESSAGE_WAIT_CON_SPP);
							}
						};
				
						timer.schedule(task, 1000);
					}
	
				}

				else if (connect_state == BluetoothProfile.STATE_DISCONNECTED) {
				
					// Marks the battery value unknown by writing -1, the same default the
					// connected branch reads with.
					SharedPreferences settings = getSharedPreferences("PREF_BATTERY", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("BATTERY_STAT", -1);
					editor.commit();
								

					if (a2dp != null) {
						if(D)Log.v(TAG, "a2dp profile: "+a2dp.getConnectionState(Device));
							
						// if headset is disconnected and a2dp connection state is not STATE_CONNECTED, broadcast headset disconnected
						if (a2dp.getConnectionState(Device) != BluetoothProfile.STATE_CONNECTED) {
							((MainApplication)getApplication()).setHeadset_conn(false);
							Intent i = new Intent();
							i.setAction("Headset_Disconnect");
							sendBroadcast(i);
						}
					}
					else  {
						if(D)Log.v(TAG, "a2dp null when headset disconnect");
						((MainApplication)getApplication()).setHeadset_conn(false);
						Intent i = new Intent();
						i.setAction("Headset_Disconnect");
						sendBroadcast(i);
					}
					
				}
			}
			
            // Mirror of the HEADSET branch: the same device selection, the one-second SPP trigger
            // on connect, and a cross-check against the headset proxy on disconnect.
            if (profile == BluetoothProfile.A2DP) {
                if(D)Log.d(TAG, "on ProfileListener : A2DP");
    			
                A2DPproxy = proxy;
    			a2dp = (BluetoothA2dp) proxy;
    			
    			List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
    			for (BluetoothDevice device : mDevices) {
    				if(D)Log.d(TAG, "BluetoothDevice found :" + device);
    				
    				Device = device;
    			}
    			
    			int connect_state = a2dp.getConnectionState(Device);
    			if(D)Log.d(TAG, "connect state: " + connect_state);
                
                if (connect_state == BluetoothProfile.STATE_CONNECTED) {
                	
	               	((MainApplication)getApplication()).setHeadset_conn(true);
			        if(D)Log.e(TAG, "A2DP已经连接");
					myDevice = Device;
					{
						Timer timer = new Timer();
					    TimerTask task = new TimerTask() 
						{
							@Override
							public void run() 
							{
								mHandler.sendEmptyMessage(MESSAGE_WAIT_CON_SPP);
							}
						};
					    
						timer.schedule(task, 1000);
					}

                }
                else if (connect_state == BluetoothProfile.STATE_DISCONNECTED) {
                	if(D)Log.e(TAG, "A2DP已经断开连接");
                	
                    if (Headset != null) {
                        if(D)Log.v(TAG, "headset profile: "+Headset.getConnectionState(Device));

                        // if a2dp is disconnected and headset connection state is not STATE_CONNECTED, broadcast headset disconnected
                        if (Headset.getConnectionState(Device) != BluetoothProfile.STATE_CONNECTED) {
                        	((MainApplication)getApplication()).setHeadset_conn(false);
                        	Intent i = new Intent();
                        	i.setAction("Headset_Disconnect");
                        	sendBroadcast(i);
                        }
                    }
                    else  {
                		if(D)Log.v(TAG, "headset null when a2dp disconnect");
                		
                		((MainApplication)getApplication()).setHeadset_conn(false);
                    	Intent i = new Intent();
                    	i.setAction("Headset_Disconnect");
                    	sendBroadcast(i);
                    }
                    
                }
            }
        }
		
        // Drops only the typed reference; Headsetproxy and A2DPproxy stay set for
        // closeProfileProxy in onDestroy.
        public void onServiceDisconnected(int profile) 
        {
        	if (profile == BluetoothProfile.HEADSET) {
                if(D)Log.i(TAG, "headset null");
                Headset = null;
            }
            if (profile == BluetoothProfile.A2DP) {
                if(D)Log.i(TAG, "a2dp null");
                a2dp = null;
            }
        }
	};
	/**
	 * Discovery and adapter events are only logged; profile connection broadcasts record the
	 * device and schedule an SPP connect, and SEND_CMD_TOBT broadcasts become speaker commands.
	 */
	private final BroadcastReceiver mReceiverMain = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) 
			{
				// 得到Bluetoothdevice
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				// 未配对的设备只打印日志
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) 
				{
					if(D)Log.i(TAG, device.getName() + "\n" + device.getAddress());
				}
				if(D)Log.e(MainService.tag, "发现蓝牙设备");
			}
			// 扫描完成
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
			{
				if(D)Log.e(MainService.tag, "搜索蓝牙设备结束");
			}else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) 
			{
				if(D)Log.e(MainService.tag, "蓝牙设备BOND_STATE_CHANGED");
			}else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
			{
			}
			else if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action))
			{
				int status = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
				int prestatus = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);
				if(D)Log.e(MainService.tag, "蓝牙设备状态改变："+prestatus+"->"+status);
			}
			else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action))
			{
				// Only the change to STATE_CONNECTED matters: the intent's device replaces
				// myDevice and checkconnect runs 1.5 s later. If a connection is already being
				// made or open, checkconnect sees sppState and does nothing.
				int prefProfileState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
				if(prefProfileState==BluetoothProfile.STATE_CONNECTED){
					myDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Timer timer = new Timer();
				    TimerTask task = new TimerTask() 
					{
						@Override
						public void run() 
						{
							mHandler.sendEmptyMessage(MESSAGE_WAIT_CON_SPP);
						}
					};
			    
					timer.schedule(task, 1500);
				}
			}
			else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action))
			{
				int prefProfileState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
				if(prefProfileState==BluetoothProfile.STATE_CONNECTED){
					myDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Timer timer = new Timer();
				    TimerTask task = new TimerTask() 
					{
						@Override
						public void run() 
						{
							mHandler.sendEmptyMessage(MESSAGE_WAIT_CON_SPP);
						}
					};
			    
					timer.schedule(task, 1500);
				}
			}
			else if(MainService.SEND_CMD_TOBT.equals(action))
			{
				// An enum command wins over the other two forms, even when "cmd" or "sendcmd" are
				// also present.
				BT_cmd_index aBt_cmd_index = 	(BT_cmd_index) intent.getSerializableExtra("cmdIndex");
				if(aBt_cmd_index!=null)
				{
					System.out.println("cmdIndex:"+aBt_cmd_index);
					SendCmdIndexToBT(aBt_cmd_index);
				}else
				{
					// -1 is the absent marker here, so a raw command numbered -1 cannot be sent
					// this way.
					int aCmd = intent.getIntExtra("cmd", -1);
					if(aCmd!=-1)
					{
					    // A missing "cmdData" is allowed: SPP_CMD then builds a frame with no
					    // payload. This path always builds a binary frame, whatever protocolVer
					    // is.
					    byte[] aCmdData = 	(byte[]) intent.getSerializableExtra("cmdData");
					    SPP_CMD(aCmd,aCmdData);
					}
					else
					{
						// A null or empty string is ignored; anything else takes the
						// protocol-dependent string path.
						String send_msg_toBT = intent.getStringExtra("sendcmd");
						if(D)Log.e(MainService.tag, "收到信息：com.example.android.BluetoothChat:"+intent.getStringExtra("sendcmd"));
						if(send_msg_toBT!=null&&!send_msg_toBT.equals(""))
						{
							sendMessageToBluetooth(send_msg_toBT);
						}
					}
				}
			}
		}
	};

	/**
	 * Starts an SPP connection to device unless one is already being made or open. sppState is set
	 * to STATE_CONNECTING right away, not when the link's state message arrives, so a second
	 * trigger in between starts no second attempt.
	 */
	private final void checkconnect(BluetoothDevice device)
	{
		Log.e(TAG, "检测连蓝牙---");
		
		if(sppState!=BluetoothChatService.STATE_CONNECTING&&sppState!=BluetoothChatService.STATE_CONNECTED)
	    {
				    Log.e(TAG, "连接SPP"+sppState);
				    mChatService.connect(device, false);
					sppState = BluetoothChatService.STATE_CONNECTING;
	    }
	}
    /**
     * Assembly buffer for a protocol-1 name spread over several packets: packet 0 allocates it at
     * the announced length, later packets write at their offsets, and the packet flagged 0x80
     * converts it and sets it back to null.
     */
    byte[] Musicname = null;
    
	/**
	 * Removes protocol-1 escaping from a whole frame: 0x03 0x04 becomes 0x01, 0x03 0x05 becomes
	 * 0x02, 0x03 0x06 becomes 0x03, and other bytes, the 0x01 and 0x02 markers included, are
	 * copied as they are. Input that does not start with 0x01, end with 0x02 and hold at least
	 * three bytes gives null. For example 01 03 06 00 09 0C 00 02 becomes 01 03 00 09 0C 00 02.
	 */
	private final byte[] ReceivePro(byte[] buffer) 
	{
		byte [] temp = null;
		
		if(buffer[0]==0x01&&buffer[buffer.length-1]==0x02&&buffer.length>=3)
		{
			temp = new byte[buffer.length];
			int j = 0;
			
			for(int i=0;i<buffer.length;i++)
			{
				// An 0x03 followed by any byte other than 0x04, 0x05 or 0x06 drops both bytes from
				// the output.
				if(buffer[i]==0x03)
				{
					i++;
					
					if(i>=buffer.length)
					{
						break;
					}
					
					if(buffer[i]==0x04)
					{
						temp[j++] = 0x01;
					}
					else if(buffer[i]==0x05)
					{
						temp[j++] = 0x02;
					}
					else if(buffer[i]==0x06)
					{
						temp[j++] = 0x03;
					}
				}
				else
				{
					temp[j++] = buffer[i];
				}
				
			}
			
			// The output is never longer than the input, so temp is trimmed to the j bytes
			// written.
			byte[] result = new byte[j];
			
			for(int i=0;i<result.length;i++)
			{
				result[i] = temp[i];

			}
			
			return result;
		}
		else
		{
			return temp;
		}
	}
	
	/**
	 * Reads one byte as unsigned 0 to 255; -1 means Data is null or point is past the end, and
	 * callers treat -1 as missing.
	 */
	private int getByteInByteArray(byte[] Data,int point)
	{
		int num = -1;
		
		if(Data!=null)
		{
			if(Data.length>point)
			{
				num = Data[point] & 0x000000FF ;
			}
		}
		
		return num;
	}
	
	/**
	 * Reads a little-endian 16-bit value: low byte at point, high byte at point+1, so 0x34 0x12
	 * gives 0x1234, which is 4660. Either byte missing gives -1.
	 */
	private int getIntInByteArray(byte[] Data,int point)
	{
		int num = -1;
		
		int numl = getByteInByteArray(Data,point);
		int numh = getByteInByteArray(Data,point+1);
		
		if(numl !=-1&&numh !=-1)
		{
			num = numh*256+numl;
		}
		return num;
	}

	/**
	 * Applies a binary mode code: 0 BT, 1 FM, 2 AUX, 3 TF. Switching to TF schedules volume at 1.2
	 * s, play mode at 1.5 s, play status at 1.8 s, EQ at 2.5 s and song name at 2.8 s; FM
	 * schedules volume at 1.2 s and frequency at 1.5 s. Each is posted to mHandler, so the
	 * requests leave separately in that order.
	 */
	private void SYS_MODE(int cmd)
	{
		if(0x03 == cmd)
		{
			((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_TF);
			{
				Timer timer = new Timer();
			    TimerTask task = new TimerTask() 
				{
					@Override
					public void run() 
					{
						mHandler.sendEmptyMessage(MESSAGE_GET_NOW_VOLUME);
					}
				};
			    
				timer.schedule(task, 1200);
			}
			
			{
				Timer timer = new Timer();
			    TimerTask task = new TimerTask() 
				{
					@Override
					public void run() 
					{
						mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_MODE);
					}
				};
			    
				timer.schedule(task, 1500);
			}
			
		    
			{
				Timer timer = new Timer();
			    TimerTask task = new TimerTask() 
				{
					@Override
					public void run() 
					{
							mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_STATUS);
					}
				};
			    
				timer.schedule(task, 1800);
			}
			{
				Timer timer = new Timer();
			    TimerTask task = new TimerTask() 
				{
					@Override
					public void run() 
					{
							mHandler.sendEmptyMessage(MESSAGE_GET_EQ_STATUS);
					}
				};
			    
				timer.schedule(task, 2500);
			}
			
			{
				Timer timer = new Timer();
				TimerTask task = new TimerTask() 
				{
					@Override
					public void run() 
					{
						mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_NAME);
					}
				};
				
				timer.schedule(task, 2800);
			}
			
		}
		else if(0x02 == cmd)
		{
			((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_AUX);
		}
		else if(0x00 == cmd)
		{
			((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_BT);
		}
		else if(0x01 == cmd)
		{
			((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_FM);
			{
				Timer timer = new Timer();
			    TimerTask task = new TimerTask() 
				{
					@Override
					public void run() 
					{
						mHandler.sendEmptyMessage(MESSAGE_GET_NOW_VOLUME);
					}
				};
			    
				timer.schedule(task, 1200);
			}
			
			{
				Timer timer = new Timer();
			    TimerTask task = new TimerTask() 
				{
					@Override
					public void run() 
					{
						mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_FREQ);
					}
				};
			    
				timer.schedule(task, 1500);
			}
		}
		
		// The broadcast goes out for every code up to 3, including -1 from a missing byte, for
		// which no mode was set; codes above 3 change nothing and send nothing.
		if(cmd<=3)
		{
			Intent intentf = new Intent();
			
			intentf.setAction(MainService.SEND_BT_STATUS);
			
			intentf.putExtra("status_change_code", MainApplication.modestatus_change);
			sendBroadcast(intentf);
		}
	}

	/**
	 * Only values 0 to 15 are stored and broadcast; -1 from a missing byte and anything above 15
	 * are ignored.
	 */
	private void setSysVolume(int Volume)
	{
		if(Volume!=-1&&Volume<=15)
		{
			((MainApplication)getApplication()).setCurVolume(Volume);
			
			Intent intentf = new Intent();
			
			intentf.setAction(MainService.SEND_BT_STATUS);
			
			intentf.putExtra("status_change_code", MainApplication.volumestatus_change);
			sendBroadcast(intentf);
		}
	}
	
	/**
	 * Accepts 875 to 1080 and stores ten times the value, so 1015 is stored as 10150; values out
	 * of range are ignored without a broadcast.
	 */
	private void setSysFreq(int freq)
	{
		if(freq>=875&&freq<=1080)// 87.5->108.0
		{
			
			((MainApplication)getApplication()).setFreq(freq*10);
			
			Intent intentf = new Intent();
			
			intentf.setAction(MainService.SEND_BT_STATUS);
			
			intentf.putExtra("status_change_code", MainApplication.playfreq_change);
			
			sendBroadcast(intentf);
		}
	}
	
	/**
	 * Code 0 stores not playing and 1 stores playing; any other code leaves the state alone and
	 * sends no broadcast.
	 */
	private void setSysPlayStatus(int curSysPlayStatus)
	{
		System.out.println("play status:"+curSysPlayStatus);
		int status_send_code = -1;
		
		
		if(curSysPlayStatus == 0x00)
		{
			((MainApplication)getApplication()).setPlay_status(false);
			
			status_send_code = MainApplication.playstatus_change;
		}
		else if(curSysPlayStatus == 0x01)
		{
			((MainApplication)getApplication()).setPlay_status(true);
			
			status_send_code = MainApplication.playstatus_change;
		}
		
		if(status_send_code != -1)
		{
			Intent intentf = new Intent();
			intentf.setAction(MainService.SEND_BT_STATUS);
			intentf.putExtra("status_change_code", status_send_code);
			sendBroadcast(intentf);
		}
	}
	
	/**
	 * Maps speaker EQ codes 0x04 to 0x09 onto indexes 0 to 5, so 0x06 gives 2; the protocol-1 "EQ"
	 * send path adds 4 for the other direction. Unknown codes are ignored.
	 */
	private void setSysEQMode(int curSysEQMode)
	{
		int curEq = -1;
	     if(curSysEQMode == 0x04)
	    {
	    	 curEq = 0;
	    }
	    else if(curSysEQMode == 0x05)
	    {
	    	curEq = 1;
	    }
	    else if(curSysEQMode == 0x06)
	    {
	    	curEq = 2;
	    }
	    else if(curSysEQMode == 0x07)
	    {
	    	curEq = 3;
	    }
	    else if(curSysEQMode == 0x08)
	    {
	    	curEq = 4;
	    }
	    else if(curSysEQMode == 0x09)
	    {
	    	curEq = 5;
	    }
	    if(curEq != -1)
	    {
	    	((MainApplication)getApplication()).setCurEq(curEq);
			Intent intentf = new Intent();
			
			intentf.setAction(MainService.SEND_BT_STATUS);
			
			intentf.putExtra("status_change_code", MainApplication.eq_change);
			sendBroadcast(intentf);

	    }
	}
	
	/**
	 * Maps codes 0x04 to 0x07 onto ALL, ONE, REPEAT_ALL and SHUFFLE, the same codes
	 * SendCmdIndexToBT sends with command 0x0e; other codes leave the mode unchanged.
	 */
	private void setSysPlayMode(int curSysPlayMode)
	{
		int curPlayMode = MainApplication.CUR_PLAY_MODE_NULL;
		if(curSysPlayMode == 0x04)
		{
			curPlayMode = MainApplication.CUR_PLAY_MODE_ALL;
		}
		else if(curSysPlayMode == 0x05)
		{
			curPlayMode = MainApplication.CUR_PLAY_MODE_ONE;
		}
		else if(curSysPlayMode == 0x06)
		{
			curPlayMode = MainApplication.CUR_PLAY_REPEAT_ALL;
		}
		else if(curSysPlayMode == 0x07)
		{
			curPlayMode = MainApplication.CUR_PLAY_MODE_SHUFFLE;
		}
		if(curPlayMode != MainApplication.CUR_PLAY_MODE_NULL)
		{
			((MainApplication)getApplication()).setCurPlayMode(curPlayMode);
		
			Intent intentf = new Intent();
			
			intentf.setAction(MainService.SEND_BT_STATUS);
			
		
			intentf.putExtra("status_change_code", MainApplication.playmodestatus_change);
		
			sendBroadcast(intentf);
		}
	}
	
	/**
	 * Acknowledges a speaker packet with command 0x04, whose payload names the acknowledged
	 * command and then a status byte; every call in this class passes 0x55 and no extra data.
	 * Incoming replies have the same shape, and protocolV1 checks 0x55 at the same position.
	 */
	private void SPP_ACK(int cmd1,int ok_cmd,byte[] cmdData)
	{
		byte[] cmd ;
		if(cmdData == null)
		{
			cmd = new byte[2];
			cmd[0] = (byte) (cmd1&0x000000ff);
			cmd[1] = (byte) (ok_cmd&0x000000ff);
		}
		else
		{
			cmd = new byte[cmdData.length+2];
			for(int i=0;i<cmdData.length;i++)
			{
				cmd[i+2] = cmdData[i];
			}
		}
		
		// An ack for command 0x07 becomes 01 05 00 04 07 55 65 00 02: length 5, sum
		// 0x05+0x04+0x07+0x55 = 0x65, and none of its inner bytes need escaping.
		SPP_CMD(0x04,cmd);
	}
	
	/**
	 * Builds and sends one protocol-1 frame: 0x01, a little-endian length, the command byte, the
	 * payload, a little-endian 16-bit checksum and 0x02, then escapes the inner bytes. The length
	 * counts the command byte, payload and checksum, so it is the payload length plus 3, and the
	 * checksum is the sum of the length, command and payload bytes kept to 16 bits. It frames the
	 * bytes whatever protocolVer is.
	 */
	private void SPP_CMD(int cmd1,byte[] cmdData)
	{
		boolean cmdData_f = true;
		if(cmdData ==null)
		{
			cmdData_f = false;
		}
		byte[] cmd;
		if(cmdData_f==true)
		{
			cmd = new byte[cmdData.length+7];
		}else
		{
			cmd = new byte[7];
		}
		cmd[0] = 0x01;
		// cmd.length-4 leaves out the start marker, the two length bytes and the end marker.
		cmd[1] = (byte) ((cmd.length-4)& 0x000000ff);
		cmd[2] = (byte) (((cmd.length-4)>>>8)& 0x000000ff);
		cmd[3] = (byte) (cmd1&0x000000ff);
		if(cmdData_f==true)
		{
			for(int i=0;i<cmdData.length;i++)
			{
				cmd[i+4] = cmdData[i];
			}
		}
		// The loop also covers the low checksum slot, but that slot is still zero, so only the
		// length, command and payload bytes add up.
		int CheckSum = 0;
		for(int i=1;i<cmd.length-2;i++)
		{
			CheckSum = (CheckSum+(cmd[i]&0x000000ff))& 0x0000ffff ;
		}

		cmd[cmd.length-3] = (byte) (CheckSum&0x000000ff);
		
		cmd[cmd.length-2] = (byte) ((CheckSum>>>8)&0x000000ff);
		cmd[cmd.length-1] = 0x02;
		int count = 1;
		// Escaping at most doubles each inner byte, so twice the frame size always fits.
		byte[] sendcmd = new byte[cmd.length*2]; 
		sendcmd[0] = 0x01;
		// Only bytes between the markers are escaped, so a raw 0x01 or 0x02 appears only as start
		// or end. SPP_CMD(0x09, null) builds 01 03 00 09 0C 00 02 and sends 01 03 06 00 09 0C 00
		// 02, because the length byte 0x03 has to be escaped.
		for(int i=1;i<cmd.length-1;i++)
		{
			if(cmd[i]==0x01)
			{
				sendcmd[count++] = 0x03;
				sendcmd[count++] = 0x04;
			}
			else if(cmd[i]==0x02)
			{
				sendcmd[count++] = 0x03;
				sendcmd[count++] = 0x05;
			}
			else if(cmd[i]==0x03)
			{
				sendcmd[count++] = 0x03;
				sendcmd[count++] = 0x06;
			}
			else
			{
				sendcmd[count++] = cmd[i];
			}
		}
		sendcmd[count++] = 0x02;
		byte[] sendbuf = new byte[count];
		for(int index = 0;index <sendbuf.length;index++)
		{
			sendbuf[index] = sendcmd[index];
		}
		sendMessageToBluetooth(sendbuf);
	}
	
	/**
	 * Decodes one protocol-1 frame from a single read and applies it; frames are not joined across
	 * reads here. The span is un-escaped, length-checked and dispatched on its command byte: 0x04
	 * is a reply to a request from this side, and other commands are notices from the speaker,
	 * acknowledged before they are applied.
	 */
	private void protocolV1(byte[] readBufk)
	{
		if(readBufk!=null&&readBufk.length>=5)
		{
			byte[] st = null; 
			int point = -1;
			// Each 0x01 restarts the candidate start, and each 0x02 seen after a start copies a
			// span into st, replacing any earlier copy; only the last copied span is decoded.
			for(int i=0;i<readBufk.length;i++)
			{
				if(readBufk[i]==0x01)
				{
					point = i;
					continue;
				}
				
				if(readBufk[i]==0x02)
				{
					if(point>=0&&i>0&&i>point)
					{
						st = new byte[i-point+1];
						int j= 0;
						while(j<st.length)
						{
							st[j] = readBufk[point++];
							j++;
						}
					}
					else
					{
						continue;
					}
				}
			}
			
			if(st!=null)
			{
				byte[] temp = ReceivePro(st);
				
				// Frames shorter than six un-escaped bytes are ignored.
				if(temp!=null&&temp.length>=6)
				{
					Log.e(MainService.tag, "接收到数据包-->去掉转义字符:"+new String(myUtils.bytesToHexTextWithLength(temp,temp.length)));
					
					if(temp[0]==0x01&&temp[temp.length-1]==0x02)
					{
						// Un-escaped layout: [0] 0x01, [1..2] little-endian length, [3] command,
						// then the payload, two checksum bytes and 0x02. The declared length may
						// not exceed the frame size minus the two markers.
						int packetlength = getIntInByteArray(temp,0x01);
						if(packetlength!=-1&&packetlength<=temp.length-2)
						{
							int Cmd = getByteInByteArray(temp,0x03);
							if(Cmd==0x04)
							{
								// In a reply, [4] names the command being answered, [5] is the
								// status and [6] the first value byte; any status other than 0x55
								// ends processing without effect.
								if(getByteInByteArray(temp,0x05)==0x55)
								{
									int AckCmd = getByteInByteArray(temp,0x04);
									int AckCmdValue = getByteInByteArray(temp,0x06);
									
									// 0x13 answers BT_GET_SYS_MODE, which SendCmdIndexToBT sends
									// as command 0x13.
									if(AckCmd == 0x13)
									{
										SYS_MODE(AckCmdValue & 0x000000ff);
										return;
									}
									
									// 0x09 answers the volume query and 0x08 the volume set
									// command, both with the volume in [6].
									if(AckCmd == 0x09|| AckCmd == 0x08)
									{
										setSysVolume(AckCmdValue);
										return;
									}
									
									// Frequency reply: [6] holds the part below 100 and [7] the
									// hundreds, so 15 and 10 give 1015.
									if(AckCmd == 0x27)
									{
										int freqhi = getByteInByteArray(temp,0x07);
										int freq = freqhi*100+AckCmdValue;//freq:875->1080
										setSysFreq(freq);
										return;
									}
									
									// Search status: a nonzero [6] marks a search in progress;
									// zero marks it finished and carries the frequency, below-100
									// part in [7] and hundreds in [8]. radio_search_change is
									// broadcast in both cases.
									if(AckCmd == 0x2A)
									{
										if(AckCmdValue!=0)
										{
											((MainApplication)getApplication()).setRadio_search_status(true);
										}
										else
										{
											((MainApplication)getApplication()).setRadio_search_status(false);
											int freqlo = getByteInByteArray(temp,0x07);
							
											int freqhi = getByteInByteArray(temp,0x08);
											
											int freq = freqhi*100+freqlo;
											System.out.println("freq:"+freq);
											setSysFreq(freq);
										}
										
										Intent intentf = new Intent();
										
										intentf.setAction(MainService.SEND_BT_STATUS);
										
										intentf.putExtra("status_change_code", MainApplication.radio_search_change);
									
										sendBroadcast(intentf);
										return;
									}
									
									if(AckCmd == 0x0B)
									{
										setSysPlayStatus(AckCmdValue);
										return;
									}
									
									if(AckCmd == 0x0D)
									{
										setSysEQMode(AckCmdValue);
										return;
									}
									// One station-list entry: [11] is its index, [12] and [13] the
									// frequency parts. An in-range entry is stored as three index
									// digits, a colon and four frequency digits, so index 3 at
									// 1015 becomes "003:1015"; index 0 empties the list first, so
									// a new listing replaces the old one. The ack goes out even
									// for an out-of-range entry.
									if(AckCmd == 0x2B)
									{
										int index = getByteInByteArray(temp,0x0b);
										int freqlo = getByteInByteArray(temp,0x0c);
										int freqhi = getByteInByteArray(temp,0x0d);
										int freq = freqhi*100+freqlo;//freq:875->1080
										if(freq>=875&&freq<=1080)// 87.5->108.0
										{
											byte[] number = new byte[8];
											number[0] = (byte) ((index%1000)/100+0x30);
											number[1] = (byte) ((index%100)/10+0x30);
											number[2] = (byte) ((index%10)+0x30);
											number[3] = ':';
											number[4] = (byte) ((freq%10000)/1000+0x30);
											number[5] = (byte) ((freq%1000)/100+0x30);
											number[6] = (byte) ((freq%100)/10+0x30);
											number[7] = (byte) ((freq%10)+0x30);
											String str = new String(number);
											if(index == 0x00)
											{
												Radiolist.clear();
												}
											Radiolist.add(str);
											{
												Intent intentf = new Intent();
												
												intentf.setAction(MainService.SEND_BT_STATUS);
												
												intentf.putExtra("status_change_code", MainApplication.freqlist_change);
											
												sendBroadcast(intentf);
											}
										}
										
										SPP_ACK(0x2B,0x55,null);
										return;
									}
									
									
									if(AckCmd == 0x0f)
									{
										setSysPlayMode(AckCmdValue);
										return;
									}
									
									// Playlist entry spread over packets: [6] holds the packet
									// number in its low seven bits and 0x80 on the last packet, so
									// a lone packet 0x80 is both first and last. Packet 0 carries
									// the list number in [7..8], the name length in bytes in
									// [9..10] and name bytes from [11]; later packets carry a byte
									// offset in [7..8] and name bytes from [9]. Copying stops
									// three bytes before the end, at the checksum.
									if(AckCmd == 0x07 )
									{
										int Index = (getByteInByteArray(temp,0x06));
										
										if((Index & 0x0000007F)==0)
										{
											playlistnum = getIntInByteArray(temp,0x07);
											
											int MusicNameLen = getIntInByteArray(temp,0x09);
											
											if(MusicNameLen!=-1)
											{
												Musicname = new byte[MusicNameLen];
												
												// Each accepted packet is acknowledged with command
												// 0x07; a packet 0 without any name bytes gets no
												// ack.
												if(temp.length-3>10)
												{
													for(int i=11;i<temp.length-3&&i-11<Musicname.length;i++)
													{
														Musicname[i-11] = temp[i];
													}
													
													SPP_ACK(0x07,0x55,null);
													
													Log.i(MainService.tag, "歌曲列表包0:"+new String(myUtils.bytesToHexTextWithLength(Musicname,Musicname.length)));
												}
											}
										}
										else
										{
											// A continuation packet is used only after packet 0
											// allocated Musicname and only when its offset lies
											// inside it; bytes past the announced length are cut
											// off by the loop bound.
											if(Musicname!=null)
											{
												int MusicNameIndex = getIntInByteArray(temp,0x07);
												
												if(MusicNameIndex !=-1)
												{
													if(MusicNameIndex<Musicname.length)
													{
														if(temp.length-3>8)
														{
															for(int i=9;i<temp.length-3&&i+MusicNameIndex-9<Musicname.length;i++)
															{
																Musicname[i+MusicNameIndex-9] = temp[i];
															}
															
															SPP_ACK(0x07,0x55,null);
															
															Log.i(MainService.tag, "歌曲列表包"+(Index&0x0000007F)+":"+new String(myUtils.bytesToHexTextWithLength(Musicname,Musicname.length)));
														}
													}
												}
											}
										}
										
										// On the last packet the bytes are converted with
										// unicodeLE_To_utf_8 and stored behind a five-digit list
										// number, so list number 42 gives the prefix "00042"; a
										// missing number (-1) gives "00000".
										if((Index & 0x00000080)==0x80)
										{
											if(Musicname!=null)
											{
												byte[] mychinese = myUtils.unicodeLE_To_utf_8(Musicname,Musicname.length);
												String str = null;
												try 
												{
													str = new String(mychinese,0,mychinese.length,"UTF-8");
												} catch (UnsupportedEncodingException e1) {
													e1.printStackTrace();
												}
												
												byte[] number = new byte[5];
												if(playlistnum>=0&&playlistnum<65536)
						    					{
													number[0] = (byte) ((playlistnum%100000)/10000+0x30);
													number[1] = (byte) ((playlistnum%10000)/1000+0x30);
													number[2] = (byte) ((playlistnum%1000)/100+0x30);
													number[3] = (byte) ((playlistnum%100)/10+0x30);
													number[4] = (byte) ((playlistnum%10)+0x30);
						    					}
				    					       else
				    					       {
				    					    	    number[0] = 0x30;
													number[1] = 0x30;
													number[2] = 0x30;
													number[3] = 0x30;
													number[4] = 0x30;
				    					       }
												String m = new String(number);
												
												// Clearing Musicname means a stray continuation
												// packet cannot extend a finished name.
												Musicname = null;
												
												Musiclist.add(m+str);
												
												Log.i(MainService.tag, "播放列表+: "+Musiclist.size()+" "+m+"."+str);
												
												{
													Intent intentf = new Intent();
													
													intentf.setAction(MainService.SEND_BT_STATUS);
													
		
													intentf.putExtra("status_change_code", MainApplication.playlist_change);
												
													sendBroadcast(intentf);
												}
											}
										}
									}
									
									// Now-playing name, sent with the same packet scheme as a
									// playlist entry but acknowledged as 0x06; packet 0's [7..8]
									// is not read, and the finished text becomes the current title
									// instead of a list entry.
									if(AckCmd == 0x06 )
									{
										int Index = (getByteInByteArray(temp,0x06));
										
										if((Index & 0x0000007F)==0)
										{
											int MusicNameLen = getIntInByteArray(temp,0x09);
											
											if(MusicNameLen!=-1)
											{
												Musicname = new byte[MusicNameLen];
												
												if(temp.length-3>10)
												{
													for(int i=11;i<temp.length-3&&i-11<Musicname.length;i++)
													{
														Musicname[i-11] = temp[i];
													}
													
													SPP_ACK(0x06,0x55,null);
													
													Log.i(MainService.tag, "歌曲名称包0:"+new String(myUtils.bytesToHexTextWithLength(Musicname,Musicname.length)));
												}
											}
										}
										else
										{
											if(Musicname!=null)
											{
												int MusicNameIndex = getIntInByteArray(temp,0x07);
												
												if(MusicNameIndex !=-1)
												{
													if(MusicNameIndex<Musicname.length)
													{
														if(temp.length-3>8)
														{
															for(int i=9;i<temp.length-3&&i+MusicNameIndex-9<Musicname.length;i++)
															{
																Musicname[i+MusicNameIndex-9] = temp[i];
															}
															
															SPP_ACK(0x06,0x55,null);
															
															Log.i(MainService.tag, "歌曲名称包"+(Index&0x0000007F)+":"+new String(myUtils.bytesToHexTextWithLength(Musicname,Musicname.length)));
														}
													}
												}
											}
										}
										
										if((Index & 0x00000080)==0x80)
										{
											if(Musicname!=null)
											{
												byte[] mychinese = myUtils.unicodeLE_To_utf_8(Musicname,Musicname.length);
												String str = null;
												try 
												{
													str = new String(mychinese,0,mychinese.length,"UTF-8");
												} catch (UnsupportedEncodingException e1) {
													e1.printStackTrace();
												}
												
												((MainApplication)getApplication()).setCurTitle(str);
												{
													Intent intentf = new Intent();
													
													intentf.setAction(MainService.SEND_BT_STATUS);
													
		
													intentf.putExtra("status_change_code", MainApplication.music_title_change);
												
													sendBroadcast(intentf);
												}
												
												Log.i(MainService.tag, "当前播放歌曲:"+str);
												
												Musicname = null;
												return;
											}
										}
									}
								}
								else
								{
									return;
								}
								
							}
							else
							{
								// Notices pushed by the speaker carry their value in [4] and are
								// acknowledged before being applied: 0x05 mode, 0x0A play status,
								// 0x08 volume, 0x0C EQ, 0x0E play mode. 0x14 is only logged;
								// unknown commands get no ack.
								if(Cmd == 0x05)
								{
									SPP_ACK(0x05,0x55,null);
									SYS_MODE(getByteInByteArray(temp,0x04));
									return;
								}
								else if(Cmd == 0x0A)
								{
									SPP_ACK(0x0A,0x55,null);
									
									setSysPlayStatus(getByteInByteArray(temp,0x04));
									
									return;
								}
								else if(Cmd == 0x08)
								{
									SPP_ACK(0x08,0x55,null);
									
									setSysVolume(getByteInByteArray(temp,0x04));
									return;
								}
								else if(Cmd == 0x0c)
								{
									SPP_ACK(0x0C,0x55,null);
									
									setSysEQMode(getByteInByteArray(temp,0x04));
									
									return;
								}
								else if(Cmd == 0x0E)
								{
									SPP_ACK(0x0E,0x55,null);
									
									setSysPlayMode(getByteInByteArray(temp,0x04));
									return;
								}
								else if(Cmd == 0x14)
								{
									SPP_ACK(0x14,0x55,null);
									
									Log.i(MainService.tag, "Receive PlayList OK");
									return;
								}else if(Cmd == 0x15)
								{
									SPP_ACK(0x15,0x55,null);
									
									Log.i(MainService.tag, "TF Card Insert");
									
									// The collected list is emptied and marked not fully sent, so
									// the next transfer starts from nothing.
									Musiclist.clear();
									
									((MainApplication)getApplication()).setPlaylist_send_over(false);
									return;
								}
							}
						}
					}
				}
				
			}
		}
		
	}
	/**
	 * Sends the phone's local clock as command 0x18 with eight bytes: year modulo 100, year
	 * divided by 100, month 1 to 12, day, hour 0 to 23, minute, second and weekday. mHandler runs
	 * it one second after a "HELLO" greeting.
	 */
	private void sendDate()
	{
		Calendar rightNow = Calendar.getInstance();
		
		int year = rightNow.get(Calendar.YEAR);

		// Calendar months start at 0, hence the +1.
		int month = rightNow.get(Calendar.MONTH) + 1;
		
		int day = rightNow.get(Calendar.DAY_OF_MONTH);    
		
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		
	 	int minute = rightNow.get(Calendar.MINUTE);
	 
	 	int second = rightNow.get(Calendar.SECOND);
	 	
	 	// Calendar counts Sunday as 1, so subtracting 1 sends 0 for Sunday through 6 for Saturday.
	 	int week = rightNow.get(Calendar.DAY_OF_WEEK)-1;
	 	
		byte[] sendBuf=new byte[8];
		
		sendBuf[0] = (byte) ((year % 100)&0x000000ff);
		
		sendBuf[1] = (byte) ((year/100)&0x000000ff);
		
		sendBuf[2] = (byte) (month&0x000000ff);
		
		sendBuf[3] = (byte) (day&0x000000ff);
		
		sendBuf[4] = (byte) (hour&0x000000ff);
		
		sendBuf[5] = (byte) (minute&0x000000ff);
		
		sendBuf[6] = (byte) (second&0x000000ff);
		
		sendBuf[7] = (byte) (week&0x000000ff);

		SPP_CMD(0x18,sendBuf);
	}

	/**
	 * Handles one complete protocol-0 frame body, the bytes after the two-byte length. Bodies not
	 * starting with 0x75 or 0x6e are text commands matched on their first six bytes; 0x6e starts a
	 * checksummed name packet and 0x75 a name packet passed to uXXXX_To_string. Any state change
	 * ends in one SEND_BT_STATUS broadcast.
	 */
	private void ReceiveCmdPro(byte[] readBuf,int length)
	{
		if(length<1)
		{
			return;
		}
		String readMessage = null;

		// A complete frame arrived, so the partial-frame countdown is stopped.
		PacketDelay = 0;

		int status_send_code = -1;

		if(readBuf[0]!=0x75&&readBuf[0] != 0x6e)
		{
			try {
				readMessage = new String(readBuf,0,length,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			if(D)Log.e(MainService.tag, mConnectedDeviceName+":  "+readMessage);

			byte[] cmd_bytes;

			// Matching uses at most the first six bytes: equals needs all six, while contains also
			// finds a shorter key anywhere within them.
			if(length<6)
			{
				cmd_bytes = new byte[length];
			}
			else
			{
				cmd_bytes = new byte[6];
			}

			for(int i=0; i<cmd_bytes.length; i++)
			{
				cmd_bytes[i] = readBuf[i];
			}

			String cmd = new String(cmd_bytes);

			// The first matching test wins, so the order of these branches decides how a body is
			// read.
			if(cmd.equals("PY0000"))
			{
				((MainApplication)getApplication()).setPlay_status(false);

				status_send_code = MainApplication.playstatus_change;
			}
			else if(cmd.contains(MainService.REQ_BLUETOOTH_SYNC_CMD1))
			{
				// The reply is plain bytes in either format; one second later MESSAGE_SEND_TIME
				// makes sendDate send the clock as a binary frame.
				protocolVer = 1;
				sendMessageToBluetooth(MainService.SET_BLUETOOTH_SYNC_CMD);

				{
					Timer timer = new Timer();
				    TimerTask task = new TimerTask() 
					{
						@Override
						public void run() 
						{
							mHandler.sendEmptyMessage(MESSAGE_SEND_TIME);
						}
					};
				    
					timer.schedule(task, 1000);
				}

			}else if(cmd.contains(MainService.REQ_BLUETOOTH_SYNC_CMD))
			{
				protocolVer = 0;

				sendMessageToBluetooth(MainService.SET_BLUETOOTH_SYNC_CMD);
			}
			else if(cmd.equals("PY0001"))
			{
				((MainApplication)getApplication()).setPlay_status(true);

				status_send_code = MainApplication.playstatus_change;
			}
			else if(cmd.contains("VL00"))
			{
				
				// Bodies shorter than six bytes return here without any broadcast.
				if(length<6)
                	return;

				// Two hex digits give the volume: [5] is read as a digit value (65 and above as A
				// to F, otherwise 0 to 9) and [4] adds its low four bits times 16. "VL000C" gives
				// 12 and "VL0011" gives 17.
				int Volume = 0 ;
				if(readBuf[5] >= 65)
				{
					Volume = (byte) (readBuf[5] - 55);
				}
				else
				{
					Volume = (byte) (readBuf[5] - 48);
				}

				Volume = Volume + (readBuf[4]&0x0000000f)*16;

				((MainApplication)getApplication()).setCurVolume(Volume);
				status_send_code = MainApplication.volumestatus_change;
			}
			else if(cmd.contains("EQ000"))
			{
				
				if(length<6)
                	return;
				
				int curEq = 0;
				
				// Digits '0' to '5' in [5] select EQ 0 to 5; any other byte selects 0.
				if(readBuf[5] == 0x30)
				{
					curEq = 0;
				}
				else if(readBuf[5] == 0x31)
				{
					curEq = 1;
				}
				else if(readBuf[5] == 0x32)
				{
					curEq = 2;
				}
				else if(readBuf[5] == 0x33)
				{
					curEq = 3;
				}
				else if(readBuf[5] == 0x34)
				{
					curEq = 4;
				}
				else if(readBuf[5] == 0x35)
				{
					curEq = 5;
				}

				((MainApplication)getApplication()).setCurEq(curEq);

				status_send_code = MainApplication.eq_change;
			}
			else if(cmd.contains("MD000"))
			{
				if(length<6)
                	return;
				
				// Text mode digits differ from SYS_MODE's binary codes: '0' BT, '1' AUX, '2' TF,
				// and only TF schedules the five follow-up queries. The list is cleared and
				// modestatus_change sent for every MD000 body of at least six bytes, even one
				// whose digit sets no mode.
				if(readBuf[5] == 0x30)
				{
					((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_BT);
				}
				else if(readBuf[5] == 0x31)
				{
					((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_AUX);
				}
				else if(readBuf[5] == 0x32)
				{
					{
						Timer timer = new Timer();
						TimerTask task = new TimerTask()
						{
							@Override
							public void run()
							{
								mHandler.sendEmptyMessage(MESSAGE_GET_NOW_VOLUME);
							}
						};

						timer.schedule(task, 1200);
					}

					{
						Timer timer = new Timer();
						TimerTask task = new TimerTask()
						{
							@Override
							public void run()
							{
								mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_MODE);
							}
						};

						timer.schedule(task, 1500);
					}

					{
						Timer timer = new Timer();
						TimerTask task = new TimerTask()
						{
							@Override
							public void run()
							{
								mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_STATUS);
							}
						};

						timer.schedule(task, 1800);
					}
					{
						Timer timer = new Timer();
						TimerTask task = new TimerTask()
						{
							@Override
							public void run()
							{
								mHandler.sendEmptyMessage(MESSAGE_GET_EQ_STATUS);
							}
						};

						timer.schedule(task, 2500);
					}

					{
						Timer timer = new Timer();
						TimerTask task = new TimerTask()
						{
							@Override
							public void run()
							{
								mHandler.sendEmptyMessage(MESSAGE_GET_NOW_PLAY_NAME);
							}
						};

						timer.schedule(task, 2800);
					}
					((MainApplication)getApplication()).setCurMode(MainApplication.CUR_MODE_TF);
				}

				Musiclist.clear();
				
				status_send_code = MainApplication.modestatus_change;
			}
			else if(cmd.contains(MainService.GET_BLUETOOTH_PLAY_MODE_ALL))
			{
				((MainApplication)getApplication()).setCurPlayMode(MainApplication.CUR_PLAY_MODE_ALL);
				
				status_send_code = MainApplication.playmodestatus_change;
			}
			else if(cmd.contains(MainService.GET_BLUETOOTH_PLAY_MODE_ONE))
			{
				((MainApplication)getApplication()).setCurPlayMode(MainApplication.CUR_PLAY_MODE_ONE);
				
				status_send_code = MainApplication.playmodestatus_change;
			}
			else if(cmd.contains(MainService.GET_BLUETOOTH_PLAY_MODE_SHUFFLE))
			{
				((MainApplication)getApplication()).setCurPlayMode(MainApplication.CUR_PLAY_MODE_SHUFFLE);
				
				status_send_code = MainApplication.playmodestatus_change;
			}
			else if(cmd.contains(MainService.GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL))
			{
				((MainApplication)getApplication()).setCurPlayMode(MainApplication.CUR_PLAY_REPEAT_ALL);
				
				status_send_code = MainApplication.playmodestatus_change;
			}
			else if(cmd.contains("TC0001"))
			{
				// TC0001 starts a new list transfer: the list is emptied and the sent flag stays
				// false until LISTOK sets it.
				Musiclist.clear();
				
				((MainApplication)getApplication()).setPlaylist_send_over(false);
				
				status_send_code = MainApplication.playlist_change;

			}
			else if(cmd.contains("LISTOK"))
			{
				((MainApplication)getApplication()).setPlaylist_send_over(true);

				status_send_code = MainApplication.playlist_change;
			}
		}else
		{
			boolean receive_error = true;

			String str = null;

			// In a 0x6e packet, bytes 1 through length-3 are name data and the last two bytes hold
			// the checksum.
			if(readBuf[0] != 0x75)
			{
				if(length<3)
				{
                	return;
				}
				// The sum starts at 110, the value of the 0x6e lead byte, and adds the data as
				// big-endian 16-bit words, kept to 16 bits. Data 00 41 00 42 gives 110 + 0x41 +
				// 0x42 = 0xF1, so the packet 6E 00 41 00 42 00 F1 passes.
				int checksum = 110;

				int i = 1;

				int checknum = 0;

				{
					// An odd number of data bytes leaves i one past length-2, which counts as a
					// checksum error.
					while(i<length-2)
					{

						checknum = (readBuf[i]&0x000000ff) << 8;

						checknum = checknum | (readBuf[i+1]&0x000000ff);

						i = i+2;

						checksum = (checksum + checknum)&0x0000ffff;
					}

					// the last two bytes hold the checksum
					if(i==length-2)
					{
						checknum = readBuf[i]&0x000000ff;

						checknum = checknum<<8;

						checknum = checknum | (readBuf[i+1]&0x000000ff);

						if(checksum == checknum)
						{
							receive_error = false;
						}
						else
						{
							receive_error = true;
						}
					}
					else
					{
						receive_error = true;
					}
				}


				// The data is extracted and converted even when the checksum fails, but only a
				// good packet turns it into a string.
				byte [] codes = new byte[length-3];

				for(i=1;i<length-2;i++)
				{
					codes[i-1] = readBuf[i];
				}

				byte[] mychinese = myUtils.unicode_To_utf_8(codes,codes.length);

				if(receive_error == false)
				{
					// A good packet is answered with "ak0115" and a bad one with "ak0116", both
					// through the connected-link check of sendMessageToBluetooth.
					sendMessageToBluetooth("ak0115");

					try
					{
						str = new String(mychinese,0,mychinese.length,"UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					status_send_code = MainApplication.playlist_change;
				}
				else
				{
					sendMessageToBluetooth("ak0116");
				}
			}
			else
			{
				receive_error = false;
				byte[] mysource = new byte[length];
				for(int i=0 ; i<length; i++ )
					mysource[i]=readBuf[i];

				// 0x75 packets have no checksum; the whole body, lead byte included, goes to
				// uXXXX_To_string.
				str = myUtils.uXXXX_To_string(mysource);
			}

			if(receive_error == false)
			{
				// A string containing "NPLAY" becomes the current title with the first "NPLAY"
				// removed; any other string is appended to Musiclist, and only the 0x6e path
				// broadcasts playlist_change for it.
				if(str.contains("NPLAY"))
				{
					String nowplay = str.replaceFirst("NPLAY", "");

					if(D)Log.e(MainService.tag, "当前播放:"+nowplay);

					((MainApplication)getApplication()).setCurTitle(nowplay);

					status_send_code = MainApplication.music_title_change;
				}
				else
				{
					Musiclist.add(str);
				}
			}
		}

		// At most one broadcast per frame, carrying the last code set above.
		if(status_send_code != -1)
		{
			Intent intentf = new Intent();

			intentf.setAction(MainService.SEND_BT_STATUS);

			intentf.putExtra("status_change_code", status_send_code);

			sendBroadcast(intentf);
		}
	}
	
	/*
     * 蓝牙发送有效数据 
     */

	 private void sendMessageToBluetooth(String message)
	 {

	        // Sends a text command. Without a connected link it only shows a short toast. In
	        // protocol 0 the string's bytes go out as they are; in protocol 1 known strings become
	        // binary frames and unknown ones are dropped.
	        if( mChatService.getState() != BluetoothChatService.STATE_CONNECTED)
	        {
	            Toast.makeText(this, "未连接音箱", Toast.LENGTH_SHORT).show();
	            return;
	        }
	        
	        if (message.length() > 0)
	        {
	            if(protocolVer == 0)
	            { 
	            	// getBytes uses the platform's default charset.
	            	byte[] send = message.getBytes();
	            	
	            	mChatService.write(send);
	       	    }
	            else
	            {
	            	// The greeting reply stays plain text, so it is matched first and written raw.
	            	if(message.contains("ak0113"))
	            	{
	            		sendMessageToBluetooth(message.getBytes());
	            	}
	            	else if(message.contains("ak0006"))
	            	{
	            		// These are the protocol-0 strings SendCmdIndexToBT itself produces; in
	            		// protocol 1 SendCmdIndexToBT only builds frames and never calls back
	            		// here, so the mapping cannot loop. A string caught by an earlier contains
	            		// test never reaches a later one.
	            		SendCmdIndexToBT(BT_cmd_index.BT_NEXT);
	            	}
	            	else if(message.contains("ak0007"))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_PREV);
	            	}
	            	else if(message.contains("ak0005"))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_PLAY);
	            	}
	            	else if(message.contains("ak0084"))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_TURN_TO_LINEIN);
	            	}
	            	else if(message.contains("ak0081"))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_TURN_TO_BLUETOOTH);
	            	}
	            	else if(message.contains("ak0089"))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_TURN_TO_OFF);
	            	}
	            	else if(message.contains("ak0086"))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_TURN_TO_TF);
	            	}
	            	else if(message.contains("ak0083"))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_TURN_TO_REC);
	            	}
	            	else if(message.contains(MainService.GET_BLUETOOTH_EQ_STATUS_CMD))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_GET_EQSTATUS);
	            	}
	            	else if(message.contains(MainService.GET_BLUETOOTH_VOLUME_CMD))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_GET_VOLUMESTATUS);
	            	}
	            	else if(message.contains(MainService.GET_BLUETOOTH_PLAY_STATUS_CMD))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_GET_PLAYSTATUS);
	            	}
	            	else if(message.contains(MainService.GET_BLUETOOTH_PLAY_MODE_CMD))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_GET_PLAYMODE);
	            	}
	            	else if(message.contains(MainService.GET_BLUETOOTH_MODE_CMD))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_GET_SYS_MODE);
	            	}
	            	else if(message.contains("ak0108"))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_GET_PLAY_NAME);
	            	}
	            	else if(message.contains("ak0114"))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_GET_PLAYLIST);
	            	}
	            	else if(message.contains(MainService.GET_BLUETOOTH_PLAY_MODE_ALL))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_SET_PLAY_ALL);
	            		
	            	}
	            	else if(message.contains(MainService.GET_BLUETOOTH_PLAY_MODE_ONE))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_SET_PLAY_ONE);
	            		
	            	}
	            	else if(message.contains(MainService.GET_BLUETOOTH_PLAY_MODE_REPEAT_ALL))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_SET_PLAY_REPEATALL);
	            		
	            	}
	            	else if(message.contains(MainService.GET_BLUETOOTH_PLAY_MODE_SHUFFLE))
	            	{
	            		SendCmdIndexToBT(BT_cmd_index.BT_SET_PLAY_SHUFFLE);
	            		
	            	}
	            	else if(message.contains("SD"))
	            	{
	            		// Track selection: four hex digits at [2..5] form a 16-bit number sent
	            		// little-endian as command 0x11. "SD001F" gives 0x001F, which is 31, sent
	            		// as 1F 00. Strings shorter than six bytes send nothing.
	            		byte[] num = message.getBytes();
	            		
	            	    if(num.length >= 6)
	            	    {
	            	    	// A byte of 65 or more is taken as A to F and reduced by 55, otherwise
	            	    	// as 0 to 9 and reduced by 48; the &0x0f below keeps the low four bits
	            	    	// of each.
	            	    	if(num[2] >= 65)
	    					{
	            	    		num[2] = (byte) (num[2] - 55);
	    					}
	    					else
	    					{
	    						num[2] = (byte) (num[2] - 48);
	    					}
	    					
	            	    	if(num[3] >= 65)
	    					{
	            	    		num[3] = (byte) (num[3] - 55);
	    					}
	    					else
	    					{
	    						num[3] = (byte) (num[3] - 48);
	    					}
	    					
	            	    	if(num[4] >= 65)
	    					{
	            	    		num[4] = (byte) (num[4] - 55);
	    					}
	    					else
	    					{
	    						num[4] = (byte) (num[4] - 48);
	    					}
	    					
	            	    	if(num[5] >= 65)
	    					{
	            	    		num[5] = (byte) (num[5] - 55);
	    					}
	    					else
	    					{
	    						num[5] = (byte) (num[5] - 48);
	    					}
	    					
	    					int MusicNumber = 0;
	    					MusicNumber = MusicNumber | (num[2]&0x0f);
	    					
	    					MusicNumber = MusicNumber << 4;
	    					
	    					MusicNumber = MusicNumber | (num[3]&0x0f);
	    					
	    					MusicNumber = MusicNumber << 4;
	    					
	    					MusicNumber = MusicNumber | (num[4]&0x0f);
	    					
	    					MusicNumber = MusicNumber << 4;
	    				    
	    					MusicNumber = MusicNumber | (num[5]&0x0f);
	    					
	    					{
	    						Log.e(MainService.tag,"++++++++++++++++++++->:"+MusicNumber+":"+message);
	    						byte[] cmdData = new byte[2];
	    						cmdData[0] = (byte) (MusicNumber & 0x000000ff);
	    						cmdData[1] = (byte) ((MusicNumber >> 8) & 0x000000ff);
	    						SPP_CMD(0x11,cmdData);
	    					}
	            	    	
	            	    }
	            	}
	            	else if(message.contains("EQ"))
	            	{
	            		 // The EQ index in [5] is raised by 4 into the speaker's code and sent as
	            		 // command 0x0c, so "EQ0002" sends 0x06, which setSysEQMode maps back to
	            		 // 2.
	            		 byte[] num = message.getBytes();
	            		 int MusicNumber = num[5] - 0x30;
	            		 MusicNumber = MusicNumber + 4;
	            		 byte[] cmdData = new byte[1];
	            		 cmdData[0] = (byte) (MusicNumber & 0x000000ff);
	            		 
	            		 SPP_CMD(0x0c,cmdData);
	            	}
	            	else if(message.contains("VL"))
	            	{
	            		// Volume from two hex digits at [4..5], sent as one byte with command
	            		// 0x08, so "VL000C" sends 12. Strings shorter than six bytes send nothing.
	            		byte[] num = message.getBytes();
	            		
	            	    if(num.length >= 6)
	            	    {
	            	    	if(num[4] >= 65)
	    					{
	            	    		num[4] = (byte) (num[4] - 55);
	    					}
	    					else
	    					{
	    						num[4] = (byte) (num[4] - 48);
	    					}
	    					
	            	    	if(num[5] >= 65)
	    					{
	            	    		num[5] = (byte) (num[5] - 55);
	    					}
	    					else
	    					{
	    						num[5] = (byte) (num[5] - 48);
	    					}
	    					
	    					int MusicNumber = 0;
	    					MusicNumber = MusicNumber | (num[4]&0x0f);
	    					
	    					MusicNumber = MusicNumber << 4;
	
	    					MusicNumber = MusicNumber | (num[5]&0x0f);
	    					
	    					
	    					byte[] cmdData = new byte[1];
	    					cmdData[0] = (byte) (MusicNumber & 0x000000ff);
	    					
	    					SPP_CMD(0x08,cmdData);
	            	    }
	            	}
	            }            
	        }
	}
	 
	/**
	 * Turns an enum command into the current wire format. Protocol 1 uses command 0x12 for track
	 * moves and play, 0x05 for mode changes, 0x0e for play mode, and bare query commands with no
	 * payload; protocol 0 sends the matching ASCII string. Every case leaves through SPP_CMD or
	 * sendMessageToBluetooth, both of which need the link connected.
	 */
	private void SendCmdIndexToBT (BT_cmd_index cmd)
	{
	
		if(protocolVer == 1)
		{
			byte[] cmdData;
			
			switch (cmd)
			{
			case BT_NEXT:
				cmdData = new byte[1];
				cmdData[0] = 0x01;
				SPP_CMD(0x12, cmdData);
				break;
			case BT_PREV:
				cmdData = new byte[1];
				cmdData[0] = 0x00;
				SPP_CMD(0x12, cmdData);
				break;
			case BT_PLAY:
				cmdData = new byte[1];
				cmdData[0] = 0x02;
				SPP_CMD(0x12, cmdData);
				break;
			case BT_TURN_TO_LINEIN:
				cmdData = new byte[1];
				cmdData[0] = 0x02;
				SPP_CMD(0x05, cmdData);
				break;
			case BT_TURN_TO_BLUETOOTH:
				cmdData = new byte[1];
				cmdData[0] = 0x00;
				SPP_CMD(0x05, cmdData);
				break;
			case BT_TURN_TO_RADIO:
				cmdData = new byte[1];
				cmdData[0] = 0x01;
				SPP_CMD(0x05, cmdData);
				break;
			case BT_TURN_TO_TF:
				cmdData = new byte[1];
				cmdData[0] = 0x03;
				SPP_CMD(0x05, cmdData);
				break;
			case BT_TURN_TO_REC:
				cmdData = new byte[1];
				cmdData[0] = 0x05;
				SPP_CMD(0x05, cmdData);
				break;
			case BT_GET_EQSTATUS:
				SPP_CMD(0x0d, null);
				break;
			case BT_GET_VOLUMESTATUS:
				SPP_CMD(0x09, null);
				break;
			case BT_GET_PLAYSTATUS:
				SPP_CMD(0x0b, null);
				break;
			case BT_GET_PLAYMODE:
				SPP_CMD(0x0f, null);
				break;
			case BT_GET_SYS_MODE:
				SPP_CMD(0x13, null);
				break;
			case BT_GET_PLAY_NAME:
				SPP_CMD(0x06, null);
				break;
			case BT_GET_PLAYLIST:// 获取播放列表
				// The playlist request carries four fixed bytes; OR-ing 0x80 into 0x7f gives 0xFF,
				// so the payload is 01 00 FF FF.
				byte[] cmdData1 = new byte[4];
				cmdData1[0] = 0x01;
				cmdData1[1] = 0x00;
				cmdData1[2] = 0x7f;
				cmdData1[2] |= 0x80;
				cmdData1[3] = 0x7f;
				cmdData1[3] |= 0x80;
				SPP_CMD(0x07, cmdData1);
				break;
			case BT_SET_PLAY_ALL:
				cmdData = new byte[1];
				cmdData[0] = 0x04;
				SPP_CMD(0x0e, cmdData);
				break;
			case BT_SET_PLAY_ONE:
				cmdData = new byte[1];
				cmdData[0] = 0x05;
				SPP_CMD(0x0e, cmdData);
				break;
			case BT_SET_PLAY_REPEATALL:
				cmdData = new byte[1];
				cmdData[0] = 0x06;
				SPP_CMD(0x0e, cmdData);
				break;
			case BT_SET_PLAY_SHUFFLE:
				cmdData = new byte[1];
				cmdData[0] = 0x07;
				SPP_CMD(0x0e, cmdData);
				break;
			case BT_TURN_TO_OFF:
				cmdData = new byte[1];
				cmdData[0] = 0x09;
				SPP_CMD(0x05, cmdData);
				break;
			default:
				break;
			}
		}else
		{
			// These strings are the ones sendMessageToBluetooth translates back into frames when
			// protocolVer is 1.
			switch (cmd)
			{
			case BT_NEXT:
				sendMessageToBluetooth("ak0006");
				break;
			case BT_PREV:
				sendMessageToBluetooth("ak0007");
				break;
			case BT_PLAY:
				sendMessageToBluetooth("ak0005");
				break;
			case BT_TURN_TO_LINEIN:
				sendMessageToBluetooth("ak0084");
				break;
			case BT_TURN_TO_BLUETOOTH:
				sendMessageToBluetooth("ak0081");
				break;
			case BT_TURN_TO_RADIO:
				sendMessageToBluetooth("ak0082");
				break;
			case BT_TURN_TO_TF:
				sendMessageToBluetooth("ak0086");
				break;
			case BT_TURN_TO_REC:
				sendMessageToBluetooth("ak0083");
				break;
			case BT_GET_EQSTATUS:
				sendMessageToBluetooth("ak0121");
				break;
			case BT_GET_VOLUMESTATUS:
				sendMessageToBluetooth("ak0102");
				break;
			case BT_GET_PLAYSTATUS:
				sendMessageToBluetooth("ak0112");
				break;
			case BT_GET_PLAYMODE:
				sendMessageToBluetooth("ak0111");
				break;
			case BT_GET_SYS_MODE:
				sendMessageToBluetooth("ak0109");
				break;
			case BT_GET_PLAY_NAME:
				sendMessageToBluetooth("ak0108");
				break;
			case BT_GET_PLAYLIST:
				sendMessageToBluetooth("ak0114");
				break;
			case BT_SET_PLAY_ALL:
				sendMessageToBluetooth("XD0000");
				break;
			case BT_SET_PLAY_ONE:
				sendMessageToBluetooth("XD0001");
				break;
			case BT_SET_PLAY_REPEATALL:
				sendMessageToBluetooth("XD0002");
				break;
			case BT_SET_PLAY_SHUFFLE:
				sendMessageToBluetooth("XD0003");
				break;
			case BT_TURN_TO_OFF:
				sendMessageToBluetooth("ak0089");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes bytes as they are, after the same connected check and toast as the string form; empty
	 * arrays are skipped. With protocolVer 1 the bytes are also logged un-escaped, and ReceivePro
	 * returns null for anything that is not a whole frame, such as the raw greeting reply, so that
	 * log is skipped.
	 */
	private void sendMessageToBluetooth(byte[] send)
	{
		if( mChatService.getState() != BluetoothChatService.STATE_CONNECTED)
	    {
	        Toast.makeText(this, "未连接音箱", Toast.LENGTH_SHORT).show();
	        return;
	    }

	    // Check that there's actually something to send
	    if (send.length > 0)
	    {
	        // Get the message bytes and tell the BluetoothChatService to write
	    	mChatService.write(send);
	    	
	    	if(protocolVer == 1)
	    	{
	    		byte[] st = ReceivePro(send);
	    		if(st!=null)
	    		Log.i(MainService.tag,"发送数据包 ->去掉转义字符-->:\n"+new String(myUtils.bytesToHexTextWithLength(st,st.length)));
	    	}
	    }
	}
	// The Handler that gets information back from the BluetoothChatService
    /** 
     *  根据不同消息更新不同Ui并发送信息
     *  
     *  */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() 
	{
        // Runs on the thread that created the service, since a Handler built without a Looper
        // binds to the current one; link events, timer requests, parsing and writes therefore take
        // turns on that one thread and never overlap.
        @Override
        public void handleMessage(Message msg) 
        {
          switch (msg.what) 
          {
            case MainService.MESSAGE_STATE_CHANGE:
                if(D)Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                switch (msg.arg1) 
                {
		            case BluetoothChatService.STATE_CONNECTED:
		            	((MainApplication)getApplication()).setSppState(BluetoothChatService.STATE_CONNECTED);
		            	// On connect the packet counter restarts, and one second later
		            	// MESSAGE_GET_SPK_STATUS sends the mode query whose reply leads to the
		            	// follow-up queries in SYS_MODE or the MD000 handling.
		            	sppState = BluetoothChatService.STATE_CONNECTED;
						packetct = 0;
						{
							Timer timer = new Timer();
	
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
										mHandler.sendEmptyMessage(MESSAGE_GET_SPK_STATUS);
								}
							};
						    timer.schedule(task, 1000);
						}
		            	if(D)Log.e(MainService.tag, "已经连上SPP");
						break;
		            case BluetoothChatService.STATE_NONE:
		            case BluetoothChatService.STATE_LISTEN:
		            	// Losing the link returns to protocol 0, so the next connection uses text
		            	// commands until the speaker greets with "HELLO".
		            	protocolVer = 0;
		            	sppState = BluetoothChatService.STATE_NONE;
		            	((MainApplication)getApplication()).setSppState(BluetoothChatService.STATE_NONE);
		            	if(D)Log.e(MainService.tag, "已经断开SPP连接");
		            	break;
		            case BluetoothChatService.STATE_CONNECTING:
		            	sppState = BluetoothChatService.STATE_CONNECTING;
		            	((MainApplication)getApplication()).setSppState(BluetoothChatService.STATE_CONNECTING);
		            	if(D)Log.e(MainService.tag, "正在连接SPP...");
		            	break;
		            default:
		            	break;
                }
                break;
            case MESSAGE_WRITE:
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                if(D)Log.e(MainService.tag, "发送数据:  "+writeMessage);
                break;
            case MESSAGE_READ:
            	// arg1 is the number of valid bytes in msg.obj; only those are copied.
            	byte[] readrx = (byte[]) msg.obj;
            	int readByteLength = msg.arg1;

            	byte[] readBufk = new byte[readByteLength];
            	
            	int readindex;
                for(readindex=0;readindex<readByteLength;readindex++)
                {
                	readBufk[readindex] =  readrx[readindex];
                }
                
                // construct a string from the valid bytes in the buffer
            	if(readByteLength!=0)
            	{
            		// Starts the partial-frame countdown only when it is not already running, so a
            		// steady stream of reads that never completes a frame still expires.
            		if(PacketDelay==0)
            			PacketDelay = 4;
                	if(D)Log.e(MainService.tag, mConnectedDeviceName+":"+"原始包"+packetct+":长度"+readByteLength+": "+ new String(myUtils.bytesToHexTextWithLength(readBufk,readByteLength)));
                		
                	packetct++;
                
	                String readMessage = null;
	                try {
						readMessage = new String(readBufk,0,readByteLength,"UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
	                if(D)Log.e(MainService.tag, "转换为:  "+readMessage);
   
	                // protocolV1 handles each read by itself, while protocol 0 goes through the
	                // reassembly below.
	                if(protocolVer == 1)
	                {
	                	protocolV1(readBufk);
	                }
	                else
	                {
	                	// Protocol-0 frames are a big-endian two-byte length followed by that many
	                	// body bytes and may be split across reads or packed several to a read;
	                	// pending bytes from earlier reads go in front of the new ones.
	                	byte[] readBuf1;
	                	
	                	if(readbytelength == 0)//上一次没有包需要续接，就直接拷贝本包
	                	{
	                		if(readByteLength==0)
	                		{
	                			break;
	                		}
	                		
	                		readBuf1 = new byte[readByteLength];
	                		
	                   		for(readindex=0;readindex<readByteLength;readindex++)
	                		{
	                			readBuf1[readindex] =  readBufk[readindex];
	                		}
	                	}
	                	else
	                	{
	                		readBuf1 = new byte[readbytelength+readByteLength];//初始化上次续下来的包+本包
	                    	
	                    	for(readindex=0;readindex<readbytelength;readindex++)
	                    	{
	                    		readBuf1[readindex] =  readbytebuf[readindex];
	                    	}
	                    	
	                    	for(readindex=0;readindex<readByteLength;readindex++)
	                    	{
	                    		readBuf1[readbytelength+readindex] =  readBufk[readindex];
	                    	}
	                	}
	                	// Each pass takes one frame from the front: a bad length drops everything
	                	// buffered, too few bytes are stored for the next read, an exact fit is
	                	// processed, and a longer buffer is processed with the remainder going
	                	// round again. For example 00 04 41 42 43 44 00 05 45 yields the body 41
	                	// 42 43 44, then 00 05 45 is held with readbytelength 3 until more bytes
	                	// arrive.
	                	while(true)
	                	{
		                	int packetlength = 0;
		                	
		                	// Fewer than two bytes leave the length at 0, which counts as invalid,
		                	// so a single leftover byte is discarded.
		                	if(readBuf1.length>=2)
		                		packetlength = ((readBuf1[0]&0x000000ff)<<8)|((readBuf1[1]&0x000000ff));
		                	
		                	// Lengths below 3 or above the buffer size are treated as lost framing
		                	// and nothing is kept.
		                	if(packetlength<3||packetlength>readbytebuf.length)//判断包长是否合法
		                	{
		                		readbytelength = 0;
		                		break;
		                	}
		
		                	if(readBuf1.length<packetlength+2)//不够一包，则继续续
		                	{
		                		readbytelength = readBuf1.length;
		                		for(int j=0;j<readbytelength;j++)
		                			readbytebuf[j] = readBuf1[j];
		                		break;
		                	}
		                	else if(readBuf1.length==packetlength+2)//正好一包，直接处理本包数据
		                	{
		                		readbytelength = 0;
		                		
		                		byte[] readBuf = new byte[packetlength];
		                    	
		                		for(int j=0;j<readBuf.length;j++)
		                		{
		                			readBuf[j] = readBuf1[j+2];
		                		}
		                		
		                		ReceiveCmdPro(readBuf,readBuf.length);
		                		
		                		break;
		                	}
		                	else//多于一包，处理完本包，并把续下来的包继续拷贝，准备续接
		                	{
		                		byte[] readBuf = new byte[packetlength];
		                    	
		                		for(int j=0;j<readBuf.length;j++)
		                		{
		                			readBuf[j] = readBuf1[j+2];
		                		}
		                		
		                		readbytelength = readBuf1.length-(packetlength+2);
		                		
		                		// the rest may be longer than readbytebuf, so it waits in an array of its own
		                		byte[] rest = new byte[readbytelength];
		                		for(int j=0;j<readbytelength;j++)
		                		{
		                			rest[j] = readBuf1[j+(packetlength+2)];
		                		}
		                		
		                		ReceiveCmdPro(readBuf,readBuf.length);
		                		
		                		//处理完后，重拷贝待续接的数据
		                		readBuf1 = rest;
		                	}
	                	}
	                }
            	}

            	break;
            	
                
            // Each of these cases sends one query; the text forms become frames inside
            // sendMessageToBluetooth when protocolVer is 1.
            case MESSAGE_GET_SPK_STATUS:
            	{
            		sendMessageToBluetooth(GET_BLUETOOTH_MODE_CMD);
            	}
            	break;
            case MESSAGE_GET_NOW_VOLUME:
            	
            	sendMessageToBluetooth(MainService.GET_BLUETOOTH_VOLUME_CMD);
            	break;
            case MESSAGE_GET_NOW_PLAY_MODE:
				
            	sendMessageToBluetooth(MainService.GET_BLUETOOTH_PLAY_MODE_CMD);
				break;
            case MESSAGE_GET_NOW_PLAY_STATUS:
        		
            	sendMessageToBluetooth(MainService.GET_BLUETOOTH_PLAY_STATUS_CMD);
				break;
            case MESSAGE_GET_EQ_STATUS:
        		
            	sendMessageToBluetooth(MainService.GET_BLUETOOTH_EQ_STATUS_CMD);
				break;
				
            case MESSAGE_GET_NOW_PLAY_NAME:
            	sendMessageToBluetooth("ak0108");
            	break;
            // Frequency and station-list requests exist only as binary frames and go out through
            // SPP_CMD whatever protocolVer is.
            case MESSAGE_GET_NOW_PLAY_FREQ:

            	SPP_CMD(0x27,null);
            	break;
            case MESSAGE_GET_FREQ_LIST:

            	SPP_CMD(0x2B,null);
            	break;
            // The name is kept only for log lines and this toast.
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            // Connects to whatever device the last trigger stored in myDevice.
            case MESSAGE_WAIT_CON_SPP:
            	{
            		checkconnect(myDevice);
            	}
            	break;
            case MESSAGE_SEND_TIME:
            	{
            		sendDate();
            	}
            	break;
            }
        }
	};
	
	/**
	 * Creates a new chat service bound to mHandler; each call replaces the previous instance.
	 */
	private void setupChat() 
	{
        // Initialize the BluetoothChatService to perform bluetooth connections
		{
			mChatService = new BluetoothChatService(this, mHandler);
		}
    }
	
	/**
	 * Returning null means clients cannot bind; the service runs only when started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if(D)Log.e(MainService.tag, "onBind");
		return null;
	}

	/**
	 * Releases what onCreate acquired: both profile proxies, the receiver, the ticker and the chat
	 * service link.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adapter!=null)
		{
			adapter.closeProfileProxy(BluetoothProfile.HEADSET, Headsetproxy);
			adapter.closeProfileProxy(BluetoothProfile.A2DP, A2DPproxy);
		}
		this.unregisterReceiver(mReceiverMain);
		mHandler1.removeCallbacks(mRunnable);
		 // Stop the Bluetooth chat services
        if (mChatService != null) 
        	mChatService.stop();
		 
	}
	@Override
	public boolean onUnbind(Intent intent) {
		if(D)Log.e(MainService.tag, "onUnbind");
		
		return super.onUnbind(intent);
	}




}
