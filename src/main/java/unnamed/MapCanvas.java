/*
 * Draws a scrolling tile map on a canvas widget and handles its input, GPS positions, tracks and
 * waypoints. The view center is kept in level-17 pixel coordinates (centerX, centerY), and
 * zoomLevel is a shift that divides them down to screen pixels. paint lays tiles from CachedTile
 * over the visible area, scaling up a loaded ancestor tile while a tile is missing, then draws
 * track lines, the recent path, the GPS marker, the target arrow, waypoints, status text, the
 * scale bar and touch buttons. Keys, taps and drags come in through handleKey, onPair and
 * handlePointerDragged; keys can stage a pending zoom that the once-a-second run loop applies
 * after input stops. onLocationUpdate stores each position, records it to the current track and
 * may recenter, while MapListener objects in listeners can refuse keys and selections and are told
 * about repaints and idle views.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Runnable drives the once-a-second housekeeping loop started by initialize; startAnimation, step
 * and isReady form the panning animation that gotoXY hands to a TaskThread.
 */
public class MapCanvas extends Widget implements Runnable, MapController , Callback , CommandListener , Resettable {

	// Position and size of the map area on the screen
	public int originX = 0;
	public int originY = 0;	
	/**
	 * Placeholder sizes; initialize and every paint overwrite them with the widget's real width
	 * and height.
	 */
	public int canvasWidth = 100;
	public int canvasHeight = 100;

	public Image overlayImage = null;
	public String title = null;
	
	public static Float degreesFull = new Float(180); 
	public static Float unitScale = new Float(1); 

	/**
	 * Scratch rows for drawScaledPart, kept between calls and reallocated only when the part size
	 * or output size changes.
	 */
	public int[] rowBuffer = null;
	public int[] scaledRow = null;
	public int[] columnIndex = null;
	
	// Lines of the current track
	public Vector segments = null;

	// Recent positions, as y,x pairs ended by -1
	public int[] pathCoords = null;
	/**
	 * Index of the slot the next position is written to; it only advances when a valid position
	 * arrives more than 1000 ms after the last one counted, so quicker positions overwrite the
	 * same slot.
	 */
	public int pathLength = 0;

	/**
	 * Time of the last position that advanced pathLength; onLocationUpdate compares against it.
	 */
	public long lastFixTime = 0; 	

	/**
	 * Waypoint whose details are shown; changed only through setSelectedPoint so tracks are told
	 * when it changes.
	 */
	public Place selectedPoint = null;

	/**
	 * Whether the selected point's overlay is painted; set by the owning track's canSelectWaypoint
	 * and by listener approval when a point is opened.
	 */
	private boolean detailsVisible = true;

	/**
	 * Waypoints of the current track, used by selectNext and zoomToBounds; setTrack makes it the
	 * same Vector as the track's waypoints.
	 */
	public Vector mapPoints = new Vector();

	/**
	 * Extra places searched and painted by findNearestPoint alongside the waypoints of every
	 * overlay track.
	 */
	public Vector extraPoints = new Vector();

	// Center, in pixel coordinates of zoom level 17
	public int centerX = 8388608;
	public int centerY = 8388608;

	/**
	 * Tile edge in pixels requested from CachedTile; static, so shared by every instance and
	 * switched by setHighQuality between defaultTileSize and 256.
	 */
	public static int defaultTileSize = 128;
	public static int tileSize = 128;

	// Shift from level 17 coordinates to screen pixels; 0 is the most detailed
	private int zoomLevel =1;

	private Font smallFont;

    public boolean showCoordinates = false;
	public boolean showCrosshair = true;
	public boolean showScaleBar = true;
	public boolean useUSMetrics = false;

	/**
	 * Provider whose tiles drawTile requests; paint swaps it for overlaySource during the overlay
	 * pass and restores it afterwards.
	 */
	private TextProvider currentSource;
	/**
	 * Stays empty until setZoom first changes the level.
	 */
	private String zoomLabel = "";
	private final double metersPerMile = 1609.347;
	/**
	 * Centered message box text; run clears it about ten seconds after showInfo.
	 */
	private String infoMessage = null;
	public LocationFix lastFix = null;
	/**
	 * When set, drawFix moves and paints this place at the GPS position instead of drawing the
	 * built-in marker.
	 */
	public Place headingMarker = null;

	public boolean gpsEnabled;

	/**
	 * Target zoom in getZoom numbering (17 most detailed), staged by the zoom keys and applied by
	 * run or applyZoomCenter.
	 */
	private int pendingZoom =16;

	/**
	 * While true, paint draws the frame of the pending zoom and the arrow keys move that frame
	 * instead of the map.
	 */
	private boolean zoomPending = false;

	/**
	 * Screen-relative center of the pending zoom frame, starting at the canvas middle.
	 */
	private int zoomCenterX;
	private int zoomCenterY;
	/**
	 * Lets drawTile fall back to a scaled part of a loaded ancestor tile while the requested tile
	 * has no image.
	 */
	public boolean useParentTiles = true;

	/**
	 * Set by handleKey; run applies pendingZoom once more than a second has passed, then resets it
	 * to 0 so it fires once.
	 */
	private long lastInputTime = 0;

	/**
	 * Time showInfo set the message; 0 means no message timer is running.
	 */
	private long infoTime = 0;

	/**
	 * Destination used by drawDirection, computeDistance and getBearingToTarget; selectNext sets
	 * it to the newly selected point.
	 */
	public Place targetPoint = null;

	/**
	 * When true, each GPS position recenters the map; arrow keys, and selectNext with GPS on, turn
	 * it off.
	 */
	public boolean autoCenter = true;
	public boolean trackRecording = false;

	public boolean trackPaused = false;
	private static Font boldFont = null;
	public static Font labelFont = null;

	private static Font markerFont = null;

	/**
	 * Line height of the current font, refreshed at the start of each paint and used to lay out
	 * every text row.
	 */
	private static int fontHeight;

	private boolean fullScreen = true;

	/**
	 * GpsTrack objects whose lines and waypoints are drawn and searched; setTrack leaves exactly
	 * one track here.
	 */
	private Vector overlays = new Vector();

	public static int pendingCount = 0;

	public GpsTrack currentTrack=null;

	public String trackLabel = null;

	public boolean showTrackInfo = true;

	public boolean showPath = true;

	/**
	 * Appended to the tile URL suffix as the extra parameter when cell data is found.
	 */
	public int userId = -1;
	private TextProvider overlaySource = null;
	/**
	 * Set by selectNext and cleared by handleKey; while set, paint keeps showing selectedPoint
	 * instead of reselecting the point nearest the center.
	 */
	private boolean dragging = false;

	public boolean initialized = false;
	/**
	 * Loop flag for run; stop clears it and the loop ends at its next wake-up.
	 */
	public boolean running = true;

	public TaskThread panThread = null;

	/**
	 * Position in mapPoints of the point chosen by selectNext; -1 when none.
	 */
	public int selectedIndex = -1;
	private static Image loadingImage = null;
	private static Image loadingIndicator = null;
	/**
	 * Recomputed from the label font in drawButtons; getButtonAt uses it as the height of the tap
	 * band.
	 */
	public static int buttonHeight = 20;
	public static int buttonAreaX = 30;

	public int dragStartX = 0;
	public int dragStartY = 0;
	/**
	 * Left x and width of each of the five buttons, written by drawButton under the button's code.
	 */
	public int[][] buttonBounds = new int[5][2];
	/**
	 * Snapshot of the view from the previous updateIdle call; the -1 start makes the first call
	 * count as movement.
	 */
	public int lastCenterX = -1;
	public int lastCenterY = -1;
	public int lastZoom = 0;
	/**
	 * Time the view last moved; 0 after an idle notification so it is not repeated until the view
	 * moves again.
	 */
	public long idleSince = 0;

	public Vector listeners = new Vector();

	public List mapTypeList = null;

	private Displayable previousScreen;

	public static Vector mapSources = new Vector();

	/**
	 * Character sets given as quadDigits to two of the built-in tile sources.
	 */
	private static char[] googleSatKeys = new char[] { 'q', 'r', 't', 's' };

	private static char[] microsoftQuadDigits = new char[] { '0', '1', '2', '3' };

	public int animStartX;
	public int animStartY;
	public int animTargetX;
	public int animTargetY;
	/**
	 * Number of frames in a pan; isReady ends the pan when animStep reaches it.
	 */
	private int animSteps = 10;
	public int stepX;
	public int stepY;
	/**
	 * True when no pan is running; gotoXY starts a new animation only then.
	 */
	private boolean panIdle = true;
	public int animStep=0;

	/**
	 * Hooks this map into the shared MapCanvas2 instance (game, full-screen mode, menu reset)
	 * before initialize reads the widget size.
	 */
	public MapCanvas() {
		super();
		
		MapCanvas2 instance = MapCanvas2.instance;
		instance.setGame(this);
		instance.setFullScreenMode(fullScreen);
		instance.resetMenu();
		initialize();
	}
	
    public void addMenuCommand(Command cmd) {
        getCanvas().addCommand(cmd);
    }
 
    public void removeMenuCommand(Command cmd) {
        getCanvas().removeCommand(cmd);
    }
  
    public void setMenuListener(CommandListener listener) {
        getCanvas().setCommandListener(listener);
    }   
    
	/**
	 * Runs its body once per instance; the initialized flag makes later calls do nothing. Sources
	 * must be registered before element 0 is taken as currentSource, and the tile listener is set
	 * before the loader starts so each loaded tile reaches accept and triggers a repaint.
	 */
	public void initialize() {
		if(!initialized){
			canvasWidth = getWidth();
			canvasHeight = getHeight();

			// Starting center in level-17 coordinates; it replaces the field defaults.
			centerX = 16994944;
			centerY = 11543168;
			
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);

			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
			markerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_LARGE);

			// Default icon box for places: half the canvas width by a third of its height.
			Place.defaultIconWidth = canvasWidth / 2;
			Place.defaultIconHeight = canvasHeight / 3;

			registerDefaultSources();
			currentSource = (TextProvider) mapSources.elementAt(0);

			CachedTile.setListener(this);
			
			CachedTile.startLoader(); 

			// Starts the housekeeping loop in run; it keeps going until stop clears running.
			new Thread(this).start();
			initialized = true;
			
			showInfo("Use 1 and 3 to zoom/unzoom");
		} 
	}

	public int getCenterX() {
		return centerX;
	}

	public int getCenterY() {
		return centerY;
	}

	/**
	 * Maps a level-17 x to a screen x; e.g. with zoomLevel 1 a point 200 units right of centerX
	 * lands 100 pixels right of the canvas middle. The division truncates toward zero.
	 */
	public int toScreenX(int x) {
		return originX + canvasWidth / 2 + (x - centerX) / (1 << zoomLevel);

	}

	public int toScreenY(int y) {
		return originY + canvasHeight / 2 + (y - centerY) / (1 << zoomLevel);
	}
	
	/**
	 * zoomLevel 0 reports 17 and zoomLevel 17 reports 0.
	 */
	public int getZoom() {
		return 17 - zoomLevel;
	}


    public int getTileQueueSize() {
    	return CachedTile.bufferSize;
    } 
	
	/**
	 * Set the zoom of the map
	 * 
	 * @param z
	 *            the new zoom, 17 being the most detailed
	 */
	public void setZoom(int z) {
		int nz = 17 - z;
		if (nz < 0)
			nz = 0;
		if (nz > 17)
			nz = 17;
		if (nz != zoomLevel) {
			zoomLevel = nz;
			zoomLabel = "Zoom:" + (17 - zoomLevel);

           CachedTile.cleanBuffer();
			pendingZoom = 17 - zoomLevel;
		}
		zoomPending = false;
	}

	public void onZoomChanged(int newzoom) {
	}

	public void setTileSize(int ts) {
		MapCanvas.defaultTileSize = ts;
		setHighQuality(true);
	}
	
	/**
	 * The flag goes to CachedTile.proxyMode; true uses defaultTileSize with direct fetching, false
	 * uses 256-pixel tiles. The buffer is then resized because the number of visible tiles depends
	 * on tileSize.
	 */
	public void setHighQuality(boolean q) {
		CachedTile.proxyMode = q;
		if (q) {

			tileSize = defaultTileSize;
			CachedTile.directFetch = true;
			
			
		} else {
			tileSize = 256;
			CachedTile.directFetch = false;
		}

		allocateTileBuffer(CachedTile.bufferSize);
	}

	public boolean isHighQuality() {
		return CachedTile.proxyMode;
	}
	
	/**
	 * Makes the tile buffer at least twice the visible tile count plus a border. With a 240x320
	 * canvas and 128-pixel tiles, nbv is (1+2)*(2+2)*2 = 24, so a request for 10 becomes 24. With
	 * RMS storage on, only nbv tiles are marked as visible count; otherwise the whole buffer is.
	 */
	public void allocateTileBuffer(int bl) {		
		// At least twice the visible tiles, parent levels may be needed too
		int nbv=(canvasWidth/tileSize+2)*(canvasHeight/tileSize+2)*2;
		if(Utils.debug)
			System.out.println("Set buffer size:"+bl+" Nb Vis:" + nbv);
		if(nbv>bl)
			bl=nbv;
		CachedTile.setBufferSize(bl);
		if(!CachedTile.rmsEnabled)
			CachedTile.setVisibleCount(bl);
		else
			CachedTile.setVisibleCount(nbv);
	}


	public void setOverlaySource(TextProvider doq) {
		overlaySource = doq;
	}
	
	public TextProvider getOverlaySource() {
		return overlaySource;
	}

	/**
	 * Background task, checked each second: hides the info message, applies a
	 * pending zoom and watches for the end of moves
	 */
	public void run() {
		try{
		running = true;
		while (running) {
			try {
				// Sleeps before each check, so a message lasts between 10 and 11 seconds and a
				// pending zoom is applied 1 to 2 seconds after the last key.
				Thread.sleep(1000);
				if (infoTime != 0)
				{
					if (System.currentTimeMillis() - infoTime > 10000) {
						infoTime = 0;
						infoMessage = null;
						repaint();
					}
				}
				if (lastInputTime != 0) {
					long interval=System.currentTimeMillis() - lastInputTime; 
					if ( interval
							> 1000) {
						lastInputTime = 0;
						// setZoom also clears zoomPending, so the preview frame goes away when the
						// staged zoom is applied.
						if (pendingZoom != getZoom()) {
							setZoom(pendingZoom);
							
						}
						repaint();
					}
				}
				updateIdle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		}catch (Throwable t) {
			Agent.doLogException(t, 444L);
		}
	}

	/**
	 * Stops the tile loader and lets run end at its next wake-up.
	 */
	public void stop() {
		CachedTile.stopLoader();
		running = false;
	}

	/**
	 * clear track
	 */
	public void clearTrack() {
		// A new Vector is assigned rather than emptying the old one, because mapPoints may be the
		// same Vector as a track's waypoints. overlays is not touched here.
		mapPoints = new Vector();
		segments = null;
		pathCoords = null;

		targetPoint = null;
		selectedPoint = null;
		selectedIndex = -1;
		trackLabel = null;
	}

	/**
	 * Paints the waypoints when a Graphics is given and finds the one nearest
	 * to the given position, or returns the selected point if returnSelected is set
	 */
	public Place findNearestPoint(Graphics g, int tileX, int tileY, int zoom,
			int candidateDist, boolean returnSelected) {
		Place current = null;
		Enumeration tracks = overlays.elements();
		while (tracks.hasMoreElements()) {
			GpsTrack track = (GpsTrack) tracks.nextElement();
			Enumeration e = track.getWaypoints().elements();
			Place sel = null;
			while (e.hasMoreElements()) {
				sel = (Place) e.nextElement();
					// Places get this map as listener lazily, the first time they are searched or
					// painted.
					if(sel.listener==null)
						sel.setListener(this);
					if(g!=null)
					sel.paint(g, this);
					if (!returnSelected) {
						// candidateDist shrinks as closer places are found, so the result is the
						// closest place strictly under the starting distance; on a tie the first
						// one found is kept.
						int cd = sel.pixelDistanceTo(tileX, tileY, zoom);
						if (cd < candidateDist) {
							candidateDist = cd;
							current = sel;
						}
					}
			}
		}
		// Also search in the extra points
		Enumeration e = extraPoints.elements();
		Place sel = null;
		while (e.hasMoreElements()) {
			sel = (Place) e.nextElement();
				if(sel.listener==null)
					sel.setListener(this);
				if(g!=null)
				sel.paint(g, this);
				if (!returnSelected) {
					int cd = sel.pixelDistanceTo(tileX, tileY, zoom);
					if (cd < candidateDist) {
						candidateDist = cd;
						current = sel;
					}
			}
		}
		// Places are still painted in this mode, but the search is skipped and the current
		// selection is returned.
		if (returnSelected)
			current = selectedPoint;
		return current;
	}

	public void paint(Graphics g) {

		originX = getX();
		originY = getY();
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		// The caller's clip is saved here and restored as the last step of paint, since tiles and
		// text are clipped to the map area.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		g.setClip(originX, originY, canvasWidth, canvasHeight);
		g.setColor(0x808080);
		g.fillRect(originX, originY, canvasWidth, canvasHeight);
		fontHeight = g.getFont().getHeight();
		// Top of the bottom panel: two text lines plus 10 pixels above the canvas bottom.
		int bottomPanelY = canvasHeight - fontHeight - fontHeight - 10;

		int z = 1 << zoomLevel;

		// Top-left of the view in pixels of the current level; e.g. centerX 16994944 at zoomLevel
		// 1 gives 8497472, minus 120 for a 240-pixel canvas.
		int px = centerX / z - canvasWidth / 2;
		int py = centerY / z - canvasHeight / 2;

		// First tile row starts above the view by the view's offset into its tile; e.g. py 1000
		// with 128-pixel tiles gives 1000 % 128 = 104, so ty is originY - 104. drawTile aligns psy
		// down to the tile boundary itself.
		int ty = originY - py % tileSize;

		int psy=py;
		do {
			int tx = originX - px % tileSize;

			int ppx = px;
			do {
				// The base layer is skipped only when an overlay source exists and reports itself
				// invalid.
				if(overlaySource==null || overlaySource.isValid())
					drawTile(g, tx, ty,
						ppx,psy,
						zoomLevel, false);
				
				// Pass through overlay layers
				if (overlaySource != null) {
					// drawTile reads currentSource, so it is swapped for the overlay pass and put
					// back right after, together with CachedTile.defaultProvider.
					CachedTile.defaultProvider = overlaySource;
					TextProvider cs = currentSource;
					currentSource = overlaySource;
					
					drawTile(g, tx, ty,
							ppx,psy,
							zoomLevel, true);
					CachedTile.defaultProvider=null;
					currentSource = cs;
				}
				tx += tileSize;
				ppx += tileSize;
			} while (tx < canvasWidth);
			ty += tileSize;
			psy += tileSize;
		} while (ty < canvasHeight);

		// Draw center
		int mk = 20;
		if (showCrosshair) {
			g.setColor(0xFF0000);
			g
					.drawRect(originX + canvasWidth / 2 - mk / 2, originY
							+ canvasHeight / 2 - mk / 2, mk, mk);
			
		}

		if (lastFix != null) {
			drawFix(g, lastFix, centerX, centerY, canvasWidth, canvasHeight, zoomLevel);
		}

		g.setFont(MapCanvas.labelFont);

		// Shows how many tiles are still waiting, or that the network is off, in the top-left
		// corner.
		if (!CachedTile.blocked) {
			int waiting = CachedTile.countWaiting();
			if (waiting > 0)
				drawShadowText(g, " To load:" + waiting, 10 + originX, 1 + originY);
		} else
			drawShadowText(g, "Network disabled", 10 + originX, 1 + originY);
		
		drawShadowText(g, zoomLabel, 10 + originX, 1 + originY+2 + fontHeight);
		
		int ih=originY + 1 + fontHeight + 2 +(fontHeight+1);
		
		if(showCoordinates){
		drawShadowText(g, "Lon:"+formatCoordinate(true,getCenterLon(),true), originX,ih);
		ih+=fontHeight + 1;
		drawShadowText(g, "Lat:"+formatCoordinate(false,getCenterLat(),true), originX,ih);
		ih+=(fontHeight + 1);
		}
		// Track lines go through the same px, py and z as the tiles so they line up with the map.
		Enumeration vit = overlays.elements();
		while (vit.hasMoreElements()) {
			
			GpsTrack gt = (GpsTrack) vit.nextElement();
			
			Vector trackPaths = gt.getTrackLines();
			
			for (int i = 0; trackPaths != null && i < trackPaths.size(); i++) {
				PixelBuffer pb = (PixelBuffer) trackPaths.elementAt(i);
				int[] pixels = pb.pixels;
				if (pixels != null)
					drawPath(g, pixels, px, py, z, pb.color);
			}
		}
		// Draw trace
		if (pathCoords != null) {
			drawPath(g, pathCoords, px, py, z, 0xFF00);
		}
		// Draw direction...
		if (showPath) {
			// drawDirection does nothing without a targetPoint.
			drawDirection(g);
		}

		int py2 = bottomPanelY+ originY;
		int yShift = 0;
		 
		Place stp = null;
		if (dragging) {
			if (detailsVisible) {
				stp = findNearestPoint(g, centerX, centerY + yShift, zoomLevel,
						mk, true);
				if (stp != null) {
					stp.paint(g, this);
					stp.paintOverlay(g, this);
				}
			}
		} else {
			// On pointer devices returnSelected is true, so the selection made by a tap is kept
			// instead of being replaced by the point under the center.
			stp = findNearestPoint(g, centerX, centerY + yShift, zoomLevel, mk,
					hasPointerEvents());
			if (stp != null) {
				setSelectedPoint(stp);
				if (detailsVisible) {
					stp.paint(g, this);
					stp.paintOverlay(g, this);
				}
			} else {
				setSelectedPoint((Place)null);

			}
		}
		g.setFont(MapCanvas.labelFont);
		paintOverlay(g, py2);
		paintStatusBar(g, py2);
		int maxWidth = 10;

		// Name of the map source
		int ws = maxWidth;
		
		String sourceName = currentSource.getText();

		int txo =g.getFont().stringWidth(sourceName);
		if (txo > ws)
			ws = txo;

		g.setColor(0xA0A0A0);
		drawShadowText(g, sourceName, 1, bottomPanelY);

		// Draw the scale
		int mh = bottomPanelY - fontHeight;

		if (showScaleBar) {
			// The bar length is rounded to a 1, 2 or 5 step. For wm 3700, rc grows to 1000
			// (3700/1000 = 3), stays 1000, the bar is 1000*240/3700 = 64 pixels and reads "1 km".
			// For wm 700, rc reaches 100, bl is 7 so rc becomes 200 ("200 m", 68 pixels); for wm
			// 150, bl is 1 so rc becomes 50 ("50 m", 80 pixels).
			int wm = metersForPixels(canvasWidth);

			// Round the bar length to 1, 2 or 5 times a power of ten
			int rc = 1;
			while (wm / rc > 10) {
				rc *= 10;
			}
			int bl = wm / rc;
			if (bl > 4) {
				rc *= 2;
			} else if (bl == 1) {
				rc /= 2;
			}
			String unit = "";
			// length of the bar in pixels
			int ln = (rc * canvasWidth) / wm;
			if (rc < 1000) {
				unit = " m";
			} else {
				unit = " km";
				rc /= 1000;
			}
			g.setColor(0xFFFFFF);
			g.fillRect(0, mh + fontHeight - 4, ln + 2, 5);
			// Draw the red line
			g.setColor(0xFF0000);
			g.fillRect(1, mh + fontHeight - 3, ln, 3);

			drawShadowText(g, (rc) + unit, 1, mh - 4);
			mh -= fontHeight;
		}

		if (trackLabel != null) {
			drawShadowText(g, trackLabel, 1, mh);

			mh -= fontHeight;
		}

		// factor is 2 raised to the number of levels between the current and the pending zoom, in
		// either direction, and the frame is the canvas divided by it, drawn twice offset by a
		// pixel for contrast.
		if (zoomPending) {
			// Frame of the area shown after the pending zoom
			int factor = 1;
			if (zoomLevel > 17-pendingZoom) {
				factor = 1 << (zoomLevel - (17-pendingZoom));
			}

			else {
				factor = 1 << (-zoomLevel + (17-pendingZoom));
			}

			g.setColor(0);
			int wd = (canvasWidth / factor);
			int dt = (canvasHeight / factor);
			g.drawRect(originX + zoomCenterX - 1 - wd / 2,
					originY + zoomCenterY - 1 - dt / 2, wd, dt);
			g.setColor(0xFFFFF);
			g.drawRect(originX + zoomCenterX - wd / 2,
					originY + zoomCenterY - dt / 2, wd, dt);
		}
		
		if (infoMessage != null) {
			drawLabelBox(g, infoMessage, 10, canvasHeight - 50, 0, 0xFFFFFF);

		}
		if (Utils.debug) {
			drawShadowText(g,"Mem:"+Runtime.getRuntime().freeMemory(), 0, 90);
		}

		g.setFont(MapCanvas.labelFont);
		if (hasPointerEvents()) {
			drawButtons(g);
		}

		// Loaded data in Kb, or in Mb with two decimals above 900 Kb; e.g. 1536 Kb gives 1536/1024
		// = 1 and (153600/1024) % 100 = 50, shown as "1.50 Mb".
		if (showTrackInfo) {

			// Amount of loaded data
			String tr = null;
			int bt = CachedTile.bytesLoaded / 1024;
			if (bt > 900) {
				tr = "" + (bt / 1024) + "." + ((bt * 100) / 1024) % 100 + " Mb";
			} else
				tr = Integer.toString(bt) + " Kb";

			drawShadowText(g, tr, originX + 10, ih);
			
			ih+=fontHeight + 1;
		}
		g.setClip(clipX, clipY, clipW, clipH);

	}
	
	/**
	 * Does nothing here; paint calls it with the bottom panel y just before the status bar.
	 */
	public void paintOverlay(Graphics g,int y)
	{
		
	}

	/**
	 * Draw the status bar, giving the state of the GPS and of the track recording
	 * @param graphics
	 * @param y
	 */
	public void paintStatusBar(Graphics graphics, int y) {
		// Words are placed right to left from 10 pixels inside the right edge: "GPS", then
		// "TRACK/" when auto-centering. The pending sample count is drawn at x 10 and the play or
		// pause icon ends just before x 40.
		int yp = y - fontHeight;
		int xi = this.originX + getWidth() - 10;
		if (gpsEnabled) {
			
			int txl = graphics.getFont().stringWidth("GPS");
			xi -= txl;
			drawShadowText(graphics, "GPS", xi, yp);
			if(autoCenter)
			{
				txl = graphics.getFont().stringWidth("TRACK/");
				xi -= txl;
				drawShadowText(graphics, "TRACK/", xi, yp);
				xi -= 4;
			}
			if (trackRecording) {
				graphics.setColor(0xFF0000);
				String ln = null;
				ln = Integer
				.toString(GpsTrack.pendingSamples);
			xi=10;
			drawText(graphics, ln, xi, yp);
				xi+=30;
				if (!trackPaused) {
					// play icon
					graphics.fillTriangle(xi-fontHeight-4, yp, xi-fontHeight-4,
							yp + fontHeight, xi - 4, yp
									+ fontHeight / 2);

					graphics.drawLine(xi-fontHeight-4, yp, xi-fontHeight-4, yp
							+ fontHeight);
					graphics.drawLine(xi-fontHeight-4, yp
							+ fontHeight, xi - 4, yp + fontHeight / 2);
					graphics.drawLine(xi-fontHeight-4, yp, xi - 4, yp
							+ fontHeight / 2);

				} else {
					// pause icon
					graphics.fillRoundRect(xi-fontHeight-4, yp, fontHeight, fontHeight, 5, 5);
					graphics.setColor(0);
					graphics.drawRoundRect(xi-fontHeight-4, yp, fontHeight, fontHeight, 5, 5);
				}
			}
		}
		y = yp + fontHeight;
	}

	/**
	 * Ground distance in meters covered by a number of screen pixels, at the
	 * latitude of the center
	 */
	public int metersForPixels(int px) {
		return (int) (1.194302913224441 * Math
				.cos(Math.toRadians(yToLat(centerY + zoomLevel
						* (canvasHeight / 2)))) * ((1 << zoomLevel) * px));
	}

	/**
	 * 
	 * @param dx
	 *            The x dimension
	 * @param dy
	 *            The y dimension
	 * @return an approximative distance, scaled by 256
	 */
	public int approxDistance(int dx, int dy) {
		// Takes the smaller of max(dx,dy)*256 and (dx+dy)*179, then multiplies by (256 +
		// 65536/666)/512 = 354/512 in integer math. For dx 3, dy 4: 1024 against 1253, so
		// 1024*354/512 = 708.
		final long a1 = 0, a2 = 179;
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;

		long rs = (dx > dy ? dx : dy) << 8;
		long rs2 = (dx + dy) * a2;
		rs = (rs < rs2 ? rs : rs2);

		rs = rs * (256 + (65536 / (1024 - a2 * 2))) / 512;
		return (int) rs;
	}

	/**
	 * path holds y,x pairs in level-17 units, ended by -1 or the array end; each pair of
	 * neighbouring points becomes a filled quad of two triangles.
	 */
	public void drawPath(Graphics g, int[] path, int px, int py, int z, int c) {
		int oldx = 0;
		int oldy = 0;
		g.setColor(c);

		// Each segment is drawn as a thick line made of two triangles
		for (int j = 0; j < path.length && path[j]!=-1; j += 2) {
			int vx = path[j + 1] / z - px;
			int vy = path[j] / z - py;
			if (j > 0) {
				int dsi = approxDistance(oldx - vx, oldy - vy);
				// A zero length is replaced by 256 so the offset division below never divides by
				// zero.
				if (dsi == 0)
					dsi = 256;
				int thickness = 512;
				// Halving both dsi and thickness keeps their ratio, and so the line width, while
				// bringing dsi down to 65536.
				while (dsi > 65536) {
					if (thickness > 1) {
						dsi >>= 1;
						thickness >>= 1;
					} else {
						break;
					}
				}
				// Offset perpendicular to the segment
				final int offX = (vy - oldy) * thickness / dsi;
				final int offY = -(vx - oldx) * thickness / dsi;
				g.fillTriangle(oldx - offX, oldy - offY, vx - offX, vy - offY, vx + offX, vy + offY);
				g.fillTriangle(oldx - offX, oldy - offY, oldx + offX, oldy + offY, vx + offX, vy + offY);
			}

			oldx = vx;
			oldy = vy;
		}

	}

	/**
	 * The x argument is not used; the box is centered on the widget width at height y.
	 */
	public void drawLabelBox(Graphics graphics, String msg, int x,
			int y, int borderColor, int fillColor) {
		int textWidth = graphics.getFont().stringWidth(msg);
		int textHeight = graphics.getFont().getHeight();
		int startx = (getWidth() - textWidth) / 2;
		graphics.setColor(fillColor);
		graphics.fillRoundRect(startx - 2, y - 2, textWidth + 4, textHeight + 4, 5, 5);
		graphics.setColor(borderColor);
		graphics.drawRoundRect(startx - 2, y - 2, textWidth + 4, textHeight + 4, 5, 5);
		drawText(graphics, msg, startx, y);
	}

	/**
	 * Draws the square part (srcX, srcY, partSize) of an image scaled to size pixels
	 * at (px, py), row by row
	 */
	public void drawScaledPart(Graphics g, Image toDraw, int px, int py,
			int srcX, int srcY, int partSize, int size) {
		if(Utils.debug)
			System.out.println("size:"+srcX+" "+srcY+" "+partSize);

		// Images one pixel wide are skipped.
		if(toDraw.getWidth()==1)
			return;
		
			if (rowBuffer == null || rowBuffer.length != partSize) 
				 rowBuffer = new int[partSize];
			if (scaledRow == null|| scaledRow.length != size)
				scaledRow=new int[size];
			if (columnIndex == null|| columnIndex.length != size)
				columnIndex = new int[size];
			
			// Source column of each destination column
			for (int lx = 0; lx < size; lx++) {
				// Nearest-neighbour scale. With partSize 64 and size 128, each source column is used
				// for two destination columns.
				columnIndex[lx] = (lx * partSize / size) % partSize;
			}

			int lastSourceRow=-1;
			for (int row = 0; row < size; row++) {
				// Rows falling outside the canvas height are neither read nor drawn.
				if (py + row >= 0 && py + row < canvasHeight) {
					int sourceRow = srcY + row * partSize / size;
					// Read and scale a source row only when it changes
					if (lastSourceRow != sourceRow) {
						// A source row is read and scaled only when it differs from the previous
						// one. With partSize 64 and size 128, each row is read once and drawn twice.
						toDraw.getRGB(rowBuffer, 0, partSize, srcX, sourceRow, partSize,1);
						lastSourceRow=sourceRow;
						for (int col = 0; col < size; col++) {
							scaledRow[col] = rowBuffer[columnIndex[col]];
						}
					}
					try{
					// When the tile starts left of the screen, the row is drawn from offset -px
					// with a reduced width so it begins at x 0.
					if(px<0)
					{
						drawPixels(g, scaledRow, -px, size, 0, py + row,
								size + px, 1, false);
					}else
						drawPixels(g, scaledRow, 0, size, px, py + row,
								size, 1, false);
					}catch (Exception e) {
					}
				}
			}
	}

	/**
	 * The two images load once and are shared; if the resources are missing, blank 64 and 32 pixel
	 * images are kept so later calls do not retry. The pattern is tiled size/width times per side,
	 * e.g. 128/64 gives a 2x2 grid, and busy adds the centered indicator.
	 */
	private void drawLoading(Graphics g, int x, int y, int size, boolean busy) {
		if (loadingImage == null) {
			try {
				loadingImage = Image.createImage("/loading.png");
				loadingIndicator = Image.createImage("/loading_indic.png");
			} catch (IOException e) {
				loadingImage = Image.createImage(64, 64);
				loadingIndicator = Image.createImage(32, 32);
				e.printStackTrace();
			}
		}
		int width = loadingImage.getWidth();
		int count = size / width;
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < count; j++) {
				g.drawImage(loadingImage, x + i * width, y + j * width, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (busy) {
			g.drawImage(loadingIndicator, x + (size - loadingIndicator.getWidth()) / 2,
					y + (size - loadingIndicator.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * mapX and mapY are aligned down to tile boundaries; e.g. 1000 with 128-pixel tiles gives 896.
	 * Ancestor tiles are searched through findTile, while the requested tile comes from
	 * getOrCreateTile.
	 */
	private void drawTile(Graphics g, int x, int y, int mapX, int mapY, int level, boolean overlay) {
		int tileX = mapX - mapX % MapCanvas.tileSize;
		int tileY = mapY - mapY % MapCanvas.tileSize;
		CachedTile tile = CachedTile.getOrCreateTile(tileX, tileY, level, currentSource, MapCanvas.tileSize);
		CachedTile requested = tile;
		int offX = 0;
		int offY = 0;
		int partSize = MapCanvas.tileSize;
		int parentLevel = level;
		int parentX = tileX;
		int parentY = tileY;
		if (useParentTiles) {
			// While the tile is missing, look for a loaded ancestor and scale up its matching part
			for (; (tile == null || tile.image == null) && parentLevel < 17 && partSize > 1; partSize = (short) (partSize / 2)) {
				parentLevel++;
				int halfX = parentX / 2;
				int halfY = parentY / 2;
				offX = offX / 2 + halfX % MapCanvas.tileSize;
				offY = offY / 2 + halfY % MapCanvas.tileSize;
				parentX = halfX / MapCanvas.tileSize * MapCanvas.tileSize;
				parentY = halfY / MapCanvas.tileSize * MapCanvas.tileSize;
				CachedTile parent = CachedTile.findTile(parentX, parentY, parentLevel, currentSource, MapCanvas.tileSize, false);
				if (parent != null) {
					tile = parent;
				}
			}
			// A scaled ancestor is drawn only when the requested tile itself has no image; the
			// ancestor's state is then set to 1.
			if (requested.image == null && tile != null && tile.image != null) {
				drawScaledPart(g, tile.image, x, y, offX, offY, partSize, MapCanvas.tileSize);
				tile.state = 1;
				return;
			}
		}
		if (tile != null && tile.image != null) {
			drawTileImage(g, tile.image, x, y);
			if (Utils.debug) {
				drawShadowText(g, "" + CachedTile.memoryCache.size(), x, y);
			}
			// A tile in state 4 gets the loading pattern over its image, except on the overlay
			// pass.
			if (tile.state == 4 && !overlay) {
				drawLoading(g, x, y, MapCanvas.tileSize, false);
			}
			if (Utils.debug && tile.url != null) {
				g.setColor(0xFFFF0000);
				drawShadowText(g, tile.url, x, y + 10);
				drawShadowText(g, "id:" + tile.recordId + " " + tile.state, x, y + 20);
			}
		} else if (!overlay) {
			boolean busy = false;
			if (tile != null && tile.state == 2) {
				busy = true;
			}
			drawLoading(g, x, y, MapCanvas.tileSize, busy);
		}
	}
	
	/**
	 * Format the coordinate to a string
	 * 
	 * @param isLon
	 *            If the coordinate should be written as Longitude (E=East, W=West) or
	 *            Latitude
	 * @param x
	 *            The coordinate in floating point
	 * @param withMinutes
	 *            True for minutes and seconds, false for decimal parts
	 * @return the formatted coordinate
	 */
	public static String formatCoordinate(boolean isLon, float x,
			boolean withMinutes) {
		// Zero counts as West or South because the test is strictly greater than 0. For -73.5 with
		// minutes, the output is "W 73°30'0.00"; for 2.5 without minutes, iv is 50 and ivh 0,
		// giving "E 2°50'0".
		StringBuffer sd = new StringBuffer();
		if (isLon)
			sd.append(x > 0 ? 'E' : 'W');
		else
			sd.append(x > 0 ? 'N' : 'S');

		if (x < 0)
			x = -x;
		sd.append(' ');
		sd.append(Integer.toString((int) x));
		sd.append('\u00b0');
		int degrees = (int) x;
		int hundredths = 0;
		float frac = x - degrees;
		int iv, ivh;
		if (withMinutes) {
			float minutes = frac * 60;
			iv = (int) Math.floor(minutes);
			ivh = (int) ((minutes - iv) * 60);
			hundredths = (int) ((minutes - iv) * 60 * 100) % 100;
		} else {
			iv = (int) (frac * 100);
			ivh = (int) (frac * 100000) % 1000;
		}
		String hundredthsText = Integer.toString(hundredths);
		sd.append("" + iv + "'" + ivh);
		// pad to 2 digits
		while (hundredthsText.length() < 2)
			hundredthsText = '0' + hundredthsText;
		if (withMinutes) {
			sd.append("." + hundredthsText);
		}

		return sd.toString();
	}

	public int getDistanceToTarget() {
		return computeDistance(true);
	}

	/**
	 * Measures from the last GPS position when there is one, otherwise from the view center.
	 * Returns -1 with no target or when both points coincide. For meters, the level-17 distance is
	 * divided by 2^zoomLevel into screen pixels, which metersForPixels multiplies back.
	 */
	public int computeDistance(boolean inMeters) {
		long currentDistance = -1;
		if (targetPoint != null) {
			int centx = centerX;
			int centy = centerY;
			if (lastFix != null) {
				centx = lastFix.tileX;
				centy = lastFix.tileY;
			}

			final int dx = (targetPoint.tileX - centx);
			final int dy = (targetPoint.tileY - centy);

			if (dx != 0 || dy != 0) {
				double dbx = dx;
				double dby = dy;
				currentDistance = (int) Math.sqrt(dbx * dbx + dby * dby);
				if (inMeters) {
					currentDistance = metersForPixels((int) currentDistance
							/ (1 << zoomLevel));
				}
			}
		} else
			currentDistance = -1;
		return (int) currentDistance;
	}

	/**
	 * NaN when there is no target or it sits on the origin. The sign of the vertical difference
	 * picks the half-plane: when dly is negative the angle is mirrored to PI - ang.
	 */
	public double getBearingToTarget() {
		double bearing = Double.NaN;

		if (targetPoint != null) {
			int cex = this.centerX;
			int cey = this.centerY;
			if (lastFix != null) {
				cex = lastFix.tileX;
				cey = lastFix.tileY;
			}
			float dly = -(float) (this.targetPoint.tileY - cey);
			float dlx = -(float) (this.targetPoint.tileX - cex);
			double mag = Math.sqrt(dlx * dlx + dly * dly);
			if (mag != 0) {
				double ang = -FastMath.asin(dlx / mag);

				if (dly < 0) {
					ang = (Math.PI - ang);
				}

				bearing = Math.toDegrees(ang);
			}

		}

		return bearing;
	}

	/**
	 * 1999 gives "1999 m", 2500 gives "2.5 km", 250000 gives "250 km" with no decimal.
	 */
	public static String formatDistance(int dist) {
		String df = null;
		if (dist > 1999) {
			if (dist > 200000) {
				df = "" + (dist / 1000) + " km";
			} else
				df = "" + (dist / 1000) + "." + (dist / 100) % 10 + " km";
		} else
			df = "" + (dist) + " m";
		return df;
	}

	/**
	 * Draws the distance and an arrow pointing to the target point
	 */
	public void drawDirection(Graphics g) {
		try {
			if (targetPoint != null) {
				int dx = (targetPoint.tileX - centerX);
				int dy = (targetPoint.tileY - centerY);
				if (lastFix != null) {
					dx = (targetPoint.tileX - lastFix.tileX);
					dy = (targetPoint.tileY - lastFix.tileY);
				}

				// Offsets become screen pixels at the current zoom; the truncating division treats
				// a target within 2^zoomLevel units as being under the center.
				dx /= (1 << zoomLevel);
				dy /= (1 << zoomLevel);
				
				if (dx == 0 && dy == 0) 
				{
					// Target under the center
					g.setColor(255);
					g
							.drawArc(originX + canvasWidth / 2 - 20, originY + canvasHeight / 2 - 20, 40,
									40, 0, 360);
					g
							.drawArc(originX + canvasWidth / 2 - 19, originY + canvasHeight / 2 - 19, 38,
									38, 0, 360);
				} else {
					int dd = (int) Math.sqrt((double) dx * dx + (double) dy * dy);

					String df = null;
					int mtp = metersForPixels(dd);
					if (mtp > 1999) {
						if (mtp > 200000) {
							df = "Dist:" + (mtp / 1000) + " km";
						} else
							df = "Dist:" + (mtp / 1000) + "." + (mtp / 100)
									% 10 + " km";
					} else
						df = "Dist:" + (mtp) + " m";
					g.setColor(0);
					drawShadowText(g, df, originX + canvasWidth / 2 + 1,
							originY + 40 + 1);
					g.setColor(0xFFFFFF);
					drawShadowText(g, df, originX + canvasWidth / 2,
							originY + 40);

					// Arrow vector, 20 pixels long
					int pixelRadius = 20;

					// Unit direction scaled to a 20-pixel arrow; e.g. dx 30, dy 40 gives dd 50 and
					// a vector of (12, 16).
					int deltaX = dx * pixelRadius / dd;
					int deltaY = dy * pixelRadius / dd;
					int centpx = canvasWidth / 2;
					int centpy = canvasHeight / 2;
					g.setColor(0xFF);
					int x = originX + (centpx + deltaX);
					int y = originY + (centpy + deltaY);
					int near = dd;
					if (near == 0)
						near = 1;
					// Close target: move the arrow toward it
					if (near < 60) {
						// Close targets pull the arrow base inward; with dd 50 and deltaX 12, x
						// moves by 12*50/20 - 36 = -6.
						x += deltaX * (near) / pixelRadius - 3 * deltaX;
						y += deltaY * (near) / pixelRadius - 3 * deltaY;
					}
					int alf = 4;

					// The shaft half-width is a quarter of the arrow vector, rotated
					// perpendicular.
					int ldlx = deltaX / alf;
					int ldly = deltaY / alf;
					g.fillTriangle(x - ldly, y + ldlx, x + deltaX - ldly, y
							+ deltaY + ldlx, x + deltaX + ldly, y + deltaY
							- ldlx);
					g.fillTriangle(x - ldly, y + ldlx, x + deltaX + ldly, y
							+ deltaY - ldlx, x + ldly, y - ldlx);

					x += deltaX;
					y += deltaY;
					g.fillTriangle((x + deltaX), (y + deltaY), x - deltaY / 2,
							y + deltaX / 2, x + deltaY / 2, y - deltaX / 2);
					g.setColor(0);
					x -= deltaX;
					y -= deltaY;
					g.drawLine(x - ldly, y + ldlx, x + deltaX - ldly, y
							+ deltaY + ldlx);
					g.drawLine(x + deltaX - ldly, y + deltaY + ldlx, x + deltaX
							- deltaY / 2, y + deltaY + deltaX / 2);
					g.drawLine(x + 2 * deltaX, y + 2 * deltaY, x + deltaX
							- deltaY / 2, y + deltaY + deltaX / 2);
					g.drawLine(x + 2 * deltaX, y + 2 * deltaY, x + deltaX
							+ deltaY / 2, y + deltaY - deltaX / 2);
					g.drawLine(x + deltaX + ldly, y + deltaY - ldlx, x + deltaX
							+ deltaY / 2, y + deltaY - deltaX / 2);
					g.drawLine(x + ldly, y - ldlx, x + deltaX + ldly, y
							+ deltaY - ldlx);
					g.drawLine(x + ldly, y - ldlx, x - ldly, y + ldlx);

				}
				targetPoint.paint(g, this);

				float fx = (float) getBearingToTarget();

				int cdx = (int) (Math.sin(fx) * 50);
				int cdy = -(int) (Math.cos(fx) * 50);
				g.setColor(0xFFFF00);
				int centerpX = (canvasWidth / 2);
				int centerpY = (canvasHeight / 2);
			}
		} catch (Exception e) {
			System.out.println("Error, while drawing direction " + e);

		}
	}

	public void enableAutoCenter() {
			autoCenter = true;
	}

	/**
	 * Toggle the status of track recording.
	 * If recording is turned off, the current track is saved,
	 * else a new track is created
	 */
	public void toggleTrackRecording() {
		// Turning recording off saves currentTrack, the one created when recording was last turned
		// on.
		trackRecording = !trackRecording;
		if (trackRecording==false) {
			saveTrack();
		}else
		{
			currentTrack=GpsTrack.createNamed(null,"New Track.");
		}
	}

	/**
	 * Zoom to fit the area of the waypoints, or of the track lines when there
	 * are no waypoints
	 */
	public void zoomToFit() {
		zoomToBounds(100);
	}
	
	/**
	 * Bounds start at ±33554432 so the first point always replaces them. With no waypoints and no
	 * segments it returns without changing anything; when waypoints exist, segments are ignored.
	 * Segment pixels are y,x pairs, as in drawPath.
	 */
	public void zoomToBounds(int mar) {
		int minx, maxx, miny, maxy;
		minx = miny = 33554432;
		maxx = maxy = -33554432;

		if (mapPoints.size() == 0) {
			if (segments != null) {
				for (int seg = 0; seg < segments.size(); seg++) {

					int[] ptss = ((PixelBuffer) segments.elementAt(seg)).pixels;
					for (int j = 0; j < ptss.length; j += 2) {
						if (ptss[j + 1] > maxx)
							maxx = ptss[j + 1];
						if (ptss[j + 1] < minx)
							minx = ptss[j + 1];

						if (ptss[j] > maxy)
							maxy = ptss[j];
						if (ptss[j] < miny)
							miny = ptss[j];
					}

				}

			} else
				return;
		}
			Enumeration e = mapPoints.elements();
			while (e.hasMoreElements()) {
				Place p = (Place) e.nextElement();
				if (p.tileX > maxx)
					maxx = p.tileX;
				if (p.tileY > maxy)
					maxy = p.tileY;
				if (p.tileX < minx)
					minx = p.tileX;
				if (p.tileY < miny)
					miny = p.tileY;
			}

		centerX = ((maxx + minx) / 2);
		centerY = ((maxy + miny) / 2);
		setZoom(computeZoomLevel(minx, maxx, miny, maxy,mar));

	}
	
	/**
	 * Zoom at which the area fits the screen, mar being the percentage of the
	 * screen to use
	 */
	public int computeZoomLevel(int minx,int maxx,int miny,int maxy,int mar)
	{
		// zx and zy are the span divided by the usable screen size, times 10. E.g. a span of
		// 100000 on a 240-pixel width at mar 100 gives 4166, rounded to 417; the smallest power of
		// two reaching it is 2^9, so zoom 8 shows the span in about 195 pixels. rz is capped at
		// 16, so the result is at least 1.
		int zx = (int) ((maxx - minx) * 1000L / (canvasWidth * mar));
		int zy = (int) ((maxy - miny) * 1000L / (canvasHeight * mar));
		int wi = zx;
		if (zy > zx)
			wi = zy;
		
		int zi=(wi+5)/10;
		int rz = 0;
		while ((1<<rz) < zi) {
			rz++;
		}

		if (rz > 16)
			rz = 16;

		if (Utils.debug)
			System.out.println("zoomx:" + zx + " zoomy:" + zy
					+ " rz:" + rz);
		return 17-rz;
	}
	
	public void drawShadowText(Graphics g, String txt, int x, int y)
	{
				// Black one pixel down-right, then white on top; any color set by the caller
				// before this call does not reach the text.
				g.setColor(0xFF000000);
				
				g.drawString(txt, x + 1,y + 1, Graphics.TOP
							| Graphics.LEFT);
			
				g.setColor(255,255,255);
				g.drawString(txt, x,y, Graphics.TOP
						| Graphics.LEFT);
	}
	
	public void drawText(Graphics g, String txt, int x, int y)
	{
				g.drawString(txt, x,y, Graphics.TOP
						| Graphics.LEFT);
	}
	
	/**
	 * Restores a position written as "lon lat zoom autocenter"
	 */
	public void loadPosition(String pos) {
		int ei = pos.indexOf(32);
		float lon = Float.parseFloat(pos.substring(0, ei));
		int ei2 = pos.indexOf(32, ei + 1);
		float lat = Float.parseFloat(pos.substring(ei + 1, ei2));
		int ei3 = pos.indexOf(32, ei2 + 1);
		int zoom = Integer.parseInt(pos.substring(ei2 + 1, ei3));
		pos.substring(ei3 + 1).startsWith("true");

		gotoLonLatZoom(lon, lat, zoom);
	}


	public void centerOnPoint(Place p) {
		gotoLonLat(p.lon, p.lat);
	}

	/**
	 * Compute the x coordinate at zoom level 17
	 */
	public static int lonToX(float lon) {
		// Maps -180 to 0, 0 to 16777216 and 180 to 33554432.
		return (int) (16777216.0f * (lon + 180.0f) / 180.0f);
	}

	/**
	 * Compute the y coordinate at zoom level 17 (Mercator projection)
	 */
	public static int latToY(float lat) {
		// Latitude is clamped to ±89 because at ±90 the sine is ±1 and the ratio fed to the
		// logarithm becomes a division by zero or zero.
		if(lat<-89)
			lat=-89;
		if(lat> 89)
			lat=89;
		double gr = Math.sin(Math.toRadians(lat));
		return (int) ((1.0 + -FastMath.ln((1.0 + gr) / (1.0 - gr)) / (2 * Math.PI)) * 16777216.0);
	}

	public void gotoLonLat(float lon, float lat) {
		if(Utils.debug)
			System.out.println("Goto  lon:"+lon+" lat:"+lat);
		gotoXY(
						lonToX(lon),
						latToY(lat));
		
	}
	
	public void gotoLonLatZoomParsed(Float lon,Float lat,int zoom) {
		// The Float values go through their string form to become float arguments.
		gotoLonLatZoom(Float.parseFloat(lon.toString()),Float.parseFloat(lat.toString()),zoom);
}

	public void gotoLonLatZoom(float lon, float lat, int zoom) {
		int olx=centerX,oly=centerY;
		int factor=1<<(17-zoom);
		// The zoom is set before moving, so gotoXY's nearness test uses the new scale.
		setZoom(zoom);

		if(Math.abs((olx-centerX)/factor)>getWidth()||Math.abs((oly-centerY)/factor)>canvasHeight)
		{
			CachedTile.cleanBuffer();
		}		
		
		gotoLonLat(lon,lat);
	}

	public void gotoXY(int x, int y) {
		if(Utils.debug)
			System.out.println("Goto  lon:"+x+" lat:"+y);
		// Nearby targets are reached through a panning animation when none is running; far
		// targets, or calls during a pan, set the center directly.
		if (isWithinView(x, y)) {
			// Near targets are reached with a panning animation
			if (panIdle) {
				startAnimation(x, y);

				panThread = new TaskThread();
				panThread.startTask(this);
				panIdle = false;
			} else {
				centerX = x;
				centerY = y;
			}
		} else {
			centerX = x;
			centerY = y;
		}
	}

	private boolean isWithinView(int x, int y) {
		int lx = toScreenX(x);
		int ly = toScreenX(y);

		if (Math.abs(lx - toScreenX(centerX)) > 2 * getWidth()) {
			return false;
		}
		if (Math.abs(ly - toScreenX(centerY)) > 2 * getHeight()) {
			return false;
		}
		return true;
	}
	

	public float getCenterLon() {
		return xToLon(centerX);
	}

	/**
	 * @return the longitude for the given x at zoom level 17
	 */
	public static float xToLon(int x) {
		// Inverse of lonToX: 16777216 gives 0 and 0 gives -180.
		return (float) (double) (x * 180.0f / 16777216.0f - 180.0f);
	}

	public float getCenterLat() {
		return yToLat(centerY);
	}

	public float getSpeed() {
		if (lastFix == null)
			return 0;
		return (float) (lastFix.speed);

	}

	public float getHeading() {
		if (lastFix == null)
			return 0;
		return (float) lastFix.heading;
	}

	public float getAltitude() {
		if (lastFix == null)
			return 0;
		return (float) lastFix.altitude;
	}

	/**
	 * @return the latitude for the given y at zoom level 17
	 */
	public static float yToLat(int y) {
		return (float) Math.toDegrees(FastMath.atan(FastMath.exp((y - 16777216.0f) / -5.340353715440872E06)) * 2.0 - Math.PI / 2);
	}

	private boolean checkSelectionAllowed(Place p) {
		// Every listener is asked, even after one refuses; a null place is always allowed.
		boolean allow=true;
		if (p!=null)
		{
		for (int i = 0; i < listeners.size(); i++) {
			MapListener mlp = (MapListener) listeners.elementAt(i);
			if(!mlp.onLocationSelected(this, p))
		allow= false;
		}
		}
		return allow;
	}

	/**
	 * Wraps in both directions: with 5 points, index 4 plus 1 becomes 0 and index 0 minus 1
	 * becomes 4. With nothing selected it starts at 0 whatever the step. dragging is set so paint
	 * keeps this choice instead of reselecting by the center.
	 */
	public boolean selectNext(int step) {
		dragging = true;
		if (mapPoints.size() == 0) {
			return false;
		} else {
			int index = 0;
			if (selectedPoint != null) {
				index = selectedIndex + step;
			}
			if (index >= mapPoints.size()) {
				index = 0;
			}
			if (index < 0)
				index = mapPoints.size() - 1;
			setSelectedPoint((Place) mapPoints.elementAt(index));
			if (Utils.debug)
				System.out.println("new pos:" + index);

			gotoLonLat(selectedPoint.lon, selectedPoint.lat);
			this.targetPoint=selectedPoint;
			this.selectedIndex = index;
			// do not recenter on the GPS position
			if (gpsEnabled)
				autoCenter = false;
			repaint();
			return true;
		}
	}

	public void showInfo(String string) {
		infoMessage = string;
		infoTime = System.currentTimeMillis();
		repaint();
	}

	/**
	 * Draw a text button
	 * 
	 * @param g
	 *            the Graphic context
	 * @param code
	 *            the button number (for handling button action)
	 * @param text
	 *            the text to draw
	 * @param x
	 *            the right end of the button
	 * @param y
	 *            the startY
	 * @return the button width
	 */
	public int drawButton(Graphics g, int code, String text, int x, int y) {
		// The button's right end is x + 2, so its width of text plus 8 pixels grows leftward. Its
		// bounds are stored under code for tap lookup.
		int textWidth = g.getFont().stringWidth(text) + 8;
		int px = x - (textWidth - 2);
		g.setColor(0);
		g.fillRoundRect(px, y, textWidth, buttonHeight, 6, 6);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(px, y, textWidth, buttonHeight, 6, 6);
		
		g.drawString(text, px + textWidth / 2, y, Graphics.HCENTER
				| Graphics.TOP);
		buttonBounds[code][0] = px;
		buttonBounds[code][1] = textWidth;
		
		return textWidth;
	}
	/**
	 * Draw the buttons for pointing devices, from right to left
	 * 
	 * @param g
	 */
	public void drawButtons(Graphics g) {
		g.setFont(MapCanvas.labelFont);
		buttonHeight = g.getFont().getHeight();
		// Buttons are laid out right to left with 4-pixel gaps: X, +, -, M, >, with codes 0 to 4
		// matching the cases in onPair.
		int x = buttonAreaX = originX + canvasWidth - 4;
		int py = originY + 4;

		x -= drawButton(g, 0, "X", x, py)+4;
		x -= drawButton(g, 1, "+", x, py)+4;
		x -= drawButton(g, 2, "-", x, py)+4;
		x -= drawButton(g, 3, "M", x, py)+4;
		x -= drawButton(g, 4, ">", x, py)+4;

	}

	public int getButtonAt(int x, int y) {
		// Taps outside the band from y 4 to 4 + buttonHeight return -1.
		if (y < 4 || y > 4 + buttonHeight)
			return -1;
		for (int i = 0; i < buttonBounds.length; i++) {
			if (x >= buttonBounds[i][0]
					&& x <= buttonBounds[0][0] + buttonBounds[0][1])
				return i;
		}
		return -1;
	}
	

	/**
	 * Buttons switch full screen, zoom, open the map type list or center on the GPS position; code
	 * 4 goes through handleKey('0'). A tap elsewhere selects the nearest place within 10 pixels.
	 * E.g. a tap at (170, 160) on a 240x320 canvas at zoomLevel 1 searches 100 units right of
	 * centerX.
	 */
	public void onPair(int x, int y) {
		int button = getButtonAt(x, y);
		switch (button) {
		case 0:// FULLSCREEN
			fullScreen = !fullScreen;
			getCanvas().setFullScreenMode(fullScreen);
			if (fullScreen)
				showInfo("FullScreen");
			else
				showInfo("Normal");
			break;
		case 1:
			showInfo("Zoom +");
			setZoom(getZoom() + 1);
			break;
		case 2:
			showInfo("Zoom -");
			setZoom(getZoom() - 1);
			break;
		case 3:
			showMapTypeMenu();
			break;
		case 4:
			handleKey('0');
			break;
		default:
			break;
		}
		if (button == -1) {
			dragStartX = x;
			dragStartY = y;
			Place previousPoint = selectedPoint;
			setSelectedPoint(findNearestPoint(
					null,
					centerX + (dragStartX - canvasWidth / 2)
							* (1 << zoomLevel),
					centerY + (dragStartY - canvasHeight / 2)
							* (1 << zoomLevel), zoomLevel, 10, false));
			// A second tap on the same point opens it
			if (previousPoint == selectedPoint) {
				boolean allow = true;
				Enumeration enux = overlays.elements();
				while (enux.hasMoreElements()) {
					 GpsTrack h=( GpsTrack)enux.nextElement();
					if (h.waypoints.contains(selectedPoint)) {
						System.out.println("fire opened");
						allow = !h.notifyOpened(selectedPoint);
					}

				}
				if(selectedPoint==null) allow=false;
				if(allow)				
				detailsVisible = checkSelectionAllowed(selectedPoint);
			}
		}
		repaint();
	}

	/**
	 * Reloads the tracks that ask for it and notifies the listeners once the
	 * view has not moved for 3 seconds
	 */
	public void updateIdle() {
		// run calls this every second. Once the view has stayed put for more than 3 seconds after
		// a move, tracks with refreshOnStop 1 reload (unless a selection is being stepped through)
		// and listeners get onMoveEnd, exactly once until the view moves again.
		if (centerX == lastCenterX && centerY == lastCenterY && lastZoom == zoomLevel) {
			if (idleSince != 0 && System.currentTimeMillis() - idleSince > 3000) {
				idleSince = 0;
				Enumeration enux = overlays.elements();
				while (enux.hasMoreElements()) {
					GpsTrack h = (GpsTrack) enux.nextElement();
					if (h.refreshOnStop == 1 && !dragging)
						h.reload(this);
				}
				notifyMoveEnd();
			}
		} else
			idleSince = System.currentTimeMillis();
		lastCenterX = centerX;
		lastCenterY = centerY;
		lastZoom = zoomLevel;
	}

	private void notifyMoveEnd() {
		for (int i = 0; i < listeners.size(); i++) {
			MapListener mlp = (MapListener) listeners.elementAt(i);
			mlp.onMoveEnd(this);
			
		}
		
	}

	private void notifyRepaint(boolean op) {
		for (int i = 0; i < listeners.size(); i++) {
			MapListener mlp = (MapListener) listeners.elementAt(i);
			mlp.hasBeenRepaint(op);
		}
	}
	
	/**
	 * Every repaint request, from tiles, input or GPS, is also reported to the listeners.
	 */
	public void repaint()
	{
		super.repaint();
		notifyRepaint(true);
	}
	
	// Every listener must accept the key
	private boolean notifyKeyPressed(int code) {
		
		// The loop stops at the first refusal, so later listeners are not asked.
		for (int i = 0; i < listeners.size(); i++) {
			MapListener mlp = (MapListener) listeners.elementAt(i);
			if(!mlp.mapKeyPressed(this, code))
			return false;
		}
		return true;
	}

	public void addListener(MapListener list) {
		// Uses Vector.contains, so a listener equal to one already present is not added again.
		if (!listeners.contains(list))
			listeners.addElement(list);
		
	}
	
	public void drawFixMarker(Graphics g, LocationFix fix, int centerX, int centerY,int crossColor)
	{
		g.setColor(crossColor);
			// With a heading, an arrow is built from the tip and wing offsets stored on the
			// position; without one, a double circle is drawn.
			if(!Double.isNaN(fix.heading))
			{
				int c0x=centerX,c0y=centerY;	
			int dxtx= fix.tipX;
			int dyty= fix.tipY;
			int w=fix.wingX;
			int h=fix.wingY;
				g.fillTriangle(c0x,c0y,c0x+w,c0y+h, centerX+dxtx,centerY+dyty);
				g.fillTriangle(c0x,c0y,c0x-h,c0y+w, centerX+dxtx,centerY+dyty);
				
				g.setColor(0);
				g.drawLine(c0x,c0y,c0x+w,c0y+h);
				g.drawLine(c0x,c0y,c0x-h,c0y+w);
				g.drawLine(centerX+dxtx,centerY+dyty,c0x-h,c0y+w);
				g.drawLine(centerX+dxtx,centerY+dyty,c0x+w,c0y+h);
			
		}
			else
			{
				g.drawArc(centerX-20,centerY-20,39,39,0,360);
				g.drawArc(centerX-20,centerY-20,40,40,0,360);
		}
	}

	public void drawFix(Graphics g, LocationFix position,int viewCenterX,int viewCenterY,int cw,int ch,int z_level) {
		// Screen position from the view center at level z_level; originX and originY are not
		// added.
		int platx=cw/2+(position.tileX-viewCenterX)/(1<<z_level);
		int platy=ch/2+(position.tileY-viewCenterY)/(1<<z_level);
		
		g.setColor(0xFFFFFF);
		if (headingMarker != null) {
			headingMarker.setLocation((float)position.lon, (float)position.lat);
			headingMarker.paint(g, this);
		} else if (position.accuracy < 100) {
			// Accurate fix: shadowed marker
			drawFixMarker(g,position,(platx - 1),
					(platy + 2),0x00);
			if (position.valid) {
				drawFixMarker(g,position,(platx),(platy),0x00FF00);
			}
			else
			{
				drawFixMarker(g,position,(platx),(platy),0x808080);
				drawLabelBox(g, "No valid positionning data", 10, 10, 0xFF0000, 0xFFFFFF);
			}
		}
		else
		{
			// Inaccurate fix: dot and circle of the accuracy
			int esize=5;
			g.setColor(0x5050FF);
			g.fillArc(platx - esize, platy - esize, 2 * esize, 2 * esize,0,360);
			g.setColor(0);
			g.drawArc(platx - esize, platy - esize, 2 * esize, 2 * esize,0,360);
			
			int accuracy = position.accuracy;
			// Accuracy radius in screen pixels, growing with the accuracy value and doubling per
			// zoom level; it is only drawn above 5 pixels.
			int accuracyRadius= (int) (256 * (1 << getZoom()) / 4.0074156E07F * accuracy);
			if(accuracyRadius>5)
			{
				int outer = accuracyRadius + 3;
				// When the circle is wider and taller than the widget, the screen is framed with a
				// 5-pixel border and arrows point at the position row and column, provided the
				// position is on screen.
				if(accuracyRadius*2>=getWidth()&&accuracyRadius*2>=getHeight())
				{
					// Circle larger than the screen: frame the screen and point to the fix
					if (platx > 0 && platy > 0 && platx < getWidth() && platy < getHeight()) {
						g.setColor(0x0094FF);
						int border = 5;
						g.fillTriangle(0, 0, 0, getHeight(), border, getHeight());
						g.fillTriangle(0, 0, border, 0, border, getHeight());
						g.fillTriangle(0, 0, getWidth(), 0, getWidth(), border);
						g.fillTriangle(0, 0, 0, border, getWidth(), border);
						g.fillTriangle(getWidth(), 0, getWidth() - border, 0, getWidth(), getHeight());
						g.fillTriangle(getWidth() - border, 0, getWidth() - border, getHeight(), getWidth(), getHeight());
						g.fillTriangle(0, getHeight(), 0, getHeight() - border, getWidth(), getHeight());
						g.fillTriangle(0, getHeight() - border, getWidth(), getHeight() - border, getWidth(), getHeight());
						int arrowY = platy;
						int arrowX = platx;
						int half = 5;
						g.fillTriangle(0, arrowY - half, 0, arrowY + half, border + 10, arrowY);
						g.fillTriangle(getWidth() - border, arrowY - half, getWidth() - border, arrowY + half, getWidth() - (border + 10), arrowY);
						g.fillTriangle(arrowX - half, border, arrowX + half, border, arrowX, border + 10);
						g.fillTriangle(arrowX - half, getHeight() - border, arrowX + half, getHeight() - border, arrowX, getHeight() - (border + 10));
					}
				}
				else
				{
					// Ring of 12 sectors around the fix
					int x1 = accuracyRadius;
					int y1 = accuracyRadius;
					int x2 = outer;
					int y2 = outer;
					g.setColor(0x0094FF);
					// Twelve steps of about 0.5236 rad make one full turn; each step rotates the
					// point (r, r) and fills the band between the inner and outer radius.
					float acx=0.5235988F;
					for(int i=1;i<13;i++)
					{
						double cs = Math.cos(i * acx);
						double sn = Math.sin(i * acx);
						int nx1 = (int) (accuracyRadius * (cs - sn));
						int ny1 = (int) (accuracyRadius * (cs + sn));
						int nx2 = (int) (outer * (cs - sn));
						int ny2 = (int) (outer * (cs + sn));
						g.drawLine(x1 + platx, y1 + platy, nx1 + platx, ny1 + platy);
						g.fillTriangle(x1 + platx, y1 + platy, nx1 + platx, ny1 + platy, nx2 + platx, ny2 + platy);
						g.fillTriangle(x1 + platx, y1 + platy, x2 + platx, y2 + platy, nx2 + platx, ny2 + platy);
						x2 = nx2;
						y2 = ny2;
						x1 = nx1;
						y1 = ny1;
					}
				}
			} 
		}

		if(!Double.isNaN(position.speed))
		{
			// Speed as a whole number in the large bold font, at the right edge halfway down, with
			// the caller's font restored afterwards.
			String es=Integer.toString((int)position.speed);
			g.setColor(0);
			Font f=g.getFont();
			g.setFont(markerFont);
		g.drawString(es,canvasWidth,canvasHeight/2,Graphics.BASELINE|Graphics.RIGHT);
		g.setColor(0xFFFFFF);
		g.drawString(es,canvasWidth-1,canvasHeight/2+1,Graphics.BASELINE|Graphics.RIGHT);
		g.setFont(f);
		}

	}
	
	public void onLocationUpdate(LocationFix lfix) {
		lastFix = lfix;
		// The URL suffix is cleared on each position and rebuilt only for valid positions with
		// accuracy under 50 when cell data is found.
		CachedTile.urlSuffix=null;
		
		if (lfix.valid) {
		// Room for 100 y,x pairs; a -1 right after the newest point ends the list for drawPath.
		if(pathCoords==null)
		{		
			pathCoords=new int[100*2];
			pathCoords[0]=-1;
			pathLength=0;
		}
		// Drop the oldest point when full
		if(pathLength>=100)
		{
         // When full, the oldest pair is dropped by shifting the array two entries left;
         // System.arraycopy handles the overlap as if through a temporary copy.
         System.arraycopy(pathCoords, 2, pathCoords,0,100*2-2);
         pathLength--;
		}
		pathCoords[pathLength*2]=lfix.tileY;
		pathCoords[pathLength*2+1]=lfix.tileX;
		if(pathLength+1<100)
		pathCoords[(pathLength+1)*2]=-1;
			
			if(trackRecording&&!trackPaused){
				
				currentTrack.recordFix(lfix);
				
			}
			
			// Accurate fixes are tagged with the current cell for the tile requests
			if(lfix.accuracy<50)
			{
				try
				{
					String cellId=null;
					String mcc = "",mnc="",lac="";
				     
				 // Three sets of vendor-specific system properties are tried in turn; for the last
				 // two, mcc and mnc are read from the first six characters as two 3-digit base-16
				 // numbers.
				 cellId=System.getProperty("com.sonyericsson.net.cellid");
				 if(cellId!=null)
				 {
					 mcc=System.getProperty("com.sonyericsson.net.cmcc");
						mnc=System.getProperty("com.sonyericsson.net.cmnc");
						lac=System.getProperty("com.sonyericsson.net.lac");	 				 
				 }
				 else
				 {
					 cellId=System.getProperty("CellID");
					 if(cellId!=null)
					 {
						 lac=System.getProperty("LocAreaCode");
						 String fImsi=System.getProperty("IMSI");
					 mcc=Integer.parseInt(fImsi.substring(0,3),16)+"";
					mnc=Integer.parseInt(fImsi.substring(3,6),16)+"";				 
					 }
					 else
					 {
						 cellId=System.getProperty("com.nokia.mid.cellid");
						 if(cellId!=null)
						 {
							 	 lac=System.getProperty("com.nokia.mid.lac");
								 String netId=System.getProperty("com.nokia.mid.networkID ");
								 mcc=Integer.parseInt(netId.substring(0,3),16)+"";
								mnc=Integer.parseInt(netId.substring(3,6),16)+"";	
								 
						 }
					 }
				 }
				 
				if(cellId!=null)
					CachedTile.urlSuffix="&cellId="+cellId+"&lac="+lac+"&mcc="+mcc+
		                  "&mnc="+mnc+"&lat="+Utils.doubleToString(lfix.lat)+"&lon="+Utils.doubleToString(lfix.lon)
						  +"&extra="+userId ;
				}catch (Exception e){
					e.printStackTrace();				}
		}}
		if(lfix.valid && lfix.time-lastFixTime>1000)
		{
			lastFixTime=lfix.time;
				pathLength++;
		}

		Place.pixelDistance(centerX, centerY,
				lfix.tileX, lfix.tileY, zoomLevel);
		
		// With auto-centering on, each position moves the view there, animating when it is close.
		if (autoCenter) {
			gotoLonLat((float)
					lfix.lon,(float) lfix.lat);
		}
		repaint();
	}

	/**
	 * Save the current track
	 */
	public void saveTrack() {
			// The pending sample count is shown before saveToStore runs.
			showInfo("Saving "+GpsTrack.pendingSamples+" datas...");
			currentTrack.saveToStore();
	}

	/**
	 * Tile loader callback: each finished tile triggers a repaint.
	 */
	public void accept(CachedTile tile) {
		repaint();
	}

	public void setTrack(GpsTrack gpsTrack,boolean fit) {
		// clearTrack runs first; a track not already shown is reloaded only when its refreshOnStop
		// is non-zero. overlays then holds only this track, and mapPoints shares its waypoint
		// Vector.
		clearTrack();
		
		if (containsTrack(gpsTrack)==false && gpsTrack.refreshOnStop!=0) {
			gpsTrack.reload(this);
		}
		overlays.removeAllElements();
		segments = gpsTrack.getTrackLines();
		mapPoints = gpsTrack.getWaypoints();
		 
		trackLabel = gpsTrack.name;	
		overlays.addElement(gpsTrack);
		if(fit)
		zoomToFit();
		else
		repaint();
	}
	
	/**
	 *  check if the track is already contained in the overlays
	 *  
	 * @param track
	 * @return true if it is
	 */
	public boolean containsTrack(GpsTrack track) {
		Enumeration enuk = overlays.elements();
		while(enuk.hasMoreElements())
		{
		   // Compares by identity, not equals.
		   if(track==enuk.nextElement())
			   return true;  
		}
    	return false;
	}
	
	public void setSelectedPoint(Place p) {
		// Setting the same point again does nothing. The old point's tracks get notifyWaypoint,
		// then the new point's track decides detailsVisible; if several tracks hold it, the last
		// one wins, and a point in no track leaves detailsVisible unchanged.
		if(p!=this.selectedPoint){
			// Tell the tracks the previous point is no longer selected
			if (this.selectedPoint != null) {
				Enumeration enux = overlays.elements();
				while (enux.hasMoreElements()) {
					 GpsTrack h=( GpsTrack)enux.nextElement();
					if (h.waypoints.contains(this.selectedPoint)) {
						h.notifyWaypoint(this.selectedPoint);
					}
				}
			}
			this.selectedPoint = p;
			if(p!=null)
			{
				Enumeration enux = overlays.elements();
				while (enux.hasMoreElements()) {
					 GpsTrack h=( GpsTrack)enux.nextElement();
					if (h.waypoints.contains(p)) {
						detailsVisible=h.canSelectWaypoint(p);
					}
				}
			}
		}
	}

	/**
	 * Moves the map by the pointer displacement
	 * 
	 * @param x
	 * @param y
	 */
	public void handlePointerDragged(int x, int y) {
		
		if(Utils.debug)
		System.out.println("dragged:"+x+" "+y);
		// Content follows the pointer: a 10-pixel drag right at zoomLevel 2 moves centerX 40 units
		// left. The start point is then moved so the next event applies only the new movement.
		int dx = (x - dragStartX);
		int dy = (y - dragStartY);

		centerX -= dx * (1 << zoomLevel);
		centerY -= dy * (1 << zoomLevel);

		dragStartX = x;
		dragStartY = y;
		repaint();

	}

	public void handleKeyRepeated(int keyCode) {
		int action=getGameAction(keyCode);
		// Only direction keys repeat, and they pass the listener check like a fresh press.
		if(action==Canvas.LEFT||action==Canvas.RIGHT||action==Canvas.UP||action==Canvas.DOWN)
		{
			handleActivate(keyCode);
		}
		
	}
	
	 public void handleActivate(int code)
	    {
		 // The key reaches handleKey only when every listener accepts it.
		 if(notifyKeyPressed(code))
			 handleKey(code);
	    }

	/**
	 * Handles a key: zoom, map type, selection and moves
	 * 
	 * @param code key pressed
	 */
	public void handleKey(int code) {
		lastInputTime = System.currentTimeMillis();
		int action = getGameAction(code);
		dragging = false;
		if(Utils.debug)
		System.out.println("code :" + code + "(" + ((char) code) + ") action:" + action);
		
		// Each arrow press moves the map 20 screen pixels at the current zoom.
		int moveStep = (1<<zoomLevel);
		boolean handled=false;

		// The raw key code is checked before the game action; keys handled here skip the movement
		// switch.
		switch (code) {
		case ' ':
		case '5':
			zoomPending=false;
			showMapTypeMenu();
			handled = true;
			break;
		case '#':
		case 'q':
			showScaleBar = !showScaleBar;
			if (showScaleBar)
				showInfo("Show scale bar");
			else
				showInfo("Remove scale bar");
			CachedTile.logState();
			handled = true;
			break;
		case '+':
		case '3':
		case 'i':
			// The first press seeds pendingZoom from the current zoom and centers the frame; each
			// press then raises the target by one, up to 17.
			if (getZoom() < 17) {
				if (!zoomPending) {
					zoomCenterX = canvasWidth / 2;
					zoomCenterY = canvasHeight / 2;
					pendingZoom = getZoom();
				}
				if(pendingZoom<17)
				pendingZoom++;
				zoomPending = true;
				showInfo("Zoom in...");
			}
			handled = true;
			break;
		case '-':
		case '1':
		case 'u':
			// While a zoom is pending, this steps the target back and cancels the preview when it
			// returns to the current zoom; otherwise it zooms out at once.
			if (getZoom() > 1) {
				if (zoomPending) {
					pendingZoom--;

					if(pendingZoom==getZoom())
					{
						zoomPending=false;
					}
				} else
					setZoom(getZoom() - 1);
				showInfo("Zoom out...");
			}
			handled = true;
			break;
		case '0':
		case 'd':
			centerOnLocation();
			break;
		case '7':
		case 'o':
			if (selectNext(-1)){
				showInfo("Sel previous element...");
				
			}
			else
				showInfo("No element to select.");
			handled = true;
			break;
		case '9':
		case 'p':
			if (selectNext(1)){
				showInfo("Sel next element...");
			}
			else
				showInfo("No element to select.");
			handled = true;
			break;
		default:
			break;
		}
		if(!handled)
		{
			if(!zoomPending)
			{
				switch (action) {
				case Canvas.UP:
					centerY -= (20 * moveStep);
					autoCenter = false;
					break;
				case Canvas.LEFT:
					centerX -= (20 * moveStep);
					autoCenter = false;
					break;
				case Canvas.RIGHT:
					centerX += (20 * moveStep);
					autoCenter = false;
					break;
				case Canvas.DOWN:
					centerY += (20 * moveStep);
					autoCenter = false;
					break;
				case Canvas.FIRE:
					System.out.println("fire... currentsel:" + selectedPoint);
					
					Enumeration enux = overlays.elements();
					while (enux.hasMoreElements()) {
						 GpsTrack h=( GpsTrack)enux.nextElement();
						// A track that handles the opening of the selected point consumes the key
						// and the method returns without repainting.
						if (h.waypoints.contains(selectedPoint) && h.notifyOpened(selectedPoint)) {
							return;
						}

					}
					detailsVisible = checkSelectionAllowed(selectedPoint);
					break;
				default:
					break;
				}
			}
			else
			{
				// Moves the frame of the pending zoom
				switch (action) {
				case Canvas.UP:
					zoomCenterY-=4;
					break;
				case Canvas.LEFT:
					zoomCenterX-=4;
					break;
				case Canvas.RIGHT:
					zoomCenterX+=4;
					break;
				case Canvas.DOWN:
					zoomCenterY+=4;
					break;
				case Canvas.FIRE:
					applyZoomCenter();
					break;
				default:
					break;
				}

			}

		}
		repaint();
	}

	public void applyZoomCenter() {
		zoomPending = false;
		int moveStep = (1 << zoomLevel);
		// The frame offset from the canvas middle becomes level-17 units; e.g. 8 pixels right at
		// zoomLevel 1 moves centerX 16, and then the pending zoom is applied.
		centerX+=(zoomCenterX-canvasWidth/2)*moveStep;
		centerY+=(zoomCenterY-canvasHeight/2)*moveStep;
		setZoom(pendingZoom);
	}
	
	public void centerOnLocation()
	{
		if (lastFix != null) {
			gotoLonLat((float) lastFix.lon, (float) lastFix.lat);
			showInfo("Center on localisation");
		} else
			showInfo("No loc..");
		
	}

	public TextProvider getCurrentSource() {
		return currentSource;
	}

	/**
	 * Associate a Tileset to the Map. Empty the tile buffer in order to reflect
	 * the change
	 * 
	 * @param tiles the Provider of tiles
	 */
	public void setCurrentSource(TextProvider tiles) {
		if (tiles != currentSource) {
			// The tile buffer is cleaned only on a real change so tiles from the old source are
			// not shown.
			currentSource = tiles;
			CachedTile.cleanBuffer();
		}
	}

	/**
	 * Replaces the position and view placeholders of a url template
	 */
	public String expandTemplate(String template) {
		// Each placeholder is replaced at its first occurrence only. The box covers 90% of the
		// view: 1 << 17 - getZoom() is 2^zoomLevel, so a 240-pixel width at zoomLevel 1 spans 432
		// units. The two latitudes are ordered so min is never above max.
		String url = Utils.replaceFirstFloat(template, "!lat!", getCenterLat());
		url = Utils.replaceFirstFloat(url, "!lon!", getCenterLon());
		url = Utils.replaceFirstFloat(url, "!alt!", getAltitude());
		url = Utils.replaceFirstFloat(url, "!dir!", getHeading());
		url = Utils.replaceFirstFloat(url, "!speed!", getSpeed());
		int cx = getCenterX();
		int cy = getCenterY();
		// 90% of the visible area, in level 17 coordinates
		int spanX = canvasWidth * (1 << 17 - getZoom()) * 9 / 10;
		int spanY = canvasHeight * (1 << 17 - getZoom()) * 9 / 10;
		float minLat = yToLat(cy - spanY / 2);
		float maxLat = yToLat(cy + spanY / 2);
		if (minLat > maxLat) {
			float swap = minLat;
			minLat = maxLat;
			maxLat = swap;
		}
		url = Utils.replaceFirstFloat(url, "!minlon!", xToLon(cx - spanX / 2));
		url = Utils.replaceFirstFloat(url, "!minlat!", minLat);
		url = Utils.replaceFirstFloat(url, "!maxlon!", xToLon(cx + spanX / 2));
		url = Utils.replaceFirstFloat(url, "!maxlat!", maxLat);
		url = Utils.replaceFirstInt(url, "!zoom!", 17 - zoomLevel);
		url = Utils.replaceFirstFloat(url, "[bboxWest]", xToLon(cx - spanX / 2));
		url = Utils.replaceFirstFloat(url, "[bboxSouth]", minLat);
		url = Utils.replaceFirstFloat(url, "[bboxEast]", xToLon(cx + spanX / 2));
		url = Utils.replaceFirstFloat(url, "[bboxNorth]", maxLat);
		url = Utils.replaceFirstFloat(url, "[lookatLon]", getCenterLon());
		url = Utils.replaceFirstFloat(url, "[lookatLat]", getCenterLat());
		url = Utils.replaceFirst(url, "[lookatTilt]", "0.0");
		url = Utils.replaceFirst(url, "[lookatHeading]", "0.0");
		return Utils.replaceFirstInt(url, "[lookatRange]", 2000 * (1 << zoomLevel));
	}

	public List getMapTypeList() {
		// The list is built once from mapSources, so sources added after the first call do not
		// appear in it.
		if (mapTypeList == null) {
			mapTypeList = new List("Choose map type", List.IMPLICIT);
			for (int i = 0; i < mapSources.size(); i++) {
				TextProvider source = (TextProvider) mapSources.elementAt(i);
				mapTypeList.append(source.getText(), null);
			}
			mapTypeList.addCommand(new Command("Ok", Command.ITEM, 0));
			mapTypeList.addCommand(new Command("Cancel", Command.EXIT, 0));
			mapTypeList.setCommandListener(this);
		}
		return mapTypeList;
	}

	public TextProvider findSource(String name) {
		// First source whose display text matches exactly; null if none.
		for (int i = 0; i < mapSources.size(); i++) {
			TextProvider source = (TextProvider) mapSources.elementAt(i);
			if (source.getText().equals(name)) {
				return source;
			}
		}
		return null;
	}
	   
    public void showMapTypeMenu() {
    	// The current screen is remembered so commandAction can return to it.
    	previousScreen = Utils.display.getCurrent();
    	Utils.display.setCurrent(Agent.doScreenChanged(getMapTypeList()));
    }
	 
	public void commandAction(Command c,Displayable l)
	{
		try {
			// Any command on the list returns to the previous screen; Ok or the implicit select
			// switches source by list index, which matches mapSources order since the list was
			// built from it.
			if (l==mapTypeList) {
				Utils.display.setCurrent(Agent.doScreenChanged(previousScreen));
				if (c.getCommandType() == Command.ITEM || c==List.SELECT_COMMAND) {
					setCurrentSource((TextProvider) mapSources.elementAt(mapTypeList.getSelectedIndex()));
				}
			}
		} catch (Throwable t) {
			Agent.doLogException(t, 2460L);
		}
	}

	public static void addSource(TextProvider source) {
		mapSources.addElement(source);
	}

	/**
	 * Appends seven sources in order, so the first becomes the default in initialize.
	 * CachedTile.defaultProviders points at the same Vector, so later addSource calls are visible
	 * there too.
	 */
	public static void registerDefaultSources() {
		TemplateTileSource microsoftMap = new TemplateTileSource();
		microsoftMap.name = "MicrosoftMap";
		microsoftMap.quadDigits = microsoftQuadDigits;
		microsoftMap.urlTemplate = "http://r0.ortho.tiles.virtualearth.net/tiles/r!quad!.png?g=1";
		addSource(microsoftMap);
		TemplateTileSource microsoftSat = new TemplateTileSource();
		microsoftSat.name = "MicrosoftSat";
		microsoftSat.urlTemplate = "http://h0.ortho.tiles.virtualearth.net/tiles/h!quad,0123!.jpg?g=1";
		addSource(microsoftSat);
		TemplateTileSource googleMap = new TemplateTileSource();
		googleMap.name = "GoogleMap";
		googleMap.urlTemplate = "http://mt.google.com/mt?v=" + CachedTile.clientVersion
				+ "&x=!x!&y=!y!&zoom=!zoom!";
		addSource(googleMap);
		TemplateTileSource googleSat = new TemplateTileSource();
		googleSat.name = "GoogleSat";
		googleSat.quadDigits = googleSatKeys;
		googleSat.urlTemplate = "http://kh.google.com/kh?v=" + CachedTile.cacheVersion + "&t=t!quad!";
		addSource(googleSat);
		addSource(new TemplateTileSource("OpenStreetMap", "http://tile.openstreetmap.org/!z!/!x!/!y!.png"));
		addSource(new YahooTileSource());
		YahooTileSource yahooSat = new YahooTileSource();
		yahooSat.name = "YahooSat";
		yahooSat.aerial = true;
		addSource(yahooSat);
		CachedTile.defaultProviders = mapSources;
	}

	private void drawTileImage(Graphics g, Image image, int x, int y) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawPixels(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean alpha) {
		g.drawRGB(rgb, offset, scanLength, x, y, width, height, alpha);
	}

	/**
	 * Prepares a panning animation from the current center to the target
	 */
	public void startAnimation(int x, int y) {
		animStartX = centerX;
		animStartY = centerY;
		animTargetX = x;
		animTargetY = y;
		// Steps are absolute values. step picks the direction from where the center is relative
		// to the target.
		stepX = Math.abs(animStartX - animTargetX) / animSteps;
		stepY = Math.abs(animStartY - animTargetY) / animSteps;
		animStep = 0;
	}

	public void step() {
		// Direction comes from where the center now lies relative to the target, and the position
		// is recomputed from the start point, so steps do not add up rounding errors.
		if (centerX > animTargetX) {
			centerX = animStartX - stepX * animStep;
		} else {
			centerX = animStartX + stepX * animStep;
		}
		if (centerY > animTargetY) {
			centerY = animStartY - stepY * animStep;
		} else {
			centerY = animStartY + stepY * animStep;
		}
		animStep++;
		repaint();
	}

	public boolean isReady() {
		// After the last step the center snaps to the exact target, covering the remainder lost in
		// the step division, and the pan is marked idle.
		if (animStep == animSteps) {
			centerX = animTargetX;
			centerY = animTargetY;
			repaint();
			panIdle = true;
			return true;
		}
		return false;
	}

}
