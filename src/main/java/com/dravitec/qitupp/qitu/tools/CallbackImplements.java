/*
 * Wraps one ImageView, given at construction, as a QT_network image callback.
 */
package com.dravitec.qitupp.qitu.tools;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Shows the loaded image in its ImageView.
 */
public class CallbackImplements implements QT_network.ImageCallback {
	private ImageView imageView;

	public CallbackImplements(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public void imageLoaded(Drawable imageDrawable) {
		// A failed load arrives as null, and the view then keeps whatever it already shows.
		if (imageDrawable != null) {
			imageView.setImageDrawable(imageDrawable);
		}
	}
}
