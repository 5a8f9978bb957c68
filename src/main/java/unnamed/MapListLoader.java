/*
 * Fetches a list of map entries over HTTP and keeps them in a Vector, telling each PairListener
 * about adds (action 0) and removals (action 2). reload starts an HttpLoader on url with this
 * object as its listener. The loader hands the response to inputStream, which either gives a
 * "text/kml" body straight to GpsTrack or pull-parses the XML tag by tag. currentItem is shared
 * across tag events: widget, mapz and Module tags open it, nested tags fill it, and a closing
 * widget or mapz tag releases it.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class MapListLoader  implements ItemList, LocationListener2 {
  
	/**
	 * Holds the list entries; inputStream only ever adds MapItem objects here.
	 */
	public Vector items = new Vector();
	public Vector listeners = new Vector();
	/**
	 * Not bounds-checked; after a parse it may be -1 if the starting item is no longer in the
	 * list.
	 */
	public int selectedIndex = 0;
	public Image icon;
	public String url;
	/**
	 * The item that nested tags write into, kept across parser events and across calls until a
	 * widget or mapz end tag clears it.
	 */
	public MapItem currentItem = null;
	public MapCanvas context;

	public void addListener(PairListener listener) {
		listeners.addElement(listener);
	}
		
	public void addItem(Object item) {
		items.addElement(item);
		// Reports the new entry's position, e.g. adding to a list of two items fires (0, 2).
		fireItemChanged(0, items.size() -1);
	}
	
	public Object getItem(int index) {
		return items.elementAt(index);
	}

	// As in PlaceList and for ListPanel and MapScreen, getCount gives the item count and
	// getSelectedIndex the selection.
	public int getCount() {
		return items.size();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
				
	public void removeListener(PairListener listener) {
		listeners.removeElement(listener);
	}
	
	public void removeItem(int index) {
		items.removeElementAt(index);
		// Fires with the index the item had before removal.
		fireItemChanged(2, index);
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public void clear() {
		// Removing from the front means listeners get one (2, 0) event per item, all with index 0.
		while (items.size() != 0) {
			removeItem(0);
		}
	}
	
	public void fireItemChanged(int action, int index) {
		// Listeners are notified in the order they were added.
		for (int i = 0; i < listeners.size(); i++) {
			PairListener listener = (PairListener) listeners.elementAt(i);
			
			listener.onPair(action, index);
		}
	}
	
    public MapListLoader(MapCanvas context) {
      this.context = context;
    }
    
    public void reload() {
      // The old entries are cleared and the listener is set before start, so responses are handled
      // by this object against an empty list.
      icon = ImageCache.load("/star.png");
      HttpLoader loader = new HttpLoader(url);
      clear();
      loader.setListener(this);
      loader.start();
    }

    
    public void loaded(HttpLoader loader) {}
    
    public boolean lineRead(HttpLoader loader, String line) {
        return true;
    }

    public boolean inputStream(InputStream is, HttpConnection connection) {
	String contentType = null;
	// Relaxed mode lets kXML accept loosely formed markup such as unquoted attributes or
	// undeclared entities.
	boolean relaxed = true;
	boolean parsing = true;
	String charset = "UTF-8";
	boolean iconStyle = false;
	String iconHref = null;
	int iconStyleHotX = 0;
	int iconStyleHotY = 0;
	// Fill colour and shape are used only when an IconStyle closes without an href; a "type" tag
	// of "circle" changes the shape from 0 to 4.
	int color = 0xff0000;
	int shape = 0;
	
	contentType = connection.getType();
	Utils.log("Type:" + contentType);
	// A KML body is parsed entirely by GpsTrack and attached to currentItem, skipping the tag loop
	// below.
	if (connection.getType().equals("text/kml")) {
	  currentItem.gpsTrack = GpsTrack.createFromStream(Utils.display, null, is, "");
	  return false;
	}
	try {
		KXmlParser parser = new KXmlParser();
		parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", relaxed);
		parser.setInput(is, charset);
		// snapshot of the item being filled when parsing started, selected at the end
		MapItem startItem = this.currentItem;
		int eventType;
		
		while (parsing) {
			eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.END_DOCUMENT:
				parsing = false;
				// indexOf returns -1 if a later root tag cleared the list.
				if (startItem != null) this.setSelectedIndex(items.indexOf(startItem));
				break;
			case XmlPullParser.START_TAG:
				Utils.log("Start tag:" + parser.getName());
				// A root tag empties the list, so listeners see removal events before the new
				// entries arrive.
				if (parser.getName().equals("maps") || parser.getName().equals("mapzs")) {
				  clear();
				} else if (parser.getName().equals("link")) {
				  MapItem item = new MapItem();
				  item.kind = -6;
				  item.url = parser.getAttributeValue(null, "href");
				  item.name = parser.getAttributeValue(null, "name");
				  this.addItem(item);
				} else if (parser.getName().equals("map")) {
				  MapItem item = new MapItem();
				  item.context = context;
				  item.name = parser.getAttributeValue(null, "name");
				  item.serverId = parser.getAttributeValue(null, "id");
				  item.description = parser.getAttributeValue(null, "description");
				  // A missing or non-numeric nbPlaces throws here, which ends the whole parse in
				  // the catch below.
				  item.placeCount = Integer.parseInt(parser.getAttributeValue(null, "nbPlaces"));
				  // Map entries get 64-pixel icons, widget entries 32-pixel ones.
				  item.icon = ImageCache.loadScaled(parser.getAttributeValue(null, "icon"), 64);
				  item.kind = -3;
				  this.addItem(item);
				} else if (parser.getName().equals("widget") || parser.getName().equals("mapz")) {
				  // A widget or mapz tag reuses the item already being filled and only creates and
				  // lists a new one when none is open. A later tag inside the same scope then only
				  // updates its kind and urlService.
				  if (this.currentItem == null) {
				    this.currentItem = new MapItem();
				    this.currentItem.context = context;
				    this.currentItem.name = parser.getAttributeValue(null, "name");
			            this.currentItem.icon = ImageCache.loadScaled(parser.getAttributeValue(null, "icon"), 32);
				    this.addItem(this.currentItem);
				  }
				  // An absent or unrecognised type leaves kind as it was.
				  String t = parser.getAttributeValue(null, "type");
				  if ("overlay".equals(t)) {
				    this.currentItem.kind = -1;
				  } else if ("provider".equals(t)) {
					this.currentItem.kind = -5;
				  } else if ("text/html".equals(t)) {
					this.currentItem.kind = -2;
				  }
                                  this.currentItem.urlService = parser.getAttributeValue(null, "urlService");
				  // The pending flag is set only when the tag supplies a urlService.
				  if (this.currentItem.urlService != null) this.currentItem.urlPending = true;
				} else if (parser.getName().equalsIgnoreCase("kml")) {
                                   Utils.log("kml file.....");
                                   // this is the GPS track
                                   this.currentItem.gpsTrack = GpsTrack.createNamed(Utils.display, "");
                                   // The parser is handed to parseXml, which continues reading
                                   // from the current position.
                                   this.currentItem.gpsTrack.dirty = true;
                                   this.currentItem.gpsTrack.parseXml(parser);
                                   this.currentItem.kind = -4;
				} else if (parser.getName().equals("Module")) {
				  // Like widget, Module reuses an open item rather than creating a second one.
				  if (this.currentItem == null){
				    this.currentItem = new MapItem();
				    this.currentItem.context = context;
				    this.addItem(this.currentItem);
				  }
				}	else if (parser.getName().equals("ModulePrefs")) {
				  String type = parser.getAttributeValue(null, "type");
				  this.currentItem.name = parser.getAttributeValue(null, "title");
				  this.currentItem.description = parser.getAttributeValue(null, "description");
				  Utils.log("Type:" + type + "\nDesc:" + this.currentItem.description);
				} else if (parser.getName().equals("quad")) {
				  // The first next moves onto the text, and the second steps over the closing tag
				  // so the END_TAG branch never sees it.
				  parser.next();
				  this.currentItem.quad = parser.getText();
				  parser.next();
				}	else if (parser.getName().equals("UserPrefs")) {
	
				} else if (parser.getName().equals("UserPref")) {
				  String name = parser.getAttributeValue(null, "name");
				  String displayName = parser.getAttributeValue(null, "display_name");
				  String param = parser.getAttributeValue(null, "urlparam");
				  String datatype = parser.getAttributeValue(null, "datatype");
				  boolean required = "true".equals(parser.getAttributeValue(null, "required"));
				  FormField field = new FormField(FormField.indexOfType(datatype),
				      name, displayName, required, parser.getAttributeValue(null, "default_value"), param);
				  this.currentItem.addField(field);
				} else if (parser.getName().equals("Content")) {
				  if ("html".equals(parser.getAttributeValue(null, "type"))) {
				    
				  }
				  parser.next();
				  String t = parser.getText();
				  // Only the text between the first <script> and </script> is kept; the +8 skips
				  // the opening tag, so "a<script>x()</script>" gives start 1, end 12 and the
				  // script "x()".
				  int start = t.indexOf("<script>");
				  int end = t.indexOf("</script>");
				  if (start != -1 && end != -1) {
				    t = t.substring(start+8, end);
                                    Utils.log("Script:" + t);
				    this.currentItem.script = t;
				  }
				} else if (parser.getName().equals("viewRefreshMode")) {
				  parser.next();
				  String t = parser.getText();
				  parser.next();
				  // Any other refresh mode leaves kind unchanged.
				  if (t.equalsIgnoreCase("onStop")) {
				    this.currentItem.kind = 1;
				  }
				} else if (parser.getName().equals("viewFormat")) {
				  parser.next();
				  String t = parser.getText();
				  // The format text is appended to the item's url as an extra query part after
				  // '&'.
				  this.currentItem.url = this.currentItem.url + '&' + t;
				} else if (parser.getName().equals("IconStyle")) {
				   // The hotspot is reset on each IconStyle, so values from an earlier style are
				   // not reused.
				   iconStyle = true;
				   iconStyleHotX = 0;
				   iconStyleHotY = 0;
                                   System.out.println("in icon style:" + iconStyle);
				} else if (parser.getName().equals("script")) {
				  parser.next();
				  this.currentItem.script = parser.getText();
				  parser.next();
				} else if (parser.getName().equals("hotSpot")) {
                                  String x = parser.getAttributeValue(null, "x");
				  String y = parser.getAttributeValue(null, "y");
				  if (x != null) {
				    iconStyleHotX = Integer.parseInt(x);
                                  }
				  if (y != null) {
                                    iconStyleHotY = Integer.parseInt(y);
				  }
				} else if (parser.getName().equals("color")) {
				   parser.next();
				   // Parsing through a long lets eight-digit hex values above Integer.MAX_VALUE
				   // through; the cast keeps the low 32 bits, e.g. "ff0000ff" fits in an int.
				   color = (int)Long.parseLong(parser.getText(), 16);
				   parser.next();
				} else if (parser.getName().equals("type")) {
				   parser.next();
				   String t = parser.getText();
				   parser.next();
                                   if (t.equals("circle")) shape = 4;
				} else if (parser.getName().equals("href")) {
				  parser.next();
				  String t = parser.getText();
                                  System.out.println(iconStyle + " " + t);
				  // An href inside IconStyle names the icon image; anywhere else it becomes the
				  // item's url.
				  if (!iconStyle) this.currentItem.url = t;
				  else iconHref = t;
				  parser.next();
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equals("IconStyle")) {
				  iconStyle = false;
				  // Each item gets its own copy of the default style, so the changes below do not
				  // alter GpsTrack.defaultStyle.
				  this.currentItem.iconStyle = GpsTrack.defaultStyle.copy();	
				  if (iconHref != null) {
				    Image image = ImageCache.load(iconHref);
                                    // The hotspot is negated, so hotSpot x=8 y=16 gives offsets -8
                                    // and -16.
                                    this.currentItem.iconStyle.setIcon(image, -iconStyleHotX, -iconStyleHotY);
				  } else {
			             this.currentItem.iconStyle.fillColor = color;
                                     this.currentItem.iconStyle.kind = shape;
                                  }	
				} else if (parser.getName().equals("widget") || parser.getName().equals("mapz")) {
				  // Releasing the item makes the next widget or mapz tag create and list a fresh
				  // entry.
				  this.currentItem = null;
				}
				break;
			}
		};

	} catch (Exception ex) {
          // Entries added before the failure stay in the list, but the selection is not updated.
          Utils.log(ex.toString());
          ex.printStackTrace();
	}
	return false;
    }

    public void error(int code) {}
}
