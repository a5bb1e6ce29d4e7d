/*
 * Resolves the directory on disk that holds a named account list, so the list can be both located
 * and overwritten there.
 */
package com.dorlarex.fileloading;

import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * 查找账户列表文件所在的classpath目录
 */
public class FilePath {

	/**
	 * 返回classpath中包含该文件的目录；没有该文件时返回classpath的根目录（URL中转义的字符如%20已还原）
	 * @param filename 文件名
	 * @return 目录路径（不以"/"结尾）
	 */
	public static String getFilePath(String filename) {
		ClassLoader loader = FilePath.class.getClassLoader();
		URL url = loader.getResource(filename);
		if (url != null) {
			// URI decoding turns file:/a%20b/classes/x.csv into "/a b/classes/x.csv", and
			// getParent then gives "/a b/classes".
			return new File(URI.create(url.toString()).getSchemeSpecificPart()).getParent();
		}
		url = loader.getResource("");
		if (url != null) {
			return new File(URI.create(url.toString()).getSchemeSpecificPart()).getPath();
		}
		// The last resort is the process's current directory, used when even the classpath root
		// cannot be resolved.
		return ".";
	}
}
