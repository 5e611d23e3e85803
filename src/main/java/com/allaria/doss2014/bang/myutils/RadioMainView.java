/*
 * Custom View that draws a radio panel and turns touches into listener callbacks. The panel has a
 * frequency readout built from digit bitmaps, a frequency pointer, a volume slider, three bottom
 * buttons and two triangle arrows. Every position and bitmap size is a fraction of a 480 by 707
 * reference box fitted into the view, and it is computed once, at the first onDraw. The static
 * parts are painted once into cacheBitmap, and each frame repaints that cache plus the moving
 * parts. onTouchEvent picks one control on ACTION_DOWN, keeps it in a press flag through moves,
 * and reports on ACTION_UP through OnMyClickListener, OnMySeekBarChangeListener or
 * OnRadioBarChangeListener. Hit tests read bitmaps created by that first onDraw, so the view must
 * be drawn before it handles touches.
 */
package com.allaria.doss2014.bang.myutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allaria.doss2014.bang.R;

public class RadioMainView extends View
{
	/**
	 * Current frequency, between freq_min and freq_max. onDraw drops its last digit and puts a dot
	 * before the new last digit, so 8750 reads 87.5 and 10800 reads 108.0.
	 */
	private int freq = 8750;
	private int freq_max = 10800;
	private int freq_min = 8750;
	/**
	 * freq_y is the top of the digit row, freq_w is the readout width recomputed each frame, and
	 * num_empty_w is the gap between digits, which also holds the dot.
	 */
	private int freq_y;
	private int freq_w;
	private int num_empty_w;
	
	/**
	 * Top-left corners of the bottom buttons, set at the first draw and shared by drawing and hit
	 * testing.
	 */
	private int save_button_x;
	private int save_button_y;
	
	private int prev_button_x;
	private int prev_button_y;
	
	private int next_button_x;
	private int next_button_y;
	
	private int radio_freq_score_x;
	private int radio_freq_score_y;

	private int radio_freq_background_x;
	private int radio_freq_background_y;
	
	private int radio_freq_point_x;
	private int radio_freq_point_y;
	
	private int volume_slide_background_x;
	private int volume_slide_background_y;
	private int volume_slide_background_w;
	private int volume_slide_background_h;
	
	private int volume_slide_ball_x;
	private int volume_slide_ball_y;
	/**
	 * Left edges of the ball at progress 0 and at mMax, offset by half the ball width so the
	 * ball's centre sits on the track ends.
	 */
	private int volume_slide_ball_Min_x;
	private int volume_slide_ball_Max_x;
	
	/**
	 * Left edge of the pointer bitmap at freq_min and at freq_max; values in between are
	 * interpolated linearly.
	 */
	private float radio_slide_ball_Min_x;
	private float radio_slide_ball_Max_x;
	
	/**
	 * Pixel rectangles around the right arrow; hits are inclusive on every edge.
	 */
	private float radioNext_Min_x;
	private float radioNext_Min_y;
	private float radioNext_Max_x;
	private float radioNext_Max_y;
	
	private float radioPrev_Min_x;
	private float radioPrev_Min_y;
	private float radioPrev_Max_x;
	private float radioPrev_Max_y;
	
	/**
	 * Region spanning the middle of the digit readout (about 0.25 to 0.75 of the width, and the
	 * digit row's height), reported as button 5.
	 */
	private float radioSet_Min_x;
	private float radioSet_Min_y;
	private float radioSet_Max_x;
	private float radioSet_Max_y;
	
	/**
	 * Paint shared by several steps: its colour draws the rounded readout background once, then
	 * its alpha draws the cache opaque and the pressed buttons faded.
	 */
	private Paint paint = new Paint();
	private Paint slidePaint;
	
	/**
	 * Both stay -1 until the first onDraw, which sets them to the largest 480:707 area that fits
	 * the view, not to the view size.
	 */
	private float width = -1;
	private float height = -1;
	private boolean init_f = false;

	/**
	 * Each layout fraction in onDraw is a reference coordinate divided by these, e.g. freq_y uses
	 * 0.2036775, and 0.2036775 × 707 ≈ 144 reference pixels.
	 */
	private static final float define_width = 480;
	private static final float define_height = 707;

	private Bitmap prev_button = null;
	private Bitmap next_button = null;
	private Bitmap save_button = null;

	private Bitmap radio_freq_score = null;
	private Bitmap radio_freq_background = null;
	
	RectF radio_freq_score_background_Rect = null;
	private Bitmap radio_freq_point = null;
	
	private Bitmap volume_slide_ball = null;
	/**
	 * Volume range is 0 to mMax. onDraw divides by mMax, so it must not be 0. mProgress stays
	 * fractional, and getProgress truncates it.
	 */
	private float mMax = 15;
	private float mProgress = 0;
	
	private Bitmap num_dot = null;
	/**
	 * Indexed by digit value. init decodes them, and the first onDraw replaces each with a scaled
	 * copy.
	 */
	private Bitmap [] number = new Bitmap[10];
	
	private OnRadioBarChangeListener mOnRadioBarChangeListener = null;
	private OnMyClickListener mOnClickListener = null;
	private OnMySeekBarChangeListener mOnSeekBarChangeListener = null;
	
	/**
	 * At most one of these flags is set per gesture: ACTION_DOWN sets only the first control hit,
	 * and ACTION_UP and ACTION_CANCEL clear them all.
	 */
	private boolean save_press_f = false;
	private boolean next_press_f = false;
	private boolean prev_press_f = false;
	
	private boolean radio_press_f = false;
	private boolean slider_press_f = false;
	
	private boolean radio_prev_press_f = false;
	private boolean radio_next_press_f = false;
	private boolean radio_set_press_f = false;
	
	/**
	 * Holds the static layer (readout backgrounds and empty volume track), painted once at first
	 * draw and blitted each frame.
	 */
	private Bitmap cacheBitmap = null;
	private Canvas cacheCanvas = null;
	private Shader shader = null;
	
	private Path prevPath = null;
	private Path nextPath = null;
	
	private Paint prevPaint = null;
	private Paint nextPaint = null;

	
	public int getFreq() {
		return freq;
	}



	/**
	 * Acts only on a change and reports it with fromUser true. There is no range check: a value
	 * outside freq_min..freq_max skips the digit readout, but the pointer is still placed by
	 * extrapolation.
	 */
	public void setFreq(int freq) {
		if ((this.freq != freq)) {
			this.freq = freq;
			invalidate();
			if (mOnRadioBarChangeListener != null){
				mOnRadioBarChangeListener.onProgressChanged(freq, true);
			}
		}
	}


	public void setOnRadioBarChangeListener(OnRadioBarChangeListener onClickListener){
		mOnRadioBarChangeListener = onClickListener;
	}
	/**
	 * The argument is ignored; whatever listener is registered is cleared.
	 */
	public void removeOnRadioBarChangeListener(OnRadioBarChangeListener listener ){
		mOnRadioBarChangeListener = null;
	}
	
	
	public void setOnMyClickListener(OnMyClickListener onClickListener){
		mOnClickListener = onClickListener;
	}
	public void removeOnMyClickListener(OnMyClickListener listener ){
		mOnClickListener = null;
	}
	
	public void setOnMySeekBarChangeListener(OnMySeekBarChangeListener l){
		mOnSeekBarChangeListener = l;
	}
	
	
	public float getMax() {
		return mMax;
	}



	/**
	 * The stored mProgress is not rescaled; a progress above a new, lower max stays until the next
	 * setProgress caps it.
	 */
	public void setMax(float mMax) {
		this.mMax = mMax;
	}



	/**
	 * Only the digit bitmaps are loaded here; everything size-dependent waits for the first
	 * onDraw, when the view's size is known.
	 */
	public RadioMainView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * Scales to exactly w by h, ignoring aspect ratio. The source bitmap is recycled, so callers
	 * must keep only the returned bitmap (the source itself when it already is w by h).
	 */
	public Bitmap zoomBitmap(Bitmap bitmap,int w,int h){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float)w / width);
		float scaleHeight = ((float)h / height);
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height,matrix,true);
		if(!bitmap.isRecycled() && newbmp != bitmap){
			bitmap.recycle();
		}
        return newbmp;
	}
	
 
	private boolean CheckRadioPress(float X, float Y)
	{
		return false;
	}
	/**
	 * Maps X to a 0..1 fraction measured from the pointer's centre at freq_min. E.g. at width 480
	 * the pointer is 13 px wide, so the left limit is 71+6=77, and X=237.5 gives (237.5−77)/321 =
	 * 0.5.
	 */
	private void RadioValueChange(float X, float Y){
		float progress = 0;
		int new_x = Math.round(X);
		if(new_x <= radio_slide_ball_Min_x + radio_freq_point.getWidth()/2){
			progress = 0.0f;
		}else if( new_x >= radio_slide_ball_Max_x + radio_freq_point.getWidth()/2){
			progress = 1.0f;
		}else{
			progress = (X - (radio_slide_ball_Min_x+radio_freq_point.getWidth()/2)) / (radio_slide_ball_Max_x-radio_slide_ball_Min_x ) ;
		}
		setRadioProgress(progress);
			
	}
	/**
	 * Converts the fraction into a frequency rounded to a multiple of 10, with a remainder of
	 * exactly 5 rounding down. E.g. 0.5 gives 8750+1025=9775, which becomes 9770; 0.31 gives 9386,
	 * which becomes 9390. The listener hears only real changes (with fromUser false), but the view
	 * always invalidates.
	 */
	synchronized public void setRadioProgress(float volume_progress){
		int new_freq = 0;
		
		new_freq = Math.round(freq_min + (freq_max - freq_min) * volume_progress);
		if(new_freq % 10 > 5){
			new_freq = new_freq / 10 + 1;  
		}else{
			new_freq = new_freq / 10;
		}
		new_freq = new_freq * 10;
		
		if(this.freq != new_freq){
			this.freq = new_freq;
			if(mOnRadioBarChangeListener != null){
				mOnRadioBarChangeListener.onProgressChanged(new_freq, false);
			}
		}
		invalidate();
	}
	/**
	 * A hit means X is within the track and Y is within 1.35 ball heights of the ball's top edge.
	 * On a hit, tracking starts and the ball jumps straight to the touch.
	 */
	private boolean CheckVolumePress(float X, float Y)
	{
		boolean volume_slider_f = false;
		float yy = Math.abs(this.volume_slide_ball_y - Y);
		
		if (X >= this.volume_slide_ball_Min_x + this.volume_slide_ball.getWidth() / 2 
				&& yy < this.volume_slide_ball.getHeight() * 1.35
				&& X <= this.volume_slide_ball_Max_x + this.volume_slide_ball.getWidth() / 2)
		{
			if(mOnSeekBarChangeListener != null){
				mOnSeekBarChangeListener.onStartTrackingTouch(this);
			}
			 volume_slider_f = true;
			 VolumeValueChange(X, Y);
		}
		return volume_slider_f;
	}
	/**
	 * Caps only from above; a negative value is stored as is.
	 */
	synchronized public void setProgress(float volume_progress){
		
		this.mProgress = volume_progress > mMax ? mMax : volume_progress;
		invalidate();
	}
	synchronized public int getProgress(){
		return (int)mProgress ;
	}
	/**
	 * Maps X across the track to 0..mMax. E.g. with the track from 100 to 300 and mMax 15, X=200
	 * gives 7.5, and the listener receives getProgress() = 7.
	 */
	private void VolumeValueChange(float X, float Y) {
		float progress = 0;
		int new_x = Math.round(X);
		if(new_x <= volume_slide_ball_Min_x + this.volume_slide_ball.getWidth() / 2){
			progress = 0.0f;
		}else if( new_x >= volume_slide_ball_Max_x + this.volume_slide_ball.getWidth() / 2){
			progress = mMax;
		}else{
			progress = mMax * ((X - (volume_slide_ball_Min_x + this.volume_slide_ball.getWidth() / 2)) / (volume_slide_ball_Max_x - volume_slide_ball_Min_x )) ;
		}
		setProgress( progress);
		if(mOnSeekBarChangeListener != null){
			mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), true);
		}
	}
	
	/**
	 * Bounds are inclusive after rounding the touch to whole pixels; the same test is used by the
	 * two buttons below.
	 */
	private boolean checkSaveButton(float X, float Y){
		boolean checkSave_f = false;
		int X_int = Math.round(X);
		int Y_int = Math.round(Y);
		
		if(X_int >= save_button_x && X_int <= save_button_x + save_button.getWidth()
				&& Y_int >= save_button_y && Y_int <= save_button_y+save_button.getHeight()){
			checkSave_f = true;
		}
		return checkSave_f;
	}
	private boolean checkPrevButton(float X,float Y){
		boolean checkPrev_f = false;
		
		int X_int = Math.round(X);
		int Y_int = Math.round(Y);
		
		if(X_int >= prev_button_x && X_int <= prev_button_x + prev_button.getWidth()
				&& Y_int >= prev_button_y && Y_int <= prev_button_y+prev_button.getHeight()){
			checkPrev_f = true;
		}
		
		return checkPrev_f;
	}
	private boolean checkNextButton(float X,float Y){
		boolean checkNext_f = false;
		
		int X_int = Math.round(X);
		int Y_int = Math.round(Y);
		
		if(X_int >= next_button_x && X_int <= next_button_x + next_button.getWidth()
				&& Y_int >= next_button_y && Y_int <= next_button_y+next_button.getHeight()){
			checkNext_f = true;
		}
		
		return checkNext_f;
	}
	private boolean checkRadioNextButton(float X,float Y){
		boolean check_f = false;
		
		if(X < radioNext_Min_x){
			return check_f;
		}
		if(X > radioNext_Max_x){
			return check_f;
		}
		if(Y < radioNext_Min_y){
			return check_f;
		}
		if(Y > radioNext_Max_y){
			return check_f;
		}
		check_f = true;
		return check_f;
	}
	private boolean checkRadioPrevButton(float X,float Y){
		boolean check_f = false;
		if(X < radioPrev_Min_x){
			return check_f;
		}
		if(X > radioPrev_Max_x){
			return check_f;
		}
		if(Y < radioPrev_Min_y){
			return check_f;
		}
		if(Y > radioPrev_Max_y){
			return check_f;
		}
		check_f = true;
		return check_f;
	}

	private boolean checkRadioSetButton(float X,float Y){
		boolean check_f = false;
		if(X < radioSet_Min_x){
			return check_f;
		}
		if(X > radioSet_Max_x){
			return check_f;
		}
		if(Y < radioSet_Min_y){
			return check_f;
		}
		if(Y > radioSet_Max_y){
			return check_f;
		}
		check_f = true;
		return check_f;
	}
	/**
	 * On ACTION_DOWN the controls are tested in the order written, so where regions overlap the
	 * earlier one wins. Returning false for a miss tells Android this view does not want the rest
	 * of that gesture.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean check_f = false;
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if(checkSaveButton(event.getX(),event.getY())){
					save_press_f = true;
					invalidate();
					check_f = true;
				}else if(checkNextButton(event.getX(),event.getY())){
					next_press_f = true;
					invalidate();
					check_f = true;
				}else if(checkPrevButton(event.getX(),event.getY())){
					prev_press_f = true;
					invalidate();
					check_f = true;
				}else if(CheckRadioPress(event.getX(),event.getY())){
					radio_press_f = true;
					invalidate();
					check_f = true;
				}else if(CheckVolumePress(event.getX(),event.getY())){
					slider_press_f = true;
					invalidate();
					check_f = true;
				}else if(checkRadioNextButton(event.getX(),event.getY())){
					radio_next_press_f = true;
					invalidate();
					check_f = true;
				}else if(checkRadioPrevButton(event.getX(),event.getY())){
					radio_prev_press_f = true;
					invalidate();
					check_f = true;
				}else if(checkRadioSetButton(event.getX(), event.getY())){
					radio_set_press_f = true;
					invalidate();
					check_f = true;
				}else{
					// a press outside every control is not handled
					return false;
				}
				
				break;
			// A button that loses its flag because the finger left it does not regain it when the
			// finger comes back, so releasing there fires nothing. The volume slider tracks every
			// move. ACTION_MOVE never sets check_f, so each move is also passed to
			// View.onTouchEvent.
			case MotionEvent.ACTION_MOVE:
				if(save_press_f){
					if(!checkSaveButton(event.getX(),event.getY())){
						save_press_f = false;
						invalidate();
					}
				}else if(next_press_f){
					if(!checkNextButton(event.getX(),event.getY())){
						next_press_f = false;
						invalidate();
					}
				}else if(prev_press_f){
					if(!checkPrevButton(event.getX(),event.getY())){
						prev_press_f = false;
						invalidate();
					}
				}else if(radio_press_f){
					RadioValueChange(event.getX(),event.getY());
					invalidate();
				}else if(slider_press_f){
					VolumeValueChange(event.getX(),event.getY());
					invalidate();
				}else if(radio_next_press_f){
					if(!checkRadioNextButton(event.getX(),event.getY())){
						radio_next_press_f = false;
						invalidate();
					}
				}else if(radio_prev_press_f){
					if(!checkRadioPrevButton(event.getX(),event.getY())){
						radio_prev_press_f = false;
						invalidate();
					}					
				}else if(radio_set_press_f){
					if(!checkRadioSetButton(event.getX(),event.getY()))
					{
						radio_set_press_f = false;
						invalidate();
					}
				}
				break;
			// A click fires only if its flag survived every move, i.e. the finger was released
			// still inside the control. The slider instead ends tracking.
			case MotionEvent.ACTION_UP:
				if(save_press_f){
					if(mOnClickListener != null){
						mOnClickListener.onClickListener(1);
					}
				}else if(next_press_f){
					if(mOnClickListener != null){
						mOnClickListener.onClickListener(2);
					}
				}else if(prev_press_f){
					if(mOnClickListener != null){
						mOnClickListener.onClickListener(0);
					}
				}else if(radio_press_f){
					if(mOnRadioBarChangeListener != null){
						mOnRadioBarChangeListener.onStopTrackingTouch();
					}
				}else if(slider_press_f){
					if(mOnSeekBarChangeListener != null){
						mOnSeekBarChangeListener.onStopTrackingTouch(this);
					}
				}else if(radio_next_press_f){
					if(mOnClickListener != null){
						mOnClickListener.onClickListener(4);
					}
				}else if(radio_prev_press_f){
					if(mOnClickListener != null){
						mOnClickListener.onClickListener(3);
					}
				}else if(radio_set_press_f && mOnClickListener != null){
					mOnClickListener.onClickListener(5);
				}
				
				// Flags are cleared after the callbacks so that each branch above could still see
				// which control was active.
				if(save_press_f ||next_press_f || prev_press_f
						|| radio_press_f || slider_press_f
						|| radio_next_press_f || radio_prev_press_f || radio_set_press_f){
					save_press_f = false;
					next_press_f = false;
					prev_press_f = false;
					radio_press_f = false;
					slider_press_f = false;
					radio_next_press_f = false;
					radio_prev_press_f = false;
					radio_set_press_f = false;
					invalidate();
					check_f = true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// a cancelled gesture (a parent took it over) fires nothing and leaves no press behind
				save_press_f = false;
				next_press_f = false;
				prev_press_f = false;
				radio_press_f = false;
				slider_press_f = false;
				radio_next_press_f = false;
				radio_prev_press_f = false;
				radio_set_press_f = false;
				invalidate();
				break;
			default:
				break;
		}
		if(!check_f){
			check_f = super.onTouchEvent(event);
		}
		return check_f;
	}
	/**
	 * Callable only after the first onDraw and only once, because the first seven bitmaps are
	 * dereferenced without a null check and then set to null. The view must not be drawn
	 * afterwards.
	 */
	public void cancel(){
		if(!prev_button.isRecycled()){
			prev_button.recycle();
			this.prev_button = null;
		}
		if(!next_button.isRecycled()){
			next_button.recycle();
			this.next_button = null;
		}
		if(!save_button.isRecycled()){
			save_button.recycle();
			this.save_button = null;
		}
		
		if(!radio_freq_score.isRecycled()){
			radio_freq_score.recycle();
			this.radio_freq_score = null;
		}
		
		if(!radio_freq_point.isRecycled()){
			radio_freq_point.recycle();
			this.radio_freq_point = null;
		}
		
		if(!radio_freq_background.isRecycled()){
			radio_freq_background.recycle();
			this.radio_freq_background = null;
		}
		
		if(!volume_slide_ball.isRecycled()){
			volume_slide_ball.recycle();
			this.volume_slide_ball = null;
		}
		// These are only recycled, not nulled, so the null checks keep a repeat call from failing
		// here.
		for(Bitmap bit: number){
			if(bit != null && !bit.isRecycled()){
				bit.recycle();
			}
		}
		if(num_dot != null && !num_dot.isRecycled()){
			num_dot.recycle();
		}
		
		if(cacheBitmap != null && !cacheBitmap.isRecycled() ){
			cacheBitmap.recycle();
		}
	}
	/**
	 * Decodes the unscaled digit and dot bitmaps; onDraw scales and replaces them through
	 * zoomBitmap, which recycles these originals.
	 */
	private void init()
	{		
		Resources res = getResources();
		number[0] = BitmapFactory.decodeResource(res,R.drawable.num_0);
		number[1] = BitmapFactory.decodeResource(res,R.drawable.num_1);
		number[2] = BitmapFactory.decodeResource(res,R.drawable.num_2);
		number[3] = BitmapFactory.decodeResource(res,R.drawable.num_3);
		number[4] = BitmapFactory.decodeResource(res,R.drawable.num_4);
		number[5] = BitmapFactory.decodeResource(res,R.drawable.num_5);
		number[6] = BitmapFactory.decodeResource(res,R.drawable.num_6);
		number[7] = BitmapFactory.decodeResource(res,R.drawable.num_7);
		number[8] = BitmapFactory.decodeResource(res,R.drawable.num_8);
		number[9] = BitmapFactory.decodeResource(res,R.drawable.num_9);
		num_dot = BitmapFactory.decodeResource(res,R.drawable.num_dot);
	}
	
	protected void onDraw(Canvas canvas)
	{
		int [] num_index;
		// The layout runs once, from the size at the first draw; a later size change does not redo
		// it.
		if (!init_f)
		{
			init_f = true;
			Resources res = getResources();
			
			width = this.getWidth();
			height = this.getHeight();
			
			// Fits the 480:707 box at the top-left. E.g. in a 1080×1920 view, 480/1080 ≈ 0.444 ≥
			// 707/1920 ≈ 0.368, so the width stays 1080 and the height becomes 1080/480×707 ≈
			// 1590.
			if(define_width / width >= define_height / height){
				height = width / define_width * define_height;
			}else{
				width = height / define_height * define_width;
			}
			// The digit 1 gets a narrower bitmap than the other nine; all digits share one height.
			for(int i = 0; i < number.length; i++){
				if(i != 1){
					number[i] = zoomBitmap(number[i],(int)(width*0.12916666f),(int)(height*0.11032532f));
				}else{
					number[i] = zoomBitmap(number[i],(int)(width*0.054166667f),(int)(height*0.11032532f));
				}
			}
			freq_y = (int)(height*0.2036775f);
			num_empty_w = (int)(width*0.0625f);
			
			num_dot = zoomBitmap(num_dot,(int)(width*0.016666668f),(int) (height*0.0113154175f));

			radio_freq_score = zoomBitmap(BitmapFactory.decodeResource(res,  R.drawable.radio_freq_score),
					(int)(width*0.8833333f),(int) (height*0.14427157f));
			radio_freq_score_x = (int)(width*0.058333334f);
			radio_freq_score_y = (int)(height*0.49787837f);
			
			
			prev_button = zoomBitmap(BitmapFactory.decodeResource(res,  R.drawable.radio_prev_button),
					(int)(width*0.22916667f),(int) (height*0.15417255f));
			prev_button_x = (int)(width*0.083333336f);
			prev_button_y = (int)(height*0.8005658f);
			
			radio_freq_point = zoomBitmap(BitmapFactory.decodeResource(res,  R.drawable.radio_freq_point),
					(int)(width*0.027083334f),(int) (height*0.10183875f));
			radio_freq_point_x = (int)(width*0.15833333f);
			radio_freq_point_y = (int)(height*0.54031116f);
			
			radio_freq_background = zoomBitmap(BitmapFactory.decodeResource(res,  R.drawable.radio_freq_background),
					(int)(width*0.975f),(int) (height*0.43422914f));
			radio_freq_background_x = (int)(width*0.025f);
			radio_freq_background_y = (int)(height*0.024045262f);
			
			save_button = zoomBitmap(BitmapFactory.decodeResource(res,  R.drawable.radio_save_button),
					(int)(width*0.22916667f),(int) (height*0.15417255f));
			save_button_x = (int)(width*0.40416667f);
			save_button_y = (int)(height*0.8005658f);
			
			next_button = zoomBitmap(BitmapFactory.decodeResource(res,  R.drawable.radio_next_button),
					(int)(width*0.22916667f),(int) (height*0.15417255f));
			next_button_x = (int)(width*0.72083336f);
			next_button_y = (int)(height*0.8005658f);
			
			
			paint.setARGB(255, 26, 68, 85);
			paint.setStrokeWidth(6);
			
			
			radio_freq_score_background_Rect =  new RectF( width*0.025f, height*0.46251768f,
					width*0.025f+ width*0.95416665f, height*0.46251768f+height*0.21499293f);
			
			// Only static parts go into the cache: the rounded rect, the two readout images and
			// the plain white volume track.
			cacheBitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
			cacheCanvas = new Canvas();
			cacheCanvas.setBitmap(cacheBitmap);
			

			cacheCanvas.drawRoundRect(radio_freq_score_background_Rect, 20, 20, paint);
			cacheCanvas.drawBitmap(radio_freq_background, radio_freq_background_x, radio_freq_background_y, null);
			cacheCanvas.drawBitmap(radio_freq_score, radio_freq_score_x, radio_freq_score_y, null);

			
			volume_slide_background_x = (int)(width*0.21875f);
			volume_slide_background_y = (int)(height*0.72701555f);
			volume_slide_background_w = (int)(width*0.5625f);
			volume_slide_background_h = (int)(height*0.015558699f);
			
			// The gradient spans the whole track, but only the filled part is drawn with it, so a
			// low volume shows only the yellow end.
			shader = new LinearGradient(
					volume_slide_background_x,volume_slide_background_y,
					volume_slide_background_x+volume_slide_background_w,volume_slide_background_y+volume_slide_background_h , Color.YELLOW, Color.WHITE, Shader.TileMode.CLAMP);
			
			slidePaint = new Paint();
			slidePaint.setColor(Color.WHITE);
			cacheCanvas.drawRect(volume_slide_background_x, volume_slide_background_y, 
					volume_slide_background_x+volume_slide_background_w, volume_slide_background_y+volume_slide_background_h , slidePaint);
			
			// The shader is attached after the white track is cached, so the empty track stays
			// plain white and only the per-frame fill uses the gradient.
			slidePaint.setShader(shader);
			
			volume_slide_ball = zoomBitmap(BitmapFactory.decodeResource(res,  R.drawable.volume_slide_dot),
					(int)(width*0.05625f),(int) (height*0.038189534f));
			// Derived from width. Because the area keeps the 480:707 ratio, this equals about
			// 0.714 of the height, placing the ball's top a little above the track.
			volume_slide_ball_y = (int)(width*1.0520834f);
			volume_slide_ball_Min_x = volume_slide_background_x - volume_slide_ball.getWidth() / 2;
			volume_slide_ball_Max_x = (int)(volume_slide_background_x + width*0.5625f - volume_slide_ball.getWidth() /2);
			
			radio_slide_ball_Min_x = width*0.14791666f;
			radio_slide_ball_Max_x = width*0.81666666f;
			
			// Left-pointing triangle with its tip at the left; nextPath below mirrors it on the
			// right. Their hit rectangles are set a few lines further down and are larger than the
			// triangles.
			prevPath = new Path();
			prevPath.moveTo(width*0.047916666f,height*0.25742576f);
			prevPath.lineTo(width*0.104166664f,height*0.23196605f);
			prevPath.lineTo(width*0.104166664f,height*0.28288543f);
			prevPath.close();

			prevPaint = new Paint();
			prevPaint.setColor(Color.WHITE);
			
			nextPath = new Path();
			nextPath.moveTo(width*0.8958333f,height*0.23196605f);
			nextPath.lineTo(width*0.95208335f,height*0.25742576f);
			nextPath.lineTo(width*0.8958333f,height*0.28288543f);
			nextPath.close();
			
			nextPaint = new Paint();
			nextPaint.setColor(Color.WHITE);
			
			radioPrev_Min_x = width*0.020833334f;
			radioPrev_Max_x = width*0.13958333f;
			
			radioPrev_Min_y = height*0.1980198f;
			radioPrev_Max_y = height*0.31117398f;
			
			radioNext_Min_x = width*0.87083334f;
			radioNext_Max_x = width*0.98541665f;
			
			radioNext_Min_y = height*0.1980198f;
			radioNext_Max_y = height*0.31117398f;
			
			radioSet_Min_x = width*0.24583334f;
			radioSet_Max_x = width*0.75416666f;
			
			radioSet_Min_y = height*0.20226309f;
			radioSet_Max_y = height*0.3125884f;
		}
		
		// The alpha is reset because the previous frame left it at 76 for pressed buttons.
		paint.setAlpha(255);
		canvas.drawBitmap(cacheBitmap, 0, 0, paint);
		
		paint.setAlpha(76);
		if(freq <= freq_max && freq >= freq_min){
			
			freq_w = 0;

			// The last character is dropped, and subtracting 48 (the ASCII code of '0') turns each
			// byte into a digit index. "8750" gives 8,7,5 and "10800" gives 1,0,8,0.
			String num_str = Integer.toString(freq);
			byte [] num_byte = num_str.getBytes();
			num_index = new int[num_byte.length - 1];
			for(int i = 0; i < num_index.length; i++){
				num_index[i] = num_byte[i] - 48;
				freq_w = freq_w + number[num_index[i]].getWidth();
			}
			// n digits need n−1 gaps, so 3 digits add 2 gaps and 4 digits add 3. The total is then
			// centred over the readout background.
			if(num_index.length == 3){
				freq_w = freq_w + num_empty_w * 2;
			}else{
				freq_w = freq_w + num_empty_w * 3;
			}
			
			int freq_x = radio_freq_background_x + (radio_freq_background.getWidth() - freq_w) /2;
			for(int i = 0; i < num_index.length; i++){
				canvas.drawBitmap(number[num_index[i]], freq_x, freq_y, null);
				freq_x = freq_x + num_empty_w + number[num_index[i]].getWidth();
			}
			
			// After the loop freq_x is last_left + gap + last_width. Subtracting last_width +
			// 2·gap gives last_left − gap, the start of the gap before the last digit, and the dot
			// is centred in that gap and bottom-aligned to the digits.
			freq_x = freq_x -number[num_index[num_index.length - 1]].getWidth()-num_empty_w * 2;
			freq_x = freq_x + (num_empty_w - num_dot.getWidth()) / 2;
			
			canvas.drawBitmap(num_dot, freq_x, freq_y + number[0].getHeight() - num_dot.getHeight(), null);
		}
		
		// The fill grows from the track's left edge in proportion to mProgress/mMax.
		canvas.drawRect(volume_slide_background_x, volume_slide_background_y, 
				volume_slide_background_x + (volume_slide_background_w) * (this.mProgress / mMax) , volume_slide_background_y+volume_slide_background_h , slidePaint);
		
		// E.g. at width 480 the track starts at 105 and is 270 wide, and the ball is 27 wide, so
		// Min is 92 and Max is 362. With progress 5 of 15 the ball sits at 92 + 270/3 = 182.
		volume_slide_ball_x = volume_slide_ball_Min_x + (int)((volume_slide_ball_Max_x - volume_slide_ball_Min_x) *  ( this.mProgress / mMax));
		canvas.drawBitmap(volume_slide_ball, volume_slide_ball_x, volume_slide_ball_y, null);
		
		// A pressed button is drawn through paint at alpha 76, so it appears faded; unpressed
		// buttons are drawn opaque with no paint.
		if(prev_press_f){
			canvas.drawBitmap(prev_button, prev_button_x, prev_button_y, paint);
		}else{
			canvas.drawBitmap(prev_button, prev_button_x, prev_button_y, null);
		}

		if(save_press_f){
			canvas.drawBitmap(save_button, save_button_x, save_button_y, paint);
		}else{
			canvas.drawBitmap(save_button, save_button_x, save_button_y, null);
		}
		
		// E.g. at width 480 (Min 71, Max 392) and freq 9790, the fraction is 1040/2050 ≈ 0.507, so
		// x = 71 + (int)(321×0.507) = 233.
		radio_freq_point_x = (int)radio_slide_ball_Min_x + (int)((radio_slide_ball_Max_x - radio_slide_ball_Min_x) * (((float)(freq-freq_min))/(freq_max-freq_min)));
		canvas.drawBitmap(radio_freq_point, radio_freq_point_x, radio_freq_point_y, null);
		
		if(next_press_f){
			canvas.drawBitmap(next_button, next_button_x, next_button_y, paint);
		}else{
			canvas.drawBitmap(next_button, next_button_x, next_button_y, null);
		}
		
		
		
		// The arrows fade while held, matching the faded bottom buttons.
		if(radio_prev_press_f){
			prevPaint.setAlpha(76);
		}else{
			prevPaint.setAlpha(255);
		}
		if(radio_next_press_f){
			nextPaint.setAlpha(76);
		}else{
			nextPaint.setAlpha(255);
		}
		
		
		canvas.drawPath(prevPath, prevPaint);
		canvas.drawPath(nextPath, nextPaint);

	}
	
	public interface OnMyClickListener{
		/**
		 * 0 prev button 
		 * 1 save button 
		 * 2 next button
		 * 3 radio prev button
		 * 4 radio next button
		 * 5 set button
		 */
		public void onClickListener(int button); 
	}
	
	/**
	 * onProgressChanged gets fromUser true from setFreq and false from setRadioProgress.
	 */
	public interface OnRadioBarChangeListener{
		public void  onProgressChanged(int value,boolean fromUser );
		public void  onStopTrackingTouch();
		public void  onStartTrackingTouch();
	}
	
	/**
	 * onStartTrackingTouch fires when a press lands in the track, onProgressChanged on every
	 * touch-driven change with the truncated value, and onStopTrackingTouch on release.
	 */
	public interface OnMySeekBarChangeListener{
		public void  onProgressChanged(RadioMainView view,int value, boolean fromUser);
		public void  onStopTrackingTouch(RadioMainView view);
		public void  onStartTrackingTouch(RadioMainView view);
	}

}
