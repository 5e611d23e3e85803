package com.allaria.doss2014.bang.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of adapter items: the current item sits in the middle with its label, a few
 * items show above and below, and a drag moves the current item by one per item height.
 */
public class WheelView extends View {

	// items drawn above and below the current one
	private static final int VISIBLE_AROUND = 2;

	/** Text size of the items, in pixels. */
	public int TEXT_SIZE = 24;

	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private String label = null;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastTouchY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/**
	 * An index past either end wraps on a cyclic wheel and is ignored on another.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic)
				return;
			// Adding count before the second modulo keeps negatives in 0..count-1: -1 with 10
			// items gives 9.
			index = ((index % count) + count) % count;
		}
		// Listeners hear only real changes, with the old and the new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners)
				listener.onChanged(this, old, currentItem);
			invalidate();
		}
	}

	private int getItemHeight() {
		// One and a half text heights: 24 px text gives 36 px rows.
		return TEXT_SIZE * 3 / 2;
	}

	/** The item text at that distance from the current one, or null where there is none. */
	private String itemAt(int offset) {
		int count = adapter.getItemsCount();
		int index = currentItem + offset;
		// On a non-cyclic wheel the index may fall outside the list; onDraw skips the null item
		// that gives.
		if (isCyclic)
			index = ((index % count) + count) % count;
		return adapter.getItem(index);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int itemHeight = getItemHeight();
		float centerY = getHeight() / 2f;
		itemPaint.setTextSize(TEXT_SIZE);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		for (int offset = -VISIBLE_AROUND; offset <= VISIBLE_AROUND; offset++) {
			String text = itemAt(offset);
			if (text == null)
				continue;
			if (offset == 0 && label != null)
				text = text + label;
			itemPaint.setColor(offset == 0 ? Color.WHITE : Color.GRAY);
			// The TEXT_SIZE / 3 shift moves the baseline down so the text sits about centred on
			// its row.
			canvas.drawText(text, getWidth() / 2f, centerY + offset * itemHeight + TEXT_SIZE / 3f, itemPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			// Taking the down event is what makes the moves arrive.
			return true;
		case MotionEvent.ACTION_MOVE:
			// The cast truncates, so a drag shorter than a row moves nothing: with 36 px rows, 80
			// px down gives 2 steps.
			int steps = (int) ((event.getY() - lastTouchY) / getItemHeight());
			if (steps != 0) {
				// dragging down brings the items above into the middle
				lastTouchY += steps * getItemHeight();
				int count = adapter == null ? 0 : adapter.getItemsCount();
				int target = currentItem - steps;
				if (!isCyclic)
					target = Math.max(0, Math.min(count - 1, target));
				setCurrentItem(target);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
