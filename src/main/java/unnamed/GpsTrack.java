/*
 * Holds one map track, made of lines of projected points plus waypoints. It is read from KML, GPX
 * or similar XML over HTTP or from a stream, or from a record in the "GPSTrack" record store, and
 * written back as a binary record or as KML or GPX text. The static tracks vector, with register
 * and unregister, keeps the list of known tracks, and globalObserver and observer hear when one is
 * added, loaded or changed. Stored records are read lazily: loadRecord reads only the 88-byte
 * header, ensureLoaded fetches the whole record, and getTrackLines decodes its points and
 * waypoints. Live recording goes through static shared state: recordFix appends fixed-size samples
 * to trackBuffer, and saveToStore merges them into the recording track's record.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class GpsTrack implements LocationListener2 {
	
	public Display display;
	public String url;
	public boolean loaded=false;
	/**
	 * -1 means the track has no record in the store; saveToStore adds one and keeps its id, and
	 * deleteRecord sets it back to -1.
	 */
	public int recordId=-1;
	/**
	 * Each element is a PixelBuffer whose pixels hold y,x pairs, y first, from MapCanvas.latToY
	 * and lonToX; null until addLine or getTrackLines creates it.
	 */
	public Vector trackLines=null;
	/**
	 * Parallel per-point arrays, together with altitudes, course and speeds, filled only when
	 * getTrackLines decodes a stored record; the exporters index them by point number.
	 */
	public long time[]=null; // timestamp
	public float altitudes[]=null;
	public float course[]=null;
	public float speeds[]=null;
	public static MapMarker defaultStyle=new MapMarker();
	public MapMarker style=defaultStyle;
	public String name="Noname";
	/**
	 * Byte layout: name in bytes 0-63, point count 64-67, waypoint count 68-71, start time 72-79,
	 * last time 80-87, 88 bytes in all. Each point after it takes FLOATS_TRACK*4+8 = 28 bytes.
	 */
	static final int REC_SIZE=32+32+4+4+8+8; // header: name, point count, waypoint count, start time, last time
	public Vector waypoints=new Vector();
	/**
	 * The whole serialized record: header, points, then each waypoint as an int length and its
	 * bytes. Null until ensureLoaded or saveToStore fills it; saveToStore rebuilds it only while
	 * it is null.
	 */
	public byte recordBytes[]=null;
	public static ModelListener globalObserver=null;
	public ModelListener observer=null;
	public int waypointCount=0;
	public int pointCount=0;
	public boolean ready=false;
	/**
	 * Read by loadRecord from byte 64, which is the high byte of the 4-byte point count that
	 * saveToStore writes there.
	 */
	public int flags=0;
	public long startTime;
	public boolean dirty=false;
	/**
	 * Shared by every track: the 88-byte header from startTrackBuffer followed by the samples from
	 * recordFix, written through trackWriter; recordingTrack tells which track they belong to.
	 */
	public static ByteArrayOutputStream trackBuffer=null;
	public static DataOutputStream trackWriter=null;
	/**
	 * Counts samples appended by recordFix, across all tracks.
	 */
	public static int pendingSamples=0;
	public static int saveInterval=1000; // samples collected before the track is saved
	public static int sampleIntervalSec=5; // each 5 seconds
	/**
	 * Time of the last sample taken, in the units of LocationFix.time; -1 before the first sample.
	 */
	public static long lastSampleTime=-1;
	/**
	 * Every registered track; register and unregister keep it and tell globalObserver.
	 */
	public static Vector tracks=new Vector();
	public static GpsTrack recordingTrack=null; // the track the points in trackBuffer belong to
	/**
	 * Set to 1 when a viewRefreshMode of onStop is parsed; nothing here sets it back.
	 */
	public int refreshOnStop=0;
	
	
	/**
	 * Starts an HTTP load of the template-expanded URL with this track as its listener. The name
	 * is the text after the last '/', so a/b/track.kml gives track.kml; a URL ending in '/' keeps
	 * the whole URL as the name. loaded is set once the load is started, not when it completes.
	 */
	public GpsTrack ( Display d,String url,String prompt,MapCanvas mc) {
		this.display=d;
		this.url=url;
		// The alert appears only with both a display and a prompt; parseXml rewrites its text
		// while it reads placemarks.
		if(d!=null && prompt!=null) {
			loadingAlert=new Alert("Loading",prompt,null,AlertType.INFO);
			d.setCurrent(Agent.doScreenChanged(loadingAlert));
			loadingAlert.setTimeout(Alert.FOREVER);
		}
		String rurl=url;
		if (mc!=null) rurl=mc.expandTemplate(this.url);
		if(Utils.debug) System.out.println("url:" + rurl);
		int nameStart=rurl.lastIndexOf('/');
		if(nameStart==-1) nameStart=0;
		if(nameStart==rurl.length()-1) nameStart=0;
		else nameStart++;
		name=rurl.substring(nameStart); 
		HttpLoader hl=new HttpLoader(rurl); 
		hl.setListener(this);
		hl.start();
		loaded=true;
	}
	public Alert loadingAlert;
	/**
	 * Creates an empty track with no record (recordId -1) and nothing loaded.
	 */
	public GpsTrack(Display display, String name) {
		this.display=display;
		this.name=name;
	}
	/**
	 * Wraps an existing record. Only the header is read here; points and waypoints wait for
	 * ensureLoaded and getTrackLines.
	 */
	public GpsTrack ( Display d,int id) {
		this.display=d;
		recordId=id;
		loadRecord();
	}
	/**
	 * Parses the whole stream through inputStream before returning; url is set to "none".
	 */
	public GpsTrack(Display display, Displayable displayable, InputStream inputStream, String prompt) {
		this.display=display;
		this.url="none";
		inputStream(inputStream,null);
		loaded=true;
	}
	
	/**
	 * Convenience methods that create the track and add to the static array
	 */
	public static GpsTrack createNamed(Display display, String name) {
		GpsTrack gt=new GpsTrack (display,name);
		register(gt);
		return gt;
	}
	
	public static GpsTrack createFromUrl(Display d,String url,String prompt,MapCanvas mc) { 
		GpsTrack gt=new GpsTrack ( d,url,prompt,mc);
		 register(gt);
		 return gt;
	}
	public static GpsTrack createFromStream(Display display, Displayable displayable, InputStream inputStream, String prompt) {
		GpsTrack gt=new GpsTrack(display, displayable, inputStream, prompt);
		register(gt);
		return gt;
	}
	
	/**
	 * Adds the track to the static list and tells globalObserver; a track registered twice appears
	 * twice, since a Vector accepts duplicates.
	 */
	public static void register (GpsTrack gt) {
		tracks.addElement(gt);
		if(globalObserver!=null) 
			globalObserver.onItemAdded(gt);
	}
	
	/**
	 * Big-endian read of size bytes: negative bytes are lifted into 0-255 before shifting, so
	 * bytes 0x01,0xFF with size 2 give 511.
	 */
	public long readUnsigned (byte buffer[],int offset,int size) {
		long n=0;
		while( size--> 0) {
			int x=buffer[offset++];
			if(x<0) x=256+x;
			n=(n<<8)+x;
		}
		return n;
	}
	
	/**
	 * Big-endian write filling from the last byte backwards: 511 with size 2 puts 0xFF at offset+1
	 * and 0x01 at offset; bits above size*8 are dropped.
	 */
	public static void writeUnsigned (byte buffer[],int offset,int size,long n) {
		while (size-->0) {
			buffer[offset+size]=(byte)(n & 0xFF);
			n=n>>8;
		}
	}
	/**
	 * url keeps the unexpanded template, so reload hands the template to expandTemplate again;
	 * only the request uses the expanded form.
	 */
	public void loadUrl(String newUrl,MapCanvas mc) {
		url=newUrl;
		if(mc!=null) newUrl=mc.expandTemplate(newUrl);
		HttpLoader hl=new HttpLoader(newUrl);
		hl.setListener(this);
		hl.start();
		
	}
	public final static int KML = 0, GPX=1;
	/**
	 * Any type other than GPX writes KML.
	 */
	public void exportTo(OutputStream os,int type) {
		switch (type) {
		case GPX: writeGpx(os);
			break;
		default:writeKml(os);
			break;
		}
	}
	
	/**
	 * Opens the store, creating it if absent, and registers a header-only track for each record,
	 * with no display.
	 */
	public static void loadAllRecords() { 
		int rcount=0;
		try {
			RecordStore rs=RecordStore.openRecordStore("GPSTrack",true) ;
			RecordEnumeration re=rs.enumerateRecords(null, null, false);
			
			while(re.hasNextElement()) {
				int recId=re.nextRecordId();
				int rsize=rs.getRecordSize(recId);
				
				// summary of the record (not printed)
				String info="Record "+rcount+++" Size:"+rsize+" rd:" + recId;
				
				// Each record has its own try, so one unreadable record does not stop the others
				// from loading.
				try {
					register(new GpsTrack(null,recId));
				} catch( Exception e) {
					e.printStackTrace();
				}
				
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
	}
	
	/**
	 * Reads only the header fields from the stored record; the record's bytes are not kept.
	 */
	public void loadRecord() {
		try {
			RecordStore rs=RecordStore.openRecordStore("GPSTrack",true) ;
			byte record[]=rs.getRecord(recordId);
			// Scanning back from byte 63 past the zero padding finds the last byte of the name: a
			// name "walk" in bytes 0-3 stops at pos 3.
			int pos=63;
			// skip the zero padding after the name
			while (record[pos]==0) pos--;
			try {
				// Decodes as UTF-8, and with the platform default encoding if UTF-8 is not
				// supported.
				name=new String(record,0,pos+1,"UTF-8");
			} catch (Exception e) {
				name=new String(record,0,pos+1);
			}
			name=name.trim();
			// Byte 64 becomes flags and bytes 65-67 the point count, so a point count below 2^24
			// reads back whole with flags 0.
			flags=(int)readUnsigned(record,64,1);
			pointCount=(int)readUnsigned(record,65,3);
			waypointCount=(int)readUnsigned(record,68,4);
			startTime=readUnsigned(record,72,8);
			if(Utils.debug) System.out.println("Header:" + pointCount +" waypoints:" + waypointCount + " time:" + startTime);

			if(Utils.debug) System.out.println("Trying to read:" + recordId + " size:" + rs.getRecordSize(recordId));
			rs.closeRecordStore();

		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Resets pointCount as well; parseXml calls this before it counts points again.
	 */
	public void clearWaypoints() {
		waypointCount=0;
		waypoints.removeAllElements();
		pointCount=0;
	}
	
	// load from a stream
	public boolean inputStream( InputStream is , HttpConnection conn ) {
		 try {
			
			KXmlParser xp=new KXmlParser();
			xp.setInput(is,null);
			return parseXml(xp);
		} catch( Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Pulls XML events one at a time and reads KML, GPX, GeoRSS-like and several ad hoc tag sets
	 * into waypoints and track lines. Tag names are compared in lower case, except styleicon and
	 * hotSpot. Flags such as inBlocks, inPlacemark and linestringMode record the context a tag is
	 * in. Text-bearing tags call xp.next() once for their text and again to reach the end tag. The
	 * loop ends only by returning at END_DOCUMENT or through an exception.
	 */
	public boolean parseXml(KXmlParser xp) {
		Vector previous=new Vector();
		// keep the previous waypoints to restore their extras
		for(int i=0;i<waypoints.size();i++) 
			previous.addElement(waypoints.elementAt(i));
		
		clearWaypoints();
		int count=0;
		try {
			// True inside an item-like element. It makes coordinates set pointLon and pointLat
			// instead of line points, and it enables the tags in the last branch of START_TAG.
			boolean geoRssPointFormat=false;
			boolean parsing=true;
			boolean linestringMode=false;
			boolean inStyle=false;
			boolean inPlacemark=false;
			boolean inIconStyle=false;
			boolean inNetworkLink=false;
			boolean inIcon=false;
			// -1 means no colour parsed yet. severity or color sets it, and a closing LineString
			// or IconStyle applies it.
			int currentColor=-1;
			int color=-1;
			String pointLon="";
			String pointLat="";
			String title="";
			String alertDescription="";
			String iconUrl=null;
			String photoUrl=null;
			String tel=null;
			String address=null;
			String viewFormat=null;
			
			Place currentPlace=new Place();
			// Line points being collected as y,x ints; pixlen counts the ints used, so the buffer
			// holds pixlen/2 points.
			int [] pixrel=null;
			int pixlen=0;
			int iconXOffset=0;
			int iconYOffset=0;
			boolean inBlocks=false;
			boolean inNet=false;
			String iconId=null;
			// Attributes of a values tag, copied onto the Place of the next item that closes.
			Hashtable props=new Hashtable();
			String styleId=null;
			// Marker styles by lowercased style id, filled by Style and styleicon tags and read by
			// styleUrl and style attributes.
			Hashtable kmlStyles=new Hashtable();
			while(parsing) {
				int event=xp.next();
				String nodeName="";
				switch(event) {
				case XmlPullParser.END_DOCUMENT:
					System.out.println("end doc...");
					// When a new waypoint equals an old one, the old object takes the new extras
					// and replaces it in the list, so the old Place object stays in use.
					for(int i=0;i<waypoints.size();i++) {
						Object p=waypoints.elementAt(i);
						// match with old waypoint and restore the information
						for(int n=0;n<previous.size();n++) {
							Place old=(Place)previous.elementAt(n);
							if(p.equals(old)) {
								old.extras=((Place)p).extras;
								waypoints.setElementAt(old, i);
							}
						}
					}
					if(waypoints!=null) waypointCount=waypoints.size();
					// pointCount is taken from the pending buffer even when the buffer is not
					// added as a line.
					if(pixrel!=null) {
						PixelBuffer pb=new PixelBuffer(pixlen);
						pointCount=pixlen/2;
						System.arraycopy(pixrel,0,pb.pixels,0,pixlen);
						// a LineString has already added its own line
						if(trackLines==null || trackLines.size()==0) addLine(pb);
					}
					if(globalObserver!=null) {
						globalObserver.onItemLoaded(this);
					}
					
					if(observer!=null) observer.onItemLoaded(this);
					
					ready=true;
					// A NetworkLink href was read, so the link URL is loaded next after
					// Utils.decodeEntities. mc is null here, so no template expansion happens.
					if (inNet) {
						loadUrl(Utils.decodeEntities(url),null);
					}
					return false;
				case XmlPullParser.START_TAG:
					nodeName=xp.getName().toLowerCase();
					// Inside blocks only b children are read, each giving a rectangle waypoint;
					// other tags are ignored until blocks closes.
					if(inBlocks) {
						if(nodeName.equals("b")) {
							RectRegion r=new RectRegion(
								Utils.parseFloatValue(
									xp.getAttributeValue(null,"x1")),
								Utils.parseFloatValue(
									xp.getAttributeValue(null,"y1")),
								Utils.parseFloatValue(
									xp.getAttributeValue(null,"x2")),
								Utils.parseFloatValue(
									xp.getAttributeValue(null,"y2")));
							r.description=xp.getAttributeValue(null,"t");
							waypoints.addElement(r);
						}
					} else if (nodeName.equals("link") || nodeName.equals("networklink")) { 
						// Default query appended to a NetworkLink URL when the link closes; a
						// viewFormat tag replaces it.
						viewFormat="BBOX=!minlon!,!minlat!,!maxlon!,!maxlat!";
						inNetworkLink=true;
					} else if (nodeName.equals("blocks")) {
						inBlocks=true;
					} else if (nodeName.equals("href")) {
						// Reads the text and steps past it. Inside a link or NetworkLink it
						// becomes the url to follow; inside Icon it becomes the icon id used by a
						// later styleicon or IconStyle end.
						xp.next();
						String txt=xp.getText().trim();
						if(inNetworkLink) {
							url=txt;
							// A kmz link is not loaded directly: it is wrapped in a fixed proxy
							// address that carries the escaped original as its url parameter.
							if(txt.endsWith("kmz")) {
								url="http://proxy.example/tools/kmlProxy.php?url=" + Utils.escapeUrl(txt);
							}
							inNet=true;
						} else if (inIcon){
							iconId=txt;
						}
						xp.next();
					} else if(nodeName.equals("viewformat")) {
						viewFormat=parseText(xp);
					} else if (nodeName.equals("viewrefreshtime")) {
						// The refresh time is read only to step past it.
						xp.next();
						String sec=xp.getText();
						xp.next();
					} else if (nodeName.equals("viewrefreshmode")) {
						xp.next();
						String mode=xp.getText();
						xp.next();
						// The mode is compared case-sensitively, so only the exact text onStop
						// counts.
						if (mode.equals("onStop")) {
							refreshOnStop=1;
						}
					} else if (nodeName.equals("item") ||nodeName.equals("waypoint")||
							nodeName.equals("placemark") ||
							nodeName.equals("groundoverlay") ||
							nodeName.equals("poi") || 
							nodeName.equals("flag")) { 
						// Item-like tags only switch on point mode; the Place is built when the
						// matching end tag arrives.
						geoRssPointFormat=true;
					} else if (nodeName.equals("name")) {
						xp.next();
						title=xp.getText();
						xp.next();
						// Outside an item the name names the track itself, and inside a wpt-style
						// placemark it names currentPlace.
						if(geoRssPointFormat==false) {
							this.name=title;
						}
						if(inPlacemark) 
							currentPlace.name=title;
					} else if (nodeName.equals("street")||nodeName.equals("address") ) { 
						xp.next();
						address=xp.getText();
						xp.next();
						if(geoRssPointFormat==false) this.name=title;						
					} else if (nodeName.equals("styleurl")) {
						xp.next();
						String styleUrl=xp.getText();
						// "#Red" becomes "Red" and is looked up as "red"; a style that is not
						// found leaves style unchanged.
						if(styleUrl.charAt(0)=='#')
							styleUrl=styleUrl.substring(1);
						if(styleUrl.startsWith("URL")) {
							styleUrl=styleUrl.substring(3);
						}
						MapMarker ms=(MapMarker) (kmlStyles.get(styleUrl.toLowerCase()));
						if(ms!=null) {
							style=ms;
						}
					} else if (nodeName.equals("style")) {
						styleId=xp.getAttributeValue(null,"id");
					} else if (nodeName.equals("iconstyle")) {
						// Offsets are reset so that a hotSpot inside this IconStyle can set them
						// before it closes.
						inIconStyle=true ;
						iconXOffset=0;
						iconYOffset=0;
					} else if (nodeName.equals("linestyle")) {
						inStyle=true ;
					} else if (xp.getName().equals("styleicon")) {
						String id=xp.getAttributeValue(null,"id");
						String url=xp.getAttributeValue(null,"url");
						String sx=xp.getAttributeValue(null,"x");
						String sy=xp.getAttributeValue(null,"y");
						if(sx!=null)    iconXOffset=Integer.parseInt(sx);
						if(sy!=null)	iconYOffset=Integer.parseInt(sy);
						style=defaultStyle.copy();
						Image image=ImageCache.load(iconId) ;
						if(iconXOffset==0 && iconYOffset==0 && image!= null) {
							iconXOffset=image.getWidth()/2; // Center horizontal
						}	
						if(image!=null) {
							style.setIcon(image, -iconXOffset,-iconYOffset);
						} else {
							style.imageUrl=url;
							style.kind=5;
						}
						kmlStyles.put(id.toLowerCase(),style);
					} else if (xp.getName().equals("hotSpot")) {
						String sx=xp.getAttributeValue(null,"x");
						String sy=xp.getAttributeValue(null,"y");
						// A non-numeric x or y throws NumberFormatException, which ends the parse
						// through the outer catch.
						if(sx!=null) iconXOffset=Integer.parseInt(sx);
						if(sy!=null) iconYOffset=Integer.parseInt(sy);

					} else if (nodeName.equals("values")) {
						if(props==null) props=new Hashtable();
						for( int i=0;i<xp.getAttributeCount();i++) {
							props.put(xp.getAttributeName(i),xp.getAttributeValue(i));
						}
					} else if (nodeName.equals("linestring")) {
						// Switches coordinates to line mode and leaves point mode, so the
						// coordinates that follow become line points.
						geoRssPointFormat=false;
						linestringMode=true;
					} else if (nodeName.equals("position")) {
						pointLon=xp.getAttributeValue(null,"x");
						pointLat=xp.getAttributeValue(null,"y");
					} else if (nodeName.equals("coordinates")) {
						xp.next();
						String text=xp.getText().trim();
						// count the commas to size the buffer
						int next=0;
						int max=0;
						while (next!=-1) {
							next=text.indexOf(',',next+1);
							max++;
						}
						// With altitudes, "1,2,3 4,5,6" has 4 commas, so max is 5 and the array
						// gets 4 ints, 2 points. Without altitudes, "1,2 3,4" has 2 commas and
						// gets only 2 ints, so the loop below grows it.
						int pixrel1[]=new int[(max-1)/2*2];
						int i=0;
						int start=0;
						// Each pass reads one tuple: longstr runs from start to the first comma,
						// and latstr from there to the next comma, space or line break. In "1,2,3
						// 4,5,6" the first pass reads 1 and 2 and skips the altitude 3 by jumping
						// to the space at index 5; the second pass starts at that space.
						for (;;) {
							int comma=text.indexOf(',',start);
							if(comma==-1) {
								break;
							}
							String longstr=text.substring(start,comma);
							int end=text.indexOf(',',comma+1);
							if(end==-1) 
								end=text.length();
							// A tuple without altitude ends at the space or line break before the next one.
							int gap=comma+1;
							while(gap<end && text.charAt(gap)!=' ' && text.charAt(gap)!='\n') gap++;
							String latstr=text.substring(comma+1,gap);
							int pos=end+1;
							if(geoRssPointFormat) {
								pointLon=longstr;
								pointLat=latstr;
							} else  {
								// Grows to twice the size plus 2, so 2 ints become 6.
								if(i>=pixrel1.length) {
									int []grown=new int[pixrel1.length*2+2];
									System.arraycopy(pixrel1,0,grown,0,pixrel1.length);
									pixrel1=grown;
								}
								// y is stored before x, the layout every PixelBuffer here uses.
								pixrel1[i++]=MapCanvas.latToY(Utils.parseFloatValue (latstr));
								pixrel1[i++]=MapCanvas.lonToX(Utils.parseFloatValue (longstr));
							}
							// gap stopped before the next comma, so this tuple had no altitude and
							// the next one starts at that space or line break.
							if(gap<end) {
								start=gap;
								continue;
							}
							// Skips the spaces after an altitude before looking for the next
							// separator.
							while (pos<text.length() && text.charAt(pos)==' ') {
								System.out.println("Chart at:" + pos +" " + text.charAt(pos) );
								pos++;
							}
							if (pos>=text.length()) break;
							// the next tuple starts at the first space or line break
							start=text.indexOf(' ',pos);
							int lineBreak=text.indexOf('\n',pos);
							if(start==-1 && lineBreak==-1) break;
							// Takes whichever comes first, the next space or the next line break.
							if(lineBreak!=-1 && (start==-1 || lineBreak < start)) start=lineBreak;
						}
						// Only a LineString keeps the parsed points as the track line. Point
						// coordinates only update pointLon and pointLat.
						if (linestringMode) {
							pixrel=pixrel1;
							pixlen=i;
						}
						xp.next();
					} else if (nodeName.equals("coord")) {
						// A coord tag gives the point from its lon and lat attributes and switches
						// on point mode.
						geoRssPointFormat=true;
						pointLon=xp.getAttributeValue(null,"lon");
						pointLat=xp.getAttributeValue(null,"lat");
					} else if (nodeName.equals("trkseg") || nodeName.equals("rteseg"))  {
						// A new segment starts an empty buffer; points not yet added as a line are
						// dropped.
						pixrel=null;
						pixlen=0;
					} else if (nodeName.equals("result")) { 
						geoRssPointFormat=true;
					} else if (nodeName.equals("trkpt") || nodeName.equals("rtept")) {
						float lat=0;
						float lon=0;
						for(int i=0;i<xp.getAttributeCount() ;i++) {
							String att=xp.getAttributeName(i);
							String val=xp.getAttributeValue(i);
							// A missing lat or lon attribute leaves that value 0.
							if(att.equals("lat")) lat=Utils.parseFloatValue(val);
							if(att.equals("lon")) lon=Utils.parseFloatValue(val);									  
						}
						// track points
						if(pixrel==null) pixrel=new int[256];
						if(pixlen>=pixrel.length) {
							int grown[]=new int[pixrel.length+256];
							System.arraycopy(pixrel,0,grown,0,pixrel.length);
							pixrel=grown;
						}

						pixrel[pixlen++]=MapCanvas.latToY(lat);
						pixrel[pixlen++]=MapCanvas.lonToX(lon);
					} else if (nodeName.equals("res")) {  
						// A status that is not a number throws, and the outer catch then ends the
						// parse.
						status=Integer.parseInt(xp.getAttributeValue(null,"status"));
						statusMessage=xp.getAttributeValue(null,"message");
					} else if (nodeName.equals("wpt") || nodeName.equals("place")  ||  nodeName.equals("blip")||
							nodeName.equals("marker")){
						// The Place is added as soon as its start tag is read; the child tags then
						// fill it through the name branch above and the inPlacemark branch below.
						inPlacemark=true;
						title=null;
						float lon=Utils.parseFloatValue(xp.getAttributeValue(null,"lon"));
						float lat=Utils.parseFloatValue(xp.getAttributeValue(null,"lat"));
						String styleName=xp.getAttributeValue(null,"style");
						MapMarker marker=style;
						// The style attribute is looked up as given, not lowercased, and falls
						// back to the current style when it is not found.
						if(styleName!=null && !styleName.equals("")) {
							marker=(MapMarker)kmlStyles.get(styleName);
							if(marker==null) marker=style;
						}
						currentPlace=new Place(lon,lat);
						currentPlace.renderer=marker;
						for (int i=0;i<xp.getAttributeCount();i++) {
							String key=xp.getAttributeName(i);
							String value=xp.getAttributeValue(i);
							if(key.equals("name") ||key.equals("title")) 
								currentPlace.name=value;
							else if(key.equals("desc")) 
								currentPlace.description=value;
							else if( key.equals("tel") && !value.equals("")) 
								currentPlace.phone=value;
							else if( key.equals("addr") && !value.equals("")) 
								currentPlace.address=value;
							else if (key.equals("icon") && !value.equals("")) {
								// An icon attribute switches the place to mode 5 with that image
								// url.
								currentPlace.mode=5;
								currentPlace.imageUrl=value;
							}
							else if( key.equals("category")) {
								// The category attribute must be an integer; any other value
								// throws and ends the parse.
								currentPlace.count=Integer.parseInt(value);
							} else if( key.equals("photo") && !value.equals(""))
								currentPlace.imageName=value;
							else if (key.equals("ais")) {
								// Each piece from Utils.split is followed by a line break, and the
								// result is the text shown in the loading alert.
								String []points=Utils.split(value);
								StringBuffer buffer=new StringBuffer();
								for (int pi=0;pi<points.length;pi++) {
									buffer.append(points[pi]+"\n");
								}
								alertDescription=buffer.toString();
							}
							else {
								// Any other attribute is kept as a property of the place.
								currentPlace.setProperty(key,value);
							}
							if(loadingAlert!=null)
								loadingAlert.setString("Read "+alertDescription+"(" + waypoints.size()+")");
						}
						System.out.println("New waypoint..."+currentPlace.serialize());
						waypoints.addElement(currentPlace);
					} else if (inPlacemark) {
						// Reads the child's text and steps to its end tag; cmt and desc both
						// become the description, and sym is read and dropped.
						String tag=nodeName;
						xp.next();
						String text=xp.getText();
						xp.next();
						if(tag.equals("name"))
							currentPlace.name=text;
						else if(tag.equals("cmt"))
							currentPlace.description=text;
						else if(tag.equals("desc"))
							currentPlace.description=text;
						else if(tag.equals("sym"))
							{ }								

					} else if (nodeName.equals("pubdate")) {
						xp.next();
						// Each pubDate is appended as its own line to the pending description.
						if(alertDescription==null)
							alertDescription="";
						alertDescription+="\nPubDate:" + xp.getText();
					} else if (nodeName.equals("photo")) {
						// Builds two image URLs from the farm, server, id and secret attributes
						// that differ only in a size suffix: _s becomes imageUrl and _m becomes
						// imageName. The place uses the longitude and latitude attributes.
						photoUrl="http://farm"+
							xp.getAttributeValue(null,"farm")+".static.flickr.com/"+
							xp.getAttributeValue(null,"server")+"/"+xp.getAttributeValue(null,"id")+"_"+xp.getAttributeValue(null,"secret")+"_s.jpg";
						if(Utils.debug) System.out.println("PhotoURL:"+photoUrl);
						Place photoPlace=new Place(
								Utils.parseFloatValue(xp.getAttributeValue(null,"longitude")),
								Utils.parseFloatValue(xp.getAttributeValue(null,"latitude")));
						photoPlace.imageUrl=photoUrl;
						photoPlace.imageName="http://farm"+
						 xp.getAttributeValue(null,"farm")+".static.flickr.com/"+
						 xp.getAttributeValue(null,"server")+"/"+xp.getAttributeValue(null,"id")+"_"+xp.getAttributeValue(null,"secret")+"_m.jpg";
						waypoints.addElement(photoPlace);
					} else if (nodeName.equals("icon")) {
						inIcon=true;
					} else if (geoRssPointFormat) {
						if (nodeName.equals("geo:lat") || nodeName.equals("lat") || nodeName.equals("latitude")) {
							xp.next();
							pointLat=xp.getText();
							xp.next();
						} else if (nodeName.equals("georss:point")) {
							xp.next();
							// The text is "lat lon", so "45.5 -122.6" gives pointLat "45.5" and
							// pointLon "-122.6".
							String point[]=Utils.splitOn(xp.getText(),' ');
							pointLat=point[0];
							pointLon=point[1];
						} else if (nodeName.equals("georss:line") || 
								nodeName.equals("georss:polygon")) {
							xp.next();
							// Line and polygon text is read only to step past it.
							String point[]=Utils.splitOn(xp.getText().trim(),' ');
						} else if (nodeName.equals("geo:long")||nodeName.equals("geo:lon") || nodeName.equals("lng")
								|| nodeName.equals("longitude")) {
							xp.next();
							pointLon=xp.getText();
							xp.next();
						} else if (nodeName.equals("name")||nodeName.equals("title")) {
							xp.next();
							title=xp.getText();
							xp.next();
							if(Utils.debug) System.out.println ("Read: name:"+title);
						} else if (nodeName.equals("link")) {
						} else if (nodeName.equals("type")) {
							xp.next();
							String typeDesc=xp.getText();
							try {
					    		  Integer.parseInt(typeDesc);
							} catch (Exception e ) {
								// only a non numeric type is used as description
								if(alertDescription=="") alertDescription=typeDesc;
							}
							xp.next();
						} else if (nodeName.equals("severity")) {
							xp.next();
							int value=Integer.parseInt(xp.getText());
							// Severity 2 to 5 picks a deeper red as it rises, for example 3 gives
							// 0xff4000; any other value gives 0xff8080.
							switch (value) {
								case 2: 
									currentColor=0xff6000;
									break;
								case 3: 
									currentColor=0xff4000;
									break;
								case 4:
									currentColor=0xff2000;
									break;
								case 5:
									currentColor=0xff0000;
									break;
						 		default: currentColor=0xff8080;
						 			break;
						 	}
							xp.next();
						} else if (nodeName.equals("color")) {
							xp.next();
							String vcolor=xp.getText();
							// Applies only inside IconStyle or LineStyle, and inStyle is cleared
							// after its first color. The text "ff0000ff" parses as a long and
							// narrows to the int 0xff0000ff, keeping the low 32 bits.
							if(inIconStyle || inStyle ) {
								inStyle=false;
								int k=vcolor.indexOf('x');
								if(k!=-1) vcolor=vcolor.substring(k);
								
								currentColor=(int)Long.parseLong(vcolor,16);
							} 
							xp.next();
						} else	if (nodeName.equals("tel") ||
								nodeName.equals("phonenumber")) {
							xp.next();
							tel=xp.getText().trim();
							xp.next();						
						} else if (nodeName.equals("photourl")) {
							xp.next();
							photoUrl=xp.getText();
							xp.next();						
						} else if (nodeName.equals("description") || nodeName.equals("desc")) {
							xp.next();
							// The text stays in alertDescription, which becomes the description of
							// the item when it closes.
							alertDescription=xp.getText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String ntag=xp.getName().toLowerCase();
					// A Placemark only becomes a waypoint while pointLon is non-null. Closing a
					// LineString sets it to null, so line placemarks add no point.
					if (ntag.equals("item")||
							ntag.equals("flag")||
							ntag.equals("poi")||
							ntag.equals("waypoint") || 
							ntag.equals("result") ||
							ntag.equals("groundoverlay")||
							(ntag.equals("placemark") && pointLon!=null)) {
						// Leaves point mode, so later coordinates outside an item go back to line
						// handling.
						geoRssPointFormat=false;
						
						try {
							if(Utils.debug) 
								System.out.println("Location: "+pointLon + " lat:"+pointLat + " name:" + title);
							// A coordinate that fails to parse skips this item through the inner
							// catch, but the per-item fields below are still cleared.
							Place l=new Place(
									Utils.parseFloatValue (pointLon),
									Utils.parseFloatValue (pointLat));
							l.renderer=style;
							
							if(title!=null) 
								l.name=title; 
							if(tel!=null) 
								l.phone=tel; 
							if(iconUrl!=null)
								l.imageUrl=iconUrl; 
							if(alertDescription!=null)
								l.description=alertDescription;
							if(photoUrl!=null) l.imageName=photoUrl; 
							if(address!=null) l.address=address;
							
							address=null;
							currentColor=-1;
							// Properties are copied and then cleared, so each values set applies
							// to one item.
							Enumeration keys=props.keys();
							color=-1;
							while(keys.hasMoreElements()) {
								String key=(String)keys.nextElement();
								l.setProperty(key,props.get(key));
							}
							props.clear();
							waypoints.addElement(l);
							if(loadingAlert!=null)
								loadingAlert.setString("Read "+alertDescription+"(" + waypoints.size()+")");
						} catch( Exception  e) {
							System.out.println( e + "\nWhile trying to create a location");
						}
						// These resets run whether or not the Place was created, so no text
						// carries into the next item.
						iconUrl=null;
						tel=null;
						photoUrl=null;
						alertDescription=null;
						title=null;
						count++;
					} else if (ntag.equals("link") || ntag.equals("networklink")) { 
						if(ntag.equals("networklink")) {
							// The view format is appended with '?' or '&': "a/b.kml" gets
							// "?BBOX=...", and "a/b?x=1" gets "&BBOX=...".
							url+=(url.indexOf('?')==-1? '?':'&')+viewFormat;
						}
						inNetworkLink=false;
					} else if (ntag.equals("blocks")) {
						inBlocks=false;
					} else if (ntag.equals("wpt") || ntag.equals("place") || ntag.equals("blip") || ntag.equals("marker")){
						inPlacemark=false;
					} else if(ntag.equals("trkseg")) {
						// Each segment is a line of its own; the next one starts a new buffer.
						if(pixrel!=null) {
							PixelBuffer pb=new PixelBuffer(pixlen);
							System.arraycopy(pixrel,0,pb.pixels,0,pixlen);
							addLine(pb);
							// Points from every segment add up in pointCount.
							pointCount+=pixlen/2;
							pixrel=null;
						}
					} else if(ntag.equals("linestring")) {
						linestringMode=false;
						pointLon=null;
						if(pixrel!=null) {
							// pixlen ints are points; a buffer grown for pairs without altitude
							// has unused room after them.
							PixelBuffer pb=new PixelBuffer(pixlen);
							System.arraycopy(pixrel,0,pb.pixels,0,pixlen);
							// A colour parsed in this placemark's style colours the line;
							// otherwise the buffer keeps its own.
							if (currentColor!=-1) pb.color=currentColor; 
							addLine(pb);
						}
					} else if(ntag.equals("style")) {
						// Stores whatever style is current when the Style closes, which is the one
						// built at IconStyle end when the Style had one.
						if(styleId!=null) {
							kmlStyles.put(styleId.toLowerCase(),style);
						}
					} else if(ntag.equals("icon")) {
						inIcon=false;
					} else if(ntag.equals("iconstyle")) {
						// The marker is rebuilt from the default: with an icon id it uses the
						// cached image, centred when no hotSpot was set; otherwise it takes
						// currentColor as fill. iconId is not cleared, so a later IconStyle
						// without an Icon reuses it.
						inIconStyle=false;
						style=defaultStyle.copy();
						if (iconId!=null) { 
							Image img=ImageCache.load (iconId);
							if(iconXOffset==0 && iconYOffset==0 && img!=null)
								iconXOffset=img.getWidth()/2;
							style.setIcon(img,-iconXOffset,-iconYOffset);
						} else {
							style.fillColor=currentColor;
						}
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception ex) {
			// Any exception, such as a malformed number or broken XML, ends the parse here; the
			// waypoints and lines read so far are kept.
			ex.printStackTrace();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		// Reached only after an exception, because END_DOCUMENT returns and parsing is never set
		// false; observers are still told the load ended.
		if(globalObserver!=null) globalObserver.onItemLoaded(this);
		if(observer!=null) observer.onItemLoaded(this);
		ready=true;
		return false;
	}
	
	/**
	 * Returns the text of the current element and steps to its end tag, or "" if reading fails.
	 */
	public String parseText(KXmlParser xp) {
		String text="";
		try {
			xp.next();
			text=xp.getText();
			xp.next();
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return text;
	}
	
	/**
	 * Marks the track ready and notifies both observers, so a failed load is reported like a
	 * finished one.
	 */
	public void error(int error) {
		String text="Error "+error +" while accessing the URL " 
			+ url + "\n check the URL..";  
		System.out.println(text);
		ready=true;
		if(globalObserver!=null) globalObserver.onItemLoaded(this);
		if(observer!=null) observer.onItemLoaded(this);		
	}
	/**
	 * Sets ready without notifying; parseXml and error send the notifications.
	 */
	public void loaded(HttpLoader hl) {
		ready=true;
	}
	public boolean lineRead(HttpLoader loader, String s) {
		return false;
	}
	public static void setGlobalObserver(ModelListener modelListener) {
		globalObserver=modelListener;
	}
	/**
	 * An observer attached after loading has finished is told at once.
	 */
	public void setObserver(ModelListener modelListener) {
		observer=modelListener;
		if(ready && observer!=null) observer.onItemLoaded(this);
	}
	
	public String upload(String url) {
		// http post
		String message="Sending ok";
		try {
			HttpConnection hc=null;
			// A stored track reads its bytes from the store; an unsaved track is serialized and
			// stored first, which also fills recordBytes.
			if(recordId!=-1) ensureLoaded();
			else saveToStore();
			System.out.println("the url:"+ url);
			InputStream is=null;
			int code=-1;
			hc = HttpLoader.openConnection(url); 
			hc.setRequestMethod(HttpConnection.POST);		
			DataOutputStream dos=hc.openDataOutputStream();
			System.out.println("open input stream...");
			System.out.println("writing ");
			// Sends the raw record bytes, header, points and waypoints, as the request body.
			for (int i=0;i<recordBytes.length;i++)
				dos.writeByte(recordBytes[i]);
			System.out.println("flush");
			dos.flush();
			dos.close();
			
			System.out.println(hc.getResponseMessage());
			code=hc.getResponseCode();
			// On HTTP_OK the response stream is opened and closed without reading it.
			if(code==HttpConnection.HTTP_OK) {
				is=hc.openInputStream();
				System.out.println("Loaded..");
			} else {
				System.out.println("error.."+ code);
				message="error..."+code;
			}				
			if(is!=null) is.close();
			hc.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			message=ex.toString();
		}
		// Returns "Sending ok", "error..." with the response code, or the exception text.
		return message;
	}
	
	/**
	 * Fetches the full record bytes once; loaded stops a second read, and tracks without a record
	 * are left alone.
	 */
	public void ensureLoaded() {
		if(loaded) return;
		if(recordId==-1) return;
		try {
			RecordStore rs=RecordStore.openRecordStore("GPSTrack",true) ;
			recordBytes=rs.getRecord(recordId);
			loaded=true;
			if(Utils.debug) System.out.println("Trying to read:" + recordId + " size:" + rs.getRecordSize(recordId));
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Decodes points and waypoints from the record the first time lines are asked for on a stored
	 * track; later calls, and tracks without a record, get the lines already held.
	 */
	public Vector getTrackLines() {
		Vector lines=null;
		 if(trackLines==null) trackLines=new Vector();
		 if (trackLines.size()==0 && recordId!=-1) {
			 int count=0;
			 ensureLoaded();
			 try {
				 // Gives null when the record bytes could not be read.
				 if (recordBytes==null) 
					 return lines;
				 byte data[]=recordBytes;
				 int trackCount=pointCount;
				 trackLines=new Vector();

				 // All stored points go into a single PixelBuffer of pointCount*2 ints.
				 PixelBuffer line=new PixelBuffer(new int[trackCount*2]);
				 time=new long[trackCount];
				 altitudes =new float[trackCount];
				 speeds =new float[trackCount];
				 course =new float[trackCount];
				 
				 ByteArrayInputStream bin=new ByteArrayInputStream(data);
				 DataInputStream din=new DataInputStream(bin);
				 byte fileName[]=new byte[64];
				 din.read(fileName);
				 din.readInt(); // track count
				 din.readInt(); // waypoint count
				 long time1=din.readLong(); // start time
				 long lastTime=din.readLong();
				 // Each point is 28 bytes in recordFix's order: lat, lon, altitude, speed,
				 // heading, then the time as a long.
				 for (int i=0;i<trackCount;i++) {
					float latf=din.readFloat();
					float lonf=din.readFloat();
					float alt=din.readFloat();
					float sp=din.readFloat();
					float tr=din.readFloat();
						 count++;
					 long timestamp=din.readLong();
					 System.out.println ("["+i + "]"+latf +" " + lonf +" alt:" + 
							 alt + " dir:" + tr + " sp:" + sp + 
								" " + timestamp
					 );
					// x goes to the odd index and y to the even one, as in parsed lines.
					line.pixels[i*2+1]=MapCanvas.lonToX(lonf);
					line.pixels[i*2]=MapCanvas.latToY(latf);
					time[i]=timestamp;
					altitudes[i]=alt;
					course[i]=tr;
					speeds[i]=sp;
				 }
				trackLines.addElement(line);
				lines=	trackLines;
				 // The stored waypoints replace any held in memory.
				 waypoints.removeAllElements();
				 for (int i=0;i<waypointCount;i++) {
					 // Each waypoint is an int length followed by that many bytes, decoded with
					 // the platform default encoding and passed to Place.parse.
					 byte b[]=new byte[din.readInt()];
					 din.read(b);
					 String json=new String(b);
					 System.out.println(json);
					 Place p=Place.parse(json);
					 waypoints.addElement(p);
				 }
			 } catch (Exception ex ) { 
				System.out.print("Error, while reading at: maxRead:"+count + " sizeTrack:" + pointCount);
				ex.printStackTrace();
			 }
		 } else  lines=trackLines;
		 return lines;

	}
	/**
	 * getTrackLines is called for its side effect of loading the stored waypoints.
	 */
	public Vector getWaypoints() {
		getTrackLines();
		return waypoints;
	}

	public void writeKml( OutputStream os) {
		PrintStream ps=new PrintStream(os);
		ps.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		ps.print("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n");
		
		ps.print("<Folder>\n");
		// getWaypoints may decode the stored record before the waypoints are written.
		if(getWaypoints()!=null) {
			Enumeration en=getWaypoints().elements();
			while(en.hasMoreElements()) {
				Place p=(Place)en.nextElement();
				ps.print(" <Placemark>\n");
				if(p.name!=null)
					ps.print("  <name>"+xmlText(p.name)+"</name>\n");
				if(p.description!=null)
					ps.print("  <description>"+xmlText(p.description)+"</description>\n");
				ps.print("  <Style>\n");
				// The colour is written as "ff" plus the hex digits of p.color, so 0x123456 gives
				// "ff123456".
				ps.print("   <IconStyle><color>ff"+Integer.toHexString(p.color)+"</color></IconStyle>\n");
				ps.print("  </Style>\n");
				ps.print("  <Point>\n");
				// Coordinates are written in lon,lat,altitude order, with altitude 0.
				ps.print("   <coordinates>"+p.lon +","+p.lat+","+"0.0"+"</coordinates>\n");
				ps.print("  </Point>\n");
				ps.print(" </Placemark>\n");
			}
		}
		if(getTrackLines()!=null && getTrackLines().size()>0) {
			ps.print(" <Placemark>\n");
			ps.print("<styleUrl>root://styles#default+icon=0x307</styleUrl>");
			ps.print("  <LineString>\n");
			ps.print("   <coordinates>\n    ");
			// Only the first line is exported; any later segments are left out.
			PixelBuffer pb=(PixelBuffer)trackLines.firstElement();
			int pixels[]=pb.pixels;
			for (int i=0;i<pixels.length;) {
				float y=MapCanvas.yToLat(pixels[i++]);
				float x=MapCanvas.xToLon(pixels[i++]);
				float alt=0;
				if (altitudes!=null ) 
					alt=altitudes[(i-2)/2];
				ps.print(x+","+y+","+alt+" ");
			}
			ps.print("\n   </coordinates>\n");
			ps.print("  </LineString>\n");
			ps.print(" </Placemark>\n");
		}
		ps.print("</Folder>\n");
		ps.print("</kml>");
		ps.print("");

	}
	
	
	
	public void writeGpx( OutputStream os) {
		PrintStream ps=new PrintStream(os);
		ps.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		ps.print("<gpx version=\"1.0\" creator=\"J2MEMAP http://tracks.example\"\n "+ 
				" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n " +
				"   \t\txmlns=\"http://www.topografix.com/GPX/1/0\"\n    " +
				"\t\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");

		// Waypoints are written first, then the first track line as a single trkseg.
		if(getWaypoints()!=null) {
			Enumeration en=getWaypoints().elements();
			while(en.hasMoreElements()) {
				Place p=(Place)en.nextElement();
				ps.print(" <wpt lat=\""+p.lat+"\" lon=\""+p.lon+"\">\n");
				if(p.name!=null)
					ps.print("  <name>"+xmlText(p.name)+"</name>\n");
				if(p.description!=null)
					ps.print("  <desc>"+xmlText(p.description)+"</desc>\n");
				ps.print("  </wpt>\n");
			}
		}
		if(getTrackLines()!=null && getTrackLines().size()>0) {
			ps.print(" <trk>\n  <trkseg>\n");
			PixelBuffer pb=(PixelBuffer)trackLines.firstElement();
			int pixels[]=pb.pixels;
			for (int i=0;i<pixels.length;) {
				float y=MapCanvas.yToLat(pixels[i++]);
				float x=MapCanvas.xToLon(pixels[i++]);
				ps.print("   <trkpt lat=\""+y+"\" lon=\""+x+"\">\n");
				if (altitudes!=null ) 
					ps.print("    <ele>"+altitudes[(i-2)/2]+"</ele>\n");
				if (speeds!=null ) 
					ps.print("    <speed>"+speeds[(i-2)/2]+"</speed>\n");
				if (course!=null ) 
					ps.print("    <course>"+course[(i-2)/2]+"</course>\n");
				if( time!=null) {
					// Times are written in GMT; Calendar months start at 0, so 1 is added.
					Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					cal.setTime(new Date(time[(i-2)/2]));
					String sdate=cal.get(Calendar.YEAR)+"-"+padNumber(cal.get(Calendar.MONTH)+1,2)+
						"-"+
						padNumber(cal.get(Calendar.DATE),2)+
						"T"+padNumber(cal.get(Calendar.HOUR_OF_DAY),2)+":"+
						padNumber(cal.get(Calendar.MINUTE),2)+":"+
						padNumber(cal.get(Calendar.SECOND),2)+
						"Z";
					ps.print("    <time>"+sdate+"</time>\n");
				}
				ps.print("   </trkpt>\n");
			}
			ps.print(" </trkseg>\n  </trk>\n");
		}
		ps.print("</gpx>\n");
		ps.print("");

	}

	/**
	 * Text for an XML element, with '&', '<' and '>' written as entities. For example, "Fish & Chips"
	 * gives "Fish &amp; Chips".
	 */
	private static String xmlText(String text) {
		StringBuffer buffer=new StringBuffer();
		for (int i=0;i<text.length();i++) {
			char ch=text.charAt(i);
			if(ch=='&') buffer.append("&amp;");
			else if(ch=='<') buffer.append("&lt;");
			else if(ch=='>') buffer.append("&gt;");
			else buffer.append(ch);
		}
		return buffer.toString();
	}

	/**
	 * Pads with leading zeros or keeps only the last digits: padNumber(7,2) gives "07" and
	 * padNumber(123,2) gives "23".
	 */
	private String padNumber(int value, int digits) {
		String t=value+"";
		while (t.length()<digits) t="0"+t;
		if(t.length()>digits) t=t.substring(t.length()-digits);
		return t;
	}
	/**
	 * Covers three cases. A track with no bytes that is not recording is serialized from its own
	 * lines. The recording track merges new samples from the shared buffer after its saved points.
	 * A track whose bytes are held and that has no new samples keeps those bytes, and only the
	 * name is rewritten. Every case ends by writing the record and re-reading its header.
	 */
	public void saveToStore() {
		// A track other than the one being recorded is written from its own lines into a buffer of
		// its own, so the samples being recorded stay in the shared one.
		boolean own=recordBytes==null && this!=recordingTrack;
		// Even a track that keeps its bytes makes sure the shared buffer has its header.
		if(!own) startTrackBuffer();
		ByteArrayOutputStream buffer=trackBuffer;
		DataOutputStream writer=trackWriter;
		try {
			if(own) {
				buffer=new ByteArrayOutputStream();
				writer=new DataOutputStream(buffer);
				// the header startTrackBuffer writes: a name padded to 64 bytes, two counts, two times
				writer.write("newTrack".getBytes());
				writer.write(new byte[64-8]);
				writer.writeInt(0);
				writer.writeInt(0);
				writer.writeLong(System.currentTimeMillis());
				writer.writeLong(0);
				// Each y,x pair is converted back to lat and lon; altitude, speed, course and time
				// are written as 0.
				for (int n=0;trackLines!=null && n<trackLines.size();n++) {
					int pixels[]=((PixelBuffer)trackLines.elementAt(n)).pixels;
					for (int i=0;i<pixels.length;i+=2) {
						writer.writeFloat(MapCanvas.yToLat(pixels[i]));
						writer.writeFloat(MapCanvas.xToLon(pixels[i+1]));
						// altitude, speed, course and time are not known
						writer.writeFloat(0);
						writer.writeFloat(0);
						writer.writeFloat(0);
						writer.writeLong(0);
					}
				}
			}
			// Points recorded since an earlier save go after the points saved then.
			if(recordBytes!=null && this==recordingTrack && trackBuffer.size()>REC_SIZE) {
				byte fresh[]=trackBuffer.toByteArray();
				trackBuffer.reset();
				// A saved record with 3 points keeps 88+3*28 = 172 bytes, and the fresh samples
				// follow without their own 88-byte header. recordBytes is set to null so the
				// record is rebuilt below.
				trackBuffer.write(recordBytes,0,REC_SIZE+pointCount*(FLOATS_TRACK*4+8));
				trackBuffer.write(fresh,REC_SIZE,fresh.length-REC_SIZE);
				recordBytes=null;
			}
			if(recordBytes==null) {
				// serialize the buffer: header, fixed size points, then the waypoints
				pointCount=(buffer.size()-REC_SIZE)/(FLOATS_TRACK*4+8);
				System.out.println("Size track:" + pointCount + " double check:" + (buffer.size()-REC_SIZE) +" sizeElem:" + 
						(FLOATS_TRACK*4+8) );
				waypointCount=waypoints.size();
				// missing is the bytes left after the whole points, 0 when the buffer holds only
				// whole samples.
				int missing=buffer.size()-pointCount*(FLOATS_TRACK*4+8)-REC_SIZE;
				System.out.println ( "!!!!delta:"+ missing);
				if(missing!=0) {
					while(missing-->0) {
						buffer.write(0);
					}
				}
				for (int i=0;i<waypointCount;i++) {
					Place l=(Place)waypoints.elementAt(i);
					byte b[]=l.serialize().getBytes();
					// writer wraps buffer, so each length and the bytes after it land in order.
					writer.writeInt(b.length);
					buffer.write(b);
				}
				recordBytes=buffer.toByteArray();
				// When the shared buffer was used, this empties it, so the samples just saved are
				// not written again.
				buffer.reset();
				// The counts are patched into the header after the bytes exist; the start time
				// written with the header is kept.
				writeUnsigned(recordBytes,64,4,pointCount);
				writeUnsigned(recordBytes, 68,4, waypointCount); // counts
			} 
			
			RecordStore rs=RecordStore.openRecordStore("GPSTrack",true) ;
			byte nameBytes[]=name.getBytes("UTF-8");
			// A non-empty name replaces bytes 0-63 with zero padding after it; an empty name keeps
			// the bytes already there.
			if (nameBytes.length!=0) {
				for (int i=0;i<64;i++) recordBytes[i]=0;
				System.arraycopy(nameBytes,0,recordBytes,0,nameBytes.length);
			}
			if(recordId==-1) recordId=rs.addRecord(recordBytes, 0, recordBytes.length);
			else rs.setRecord(recordId, recordBytes, 0, recordBytes.length);
			rs.closeRecordStore();
			// Re-reading the header makes name, counts and startTime match what was stored.
			loadRecord();
			if(globalObserver!=null) globalObserver.onItemChanged(this);			
		} catch( Exception e) {
			Utils.showError(e);
		}
		
	}
	
	
	/**
	 * Adds in memory only; the waypoint reaches the store at the next saveToStore.
	 */
	public void addWaypoint(Place l) {
		waypoints.addElement(l);
		waypointCount++;
	}
	/**
	 * Creates the shared buffer when needed and writes the 88-byte header only while it is empty,
	 * so repeated calls add nothing.
	 */
	public void startTrackBuffer() {
		try { 
		  	if(trackBuffer==null) {
		  		trackBuffer=new ByteArrayOutputStream();
				trackWriter=new DataOutputStream(trackBuffer);
		  	} 
		  	if(trackBuffer.size()==0) {
		  		byte[] nameBytes=new String("newTrack").getBytes();
		  		byte[] padding=new byte[64-nameBytes.length]; // name is padded to 64 bytes
		  		trackWriter.write(nameBytes);
		  		trackWriter.write(padding); // name
		  		trackWriter.writeInt(0); // trackcount
		  		trackWriter.writeInt(0); // waypointCount
		  		long t1=System.currentTimeMillis();
		  		System.out.println ("TimeStamp:"+t1+" " + (new Date(t1).toString()));
		  		trackWriter.writeLong(t1);
		  		trackWriter.writeLong(0);
		  	}
		} catch( Exception e) {
			e.printStackTrace();
		}
		
	}
	final static int FLOATS_TRACK=5;
	/**
	 * Takes a fix only when more than sampleIntervalSec seconds have passed since the last sample:
	 * with a 5-second interval and the last sample at 10000 ms, a fix at 15000 is skipped and one
	 * at 15001 is recorded.
	 */
	public void recordFix(LocationFix lf) {
		try {
			System.out.println("m_curRate:"+GpsTrack.sampleIntervalSec );
			if( lf.time-lastSampleTime > sampleIntervalSec * 1000 ) {
					System.out.println ("Saivng....");
					startTrackBuffer();
					// Every sample recorded marks this track as the owner of the shared buffer.
					recordingTrack=this;
					trackWriter.writeFloat((float)lf.lat);
					trackWriter.writeFloat((float)lf.lon);
					trackWriter.writeFloat((float)lf.altitude);
					trackWriter.writeFloat((float)lf.speed);
					trackWriter.writeFloat((float)lf.heading);
					trackWriter.writeLong(lf.time);
					pendingSamples++;
					System.out.println ("one record added....Total:"+pendingSamples);
					lastSampleTime=lf.time;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		// Saves only when the count equals saveInterval exactly, 1000 by default.
		if(pendingSamples>=saveInterval) {
			if(pendingSamples==saveInterval) {
				saveToStore();
			}
		}
	}
	
	public void addLine(PixelBuffer pb) {
		if(trackLines==null) trackLines=new Vector();
		trackLines.addElement(pb);
		
	}

	/**
	 * Removes the stored record and marks the track as unsaved; the track stays in memory.
	 */
	public void deleteRecord() {
		if(recordId!=-1) {
			try {
				RecordStore rs=RecordStore.openRecordStore("GPSTrack",true) ;
				rs.deleteRecord(recordId);
				recordId=-1;
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	/**
	 * A stored track loads its full bytes first, so saveToStore rewrites only the name in the
	 * existing record; an unsaved track changes only in memory.
	 */
	public void rename(String value) {
		if (recordId!=-1) {
			ensureLoaded();
			name=value;
			saveToStore();
		}
		name=value;
		
	}
	public int getPointCount() {
		return pointCount;
	}
	public int getWaypointCount() {
		return waypointCount;
	}
	public long getStartTime() {
		return startTime;
	}
	/**
	 * Also deletes the track's stored record.
	 */
	public static void unregister(GpsTrack gt) {
		tracks.removeElement(gt);
		gt.deleteRecord();
	}
	/**
	 * Loads the URL again through loadUrl, expanding its template with mc.
	 */
	public void reload(MapCanvas mc) {
		loadUrl(url, mc);
	}
	private MarkerListener waypointListener;
	public String statusMessage;
	public int status;
	
	public void setWaypointListener(MarkerListener ml) {
		this.waypointListener=ml;
	}
	
	/**
	 * With no listener every waypoint can be selected; otherwise onMarkerPressed decides.
	 */
	public boolean canSelectWaypoint(Place l) {
		if(waypointListener==null) return true;
		return waypointListener.onMarkerPressed(this, l);
	}
	public void notifyWaypoint(Place l) {
		if(waypointListener!=null)
			waypointListener.onMarkerReleased(this, l);
	}
	/**
	 * Returns false when no listener is set.
	 */
	public boolean notifyOpened(Place l) {
		System.out.println("in fireopened");
		if(waypointListener!=null)
			return waypointListener.onMarkerDragged(this,l);
		return false;
	}
}
