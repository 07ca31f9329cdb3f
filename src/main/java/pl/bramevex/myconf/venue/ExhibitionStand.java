package pl.bramevex.myconf.venue;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import pl.bramevex.myconf.exhibits.stand.shape.Circle;
import pl.bramevex.myconf.exhibits.stand.shape.Rectangle;
import pl.bramevex.myconf.exhibits.stand.shape.Region;

/**
 * Info about stand on exhibition map.
 */
public class ExhibitionStand implements Parcelable {
	private int exhibitionId;
	
	private int standId;
	
	private String name;
	
	private int regionId;

	private String coordinates;
	
	private Region shape;
	
	public ExhibitionStand(int exhibitionId, int standId, String name, int regionId, String coordinates) {
		this.exhibitionId = exhibitionId;
		this.standId = standId;
		this.name = name;
		this.regionId = regionId;
		
		this.coordinates = coordinates;
		parseShape(this.coordinates);
	}
	
	/**
	 * Fields must be read in exactly the order writeToParcel writes them. Any change to one side
	 * needs the same change to the other.
	 */
	private ExhibitionStand(Parcel in) {
		exhibitionId = in.readInt();
		standId = in.readInt();
		name = in.readString();
		regionId = in.readInt();
		
		coordinates = in.readString();
		// shape may be null when coordinates were missing or unparseable, so callers of getShape
		// must handle null.
		shape = in.readParcelable(Region.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(exhibitionId);
		dest.writeInt(standId);
		dest.writeString(name);
		dest.writeInt(regionId);
		
		dest.writeString(coordinates);
		dest.writeParcelable(shape, flags);
	}

	public static final Parcelable.Creator<ExhibitionStand> CREATOR = new Parcelable.Creator<ExhibitionStand>() {

		@Override
		public ExhibitionStand createFromParcel(Parcel source) {

			return new ExhibitionStand(source);
		}

		@Override
		public ExhibitionStand[] newArray(int size) {

			return new ExhibitionStand[size];
		}
		
	};

	public int getExhibitionId() {
		return exhibitionId;
	}

	public int getStandId() {
		return standId;
	}

	public String getName() {
		return name;
	}

	public Region getShape() {
		return shape;
	}
	
	/**
	 * Parses the coordinates string into shape. It is ';'-separated and the first field is the
	 * type: "1" means circles written as "x,y,r", and "2" means rectangles written as
	 * "x1,y1,x2,y2". For example, "1;10,20,5" gives one circle centred at (10,20) with radius 5.
	 * Any other type code, or a null string, leaves shape null.
	 */
	private void parseShape(String shape) {
		if (shape != null) {
			try {
				String[] shape_split = shape.split(";");
				Region region = new Region();
				if (shape_split[0].equals("1")) {
					region.setType(Region.ShapeType.CIRCLE);
					ArrayList<Circle> circles = new ArrayList<Circle>();
					
					for (int i = 1; i < shape_split.length; ++i) {
						String[] circle_split = shape_split[i].split(",");
						circles.add(new Circle(new Point(Integer.parseInt(circle_split[0]), Integer.parseInt(circle_split[1])), Integer.parseInt(circle_split[2])));
					}
					region.setCircles(circles);
					this.shape = region;
				} else if (shape_split[0].equals("2")) {
					region.setType(Region.ShapeType.RECTANGLE);
					ArrayList<Rectangle> rects = new ArrayList<Rectangle>();
					for (int i = 1; i < shape_split.length; ++i) {
						String[] rect_split = shape_split[i].split(",");
						rects.add(new Rectangle(new Point(Integer.parseInt(rect_split[0]), Integer.parseInt(rect_split[1])), new Point(Integer.parseInt(rect_split[2]), Integer.parseInt(rect_split[3]))));
					}
					region.setRectangles(rects);
					this.shape = region;
				}
			} catch (Exception e) {
				this.shape = null;
			}
		}
	}
}
