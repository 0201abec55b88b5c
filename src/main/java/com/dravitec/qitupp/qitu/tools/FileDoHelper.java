package com.dravitec.qitupp.qitu.tools;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Deletes and saves the app's files.
 */
public class FileDoHelper {

	/**
	 * Deletes a file, or a folder with all its contents.
	 */
	public static void delete(String path) {
		if (path == null) {
			return;
		}
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Saves a work's page as a JPEG into qt_images/<zpid>/<name> on external storage.
	 */
	public static void saveZpImage(Bitmap bitmap, String name, int zpid) {
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/qt_images/" + String.valueOf(zpid));
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the text, as UTF-8, into the file at path, making its folder when missing.
	 */
	public static void saveFile(String text, String path) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
