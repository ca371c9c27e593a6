/*
 * Shrinks a picture into a JPEG whose longer side is at most 1280 pixels, and deletes a file or a
 * whole folder tree depth first.
 */
package com.pellelin.app100007721;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * 文件工具：压缩图片、删除文件
 */
public class FileUtils {

	private static final int MAX_SIDE = 1280;

	/*
	 * 把path的图片压缩成JPEG，保存到newPath
	 */
	public static File compressFile(String path, String newPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int scale = 1;
		// Doubles scale until the longer side fits. For 2000x1500, 2000/1 is over 1280 but 2000/2
		// is 1000, so scale is 2 and the result is 1000x750.
		while (Math.max(opts.outWidth, opts.outHeight) / scale > MAX_SIDE) {
			scale *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		File file = new File(newPath);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/*
	 * 删除文件或文件夹及其内容
	 */
	public static void DeleteFile(File file) {
		// listFiles returns null for a plain file, so only folders recurse. Children go first
		// because a folder must be empty before delete succeeds.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteFile(child);
			}
		}
		file.delete();
	}
}
