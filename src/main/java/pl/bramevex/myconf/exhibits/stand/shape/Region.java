/*
 * An area made of either circles or rectangles, selected by shapeType. contains looks only at the
 * list matching the type and is true when any shape in it holds the point. State is set through
 * setters after the empty constructor and goes into a Parcel as the type followed by both lists.
 */
package pl.bramevex.myconf.exhibits.stand.shape;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Region implements Parcelable {

    public enum ShapeType {
        CIRCLE, RECTANGLE
    }

    private ShapeType shapeType;
    private ArrayList<Circle> circles;
    private ArrayList<Rectangle> rectangles;

    /**
     * Leaves the type and both lists null, so contains returns false until setType and the
     * matching list are set.
     */
    public Region() {
    }

    private Region(Parcel in) {
        // Reads in writeToParcel's order: type, circles, rectangles; a null list written by
        // writeTypedList comes back as null.
        shapeType = (ShapeType) in.readSerializable();
        circles = in.createTypedArrayList(Circle.CREATOR);
        rectangles = in.createTypedArrayList(Rectangle.CREATOR);
    }

    public ShapeType getShapeType() {
        return shapeType;
    }

    public void setType(ShapeType shapeType) {
        this.shapeType = shapeType;
    }

    public ArrayList<Circle> getCircles() {
        return circles;
    }

    public void setCircles(ArrayList<Circle> circles) {
        this.circles = circles;
    }

    public ArrayList<Rectangle> getRectangles() {
        return rectangles;
    }

    public void setRectangles(ArrayList<Rectangle> rectangles) {
        this.rectangles = rectangles;
    }

    public boolean contains(Point point) {
        // The list of the other shape is ignored: type RECTANGLE with only circles set returns
        // false for every point.
        if (shapeType == ShapeType.CIRCLE && circles != null) {
            for (Circle circle : circles) {
                if (circle.contains(point))
                    return true;
            }
        } else if (shapeType == ShapeType.RECTANGLE && rectangles != null) {
            for (Rectangle rectangle : rectangles) {
                if (rectangle.contains(point))
                    return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(shapeType);
        dest.writeTypedList(circles);
        dest.writeTypedList(rectangles);
    }

    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {

        @Override
        public Region createFromParcel(Parcel source) {
            return new Region(source);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
