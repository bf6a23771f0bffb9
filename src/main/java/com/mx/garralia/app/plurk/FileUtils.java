/*
 * Static helpers that measure disk usage recursively and store or load JSON objects as files named
 * under Configuration.JSON_PATH.
 */
package com.mx.garralia.app.plurk;

import static com.mx.utils.FileUtils.closeQuietly;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
	/**
	 * Sums file lengths by recursing into directories; a missing path, or a directory whose
	 * listing comes back null, counts as 0.
	 */
	public static long getDirSizeInBytes(File path) {
		long ret = 0;
		
		if(path.exists()) {
			if(path.isFile()) {
				ret += path.length();
			}
			else if(path.isDirectory()) {
				File[] flist = path.listFiles();
				if(flist != null) {
					for(File f : flist) {
						ret += getDirSizeInBytes(f);
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Divides bytes by 1024 twice, e.g. 3,145,728 bytes gives 3.0.
	 */
	public static float getDirSizeInMegaBytes(File path) {
		return getDirSizeInBytes(path) / 1024f / 1024f;
	}
	
	public static void writeJSONToFile(String fname, String jsonStr)
	{
		// The name is appended to the base path by plain string concatenation.
		File f = new File(Configuration.JSON_PATH + fname);
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(f);
			// Encodes with the platform default charset, the same charset readJSONFromFile uses to
			// decode via bytes.toString().
			os.write(jsonStr.getBytes());
			os.flush();
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(os);
		}
		
	}
	
	/**
	 * Returns null when the file is missing, cannot be read, or does not hold a JSON object.
	 */
	public static JSONObject readJSONFromFile(String fname)
	{
		JSONObject ret = null;
		File f = new File(Configuration.JSON_PATH + fname);
		StringBuilder strBuilder = new StringBuilder();
		
		try {
			FileInputStream is = new FileInputStream(f);
			byte[] buffer = new byte[1024];
			int len;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while(-1 != (len = is.read(buffer))) {
				bytes.write(buffer, 0, len);
			}
			is.close();
			strBuilder.append(bytes.toString());
			
			ret = new JSONObject(strBuilder.toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

}
