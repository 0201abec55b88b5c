package com.dravitec.qitupp.qitu.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;

/**
 * Measures a file or a folder tree and writes the size readably.
 */
public class GetFileSizeUtil {

	/**
	 * The size in bytes of a file, or of all files under a folder. Throws when it does not exist.
	 */
	public long getFileSize(File f) throws Exception {
		if (!f.exists()) {
			throw new FileNotFoundException(f.getPath());
		}
		if (!f.isDirectory()) {
			return f.length();
		}
		long size = 0;
		File[] flist = f.listFiles();
		if (flist != null) {
			for (File one : flist) {
				size = size + getFileSize(one);
			}
		}
		return size;
	}

	/**
	 * For example 1536 gives "1.50KB".
	 */
	public String FormetFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("#0.00");
		if (fileS < 1024) {
			return df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			return df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			return df.format((double) fileS / 1048576) + "MB";
		} else {
			return df.format((double) fileS / 1073741824) + "GB";
		}
	}
}
