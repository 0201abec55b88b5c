/*
 * Intercepts the grid's touch stream to run its own drag. A press on an item arms a long-press
 * timer, moving past the touch slop disarms it, and when it fires a snapshot of the item is taken.
 * Moves then only redraw that snapshot under the finger, and release reports the drop to the
 * listener. Once a drag starts, the grid itself sees no further events from that gesture.
 */
package com.dravitec.qitupp.qitu.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

/**
 * A grid whose items are reordered by dragging: a long press picks an item up, a copy of it
 * follows the finger, and dropping it on another item calls onChange(from, to).
 */
public class DragGridView extends GridView {
	/**
	 * Set through setOnChangeListener. When it is null, drops are ignored.
	 */
	private OnChanageListener onChanageListener;
	private Handler mHandler = new Handler();
	private boolean isDrag = false;
	/**
	 * Adapter position under the finger at ACTION_DOWN, which becomes the drag's source.
	 */
	private int dragPosition = INVALID_POSITION;
	private Bitmap dragBitmap;
	/**
	 * offsetX and offsetY hold where the finger grabbed the item, so the snapshot keeps that point
	 * under the finger.
	 */
	private int downX, downY, moveX, moveY, offsetX, offsetY;
	private Paint paint = new Paint();

	public interface OnChanageListener {
		/** The item at from was dropped on the item at to. */
		public void onChange(int from, int to);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 180 of 255 makes the dragged copy translucent over the grid.
		paint.setAlpha(180);
	}

	public void setOnChangeListener(OnChanageListener onChanageListener) {
		this.onChanageListener = onChanageListener;
	}

	private Runnable mLongClickRunnable = new Runnable() {
		@Override
		public void run() {
			// Child indexes count only visible rows. For example, position 12 with first visible
			// position 8 is child 4, and a child that has since scrolled away gives null, so no
			// drag starts.
			View item = getChildAt(dragPosition - getFirstVisiblePosition());
			if (item == null) {
				return;
			}
			isDrag = true;
			// For example, a press at x 120 on an item whose left is 100 gives offsetX 20. A
			// finger later at 300 draws the copy from 280.
			offsetX = downX - item.getLeft();
			offsetY = downY - item.getTop();
			dragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
			item.draw(new Canvas(dragBitmap));
			// Keeps scrolling parents from taking the moves that follow.
			getParent().requestDisallowInterceptTouchEvent(true);
			// The press became a drag, so the item gets no click from it.
			MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, downX, downY, 0);
			// Going through super skips this class's own ACTION_CANCEL branch, which would end the
			// drag just started.
			DragGridView.super.dispatchTouchEvent(cancel);
			cancel.recycle();
			invalidate();
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = moveX = x;
			downY = moveY = y;
			dragPosition = pointToPosition(x, y);
			if (dragPosition != INVALID_POSITION) {
				// Only a press that lands on an item can become a drag.
				mHandler.postDelayed(mLongClickRunnable, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			moveX = x;
			moveY = y;
			if (isDrag) {
				invalidate();
				// Returning without super keeps the grid from scrolling or pressing during a drag.
				return true;
			}
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// Moving farther than the slop before the timeout counts as scrolling, so the long
			// press is disarmed.
			if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) {
				mHandler.removeCallbacks(mLongClickRunnable);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(mLongClickRunnable);
			if (isDrag) {
				isDrag = false;
				dragBitmap = null;
				invalidate();
				int to = pointToPosition(x, y);
				// Only a real lift on a different item reports a move. A cancel just drops the
				// copy.
				if (ev.getAction() == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != dragPosition
						&& onChanageListener != null) {
					onChanageListener.onChange(dragPosition, to);
				}
				// Consuming the event means the grid gets no up, so it issues no item click.
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isDrag && dragBitmap != null) {
			// Drawn after the children, so the copy lies on top of them.
			canvas.drawBitmap(dragBitmap, moveX - offsetX, moveY - offsetY, paint);
		}
	}
}
