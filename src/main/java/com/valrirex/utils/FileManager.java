/*
 * Builds the file storage directory as CommonUtils.getRootFilePath() followed by
 * com.valriRex/files/, ending with a slash.
 */
package com.valrirex.utils;

public class FileManager {

	/**
	 * 获取文件存储的目录
	 * 
	 * @return 文件存放路径
	 */
	public static String getSaveFilePath() {
		if (CommonUtils.hasSDCard()) {
			return CommonUtils.getRootFilePath() + "com.valriRex/files/";
		} else {
			return CommonUtils.getRootFilePath() + "com.valriRex/files/";
		}
	}
}
