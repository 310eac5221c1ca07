/*
 * File helpers: copying one file to a path whose parent directories are created on demand,
 * formatting a byte count in binary units with two decimals, and adding up the sizes under a
 * directory recursively. The methods share no state.
 */
package com.zennovan.photoalbum.dutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtils {

	/**
	 * Creates missing parent directories. Returns false on any failure; the streams are closed
	 * either way. A path with no parent throws inside the try, which also gives false.
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		int byteread = 0;
		try {
			File file = new File(newPath);
			File parentDir = file.getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			try (InputStream inStream = new FileInputStream(oldPath); // 读入原文件
					OutputStream outStream = new FileOutputStream(newPath)) {
				// Copies in 1 KB chunks until read() reports the end of the stream.
				byte[] buffer = new byte[1024];
				while ((byteread = inStream.read(buffer)) > 0) {
					outStream.write(buffer, 0, byteread);
				}
			}
		} catch (Exception e) {
			return false;

		}
		return true;

	}

	/**
	 * 通过文件大小返回M,B,K等
	 */
	public static String formatFileSize(long filesize) {
		// 1536 bytes gives "1.50KB" and 1048576 gives "1.00MB". Sizes below 1024 print as whole
		// bytes, such as "512B".
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (filesize < 1024) {
			fileSizeString = filesize + "B";
		} else if (filesize < 1048576) {
			fileSizeString = df.format((double) filesize / 1024) + "KB";
		} else if (filesize < 1073741824) {
			fileSizeString = df.format((double) filesize / 1048576) + "MB";
		} else {
			fileSizeString = df.format((double) filesize / 1073741824) + "G";
		}
		return fileSizeString;
	}
	
	/**
	 * 遍历文件夹
	 */
	public static long getFolderSize(File path) {
		long size = 0;
		// A null path, a plain file and an unreadable directory (listFiles() returns null) all
		// give 0.
		if (path == null) {
			return size;
		} else if (!path.isDirectory()) {
			return size;
		}
		File[] files = path.listFiles();
		if (files == null) {
			return size;
		}
		for (File file : files) {
			// 如果下面还有文件
			if (file.isDirectory()) {
				size = size + file.length();
				size = size + getFolderSize(file);
			} else if (file.isFile()) {
				size = size + file.length();
			}
		}
		return size;
	}
}
