/*
 * Background loader that answers whether the current congress has any information items of type
 * hotel in its database. The answer is cached in a field, so a restarted loader skips the query.
 * The database is read under the shared read lock for that database.
 */
package pl.bramevex.myconf.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.cache.DatabaseLocks;
import pl.bramevex.myconf.congress.CurrentCongress;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.venue.InformationItem;
import pl.bramevex.myconf.venue.VenueProvider;

public class HotelCheckLoader extends AsyncTaskLoader<Boolean> {

    private CurrentCongress congress;
    private Boolean hasHotels;

    public HotelCheckLoader(Context context, CurrentCongress congress) {
        super(context);
        this.congress = congress;
    }

    @Override
    protected void onStartLoading() {
        // Null means no load has finished yet; once the field is set, a later start does not query
        // again.
        if (hasHotels == null)
            forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        String dbName = congress.getCongress().getName();
        // The lock is keyed by database name. The read lock lets readers of the same database run
        // together but waits while any writer holds its write lock.
        ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(dbName).readLock();
        lock.lock();
        DatabaseHelper helper = DatabaseHelper.getInstance(getContext(), dbName);
        SQLiteDatabase db = helper.getDatabase();
        ArrayList<InformationItem> hotels = VenueProvider.queryInformation(getContext(), "hotel",
                congress.getCongress().getLocalId(), db);
        helper.closeDatabase();
        lock.unlock();
        // A null list and an empty list both count as no hotels.
        hasHotels = hotels != null && hotels.size() > 0;
        return hasHotels;
    }
}
