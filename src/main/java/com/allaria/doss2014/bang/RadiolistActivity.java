/*
 * Shows the radio stations held in the application's station buffer and lets the user tune one,
 * ask the device for the list again, or delete stations in edit mode. Device commands go out as
 * "com.example.android.BluetoothChat" broadcasts that carry an int "cmd" and optional "cmdData"
 * bytes. A freqlist_change status broadcast makes updateList rebuild the screen from the buffer.
 * updateList fills curRadioList and list from curBufRadioList in the same order, so a row position
 * indexes all three lists alike.
 */
package com.allaria.doss2014.bang;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class RadiolistActivity extends Activity {
	private static String TAG = "DOSS_play_listActivity";
    private static String tag = TAG;
    private boolean D = true;
    
    private TextView title;
    private Button getplaylist;

   	LinearLayout myLayout;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    private Button play_setting_back_button;
    private Button edit_button;
    /**
     * Indexed by the "play_background" preference; -1 or an index past the end keeps the layout's
     * own background.
     */
    private int[] image = {R.drawable.background_image_1, R.drawable.background_image_2, R.drawable.background_image_3, R.drawable.background_image_4, R.drawable.background_image_5, R.drawable.background_image_6};
	private ListView myListView;
	
	/**
	 * List returned by the application; this screen clears it and removes entries from it
	 * directly. Each entry is a 4-character prefix followed by the frequency digits.
	 */
	ArrayList<String> curBufRadioList = null;
	/**
	 * Digit part of each buffer entry, e.g. "0935", at the same index as its row in list.
	 */
	ArrayList<String> curRadioList = null;
    private ArrayAdapter<String> mMusicArrayAdapter = null;//all list
    private ArrayAdapter<String> mMusicArrayAdapterSelect = null;//multichoice
    /**
     * One map per row: "content" is the display frequency and "flag" is reset to "false".
     */
    private ArrayList<HashMap<String, String>> list = null;
    private MyRadioAdapter mAdapter = null;
    
    /**
     * True while in edit mode, where rows show delete buttons and tapping a row does nothing.
     */
    private boolean isDelete = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.radioplaylist);
        title = (TextView) findViewById(R.id.title);
		title.setText("电台");
		curBufRadioList = ((MainApplication)getApplication()).getMyRadiolist();
		
		myLayout = (LinearLayout) findViewById(R.id.play_list_layout);
		
        preferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
        int background_index = preferences.getInt("play_background", -1);      
        if(background_index != -1 && background_index < image.length) {
        	myLayout.setBackgroundResource(image[background_index]);
        }
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.allaria.doss2014.send_status");
		// The receiver is registered here and unregistered in onDestroy, so the two must stay
		// paired.
		registerReceiver(mReceiverMain, intentFilter);
        
		curRadioList  = new ArrayList<String> ();
        mMusicArrayAdapterSelect = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
        mMusicArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list = new ArrayList<HashMap<String, String>>();
        // Runs before mAdapter exists, so its notify step is skipped; the adapter then wraps this
        // same list object and sees later rebuilds.
        updateList();
        mAdapter = new MyRadioAdapter(list, RadiolistActivity.this);
        
        myListView = (ListView) findViewById(R.id.playlist);

        myListView.setAdapter(mAdapter);
            
        myListView.setOnItemClickListener(itemClick);
        setResult(Activity.RESULT_CANCELED);
        
        getplaylist = (Button) findViewById(R.id.getplaylist);
        
        getplaylist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
	        	// Ignored in edit mode, or when the application's isPlaylist_send_over flag is
	        	// true.
	        	if (isDelete || ((MainApplication)getApplication()).isPlaylist_send_over()) {
	        		return;
	        	}
				// request the station list from the device
				sendBroadcast(43, null);
				// Clearing the buffer leaves the rows on screen unchanged until a freqlist_change
				// broadcast makes updateList run.
				if(null != curBufRadioList){ 
					curBufRadioList.clear();
				}
			}
        });
        play_setting_back_button = (Button) findViewById(R.id.play_list_back_button);
        play_setting_back_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
        });
        
        edit_button = (Button) findViewById(R.id.edit_button);
        edit_button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if (isDelete) {
        			isDelete = false;
        			getplaylist.setVisibility(View.VISIBLE);
        			edit_button.setText("编辑");
        		}
        		else {
        			isDelete = true;
        			getplaylist.setVisibility(View.GONE);
        			edit_button.setText("取消");
        			// On entering edit mode every row's flag goes back to "false".
        			for (int i = 0; i < list.size(); i++) {
        				HashMap<String, String> map = list.get(i);
        				map.put("flag", "false");
        			}
        		}
        		// Redraws rows so getView shows or hides the delete buttons for the new mode.
        		mAdapter.notifyDataSetChanged();
        	}
        });
         
        
	}
    /**
     * Rebuilds both adapters, curRadioList and list from curBufRadioList, then redraws if the
     * adapter exists.
     */
    private void updateList(){
        mMusicArrayAdapter.clear();
        mMusicArrayAdapterSelect.clear();
        curRadioList.clear();
		list.clear();
		byte[] freq = null;
		byte[] str;
		if(!curBufRadioList.isEmpty()){
			for(int i=0;i < curBufRadioList.size();i++){		
				// digits after the 4-char prefix, shown as MHz with one decimal, leading zero dropped
				str = curBufRadioList.get(i).substring(4).getBytes();
				// Only the first four digits are used, so an entry shorter than 8 characters
				// throws. Example: "0935" gives bytes '0','9','3','5' and is shown as "93.5",
				// while "1017" is shown as "101.7".
				if (str[0] == '0') {
					freq = new byte[]{str[1], str[2], '.', str[3]};
				}
				else {
					freq = new byte[]{str[0], str[1], str[2], '.', str[3]};
				}
				mMusicArrayAdapter.add(new String(freq));
				mMusicArrayAdapterSelect.add(new String(freq));
				// Keeps the raw digits, not the dotted text, because the click handlers parse them
				// as an int.
				curRadioList.add(curBufRadioList.get(i).substring(4));
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("content", new String(freq));
				map.put("flag", "false");
				list.add(map);	
			}
		} 
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}		
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	if (D) Log.e(tag, "onDestroy");
    	unregisterReceiver(mReceiverMain);
    } 
	
    private final BroadcastReceiver mReceiverMain = new BroadcastReceiver() {

      	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if("com.allaria.doss2014.send_status".equals(action)) {
    			// A missing code gives -1, which falls to default and changes nothing.
    			int cmd_code = intent.getIntExtra("status_change_code", -1);
    			switch (cmd_code) {
    			case MainApplication.freqlist_change:

    				// freqlist_change means the shared station buffer has changed; the screen is rebuilt
    				// from it.
    				updateList();
    				break;
    			default:
    				break;			
    			}
    		}
    	}
    };
    
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if (!isDelete) {
				// Example: "0935" parses to 935, so freqhi is 9 and freqlo is 35. cmdData is {35,
				// 9}, low part first, and the application frequency is set to 9350.
				String str = curRadioList.get(position);
				int freq = Integer.valueOf(str);
				System.out.println("freq:" + freq);
				int freqhi = freq / 100;
				int freqlo = freq % 100;
				byte[] cmdData = new byte[] { (byte) (freqlo & 0xff), (byte) (freqhi & 0xff) };
				// select this station on the device
				sendBroadcast(40, cmdData);
				((MainApplication)getApplication()).setFreq(freq * 10);
				Intent intentf = new Intent();
				intentf.setAction("com.allaria.doss2014.send_status");
				// Tells other send_status listeners that the playing frequency changed; this
				// screen's own receiver ignores that code.
				intentf.putExtra("status_change_code", MainApplication.playfreq_change);
				RadiolistActivity.this.sendBroadcast(intentf);
				RadiolistActivity.this.finish(); 
			}
		}
    };
	 
    /**
     * Wraps a command code and optional payload in a broadcast; the "cmdData" extra is added only
     * when bytes are given.
     */
    private void sendBroadcast(int cmd, byte[] cmdData) {
		Intent intent = new Intent();
		intent.setAction("com.example.android.BluetoothChat");
		intent.putExtra("cmd", cmd);
		if(null != cmdData) {
			intent.putExtra("cmdData", cmdData);
		}
		sendBroadcast(intent);
	}
    
    private class ViewHolder {
    	TextView tv;
    	Button bt;
    }
    
    /**
     * Holds the activity's list object itself, so rebuilding that list and calling
     * notifyDataSetChanged refreshes the rows.
     */
    private class MyRadioAdapter extends BaseAdapter {

    	private LayoutInflater inflater = null;
    	private ArrayList<HashMap<String, String>> list;
    	
    	public MyRadioAdapter(ArrayList<HashMap<String, String>> list, Context ctx) {
    		this.list = list;
    		inflater = LayoutInflater.from(ctx);
    	}
		@Override
		public int getCount() {
			return (list != null && list.size() > 0) ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses a recycled row when one is given and inflates a new one only when none is.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.radiolistviewitem, null);
				holder.tv = (TextView) convertView.findViewById(R.id.item_tv);
				holder.bt = (Button) convertView.findViewById(R.id.item_bt);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv.setText(list.get(position).get("content").toString() + " MHz");
			// the button id carries the row position for the delete handler
			holder.bt.setId(position);
			if (isDelete) {
				holder.bt.setVisibility(View.VISIBLE);
				// The listener is set only in edit mode; outside edit mode the button is invisible
				// and cannot be clicked.
				holder.bt.setOnClickListener(clickListener);
			}
			else {
				holder.bt.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int position = v.getId();
				String str = curRadioList.get(position);
				int freq = Integer.valueOf(str);
				System.out.println("freq:" + freq);
				int freqhi = freq / 100;
				int freqlo = freq % 100;
				// Same split as tuning, with a leading 0 byte. Example: 1017 gives {0, 17, 10}.
				byte[] cmdData = new byte[] {0, (byte) (freqlo & 0xff), (byte) (freqhi & 0xff) };
				// delete this station on the device
				RadiolistActivity.this.sendBroadcast(44, cmdData);
				// The buffer position matches the tapped row because updateList builds the rows in
				// buffer order. The size check skips removal if the buffer has already been
				// cleared or shortened.
				if (curBufRadioList != null && curBufRadioList.size() > position) {
					curBufRadioList.remove(position);
					updateList();
				}
			}
		};
    	
    }

}
