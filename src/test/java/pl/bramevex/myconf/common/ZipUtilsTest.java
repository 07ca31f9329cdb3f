/*
 * Checks ZipUtils.unzip: a one-entry archive yields exactly the entry's bytes, and input that is
 * not a zip archive throws IOException.
 */
package pl.bramevex.myconf.common;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipUtilsTest {

    @Test
    public void unzipGivesTheBytesOfTheArchivesOneEntry() throws IOException {
        // 200000 bytes from a Random seeded with 7 give the same data on every run.
        byte[] database = new byte[200000];
        new Random(7).nextBytes(database);
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(archive);
        zip.putNextEntry(new ZipEntry("efa2017"));
        zip.write(database);
        zip.closeEntry();
        // Closing the stream writes the archive's central directory, so the byte array holds a
        // complete archive.
        zip.close();

        assertArrayEquals(database, ZipUtils.unzip(archive.toByteArray()).toByteArray());
    }

    @Test(expected = IOException.class)
    public void bytesThatAreNoArchiveAreAnError() throws IOException {
        ZipUtils.unzip("<html>Not found</html>".getBytes("UTF-8"));
    }
}
