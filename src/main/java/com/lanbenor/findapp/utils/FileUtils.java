package com.lanbenor.findapp.utils;

import com.lanbenor.framework.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * The part of path after its last sep, or the whole path when sep is not in it.
	 */
	public static String getName(String path, String sep) {
		return path.substring(path.lastIndexOf(sep) + sep.length());
	}

	/**
	 * Copies the file src to dst, creating dst's folder when needed.
	 */
	public static void copyFile(String src, String dst) throws IOException {
		File dstFile = new File(dst);
		dstFile.getParentFile().mkdirs();
		InputStream is = new FileInputStream(src);
		OutputStream os = null;
		try {
			os = new FileOutputStream(dstFile);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
		} finally {
			CommonUtil.close(is);
			CommonUtil.close(os);
		}
	}

	/**
	 * Copies the folder srcDir with everything in it to dstDir.
	 */
	public static void copyFolderFile(String srcDir, String dstDir) throws IOException {
		new File(dstDir).mkdirs();
		File[] files = new File(srcDir).listFiles();
		if (files == null)
			throw new IOException("Cannot list " + srcDir);
		for (File file : files) {
			String dst = dstDir + File.separator + file.getName();
			if (file.isDirectory())
				copyFolderFile(file.getPath(), dst);
			else
				copyFile(file.getPath(), dst);
		}
	}

	/**
	 * Writes obj, which must be Serializable, to path; a failure is only logged.
	 */
	public static void saveObject(String path, Object obj) {
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(new FileOutputStream(path));
			os.writeObject(obj);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			CommonUtil.close(os);
		}
	}

	/**
	 * Reads back an object written by saveObject.
	 */
	public static Object readObject(String path) throws IOException, ClassNotFoundException {
		ObjectInputStream is = new ObjectInputStream(new FileInputStream(path));
		try {
			return is.readObject();
		} finally {
			CommonUtil.close(is);
		}
	}
}
