/*
 * A circle of integer center and radius that can test whether a point lies inside and travels
 * through a Parcel as three ints.
 */
package pl.bramevex.myconf.exhibits.stand.shape;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class Circle implements Parcelable {
    private Point center;
    private int radius;

    public Circle(Point center, int radius) {
        this.center = center;
        this.radius = radius;
    }

    private Circle(Parcel in) {
        // Reads x, y and radius in the order writeToParcel writes them.
        center = new Point(in.readInt(), in.readInt());
        radius = in.readInt();
    }

    public Point getCenter() {
        return center;
    }

    boolean contains(Point point) {
        long dx = point.x - center.x;
        long dy = point.y - center.y;
        // dx and dy are long, so the squares and radius times radius are summed without int
        // overflow; boundary points count as inside, e.g. center (0,0), radius 5, point (3,4):
        // 9+16=25 <= 25, true.
        return dx * dx + dy * dy <= (long) radius * radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(center.x);
        dest.writeInt(center.y);
        dest.writeInt(radius);
    }

    public static final Parcelable.Creator<Circle> CREATOR = new Parcelable.Creator<Circle>() {

        @Override
        public Circle createFromParcel(Parcel source) {
            return new Circle(source);
        }

        @Override
        public Circle[] newArray(int size) {
            return new Circle[size];
        }
    };
}
