/*
 * Ensures a directory path exists, returning true if it already was a directory or mkdirs created
 * it.
 */
package com.valrirex.utils;

import java.io.File;

public class FileHelper {

	/**
	 * 创建目录（包括上级目录）
	 */
	public static boolean createDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}
}
