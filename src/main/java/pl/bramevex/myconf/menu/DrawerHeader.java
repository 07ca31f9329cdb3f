/*
 * Immutable title and icon drawable shown in the drawer's first row.
 */
package pl.bramevex.myconf.menu;

import android.graphics.drawable.Drawable;

public class DrawerHeader {
    private String title;
    private Drawable icon;

    public DrawerHeader(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
