/*
 * Holds what is known about one stand for display; StandDataLoader.loadStand fills it. The
 * constructor stores the raw coordinates string and immediately parses it into a Region of circles
 * or rectangles, which getShape returns. Any field may be null when the loader found no matching
 * data.
 */
package pl.bramevex.myconf.exhibits.stand;

import android.graphics.Point;

import java.util.ArrayList;

import pl.bramevex.myconf.contacts.AdditionalInfo;
import pl.bramevex.myconf.contacts.ContactInfo;
import pl.bramevex.myconf.exhibits.stand.shape.Circle;
import pl.bramevex.myconf.exhibits.stand.shape.Rectangle;
import pl.bramevex.myconf.exhibits.stand.shape.Region;

public class StandDetails {

	private String logoLocation;
	private String name;
    private String description;
    private ArrayList<AdditionalInfo> infos;
    private ArrayList<StandPerson> persons;
    private ContactInfo contact;
    private String mapLocation;
    private String coordinates;
    /**
     * Null unless the coordinates parse as a circle list or a rectangle list.
     */
    private Region shape;
    private String standNo;

    public StandDetails(String logoLocation, String name, String description, ArrayList<AdditionalInfo> infos, ArrayList<StandPerson> persons, ContactInfo contact, String mapLocation, String coordinates, String standNo) {
        this.logoLocation = logoLocation;
        this.name = name;
        this.description = description;
        this.infos = infos;
        this.persons = persons;
        this.contact = contact;
        this.mapLocation = mapLocation;
        this.coordinates = coordinates;
        this.standNo = standNo;

        // Must run after the fields are set; it fills shape from the coordinates passed in.
        parseShape(coordinates);

    }

	public String getLogoLocation() {
		return logoLocation;
	}
	
	public String getName() {
		return name;
	}

	public String getStandNo() {
		return standNo;
	}

    public String getDescription() {
        return description;
    }

    public ArrayList<AdditionalInfo> getInfos() {
        return infos;
    }

    public ArrayList<StandPerson> getPersons() {
        return persons;
    }

    public ContactInfo getContact() {
        return contact;
    }

	public String getMapLocation() {
		return mapLocation;
	}

    public Region getShape() {
        return shape;
    }

    /**
     * Expects semicolon-separated parts: a leading type code, then one comma-separated group per
     * shape. Type "1" reads each group as x,y,radius into a Circle; for example,
     * "1;10,20,5;40,40,8" gives two circles, the first centred at (10,20) with radius 5. Type "2"
     * reads four integers per group, in order, into two Points for a Rectangle. Null input or any
     * other type code leaves shape null. A non-integer or a short group throws, and the catch
     * leaves shape null.
     */
    private void parseShape(String coor)
    {
        try
        {
            if(coor != null)
            {
                String[] parsedCoor = coor.split(";");
                Region shape = new Region();
                if(parsedCoor[0].equals("1"))
                {
                    shape.setType(Region.ShapeType.CIRCLE);
                    ArrayList<Circle> circles = new ArrayList<Circle>();
                    for(int i = 1; i < parsedCoor.length; i++)
                    {
                        String[] circleCoor = parsedCoor[i].split(",");
                        Circle circle = new Circle(new Point(Integer.parseInt(circleCoor[0]), Integer.parseInt(circleCoor[1])), Integer.parseInt(circleCoor[2]));
                        circles.add(circle);
                    }
                    shape.setCircles(circles);
                    this.shape = shape;
                }
                else if(parsedCoor[0].equals("2"))
                {
                    shape.setType(Region.ShapeType.RECTANGLE);
                    ArrayList<Rectangle> rects = new ArrayList<Rectangle>();
                    for(int i = 1; i < parsedCoor.length; i++)
                    {
                        String[] rectsCoor = parsedCoor[i].split(",");
                        Rectangle rect = new Rectangle(new Point(Integer.parseInt(rectsCoor[0]), Integer.parseInt(rectsCoor[1])),
                                new Point(Integer.parseInt(rectsCoor[2]), Integer.parseInt(rectsCoor[3])));
                        rects.add(rect);
                    }
                    shape.setRectangles(rects);
                    this.shape = shape;
                }
            }
        }
        catch(Exception ex)
        {
            this.shape = null;
        }
    }
}
