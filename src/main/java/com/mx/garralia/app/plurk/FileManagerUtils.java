package com.mx.garralia.app.plurk;

import java.io.File;

/**
 * File types by extension, for the file browser's icons and viewers.
 */
public class FileManagerUtils {

	/** Always holds a "/"; the catch-all type when the extension is unknown. */
	public static String getMIMEType(File f) {
		String name = f.getName();
		String end = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (end.matches("m4a|mp3|mid|xmf|ogg|wav|amr|aac|wma")) {
			return "audio/*";
		} else if (end.matches("3gp|mp4|avi|wmv|mkv|mov|rmvb")) {
			return "video/*";
		} else if (end.matches("jpg|jpeg|gif|png|bmp")) {
			return "image/*";
		} else if (end.equals("apk")) {
			return "application/vnd.android.package-archive";
		} else if (end.equals("zip")) {
			return "application/zip";
		} else if (end.matches("html?")) {
			return "text/html";
		} else if (end.equals("txt")) {
			return "text/plain";
		} else if (end.equals("doc")) {
			return "application/msword";
		} else if (end.equals("wps")) {
			return "application/vnd.ms-works";
		}
		return "*/*";
	}

	public static boolean isImageFile(File f) {
		return getMIMEType(f).startsWith("image/");
	}
}
