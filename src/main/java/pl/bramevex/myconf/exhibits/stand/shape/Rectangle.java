/*
 * An axis-aligned rectangle given by two opposite corner points that can test whether a point lies
 * inside and travels through a Parcel as four ints.
 */
package pl.bramevex.myconf.exhibits.stand.shape;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class Rectangle implements Parcelable {
    private Point position;
    private Point corner;

    public Rectangle(Point position, Point corner) {
        this.position = position;
        this.corner = corner;
    }

    private Rectangle(Parcel in) {
        // Reads position then corner, x before y, the order writeToParcel writes them.
        position = new Point(in.readInt(), in.readInt());
        corner = new Point(in.readInt(), in.readInt());
    }

    public Point getPosition() {
        return position;
    }

    boolean contains(Point point) {
        // min and max accept any pair of opposite corners, edges included: position (10,10) and
        // corner (0,20) cover x 0..10 and y 10..20, so (0,15) is inside and (11,15) is not.
        return point.x >= Math.min(position.x, corner.x) && point.x <= Math.max(position.x, corner.x)
                && point.y >= Math.min(position.y, corner.y) && point.y <= Math.max(position.y, corner.y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position.x);
        dest.writeInt(position.y);
        dest.writeInt(corner.x);
        dest.writeInt(corner.y);
    }

    public static final Parcelable.Creator<Rectangle> CREATOR = new Parcelable.Creator<Rectangle>() {

        @Override
        public Rectangle createFromParcel(Parcel source) {
            return new Rectangle(source);
        }

        @Override
        public Rectangle[] newArray(int size) {
            return new Rectangle[size];
        }
    };
}
