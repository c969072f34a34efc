/*
 * Writes the given bytes as stored entries under assets/ in a zip in the given folder, loads that
 * zip as an APK through AssetManager, and replaces ByteStream.appContext with a context whose
 * getAssets answers with that manager.
 */
package game.data;

import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import engine.ByteStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** Points ByteStream's asset reads at the given files, packed as assets of a temporary APK. */
final class TestAssets {
    private TestAssets() {
    }

    /**
     * Names and contents pair up by index, so contents needs at least as many entries as names;
     * each call rewrites dir/assets.apk and replaces appContext, so only the last call's files are
     * visible.
     */
    static void use(File dir, String[] names, byte[][] contents) throws IOException {
        File apk = new File(dir, "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < names.length; i++) {
                ZipEntry entry = new ZipEntry("assets/" + names[i]);
                CRC32 crc = new CRC32();
                crc.update(contents[i]);
                // A STORED entry must have its size and CRC set before putNextEntry, or
                // ZipOutputStream throws ZipException; that is why the CRC32 is computed first.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(contents[i].length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(contents[i]);
                zip.closeEntry();
            }
        }
        // This runs after the try block has closed the stream, so the zip is complete on disk when
        // it is loaded.
        final AssetManager assets = new AssetManager.Builder()
                .addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        ByteStream.appContext = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
