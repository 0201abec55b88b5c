package com.dravitec.qitupp.qitu.menu3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A photo inside one mask of a page. The photo (mainBmp, at the size that covers the mask at scale
 * 1) is drawn with its top left corner at the position and enlarged by the scale, then cut to the
 * mask's shape, as PhotoEditorActivity.creadpicture draws the page. One finger moves the photo,
 * two fingers zoom it; every touch also goes to the listener.
 */
public class testimagezoom extends View {
	public Bitmap mainBmp;
	public String imagepath;
	public int myid;
	private Bitmap maskBmp;
	private Paint maskpaint;
	private RectF maskrect;
	private float posx, posy;
	private float scale = 1;
	private float lastx, lasty, lastdist;
	private onimagezoomclickListener mylistener;

	public interface onimagezoomclickListener {
		public void onimagezoomclick(MotionEvent event, testimagezoom imagezoom);
	}

	public void setlistener(onimagezoomclickListener listener) {
		mylistener = listener;
	}

	public testimagezoom(Context context, Bitmap bmp, Bitmap mask, int width, int height) {
		super(context);
		mainBmp = bmp;
		maskBmp = mask;
		maskrect = new RectF(0, 0, width, height);
		maskpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	public void setpositionandsize(Point position, float size) {
		posx = position.x;
		posy = position.y;
		scale = size;
		invalidate();
	}

	public Point getposition() {
		return new Point((int) posx, (int) posy);
	}

	public float getscale() {
		return scale;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		if (mainBmp != null) {
			RectF dst = new RectF(posx, posy, posx + mainBmp.getWidth() * scale, posy + mainBmp.getHeight() * scale);
			canvas.drawBitmap(mainBmp, null, dst, null);
		}
		//蒙板：只留下蒙板不透明处的照片
		if (maskBmp != null) {
			canvas.drawBitmap(maskBmp, null, maskrect, maskpaint);
		}
		canvas.restoreToCount(layer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mylistener != null) {
			mylistener.onimagezoomclick(event, this);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastx = event.getX();
				lasty = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				lastdist = spacing(event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() > 1) {
					//两指缩放，以两指中点为中心
					float dist = spacing(event);
					if (lastdist > 0 && dist > 0) {
						float f = dist / lastdist;
						float mx = (event.getX(0) + event.getX(1)) / 2;
						float my = (event.getY(0) + event.getY(1)) / 2;
						posx = mx - (mx - posx) * f;
						posy = my - (my - posy) * f;
						scale = scale * f;
					}
					lastdist = dist;
				} else {
					posx += event.getX() - lastx;
					posy += event.getY() - lasty;
				}
				lastx = event.getX(0);
				lasty = event.getY(0);
				invalidate();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// the finger left on the photo carries on moving it
				int keep = event.getActionIndex() == 0 ? 1 : 0;
				lastx = event.getX(keep);
				lasty = event.getY(keep);
				break;
		}
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
