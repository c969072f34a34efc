/*
 * Test helpers that build pack files. useRoot points ByteStream at a temporary root and makes its
 * cache folder, writeZip drops one zipped pack into that folder, and Out assembles the binary
 * content that goes into the pack. Call useRoot before writeZip, because writeZip does not create
 * the cache folder.
 */
package app.table;

import engine.ByteStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the packs the loaders unzip from the cache folder (AppCosmos/<name>, one flat entry). */
final class PackFiles {
    private PackFiles() {
    }

    /** Makes dir the storage root, with an empty cache folder. */
    static void useRoot(File dir) {
        ByteStream.rootDir = dir.getPath();
        new File(dir, ByteStream.cacheFolder).mkdirs();
    }

    /**
     * The zip is named after the pack, and it holds one entry under that same name. Writing the
     * same name again replaces the earlier pack.
     */
    static void writeZip(File dir, String name, byte[] content) throws IOException {
        File zip = new File(new File(dir, ByteStream.cacheFolder), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content);
            out.closeEntry();
        }
    }

    /** Big-endian writer with the string layout of ByteStream.readString. */
    static final class Out {
        /**
         * Every write goes through data into this one buffer, and each method returns this so a
         * whole layout can be chained in one expression.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);

        /**
         * Only the low 8 bits of v are written (DataOutputStream), so b(-1) and b(255) write the
         * same byte. s likewise keeps the low 16 bits.
         */
        Out b(int v) throws IOException { data.writeByte(v); return this; }
        Out s(int v) throws IOException { data.writeShort(v); return this; }
        Out i(int v) throws IOException { data.writeInt(v); return this; }
        Out str(String v) throws IOException {
            byte[] b = v.getBytes("UTF-8");
            // The prefix counts UTF-8 bytes, not characters, so a three-byte character adds 3 to
            // it.
            data.writeInt(b.length);
            data.write(b);
            return this;
        }
        Out bytes(byte[] v) throws IOException { data.write(v); return this; }
        /**
         * Returns a copy of everything written so far. Later writes still go on into the same
         * buffer.
         */
        byte[] get() { return bytes.toByteArray(); }
    }
}
