package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One entry of a map list: filled by MapListLoader from the server's XML, opened by MapScreen.
 */
public class MapItem {
	/**
	 * -1 overlay (shown enabled), -5 tile provider (added disabled), -2 web page, -3 map stored on
	 * the server, -4 inline KML track, -6 link to another list, 1 track refreshed on stop, 0 track.
	 */
	public int kind=0;
	public String name=null;
	public String description=null;
	public Image icon=null;
	public String url=null;
	public String serverId=null;
	public int placeCount=0;
	// urlService is copied into url the first time the item is opened while urlPending is set.
	public String urlService=null;
	public boolean urlPending=false;
	public String quad=null;
	public String script=null;
	public MapCanvas context=null;
	public GpsTrack gpsTrack=null;
	public MapMarker iconStyle=null;
	public MapListLoader subMap=null;
	/**
	 * FormField entries, in the order they were added.
	 */
	public Vector fields=new Vector();

	public void addField(FormField field) {
		fields.addElement(field);
	}

	/**
	 * Called by MapScreen once the item's track is on the map: a track refreshed on stop (kind 1)
	 * is fetched again for the view now shown.
	 */
	public void touch() {
		// Kind 1 needs gpsTrack and context set; other kinds do nothing here.
		if (kind==1)
			gpsTrack.reload(context);
	}

	/**
	 * Fetches the item's url again: a track reloads it for the current view, an overlay is set
	 * again from it as a new tile source. Items without a url (inline KML) and other kinds are left
	 * as they are.
	 */
	public void reload() {
		if (url==null) {
			return;
		}
		// A track takes precedence over the kind: any item holding a gpsTrack reloads it, whatever
		// its kind.
		if (gpsTrack!=null) {
			gpsTrack.reload(context);
		} else if (kind==-5 || kind==-1) {
			TemplateTileSource tiles=new TemplateTileSource(name, url);
			tiles.enabled=kind==-1;
			context.setOverlaySource(tiles);
			context.onZoomChanged(0); // refresh
		}
	}
}
