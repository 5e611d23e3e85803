/*
 * Draws a logo and four image buttons laid out for a 480x800 design fitted into the view, and
 * turns taps on the buttons into listener calls with codes 0 music, 1 TF, 2 BT and 3 radio. The
 * first onDraw decodes and scales every bitmap and fixes its position. The hit tests and
 * onTouchEvent read those same fields, so touch handling relies on one draw having happened first.
 * DOWN sets a press flag, MOVE outside the button drops it, UP fires the callback and CANCEL
 * clears it, and each change calls invalidate so onDraw redraws the pressed button faded. cancel()
 * releases the bitmaps.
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

public class MyTFMainView extends View {
    private Paint paint = new Paint();
    /**
     * Set on the first draw to the largest area with the 480:800 design ratio that fits the view,
     * anchored at its top-left corner; -1 until then.
     */
    private float width = -1;
    private float height = -1;
    /**
     * Top-left pixel of each bitmap, computed once as a fraction of the fitted width and height.
     */
    private int show_x,show_y;
    private int bt_x,bt_y;
    private int music_x,music_y;
    private int radio_x,radio_y;
    private int tf_x,tf_y;
    /**
     * Guards the one-time decoding and layout in onDraw. Nothing resets it, so the layout keeps
     * the size the view had on its first draw.
     */
    private boolean init_f = false;
    private Bitmap bt_button = null; 
    private Bitmap tf_button = null; 
    private Bitmap music_button = null; 
    private Bitmap show_logo = null; 
    private Bitmap radio_logo = null; 
    /**
     * Design size that every fraction in onDraw refers to; for example 0.3375 of the width is 162
     * px at this size.
     */
    private static final float define_width = 480f;
    private static final float define_height = 800f;
    
    public MyTFMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * Receives one call per completed tap, made from onTouchEvent on the UI thread, with the
     * button code listed below.
     */
    public static interface OnMyClickListener {
        /**
        * @param my_button  0 music, 1 TF, 2 BT, 3 radio
        */
        public void onClickListener(int my_button);   
   }

    /**
     * At most one listener is held. While it is null, presses are still tracked and redrawn but
     * reported to no one.
     */
    private OnMyClickListener mOnClickListener = null;
    public void setOnMyClickListener(OnMyClickListener onClickListener) {
        this.mOnClickListener = onClickListener;   
    }  
    
    /**
     * Clears the held listener whatever argument is passed, including a listener that was never
     * set.
     */
    public void removeOnMyClickListener(OnMyClickListener listener) { 
        mOnClickListener = null;       
    } 
        
    /**
     * Returns a copy of bitmap scaled to width x height and recycles the input, so callers must
     * not use the input afterwards. For example, a 300x200 source scaled to 150x100 uses the
     * factors 0.5 and 0.5. At its own size the input itself is returned and kept.
     */
    public Bitmap zoomBitmap(Bitmap bitmap, int width, int height){
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // The float cast matters, because integer division would turn 150 / 300 into 0.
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
     * DOWN sets the flag of the first button hit, MOVE may clear it, and UP and CANCEL clear all
     * four; onDraw fades any button whose flag is set.
     */
    private boolean music_press_f = false;
    private boolean tf_press_f = false;
    private boolean bt_press_f = false;
    private boolean radio_press_f = false;

    /**
     * True when the point lies inside the button bitmap shrunk by 15% of its size on each side, so
     * the image edges don't count as a hit. For a 239x239 bitmap the inset is round(35.85) = 36,
     * so x must be between music_x + 36 and music_x + 203. It reads music_button, so the first
     * onDraw must already have run.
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
     * Same inset test as checkMusicButton, made against the BT bitmap and its position.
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
     * Same inset test, made against the TF bitmap and its position.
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
     * Same inset test, made against the radio bitmap and its position.
     */
    private boolean checkRadioButton(float X, float Y){
        int x = Math.round(X);
        int y = Math.round(Y);
        int left_x = Math.round(0.15f*radio_logo.getWidth());
        int left_y = Math.round(0.15f*radio_logo.getHeight());
        return (x>=radio_x + left_x)&&(x<=radio_x + radio_logo.getWidth() - left_x)
                &&(y>=radio_y + left_y)&&(y<=radio_y + radio_logo.getHeight() - left_y);
    }

    
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        boolean ret = false;
        // The action is not masked, so only single-pointer codes match these cases. Extra fingers
        // going down or up fall through to the default View handling.
        switch (event.getAction()) {  
        case MotionEvent.ACTION_DOWN:  
            // Buttons are tried in the order music, TF, BT, radio, so where hit areas overlap the
            // earlier test wins. The first hit breaks out with the event consumed.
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
            // A DOWN that hits no button returns false at once and skips the default handling.
            // Because DOWN is not consumed, the view normally gets no later events of that
            // gesture.
            return false;
        case MotionEvent.ACTION_UP:  
            // At most one code is sent, taken from the first set flag in this order. If MOVE
            // dropped the press, this UP reports nothing.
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
            // All flags are cleared after the callback so the next draw shows every button at full
            // opacity. The redraw is only requested when something was pressed.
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
            // Only the pressed button is rechecked. Once the finger leaves its inset area the
            // press is gone for the rest of the gesture, since MOVE never sets a flag back.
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
        // Events not consumed above, such as MOVE or an UP with no press, go to the default View
        // handling.
        if(ret == false){
            ret = super.onTouchEvent(event);
        }
        return ret; 
        
    }
    
    /**
     * Recycles each bitmap that is still live and nulls its field. Call it only when the view will
     * be neither drawn nor touched again, because onDraw and the hit tests read these fields and
     * init_f keeps onDraw from decoding them again.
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
        if((show_logo!=null)&&(!show_logo.isRecycled())){
            show_logo.recycle();
            show_logo = null;
        }    
        if((radio_logo!=null)&&(!radio_logo.isRecycled())){
            radio_logo.recycle();
            radio_logo = null;
        }    
    }
    
    private void init(){
        
    }    
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Layout waits for the first draw because getWidth and getHeight are only meaningful once
        // the view has been laid out.
        if (init_f == false){
            init_f = true;
            Resources res = this.getResources();
            width = this.getWidth();
            height = this.getHeight();
            // Fits the 480:800 design inside the view: if the view is relatively taller than the
            // design, the height shrinks to match the width. For a 720x1400 view, 480/720 = 0.667
            // >= 800/1400 = 0.571, so the height becomes 720 / 480 * 800 = 1200 and the layout
            // uses 720x1200.
            if((define_width / width) >= (define_height / height)){
                height = width/define_width * define_height;
            }
            else{
                // Otherwise the width shrinks to match the height. For an 800x1000 view, 0.6 <
                // 0.8, so the width becomes 1000 / 800 * 480 = 600.
                width = height/define_height * define_width;
            }
            // Each size and position is a fraction of the fitted area, truncated to whole pixels.
            // At the 480x800 design size the logo is 162x113 at (159, 25).
            show_logo = zoomBitmap(BitmapFactory.decodeResource(res,R.drawable.alonso_ico), (int)(width*0.3375F), (int)(height*0.14125F));
            show_x = (int)(width * 0.33125F);
            show_y = (int)(height * 0.03125F);

            // The button bitmaps overlap, and at the design size even the inset hit areas of radio
            // (x 238..405, y 302..469) and music (x 78..245, y 448..615) share a corner. In that
            // corner the music test, which runs first, wins.
            bt_button = zoomBitmap(BitmapFactory.decodeResource(res,R.drawable.bt_ico), (int)(width*0.49791667F), (int)(height*0.30375F));
            bt_x = (int)(width * 0.07083333F);
            bt_y = (int)(height * 0.17F);
            
            radio_logo = zoomBitmap(BitmapFactory.decodeResource(res,R.drawable.radio_ico), (int)(width*0.49791667F), (int)(height*0.29875F));
            radio_x = (int)(width * 0.42083332F);
            radio_y = (int)(height * 0.3325F);

            music_button = zoomBitmap(BitmapFactory.decodeResource(res,R.drawable.music_ico), (int)(width*0.49791667F), (int)(height*0.29875F));
            music_x = (int)(width * 0.0875F);
            music_y = (int)(height * 0.515F);

            tf_button = zoomBitmap(BitmapFactory.decodeResource(res,R.drawable.tf_ico), (int)(width*0.49791667F), (int)(height*0.3F));
            tf_x = (int)(width * 0.45208332F);
            tf_y = (int)(height * 0.66F);
        }
        // setColor resets the alpha to 255 on every draw, so the next line always yields
        // round(76.5) = 77 instead of fading further on each redraw.
        paint.setColor(Color.WHITE);// 画笔颜色为白色  
        paint.setStrokeWidth(6); // 设置画笔宽度为6px 

        paint.setAlpha(Math.round(paint.getAlpha()*0.3f));
        // The logo is always drawn opaque. Only a pressed button uses the faded paint; the others
        // are drawn with a null paint at full opacity.
        canvas.drawBitmap(show_logo, show_x, show_y,null);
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
            canvas.drawBitmap(radio_logo, radio_x, radio_y,paint);
        }
        else{
            canvas.drawBitmap(radio_logo, radio_x, radio_y,null);
        }
        
        if(tf_press_f == true){
            canvas.drawBitmap(tf_button, tf_x, tf_y,paint);
        }
        else{
            canvas.drawBitmap(tf_button, tf_x, tf_y,null);
        }
    }
}
