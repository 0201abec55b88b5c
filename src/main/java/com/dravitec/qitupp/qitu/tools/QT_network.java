package com.dravitec.qitupp.qitu.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads images and model zips from the network in the background and answers on the main thread.
 * With sfhc (the default) a loaded image is cached in memory and kept in external
 * qt_PhotoWallFalls/, so the same url is answered at once the next time.
 */
public class QT_network {
	final String TAG = getClass().getSimpleName();

	/** Whether what this loader loads is cached. */
	public boolean sfhc = true;

	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private static ExecutorService executor = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		/** The loaded image, or null when the load failed. */
		public void imageLoaded(Drawable imageDrawable);
	}

	public interface ZipCallback {
		public void zipLoaded(int myid);
	}

	/**
	 * Returns the cached image at once, else null; then loads it in the background and hands it
	 * to the callback on the main thread.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		if (imageUrl == null) {
			return null;
		}
		if (sfhc) {
			SoftReference<Drawable> ref = imageCache.get(imageUrl);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
			File cached = cacheFile(imageUrl);
			if (cached.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(cached.getPath());
				if (bm != null) {
					Drawable d = new BitmapDrawable(bm);
					imageCache.put(imageUrl, new SoftReference<Drawable>(d));
					return d;
				}
			}
		}
		final boolean keep = sfhc;
		executor.execute(new Runnable() {
			public void run() {
				final Drawable d = loadImageFromUrl(imageUrl, keep);
				handler.post(new Runnable() {
					public void run() {
						if (d != null && keep) {
							imageCache.put(imageUrl, new SoftReference<Drawable>(d));
						}
						imageCallback.imageLoaded(d);
					}
				});
			}
		});
		return null;
	}

	private Drawable loadImageFromUrl(String url, boolean keep) {
		try {
			byte[] data = download(url);
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bm == null) {
				return null;
			}
			if (keep) {
				File f = cacheFile(url);
				f.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(f);
				out.write(data);
				out.close();
			}
			return new BitmapDrawable(bm);
		} catch (IOException e) {
			Log.e(TAG, "load " + url + ": " + e);
			return null;
		}
	}

	/**
	 * Downloads the model's zip (box, resolved against the server when relative) and unpacks it
	 * into external Models/<id>/, then calls zipLoaded(id) on the main thread.
	 */
	public void getZip(final String box, final int id, final ZipCallback zipCallback) {
		executor.execute(new Runnable() {
			public void run() {
				String url = box.startsWith("http://") || box.startsWith("https://") ? box : QT_RestClient.BASE_URL + "/" + box;
				File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Models/" + String.valueOf(id));
				try {
					byte[] data = download(url);
					ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(data));
					ZipEntry entry;
					byte[] buffer = new byte[8192];
					while ((entry = zip.getNextEntry()) != null) {
						File f = new File(dir, entry.getName());
						if (entry.isDirectory()) {
							f.mkdirs();
							continue;
						}
						f.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(f);
						int n;
						while ((n = zip.read(buffer)) > 0) {
							out.write(buffer, 0, n);
						}
						out.close();
					}
					zip.close();
				} catch (IOException e) {
					Log.e(TAG, "zip " + url + ": " + e);
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						zipCallback.zipLoaded(id);
					}
				});
			}
		});
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/** The file in qt_PhotoWallFalls/ that keeps the image of this url. */
	private static File cacheFile(String url) {
		String name;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : md5) {
				sb.append(String.format("%02x", b));
			}
			name = sb.toString();
		} catch (Exception e) {
			name = String.valueOf(url.hashCode());
		}
		return new File(Environment.getExternalStorageDirectory().getPath() + "/qt_PhotoWallFalls/" + name);
	}
}
