/*
 * Draws a logo and four icon buttons placed on a 480x800 design grid, scaled to fit the view. The
 * bitmaps and their positions are computed once, on the first onDraw, and onTouchEvent hit-tests
 * against them, so touches are handled correctly only after the first draw. A press marks one
 * icon, which is then drawn translucent. Releasing inside that icon reports index 0 (music), 1
 * (tf), 2 (bt) or 3 (radio) to the single OnMyClickListener. cancel releases the bitmaps when the
 * view is finished with.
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

public class MyMainView extends View {
	/**
	 * Reference design size; every icon size and position below is a fraction of these two values.
	 */
	private static final float define_width = 480;

	private static final float define_height = 800;

	private Paint paint = new Paint();

	/**
	 * -1 until the first draw; after it, the largest 480:800 area that fits the view, anchored at
	 * the top-left corner.
	 */
	private float width = -1;

	private float height = -1;

	/**
	 * Set on the first draw so the layout is computed once; a later change in view size does not
	 * rescale the icons.
	 */
	private boolean init_f = false;

	private Bitmap bt_button = null;
	private Bitmap tf_button = null;
	private Bitmap music_button = null;
	private Bitmap show_logo = null;
	private Bitmap radio_logo = null;

	/**
	 * Top-left corner of each icon, in view pixels.
	 */
	private int bt_x, bt_y;
	private int music_x, music_y;
	private int tf_x, tf_y;
	private int radio_x, radio_y;

	private int show_x, show_y;

	private OnMyClickListener mOnClickListener = null;

	public MyMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setOnMyClickListener(OnMyClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}

	/**
	 * Clears the listener whatever argument is passed.
	 */
	public void removeOnMyClickListener(OnMyClickListener listener) {
		mOnClickListener = null;
	}

	/**
	 * Receives 0 for music, 1 for tf, 2 for bt and 3 for radio.
	 */
	public static interface OnMyClickListener {
		public void onClickListener(int buttonIndex);
	}

	boolean flag = false;

	/**
	 * 根据参数缩放指定的 bitmap
	 * 
	 * @return Bitmap
	 */
	public Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		// Scales each axis on its own, so the aspect ratio can change: a 100x50 source asked for
		// 239x243 gets factors 2.39 and 4.86.
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) width / w);
		float scaleHeight = ((float) height / h);
		matrix.postScale(scaleWidth, scaleHeight);

		// The source bitmap is recycled after scaling, so callers must not use it again; at its own
		// size createBitmap returns the source itself, which is kept.
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		if(!bitmap.isRecycled() && newbmp != bitmap)
			bitmap.recycle();
		return newbmp;
	}

	/**
	 * At most one press flag is set at a time, because ACTION_DOWN returns on the first icon that
	 * matches.
	 */
	private boolean music_press_f = false;
	private boolean tf_press_f = false;
	private boolean bt_press_f = false;
	private boolean radio_press_f = false;

	private boolean checkMusicButton(float X, float Y) {
		int x = Math.round(X);
		int y = Math.round(Y);
		// The hit area is the bitmap rectangle shrunk by 15% on each side: for a 239 px wide icon
		// at x 34, w is 36, so only x from 70 to 237 counts.
		int w = Math.round(music_button.getWidth() * 0.15f);
		int h = Math.round(music_button.getHeight() * 0.15f);

		if (x >= music_x + w && x <= music_x + music_button.getWidth() - w
				&& y >= music_y + h
				&& y <= music_y + music_button.getHeight() - h) {
			return true;
		} else {
			return false;
		}
	}

	private boolean checkbtButton(float X, float Y) {
		int x = Math.round(X);
		int y = Math.round(Y);

		int w = Math.round(bt_button.getWidth() * 0.15f);
		int h = Math.round(bt_button.getHeight() * 0.15f);

		// 矩形与位图判断，故在 w，h 上进行 0.15的缩进
		if (x >= bt_x + w && x <= bt_x + bt_button.getWidth() - w
				&& y >= bt_y + h && y <= bt_y + bt_button.getHeight() - h) {
			return true;
		}
		return false;

	}

	private boolean checktfButton(float X, float Y) {
		int x = Math.round(X);
		int y = Math.round(Y);

		int w = Math.round(tf_button.getWidth() * 0.15f);
		int h = Math.round(tf_button.getHeight() * 0.15f);

		// 矩形与位图判断，故在 w，h 上进行 0.15的缩进
		if (x >= tf_x + w && x <= tf_x + tf_button.getWidth() - w
				&& y >= tf_y + h && y <= tf_y + tf_button.getHeight() - h) {
			return true;
		}
		return false;

	}

	private boolean checkRadioButton(float X, float Y) {

		int x = Math.round(X);
		int y = Math.round(Y);

		int w = Math.round(radio_logo.getWidth() * 0.15f);
		int h = Math.round(radio_logo.getHeight() * 0.15f);

		if (x >= radio_x + w && x <= radio_x + radio_logo.getWidth() - w
				&& y >= radio_y + h
				&& y <= radio_y + radio_logo.getHeight() - h) {
			return true;
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {

			// The checks run in the order music, tf, bt, radio, so where hit areas overlap the
			// earlier icon wins.
			if (checkMusicButton(event.getX(), event.getY())) {
				music_press_f = true;
				invalidate();
				// Returning true claims the gesture, so the following MOVE and UP events come to
				// this view; a miss returns false and the rest of the gesture goes elsewhere.
				return true;
			}

			if (checktfButton(event.getX(), event.getY())) {
				tf_press_f = true;
				invalidate();
				return true;
			}

			if (checkbtButton(event.getX(), event.getY())) {
				bt_press_f = true;
				invalidate();
				return true;
			}

			if (checkRadioButton(event.getX(), event.getY())) {
				radio_press_f = true;
				invalidate();
				return true;
			}

			return false;
		}
		case MotionEvent.ACTION_MOVE: {
			// Sliding out of the pressed icon clears the press, so the release fires nothing;
			// sliding back in does not press it again.
			if (music_press_f) {
				if (!checkMusicButton(event.getX(), event.getY())) {
					music_press_f = false;
					invalidate();
				}
				break;
			}
			if (tf_press_f) {
				if (!checktfButton(event.getX(), event.getY())) {
					tf_press_f = false;
					invalidate();
				}
				break;
			}
			if (bt_press_f) {
				if (!checkbtButton(event.getX(), event.getY())) {
					bt_press_f = false;
					invalidate();
				}
				break;
			}
			if (radio_press_f) {
				if (!checkRadioButton(event.getX(), event.getY())) {
					radio_press_f = false;
					invalidate();
				}
				break;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			// The listener fires only if the press survived every move, which means the finger
			// went up inside the same icon it went down on.
			if (music_press_f) {
				if (mOnClickListener != null)
					mOnClickListener.onClickListener(0);
			} else if (tf_press_f) {
				if (mOnClickListener != null)
					mOnClickListener.onClickListener(1);
			} else if (bt_press_f) {
				if (mOnClickListener != null)
					mOnClickListener.onClickListener(2);
			} else if (radio_press_f) {
				if (mOnClickListener != null)
					mOnClickListener.onClickListener(3);
			}
			// Clears all press flags and redraws so the icon is shown at full opacity again.
			if (music_press_f || tf_press_f || bt_press_f || radio_press_f) {
				music_press_f = false;
				tf_press_f = false;
				bt_press_f = false;
				radio_press_f = false;
				invalidate();
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			// a cancelled gesture (a parent took it over) fires nothing and leaves no press behind
			music_press_f = false;
			tf_press_f = false;
			bt_press_f = false;
			radio_press_f = false;
			invalidate();
			break;
		}

		}
		return super.onTouchEvent(event);
	}

	/**
	 * Recycles and drops every bitmap; because init_f stays true, the bitmaps are never rebuilt,
	 * so call this only once the view will not be drawn or touched again.
	 */
	public void cancel() {
		
		System.out.println("myMusicView cancel");
		
		if(!bt_button.isRecycled()){
			bt_button.recycle();
			bt_button = null;
		}
		
		if(!tf_button.isRecycled()){
			tf_button.recycle();
			tf_button = null;
		}
		
		if(!music_button.isRecycled()){
			music_button.recycle();
			music_button = null;
		}
		
		if(!show_logo.isRecycled()){
			show_logo.recycle();
			show_logo = null;
		}
		
		if(!radio_logo.isRecycled()){
			radio_logo.recycle();
			radio_logo = null;
		}

	}

	private void init() {
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (!init_f) {

			init_f = true;

			Resources res = getResources();

			width = getWidth();
			// Fits the 480:800 ratio into the view: a 720x1280 view gives 0.667 against 0.625, so
			// height becomes 720/480*800 = 1200; a 1080x1200 view gives 0.444 against 0.667, so
			// width becomes 1200/800*480 = 720.
			height = getHeight();

			// 缩放高度与宽度，保持 480x800 的比例
			if (MyMainView.define_width / width >= MyMainView.define_height
					/ height) {
				// 以宽度为主，缩小高
				height = (width / MyMainView.define_width)
						* MyMainView.define_height;
			} else {
				// 以高度为主，缩小宽
				width = (height / MyMainView.define_height)
						* MyMainView.define_width;
			}

			// 调节 alonso 图像大小，以适应 定义的分辨率 !
			show_logo = zoomBitmap(BitmapFactory.decodeResource(res,
					R.drawable.alonso_ico), (int) (width * 0.3375f),
					(int) (height * 0.14125f));
			// On the design grid the logo sits at x 159 and y 25, because 0.33125*480 is 159 and
			// 0.03125*800 is 25.
			show_x = (int) (width * 0.33125f);
			show_y = (int) (height * 0.03125f);

			///////////////////////////////////////////////////////////////////

			bt_button = zoomBitmap(BitmapFactory.decodeResource(res,
					R.drawable.bt_ico), (int) (width * 0.49791667f/* 239/480 */),
					(int) (height * 0.30375f/* 243/800 */));

			// bt_x 应与，设计稿一致
			bt_x = (int) (width * (34f / 480f));
			// With a fitted width of 720, bt_x is 720*34/480 = 51 pixels.
			bt_y = (int) (height * (136f / 800f));

			///////////////////////////////////////////////////////////////////

			radio_logo = zoomBitmap(BitmapFactory.decodeResource(res,
					R.drawable.radio_ico),
					(int) (width * 0.49791667f/* 239/480 */),
					(int) (height * 0.29875f/* 239/800 */));
			radio_x = (int) (width * (202f / 480f));
			radio_y = (int) (height * (266f / 800f));

			///////////////////////////////////////////////////////////////////

			music_button = zoomBitmap(BitmapFactory.decodeResource(res,
					R.drawable.music_ico),
					(int) (width * 0.49791667f/* 239/480 */),
					(int) (height * 0.29875f/* 239/800 */));

			// music_x 应与，设计稿一致
			music_x = (int) (width * (42f / 480f));
			music_y = (int) (height * (412f / 800f));

			///////////////////////////////////////////////////////////////////

			tf_button = zoomBitmap(BitmapFactory.decodeResource(res,
					R.drawable.tf_ico), (int) (width * 0.49791667f/* 239/480 */),
					(int) (height * 0.3f/* 240/800 */));

			tf_x = (int) (width * (217f / 480));

			tf_y = (int) (height * (528f / 800));

			////////////////////////////////////////////////////////////////////
		}

		paint.setColor(Color.WHITE);

		paint.setStrokeWidth(6f);

		// setColor above resets the alpha to 255, so a pressed icon is drawn at 30% alpha on
		// every frame.
		paint.setAlpha(Math.round(paint.getAlpha() * 0.3f));

		// The logo is drawn with no paint, so it is never dimmed.
		canvas.drawBitmap(show_logo, show_x, show_y, null);

		// 正在点击事件中
		if (bt_press_f)
			canvas.drawBitmap(bt_button, bt_x, bt_y, paint);
		else
			canvas.drawBitmap(bt_button, bt_x, bt_y, null);

		// 正在点击
		if (music_press_f)
			canvas.drawBitmap(music_button, music_x, music_y, paint);
		else
			canvas.drawBitmap(music_button, music_x, music_y, null);

		// 正在点击事件中
		if (radio_press_f)
			canvas.drawBitmap(radio_logo, radio_x, radio_y, paint);
		else
			canvas.drawBitmap(radio_logo, radio_x, radio_y, null);

		// 正在点击事件中，透明画笔
		if (tf_press_f)
			canvas.drawBitmap(tf_button, tf_x, tf_y, paint);
		else
			canvas.drawBitmap(tf_button, tf_x, tf_y, null);

	}

}
