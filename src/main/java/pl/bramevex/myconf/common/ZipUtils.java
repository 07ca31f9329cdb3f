/*
 * Unpacks the first entry of an in-memory ZIP archive into a memory buffer, throwing IOException
 * when there is no entry.
 */
package pl.bramevex.myconf.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * @return the bytes of the single entry of the archive
     */
    public static ByteArrayOutputStream unzip(byte[] zip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
        try {
            ZipEntry entry = zis.getNextEntry();
            if (entry == null)
                throw new IOException("The archive has no entry");
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the current entry, so only the first entry is copied,
            // at most 8192 bytes at a time.
            while ((read = zis.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            zis.close();
        }
        return out;
    }
}
