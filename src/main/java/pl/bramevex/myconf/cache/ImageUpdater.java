/*
 * Moves images out of a congress database into files in a private app folder. For each image row,
 * updateImages uses the stored Base64 bytes or, failing that, downloads the image link, then
 * writes the file and records its relative location in image_data. Rows that got a location then
 * have their link and stored bytes cleared. It works on the open database it is given, so the
 * caller owns opening, closing and locking it.
 */
package pl.bramevex.myconf.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import pl.bramevex.myconf.common.AppLog;

public class ImageUpdater
{
    private String dirName;
    private Context context;
    private SQLiteDatabase db;

    public ImageUpdater(String dirName, Context context, SQLiteDatabase db) {
        this.dirName = dirName;
        this.context = context;
        this.db = db;
    }

    /**
     * Returns the number of images saved. Any exception stops the run and is logged, and the count
     * reached so far is returned.
     */
    public int updateImages() {
        int imagesInstalled = 0;
        try {
            String imageIdsSql = "select imd.id from image_data imd";
            AppLog.info("ImageUpdate", "QUERY1 = " + imageIdsSql);
            Cursor imageIdsCursor = db.rawQuery(imageIdsSql, null);
            if (imageIdsCursor.getCount() != 0) {
                ArrayList idsList = null;
                if (imageIdsCursor.getCount() != 0) {
                    idsList = new ArrayList();
                    imageIdsCursor.moveToFirst();
                    while (!imageIdsCursor.isAfterLast()) {
                        idsList.add(Integer.valueOf(imageIdsCursor.getInt(0)));
                        imageIdsCursor.moveToNext();
                    }
                }
                imageIdsCursor.close();

                // The left join keeps an image_data row that has no image_bytes row; column 3 is
                // then null and the link is used instead.
                String imageSql = "SELECT imd.id, imd.image_link, imd.image_location, imb.image_bytes, imb.image_name from image_data imd left outer join image_bytes imb on (imd.id=imb.id) where imd.id=?";

                Iterator ids = idsList.iterator();
                while (ids.hasNext()) {
                    int id = ((Integer) ids.next()).intValue();
                    AppLog.info("ImageUpdate", "QUERY2 = " + imageSql);
                    String selectionArgs[] = new String[] { String.valueOf(id) };
                    Cursor c = db.rawQuery(imageSql, selectionArgs);
                    // An id whose query returns no row ends the whole method with 0, skipping the
                    // remaining ids and the cleanup updates.
                    if (c.getCount() == 0) {
                        c.close();
                        return 0;
                    }
                    if (c.getCount() != 0) {
                        c.moveToFirst();

                        // Resolves to the same private folder for every row; Context.getDir
                        // creates it when it is missing.
                        File dir = context.getDir(dirName, Context.MODE_PRIVATE);
                        while (!c.isAfterLast()) {
                            boolean imageDownloaded = false;
                            byte imageBytes[] = null;
                            if (!c.isNull(3)) {
                                String imageBytesNetString = c.getString(3);
                                // Turns each literal backslash-n pair in the stored text into a
                                // real newline before decoding; Base64.DEFAULT accepts line
                                // breaks.
                                imageBytesNetString = imageBytesNetString.replaceAll("\\\\n", "\\\n");
                                imageBytes = decodeBytes(imageBytesNetString);
                                if (imageBytes == null) {
                                    imageDownloaded = false;
                                } else {
                                    imageDownloaded = true;
                                }
                            }

                            // The link is only a fallback, used when there were no stored bytes or
                            // they failed to decode; an empty link is skipped.
                            if (!imageDownloaded && !c.isNull(1)) {
                                String imageLink = c.getString(1);
                                if (imageLink.length() > 0)
                                    imageBytes = downloadBytes(imageLink);
                            }

                            boolean saved = false;
                            if (imageBytes != null) {
                                // The file is named after image_name (column 4), and a save counts
                                // only when the image_data row was updated too.
                                saved = saveImage(c.getInt(0), imageBytes, c.getString(4), dir);
                                if (saved)
                                    imagesInstalled++;
                            }
                            c.moveToNext();
                        }
                    }
                    c.close();
                }

                // only the saved images drop their link and bytes; the others are tried again on the next run
                String cleanImageLinks = "update image_data set image_link=null where image_location is not null";
                AppLog.info("ImageUpdate", "QUERY3 = " + cleanImageLinks);
                db.execSQL(cleanImageLinks);
                String cleanImageBytes = "update image_bytes set image_bytes=null where id in (select id from image_data where image_location is not null)";
                AppLog.info("ImageUpdate", "QUERY4 = " + cleanImageBytes);
                db.execSQL(cleanImageBytes);
            } else {
                imageIdsCursor.close();
                imagesInstalled = 0;
            }
        } catch (Exception e) {
            AppLog.debug("ImageUpdate", e.getMessage());
        }
        return imagesInstalled;
    }

    /**
     * Reads the whole response into memory in 1024-byte chunks. Any failure is logged and returns
     * null, so the image is simply not saved on this run.
     */
    private byte[] downloadBytes(String url) {
        InputStream is = null;
        try {
            URL imageUrl = new URL(url);
            URLConnection conn = imageUrl.openConnection();
            is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, 128);
            ByteArrayOutputStream out = new ByteArrayOutputStream(128);
            byte buf[] = new byte[1024];
            int readCount = 0;
            while ((readCount = bis.read(buf)) != -1) {
                out.write(buf, 0, readCount);
                buf = new byte[1024];
            }
            return out.toByteArray();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Deletes every file directly inside the image folder, then the folder itself. The result is
     * that of File.delete on the folder, which is false if the folder could not be removed.
     */
    public boolean clearImageDir() {
        File dir = context.getDir(dirName, Context.MODE_PRIVATE);
        String images[] = dir.list();
        for (int i = 0; i < images.length; i++) {
            File imageFile = new File(dir, images[i]);
            imageFile.delete();
        }
        return dir.delete();
    }

    /**
     * Returns null instead of throwing when the text is not valid Base64.
     */
    private byte[] decodeBytes(String imageBytesNetString) {
        byte imageBytes[] = null;
        try {
            imageBytes = Base64.decode(imageBytesNetString, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            imageBytes = null;
        }
        return imageBytes;
    }

    /**
     * Writes the bytes to dir/imageName, then stores dirName/imageName, a path relative to the
     * app's folders, in image_location. It returns true only when an image_data row was updated,
     * and false on file errors.
     */
    private boolean saveImage(int imageId, byte imageBytes[], String imageName, File dir) {
        boolean saved = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dir.getAbsoluteFile() + File.separator + imageName);
            fos.write(imageBytes);
            fos.flush();
            fos.close();
            String imageLocation = dirName + "/" + imageName;
            ContentValues imagesValues = new ContentValues();
            imagesValues.put("image_location", imageLocation);
            String whereClause = "id=?";
            String whereArgs[] = new String[] { String.valueOf(imageId) };
            saved = db.update("image_data", imagesValues, whereClause, whereArgs) > 0;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return saved;
    }
}
