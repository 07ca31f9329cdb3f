/*
 * Refreshes what the app derives from a newly installed congress database: it extracts the images
 * into files and stores the conference list in CongressPrefs. Database work runs under the
 * congress's read lock, so it cannot overlap the update task's file swap. The conferences are
 * saved only after the lock is released.
 */
package pl.bramevex.myconf.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.agenda.data.Venue;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.congress.CongressPrefs;
import pl.bramevex.myconf.congress.Conference;
import pl.bramevex.myconf.congress2.CongressQuery;
import pl.bramevex.myconf.congress3.Congress;
import pl.bramevex.myconf.database.DatabaseHelper;

class DbInstaller {

    private String dbName;
    private Congress congress;
    private Context context;

    public DbInstaller(Congress congress, Context context) {
        this.dbName = congress.getName();
        this.congress = congress;
        this.context = context;
    }

    /**
     * Returns true once the image step has run, even if loading the conferences fails afterwards.
     * Any exception is logged and swallowed, and the result is false only when it happens before
     * the image step ends.
     */
    boolean installDatabase(){

        boolean installed = false;

        try {

            ReentrantReadWriteLock rw = DatabaseLocks.getLock(dbName);
            ReentrantReadWriteLock.ReadLock readLock = rw.readLock();
            readLock.lock();
            DatabaseHelper dbHelper = null;
            SQLiteDatabase db = null;
            ArrayList conferences;
            int userConferencesKey;
            try {
                dbHelper = DatabaseHelper.getInstance(context, dbName);
                db = dbHelper.getDatabase();

                // images
                ImageUpdater imageUpdater = new ImageUpdater(dbName + "_images", context, db);
                imageUpdater.updateImages();
                installed = true;

                // conferences - tabs
                int congressId = congress.getLocalId();
                // Conferences are queried by the congress's local id but saved under getId().
                userConferencesKey = congress.getId();

                conferences = CongressQuery.queryConferences(context, congressId, db);
            } finally {
                // Closes the database and releases the read lock on every path, before the
                // conferences are stored.
                if (db != null)
                    dbHelper.closeDatabase();
                readLock.unlock();
            }
            setConferences(conferences, userConferencesKey);
        } catch (Exception e) {
            String msg = e.getMessage();
            if(msg == null){
                msg = "Something went wrong with installImagesAndSetConferences";
            }
            AppLog.debug("MakeChangesOnDBAT", msg);
        }
        return installed;
    }

    /**
     * Copies the id and name of each row into a Conference, sorts the list by natural order (the
     * comparator is null) and saves it under congressKey. A null or empty list saves nothing and
     * keeps what was stored before.
     */
    private void setConferences(ArrayList<Venue> conferenceGroups,int congressKey){
        if ((conferenceGroups != null) && (conferenceGroups.size() > 0)) {
            ArrayList conferences = new ArrayList();
            for (int i = 0; i < conferenceGroups.size(); i++) {
                Conference conference = new Conference();
                conference.setId(conferenceGroups.get(i).getId());
                conference.setName(conferenceGroups.get(i).getName());
                conferences.add(conference);
            }
            Collections.sort(conferences, null);
            CongressPrefs.saveUserConferences(context, conferences, congressKey);
        }
    }
}
