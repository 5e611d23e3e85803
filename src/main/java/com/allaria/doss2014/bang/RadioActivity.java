/*
 * Runs the FM radio screen: taps, drags, dialogs and volume keys on a RadioMainView become command
 * broadcasts with the com.example.android.BluetoothChat action, and status broadcasts redraw the
 * screen from MainApplication. Numbered commands go through the private sendBroadcast(int, byte[])
 * as a "cmd" extra with optional "cmdData" bytes, while text commands go as a "sendcmd" string.
 * Frequencies are held in hundredths of a MHz (8750 is 87.5 MHz) and sent as two bytes: the value
 * in tenths of a MHz split by 100, low part first. onCreate registers mReceiverMain and onDestroy
 * unregisters it. isSend and curTime are shared by the key handler and that receiver to pace
 * volume steps.
 */
package com.allaria.doss2014.bang;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaria.doss2014.bang.WheelView.NumericWheelAdapter;
import com.allaria.doss2014.bang.WheelView.OnWheelChangedListener;
import com.allaria.doss2014.bang.WheelView.WheelAdapter;
import com.allaria.doss2014.bang.WheelView.WheelView;
import com.allaria.doss2014.bang.myutils.MyUtils;
import com.allaria.doss2014.bang.myutils.RadioMainView;

import java.util.ArrayList;

public class RadioActivity extends Activity implements View.OnClickListener {
private static String TAG="DOSS_MainActivity";
private static String tag	= TAG;
/**
 * Switches the lifecycle log calls on.
 */
private boolean D = true;
private RadioMainView radio_view=null;
private Button radio_main_back_button=null;
private Button radio_main_playlist_button=null;
/**
 * Last volume read from MainApplication; setVolumeBar shows -1 as 0.
 */
private int curVolume=-1;
private MyUtils myUtils=new MyUtils();
/**
 * Spinner shown while a station search runs; null when none is showing, so the receiver and
 * onDestroy can tell whether to dismiss it.
 */
private ProgressDialog	searchDialog=null;
/**
 * Cleared after each volume-key step and set again when the device reports a volume change; while
 * it is cleared, onKeyDown acts only once 500 ms have passed since curTime.
 */
private boolean isSend=true;
/**
 * Event time of the last volume-key step that was sent.
 */
private long curTime=0;
private Activity myActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	if(D){Log.e( tag , "onCreate" );}
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
       
        setContentView(R.layout.radio_main);
        // Stays the result unless a mode change closes the screen, which replaces it with
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        myActivity=this;
		radio_view = (RadioMainView) this.findViewById(R.id.radio_view);		
		radio_view.setOnMyClickListener(new RadioMainView.OnMyClickListener() {
			@Override
			public void onClickListener(int whichKey) {
				String cmd = null;
				// 0 and 2 send fixed text commands, 1 asks to save the current frequency, 3 and 4
				// send command 0x2a with one byte, and 5 opens a wheel dialog to pick a frequency;
				// other values send nothing.
				switch(whichKey){
				case 0:
					cmd="ak0007";
					break;
				case 1:
					// getFreq is in hundredths of a MHz, so 8750 becomes 875 here and is shown as
					// 87.5MHz.
					int freq2=radio_view.getFreq()/10;
					TextView myText = new TextView(RadioActivity.this);
					myText.setTextSize(38);
					myText.setText("   "+freq2/10+"."+freq2%10+"MHz");
			        new AlertDialog.Builder(RadioActivity.this)
			                .setTitle("保存当前频率？")
			                .setView(myText)
			                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			            			// Saving sends 0x2c with a leading 0x01 byte, then the low and
			            			// high parts: 875 gives freqlo 75 and freqhi 8.
			            			int freq=radio_view.getFreq()/10;
			            			int freqhi = freq / 100;
			            			int freqlo = freq % 100;
			            			byte[] cmdData = new byte[3];
			            			cmdData[0] = 0x01;
			            			cmdData[1] = (byte) (freqlo & 0x0ff);
			            			cmdData[2] = (byte) (freqhi & 0x0ff);
			     					// Clearing the cached station list afterwards makes the
			     					// playlist button request it again with 0x2b.
			     					sendBroadcast(0x2c, cmdData);
			            			((MainApplication)getApplication()).getMyRadiolist().clear();
			                    }
			                })
			                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			       
			                    }
			                })
			                .create()
			                .show();	
					break;
				case 2:
					 cmd="ak0006";
					break;
				case 3:
				case 4:
        			// Key 3 sends 0x02 and key 4 sends 0x01.
        			byte[] cmdData = new byte[1];	            		
            		cmdData[0]=0x02;
	            	if(whichKey==4){
	            		cmdData[0]=0x01;
	            	}
					sendBroadcast(0x2a, cmdData);
					break;
				case 5:
					LinearLayout myview = (LinearLayout) getLayoutInflater().inflate(R.layout.enter_freq, null);
					// The low wheel's range depends on the high one: 87 MHz allows only .5 to .9
					// and 108 MHz only .0, which keeps the choice within 87.5..108.0.
					WheelAdapter num0_9 = new NumericWheelAdapter(0, 9);
					WheelAdapter num5_9 = new NumericWheelAdapter(5, 9);
					WheelAdapter num0_0 = new NumericWheelAdapter(0, 0);
					final WheelView freq_hi = (WheelView) myview.findViewById(R.id.freq_hi);
					final WheelView freq_lo = (WheelView) myview.findViewById(R.id.freq_lo);
					OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
						
						@Override
						public void onChanged(WheelView wheel, int oldValue, int newValue) {
							// Only a change on the high wheel swaps the low wheel's adapter; index
							// 0 is 87 MHz and index 21 is 108 MHz.
							if(!wheel.equals(freq_lo)){ 			
								if(newValue==0){
									freq_lo.setAdapter(num5_9);
									freq_lo.setCyclic(false);
									freq_lo.setCurrentItem(0);
								}else if(newValue==21){
									freq_lo.setAdapter(num0_0);
									freq_lo.setCyclic(false);
									freq_lo.setCurrentItem(0);
								}else{
									freq_lo.setAdapter(num0_9);
									freq_lo.setCyclic(true);
								}
            				}
						}
					};
					// The item index is the MHz value minus 87.
					freq_hi.setAdapter(new NumericWheelAdapter(87,108 ));
					freq_hi.setCyclic(true);
					freq_hi.setCurrentItem(1);
					freq_hi.setLabel(".");
					freq_hi.TEXT_SIZE = 45;
					freq_hi.addChangingListener(wheelListener);
					
					freq_lo.setAdapter(num0_9);
					freq_lo.setCyclic(true);
					freq_lo.setLabel(" MHz");
					freq_lo.setCurrentItem(2);
					freq_lo.TEXT_SIZE = 45;
					freq_lo.addChangingListener(wheelListener);
					
					// Places the wheels on the current frequency: 8830 becomes 883, so the high
					// wheel goes to index 1 (88) and the low wheel to 3. At 87.x the low index is
					// shifted down by 5 to fit the 5..9 adapter.
					int freq=(radio_view.getFreq()/10);
					int setfreq=freq/10-87;
					int setfreqlo=freq%10;
					freq_hi.setCurrentItem(setfreq);
					if(setfreq==0){
						freq_lo.setAdapter(num5_9);
						freq_lo.setCyclic(false);
						setfreqlo=setfreqlo-5;
						freq_lo.setCurrentItem(setfreqlo);
					}else if(setfreq==21){
						freq_lo.setAdapter(num0_0);
						freq_lo.setCyclic(false);
						freq_lo.setCurrentItem(0);
					}else{
						freq_lo.setAdapter(num0_9);
						freq_lo.setCyclic(true);
						freq_lo.setCurrentItem(setfreqlo);
					}
					
           			AlertDialog.Builder dialog = new AlertDialog.Builder(RadioActivity.this);
        			dialog.setTitle("请选择收音频率");
        			dialog.setView(myview);
        			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							
							int freqhi_index = freq_hi.getCurrentItem();
							int freqlo_index = freq_lo.getCurrentItem();
							// Undoes the shift by 5 used when the high wheel sits at 87 MHz; index
							// 0 with low index 2 gives 875.
							if(freqhi_index==0){
								freqlo_index=freqlo_index+5;
							}
							int freq=(freqhi_index+87)*10+freqlo_index;
							System.out.println("freq = " +freq);
							int freqhi = freq / 100;
							int freqlo = freq % 100;
							byte[] cmdData = new byte[2];
							cmdData[0] = (byte) (freqlo & 0x0ff);
							cmdData[1] = (byte) (freqhi & 0x0ff);
			        		// Same two-byte form as the drag handler: 883 sends 83 then 8, and
			        		// MainApplication then stores 8830.
			        		sendBroadcast(0x28, cmdData);
							((MainApplication)getApplication()).setFreq(freq*10);
							// playfreq_change makes each listener, including this activity's
							// receiver, reload the frequency from the application.
						    Intent intentf = new Intent(); 
						    intentf.setAction("com.allaria.doss2014.send_status"); 
						    intentf.putExtra("status_change_code", MainApplication.playfreq_change); 
						    sendBroadcast(intentf); 
						}
        			});
        			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
        			});
        			dialog.create();
        			dialog.show();
        			break;
				}
				
                // Only keys 0 and 2 set a text command; the other keys have already sent their
                // command or opened a dialog.
                if(cmd!=null){
                    Intent intent = new Intent(); 
                    intent.setAction("com.example.android.BluetoothChat"); 
                    intent.putExtra("sendcmd", cmd); 
                    sendBroadcast(intent);
                }

			}
		});
    	
		// The frequency at touch start is kept, so a drag that ends on the same value sends
		// nothing.
		radio_view.setOnRadioBarChangeListener(new RadioMainView.OnRadioBarChangeListener(){   
		     int freq;
			@Override  
		    public void onProgressChanged(int progress, boolean fromUser) {   
		   
		    }   
		       
		     @Override  
		    public void onStartTrackingTouch() {   
		         freq=radio_view.getFreq();
		    }   
		       
		     @Override  
		     public void onStopTrackingTouch() {   
		    	if(freq!=radio_view.getFreq()){
		        	freq=radio_view.getFreq();
		        	// Converts to tenths of a MHz before the split, so 10800 sends 80 then 10 with
		        	// command 0x28.
		        	freq=freq/10;

					int freqhi = freq / 100;
					int freqlo = freq % 100;
					byte[] cmdData = new byte[2];
					cmdData[0] = (byte) (freqlo & 0x0ff);
					cmdData[1] = (byte) (freqhi & 0x0ff);
	        		sendBroadcast(0x28, cmdData);
		    	}
		     }  
		});
		radio_view.setOnMySeekBarChangeListener(new RadioMainView.OnMySeekBarChangeListener() {  
		    public void onProgressChanged(RadioMainView seekBar,  
		            int progress, boolean fromUser) {  
		    }
		  
		    public void onStartTrackingTouch(RadioMainView seekBar) {  
		    }  
		  
		    public void onStopTrackingTouch(RadioMainView seekBar) {  
		        // The progress is cast to one byte, so values above 127 turn negative before
		        // bytesToHexText converts them.
		        byte m = (byte) seekBar.getProgress();
		        byte[] bytes = {m};  
		        byte[] bytes1 = myUtils.bytesToHexText(bytes);  
		        String str1 = new String(bytes1);  
		        Intent intent = new Intent(); 
		        intent.setAction("com.example.android.BluetoothChat"); 
		        // The hex text follows the fixed VL00 prefix, as SendVolume does for key-driven
		        // changes.
		        intent.putExtra("sendcmd", "VL00"+str1); 
		        sendBroadcast(intent);
		    }		  
		});
		radio_main_back_button = (Button) this.findViewById(R.id.radio_main_back_button);
		radio_main_back_button.setOnClickListener(this);
		radio_main_playlist_button = (Button) this.findViewById(R.id.radio_main_playlist_button);
		radio_main_playlist_button.setOnClickListener(this);
		// Shows the volume MainApplication last stored before any status arrives.
		setVolumeBar();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.allaria.doss2014.send_status");
		// mReceiverMain gets status changes only from here on.
		registerReceiver(mReceiverMain, intentFilter);
		// Only a value within 87.5..108.0 MHz (8750..10800, as MainApplication holds it) is shown;
		// anything else, including an unset value, asks the device for its frequency with 0x27.
		int freq=((MainApplication)getApplication()).getFreq();
		if(freq>=8750&&freq<=10800){
			
			radio_view.setFreq(((MainApplication)getApplication()).getFreq());
		}else{			
			sendBroadcast(0x27,null);
		}
    }
    
       
    /**
     * Sends the bar's current progress as a VL00 text command, with the same one-byte cast and hex
     * step as the drag handler, so values over 127 also turn negative.
     */
    private void SendVolume(){
        byte m = (byte) radio_view.getProgress();
        byte[] bytes = {m};  
        byte[] bytes1 = myUtils.bytesToHexText(bytes);  
        String str1 = new String(bytes1);  
        Intent intent = new Intent(); 
        intent.setAction("com.example.android.BluetoothChat"); 
        intent.putExtra("sendcmd", "VL00"+str1); 
        sendBroadcast(intent);
    }
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
    	boolean isKey =  true;
    	// Each volume key moves the bar by a fifteenth of its maximum, kept within 0..max: with
    	// max 30, progress 5 goes to 3 on volume down. A step runs only if isSend is set or more
    	// than 500 ms have passed since the last one.
    	final long eventTime = event.getEventTime();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if(eventTime-curTime>500||isSend){
        	curTime=eventTime;
            float m = radio_view.getProgress();  
        	float max = radio_view.getMax();
        	m=(float) (m- max/15.0);
            if(m<0){
            m=0;
            }
            radio_view.setProgress(Math.round(m));
        	SendVolume();
            // isSend stays false until mReceiverMain hears volumestatus_change, so until then
            // repeated presses are paced by the 500 ms gap.
            isSend=false;
            }
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if(eventTime-curTime>500||isSend){
        	curTime=eventTime;
        	float m = radio_view.getProgress();
        	float max = radio_view.getMax();
        	m=(float) (m+max/15.0);
            if(m>max){
            	m=max;
            }
            radio_view.setProgress(Math.round(m));
        	SendVolume();
            isSend=false;
            }
        } else {
			// Other keys keep their default handling; volume keys return true so the event counts
			// as handled, even when a step is skipped.
			isKey = super.onKeyDown(keyCode, event);
		}
        
        
        return isKey;
   }  
    /**
     * Sends a numbered command; cmdData is left out of the intent when null, as for 0x27 and 0x2b,
     * which carry no bytes.
     */
    private void sendBroadcast(int cmd, byte[] cmdData){
	    Intent intent = new Intent(); 
	    intent.setAction("com.example.android.BluetoothChat"); 
	    intent.putExtra("cmd",cmd); 
	    if(cmdData!=null){
	    	intent.putExtra("cmdData",cmdData);
	    }
	    sendBroadcast(intent);
    }

    
    @Override  
    protected void onDestroy() {  
        super.onDestroy();  
  		// Pairs with registerReceiver in onCreate.
  		unregisterReceiver(mReceiverMain);
  		// a search dialog still showing goes with the screen
  		if (searchDialog != null)
  			searchDialog.dismiss();
			if (radio_view != null) {
				radio_view.cancel();
				radio_view = null;
			}   
    }	
	
    private void setVolumeBar(){
    	curVolume=((MainApplication)getApplication()).getCurVolume();
    	// -1 means no volume has been stored yet.
    	if(curVolume!=-1){
    		radio_view.setProgress(curVolume);
    	}else{
	    	radio_view.setProgress(0);
    	}
    }
	private final BroadcastReceiver mReceiverMain = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.allaria.doss2014.send_status".equals(action)) {
				// A missing code gives -1, which matches no case and does nothing.
				int cmd_code=intent.getIntExtra("status_change_code", -1);
				switch(cmd_code){
				case MainApplication.volumestatus_change:
					// A reported volume redraws the bar and sets isSend again, so the next key
					// press sends at once.
					setVolumeBar();
					isSend=true;
					break;
				case MainApplication.modestatus_change:
					// CUR_MODE_FM is the one this screen serves; any other mode closes it and reports
					// RESULT_OK to the caller instead of the RESULT_CANCELED set in onCreate.
					if(((MainApplication)getApplication()).getCurMode()!=MainApplication.CUR_MODE_FM){
						System.out.println("yangyuan mode changge");

						myActivity.setResult(Activity.RESULT_OK);
						finish();					
					}
					break;
				case MainApplication.playfreq_change:
					// Redraws the view from the value MainApplication stores.
					radio_view.setFreq(((MainApplication)getApplication()).getFreq());
					break;
				case MainApplication.radio_search_change:
					boolean flag=((MainApplication)getApplication()).isRadio_search_status();
		    		// Any open spinner is closed first, so at most one shows; a new one appears
		    		// only while the search flag is set.
		    		if(searchDialog!=null){
		    			searchDialog.dismiss();
		    			searchDialog.cancel();
		    			searchDialog=null;
		    		}
					if(flag){
						searchDialog = new ProgressDialog(RadioActivity.this);
						searchDialog.setMessage("正在搜索...");
						searchDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						searchDialog.setCancelable(true);
						searchDialog.show();
					}
					break;
				}
			}
		}
	};
	@Override
	public void onClick(View v) {
		// Back only finishes the screen.
		if(v.equals(radio_main_back_button)){
			this.finish();
		}else if(v.equals(radio_main_playlist_button)){
			// When the cached list is null or empty, it is requested with 0x2b before
			// RadiolistActivity opens; the activity starts either way.
			ArrayList<String> radiolist=((MainApplication)getApplication()).getMyRadiolist();
			if(radiolist==null||radiolist.size()==0){
				sendBroadcast(0x2b, null);
			}
            Intent serverIntent = new Intent(this, RadiolistActivity.class);
            startActivity(serverIntent);
		}
	}	
}
