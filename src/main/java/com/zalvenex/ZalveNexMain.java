package com.zalvenex;

import com.flurry.agent.Agent;
import com.flurry.agent.WrappedHttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.LocationProvider;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import unnamed.ActionCallback;
import unnamed.ChoiceListScreen;
import unnamed.CommandMenu;
import unnamed.CachedTile;
import unnamed.DeviceSearchScreen;
import unnamed.DirectionsForm;
import unnamed.FileBrowser;
import unnamed.FriendsScreen;
import unnamed.GpsTrack;
import unnamed.GridMenu;
import unnamed.HttpLoader;
import unnamed.LanguageLabels;
import unnamed.LocationFetcher;
import unnamed.LocationFix;
import unnamed.LocationListener2;
import unnamed.MapCanvas;
import unnamed.MapCanvas2;
import unnamed.MapListener;
import unnamed.MapScreen;
import unnamed.MenuCommand;
import unnamed.NmeaStreamReader;
import unnamed.ListPanel;
import unnamed.Place;
import unnamed.PhotoCaptureCanvas;
import unnamed.PixelBuffer;
import unnamed.PublicPhotosScreen;
import unnamed.RecommendForm;
import unnamed.RefreshTask;
import unnamed.RemoteImageItem;
import unnamed.RouteSegment;
import unnamed.ScanListener;
import unnamed.ServerSyncAlert;
import unnamed.SettingsStore;
import unnamed.ShareController;
import unnamed.TextProvider;
import unnamed.Utils;

/**
 * Implements several listener interfaces so that one instance receives canvas menu commands, form
 * commands, item button presses, choice changes, location updates, device-search results and
 * HttpLoader callbacks. The constructor stores the instance in `singleton` for static access.
 */
public class ZalveNexMain extends MIDlet implements ItemCommandListener, CommandListener, LocationListener2, MapListener, ItemStateListener, ActionCallback, ScanListener {
	public String version;
	
	/**
	 * The main map view. Most screens return to mapCanvas.getCanvas() when they close. It is
	 * assigned in initUi through createCanvas, so any method that touches it must run after
	 * initUi.
	 */
	public GridMenu mapCanvas;
	/**
	 * Comma-separated language names, and below it the matching codes. The same position in each
	 * list describes one language. showParam builds the language popup from the names, and the
	 * options OK branch maps the chosen index back to a code.
	 */
	private String languageNames;
	private String languageCodes;
	public Display display;
	
	public Command coordinatesCommand;
	public Command addPlaceCommand;
	public Command helpCommand;
	public Command debugCommand;
	public MenuCommand exitCommand;
	public Command okCommand;
	public Command backCommand;
	public Command deleteCommand;
	public Command editCommand;
	public Command infoCommand;
	public Command callCommand;
	public Command clearCommand;
	public Command routeFromCommand;
	public Command routeToCommand;
	public Command routesCommand;
	public Command showOnMapCommand;
	
	public MenuCommand placesCommand;
	public MenuCommand findCommand;
	public MenuCommand toggleViewCommand;
	public MenuCommand infoGpsCommand;
	public MenuCommand friendsCommand;
	public MenuCommand directionsCommand;
	public MenuCommand syncCommand;
	public MenuCommand showMapCommand;
	
	public MenuCommand settingsCommand;
	public MenuCommand optionsCommand;
	public MenuCommand gpsSettingsCommand;
	public MenuCommand sharingCommand;
	public MenuCommand friendsListCommand;
	
	public MenuCommand mapSettingsCommand;
	public MenuCommand trackSettingsCommand;
	
	public MenuCommand gpsMenuCommand;
	public MenuCommand startGpsCommand;
	public MenuCommand centerMeCommand;
	public MenuCommand recordCommand;
	
	
	
	public Form placeForm = null;
	public Form coordsForm = null;
	public Form optionsForm = null;
	public Form findForm = null;
	public Form placeDetailsForm = null;
	public Form directionsForm = null;
	public FriendsScreen friendsScreen = null;
	public Form mapSettingsForm = null;
	
	public List resultsList = null;
	public List placesList = null;
	public List menuList = null;
	public List spareList = null;
	
	public Form aboutForm = null;
	public ChoiceGroup previousPlacesGroup = null;
	public ChoiceGroup previousReqGroup = null;
	public ChoiceGroup previousDirGroup = null;
	public ChoiceGroup spareGroup = null;
	public RecommendForm nickForm = null;
	     
	/**
	 * Record store "MiniGoogleSaved", holding one serialized Place per record. addPlace and
	 * removePlace find a record by its leading "name:" + name + "!" text.
	 */
	public RecordStore placesStore;
	public ShareController shareController = null;
	public Alert fetchAlert;
	public LocationFetcher locationProvider = null;
	
	/**
	 * Route endpoints picked with Route from/to on the places list or the details form. The
	 * directionsCommand branch fills the form from them, and the directions OK branch clears both.
	 */
	public Place routeToPlace = null;
	public Place routeFromPlace = null;
	public DirectionsForm directionsScreen = null;
	
	/**
	 * Replaced with a new gauge each time a find or directions request starts. lineRead and the
	 * first parsed result reset it through Utils.initGauge.
	 */
	public Gauge fetchGauge = new Gauge(null,false,Gauge.INDEFINITE,Gauge.INCREMENTAL_IDLE);
	public ListPanel mapState;
	/**
	 * In-memory copy of the saved places, kept in step with placesStore. initUi assigns this same
	 * Vector object to mapCanvas.extraPoints, so additions and removals here reach the canvas.
	 */
	public Vector places = new Vector();
	/**
	 * -1 means no id has been set. destroyApp marks initDone only once an id exists, and setUserId
	 * drops the cached loaders whenever the id changes.
	 */
	public int userId = -1;
	public SettingsStore settings;
	public String language = "en";
	/**
	 * Row of placesList that the place form is editing, or -1 when the form adds a new place. Edit
	 * sets it and Add resets it.
	 */
	public int selectedPlaceIndex = -1;
	public boolean m_backLight = false;
	
	
	
	/**
	 * Lets startApp run initialization only on its first call, because the platform may call
	 * startApp again after a pause.
	 */
	public boolean initialized = false;
	/**
	 * Start counter. initUi reads it with a default of -1, increments it and writes it back, so
	 * the first start stores 0.
	 */
	public int m_initCount = -1;
	public static TextBox debugBox = null;
	
	public static ZalveNexMain singleton = null;
	/**
	 * True while a find request is pending and false for a directions request. It is set just
	 * before the loader starts.
	 */
	private boolean findMode = true;
	/**
	 * Seconds between the timer's position pushes; 0 means no timer. Values are taken from
	 * gpsRateValues.
	 */
	private int gpsRate =0; 
	public static final String urlServices = "http://mob.maps.example/";
	public static final String urlNewServices = "http://mob.maps.example/";
	/**
	 * Menu bar captured right after the canvas is built. showMap and showPanel put it back into
	 * MapCanvas2.instance.menuBar.
	 */
	private CommandMenu savedViewState = null;
	/**
	 * When set, startGPS replaces urlGPS with a local socket on port 6284 before it opens the
	 * stream.
	 */
	public static boolean m_useNavizon = false;
	/**
	 * Non-null only between startGPS opening a stream and stopGPS. isGPSRunning is just a null
	 * test on this field.
	 */
	private NmeaStreamReader bluetoothGps;
	/**
	 * Stream URL for the NMEA reader. While it is null, startGPS starts device discovery instead
	 * of opening a stream.
	 */
	public String urlGPS = null;   
	public boolean useBluetooth = false;
	/**
	 * Held as Object and cast to DeviceSearchScreen wherever it is used. It is created on the
	 * first discovery and reused after that.
	 */
	private Object bluetoothScreen = null;
	public StringBuffer textBuffer = new StringBuffer("la");
	public MapScreen mapLoader = null;
	public MapScreen mashupLoader = null;
	public PublicPhotosScreen streamMenu = null;
	/**
	 * Inserts at position 0, so the newest message appears first. It does nothing until initUi
	 * creates debugBox.
	 */
	public static void debug(String text) {
		if (debugBox!=null) {			
			debugBox.insert(text, 0);
		}		
	}	
	/**
	 * Linear scan that returns the first place whose name equals the argument, or null. Names stay
	 * unique in practice because addPlace replaces an entry with the same name.
	 */
	public Place findPlaceByName(String name) {
		Place found = null;
		for (int i = 0; i < places.size(); i++) {
			Place one = (Place)places.elementAt(i);
			if (one.name.equals(name)) {
				found = one;
				break;
			}
		}
		return found;
	}
	/**
	 * Removes the place from memory and from every record whose text starts with "name:" plus the
	 * name and its '!' separator, so longer names that begin the same way are kept. Store errors are
	 * ignored.
	 */
	public void removePlace(String name) {	
		Place one = findPlaceByName(name);
		
		if (one != null) {
			places.removeElement(one);
		}
		try {
			// With keepUpdated set to false the enumeration is not rebuilt when records change, so
			// deleting the current record while walking on is allowed.
			RecordEnumeration en = placesStore.enumerateRecords(null,null,false);				
			while (en.hasNextElement()) {
				int recordId = en.nextRecordId();
				byte[] data = placesStore.getRecord(recordId);
				String asString = new String(data);
				if (asString.startsWith("name:"+name+"!")) {
					placesStore.deleteRecord(recordId);				
				}				
			}
		} catch (Exception e1) {
		}
	}
	public Timer gpsTimer = null;
	
	/**
	 * While the canvas is recording a track, the place only becomes a waypoint of that track;
	 * nothing is stored. Otherwise the place is serialized, then written over the record with the
	 * same name (and its old in-memory copy is dropped) or appended as a new record, and finally
	 * added to places. Example: adding "Paris" twice leaves one record and one vector entry. Any
	 * error is printed and sent to the debug box.
	 */
	public void addPlace(Place place) {
		if (place !=null) {					
			try {
				if (mapCanvas!=null && mapCanvas.trackRecording) {
					// add it to the current track
					mapCanvas.currentTrack.addWaypoint(place);
					return;
				}
				place.color = 0xff00;
				if (Utils.debug)
					System.out.println("place:"+place.serialize());
				boolean found = false;
				byte[] asBytes = place.serialize().getBytes();
				RecordEnumeration en = placesStore.enumerateRecords(null,null,false);			
				while (en.hasNextElement()) {
					int recordId = en.nextRecordId();
					byte[] data = placesStore.getRecord(recordId);
					String str = new String(data);
					// The first five characters are "name:", so the stored name runs from index 5
					// up to the first '!'.
					String name = str.substring(5,str.indexOf('!'));
					if (name.equals(place.name)) {
						found = true;
						placesStore.setRecord(recordId, asBytes, 0, asBytes.length);
						// The old object is removed here and the new one is appended at the end,
						// so a replaced place moves to the end of places and of any later places
						// list.
						Place old = findPlaceByName(place.name);
						if (old != null) {
							places.removeElement(old);
						}
						break;
					}
				}
				if (!found) 
					placesStore.addRecord(asBytes, 0,asBytes.length);
				places.addElement(place);
				
			} catch (Exception e1) {
				e1.printStackTrace();
				debug(e1.toString());
			} 			
		}
	}
	
	/**
	 * Does no work of its own. Any Throwable goes to Agent.doLogException, and Agent.doPauseApp
	 * runs in the finally block.
	 */
	public void pauseApp() {
	try { try {	return; } catch(Throwable tbl) { Agent.doLogException(tbl, 0x99e); return; } } finally { Agent.doPauseApp(); } 
}
	/**
	 * Saves the tile buffer size and the network flag, and writes the view as "lon lat zoom
	 * source" to LastPos, which startApp later passes to loadPosition. It then saves settings and
	 * stops the canvas. A Throwable raised before the inner try goes to Agent.doLogException, and
	 * Agent.doEndApp runs on every path.
	 */
	public void destroyApp(boolean unconditional) {
		try { try {	
				settings.putInt("bufferSize", mapCanvas.getTileQueueSize());
				settings.putBoolean("doNotUseNetwork", CachedTile.blocked);
				
				settings.putString("LastPos", mapCanvas.getCenterLon()+" "+mapCanvas.getCenterLat()+" "+mapCanvas.getZoom() + " "+mapCanvas.getCurrentSource().getText());
				settings.putString("curMap",mapCanvas.getCurrentSource().getText());
				
				if (userId!=-1) {
					// initDone is stored only after a user id has been assigned.
					settings.putBoolean("initDone",true);
				}
				try {
					// Save and stop errors are swallowed so that the finally block still reaches
					// Agent.doEndApp.
					settings.save(true);
					mapCanvas.stop();
				} catch (Exception ignored) {				
				}
		} catch(Throwable tbl) { Agent.doLogException(tbl, 0x99f); return; } } finally { Agent.doEndApp(); } 
}
	// A DECIMAL field refuses the exponent form Float.toString gives near 0 (4.2E-7), and cut to 10
	// characters it no longer parses: such values are written as 0.
	private static String coordText(float value) {
		String text = Float.toString(value);
		return text.indexOf('E') != -1 ? "0" : text;
	}

	/**
	 * Builds placeForm with items in a fixed order: name 0, description 1, address 2, zoom gauge
	 * 3, lon 4, lat 5. The placeForm OK branch of commandAction reads the items by these indices,
	 * so the append order must not change. The coordinates start at the map centre, and a non-null
	 * place overwrites every field.
	 */
	public Form getFormLocation(Place place) {	
		placeForm = new Form(LanguageLabels.getLabel(7));		
		
		TextField name = new TextField(LanguageLabels.getLabel(8)+":",null,30,TextField.ANY);	
		String lon = coordText(mapCanvas.getCenterLon());
		String lat = coordText(mapCanvas.getCenterLat());
		
		// The text is cut to 10 characters; for example "-122.406654" becomes "-122.40665".
		if (lon.length() > 10) lon = lon.substring(0,10);
		if (lat.length() > 10) lat = lat.substring(0,10);
		
		TextField geoLon = new TextField(LanguageLabels.getLabel(9)+":",lon,16,TextField.ANY);
		TextField geoLat = new TextField(LanguageLabels.getLabel(10)+":",lat,16,TextField.ANY);
		TextField geoAddress = new TextField(LanguageLabels.getLabel(11)+":",null,50,TextField.ANY);
		TextField geoDescription = new TextField(LanguageLabels.getLabel(12)+":",null,50,TextField.ANY);
		
		// The gauge maximum is 16, so stored zooms fall in 0..16 starting from the current map
		// zoom.
		Gauge zoom = new Gauge(LanguageLabels.getLabel(13)+":",true,16,mapCanvas.getZoom());
		String choices[] = { LanguageLabels.getLabel(14), LanguageLabels.getLabel(15)};
		ChoiceGroup satChoice = new ChoiceGroup(LanguageLabels.getLabel(16)+":",Choice.EXCLUSIVE,choices,null);
		if (place !=null) {//load place info			
			try {
				if (place.name !=null) name.setString(place.name);
				// An edited place shows its full Float text here, without the 10-character cut
				// used for the map centre.
				geoLon.setString(Float.toString(place.lon));
				geoLat.setString(Float.toString(place.lat));
				if (place.address!=null) geoAddress.setString(place.address);
				if (place.description!=null) geoDescription.setString(place.description);
				zoom.setValue(place.zoom);
				if (!place.satellite)
					satChoice.setSelectedIndex(1, true);
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}	
		placeForm.append(name);
		placeForm.append(geoDescription);
		placeForm.append(geoAddress);		
		placeForm.append(zoom);
		placeForm.append(geoLon);
		placeForm.append(geoLat);	
		placeForm.addCommand(okCommand);
		placeForm.addCommand(clearCommand);
		placeForm.addCommand(backCommand);
		placeForm.setCommandListener(this);
		return placeForm;
	}
	
	
	/**
	 * Builds the GridMenu and then reads MapCanvas2.instance.menuBar into savedViewState, so that
	 * showMap and showPanel can put that menu bar back later.
	 */
	public GridMenu createCanvas() {
		GridMenu canvas = new GridMenu(this);
		
		savedViewState = MapCanvas2.instance.menuBar;
		
		return canvas;
	}
	
	public ZalveNexMain() {		
		singleton = this;
	}
	
	
	/**
	 * Sets the services URL, the display and the version, then prefers a Bluetooth GPS when
	 * Bluetooth exists but the location API does not. It opens settings and the places store: an
	 * empty store is seeded with four places through addPlace, otherwise every record is parsed
	 * into places. It must run before initUi, which reads the settings opened here.
	 */
	public void initAll() {
		Utils.servicesUrl = urlServices;
		display = Display.getDisplay(this);
		version = (String)getAppProperty("MIDlet-Version");
		Utils.initialize(this);
		
		if (Utils.hasBluetooth) {
			if (!Utils.hasLocation)
				useBluetooth = true;
		}		
		
		try {
			settings = SettingsStore.getInstance(this,"GPS Recorder");
			settings.putString("Ver",version);

			placesStore = RecordStore.openRecordStore("MiniGoogleSaved",true);		
			if (placesStore.getNumRecords() == 0) {
				// addPlace writes each seed to the store, so this branch only runs on a store that
				// has never held a record.
				addPlace(new Place("San Francisco", -122.406654f, 37.803f, 13,false));
				addPlace(new Place("World View", -110.0f, 30.0f, 3, true));
				addPlace(new Place("Paris", (float) 2.325540, (float) 48.863953, 15,true));
				addPlace(new Place("SatueOfLiberty",-74.04505f, 40.689713f, 16, true));				
			} else {
				RecordEnumeration en = placesStore.enumerateRecords(null,null,false);				
				while (en.hasNextElement()) {
					int recordId = en.nextRecordId();
					byte[] data = placesStore.getRecord(recordId); 
					String asString = new String(data);
					if (Utils.debug)
						System.out.println("one record store:"+asString);
					Place read = Place.parse(asString);
					// Loaded places get the same colour that addPlace gives to new ones.
					read.color = 0xff00;
					// A record whose parsed name is empty is deleted and skipped, so it never
					// reaches the list or the map.
					if (read.name.equals("")) {
						placesStore.deleteRecord(recordId);
						continue;
					}
					places.addElement(read);
				}
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
			debug(e1.toString());
		} 
		
		// ShareController gets the display only after the store and settings are loaded.
		ShareController.init(display);
	}
	/**
	 * With m_useNavizon the URL is forced to a local socket before the check. With a URL, an
	 * NmeaStreamReader is created with this object as its listener (so readings arrive in found
	 * and statusInfo) and is handed to the canvas. Without a URL, device discovery starts; its
	 * result comes back through actionDone code 0, which saves the URL and calls startGPS again.
	 */
	public void startGPS() {
		if (m_useNavizon) {
			Utils.display.setCurrent(Agent.doScreenChanged(new Alert(LanguageLabels.getLabel(17),LanguageLabels.getLabel(18),null,AlertType.INFO)));
			urlGPS = "socket://127.0.0.1:6284";
		} 
		if (urlGPS!=null){
			Utils.display.setCurrent(Agent.doScreenChanged(new Alert(LanguageLabels.getLabel(17),LanguageLabels.getLabel(19),null,AlertType.INFO)));
			System.out.println("Starting GPS bluettoth: "+urlGPS);
			bluetoothGps = new NmeaStreamReader(urlGPS,(DeviceSearchScreen)bluetoothScreen);						
			bluetoothGps.setListener(this);
			mapCanvas.setSatellites(bluetoothGps);
		}else {
			startDiscoveringBluetooth();
		}
	}
	/**
	 * Creates friendsScreen on first use with the current userId, then calls sendLocation(false)
	 * on it. Runs on the timer thread.
	 */
	private void onGpsTickHook() {
		if (friendsScreen==null) friendsScreen = new FriendsScreen(display,userId,mapCanvas,settings);
		friendsScreen.sendLocation(false);
	}
	/**
	 * With rate 0 no timer is started. An existing timer is cancelled and replaced.
	 */
	private void startGpsTimer() {
		if (gpsRate ==0) return;
		// Does nothing while no provider is running. The rate stays stored, and startingLocation
		// calls this method again once location starts.
		if (isLocationStarted()) {//ready
			if (gpsTimer!=null) {
				gpsTimer.cancel();				
			}
			gpsTimer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					try {
						onGpsTick(ZalveNexMain.this);
						mapCanvas.showInfo(LanguageLabels.getLabel(21));
					} catch(Throwable tbl) { Agent.doLogException(tbl, 0x4e); return; }
				}
			};
			// The first run is immediate, then one run every gpsRate seconds; a rate of 300 gives
			// a 300000 ms period. The 1000L keeps the multiplication in long.
			gpsTimer.schedule(task,0, gpsRate*1000L);
		}	
	}
	private void stopGpsTimer() {
		if (gpsTimer!=null)
			gpsTimer.cancel();		
	}
    /**
     * Static entry point for the timer task. It forwards to the private hook on the given
     * instance.
     */
    public static void onGpsTick(ZalveNexMain main) {
    	main.onGpsTickHook();
    }
    /**
     * Reflects only the NMEA stream reader; the location-API fetcher is checked separately in
     * isLocationStarted.
     */
    public boolean isGPSRunning() {
        Agent.doCountMethod(0x9a8);
        if (Utils.debug)
        	System.out.println("is gps running:"+bluetoothGps);
		if (bluetoothGps!=null)
			return true;
		else 
			return false;
	}
	/**
	 * Clears the reader's running flag and drops the reference, so isGPSRunning turns false
	 * straight away. The stopped alert appears only if a reader existed.
	 */
	public void stopGPS() {
		if (isGPSRunning()) {
			bluetoothGps.running = false;
			bluetoothGps = null;
			display.setCurrent(Agent.doScreenChanged(new Alert(LanguageLabels.getLabel(22),LanguageLabels.getLabel(23),null,AlertType.INFO)));
			
		}
	}
	/**
	 * Calls startGPS only when no stream reader exists, so a running stream is left untouched.
	 */
	public void restartGPS() {
		System.out.println("Restart GPS");
		if (isGPSRunning()){
			//no need for a restart....
		} else {
			startGPS();
		}
	}
	/**
	 * Code 0 comes from the DeviceSearchScreen: its serviceUrl is stored under "urlGPSBlueTooth"
	 * and the stream is started. For every code the map canvas is shown afterwards.
	 */
	public void actionDone(Object o, int code) {
		if (Utils.debug) System.out.println("Action done:"+o+" code:"+code);
		switch (code) {
		case 0:
			urlGPS = ((DeviceSearchScreen)o).serviceUrl;
			settings.putString("urlGPSBlueTooth",urlGPS);
			startGPS();			
			break;
		}
		Utils.display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
	}
	
	/**
	 * True if either the location-API fetcher reports running or an NMEA stream reader exists.
	 */
	public boolean isLocationStarted() {
		boolean res = false;
		if (locationProvider!=null && locationProvider.isRunning())
			res = true;
		if (isGPSRunning()) {
			res = true;
		}
		if (Utils.debug)
			System.out.println("isStarted, res:"+res);
		return res;
	}
	/**
	 * The first call constructs the search screen with the URL saved from the last discovery and
	 * 4353; later calls show the screen that already exists. The callback is set again on each
	 * call so results go to actionDone.
	 */
	public void startDiscoveringBluetooth() {
		if (bluetoothScreen ==null) {
			bluetoothScreen = new DeviceSearchScreen(display,settings.getString("urlGPSBlueTooth",null),4353);						
		} else {
			display.setCurrent(Agent.doScreenChanged((Displayable)bluetoothScreen));
		}		
		((DeviceSearchScreen)bluetoothScreen).setCallback(this);
		mapCanvas.gpsEnabled  = true;
		mapCanvas.showInfo(LanguageLabels.getLabel(24));
	}
	/**
	 * Uses the location API when it is present and either Bluetooth is not chosen or not
	 * available; otherwise it takes the m_useNavizon and Bluetooth paths. Example: hasLocation
	 * true, useBluetooth true, hasBluetooth false picks the location API. Afterwards it enables
	 * the GPS menu items, turns on auto-centre, stores "locationStarted" and starts the position
	 * timer.
	 */
	public void startingLocation() {
		if (Utils.debug)
			System.out.println("utilMidp.m_locationAware:"+Utils.hasLocation+" useBluetooth:"+useBluetooth+" bluetoothenabled:"+Utils.hasBluetooth);
		if (Utils.hasLocation && (!useBluetooth || !Utils.hasBluetooth)){
			// The first call creates the fetcher with this object as listener; later calls restart
			// the existing one.
			if (locationProvider == null) {
				locationProvider = new LocationFetcher(display,mapCanvas);
				locationProvider.setListener(this);				
			} else {
				locationProvider.restart();
			}
		} else {
			if (m_useNavizon) {
				startGPS();
				mapCanvas.gpsEnabled = true;
			}
			// bluetooth gps/service discovery
			if (Utils.hasBluetooth) {
				useBluetooth = true;
				// With no stream URL yet, discovery is needed first; otherwise restartGPS reopens
				// the stream only if no reader exists.
				if (urlGPS ==null) {
					startDiscoveringBluetooth();
				} else {
					restartGPS();
				}
			}
		}
		startGpsCommand.setChecked(true);
		centerMeCommand.dimmed = false;
		recordCommand.dimmed = false;
		infoGpsCommand.dimmed = false;
		mapCanvas.gpsEnabled  = true;
		mapCanvas.autoCenter = true;
		mapCanvas.showInfo(LanguageLabels.getLabel(24));
		mapCanvas.repaint();
		settings.putBoolean("locationStarted",true);
		startGpsTimer();		
	}
	/**
	 * Undoes startingLocation: it dims the GPS menu items and cancels the timer, then stops the
	 * location fetcher if it is running, and otherwise the stream reader.
	 */
	public void stopLocating() {
		startGpsCommand.setChecked(false);
		centerMeCommand.dimmed = true;
		recordCommand.dimmed = true;
		infoGpsCommand.dimmed = true;
		stopGpsTimer();
		if (locationProvider!=null && locationProvider.isRunning()) {
			locationProvider.stop();
		} else if (isGPSRunning()) {
			stopGPS();
		}
		mapCanvas.gpsEnabled = false;
		mapCanvas.showInfo(LanguageLabels.getLabel(25));
		mapCanvas.repaint();
		if (mapCanvas.lastFix != null){
		}
		settings.putBoolean("locationStarted",false);
	}
	
	/**
	 * Chooses the language, either the saved "lang" or the first two letters of the device locale,
	 * and creates every command with a localized label. It then builds the canvas with its top
	 * menu and the settings and GPS submenus, and loads display, cache, tile, GPS and user
	 * settings. It depends on initAll for settings and display.
	 */
	public void initUi() {		
		
		String lang = System.getProperty("microedition.locale");
		// A missing locale or one shorter than two characters becomes "en"; otherwise "fr-FR"
		// would give "fr".
		if (lang == null || lang.length() < 2)
			lang = "en";
		language = settings.getString("lang",lang.substring(0, 2));
		
		
		LanguageLabels.setLanguage(language);
		
		coordinatesCommand = new Command(LanguageLabels.getLabel(28),Command.ITEM,3);
		addPlaceCommand = new Command(LanguageLabels.getLabel(29),Command.ITEM,3);
		helpCommand = new MenuCommand(LanguageLabels.getLabel(30),Command.ITEM,3);
		debugCommand = new Command("Debug",Command.ITEM,5);
		
		exitCommand =  new MenuCommand(LanguageLabels.getLabel(32),Command.EXIT,4);
		
		okCommand =  new Command(LanguageLabels.getLabel(0),Command.OK,1);
		backCommand =  new Command(LanguageLabels.getLabel(1),Command.CANCEL,1);
		deleteCommand =  new Command(LanguageLabels.getLabel(58),Command.ITEM,1);
		editCommand =  new Command(LanguageLabels.getLabel(59),Command.ITEM,1);
		infoCommand =  new Command(LanguageLabels.getLabel(33),Command.ITEM,5);
		callCommand =  new Command(LanguageLabels.getLabel(34),Command.ITEM,1);
		
		placesCommand = new MenuCommand(LanguageLabels.getLabel(35),Command.ITEM,2);
		findCommand = new MenuCommand(LanguageLabels.getLabel(36),Command.ITEM,2);
		toggleViewCommand = new MenuCommand(LanguageLabels.getLabel(38),Command.ITEM,3);
		
		clearCommand = new Command(LanguageLabels.getLabel(41),Command.ITEM,3);
		friendsCommand = new MenuCommand(LanguageLabels.getLabel(42),Command.ITEM,3);
		directionsCommand = new MenuCommand(LanguageLabels.getLabel(43),Command.ITEM,2);
		routeFromCommand = new Command(LanguageLabels.getLabel(44),Command.ITEM,3);
		routeToCommand = new Command(LanguageLabels.getLabel(45),Command.ITEM,3);
		showOnMapCommand = new Command(LanguageLabels.getLabel(47),Command.ITEM,3);
		syncCommand = new MenuCommand(LanguageLabels.getLabel(48),Command.ITEM,3);
		showMapCommand = new MenuCommand(LanguageLabels.getLabel(49),Command.ITEM,1);
		
		settingsCommand= new MenuCommand(LanguageLabels.getLabel(50),Command.ITEM,3);
		optionsCommand = new MenuCommand(LanguageLabels.getLabel(51),Command.ITEM,3);	
		
		gpsMenuCommand = new MenuCommand(LanguageLabels.getLabel(60),Command.ITEM,3);	
		gpsSettingsCommand = new MenuCommand("GPS settings",Command.ITEM,3);		
		
		sharingCommand = new MenuCommand("Sharing",Command.ITEM,3);
		friendsListCommand = new MenuCommand(LanguageLabels.getLabel(52),Command.ITEM,2);
		mapSettingsCommand = new MenuCommand("Map Settings",Command.ITEM,2);
		trackSettingsCommand = new MenuCommand("Track Settings",Command.ITEM,2);
		
		
		// The debug screen is created before anything calls debug() from the UI, so messages from
		// here on are kept.
		debugBox = new TextBox("Debug",null,10000,TextField.UNEDITABLE);
		debugBox.addCommand(okCommand);
		debugBox.setCommandListener(this);

		
		// The canvas is built after the commands because its menus are filled with them right
		// below.
		mapCanvas = createCanvas(); 		
		
		CachedTile.setDisplay(display,mapCanvas.getCanvas());
		mapCanvas.setMenuListener(this);
		mapCanvas.addMenuCommand(placesCommand);
		mapCanvas.addMenuCommand(findCommand);
		mapCanvas.addMenuCommand(directionsCommand);
		mapCanvas.addMenuCommand(toggleViewCommand);
		mapCanvas.addMenuCommand(syncCommand);
		mapCanvas.addMenuCommand(gpsMenuCommand);
		mapCanvas.addMenuCommand(settingsCommand);		
		
		// Settings submenu. The same gpsSettingsCommand object is also added to the GPS submenu
		// below, so both entries lead to one branch of commandAction.
		CommandMenu items = new CommandMenu(mapCanvas.getCanvas());
		settingsCommand.setSubMenu(items);
		items.addItem(optionsCommand);		
		items.addItem(friendsListCommand);		
		items.addItem(mapSettingsCommand);
		items.addItem(trackSettingsCommand);
		items.addItem(gpsSettingsCommand);
		items.addItem(sharingCommand);
		
		CommandMenu gpsMenu = new CommandMenu(mapCanvas.getCanvas());
		
		startGpsCommand = new MenuCommand("start GPS",Command.ITEM,3);
		centerMeCommand = new MenuCommand("Center me",Command.ITEM,3);		
		centerMeCommand.dimmed = true;
		recordCommand = new MenuCommand("record",Command.ITEM,3);
		recordCommand.dimmed = true;
		infoGpsCommand = new MenuCommand("Info GPS",Command.ITEM,3);
		infoGpsCommand.dimmed = true;
		
		gpsMenu.addItem(startGpsCommand);
		gpsMenu.addItem(centerMeCommand);	
		gpsMenu.addItem(recordCommand);
		gpsMenu.addItem(gpsSettingsCommand);
		gpsMenu.addItem(infoGpsCommand);
		gpsMenuCommand.setSubMenu(gpsMenu);
							
		mapCanvas.addMenuCommand(friendsCommand);				
		mapCanvas.addMenuCommand(helpCommand);
		mapCanvas.addMenuCommand(exitCommand);						
		mapCanvas.addListener(this);	
		// Shares the places Vector itself, so saved places are drawn on the map.
		mapCanvas.extraPoints = places;
		
		languageNames = settings.getString("languages","English,Francais,Russian,Chineese");
		languageCodes = settings.getString("lang_short","en,fr,ru,zh");	
		
		// Resampled parent tiles are on by default except on the RIM platform.
		mapCanvas.useParentTiles = settings.getBoolean("useResampledImages",!Utils.isRimPlatform());
		Utils.useFallbackImage =  settings.getBoolean("useOldForm",false);
		mapCanvas.showCoordinates =  settings.getBoolean("drawLatLon",false);
		mapCanvas.showCrosshair =  settings.getBoolean("displayCross",true);
		mapCanvas.showScaleBar =  settings.getBoolean("displayScale",false);
		CachedTile.rmsEnabled =  settings.getBoolean("useRMS",false);
		CachedTile.fileMode =  settings.getBoolean("writeFileAPI",false);
		CachedTile.useFileApi =  settings.getBoolean("readFileAPI",false);
		mapCanvas.setHighQuality(settings.getBoolean("useProxy",true));
		// Default buffer of 12 tiles; the options form shows this value minus 10.
		mapCanvas.allocateTileBuffer(settings.getInt("bufferSize",12));
		
		TextProvider source;
		String map = settings.getString("curMap","MicrosoftMap");
		// An unknown saved source name falls back to the first entry of GridMenu.mapSources.
		if ((source = mapCanvas.findSource(map))==null) {
			source = (TextProvider)GridMenu.mapSources.elementAt(0);
		}
		mapCanvas.setCurrentSource(source);		
		
		useBluetooth = settings.getBoolean("useBlueTooth",false);
		mapCanvas.useUSMetrics = settings.getBoolean("useUSMetrics",false);		
		mapCanvas.showTrackInfo = settings.getBoolean("drawKbUsage",true);
		m_backLight = settings.getBoolean("backLight", false);
		gpsRate = settings.getInt("gpsRate",0);
		m_initCount = settings.getInt("initCount",-1);
		// The counter is stored already incremented.
		m_initCount++;
		settings.putInt("initCount", m_initCount);
		m_useNavizon = settings.getBoolean("useNavizon",false);
		CachedTile.blocked = settings.getBoolean("doNotUseNetwork",false);
		
		String dir =settings.getString("cacheDir",null);
		if (dir!=null) {
			CachedTile.setRootDir(dir);
		}
		// setUserId writes into mapCanvas, so it can only run once createCanvas has returned.
		setUserId(settings.getInt("Id",-1));
		shareController = ShareController.getInstance(mapCanvas);
		shareController.previousScreen = mapCanvas.getCanvas();
		// High-quality mode switches the canvas to 64-pixel tiles.
		if (mapCanvas.isHighQuality()) {
			mapCanvas.setTileSize(64);			
		}
		String last = settings.getString("defaultMapz","none");
		if (!last.equals("none")) {
			
		}
	}
	
	/**
	 * Agent.doStartApp runs first. On the first call it initializes, starts the canvas, restores
	 * LastPos (default "0.0 0.0 2 false") and schedules RefreshTask to run 1 s after start and
	 * then every 2 s. Every call, including a resume, ends with onZoomChanged(0). Exceptions go to
	 * Utils.showError, and other Throwables to Agent.doLogException.
	 */
	public void startApp() {
		Agent.doStartApp();
	try {
		
		try {
			if (!initialized) {
				initAll();
				initUi();
				initialized = true;					
				String str = LanguageLabels.getLabel(26);
				if (!Utils.hasLocation && !Utils.hasBluetooth)
					str += "\n"+LanguageLabels.getLabel(27)+"\n";					
					
				mapCanvas.initialize();
				mapCanvas.loadPosition(settings.getString("LastPos","0.0 0.0 2 false"));
				new ServerSyncAlert(display,settings,"MapMobile\n"+version);
				java.util.Timer timer = new java.util.Timer();
				TimerTask task = new RefreshTask(Display.getDisplay(this),this);
				timer.schedule(task,1000,2000);
				
			} else {
				if (Utils.debug)
					System.out.println("refresh...");				
			}
			mapCanvas.onZoomChanged(0);
			if (!Utils.hasBluetooth && !Utils.hasLocation) {
			}
		} catch (Exception e) {		
			Utils.showError(e);
		}		
		
	} catch(Throwable tbl) { Agent.doLogException(tbl, 0x9a0); return; }   
	}
	
	
	/**
	 * Copies the chosen history entry into the text field paired with the popup.
	 * previousPlacesGroup belongs to whichever of the find and directions forms built it last, so
	 * the code checks whether it is item 3 of directionsForm: if so, the target is that form's
	 * "to" field (item 2), otherwise the find form's "Where" field (item 2). previousReqGroup
	 * fills find "What" (item 0), and previousDirGroup fills directions "From" (item 0).
	 */
	public void itemStateChanged(Item item) {
	try {	
		if (item instanceof ChoiceGroup) {
            ChoiceGroup choice = (ChoiceGroup)item;
            int index = choice.getSelectedIndex();
            if (item == previousPlacesGroup) {    
            	TextField geoName = (TextField)(directionsForm != null && directionsForm.get(3) == item ? directionsForm : findForm).get(2);
            	geoName.setString(previousPlacesGroup.getString(index));
            } else if (item == previousReqGroup) {
            	TextField geoName = (TextField)findForm.get(0);
            	geoName.setString(previousReqGroup.getString(index));
            } else if (item == previousDirGroup) {
            	TextField geoName = (TextField)directionsForm.get(0);
            	geoName.setString(previousDirGroup.getString(index));
            }
		}
	} catch(Throwable tbl) { Agent.doLogException(tbl, 0x9a1); return; }
}
	/**
	 * The loader is built once per user id with the id in its URL; setUserId drops it when the id
	 * changes.
	 */
	public void showMyMap() {
		if (mapLoader==null) {
			mapLoader = new  MapScreen(this,urlServices + "map/listXml/"+userId,false);
		}
		mapLoader.enter();		
	}
	/**
	 * Builds the stream menu once with three entries, but installs a new listener on every call.
	 * showMapCommand shows the map and leaves the menu; the show-all command shows the list and
	 * then the map; any other command, including refresh, calls onStart.
	 */
	public void showStream() {
		MenuCommand showMap = new MenuCommand("show all",Command.ITEM,1);
		if (streamMenu ==null) {
			streamMenu = new PublicPhotosScreen();			
			streamMenu.addItem(showMapCommand);		
			streamMenu.addItem(new MenuCommand("refresh",Command.ITEM,0));
			streamMenu.addItem(streamMenu.showAllCommand);
		} 		
		streamMenu.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable src) {
			try {		
				if (c == showMapCommand) {
					MapCanvas2.instance.showGame(getMap());
					streamMenu.exit();
				} else if (c == streamMenu.showAllCommand) {
					streamMenu.showList();
					showMap();
				} else {
					streamMenu.onStart();
				}
			} catch(Throwable tbl) { Agent.doLogException(tbl, 0x209); return; }
}
		});
		streamMenu.enter();		
	}
	/**
	 * The loader is rebuilt when none exists or when its map name no longer equals the URL, for
	 * instance after the user id changed.
	 */
	public void showMyMashups() {
		String url = urlServices + "mapz/listXml/"+userId;
		if (mashupLoader==null || !mashupLoader.getMapName().equals(url)) {
			mashupLoader = new MapScreen(this,url,false);
		}
		mashupLoader.enter();
	}	
	/**
	 * Shows the map view with the saved menu bar and the grid turned off; showPanel below differs
	 * only by turning the grid on.
	 */
	public void showMap() {
		MapCanvas2.instance.showGame(getMap());
		MapCanvas2.instance.menuBar = savedViewState;
		mapCanvas.showGrid(false);
	}
	public void showPanel() {
		MapCanvas2.instance.showGame(getMap());
		MapCanvas2.instance.menuBar = savedViewState;
		mapCanvas.showGrid(true);
	}
	public void showAbout() {
		aboutForm = new Form(LanguageLabels.getLabel(6));
		aboutForm.append(LanguageLabels.getLabel(5));
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);
		display.setCurrent(Agent.doScreenChanged(aboutForm));
	}
	/**
	 * The submenu's commands are sent to this object, so they land in the canvas branch of
	 * commandAction.
	 */
	public void showSettingsMenu() {
		settingsCommand.subMenu.setCommandListener(this);
		new ChoiceListScreen(settingsCommand);		
	}
	/**
	 * Options form items: 0 holds the eight flags, 1 the tile-buffer control, 2 the language
	 * popup. The optionsForm OK branch reads the same indices and the flags in the same order, so
	 * the two must change together. On most platforms a gauge of 0..80 shows the queue size minus
	 * 10, so 12 tiles show as 2 and OK adds the 10 back; on RIM a two-digit DECIMAL field is used
	 * instead.
	 */
	public void showParam() {
		optionsForm = new Form("Options");
		
		String[] labels = {LanguageLabels.getLabel(64),LanguageLabels.getLabel(65),LanguageLabels.getLabel(66),LanguageLabels.getLabel(69),LanguageLabels.getLabel(70),LanguageLabels.getLabel(72),"BackLight on",LanguageLabels.getLabel(73)};		
		boolean selectedFlags[] = new boolean[labels.length];
		int index = 0 ;
		selectedFlags[index++] = mapCanvas.showCoordinates;
		selectedFlags[index++] = mapCanvas.showCrosshair;
		selectedFlags[index++] = mapCanvas.showScaleBar;
		selectedFlags[index++] = useBluetooth;
		selectedFlags[index++] = mapCanvas.useParentTiles;
		selectedFlags[index++] = mapCanvas.showTrackInfo;
		selectedFlags[index++] = m_backLight;
		selectedFlags[index++] = m_useNavizon;
		
		ChoiceGroup options = new ChoiceGroup("Options:",Choice.MULTIPLE,labels,null);
		options.setSelectedFlags(selectedFlags);
		optionsForm.append(options);
		
		
		if (!Utils.isRimPlatform()) {
			optionsForm.append(new Gauge(LanguageLabels.getLabel(74), true, 80, mapCanvas.getTileQueueSize()-10));
		} else {
			optionsForm.append(new TextField(LanguageLabels.getLabel(74), Integer.toString(mapCanvas.getTileQueueSize()), 2, TextField.DECIMAL));			
		}
		String[] langs = Utils.splitOn(languageNames, ',');
		String[] codes = Utils.splitOn(languageCodes, ',');
		ChoiceGroup lang = new ChoiceGroup(LanguageLabels.getLabel(75),Choice.POPUP,langs,null);
		int index2 = 0;
		// stops on the current language, or on the last entry if it is unknown
		for (;!codes[index2].equals(language) && index2+1<codes.length;index2++) {
		}
		lang.setSelectedIndex(index2, true);
		optionsForm.append(lang);
		
		
		String[] compassTypes = {"North absolute","",""};
		ChoiceGroup compassT = new ChoiceGroup("Compass type:",Choice.EXCLUSIVE,compassTypes,null);
		
		optionsForm.addCommand(okCommand);
		optionsForm.addCommand(backCommand);
		optionsForm.addCommand(debugCommand);
		optionsForm.setCommandListener(this);
		display.setCurrent(Agent.doScreenChanged(optionsForm));
	}
	
	/**
	 * Find form items: 0 "What" field, 1 previous-requests popup, 2 "Where" field, 3
	 * previous-places popup. The find OK branch and itemStateChanged read these indices. The first
	 * defaults are "Sushi" and "New York", and later searches are filled from the saved values.
	 */
	public void showFind() {
		findForm = new Form("Find....");		
		
		String what = settings.getString("What","Sushi");
		String where = settings.getString("Where","New York");
		
		boolean isNearHere = settings.getBoolean("nearHint",true);
		
		findForm.append(new TextField("What:",what,100,TextField.ANY));
		// The history strings are the ones the find OK branch saved through Utils.joinChoices.
		String previousReq[] = Utils.split(settings.getString("oldReq", "")); 
		previousReqGroup = new ChoiceGroup("previous req:",Choice.POPUP,previousReq,null);
		findForm.append(previousReqGroup);
		
		findForm.append(new TextField("Where:",where,50,TextField.ANY));
		String previousPlace[] = Utils.split(settings.getString("oldPlaces","")); 
		previousPlacesGroup = new ChoiceGroup("previous place:",Choice.POPUP,previousPlace,null);		
		findForm.append(previousPlacesGroup);
		
		// Choosing a popup entry calls itemStateChanged, which copies the entry into its text
		// field.
		findForm.setItemStateListener(this);
		findForm.addCommand(okCommand);
		findForm.addCommand(backCommand);
		findForm.setCommandListener(this);
		display.setCurrent(Agent.doScreenChanged(findForm));
	}
	
	public void showCamera() {		
		PhotoCaptureCanvas photo = new PhotoCaptureCanvas(display,settings,mapCanvas,userId);
		display.setCurrent(Agent.doScreenChanged(photo));
	}
	public void showFriends() {
		if (friendsScreen==null) {
			friendsScreen = new FriendsScreen(display,userId,mapCanvas,settings);
		}
		display.setCurrent(Agent.doScreenChanged(friendsScreen));
	}
	
	/**
	 * Errors from destroyApp are ignored so that notifyDestroyed runs in every case.
	 */
	public void exit() {
		try {
			destroyApp(true);
		} catch(Exception ignored) {			
		}		
		notifyDestroyed();
	}
	
	/**
	 * "here" becomes the last fix as "lat,lon", or the map centre when there is no fix yet. A
	 * saved place name becomes that place's "lat,lon". Anything else is returned as given,
	 * untrimmed. Example: " Paris " is trimmed, matches the seeded place and returns its lat and
	 * lon.
	 */
	public String checkWellKnowLocations(String location) {
		String res = location;
		location = location.trim();
		if (location.equals("here")) {
			if (mapCanvas.lastFix!=null) {
				res = mapCanvas.lastFix.lat + "," + mapCanvas.lastFix.lon;
			} else {
				res = mapCanvas.getCenterLat()+ "," + mapCanvas.getCenterLon();
			}			
		} else {
			Place one = findPlaceByName(location);
			if (one!=null) {
				res = one.lat+","+one.lon;
			} 
		}
		return res;		
	}
	
	/**
	 * A new list is built on each call in places order. Command handlers look a row up by its
	 * text, not by its position in places.
	 */
	public void showPlaces() {
		placesList = new List(""+LanguageLabels.getLabel(79) +"...",List.IMPLICIT);		
		for (Enumeration en = places.elements();en.hasMoreElements();) {
			Place one = (Place)en.nextElement();			
			placesList.append(one.name, null);				
		}
		placesList.addCommand(okCommand);
		placesList.addCommand(backCommand);
		placesList.addCommand(deleteCommand);
		placesList.addCommand(editCommand);
		placesList.addCommand(routeFromCommand);
		placesList.addCommand(routeToCommand);
		placesList.addCommand(showOnMapCommand);
		placesList.addCommand(addPlaceCommand);
		placesList.setCommandListener(this);
		display.setCurrent(Agent.doScreenChanged(placesList));
	}
	
	public void initSettingsChoice() {
	}
	public void showConfig() {
		if (mashupLoader!=null && mashupLoader.selected!=null)
			mashupLoader.selected.reload();
	}
	
	/**
	 * Only the "Browser" button of the map settings form registers this listener. It opens a
	 * FileBrowser at "/", always returns to mapSettingsForm, and on code 0 writes the chosen path
	 * into the Dir field (item 1).
	 */
	public void commandAction(Command c, Item item) {
	try {	
		System.out.println("command pressed...");
		new FileBrowser(display,"/",new ActionCallback() {
			public void actionDone(Object o, int code) {
				display.setCurrent(Agent.doScreenChanged(mapSettingsForm));
				if (code == 0) {
					FileBrowser browser = (FileBrowser)o;
					((TextField)mapSettingsForm.get(1)).setString(browser.path);					
				}
			}
		});
	} catch(Throwable tbl) { Agent.doLogException(tbl, 0x9a2); return; }  
}
	/**
	 * Flag order matches showMapSettings: 0 high quality, 1 read files, 2 write files, 3 RMS
	 * cache, 4 network blocked. Reading or writing files turns high quality off again even if it
	 * was ticked. The root dir is taken from item 1, and everything is stored in settings.
	 */
	public void mapSettingsApplied() {
		try {
			ChoiceGroup group = (ChoiceGroup) mapSettingsForm.get(0);
			boolean[] vals = new boolean[group.size()];
			group.getSelectedFlags(vals);
	        mapCanvas.setHighQuality(vals[0]);	        
	        CachedTile.fileMode = vals[2];
	        CachedTile.useFileApi = vals[1];
	        CachedTile.rmsEnabled = vals[3];
	        CachedTile.blocked = vals[4];	        
	       
        
			if (CachedTile.useFileApi || CachedTile.fileMode) {
				mapCanvas.setHighQuality(false);
			} 
			
			CachedTile.setRootDir(((TextField)mapSettingsForm.get(1)).getString());
			System.out.println("ROOT DIR:"+CachedTile.getRootDir());
			
			settings.putBoolean("useProxy",mapCanvas.isHighQuality());
	        settings.putBoolean("useRMS",CachedTile.rmsEnabled);
	        settings.putBoolean("readFileAPI",CachedTile.useFileApi);
	        settings.putBoolean("writeFileAPI",CachedTile.fileMode);
	        settings.putBoolean("doNotUseNetwork",CachedTile.blocked);
	        settings.putString("cacheDir",CachedTile.getRootDir());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Items are 0 the flag group, 1 the Dir field and 2 the Browser button, which
	 * mapSettingsApplied and the item listener read by index.
	 */
	public void showMapSettings() {
		mapSettingsForm = new Form("Map Settings");
		
		String[] labels = {LanguageLabels.getLabel(67),"Use stored maps",LanguageLabels.getLabel(71),LanguageLabels.getLabel(68),"Disable network loasing"};
		boolean[] flags = new boolean[labels.length];
		flags[0] =  mapCanvas.isHighQuality();
		flags[1] = CachedTile.useFileApi;
		flags[2] = CachedTile.fileMode;
		flags[3] = CachedTile.rmsEnabled;
		flags[4] = CachedTile.blocked;
		ChoiceGroup group = new ChoiceGroup("Settings",Choice.MULTIPLE,labels,null);	
		group.setSelectedFlags(flags);		
		mapSettingsForm.append(group);
		
		mapSettingsForm.append(new TextField("Dir",CachedTile.getRootDir(),256,TextField.ANY));
		StringItem browse = new StringItem("Directory","Browser",StringItem.BUTTON);
		browse.setItemCommandListener(this);
		browse.setDefaultCommand(new Command("browse",Command.ITEM,0));		
		mapSettingsForm.append(browse);
		 
		mapSettingsForm.addCommand(okCommand);
		mapSettingsForm.addCommand(backCommand);
		mapSettingsForm.setCommandListener(this);
		display.setCurrent(Agent.doScreenChanged(mapSettingsForm));	
	}
	/**
	 * Starts location when neither the fetcher nor the stream reader is running, otherwise stops
	 * it.
	 */
	public void toggleLocation() {
		if (!isLocationStarted()) {
			startingLocation();			
		} else {
			stopLocating();
		}
	}
	
	public Form gpsSettingsForm =  null;
	
	/**
	 * The button label is chosen from the state when the form opens; pressing the button calls
	 * toggleLocation.
	 */
	public void showGpsForm() {
		gpsSettingsForm = new Form(LanguageLabels.getLabel(80));		
		StringItem gpsToggle = new StringItem("GPS",isLocationStarted()?"Stop":"Start",StringItem.BUTTON);
		gpsToggle.setItemCommandListener(new ItemCommandListener() {
			public void commandAction(Command c, Item item) {
			try {	
				toggleLocation();				
			} catch(Throwable tbl) { Agent.doLogException(tbl, 0x9a4); return; }
}
		});		
		gpsToggle.setDefaultCommand(new Command("start",Command.ITEM,0));			
		gpsSettingsForm.append(gpsToggle);
		
		gpsSettingsForm.addCommand(backCommand);
		gpsSettingsForm.addCommand(okCommand);
		gpsSettingsForm.setCommandListener(this);
		display.setCurrent(Agent.doScreenChanged(gpsSettingsForm));
	}
	
	public Form sharingForm =  null;
	/**
	 * Update intervals in seconds: 1, 10, 60, 300 and 600. Entry i of the comma list in label 81
	 * is mapped to gpsRateValues[i] by the sharing OK branch.
	 */
	public int[] gpsRateValues = new int[] {1,10,60,5*60,10*60};
	public void showSharingForm() {
		sharingForm = new Form("Sharing settings");
		String[] choices =  Utils.splitOn(LanguageLabels.getLabel(81), ',');
		ChoiceGroup group = new ChoiceGroup("Update pos:",Choice.EXCLUSIVE,choices,null);
		int index = 0 ;
		
		// Finds the position of the current rate. A rate of 0 or any unlisted value selects the
		// first entry, so 300 selects index 3 and 0 selects index 0.
		for (;index<gpsRateValues.length&&gpsRateValues[index]!=gpsRate;index++);
		if (index>=gpsRateValues.length)
			index=0;
		group.setSelectedIndex(index, true);
		sharingForm.append(group);	
		sharingForm.addCommand(backCommand);
		sharingForm.addCommand(okCommand);
		sharingForm.setCommandListener(this);
		
		display.setCurrent(Agent.doScreenChanged(sharingForm));
	}
	
	
	/**
	 * Tests addPlaceCommand and showMapCommand first, whatever screen sent them, and then branches
	 * on the sending screen. Because of that order, Add place from the places list or the details
	 * form always opens an empty place form. Any Throwable goes to Agent.doLogException.
	 */
	public void commandAction(Command c, Displayable disp) {
	try {	if (c == addPlaceCommand) {
			// Reset so that OK on the place form adds a new place instead of editing a list row.
			selectedPlaceIndex = -1;
			Form locForm = getFormLocation(null);
			locForm.setTitle(LanguageLabels.getLabel(29));
			display.setCurrent(Agent.doScreenChanged(locForm));			
		} else if (c == showMapCommand) {
			// Switches between the two canvas views: if the canvas is showing mapState, the map is
			// restored, otherwise the grid is shown.
			if (((MapCanvas2)mapCanvas.getCanvas()).getGame() == mapState)
				((MapCanvas2)mapCanvas.getCanvas()).setCurrentGame(mapCanvas);
			else
				mapCanvas.showGrid(true);
			mapCanvas.repaint();		
		} else if (disp == sharingForm) {
			display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));			
			// OK stores the chosen rate and restarts the timer; startGpsTimer does nothing if the
			// rate is 0 or location is off.
			if (c == okCommand) {
				int index = ((ChoiceGroup)sharingForm.get(0)).getSelectedIndex();
				gpsRate = gpsRateValues[index];
				settings.putInt("gpsRate", gpsRate);
				startGpsTimer();				
			}
		} else if (disp == gpsSettingsForm) {
			display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));			
			if (c == okCommand) {				
			}
			gpsSettingsForm = null;						
		} else if (disp == mapCanvas.getCanvas()) {														
			if (c == syncCommand) {
				shareController.returnToList();
			} else if (c == toggleViewCommand) {
				// Alternates viewMode between 0 and 1; from 1, (1+1)%2 gives 0.
				mapCanvas.onZoomChanged((mapCanvas.viewMode+1)%2);
			} else if (c == coordinatesCommand) {
				coordsForm = new Form(LanguageLabels.getLabel(28));
				
				String lon = coordText(mapCanvas.getCenterLon());
				String lat = coordText(mapCanvas.getCenterLat());
				
				if (lon.length() > 10) lon = lon.substring(0,10);
				if (lat.length() > 10) lat = lat.substring(0,10);
				
				
				// DECIMAL fields 12 characters long; the OK branch of coordsForm parses them by
				// index 0 and 1, with the zoom gauge at 2.
				TextField geoLon = new TextField(LanguageLabels.getLabel(9),lon,12,TextField.DECIMAL );
				TextField geoLat = new TextField(LanguageLabels.getLabel(10),lat,12,TextField.DECIMAL);
				
												
				coordsForm.append(geoLon);
				coordsForm.append(geoLat);	
				
				Gauge zoom = new Gauge(LanguageLabels.getLabel(13),true,16,mapCanvas.getZoom());
				coordsForm.append(zoom);
				
				coordsForm.addCommand(okCommand);
				coordsForm.addCommand(backCommand);				
				coordsForm.setCommandListener(this);
				display.setCurrent(Agent.doScreenChanged(coordsForm));
			} else if (c ==  placesCommand) {
				showPlaces();	
			} else if (c ==  friendsListCommand) {
				showFriends();
				// Opens the friends screen and then its register form on top of it.
				friendsScreen.showRegisterForm();
			} else if (c ==  mapSettingsCommand) {
				showMapSettings();
			} else if (c ==  trackSettingsCommand) {				
				shareController.showParams();
			} else if (c ==  gpsSettingsCommand) {				
				showGpsForm();
			} else if (c ==  sharingCommand) {
				showSharingForm();
			} else if (c ==  optionsCommand) {
				showParam();
			} else if (c ==  findCommand) {
				showFind();
			} else if (c == directionsCommand) {
				// Directions form items: 0 "From", 1 previous-from popup led by "here", 2 "to", 3
				// previous-to popup led by "home". The From and To defaults come from settings and
				// are replaced by the names of routeFromPlace and routeToPlace. When there is no
				// start place and a map point is selected (and it is the target, or there is
				// none), the point's address becomes the destination.
				directionsForm = new Form("Direction....");		
				
				String from = settings.getString("From","1 Market St,San Francisco");
				String to = settings.getString("To","500 California St,San Francisco");
				if (routeToPlace!= null) {
					to = routeToPlace.name;
				}
				if (routeFromPlace!= null) {
					from = routeFromPlace.name;
				} else if (mapCanvas.selectedPoint!=null && (routeToPlace == null || routeToPlace == mapCanvas.selectedPoint)) {
					String addr = mapCanvas.selectedPoint.address;
					if (addr!=null) {
						to = addr;				
					}
				}
				
				directionsForm.append(new TextField("From:",from,100,TextField.ANY));
				// The fixed leading entry is added to the saved list, which the OK branch stores
				// starting with '!'; OK deletes this entry again before it saves.
				String previousDirs[] = Utils.split("here "+settings.getString("oldReqPlace", "")); 
				previousDirGroup = new ChoiceGroup("previous req:",Choice.POPUP,previousDirs,null);
				directionsForm.append(previousDirGroup);
				
				directionsForm.append(new TextField("to:",to,100,TextField.ANY));
				String previousPlace[] = Utils.split("home "+settings.getString("oldPlacesReq","")); 
				previousPlacesGroup = new ChoiceGroup(LanguageLabels.getLabel(78),Choice.POPUP,previousPlace,null);		
				directionsForm.append(previousPlacesGroup);
				
				String[] modes={"or find it in the current view"};						
				
				directionsForm.setItemStateListener(this);
				directionsForm.addCommand(okCommand);
				directionsForm.addCommand(backCommand);
				directionsForm.addCommand(placesCommand);
				directionsForm.setCommandListener(this);				
				
				// The routes entry joins the canvas menu only the first time a directions form is
				// opened; it later reopens directionsScreen if one exists.
				if (routesCommand == null){
					routesCommand = new MenuCommand(LanguageLabels.getLabel(46),Command.ITEM,3);
					mapCanvas.addMenuCommand(routesCommand);
				}				
				display.setCurrent(Agent.doScreenChanged(directionsForm));
			} else if (c == routesCommand) {
				if (directionsScreen!=null) {
					display.setCurrent(Agent.doScreenChanged(directionsScreen));
				}
			} else if (c == startGpsCommand) {
				toggleLocation();								
			}  else if (c == centerMeCommand) {
				mapCanvas.enableAutoCenter();				
			} else if (c == recordCommand) {
				mapCanvas.toggleTrackRecording();				
			}  else if (c == infoGpsCommand) {
				mapCanvas.onZoomChanged(2);
			} else if (c ==  friendsCommand) {
				showFriends();
			} else if (c == helpCommand) {
				// Row order here is the order of the cases in the menuList branch below.
				menuList = new List(helpCommand.getLabel(),List.IMPLICIT,new String[] {LanguageLabels.getLabel(55),LanguageLabels.getLabel(56),LanguageLabels.getLabel(28),LanguageLabels.getLabel(31),LanguageLabels.getLabel(6),LanguageLabels.getLabel(37),LanguageLabels.getLabel(40)},null);
				menuList.addCommand(backCommand);
				menuList.setCommandListener(this);
				display.setCurrent(Agent.doScreenChanged(menuList));
			} else if (c == exitCommand) {
				// Saving runs on its own thread so the UI thread can show the wait alert
				// meanwhile; notifyDestroyed follows even when destroyApp fails.
				new Thread(){
					public void run() {
						try {
							try	{
								destroyApp(false);
							} catch (Exception e){
								e.printStackTrace();
							}
							notifyDestroyed();
						} catch(Throwable tbl) { Agent.doLogException(tbl, 0x1d2); return; }
					}
				}.start();
						Alert alert;
						display.setCurrent(Agent.doScreenChanged(alert= new Alert("Exiting","Please wait, saving data...this may take a few seconds...Thanks for your patience...\n",null,AlertType.INFO)));
						alert.setTimeout(Alert.FOREVER);
			}
		} else if (disp == mapSettingsForm) {
			
			display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
			if (c == okCommand) {
				mapSettingsApplied();				
			} 			
			mapSettingsForm=null;
		} else if (disp == placeForm) {
			// Reads the fields by the indices set in getFormLocation. A coordinate that does not
			// parse as a float throws out to the outer catch, and the form stays on screen. Places
			// saved from this form always get satellite false.
			if (c == okCommand) {
				String name = ((TextField)placeForm.get(0)).getString();
				String description = ((TextField)placeForm.get(1)).getString();
				String address = ((TextField)placeForm.get(2)).getString();
				int zoom = ((Gauge)placeForm.get(3)).getValue();
				
				boolean satellite = false;
				float lon = Float.parseFloat(((TextField)placeForm.get(4)).getString());
				float lat = Float.parseFloat(((TextField)placeForm.get(5)).getString());
				if (name.length() <1){
					// The alert returns to the place form, so the typed values are kept.
					display.setCurrent(Agent.doScreenChanged(new Alert("Warning","Name of the location can not be empy",null,AlertType.WARNING)));
				} else  {
					Place np = null;
					// The non-short-circuit '&' evaluates both sides. Edit sets the index, Add
					// resets it.
					if (placesList!=null & selectedPlaceIndex!= -1) {
						// Editing changes the existing Place object in place. On a rename,
						// removePlace(old) drops both the object and its record by the old name
						// before np.name changes, and addPlace then stores and re-adds it.
						// Example: "Home" renamed to "House" removes the "Home" record and appends
						// a "House" record. Without a rename, addPlace overwrites the record with
						// the same name.
						String old = placesList.getString(selectedPlaceIndex);						
						np = findPlaceByName(old);
						np.lon    = lon;
						np.lat = lat;
						np.satellite = satellite;
						np.zoom =  zoom;
						np.address= address;
						np.description= description;
						if (!old.equals(name)) {
							placesList.set(selectedPlaceIndex, name, null);
							removePlace(old);
						}
						np.name = name;
						display.setCurrent(Agent.doScreenChanged(placesList));
					} else {
						np = new Place(name,lon,lat,zoom, satellite);
						np.address = address;
						np.description = description;					
						display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
					}
					addPlace(np);									
				}	
				
			}  else if (c == clearCommand) {	
				GridMenu.selectionMode= 2;			
			} else if (c == backCommand) {
				// Back goes to the list while editing, and to the map when adding.
				if (placesList!=null & selectedPlaceIndex!= -1) {
					display.setCurrent(Agent.doScreenChanged(placesList));
				} else {
					display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));					
				}
			}
		} else if (disp == menuList) {			
			if (c == backCommand) {				
				display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
			} else 
			switch (menuList.getSelectedIndex()) {
				case 0:
					showCamera();
					break;
				case 1:
					nickForm = new RecommendForm(display,settings.getString("nick",null),urlServices + "w/?from=",getId()); 	
					nickForm.setCommandListener(this);
					break;
				case 2:
					// Re-enters commandAction as if the command came from the canvas, which builds
					// coordsForm.
					commandAction(coordinatesCommand, mapCanvas.getCanvas());
					break;
				case 3://add a target
					Place p =   new Place(mapCanvas.getCenterLon(),mapCanvas.getCenterLat());
					p.mode = 1;
					p.color= 0xff0000;
					mapCanvas.targetPoint = p;
					display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
					break;
				case 4:
					showAbout();
				break;				
				case 5:
					aboutForm = new Form("About");
					aboutForm.append("MapMobile. Ver:"+version+"\n");				
					aboutForm.append("This work is not endorsed by Google, and to any of his affiliate. Use it at your own risk.\n");
					aboutForm.append("Floating point library (C) by Nick Placeholder");
					aboutForm.append("KXML Parser: Copyright (c) 2002,2003, Jan Example, Exampletown.");							
					aboutForm.append("XmlPull parser: Jan Example and Alex Sample");
					aboutForm.addCommand(backCommand);
					aboutForm.setCommandListener(this);
					display.setCurrent(Agent.doScreenChanged(aboutForm));
					break;
				case 6:
					CachedTile.clearRecordStore();
					break;
				default:			
					break;
			}
		} else if (disp == coordsForm) {				
			if (Utils.debug)
				System.out.println("go to pressed c:"+c+" applyCommand:"+okCommand);
			if ( c == okCommand) {
				float lon = Float.parseFloat(((TextField)coordsForm.get(0)).getString());
				float lat = Float.parseFloat(((TextField)coordsForm.get(1)).getString());
				int zoom = ((Gauge)coordsForm.get(2)).getValue();
				mapCanvas.gotoLonLatZoom(lon, lat, zoom);
			} else if (c == backCommand) {					
			}			
			display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
			placeForm = null;
		} else if (disp == nickForm) {
			// The form handles the command first. A non-null nick is saved, and a phone number is
			// appended to the comma list "friends": "111" plus "222" gives "111,222". Settings are
			// saved every time.
			nickForm.commandAction(c, disp);
			if (nickForm.fromName != null) {
				settings.putString("nick", nickForm.fromName);
			}
			if (nickForm.phoneNumber != null) {				
				String old = settings.getString("friends", null);
				String all;
				if (old == null) {
					all = nickForm.phoneNumber;
				} else {
					all = old+","+nickForm.phoneNumber;
				}
				settings.putString("friends",all);
			}
			
			try {
				settings.save(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (disp == aboutForm) {
			aboutForm = null;
			display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
		} else if (disp == placesList) {			
			// An empty list gives -1, and then name and one stay null; each branch below either
			// checks index or passes the null on.
			int index = placesList.getSelectedIndex();
			String name = null;
			Place one = null;
			if (index!= -1) {
				name =  placesList.getString(index);	
				one = findPlaceByName(name);
			}
			
			// Centres on the place and applies its stored zoom. placesList is cleared on leaving,
			// which later makes the place form's edit test fail, so that form adds instead.
			if (c == okCommand || c == List.SELECT_COMMAND) {
				if (one!=null) {
					// center & zoom back to that point
					mapCanvas.centerOnPoint(one);
					mapCanvas.setZoom(one.zoom);
					mapCanvas.onZoomChanged(0);				
				} 				
				placesList = null;
				display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
			} else if (c == routeFromCommand) {
				placesList = null;
				// Reuses the directionsCommand branch, which reads routeFromPlace when it fills
				// the form.
				routeFromPlace = one;
				commandAction(directionsCommand, mapCanvas.getCanvas());				
			} else if (c == showOnMapCommand) {
				if (index != -1) {
				mapCanvas.targetPoint = one;				
				display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
				}	
			} else if (c == routeToCommand) {
				placesList = null;
				routeToPlace = one;
				commandAction(directionsCommand, mapCanvas.getCanvas());				
			} else if (c == backCommand) {
				placesList=null;				
				display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
			} else if (c == deleteCommand) {				
				if (index!= -1) {
					// Removes the record and the in-memory place by name, then the row at the same
					// position.
					removePlace(name);					
					placesList.delete(index);									
				}				
			} else if (c == editCommand) {
				if (index!= -1) {
					Form locForm = getFormLocation(one);
					locForm.setTitle("Edit...");
					// Set together with the edit form so that the form's OK and Back branches
					// treat it as an edit of this row.
					selectedPlaceIndex = index;
					display.setCurrent(Agent.doScreenChanged(locForm));
				}				
			} 		
		} else if (disp == findForm) {
			// Saves the inputs and their histories, turns spaces into '+', and builds the maps
			// query with the visible area, "q" and "near". It then shows a waiting alert with a
			// gauge and sends the query, escaped, to the services find script. The reply is parsed
			// in inputStream with findMode true.
			if ( c == okCommand){
				String request = ((TextField)findForm.get(0)).getString();
				String location = ((TextField)findForm.get(2)).getString();
				String oldReq = Utils.joinChoices((ChoiceGroup)findForm.get(1), request);
				String oldLoc = Utils.joinChoices((ChoiceGroup)findForm.get(3), location);
				try {
					settings.putString("What", request);
					settings.putString("Where", location);
					settings.putString("oldReq", oldReq);
					settings.putString("oldPlaces", oldLoc);
					settings.save(false);
				} catch (Exception ignored) {
				}			
				request = request.replace(' ','+');
				location = location.replace(' ','+');
				
				String param = "";
				
				int centerX = mapCanvas.getCenterX();
				int centerY = mapCanvas.getCenterY();
				// World-unit width of the screen: pixels times 2^(17-zoom). In "1<<17-zoom" the
				// subtraction binds first, so width 240 at zoom 15 gives 240*4 = 960.
				int width = mapCanvas.getWidth()*(1<<17-mapCanvas.getZoom());
				int height = mapCanvas.getHeight()*(1<<17-mapCanvas.getZoom());
				int y1 = centerY-height/2; 
				int y2 = centerY+height/2;
				
				int x1 = centerX-width/2; 
				int x2 = centerX+width/2;
							
				// Sends opposite corners of the view: sll takes the top y and the right x, sspn
				// the bottom y and the left x. "%2c" is an escaped comma.
				param = "&sll="+mapCanvas.yToLat(y1)+"%2c"+mapCanvas.xToLon(x2)+"&sspn="+mapCanvas.yToLat(y2)+"%2c"+mapCanvas.xToLon(x1);
				
				param = ("http://maps.google.com/maps?t=&output=js&hl=en&f=l")+param;
				// A request that reads like "a to b" (it contains "+to+") is sent without the
				// search-button parameter.
				if (request.indexOf("+to+")==-1) {
					param += "&btnG=Search";
				} 
				if (request.length() > 0)
					param += "&q="+request;
				if (location.length() > 0)
					param += "&near="+location;
				fetchAlert = new Alert("Fetching","Wait, retreiving informations...",null,AlertType.INFO);
				fetchGauge  = new Gauge(null,false,Gauge.INDEFINITE,Gauge.INCREMENTAL_IDLE);
				Utils.attachGauge(fetchAlert,fetchGauge);
				
				fetchAlert.setTimeout(Alert.FOREVER);
				display.setCurrent(Agent.doScreenChanged(fetchAlert));
				
				HttpLoader loader = new HttpLoader(urlServices + "mob/find.php?url="+Utils.escapeUrl(param));								
				findMode = true;
				loader.setListener(this);
				loader.start();				
			} else if (c ==backCommand){
				display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));					
			} else {				
				// Any other command, for example the "Previous Results" command that inputStream
				// adds, shows the last result list.
				display.setCurrent(Agent.doScreenChanged(resultsList));
			}
		} else if (disp == directionsForm) {
			if ( c == okCommand){
				String from = ((TextField)directionsForm.get(0)).getString();
				String to = ((TextField)directionsForm.get(2)).getString();				
				settings.putString("From", from);
				settings.putString("To", to);
				// The places picked with Route from/to are used up by this request
				routeToPlace = routeFromPlace = null;
				// The lists are shown after a fixed "here "/"home " entry, so that entry is left
				// out and the rest is stored starting with its '!' separator.
				((ChoiceGroup)directionsForm.get(1)).delete(0);
				((ChoiceGroup)directionsForm.get(3)).delete(0);
				settings.putString("oldReqPlace", "!"+Utils.joinChoices((ChoiceGroup)directionsForm.get(1), from));
				settings.putString("oldPlacesReq", "!"+Utils.joinChoices((ChoiceGroup)directionsForm.get(3), to));
				settings.save(false);
				System.out.println("From:"+from);
				
				// "here" and saved place names become coordinates before the query is built.
				from = checkWellKnowLocations(from);
				to = checkWellKnowLocations(to);
				
								
				String param = "";
				
				int centerX = mapCanvas.getCenterX();
				int centerY = mapCanvas.getCenterY();
				int width = mapCanvas.getWidth()*(1<<17-mapCanvas.getZoom());
				int height = mapCanvas.getHeight()*(1<<17-mapCanvas.getZoom());
				int y1 = centerY-height/2; 
				int y2 = centerY+height/2;
				
				int x1 = centerX-width/2; 
				int x2 = centerX+width/2;
							
				param = "&sll="+mapCanvas.yToLat(y1)+"%2c"+mapCanvas.xToLon(x2)+"&sspn="+mapCanvas.yToLat(y2)+"%2c"+mapCanvas.xToLon(x1);
				
				param = ("http://maps.google.com/maps?output=js&hl=en&f=l")+param;
				param += "&saddr="+from;										
				param += "&daddr="+to;
				// Newlines can come from addresses that inputStream built line by line, so they
				// become '+' together with spaces.
				param = param.replace(' ','+').replace('\n','+');
				fetchAlert = new Alert("Fetching","Wait, retreiving informations...",null,AlertType.INFO);
				fetchGauge  = new Gauge(null,false,Gauge.INDEFINITE,Gauge.INCREMENTAL_IDLE);
				Utils.attachGauge(fetchAlert,fetchGauge);
				
				fetchAlert.setTimeout(Alert.FOREVER);
				display.setCurrent(Agent.doScreenChanged(fetchAlert));
				
				HttpLoader loader = new HttpLoader(urlServices + "mob/dir.php?url="+Utils.escapeUrl(param));								
				findMode = false;
				loader.setListener(this);
				loader.start();				
			} else if (c ==placesCommand){
				// Hands the command to the canvas branch, which opens the places list where an
				// endpoint can be picked.
				commandAction(c, mapCanvas.getCanvas());					
			} else if (c ==backCommand){
				display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));					
			} else {				
				display.setCurrent(Agent.doScreenChanged(resultsList));
			}
			
		} else if (disp == optionsForm) {
			// Reads the flags in showParam order, sets the buffer and stores everything. The
			// language is the code at the chosen popup index, so index 1 with the default list
			// gives "fr". The new language is applied after the map is shown.
			if ( c == okCommand) {
				ChoiceGroup group = (ChoiceGroup)optionsForm.get(0);
				boolean[] vals = new boolean[group.size()];
				group.getSelectedFlags(vals);				
				int index = 0;
				mapCanvas.showCoordinates = vals[index++];				
				settings.putBoolean("drawLatLon",mapCanvas.showCoordinates);
				mapCanvas.showCrosshair = vals[index++];
				settings.putBoolean("displayCross",mapCanvas.showCrosshair);
				mapCanvas.showScaleBar = vals[index++];		
				settings.putBoolean("displayScale",mapCanvas.showScaleBar);
				useBluetooth = vals[index++];		
				settings.putBoolean("useBlueTooth",useBluetooth);
				mapCanvas.useParentTiles = vals[index++];		
				settings.putBoolean("useResampledImages",mapCanvas.useParentTiles);
				mapCanvas.showTrackInfo =  vals[index++];				
				settings.putBoolean("drawKbUsage",mapCanvas.showTrackInfo);							
				m_backLight = vals[index++];				
				settings.putBoolean("backLight", m_backLight);
				
				m_useNavizon = vals[index++];
				settings.putBoolean("useNavizon", m_useNavizon);
				
				if (!Utils.isRimPlatform()) {
					Gauge g =(Gauge)optionsForm.get(1);				
					// The gauge shows size minus 10, so a gauge at 2 allocates 12 tiles.
					mapCanvas.allocateTileBuffer(g.getValue()+10);
				} else {
					TextField f = (TextField)optionsForm.get(1);
					int offset = Integer.parseInt(f.getString());
					mapCanvas.allocateTileBuffer(offset+10);
				}
				settings.putInt("bufferSize", mapCanvas.getTileQueueSize());					
				
				String[] langs = Utils.splitOn(languageCodes, ',');								
				String oldLang = language;
				language = langs[((ChoiceGroup)optionsForm.get(2)).getSelectedIndex()];
				settings.putString("lang",language);
				settings.save(false);
				display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
				optionsForm = null;
				LanguageLabels.setLanguage(language);
			}  else if ( c == debugCommand) {
				// Turns debug output on and shows runtime and capability lines. Each line is
				// inserted at 0, so the last one appears on top, and Utils.log is appended at the
				// end.
				Utils.setDebug(true);						
				
				debugBox.insert("Id:"+getId(),0);
				debugBox.insert("Root dir:"+CachedTile.getRootDir(),0);
				debugBox.insert("Mem:"+Runtime.getRuntime().totalMemory()+"\n",0);			
				debugBox.insert("Free:"+Runtime.getRuntime().freeMemory()+"\n",0);
				
				debugBox.insert("JSR179 enabeld:"+Utils.hasLocation+"\n",0);
				debugBox.insert("JSR082 enabeld:"+Utils.hasBluetooth+"\n",0);
				debugBox.insert("Obex enabeld:"+Utils.hasObex+"\n",0);
				debugBox.insert("CLDC1.1:"+Utils.hasCldc11+"\n",0);
				
				debugBox.insert(Utils.log.toString(), debugBox.getString().length());				
				display.setCurrent(Agent.doScreenChanged(debugBox));				
			} else {					
				display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
				optionsForm = null;								
			 }
		} else if (disp == resultsList) {
			if (c == List.SELECT_COMMAND) {
				int index = resultsList.getSelectedIndex();
				// The selected row is used as an index into mapCanvas.mapPoints. Auto-centre is
				// switched off while GPS is on, so the map stays on the chosen result.
				Place place = (Place) mapCanvas.mapPoints.elementAt(index);
				if (mapCanvas.gpsEnabled) 
					mapCanvas.autoCenter = false;
				mapCanvas.zoomToFit();
				mapCanvas.gotoLonLatZoom(place.lon,place.lat,mapCanvas.getZoom());	
			} 			
			display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
			
			
		} else if (disp == placeDetailsForm) {
			if (c == callCommand) { 
				if (mapCanvas.selectedPoint.phone!=null) {
					try {
						// Brackets, spaces and dashes are removed before the "tel:" request. A
						// failure shows an alert that leads back to the map.
						platformRequest("tel:"+getPhoneNum(mapCanvas.selectedPoint.phone));
					} catch (Exception e) {
						display.setCurrent(new Alert("Error while trying to call the number"),Agent.doScreenChanged(mapCanvas.getCanvas()));
					}
					display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
				}
			}  else if ( c == routeToCommand){
				routeToPlace = mapCanvas.selectedPoint;
				commandAction(directionsCommand, mapCanvas.getCanvas());				
			} else if ( c == routeFromCommand){
				routeFromPlace = mapCanvas.selectedPoint;
				commandAction(directionsCommand, mapCanvas.getCanvas());				
			} else if ( c == addPlaceCommand){
				commandAction(addPlaceCommand, mapCanvas.getCanvas());				
			} else				
				display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
					
		} else if (disp == debugBox) {
			display.setCurrent(Agent.doScreenChanged(mapCanvas.getCanvas()));
					
		}
	} catch(Throwable tbl) { Agent.doLogException(tbl, 0x9a3); return; }
}
	/**
	 * Decodes an encoded polyline: each character minus 63 carries 5 data bits plus a continuation
	 * bit (32), chunks are joined low bits first, the low bit of the sum gives the sign, and the
	 * result is scaled by 1e-5. Values alternate lat and lon as deltas from the previous point.
	 * Examples: 'A' (65) is value 2, giving +0.00001; '_' followed by '@' gives 1<<5 = 32, giving
	 * +0.00016. It returns ints in pairs: y from latToY, then x from lonToX.
	 */
	public static int[] decodePolyline(String encoded) {
		int returnQty = 0;		
		int v = 0;
		int shift = 0;
		int coordNum = 0;
		float[] output = new float[256];
		int index = 0;
		float lastLat = 0;
		float lastLon = 0;
		float prev;
		while(index < encoded.length()) {
			int value = encoded.charAt(index++)-63;
			// A character below 63 gives a negative value, which is wrapped by adding 256 before
			// the bits are masked.
			if (value < 0)
				value += 256;
			int flag = value & 32;
			value &= 31;
			v +=  value<<(shift*5);
			shift++;
			if (flag ==0) {
				// end of one encoded value, coordinates alternate lat/lon as deltas
				encoded = encoded.substring(index);
				index = 0;
				
				prev = coordNum%2 == 0 ? lastLat : lastLon;
				// Even v means positive v/2, odd v means negative (v+1)/2; v = 3 gives -0.00002.
				float delta = (v%2 == 0) ? (v/2)/100000.0f : -((v+1)/2/100000.0f);
				
				float current =  prev+delta;
				
				if (coordNum%2 == 0) {
					lastLat = current;
				} else {
					lastLon = current;
				}
				
				shift = 0;
				v = 0;								
				output[returnQty++] = current;	
				// The buffer grows by 256 floats whenever it fills, so routes of any length fit.
				if (returnQty >= output.length) {
					float[] newBuffer = new float[output.length+256];
					System.arraycopy(output, 0, newBuffer, 0, output.length);
					output = newBuffer;
					newBuffer = null;
				}
				coordNum++;
				if (Utils.debug)
					System.out.println(current+"");
			}
		}
		int toReturn[] = new int[returnQty];
		
		// Even positions hold latitudes and odd positions longitudes, and they become y and x in
		// the same places.
		for(int i=0;i<returnQty;i+=2) {
			toReturn[i] = MapCanvas.latToY(output[i]);
			toReturn[i+1] = MapCanvas.lonToX(output[i+1]);
		}
		
		return toReturn;
	}	
	public MapCanvas getMap() {
		return mapCanvas;
	}
	public int getId() {
		return userId;
	}
	/**
	 * A new id drops the cached map and mashup loaders so their URLs are rebuilt with it. The
	 * friends screen and the canvas get the id as well. mapCanvas must already exist.
	 */
	public void setUserId(int id) {
		if (userId !=id) {
			mapLoader = null;
			mashupLoader = null;
		}
		if (friendsScreen!=null) friendsScreen.setUserId(id);
		userId = id;
		mapCanvas.userId = id;
	}
	
	public void loaded(HttpLoader loader) {		
	}
	
	/**
	 * Uses fetchAlert, which exists once a find or directions request has been started.
	 */
	public void error(int code) {
		fetchAlert.setString("Error:"+code);
		display.setCurrent(Agent.doScreenChanged(fetchAlert));				
	}
	
	/**
	 * Reads and discards the stream up to and including the pattern.
	 */
	public void findPattern(InputStream is,String pattern) throws IOException {
		getStringTo(is,pattern,false);
	}
	
	/**
	 * Collects characters while they are digits, '.' or '-'. The first other character is consumed
	 * and lost, and end of stream (-1 cast to char) also stops the loop. Example: "-12.5,3"
	 * returns "-12.5" and consumes the ','.
	 */
	public String getFloat(InputStream is) throws IOException {
		StringBuffer buffer = new StringBuffer();
		char val;
		int read  = 32;
		while(((val = (char)is.read()) >= '0' && val <= '9') || val == '.' || val == '-') {
			buffer.append(val);
		}		
		return buffer.toString();
	}
	public String getStringTo(InputStream is,String pattern) throws IOException {
		return getStringTo(is,pattern,true);		
	}
	
	/**
	 * Reads until the pattern has just been seen and returns the text before it; without capture
	 * it returns "". Only the first 200 characters are kept, and end of stream throws an
	 * IOException.
	 */
	public String getStringTo(InputStream is,String pattern,boolean capture) throws IOException {
	    StringBuffer buffer = new StringBuffer();
	    int patternIndex = 0;
	    int code = 0;
	    char val;
	    while (true) {
	        code = is.read();
	        val = (char)code;
	  
	        if (code == -1)
	        	throw new IOException("End of file");
	        if (capture && buffer.length() < 200)
	        	buffer.append(val);
	        	
	        if (val == pattern.charAt(patternIndex)) {
	            patternIndex += 1;
	            if (patternIndex == pattern.length()) {
	            	if (capture) {
	            		// Drops the matched pattern from the end: reading "abc</x>" with pattern
	            		// "</x>" returns "abc".
	            		int start =  buffer.length()-pattern.length();
	                    buffer.delete(start,  buffer.length());
	                    return buffer.toString();	 
	            	} else {
	            		return "";
	            	}
	            }
	        } else {
	            // Any character that does not continue the match resets it to the start of the
	            // pattern.
	            patternIndex = 0;
	        }
	    }	    
	}	

	/**
	 * Parses the find or directions XML reply. Before parsing it clears the canvas track and sets
	 * a new "Search" track. Parsing ends at the end of the document, where the view zooms to the
	 * result bounds, or at the close of "page". It always returns false.
	 */
	public boolean inputStream(InputStream is,HttpConnection conn){			
		String error = null;
		int count = 0;
		
		try {
			KXmlParser parser = new KXmlParser();
			// Relaxed mode keeps the parse going through markup that is not strictly well formed.
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed",true);
			parser.setInput(is, "UTF-8");
			Place current = null;
			boolean searchOn = true;
			int event;
			boolean title = false;
			boolean location = false;
			boolean reference = false;
			boolean address = false;
			boolean phone = false;
			boolean direction = false;
			boolean segment = false;
			boolean error_ = false;
			String mapType = "";
			String mapData = "";
			PixelBuffer polylines= null;
			RouteSegment seg= null;
			mapCanvas.clearTrack();
			GpsTrack searchTrack = GpsTrack.createNamed(display,"Search");
			mapCanvas.setTrack(searchTrack,false);
			// location, direction, segment and the other flags record which elements the parser is
			// inside; they decide where each TEXT event is stored.
			while (searchOn) {
				event = parser.next();
	            switch (event) {
	            case XmlPullParser.END_DOCUMENT:
	                mapCanvas.zoomToBounds(80);
	                return false;
	            case XmlPullParser.START_TAG:
	                if (parser.getName().equals("item")) {
	                } else if (parser.getName().equals("location")) {
	                	location = true;	                	
	                } else if (parser.getName().equals("directions")) {
	                	// A directions reply clears the rows of any previous directions screen
	                	// before new segments arrive.
	                	direction = true;	
	                	if (directionsScreen!=null) {
	                		directionsScreen.deleteAll();
	                	}
	                	
	                } else if (parser.getName().equals("error")) {
	                	error_ = true;
	                } 	
	            	
	                if (direction) {	                	
	                	if (parser.getName().equals("source")) {	                			                				
	                		// Attributes are taken by position, latitude first and longitude
	                		// second, without checking their names.
	                		String latS = parser.getAttributeValue(0);
	                		String lonS = parser.getAttributeValue(1);
	                		current = new Place(Float.parseFloat(lonS), Float.parseFloat(latS));		
	                		current.name = "source";	                		
	                		current.color = 0xff00;
	                		mapCanvas.clearTrack();
	                		mapCanvas.mapPoints.addElement(current);
	                		// Moves onto the element's text so getText returns the description.
	                		parser.next();
	                		current.description = parser.getText();
	                	} else if (parser.getName().equals("destination")) {
	                		String latS = parser.getAttributeValue(0);
	                		String lonS = parser.getAttributeValue(1);
	                		current = new Place(Float.parseFloat(lonS), Float.parseFloat(latS));		                				                		
	                		current.name = "destination";	                		
	                		current.color = 0xff0000;
	                		mapCanvas.mapPoints.addElement(current);
	                		mapCanvas.targetPoint = current;
	                		parser.next();
	                		current.description = parser.getText();	               	                		
	                		parser.next();
	                	}	else if (parser.getName().equals("points")) {	                	
	                		// The text of "points" is the encoded polyline. It becomes the route
	                		// line on the canvas, and segment pointIndex values refer to its
	                		// vertices.
	                		parser.next();
	                		String code = parser.getText();
	                		parser.next();
	                		
	                		try {
	                			mapCanvas.segments = searchTrack.getTrackLines();
	                			polylines = new PixelBuffer(decodePolyline(code));
	                			mapCanvas.segments.addElement(polylines);
	                		} catch (Exception e) {
	                			System.out.println("ERROR while decode polylines....");
	                		}
	                	} else if (parser.getName().equals("levels")) {
	                		parser.next();
	                		String code = parser.getText();
	                		parser.next();
	                		
	                	} else if (parser.getName().equals("segments")) {
	                		// A "segments" element opens a new DirectionsForm, and each closing
	                		// "segment" adds one row to it.
	                		directionsScreen = new DirectionsForm(display,mapCanvas);
	                		display.setCurrent(Agent.doScreenChanged(directionsScreen));
	                	}	else if (parser.getName().equals("error")) {
	                		error_ = true;
	                	} else if (parser.getName().equals("segment")) {
	                		seg = new RouteSegment();
	                		seg.mode = 3;
	                		seg.color = 0xa09090;	                		
	                		mapCanvas.mapPoints.addElement(seg);	                		
	                		
	                		// count grows once per attribute, so a route whose segments carry
	                		// attributes is not reported as empty at the end.
	                		for (int i = 0;i<parser.getAttributeCount();i++) {
	                    		String name = parser.getAttributeName(i);
	                    		String value = parser.getAttributeValue(i);
	                    		if (name.equals("distance")) {
	                    			seg.distance = value;
	                    		} else if (name.equals("meters")) {
	                    			seg.meters = Integer.parseInt(value);
	                    		} else if (name.equals("pointIndex")) {
	                    			try {
		                    			seg.pointIndex= Integer.parseInt(value);
		                    			
		                    			// pixels holds y at 2i and x at 2i+1, as decodePolyline
		                    			// lays them out, so pointIndex 3 reads pixels[6] and
		                    			// pixels[7]. Any failure here is printed and the segment
		                    			// keeps its other fields.
		                    			seg.lon = mapCanvas.xToLon(polylines.pixels[seg.pointIndex*2+1]);
		                				seg.lat = mapCanvas.yToLat(polylines.pixels[seg.pointIndex*2]);		                				
		                				seg.project();
	                    			} catch (Exception e) {
	                    				e.printStackTrace();
	                    			}
	                    		} else if (name.equals("time")) {
	                    			seg.time = value;
	                    		} else if (name.equals("seconds")) {
	                    			seg.seconds = Integer.parseInt(value);
	                    		} else if (name.equals("time")) {
	                    			seg.time = value;
	                    		}
	                    		count++;
	                			seg.description = "";
	                			segment = true;
	                    	}
	                	} else if (parser.getName().equals("address")) {
	                		address = true;
	                	}
	                	
	                } else if (location) {
	                	// Starts a new result place at the point's coordinates; later title,
	                	// address and phone text is added to it.
	                	if (parser.getName().equals("point")) {
		                	String latS = parser.getAttributeValue(0);
		                	String lonS = parser.getAttributeValue(1);
		                	current = new Place(Float.parseFloat(lonS), Float.parseFloat(latS));		                				                	
	                	} else if (parser.getName().equals("title")) {
	                		// A title inside a reference element is not used as the place name.
	                		if (!reference)
	                			title = true;
	                	} else if (parser.getName().equals("reference")) {
	                		reference = true;
	                	} else if (parser.getName().equals("address")) {
	                		address = true;
	                	} else if (parser.getName().equals("phone")) {
	                		phone = true;
	                	}
	                }
	                break;
	            case XmlPullParser.END_TAG:
	            	if (parser.getName().equals("location")) {
	            		location = false;
	            		// A finished result becomes a waypoint of the search track, and its name
	            		// falls back to the address when no title text arrived.
	            		searchTrack.addWaypoint(current);
	                	if (current.name.equals("")) {
	                		current.name = current.address;	                		
	                	}	
	                	// The first result builds and shows the results list and adds a "Previous
	                	// Results" command to the find form.
	                	if (count ==0) {
							resultsList = new List("Results", Choice.IMPLICIT);																	
							resultsList.addCommand(backCommand);
							resultsList.setCommandListener(this);
							findForm.addCommand(new Command("Previous Results",Command.EXIT,3));
							display.setCurrent(Agent.doScreenChanged(resultsList));
							Utils.initGauge(fetchGauge);
						}
	                	resultsList.append(current.name, null);
	                	count++;
	                } else if (parser.getName().equals("page")) {
	                	searchOn = false;
	                } else if (parser.getName().equals("title")) {
	                	title = false;
	                } else if (parser.getName().equals("reference")) {
	                	reference = false;
	                } else if (parser.getName().equals("address")) {                		
	                	address = false;
	                } else if (parser.getName().equals("phone")) {                		
	                	phone = false;
	                } else if (parser.getName().equals("error")) {                		
	                	error_ = false;
	                } else if (parser.getName().equals("directions")) {
	                	direction = false;
	                	mapCanvas.zoomToBounds(80);
	                } else if (parser.getName().equals("segment")) {
	                	directionsScreen.addItem(seg);
	                	segment = false;
	                } else if (parser.getName().equals("segments")) {
	               	}
	                break;
	            case XmlPullParser.TEXT:
	                // Title text is appended to the name and address text is appended line by
	                // line, so split text events join up.
	                if (title && !reference) {
	                	current.name += parser.getText();
	                } 
	                if (address) {
	                	current.address += parser.getText()+"\n";
	                }
	                // phone, segment and error are checked as one chain, so a text event fills at
	                // most one of them.
	                if (phone) {
	                	current.phone= parser.getText();
	                } else if (segment) {	                	
	                	seg.description += parser.getText();
	                } else if (error_) {	        
	                	error = parser.getText();
	                	System.out.println("Error:"+error);
	                	Alert alert;
	                	display.setCurrent(alert = new Alert("Error...",error,null,AlertType.ERROR),Agent.doScreenChanged(mapCanvas.getCanvas()));				
	                	alert.setTimeout(Alert.FOREVER);
	                }
	                break;
	            }
	        }
		
	    } catch (Exception ex) {
		ex.printStackTrace();
			display.setCurrent(new Alert("Error...",ex.toString(),null,AlertType.ERROR),Agent.doScreenChanged(mapCanvas.getCanvas()));				
	    	
	    }
	
	    // Zero results show the server's error text if one was read, otherwise "No result
	    // found...".
	    if (count == 0) {	    
	    	String msg = "No result found...";
	    	if (error != null) msg = error;
	    	Alert alert;
	    	display.setCurrent(alert = new Alert("Fetching...",msg,null,AlertType.ERROR),Agent.doScreenChanged(mapCanvas.getCanvas()));				
	    	alert.setTimeout(Alert.FOREVER);	    	
	    } 	   
	    return false;
	}
	
	
	
	
	
	/**
	 * Each line read resets the waiting gauge; returning true presumably lets the loader continue.
	 */
	public boolean lineRead(HttpLoader loader,String data) {
		Utils.initGauge(fetchGauge);
		return true;
	}
	
	
	
	/**
	 * Removes brackets, spaces and dashes and keeps every other character: "(12) 34-56" gives
	 * "123456".
	 */
	public String getPhoneNum(String phoneNum) {
		StringBuffer buffer = new StringBuffer(); 
		char current;
		for (int i = 0;i<phoneNum.length();i++) {
			current = phoneNum.charAt(i);
			if (current != '(' && current!=')' && current!=' ' &&  current!='-' )
				buffer.append(current);
		}		
		return buffer.toString();		 
	}
	/**
	 * Builds a details form for the tapped place: description if not empty, address, image, phone
	 * with a Call command, and link. It always returns false.
	 */
	public boolean onLocationSelected(MapCanvas canvas,Place place) {
		if (place != null) {
			placeDetailsForm = new Form(place.name);
			if (place.description != null && !place.description.equals(""))
				placeDetailsForm.append(new StringItem("Desc:",place.description));
			placeDetailsForm.append(new StringItem("Adr:",place.address));
			if (place.imageName != null) {
				RemoteImageItem image = new RemoteImageItem(null,place.imageName);				
				placeDetailsForm.append(image);
			}
			if (place.phone != null) {
				try {
					String phone = getPhoneNum(place.phone).trim();
					int len = phone.length();
					// The field's maximum size is at least 20 characters, and longer numbers get
					// their own length.
					if (len < 20) len = 20;
					placeDetailsForm.append(new TextField("Tel:",phone,len,TextField.PHONENUMBER | TextField.UNEDITABLE));
				}catch (Exception e) {
					placeDetailsForm.append(new TextField("Tel:","",20,TextField.PHONENUMBER | TextField.UNEDITABLE));
				}
				placeDetailsForm.addCommand(callCommand);
			}
			
			if (place.iconName!=null) {
				placeDetailsForm.append(new StringItem("URL:",place.iconName,StringItem.HYPERLINK));				
			}

			placeDetailsForm.addCommand(backCommand);
			placeDetailsForm.addCommand(routeFromCommand);
			placeDetailsForm.addCommand(routeToCommand);
			placeDetailsForm.addCommand(addPlaceCommand);
			placeDetailsForm.setCommandListener(this);
			display.setCurrent(Agent.doScreenChanged(placeDetailsForm));
		}
		
		return false;
	}
	/**
	 * Steps viewMode by the given amount modulo 2; from view 0, +1 gives 1.
	 */
	private void switchView(int mode) {
		mapCanvas.onZoomChanged((mapCanvas.viewMode+mode)%2);		
	}
	/**
	 * Keys 4 and 6 switch the view and return without reaching the canvas. Key 0 runs locateMe and
	 * then falls through to the canvas. If handleKey turns track recording on, location is started
	 * so the track gets positions.
	 */
	public boolean mapKeyPressed(MapCanvas canvas,int keyCode) {
	    final int KEY_PREVIOUS_VIEW = Canvas.KEY_NUM4;
	    final int KEY_NEXT_VIEW= Canvas.KEY_NUM6;
	    final int KEY_LOCATE_ME= Canvas.KEY_NUM0;
			
			boolean before = canvas.trackRecording;
			if (keyCode == KEY_PREVIOUS_VIEW) {
				switchView(-1);
				return false;
			} else if (keyCode == KEY_NEXT_VIEW) {
				switchView(1);
				return false;
			} else if (keyCode == KEY_LOCATE_ME) {
				locateMe();
			}
			
			
			canvas.handleKey(keyCode);
			if (canvas.trackRecording && before != canvas.trackRecording) {
				startingLocation();
			}
			return false;
	}
	/**
	 * Wraps the reading in a LocationFix, with the valid flag, and passes it to the canvas.
	 */
	public void found(double longitude,double latitude,double elevation,double speed,double bearing,long time,boolean valid) {
		LocationFix fix = new LocationFix(longitude,latitude, elevation, speed, bearing, time);
		fix.valid = valid;
		mapCanvas.onLocationUpdate(fix);
	}
	/**
	 * Stores the state and text on the canvas and repaints it.
	 */
	public void statusInfo(int state,String info) {
		mapCanvas.locationStatus = state;
		mapCanvas.statusText = info;
		mapCanvas.repaint();
	}
	public void onMoveEnd(MapCanvas canvas) {
	}
	
	public void hasBeenRepaint(boolean hasPanel) {
	}
	
	public String cellIdUrl = null;
	 /**
	  * Reads the cell properties. The lookup URL is built only when a cell id exists, with the
	  * cell id and LAC converted from hex to decimal ("1A" becomes 26). getCellID then runs on a
	  * new thread so the network read stays off the key-handling thread.
	  */
	 public void locateMe() {	 
	        Agent.doCountMethod(0x9a7);
	        String cellID = System.getProperty("com.sonyericsson.net.cellid");
	    	String mcc = System.getProperty("com.sonyericsson.net.cmcc");
	    	String mnc = System.getProperty("com.sonyericsson.net.cmnc");
	    	String lac =System.getProperty("com.sonyericsson.net.lac");
	    	
	    	String  res = "This phone does not support CellID";	    	
	    	if (cellID!=null) {
	    		cellIdUrl = "http://www.opencellid.org/cell/get?cellid="+Integer.parseInt(cellID,16)+"&mcc="+mcc+"&mnc="+mnc+"&lac="+Integer.parseInt(lac,16)+"&fmt=txt";
	    		new Thread(new Runnable() {
	        		public void run() {
	    			try {	getCellID(); } catch(Throwable tbl) { Agent.doLogException(tbl, 0x45d); return; }
}
	        	}).start();
	    		
	    		
	    	}
		}
	/**
	 * Reads the whole reply. One starting with "err" only sets the status. Otherwise the first two
	 * comma fields are lat and lon, so "37.7,-122.4,..." gives lat 37.7 and lon -122.4. It reports
	 * a valid fix through found, sets the status, and then sends a second fix with accuracy 10000.
	 * An IOException is shown on the map; other errors reach the thread's catch.
	 */
	public void getCellID() {
    	try {
			System.out.println("starting:"+cellIdUrl);			
			HttpConnection conn = (HttpConnection)WrappedHttpConnection.open(cellIdUrl);
			InputStream is = conn.openInputStream();
			StringBuffer buffer = new StringBuffer();
			int code;
			while ((code = is.read())!=-1) {
				buffer.append((char)code);
			}
			System.out.println(buffer);
			is.close();
			conn.close();
			String reply = buffer.toString();
			if (reply.startsWith("err")) {
				statusInfo(0, "Cell not found");
			} else {		
				int index = reply.indexOf(',');
				int index2 = reply.indexOf(',', index+1);
				String latS = reply.substring(0, index);
				String lonS = reply.substring(index+1,index2);
					
				float lat = Float.parseFloat(latS);
				float lon = Float.parseFloat(lonS);
				
				found(lon,lat,0,Double.NaN,Double.NaN,System.currentTimeMillis(),true);
				statusInfo(LocationProvider.AVAILABLE,"Available");
				LocationFix fix = new LocationFix(lon,lat,0,Double.NaN,Double.NaN,System.currentTimeMillis());
				fix.accuracy = 10000;
				getMap().onLocationUpdate(fix);
			}
		
		} catch (IOException e) {
			e.printStackTrace();
			getMap().showInfo(e.toString());	
		}
    }	
}
