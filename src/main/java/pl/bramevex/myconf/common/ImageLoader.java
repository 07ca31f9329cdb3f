/*
 * Maps a stored dir/file location to a file in the app's private directories and decodes it,
 * returning null wherever resolvePath does.
 */
package pl.bramevex.myconf.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Loads the images that cache.ImageUpdater stored for image_data.image_location ("dir/file").
 */
public class ImageLoader {

    public static String resolvePath(String location, Context context) {
        if (location == null)
            return null;
        // Only the first slash splits: congress_images/a/b.png uses directory congress_images and
        // file a/b.png, while logo.png has no slash and yields null.
        int slash = location.indexOf('/');
        if (slash < 0)
            return null;
        File file = new File(context.getDir(location.substring(0, slash), Context.MODE_PRIVATE), location.substring(slash + 1));
        // Only an existing regular file yields a path; getDir may create an empty directory on the
        // way.
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public static Drawable loadDrawable(String location, Context context) {
        String path = resolvePath(location, context);
        return path != null ? Drawable.createFromPath(path) : null;
    }

    public static Bitmap loadBitmap(String location, Context context) {
        String path = resolvePath(location, context);
        return path != null ? BitmapFactory.decodeFile(path) : null;
    }
}
