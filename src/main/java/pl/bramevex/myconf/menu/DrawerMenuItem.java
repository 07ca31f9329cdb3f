/*
 * Drawer menu entry holding a title, an icon resource and a target class. Entries sort by the
 * order value given at construction.
 */
package pl.bramevex.myconf.menu;

public class DrawerMenuItem implements Comparable<DrawerMenuItem> {
    private String title;
    private int iconRes;
    private Class<?> targetClass;
    private int order;

    public DrawerMenuItem(String title, int iconRes, Class<?> targetClass, int order) {
        this.title = title;
        this.iconRes = iconRes;
        this.targetClass = targetClass;
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    @Override
    public int compareTo(DrawerMenuItem another) {
        // Ascending by order: 1 comes before 5, and equal orders compare as 0.
        return Integer.valueOf(order).compareTo(another.order);
    }
}
