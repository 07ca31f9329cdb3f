/*
 * Builds the navigation drawer header for one congress: it reads the name and logo location, loads
 * the logo as a Drawable and falls back to a bundled image when that load gives null. Returns null
 * when no congress has the given id.
 */
package pl.bramevex.myconf.congress2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.ImageLoader;
import pl.bramevex.myconf.menu.DrawerHeader;

public class NavigationDrawerQuery {
    public static DrawerHeader queryNavigationCongress(Context context, int congressId, SQLiteDatabase db) {

        Cursor congressCursor;
        DrawerHeader drawerHeader;

        // The left outer join keeps a congress that has no logo. Its image location is then null,
        // and that null is still passed to the loader.
        final String SQL_CONGRESS_QUERY =   "select c.name, i.image_location " +
                "from congress c left outer join image_data i on (c.logo_id = i.id) " +
                "where c.id = ?";

        String cId = String.valueOf(congressId);
        String[] selectionArgs = new String[] { cId };

        AppLog.info("NavigationDrawerProvider", "QUERY = " + SQL_CONGRESS_QUERY);

        congressCursor = db.rawQuery(SQL_CONGRESS_QUERY, selectionArgs);

        if (congressCursor.getCount() == 0) {
            congressCursor.close();
            return null;
        }
        congressCursor.moveToFirst();

        Drawable logo = ImageLoader.loadDrawable(congressCursor.getString(1), context);
        if (logo == null)
            logo = context.getResources().getDrawable(R.drawable.c4me_logo_2_200_200);

        drawerHeader = new DrawerHeader(congressCursor.getString(0), logo);
        congressCursor.close();
        return drawerHeader;
    }
}
