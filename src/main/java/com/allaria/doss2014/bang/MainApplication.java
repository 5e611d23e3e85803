/*
 * Holds process-wide player state that activities reach through getApplication(): current mode,
 * play mode, EQ, volume, radio frequency, status flags, title, the music and radio lists, and the
 * default Bluetooth adapter. onCreate fetches the adapter once and creates empty lists. After that
 * the state is only read and replaced through plain getters and setters, with no locking or
 * checks. It also starts and stops sleepService and keeps that intent so the stop call can name
 * it.
 */
package com.allaria.doss2014.bang;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class MainApplication extends Application {
	/**
	 * Codes 1 to 10 name which piece of state changed; nothing in this class reads them.
	 */
	public static final int music_title_change = 2;
	public static final int eq_change = 1;
	public static final int playlist_change = 3;
	public static final int playstatus_change = 4;
	public static final int volumestatus_change = 5;
	public static final int modestatus_change = 6;
	public static final int playmodestatus_change = 7;
	public static final int playfreq_change = 8;
	public static final int freqlist_change = 9;
	public static final int radio_search_change=10;

	/**
	 * Mode codes; curMode stays at CUR_MODE_NULL until a setter runs. The activities' SwitchMode
	 * acts only on the BT, TF and FM modes.
	 */
	public static final int CUR_MODE_AUX=2;
	public static final int CUR_MODE_BT=1;
	public static final int CUR_MODE_TF=3;
	public static final int CUR_MODE_FM=4;
	
	public static final int CUR_MODE_NULL=-1;
	
	/**
	 * Play-mode codes, stored in curPlayMode, which starts at CUR_PLAY_MODE_NULL.
	 */
	public static final int CUR_PLAY_MODE_ONE=2;
	public static final int CUR_PLAY_MODE_ALL=1;
	public static final int CUR_PLAY_MODE_SHUFFLE=3;
	public static final int CUR_PLAY_REPEAT_ALL=4;
	public static final int CUR_PLAY_MODE_NULL=-1;
	

	private int curPlayMode = CUR_PLAY_MODE_NULL;
	private int curMode = CUR_MODE_NULL;
	private int curEq = 0;
	private int curVolume = 0;
	private int sppState = 0;
	private int freq = 0;

	private boolean radio_search_status = false;
	private boolean Playlist_send_over = false;
	private boolean play_status = false;
	private boolean spp_status = false;
	private boolean headset_conn=false;
	/**
	 * Not null only between startSleepService and stopSleepService.
	 */
	private Intent mySleepService = null;
	public Intent getMySleepService() {
		return mySleepService;
	}
	private static String TAG ="DOSS_MainApplication";
	private static String tag = TAG;

	/**
	 * Static, so setD changes logging for every caller at once; isD reads the same value.
	 */
	private static boolean D = true;
	
	public static void setD(boolean d) {
		D = d;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (D)
			Log.e(tag, "onCreate");
		// Get local Bluetooth adapter
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mAdapter == null) {
			if (D)
				Log.w(TAG, "Device does not support Bluetooth");
		}
		// The lists are created here, so the getters return empty lists rather than null until a
		// setter replaces them.
		myMusiclist = new ArrayList<String>();
		myRadiolist = new ArrayList<String>();
	}
	
	public void startSleepService(Context context)
	{
		// A second call overwrites the stored intent; because both intents name the same service
		// class, stopSleepService still stops that service.
		mySleepService = new Intent(context, sleepService.class);
		startService(mySleepService);
	}
	
	public void stopSleepService()
	{
		// The null check makes a stop before any start, or a repeated stop, do nothing.
		if(mySleepService!=null)
		{
			stopService(mySleepService);
			mySleepService=null;
		}
	}

	/**
	 * Package-private and set in onCreate; the getter hands out this same list object, so changes
	 * made by callers show up for every reader.
	 */
	ArrayList<String> myMusiclist = null;

	public int getFreq() {
		return freq;
	}

	public void setFreq(int freq) {
		this.freq = freq;
	}

	public boolean isRadio_search_status() {
		return radio_search_status;
	}

	public void setRadio_search_status(boolean radio_search_status) {
		this.radio_search_status = radio_search_status;
	}

	public int getCurMode() {
		return curMode;
	}

	public void setCurMode(int curMode) {
		this.curMode = curMode;
	}

	public int getCurEq() {
		return curEq;
	}

	public void setCurEq(int curEq) {
		this.curEq = curEq;
	}

	public int getCurVolume() {
		return curVolume;
	}

	public void setCurVolume(int curVolume) {
		this.curVolume = curVolume;
	}

	public ArrayList<String> getMyMusiclist() {
		return myMusiclist;
	}

	public void setMyMusiclist(ArrayList<String> myMusiclist) {
		this.myMusiclist = myMusiclist;
	}

	/**
	 * Returns the shared list itself, as the music-list getter does.
	 */
	public ArrayList<String> getMyRadiolist() {
		return myRadiolist;
	}

	public void setMyRadiolist(ArrayList<String> myRadiolist) {
		this.myRadiolist = myRadiolist;
	}

	ArrayList<String> myRadiolist = null;

	public boolean isPlaylist_send_over() {
		return Playlist_send_over;
	}

	public void setPlaylist_send_over(boolean playlist_send_over) {
		Playlist_send_over = playlist_send_over;
	}

	public boolean isD() {
		return D;
	}

	public int getCurPlayMode() {
		return curPlayMode;
	}

	public void setCurPlayMode(int curPlayMode) {
		this.curPlayMode = curPlayMode;
	}

	public boolean isPlay_status() {
		return play_status;
	}

	public void setPlay_status(boolean play_status) {
		this.play_status = play_status;
	}
	
	public int getSppState() {
		return sppState;
	}

	public void setSppState(int sppState) {
		this.sppState = sppState;
	}
	
	/**
	 * Null on devices without Bluetooth, which the activities check before using it.
	 */
	private BluetoothAdapter mAdapter=null;

	public BluetoothAdapter getmAdapter() {
		return mAdapter;
	}

	public void setmAdapter(BluetoothAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	public boolean isSpp_status() {
		return spp_status;
	}

	public void setSpp_status(boolean spp_status) {
		this.spp_status = spp_status;
	}

	public boolean isHeadset_conn() {
		return headset_conn;
	}

	public void setHeadset_conn(boolean headset_conn) {
		this.headset_conn = headset_conn;
	}

	/**
	 * Starts as a non-null string, so it can be read before any title is set.
	 */
	private String curTitle="";
	public String getCurTitle() {
		return curTitle;
	}
	
	public void setCurTitle(String curTitle) {
		this.curTitle = curTitle;
	}

}
