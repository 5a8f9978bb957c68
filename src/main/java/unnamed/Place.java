/*
 * Place stores a point both as lon/lat and as projected tileX/tileY, which project() derives
 * through MapCanvas, together with text fields and an optional table of extra attributes. Drawing
 * is handed to a MapMarker renderer. serialize and parse share a "key:value!key:value" text form.
 * run() loads the image from imageUrl, using ImageCache or HTTP, and waits while a static counter
 * shared by all Places shows three or more loads in progress.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A geographical location
 */
public class  Place   implements Runnable
{
    /* The location as projected map coordinates */
    public int tileX, tileY;

    /** Longitude and latitude */
    public float lon, lat;

    /**
     * Reset to the static defaults on every call to project().
     */
    public int iconWidth=90, iconHeight=80;
    public static int defaultIconWidth=90, defaultIconHeight=80;


    /** The place's name, address and description */
    public String name="", description="", phone=null, address="";

    /** Location of the place's image */
    public String imageUrl=null;


    /** image to display */
    public Image image=null;

    public String imageName=null;


    public MapController listener = null;

    /** the zoom where the place is to be displayed at */
    public int zoom=1;
    public String iconName=null;
    public boolean satellite=false;
    public int hits=0, state=0, count=0, color=0xFF8080, textColor=0xFFFFFF;

    public int mode=0, offsetX=15,offsetY=30;

    /**
     * Counts image loads currently inside run(), across all Place objects.
     */
    private static int activeCount = 0;

    /** Set while the image is being loaded */
    public boolean loading=false;

    /** This place's rendering behaviour */
    public MapMarker renderer=MapMarker.sentinel;

    /** The Global renderer, if none set explicitly **/
    public static MapMarker defaultRenderer=MapMarker.sentinel;

    /** set of extra, non-parsed, attributes **/
    public Hashtable extras=null;

    /**
     * Takes the renderer that defaultRenderer holds at construction time.
     */
    public Place()   {
        renderer=defaultRenderer;
    }

    /** Create a Place by name, position and zoom factor */
    public Place(String name, float lon, float lat, int zoom, boolean satellite){
        set(name, lon,lat, zoom, satellite);
    }

    /**
     * Unlike the other constructors, this one keeps the field initializer's MapMarker.sentinel
     * instead of defaultRenderer.
     */
    public Place(float lon, float lat) {
	this.lon=lon; this.lat=lat;
	project();

    }

    public void set(String name,float lon, float lat, int zoom, boolean satellite) {
        this.name=name;
	renderer=defaultRenderer;
	this.lon=lon; this.lat=lat;
	project();
        this.zoom=zoom; this.satellite=satellite;
    }

    public int pixelDistanceTo(int x, int y, int zoom)
    {
	return pixelDistance(tileX,tileY,x,y,zoom);
    }

    /**
     * Each axis difference is divided by 2^zoom with integer truncation before squaring, and long
     * arithmetic keeps the squares from overflowing int. At zoom 2, dx=1000 and dy=0 give 250,
     * while dx=3 becomes 0.
     */
    public static int pixelDistance(int x1,int y1,int x2,int y2,int zoom)
    {
	return (int)Math.sqrt((float)((x1-x2)/(long)(1<<zoom)*
                (  (x1-x2)/(long)(1<<zoom) )+(y1-y2)/(long)(1<<zoom)*(  (y1-y2)/(long)(1<<zoom) )));
    }

    public void paint(Graphics g,MapCanvas parent)
    {
	// With a null renderer, nothing is drawn.
	if (renderer!=null)
	{
	    renderer.drawMarker(g, this, parent);
	    return;
	}
    }

    /**
     *  Could be used to add listeners ...
     */
    public void setListener(MapController listener)
    {
	this.listener = listener;
    }

    public void paintOverlay(Graphics g,MapCanvas parent)
    {
        if (renderer!=null)
        {
            renderer.drawBubble(g, this, parent);
            return;
        }
    }

    /**
     * Always returns true and resets the icon size, so any size set earlier is lost.
     */
    public boolean project()
    {
	this.tileX = MapCanvas.lonToX(lon);
	this.tileY = MapCanvas.latToY(lat);
        iconWidth=defaultIconWidth;
        iconHeight=defaultIconHeight;
	return true;
    }

    public void setLocation(float lon, float lat)
    {
	this.lon=lon;
	this.lat=lat;
	project();
    }

    /**
     * Reads "name:A!lon:1" as follows. The first pair runs from 0 to the '!' at 6, with its ':' at
     * 4, which sets name "A". The next pair starts at 7 and sets lon 1. Parsing stops when no ':'
     * follows, and the place is projected. A '!' inside a value ends that value, unknown keys are
     * ignored, and a bad number returns null.
     */
    public static Place parse(String data)
    {
        int start=0;
        Place res = new Place(0,0);
        try {
            while (true)
            {
                int pairEnd=data.indexOf('!', start+1);
                if (pairEnd==-1)
                    pairEnd=data.length();
                int sep=data.indexOf(':',start+1);
                if (sep==-1)
                {
                    if (!res.project())
                        return null;
                    else
                        return res;
                }
                String key=data.substring(start,sep);
                String value=data.substring(sep+1,pairEnd);
                if (key.equals("name"))
                    res.name=value;
                else if (key.equals("lon"))
                    res.lon=Float.parseFloat(value);
                else if (key.equals("lat"))
                    res.lat=Float.parseFloat(value);
                else if (key.equals("phone"))
                    res.phone=value;
                else if (key.equals("desc"))
                    res.description=value;
                else if (key.equals("adr"))
                    res.address=value;
                else if (key.equals("zoom"))
                    res.zoom=Integer.parseInt(value);
                else if (key.equals("sat"))
                    res.satellite=value.equals("true");
                start=pairEnd + 1;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The five named keys set fields, and these values must be Strings. Any other key goes into
     * extras, which is created on first use.
     */
    public void setProperty(String key, Object value)
    {
        if (key.equals("description"))
            description=(String)value;
        else if (key.equals("address"))
            address=(String)value;
        else if (key.equals("name"))
            name=(String)value;
        else if (key.equals("ima"))
            imageName=(String)value;
        else if (key.equals("tel"))
            phone=(String)value;
        else
        {
            if (extras==null)
                extras=new Hashtable();
            extras.put(key,value);
        }
    }

    public Object getProperty(String key)
    {
        if (key.equals("description"))
            return description;
        else if (key.equals("address"))
            return address;
        else if (key.equals("name"))
            return name;
        else if (key.equals("ima"))
            return imageName;
        else if (key.equals("tel"))
            return phone;
        else if (key.equals("lon"))
            return Utils.toFloatObject(MapCanvas.xToLon(tileX));
        else if (key.equals("lat"))
            return Utils.toFloatObject(MapCanvas.yToLat(tileY));
        else
        {
            if (extras==null)
                return null;
            return extras.get(key);
        }

    }

    public String serialize()
    {
        // Written in the form parse reads, but image, icon, colour and extras are left out. A null
        // phone is written as the text "null".
        return "name:"+name+
                "!lon:"+lon+
                "!lat:"+lat+
                "!desc:"+description+
                "!adr:"+address+
                "!phone:"+phone+
                "!zoom:"+zoom+
                "!sat:"+satellite;
    }


    public boolean equals(Object obj)
    {
	// Two places are equal when they have the same name and the same projected tile position. An
	// argument that is not a Place throws ClassCastException.
	if (obj==null)
	    return false;
	Place other=(Place)obj;
	if (this.name.equals(other.name) && this.tileX==other.tileX && this.tileY==other.tileY )
	    return true;
	return false;
    }

   public synchronized int getActiveCount() {
       return Place.activeCount;
   }

   public synchronized int incrementActiveCount() {
       // Returns the count from before the change, because of the post-increment. The same holds
       // for decrementActiveCount.
       return Place.activeCount++;
   }

   public synchronized int decrementActiveCount() {
       return Place.activeCount--;
   }

    /**
     * loading is true while the work runs. An HTTP response other than 200, or any exception, sets
     * imageUrl to null, so later runs skip the load. Images wider than 40 pixels are passed to
     * drawScaledImage with 40. Throwables are logged with the tag 69.
     */
    public void run()
    {
          try {
        loading=true;
	try
	{

            if (imageUrl!=null && image==null)
	    {
                // at most three images are loaded at the same time
                while (getActiveCount() > 2) {
                    Thread.sleep(500);
                }
                // Balanced by the decrement after the load, or by the one in the catch block when
                // the load fails.
                incrementActiveCount();
                if (!imageUrl.startsWith("http://"))
                    image=ImageCache.load(imageUrl);
                else {
                    HttpConnection conn=HttpLoader.openConnection(imageUrl);
                    if (conn.getResponseCode()!=HttpConnection.HTTP_OK)
                        imageUrl=null;
                    else {
                        image= Utils.loadImage(conn.openInputStream());
                        if (image.getWidth()>40)
                            image=Utils.drawScaledImage(null,0,0,image,40);
                        
                        if (listener!=null) {
                        }
                    }
                    conn.close();
                }

                decrementActiveCount();
	    }
        } catch (Exception e)
        {
            e.printStackTrace();
            decrementActiveCount();
            imageUrl=null;
	}
	loading=false;
          } catch (Throwable e) {
              Agent.doLogException(e, 69L);
        }
        }
}
