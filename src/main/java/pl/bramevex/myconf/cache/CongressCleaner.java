/*
 * Installs and removes a congress's local data. installCongress builds the database with
 * DbInstaller and stores the congress JSON in preferences only on success; remove deletes the
 * database under the name's write lock, then its images and preference entries.
 */
package pl.bramevex.myconf.cache;

import android.content.Context;

import java.io.File;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.database.DatabaseHelper;

public class CongressCleaner {

    private Context context;

    public CongressCleaner(Context context) {
        this.context = context;
    }

    public void store(Congress congress) {
        CongressPrefs.storeCongress(context, congress, congress.getJson().toString());
    }

    public void installCongress(Congress congress) throws Exception {
        if (!new DbInstaller(congress, context).installDatabase()) {
            throw new UpdateErrors.UpdateException("Could not install congress " + congress.getName());
        }
        store(congress);
    }

    public void remove(Congress congress) {
        String name = congress.getName();
        // Holding the write lock keeps users of the same name's read lock out during deletion;
        // finally releases it even if deletion throws.
        ReentrantReadWriteLock.WriteLock writeLock = DatabaseLocks.getLock(name).writeLock();
        writeLock.lock();
        try {
            DatabaseHelper.deleteDatabase(context, name);
        } finally {
            writeLock.unlock();
        }
        File imagesDir = context.getDir(name + "_images", Context.MODE_PRIVATE);
        File[] images = imagesDir.listFiles();
        // Files are deleted first since File.delete does not remove a non-empty directory.
        if (images != null) {
            for (File image : images) {
                image.delete();
            }
        }
        imagesDir.delete();
        CongressPrefs.removeVersion(context, name);
        CongressPrefs.clearUserConferences(context, congress.getId());
        CongressPrefs.removeCongress(context, congress);
    }
}
