package com.dravitec.qitupp.qitu.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes local pictures scaled down off the main thread, keeps them, and hands each to the
 * callback with its path.
 */
public class BitmapCache {
	public final String TAG = getClass().getSimpleName();
	/** Longest side of a decoded picture. */
	private static final int MAX_SIZE = 256;

	private Handler handler = new Handler(Looper.getMainLooper());
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private static ExecutorService executor = Executors.newFixedThreadPool(2);

	public interface ImageCallback {
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}

	/**
	 * Shows the bitmap in its view while the view still stands for that path (its tag), as grids
	 * that reuse their views need.
	 */
	public static final ImageCallback tagcallback = new ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView != null && bitmap != null && params[0].equals(imageView.getTag()))
				imageView.setImageBitmap(bitmap);
		}
	};

	/**
	 * Shows the thumbnail when there is one, else the picture at path, scaled down.
	 */
	public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath, final ImageCallback callback) {
		if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)) {
			Log.e(TAG, "no paths pass in");
			return;
		}
		final String path = !TextUtils.isEmpty(thumbPath) ? thumbPath : sourcePath;
		SoftReference<Bitmap> ref = imageCache.get(path);
		if (ref != null) {
			Bitmap bmp = ref.get();
			if (bmp != null && !bmp.isRecycled()) {
				if (callback != null) {
					callback.imageLoad(iv, bmp, sourcePath);
				}
				return;
			}
		}
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bmp = decode(path);
				handler.post(new Runnable() {
					public void run() {
						if (bmp != null) {
							imageCache.put(path, new SoftReference<Bitmap>(bmp));
						}
						if (callback != null) {
							callback.imageLoad(iv, bmp, sourcePath);
						}
					}
				});
			}
		});
	}

	private Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= MAX_SIZE && opts.outHeight / (sample * 2) >= MAX_SIZE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
