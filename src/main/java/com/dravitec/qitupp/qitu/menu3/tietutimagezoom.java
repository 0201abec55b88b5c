/*
 * Draws a sticker bitmap stretched to the view's size. resetbitmap sets that size to the stored
 * width and height times the zoom, and resettext first takes the width and height from the current
 * bitmap. When checked, the view draws a frame and, for picture stickers, a delete square in the
 * top right corner. Each touch goes first to the listener; when moveable, it then drags the view
 * by its RelativeLayout margins. The view must therefore sit in a RelativeLayout before
 * resetbitmap or a drag.
 */
package com.dravitec.qitupp.qitu.menu3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A sticker on a page inside a RelativeLayout: a text image (istext) or a picture, drawn at its
 * bitmap's size times its zoom. Checked, it shows a frame, and a picture sticker also a delete
 * corner that goes to the listener's onttdelclick. When moveable, a finger moves it by changing
 * its margins. Every touch also goes to the listener.
 */
public class tietutimagezoom extends View {
	public Bitmap mainBmp;
	public boolean istext;
	public boolean moveable;
	public Typeface mytypeface = new Typeface();
	private int mwidth, mheight;
	private float zoom;
	private boolean checked;
	private Paint framepaint, delpaint, deltextpaint;
	private int lastx, lasty;
	private onttimagezoomclickListener mylistener;
	/**
	 * Side of the delete square in pixels; the × is drawn at three quarters of it, 18 px.
	 */
	private static final int DELSIZE = 24;

	public interface onttimagezoomclickListener {
		public void onttimagezoomclick(MotionEvent event, tietutimagezoom ttimagezoom);

		public void onttdelclick(tietutimagezoom ttimagezoom);
	}

	public void setlistener(onttimagezoomclickListener listener) {
		mylistener = listener;
	}

	public tietutimagezoom(Context context, Bitmap bmp, int width, int height, float zoom) {
		super(context);
		mainBmp = bmp;
		mwidth = width;
		mheight = height;
		this.zoom = zoom;
		framepaint = new Paint();
		framepaint.setStyle(Paint.Style.STROKE);
		framepaint.setStrokeWidth(2);
		framepaint.setColor(Color.parseColor("#1E88E5"));
		delpaint = new Paint();
		delpaint.setColor(Color.parseColor("#E53935"));
		deltextpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		deltextpaint.setColor(Color.WHITE);
		deltextpaint.setTextSize(DELSIZE * 3 / 4);
		deltextpaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setChacked(boolean chacked) {
		checked = chacked;
		invalidate();
	}

	//按图片大小和缩放设定视图大小
	public void resetbitmap() {
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) getLayoutParams();
		// Fractions are cut off: 200 × 1.5 gives 300, while 201 × 1.5 gives 301 from 301.5.
		param.width = (int) (mwidth * zoom);
		param.height = (int) (mheight * zoom);
		setLayoutParams(param);
	}

	//文字图片换过后，按新图片的大小重设
	public void resettext() {
		mwidth = mainBmp.getWidth();
		mheight = mainBmp.getHeight();
		resetbitmap();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mainBmp != null) {
			// The bitmap is stretched to the view's current size, so the zoom takes effect only
			// through the layout size.
			canvas.drawBitmap(mainBmp, null, new RectF(0, 0, getWidth(), getHeight()), null);
		}
		if (checked) {
			canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, framepaint);
			if (!istext) {
				canvas.drawRect(getWidth() - DELSIZE, 0, getWidth(), DELSIZE, delpaint);
				canvas.drawText("×", getWidth() - DELSIZE / 2, DELSIZE * 3 / 4, deltextpaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A down press inside the 24-pixel corner square of a checked picture sticker only calls
		// onttdelclick and consumes the touch, so the general listener never sees it. On a
		// 300-px-wide view this means x ≥ 276 and y ≤ 24.
		if (event.getAction() == MotionEvent.ACTION_DOWN && checked && !istext
				&& event.getX() >= getWidth() - DELSIZE && event.getY() <= DELSIZE) {
			if (mylistener != null) {
				mylistener.onttdelclick(this);
			}
			return true;
		}
		if (mylistener != null) {
			mylistener.onttimagezoomclick(event, this);
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Screen coordinates are used because the view moves with each drag; coordinates
				// local to the view would shift by the same step and cancel the movement.
				lastx = (int) event.getRawX();
				lasty = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (moveable) {
					int x = (int) event.getRawX();
					int y = (int) event.getRawY();
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) getLayoutParams();
					// Margins change by the finger's travel since the last event, so a 10-px move
					// to the right adds 10 to leftMargin.
					param.leftMargin += x - lastx;
					param.topMargin += y - lasty;
					setLayoutParams(param);
					lastx = x;
					lasty = y;
				}
				break;
		}
		// Returning true for every event keeps the following move events coming to this view.
		return true;
	}
}
