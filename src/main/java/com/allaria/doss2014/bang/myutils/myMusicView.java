/*
 * Draws a record-player control with a vertical volume slider and a tonearm that swings over a
 * spinning disc, and reports changes to one OnMySeekBarChangeListener. All bitmaps and positions
 * are built on the first onDraw, from a 480 by 603 layout fitted into the view, so touch handling
 * and cancel depend on a draw having happened. Two java.util.Timer tasks post messages to
 * discoHandler: one steps the arm angle toward the end matching isPlay, the other spins the disc
 * while the arm is at its full angle, or near it while dragged. setDegrees is where the arm angle
 * is clamped and where the disc timer starts or stops, firing onPlayStateChanged on each
 * transition.
 */
package com.allaria.doss2014.bang.myutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allaria.doss2014.bang.R;

import java.util.Timer;
import java.util.TimerTask;

public class myMusicView extends View {

	// 音乐机
	private static final float MAX_DEGREES = 22.7f;
	/**
	 * Message codes for discoHandler: 256 advances the disc one step, 257 moves the arm one step.
	 */
	private static final int MESSAGE_DISCO_ROTATE = 256;
	private static final int MESSAGE_READER_ROTATE = 257;

	private OnMySeekBarChangeListener mOnSeekBarChangeListener = null;
	private Paint paint = new Paint();
	/**
	 * Fitted layout size, -1 until the first onDraw replaces them with the largest 480:603
	 * rectangle that fits the view.
	 */
	private float width = -1, height = -1;
	private boolean init_f = false;
	/**
	 * Which gesture owns the current touch, chosen on ACTION_DOWN; at most one is true because the
	 * volume ball is tested first.
	 */
	private boolean volumeSliderPress = false;
	private boolean readerPress = false;

	private Bitmap volumeBackground = null;
	private int volumeBackground_x, volumeBackground_y;
	private Bitmap VolumeBall = null;
	private int VolumeBall_x, VolumeBall_y;
	/**
	 * Ball top edge at progress 0 (Min, lower on screen) and at mMax (Max, higher), so Min_y is
	 * greater than Max_y.
	 */
	private int VolumeBall_Min_y, VolumeBall_Max_y;
	private int mMax = 15;
	private int mProgress = 0;

	// 音乐机
	private Bitmap musicRead_1 = null;
	private int musicRead_1_x, musicRead_1_y;
	private Bitmap musicRead_2 = null;
	private int musicRead_2_x, musicRead_2_y;
	/**
	 * Arm angle, kept between 0 (rest) and MAX_DEGREES (over the disc) by setDegrees; matrix holds
	 * the matching transform used for drawing.
	 */
	private float degrees = 0;
	private float musicRead_2_sx, musicRead_2_sy;
	private Bitmap musicRead_3 = null;
	private int musicRead_3_x, musicRead_3_y;
	/**
	 * Arm tip x at full angle (left) and at rest (right); drag positions between them map linearly
	 * to the angle.
	 */
	private int musicRead_left_centerX, musicRead_right_centerX;
	private Bitmap music_disco_image = null;
	private int music_disco_image_x, music_disco_image_y;
	private Matrix matrix = new Matrix();
	private Matrix discMatrix = new Matrix();
	private Bitmap music_disco_image_1 = null;
	private int music_disco_image_1_x, music_disco_image_1_y;
	/**
	 * Disc angle, advanced 4 degrees per disc tick and wrapped to 0 once past 360.
	 */
	private float discoDegrees = 0;

	/**
	 * Each is null while its animation is stopped; the null checks keep at most one timer of each
	 * kind running.
	 */
	private Timer readerTimer = null, discoTimer = null;

	private boolean isPlay = false;

	/**
	 * Origin flag passed to onPlayStateChanged; set by setPlay and by a hit on the arm.
	 */
	private boolean mFromUser = false;

	public myMusicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setOnSeekBarChangeListener(OnMySeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}

	/**
	 * Unregisters the listener associated with this view.
	 *
	 * @param l The listener to be removed.
	 * @see #setOnSeekBarChangeListener(OnMySeekBarChangeListener)
	 */
	public void removeOnSeekBarChangeListener(OnMySeekBarChangeListener l) {
		mOnSeekBarChangeListener = null;
	}

	public synchronized int getMax() {
		return mMax;
	}

	public synchronized void setMax(int volume_max) {
		mMax = (volume_max <= 0) ? 0 : volume_max;
	}

	public synchronized int getProgress() {
		return mProgress;
	}

	public synchronized void setProgress(int volume_progress) {
		// Only values above mMax are clamped; the ball moves on the next onDraw, which reads
		// mProgress.
		mProgress = (volume_progress > mMax) ? mMax : volume_progress;
		invalidate();
	}

	public Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Each axis scales on its own, so the aspect ratio is not kept: a 200x100 source sized to
		// 50x50 gets factors 0.25 and 0.5.
		float scaleWidth = ((float) w / width);
		float scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidth, scaleHeight);
		// The source bitmap is recycled after scaling. Callers must not use it again and should
		// pass a freshly decoded bitmap. At its own size createBitmap returns the source itself,
		// which is kept.
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		if (!bitmap.isRecycled() && newbmp != bitmap) {
			bitmap.recycle();
		}
		return newbmp;
	}

	/**
	 * Rotates the arm about its pivot inside the bitmap, then translates it to its screen spot;
	 * rotating first keeps the pivot fixed on the arm.
	 */
	private synchronized void setThisDegrees(float degrees) {
		this.degrees = degrees;
		matrix.setRotate(degrees, musicRead_2_sx, musicRead_2_sy);
		matrix.postTranslate(musicRead_2_x, musicRead_2_y);
		invalidate();
	}

	public synchronized float getDegrees() {
		return degrees;
	}

	public void setDegrees(float degrees) {

		// Clamps to the arm's range; the reader timer's 0.2 steps can overshoot, e.g. 22.6 + 0.2 =
		// 22.8 becomes 22.7.
		if (degrees >= MAX_DEGREES) {
			degrees = MAX_DEGREES;
		}
		if (degrees < 0) {
			degrees = 0;
		}

		setThisDegrees(degrees);

		// The disc starts at the full angle, or 3 degrees earlier (19.7) while the user drags the
		// arm, so it spins before the drag reaches the end.
		float mSet = MAX_DEGREES;
		if (readerPress) {
			mSet = MAX_DEGREES - 3;
		}

		// The null checks make the listener fire only on a change: starting a running timer or
		// stopping a stopped one sends nothing.
		if (degrees >= mSet) {
			if (discoTimer == null) {
				discoTimer = new Timer();
				// Ticks every 40 ms; at 4 degrees per tick the disc turns about 100 degrees per
				// second.
				discoTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						discoHandler.sendEmptyMessage(MESSAGE_DISCO_ROTATE);
					}
				}, 0, 40);

				if (mOnSeekBarChangeListener != null) {
					mOnSeekBarChangeListener.onPlayStateChanged(true, mFromUser);
				}
			}
		} else {
			if (discoTimer != null) {
				discoTimer.cancel();
				discoTimer = null;

				if (mOnSeekBarChangeListener != null) {
					mOnSeekBarChangeListener.onPlayStateChanged(false, mFromUser);
				}
			}
		}
	}

	public synchronized void setPlay(boolean play, boolean animated, boolean isFromUser) {

		// The origin is recorded even when play equals isPlay and nothing else changes.
		mFromUser = isFromUser;
		if (isPlay != play) {
			isPlay = play;
			// Animated moves go 0.2 degrees every 5 ms, so a full 22.7 degree swing takes about
			// 114 ticks, roughly 0.6 s, and discoHandler stops the timer at the end; otherwise the
			// arm jumps straight there.
			if (animated) {
				if (readerTimer == null) {
					readerTimer = new Timer();
					readerTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							discoHandler.sendEmptyMessage(MESSAGE_READER_ROTATE);
						}
					}, 0, 5);
				}
			} else {
				if (play) {
					setDegrees(MAX_DEGREES);
				} else {
					setDegrees(0);
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler discoHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MESSAGE_DISCO_ROTATE) {
				if (music_disco_image != null) {
					discoDegrees = discoDegrees + 4;

					// Wraps once past 360: 356 goes to 360, and the next tick to 0.
					if (discoDegrees > 360) {
						discoDegrees = 0;
					}

					// Rotates about the bitmap centre, then shifts to the disc's top-left
					// position.
					discMatrix.setRotate(discoDegrees, music_disco_image.getWidth() / 2,
							music_disco_image.getHeight() / 2);
					discMatrix.postTranslate(music_disco_image_x, music_disco_image_y);
					invalidate();
				}
			} else if (msg.what == MESSAGE_READER_ROTATE) {
				float mDegrees = getDegrees();
				// Moves the arm toward the end matching isPlay and cancels the timer on the tick
				// after it arrives; setDegrees clamps any overshoot.
				if (isPlay) {
					if (mDegrees >= MAX_DEGREES) {
						if (readerTimer != null) {
							readerTimer.cancel();
							readerTimer = null;
						}
					} else {
						mDegrees = (float) (mDegrees + 0.2);
						setDegrees(mDegrees);
					}
				} else {
					if (mDegrees <= 0) {
						if (readerTimer != null) {
							readerTimer.cancel();
							readerTimer = null;
						}
					} else {
						mDegrees = (float) (mDegrees - 0.2);
						setDegrees(mDegrees);
					}

				}
			}
		}
	};

	boolean flag=false;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false when neither the ball nor the arm is hit declines the gesture, so no
			// MOVE or UP events follow for it.
			volumeSliderPress = CheckVolumePress(event.getX(), event.getY());

			if (volumeSliderPress) {
				readerPress = false;
				return true;
			} else {
				readerPress = CheckReaderPress(event.getX(), event.getY());
				return readerPress;
			}
		case MotionEvent.ACTION_MOVE:
			if (volumeSliderPress) {
				// Volume drags follow the finger's y, arm drags its x.
				VolumeValueChange(event.getY());
				invalidate();
			} else if (readerPress) {
				ReaderValueChange(event.getX());
			}
			break;
		case MotionEvent.ACTION_UP:
			if (volumeSliderPress) {

				volumeSliderPress = false;
				// Pairs with the onStartTrackingTouch sent from CheckVolumePress on the down
				// event.
				if(mOnSeekBarChangeListener != null){
					mOnSeekBarChangeListener.onStopTrackingTouch(this);
				}
			}

			if (readerPress) {
				readerPress = false;

				if (degrees == 0 && degrees == MAX_DEGREES) {
					return super.onTouchEvent(event);
				}
				// A release starts the reader timer, which carries the arm from where the drag
				// left it to 0 or MAX_DEGREES according to isPlay, since dragging does not change
				// isPlay; a timer already running is left to finish.
				if (readerTimer != null) {
					return super.onTouchEvent(event);
				}
				readerTimer = new Timer();
				readerTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						discoHandler.sendEmptyMessage(MESSAGE_READER_ROTATE);
					}
				}, 0, 5);
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private boolean CheckReaderPress(float X, float Y) {
		int x, y, xx, yy;
		int centerX, centerY;

		// The arm can be grabbed only while resting at exactly 0 or MAX_DEGREES, not mid-swing.
		if (degrees != 0 && degrees != MAX_DEGREES) {
			return false;
		}

		// The hit centre is the arm tip: right side at rest, left side when fully swung, with y as
		// a fraction of the layout height.
		if (degrees == 0) {
			centerX = musicRead_right_centerX;
			centerY = (int) (height * 0.82421225f);
		} else {
			centerX = musicRead_left_centerX;
			centerY = (int) (height * 0.76616913f);
		}

		x = Math.round(X);
		y = Math.round(Y);
		xx = Math.abs(centerX - x);
		yy = Math.abs(centerY - y);

		// The hit box reaches 10% of the width and about 13.6% of the height from the tip in each
		// direction.
		if (xx < width * 0.10f && yy < height * 0.13598673f) {
			mFromUser = true;
			return true;
		}

		return false;
	}

	private boolean CheckVolumePress(float X, float Y) {
		int x, y, xx, yy;
		boolean r;
		x = Math.round(X);
		y = Math.round(Y);
		// VolumeBall_x and VolumeBall_y are the ball's top-left corner from the last onDraw; the
		// hit box reaches two ball heights from it in every direction.
		xx = Math.abs(VolumeBall_x - x);
		yy = Math.abs(VolumeBall_y - y);

		r = false;
		if (xx < VolumeBall.getHeight() * 2 && yy < VolumeBall.getHeight() * 2) {

			r = true;

			if(mOnSeekBarChangeListener != null){
				mOnSeekBarChangeListener.onStartTrackingTouch(this);
			}
		}
		return r;
	}

	private void ReaderValueChange(float X) {
		float progress;
		int x = Math.round(X);

		// With width 480 the centres are 85 and 232; X = 158.5 gives 22.7 * 73.5 / 147 = 11.35
		// degrees, and past either centre the angle is pinned to that end.
		if (x >= musicRead_right_centerX) {
			progress = 0;
		} else if (x <= musicRead_left_centerX) {
			progress = MAX_DEGREES;
		} else {
			progress = MAX_DEGREES * (musicRead_right_centerX - X) / (musicRead_right_centerX - musicRead_left_centerX);
		}

		setDegrees(progress);
	}

	private void VolumeValueChange(float Y) {
		int progress, y;

		y = Math.round(Y);
		// Half a ball height is added to both limits. Example: Min_y 500, Max_y 200, ball 20, mMax
		// 15, Y 360 gives 15 * (510 - 360) / 300 = 7.5, rounded to 8.
		if (y >= VolumeBall_Min_y + VolumeBall.getHeight() / 2) {
			progress = 0;
		} else if (y <= VolumeBall_Max_y + VolumeBall.getHeight() / 2) {
			progress = mMax;
		} else {
			progress = Math.round(mMax * ((VolumeBall_Min_y + VolumeBall.getHeight() / 2 - Y) / (VolumeBall_Min_y - VolumeBall_Max_y)));
		}
		setProgress(progress);

		// Reports the clamped value with fromUser true, as this method is reached only from touch
		// events.
		if(mOnSeekBarChangeListener != null){
			mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), true);
		}
	}

	private void init() {
	}

	/**
	 * Call only after the first onDraw, since the bitmaps are created there, and as the last call:
	 * init_f stays true, so a later draw would not recreate them.
	 */
	public void cancel() {
		System.out.println("myMusicView cancel");
		if (discoTimer != null) {
			discoTimer.cancel();
			discoTimer = null;
		}

		if (readerTimer != null) {
			readerTimer.cancel();
			readerTimer = null;
		}
		if (discoHandler != null) {
			// Drops ticks the timers already queued, so no rotation runs after cancel.
			discoHandler.removeCallbacksAndMessages(null);
		}
		if (!volumeBackground.isRecycled()) {
			volumeBackground.recycle();
			volumeBackground = null;
		}
		if (!VolumeBall.isRecycled()) {
			VolumeBall.recycle();
			VolumeBall = null;
		}
		if (!musicRead_1.isRecycled()) {
			musicRead_1.recycle();
			musicRead_1 = null;
		}
		if (!musicRead_2.isRecycled()) {
			musicRead_2.recycle();
			musicRead_2 = null;
		}
		if (!musicRead_3.isRecycled()) {
			musicRead_3.recycle();
			musicRead_3 = null;
		}
		if (!music_disco_image.isRecycled()) {
			music_disco_image.recycle();
			music_disco_image = null;
		}
		if (!music_disco_image_1.isRecycled()) {
			music_disco_image_1.recycle();
			music_disco_image_1 = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The layout is built once, on the first draw, because the view's size is known by then.
		if (!init_f) {
			init_f = true;

			Resources res = getResources();

			width = getWidth();
			height = getHeight();
			// Fits a 480:603 rectangle: a 960x1000 view gives 0.5 < 0.603, so width becomes 1000 /
			// 603 * 480, about 796, and height stays 1000.
			if ((480f / width) >= (603f / height)) {
				height = width / 480f * 603f;
			} else {
				width = height / 603f * 480f;
			}

			// 音量滑动条
			volumeBackground = zoomBitmap(BitmapFactory.decodeResource(res, R.drawable.volume_background_image), (int) (width * 0.077083334f),
					(int) (height * 0.49253732f));
			volumeBackground_y = (int) (height * 0.395f);
			volumeBackground_x = (int) (width * 0.65625f);

			VolumeBall = zoomBitmap(BitmapFactory.decodeResource(res, R.drawable.volume_ball), (int) (width * 0.041666668f), (int) (height * 0.039800994f));
			VolumeBall_x = volumeBackground_x + (int) ((width * 0.0875f) / 2);
			// The ball's travel is inset from each end of the track by 0.625 of a ball height;
			// every size and position here is a fraction of the fitted width or height.
			VolumeBall_Min_y = volumeBackground_y + volumeBackground.getHeight() - VolumeBall.getHeight() - (int) (VolumeBall.getHeight()
					* 0.625f);
			VolumeBall_Max_y = volumeBackground_y + (int) (VolumeBall.getHeight() * 0.625f);

			// 音乐机
			musicRead_1 = zoomBitmap(BitmapFactory.decodeResource(res, R.drawable.music_read_1), (int) (width * 0.44166666f), (int) (width * 0.44166666f));
			musicRead_1_x = (int) (width * 0.39791667f);
			musicRead_1_y = (int) (height * 0.0049751243f);

			musicRead_2 = zoomBitmap(BitmapFactory.decodeResource(res, R.drawable.music_read_2), (int) (width * 0.35833332f),
					(int) (height * 0.9585406f));
			musicRead_2_x = (int) (width * 0.3875f);
			musicRead_2_y = 0;
			// Pivot of the arm inside its bitmap; the matrix is built now so the first frame
			// already shows the current angle.
			musicRead_2_sx = musicRead_2.getWidth() * 0.64534885f;
			musicRead_2_sy = musicRead_2.getHeight() * 0.20761245f;
			matrix.setRotate(degrees, musicRead_2_sx, musicRead_2_sy);
			matrix.postTranslate(musicRead_2_x, musicRead_2_y);

			musicRead_left_centerX = (int) (width * 0.17708333f);
			musicRead_right_centerX = (int) (width * 0.48333332f);

			musicRead_3 = zoomBitmap(BitmapFactory.decodeResource(res, R.drawable.music_read_3), (int) (width * 0.24791667f),
					(int) (height * 0.077943616f));
			musicRead_3_x = (int) (width * 0.42291668f);
			musicRead_3_y = (int) (height * 0.16583748f);

			music_disco_image = zoomBitmap(BitmapFactory.decodeResource(res, R.drawable.music_disco_image_1), (int) (width * 1.1375f),
					(int) (height * 0.90547264f));
			music_disco_image_x = (int) (width * -0.7916667f);
			music_disco_image_y = (int) (height * 0.11608624f);

			discMatrix.setRotate(discoDegrees, music_disco_image.getWidth() / 2, music_disco_image.getHeight() / 2);
			discMatrix.postTranslate(music_disco_image_x, music_disco_image_y);

			music_disco_image_1 = zoomBitmap(BitmapFactory.decodeResource(res, R.drawable.music_disco_image), (int) (width * 0.35833332f),
					(int) (height * 0.8557214f));
			music_disco_image_1_x = 0;
			music_disco_image_1_y = (int) (height * 0.13930348f);
			// 初始化结束
		}

		// 开始绘画
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(6);

		// 画音量滑动条
		canvas.drawBitmap(volumeBackground, volumeBackground_x, volumeBackground_y, null);
		// Linear placement: progress 0 puts the ball at Min_y, mMax puts it at Max_y.
		VolumeBall_y = VolumeBall_Min_y - (int) ((VolumeBall_Min_y - VolumeBall_Max_y) * ((float) mProgress / mMax));
		canvas.drawBitmap(VolumeBall, VolumeBall_x, VolumeBall_y, null);

		// 画音乐机
		canvas.drawBitmap(musicRead_1, musicRead_1_x, musicRead_1_y, null);

		// Later draws cover earlier ones: the disc base, the spinning disc, the arm over the disc,
		// then musicRead_3 on top.
		canvas.drawBitmap(music_disco_image_1, music_disco_image_1_x, music_disco_image_1_y, null);
		canvas.drawBitmap(music_disco_image, discMatrix, null);
		canvas.drawBitmap(musicRead_2, matrix, null);

		canvas.drawBitmap(musicRead_3, musicRead_3_x, musicRead_3_y, null);
	}
	
	/**
	 * Callbacks for volume changes and for touch start and stop on the ball, plus
	 * onPlayStateChanged when the disc starts or stops spinning.
	 */
	public interface OnMySeekBarChangeListener {

		void onProgressChanged(myMusicView view, int progress, boolean fromUser);
		void onPlayStateChanged(boolean playState,boolean fromUser);
		void onStartTrackingTouch(myMusicView view);
		void onStopTrackingTouch(myMusicView view);
	}
}
