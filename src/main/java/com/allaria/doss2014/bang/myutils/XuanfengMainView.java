/*
 * Draws a full-view background and a bottom row of four image buttons laid out for a 480x800
 * design fitted into the view, and reports taps to a listener as codes 0 music, 1 TF, 2 BT and 3
 * radio. The first onDraw decodes and scales all bitmaps and fixes the button positions, and the
 * hit tests and onTouchEvent depend on those fields. A press flag, set on DOWN, dropped on MOVE
 * outside the button and cleared on UP or CANCEL, drives both the callback and the faded drawing
 * of the pressed button. cancel() releases the bitmaps.
 */
package com.allaria.doss2014.bang.myutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allaria.doss2014.bang.R;

public class XuanfengMainView extends View {
    private Paint paint = new Paint();
    /**
     * Becomes the largest 480:800 area that fits the view, anchored at its top-left corner, on the
     * first draw; -1 until then.
     */
    private float width = -1;
    private float height = -1;
    private int bt_x,bt_y;
    private int music_x,music_y;
    private int radio_x,radio_y;
    private int tf_x,tf_y;
    /**
     * Guards the one-time decoding and layout in onDraw. It is never reset, so the layout keeps
     * the view size from the first draw.
     */
    private boolean init_f = false;
    private Bitmap bt_button = null; 
    private Bitmap tf_button = null; 
    private Bitmap music_button = null; 
    private Bitmap radio_button = null; 
    private Bitmap background = null; 

    /**
     * Design size that all the fractions in onDraw refer to.
     */
    private static final float define_width = 480f;
    private static final float define_height = 800f;
    
    public XuanfengMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Gets one call per completed tap, made from onTouchEvent, with the codes below.
     */
    public static interface OnXuanfengClickListener {
        /**
        * @param my_button  0 music, 1 TF, 2 BT, 3 radio
        */
        public void onClickListener(int my_button);   
   }

    /**
     * Holds one listener at most. With null, presses are still tracked and drawn but go
     * unreported.
     */
    private OnXuanfengClickListener mOnClickListener = null;
    public void setOnXuanfengClickListener(OnXuanfengClickListener onClickListener) {
        this.mOnClickListener = onClickListener;   
    }  
    
    /**
     * Clears the held listener regardless of which listener is passed in.
     */
    public void removeOnXuanfengClickListener(OnXuanfengClickListener listener) { 
        mOnClickListener = null;       
    } 
        
    /**
     * Returns a scaled copy and recycles the input bitmap, which must not be used afterwards; at
     * its own size the input itself is returned and kept.
     */
    public Bitmap zoomBitmap(Bitmap bitmap, int width, int height){
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // The float cast keeps the factor fractional; integer division would make any shrink
        // factor 0.
        float scaleWidth = ((float) width / w);
        float scaleHeight = ((float) height / h);
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        if(!bitmap.isRecycled() && newbmp != bitmap){  
            bitmap.recycle();  
        }  
        return newbmp;
    }

    boolean flag = false;
    /**
     * DOWN sets the flag of the first button hit, MOVE can drop it, and UP and CANCEL clear all
     * four; onDraw fades any button whose flag is set.
     */
    private boolean music_press_f = false;
    private boolean tf_press_f = false;
    private boolean bt_press_f = false;
    private boolean radio_press_f = false;

    /**
     * Hit area is the bitmap shrunk by 15% on each side. For a 110x109 bitmap the insets are
     * round(16.5) = 17 and round(16.35) = 16, so x must be in [music_x + 17, music_x + 93] and y
     * in [music_y + 16, music_y + 93]. It reads music_button, so the first onDraw must have run.
     */
    private boolean checkMusicButton(float X, float Y){
        int x = Math.round(X);
        int y = Math.round(Y);
        int left_x = Math.round(0.15f*music_button.getWidth());
        int left_y = Math.round(0.15f*music_button.getHeight());
        return (x>=music_x + left_x)&&(x<=music_x + music_button.getWidth() - left_x)
                &&(y>= music_y + left_y)&&(y<=music_y + music_button.getHeight() - left_y);
    }

    /**
     * Same inset test, against the BT bitmap and its position.
     */
    private boolean checkbtButton(float X, float Y){
        int x = Math.round(X);
        int y = Math.round(Y);
        int left_x = Math.round(0.15f*bt_button.getWidth());
        int left_y = Math.round(0.15f*bt_button.getHeight());
        return (x>=bt_x + left_x)&&(x<=bt_x + bt_button.getWidth() - left_x)
                &&(y>= bt_y + left_y)&&(y<=bt_y + bt_button.getHeight() - left_y);
    }

    /**
     * Same inset test, against the TF bitmap and its position.
     */
    private boolean checktfButton(float X, float Y){
        int x = Math.round(X);
        int y = Math.round(Y);
        int left_x = Math.round(0.15f*tf_button.getWidth());
        int left_y = Math.round(0.15f*tf_button.getHeight());
        return (x>=tf_x + left_x)&&(x<=tf_x + tf_button.getWidth() - left_x)
                &&(y>= tf_y + left_y)&&(y<=tf_y + tf_button.getHeight() - left_y);
    }

    /**
     * Same inset test, against the radio bitmap and its position.
     */
    private boolean checkRadioButton(float X, float Y){
        int x = Math.round(X);
        int y = Math.round(Y);
        int left_x = Math.round(0.15f*radio_button.getWidth());
        int left_y = Math.round(0.15f*radio_button.getHeight());
        return (x>=radio_x + left_x)&&(x<=radio_x + radio_button.getWidth() - left_x)
                &&(y>=radio_y + left_y)&&(y<=radio_y + radio_button.getHeight() - left_y);
    }

    
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        boolean ret = false;
        // The raw action is compared, so only single-pointer codes match these cases; the actions
        // of extra fingers go to the default handling.
        switch (event.getAction()) {  
        case MotionEvent.ACTION_DOWN:  
            // Tests run in the order music, TF, BT, radio, and the first hit wins. At the design
            // size the four inset areas in the row are disjoint, so the order only matters if the
            // scaled sizes make them meet.
            if (checkMusicButton(event.getX(), event.getY())){
                music_press_f = true;
                invalidate();
                ret = true;
                break; 
            }
            if (checktfButton(event.getX(), event.getY())){
                tf_press_f = true;
                invalidate();
                ret = true;
                break;
            }
            if (checkbtButton(event.getX(), event.getY())){
                bt_press_f = true;
                invalidate();
                ret = true;
                break;
            }
            if (checkRadioButton(event.getX(), event.getY())){
                radio_press_f = true;
                invalidate();
                ret = true;
                break;
            }
            // A DOWN on no button returns false straight away without the default handling. Since
            // DOWN is not consumed, the rest of that gesture normally does not reach this view.
            return false;
        case MotionEvent.ACTION_UP:  
            // Sends at most one code, taken from the first set flag. A press that MOVE already
            // dropped sends nothing.
            if (music_press_f == true){
                ret = true;
                if(mOnClickListener != null){
                    mOnClickListener.onClickListener(0);
                }
            }
            else if(tf_press_f == true){
                ret = true;
                if(mOnClickListener != null){
                    mOnClickListener.onClickListener(1);
                }
            }
            else if(bt_press_f == true){
                ret = true;
                if(mOnClickListener != null){
                    mOnClickListener.onClickListener(2);
                }
            }
            else if(radio_press_f == true){
                ret = true;
                if(mOnClickListener != null){
                    mOnClickListener.onClickListener(3);
                }
            }
            // Clears every flag after the callback and asks for a redraw only if something was
            // pressed.
            if(music_press_f == true||tf_press_f == true||bt_press_f == true||radio_press_f == true){
                music_press_f = false;
                tf_press_f = false;
                bt_press_f = false;
                radio_press_f = false;
                invalidate();
                break;  
            }
            break;  
        case MotionEvent.ACTION_MOVE:  
            // Only the pressed button is rechecked. Leaving its inset area drops the press for the
            // rest of the gesture, because no MOVE sets a flag again.
            if (music_press_f == true){
                if(checkMusicButton(event.getX(), event.getY()) == false) {
                    music_press_f = false;
                    invalidate();
                    break; 
                }
            }
            else if (tf_press_f == true){
                if(checktfButton(event.getX(), event.getY()) == false) {
                    tf_press_f = false;
                    invalidate();
                    break; 
                }
            }
            else if (bt_press_f == true){
                if(checkbtButton(event.getX(), event.getY()) == false) {
                    bt_press_f = false;
                    invalidate();
                    break; 
                }
            }
            else if (radio_press_f == true){
                if(checkRadioButton(event.getX(), event.getY()) == false) {
                    radio_press_f = false;
                    invalidate();
                    break; 
                }
            }
            break;  
        case MotionEvent.ACTION_CANCEL:
            // a cancelled gesture (a parent took it over) fires nothing and leaves no press behind
            music_press_f = false;
            tf_press_f = false;
            bt_press_f = false;
            radio_press_f = false;
            invalidate();
            break;
        }
        // MOVE events and an UP with no press are not consumed here and go to the default View
        // handling.
        if(ret == false){
            ret = super.onTouchEvent(event);
        }
        return ret; 
        
    }
    
    /**
     * Recycles each live bitmap, including the background, and nulls its field. Call it only once
     * the view will no longer be drawn or touched, because onDraw and the hit tests read these
     * fields and init_f stops onDraw from decoding them again.
     */
    public void cancel(){
        System.out.println("myMusicView cancel");
        if((bt_button!=null)&&(!bt_button.isRecycled())){
            bt_button.recycle();
            bt_button = null;
        }    
        if((tf_button!=null)&&(!tf_button.isRecycled())){
            tf_button.recycle();
            tf_button = null;
        }    
        if((music_button!=null)&&(!music_button.isRecycled())){
            music_button.recycle();
            music_button = null;
        }    
        if((radio_button!=null)&&(!radio_button.isRecycled())){
            radio_button.recycle();
            radio_button = null;
        }  
        if((background!=null)&&(!background.isRecycled())){
            background.recycle();
            background = null;
        }  
    }
    

    @Override
    protected void onDraw(Canvas canvas) {
        if (init_f == false){
            init_f = true;
            width = this.getWidth();
            height = this.getHeight();
            
            // Shrinks one side so the 480:800 design fits. A 720x1400 view keeps width 720 and
            // gets height 720 / 480 * 800 = 1200.
            if((define_width / width) >= (define_height / height)){
                height = width/define_width * define_height;
            }
            else{
                // An 800x1000 view has 0.6 < 0.8 and gets width 1000 / 800 * 480 = 600.
                width = height/define_height * define_width;
            }
            Resources res = this.getResources();

            // The buttons form one row at 0.82125 of the fitted height. At the design size that is
            // y = 657 with height 109, and x positions 17 for BT, 133 for TF, 250 for radio and
            // 367 for music; TF is 119 wide, the rest 110.
            bt_button = zoomBitmap(BitmapFactory.decodeResource(res,R.drawable.doss_bt_ico), (int)(width*0.22916667F), (int)(height*0.13625F));
            bt_x = (int)(width * 0.035416666F);
            bt_y = (int)(height * 0.82125F);
            
            radio_button = zoomBitmap(BitmapFactory.decodeResource(res,R.drawable.doss_radio_ico), (int)(width*0.22916667F), (int)(height*0.13625F));
            radio_x = (int)(width * 0.5208333F);
            radio_y = (int)(height * 0.82125F);

            music_button = zoomBitmap(BitmapFactory.decodeResource(res,R.drawable.doss_music_ico), (int)(width*0.22916667F), (int)(height*0.13625F));
            music_x = (int)(width * 0.76458335F);
            music_y = (int)(height * 0.82125F);

            tf_button = zoomBitmap(BitmapFactory.decodeResource(res,R.drawable.doss_tf_ico), (int)(width*0.24791667F), (int)(height*0.13625F));
            tf_x = (int)(width * 0.27708334F);
            tf_y = (int)(height * 0.82125F);
            // The background is scaled to the full view size, not to the fitted area, so it covers
            // the whole view even when the button area is narrower or shorter.
            background = zoomBitmap(BitmapFactory.decodeResource(res,R.drawable.doss_background), this.getWidth(), this.getHeight());
        }
        paint.setColor(Color.WHITE);// 画笔颜色为白色  
        paint.setStrokeWidth(6); // 设置画笔宽度为6px 
        // The background is drawn first so the buttons appear on top of it.
        canvas.drawBitmap(background, 0, 0, null);

        // setColor above has just reset the alpha to 255, so this gives 77 on every draw. Only a
        // pressed button is drawn with this paint; the rest use a null paint at full opacity.
        paint.setAlpha(Math.round(paint.getAlpha()*0.3f));
        if(bt_press_f == true){
            canvas.drawBitmap(bt_button, bt_x, bt_y,paint);
        }
        else{
            canvas.drawBitmap(bt_button, bt_x, bt_y,null);
        }
        
        if(music_press_f == true){
            canvas.drawBitmap(music_button, music_x, music_y,paint);
        }
        else{
            canvas.drawBitmap(music_button, music_x, music_y,null);
        }

        if(radio_press_f == true){
            canvas.drawBitmap(radio_button, radio_x, radio_y,paint);
        }
        else{
            canvas.drawBitmap(radio_button, radio_x, radio_y,null);
        }
        
        if(tf_press_f == true){
            canvas.drawBitmap(tf_button, tf_x, tf_y,paint);
        }
        else{
            canvas.drawBitmap(tf_button, tf_x, tf_y,null);
        }
        
    }
}
