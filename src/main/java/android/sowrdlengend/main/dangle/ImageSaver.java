/*
 * Writes bitmaps as PNG files into the engine's cache folder, and keeps two static flags where
 * saveDone is raised only while saveEnabled is 1.
 */
package android.sowrdlengend.main.dangle;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import engine.ByteStream;

public final class ImageSaver {

	public static int saveEnabled = 0;
	public static int saveDone = 0;

	public static void markSaveDone() {
		if (saveEnabled == 1) {
			saveDone = 1;
		}
	}

	public static void saveBitmap(Bitmap b, String strFilePath) {
		if (b == null) {
			return;
		}

		try {
			// The name is relative to rootDir/cacheFolder, so "shot.png" lands at
			// rootDir/cacheFolder/shot.png; a missing folder gives FileNotFoundException, which is
			// printed and not rethrown.
			String path = ByteStream.rootDir + File.separator
					+ ByteStream.cacheFolder + File.separator + strFilePath;
			FileOutputStream fos = new FileOutputStream(path);
			try {
				// PNG is lossless, so the quality of 100 has no effect; the finally block closes
				// the stream even if compress or flush throws.
				b.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
