/*
 * Draws one of three views on a MapCanvas subclass, chosen by viewMode: the inherited map, a
 * compass with position fields, or a satellite sky view with signal bars. onLocationUpdate copies
 * each fix into the speed, position, heading, altitude and time fields and then passes it on to
 * the superclass; drawCompass reads those fields together with the inherited lastFix, targetPoint
 * and labelFont. setSatellites stores the NmeaStreamReader whose satellite array drawSatellites
 * plots. onZoomChanged and setTrack move between views and repaint.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.location.LocationProvider;

// GPS CANVAS (NMEA + Satellite Visualizer)
public class GpsScreen extends MapCanvas implements Runnable
{		
	/**
	 * Scratch values reassigned on every drawCompass call; height is also reduced there by the
	 * label font height, so it does not always equal getHeight().
	 */
	public int width;		
	public int height;
	/**
	 * 0 is the map, 1 the compass and 2 the satellite view; the screen starts on the compass.
	 */
	public int viewMode    = 1;
	public Canvas canvas2  = null;
	public double heading  = 0;
	public double speed    = 0;
	public double latitude = 0;
	public double longitude= 0;
	public double altitude = 0;
	/**
	 * -1 means no fix time is known, and the compass then shows dashes instead of a clock and
	 * date.
	 */
	public long fixTime	   =-1L;
	public boolean visible = true;
	/**
	 * When set, it enables the satellite view's sky plot and allows the compass background tint.
	 */
	public NmeaStreamReader nmeaReader;
	/**
	 * -1 means no provider status was reported; drawSatellites uses this to choose its fallback
	 * message.
	 */
	public int locationStatus = -1;
	public String statusText  = null;

	// ------------------------------------------------------------------------
	// CONSTRUCTOR
	// ------------------------------------------------------------------------	
	public GpsScreen()
	{
	}
	
	// ------------------------------------------------------------------------
	// Show previous / next view
	// ------------------------------------------------------------------------	
	public void onZoomChanged(int level)
	{		
		// The view count is 3 with Bluetooth and 2 without, and level is wrapped into that range.
		// For example, with 3 views level -1 gives (3-1)%3 = 2, the satellite view, and level 4
		// gives 1. A level below -nScreens gives a negative viewMode, which paint does not match.
		int nScreens = Utils.hasBluetooth ? 3 : 2;
		viewMode = ( nScreens + level ) % nScreens;
		repaint();
	}
	
	// ------------------------------------------------------------------------
	// Set satellite list for display
	// ------------------------------------------------------------------------
	public void setSatellites(NmeaStreamReader nmeaReader)
	{
		this.nmeaReader = nmeaReader;
	}
	
	// ------------------------------------------------------------------------
	// Draw ! (switch between modes)
	// ------------------------------------------------------------------------	
	public void paint(Graphics g)
	{
		if (Utils.debug) System.out.println("GPS Display..paint");
		// Any viewMode outside 0..2 falls through every case and draws nothing.
		switch (viewMode)
		{		
			// MAP:
			case 0:
					super.paint(g);
					break;
			// COMPASS:
			case 1:
					drawCompass(g);
					break;
			// SATELLITES:
			case 2:
					drawSatellites(g);
					break;
		}			
	}

	
	// ------------------------------------------------------------------------
	// Called by: paint()
	// ------------------------------------------------------------------------		
	public void drawCompass(Graphics g)
	{
		// Screen size
		width = getWidth();
		height= getHeight();
		// Large, Bold, Proportional
		Font fontLarge  = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_LARGE);
		// Row height of a data box: the large font height plus 5 pixels of padding.
		int cellHeight = fontLarge.getHeight()+5;			
		// Medium, Plain, Proportional
		Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);			
		// Small,  Bold,  Proportional
 		Font fontTiny   = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_SMALL);
 		// Font of the altitude and speed rows
 		Font fontRow    = fontLarge;
 		// -----------------------------------------------------------------

 		// Compute Y position dynamically
 		int y_compass = fontLarge.getHeight()*2 + 10;
 		
 		// Split the screen horizontally OR vertically ?
 		int halfWidth = width/2;
 		// True when the space under the two header rows is at least width-100. For example, at
 		// 240x320 with a 20-pixel font, y_compass is 50, and 270 >= 140 puts the fields above the
 		// compass.
 		boolean split_horizontal = ( ( height-y_compass ) >= ( width-100 ) );

 		// Compute rows needed
 		int rows = 4;
 		// A target adds a fifth row for distance and name, and moves the compass down by one cell.
 		if (targetPoint!=null)
 		{
 			y_compass += cellHeight;
 			rows++;
 		}

 		// Split screen horizontal
 		int compassDiameter, radiusX, radiusY;
		if (split_horizontal)
		{
			// Horizontal position (top)
			radiusX =  width   / 2;
			// The compass is centred in the area below y_compass, and its diameter is the smaller
			// of the width and that area's height. In the 240x320 example, radiusY is 135+50 = 185
			// and the diameter is 240.
			radiusY = (height-y_compass)/2+y_compass;
			compassDiameter=(width<(height-y_compass) ? width : (height-y_compass));
			
			// Decrease row font if overlap detected
			if (fontLarge.charsWidth("Sp:000m".toCharArray(),0,7 ) > halfWidth)
			{
				// Used when the sample text "Sp:000m" is wider than half the screen, so the
				// altitude and speed rows fit in their column.
				fontRow=fontMedium;
			}						
		}
		// Split screen vertical
		else
		{
			// Width of the data fields on the left
			halfWidth=width-height;
			
			// At least 100 pixel for the data fields
			if (halfWidth < 100) halfWidth=100;
			
			// Compass centered in the remaining space
			radiusX = halfWidth + (width-halfWidth)/2;
			// For example, at 320x240 width-height is 80, which is raised to 100, so the compass
			// centre is at x = 100 + 110 = 210. The diameter still comes from height minus
			// y_compass.
			radiusY = height/2;
			compassDiameter = -0+(width<(height-y_compass) ? width : (height-y_compass));
		}

 		
		// -----------------------------------------------------------------
		// Background (tinted when a valid fix is available)
		// -----------------------------------------------------------------
		// Status 1: location provider available
		if (lastFix!=null && lastFix.valid && (nmeaReader!=null || locationStatus==LocationProvider.AVAILABLE))
				g.setColor(0xA0A0FF);		
		else	g.setColor(0x909090);		
	
		// The background fills the whole screen before the height field is reduced for the label
		// bar.
		g.fillRect(0,0,width,height);
		
		// -----------------------------------------------------------------
		// Data fields
		// -----------------------------------------------------------------
		if (labelFont!=null) height-=labelFont.getHeight(); 
		// Alt, Lat, Speed, Lon, Target distance
		int cpos_x   = 0;
		int cpos_y   = 0;		
		// In the horizontal layout, cpos_x alternates between two columns, giving Alt|Lat, then
		// Sp|Lon, then the target row. In the vertical layout, every row stacks in the left
		// column.
		for (int row=0; row<rows; row++)
		{
			// -----------------------------------------------------------------
			// Set fixed or variable positions
			// -----------------------------------------------------------------
			int boxWidth  = halfWidth;
			int boxHeight = cellHeight;
			
			// Target row uses full width or double height
			if (row==4)
			{
				// Horizontal
				if (split_horizontal)
				{
					boxWidth = width;
				}
				else
				{
					boxHeight = cellHeight*2;
				}
			}
			
			// Draw box around
			g.setColor(0x000000);
			// A black frame inset by one pixel inside a white frame gives each box a two-tone
			// border.
			g.drawRect(1+cpos_x*halfWidth,1+cpos_y*cellHeight,boxWidth-2,boxHeight-2);
			g.setColor(0xFFFFFF);			
			g.drawRect(   cpos_x*halfWidth,   cpos_y*cellHeight,boxWidth-0,boxHeight-0);
			g.setColor(0x000000);

			// Compute drawing position
			int x=4+cpos_x*halfWidth;
			int y=2+cpos_y*cellHeight;
			
			// Layout content
			switch(row)
			{
				case 0: g.setFont(fontRow); 
						g.drawString("Alt:"+(int)altitude+"m" ,x, y, Graphics.TOP|Graphics.LEFT);
						break;
				case 1: g.setFont(fontMedium);
						drawValue(g,x,y, true, latitude, true);
						break;
				case 2: g.setFont(fontRow); 
						// Speed is shown with one decimal by truncation, so 12.37 becomes
						// "Sp:12.3km".
						g.drawString("Sp:"+(int)speed+"."+(((int)(speed*10))%10)+"km", x, y, Graphics.TOP|Graphics.LEFT );
						break;
				case 3: g.setFont(fontMedium); 
						drawValue(g,x,y,false, longitude, true);						
						break;
				// Row 4 exists only when targetPoint is non-null, so the name lookup below has a
				// target. In the vertical layout the box is two cells high, and the name moves to
				// the second line.
				case 4: int distance = getDistanceToTarget();
						g.drawString("Dist:"+formatDistance(distance),x,y, Graphics.TOP|Graphics.LEFT );
						if (!split_horizontal) y+=cellHeight;
						// Right-aligned to the box edge. The target row always starts in column 0,
						// so boxWidth-2 is its right edge.
						g.drawString(targetPoint.name,boxWidth-2,y, Graphics.TOP|Graphics.RIGHT );
						break;
				default:
						break;
			}

			// Split horizontal -> which row ?
			if (!split_horizontal) cpos_y++;
			else
			if (++cpos_x==2)
			{
				cpos_x=0;
				cpos_y++;
			}
		}

		// -----------------------------------------------------------------
		// Compass
		// -----------------------------------------------------------------
		compassDiameter-=5;
		g.setColor(0x000000);
		// compassDiameter was reduced by 5 first. A black disk 5 pixels smaller and a white disk
		// 11 pixels smaller leave a 3-pixel rim: a value of 240 becomes 235, giving disks of 230
		// and 224.
		g.fillArc(radiusX-(compassDiameter-5)/2,radiusY-(compassDiameter-5)/2,(compassDiameter-5),(compassDiameter-5),0,360);
		g.setColor(0xFFFFFF);
		g.fillArc(radiusX-(compassDiameter-11)/2,radiusY-(compassDiameter-11)/2,(compassDiameter-11),(compassDiameter-11),0,360);
		g.setColor(0x000000);
 		g.setFont(fontRow);


 		int tics  = 32;

 		// The dial is rotated by the negated heading so the current direction of travel points up.
 		// A NaN heading leaves the dial north-up.
 		double direction= -heading;
 		// The float cast keeps NaN, and NaN skips the target arrow below.
 		double target   = (float)getBearingToTarget();
 		if (!Double.isNaN(target)) { }

 		// When not available, draw with north up
 		if (Double.isNaN(direction)) direction = 0;
 			
 		// -----------------------------
 		// Start drawing tics
 		// -----------------------------
 		for (int i=0; i<tics; i++)
 		{
 			// 32 tics in integer degrees, so i=1 gives 11 rather than 11.25. ro puts each tic on
 			// the black disk's outer edge. y is negated because screen y grows downward.
 			int tic = i*360/tics;
 			int ro  = (compassDiameter-5)/2;
 			float rad = (float)Math.toRadians(tic+direction);
 			int x0  = (int)( Math.sin(rad)*ro);
 			int y0  =-(int)( Math.cos(rad)*ro);

 			// Every 4th tic is longer
 			int ofs = 8;
 			// The tic length is the radius divided by ofs, so the smaller divisor 6 makes every
 			// fourth tic longer.
 			if (i%4==0) ofs = 6;

 			// -------------------------------------------
 			// Line coordinates
 			g.drawLine(radiusX+x0,radiusY+y0,radiusX+x0-x0/ofs,radiusY+y0-y0/ofs);

 			// -------------------------------------------
			// Note cardinal points
			// -------------------------------------------
			if ((i%(tics/4))==0)
			{
				// Choose cardinal
				g.setFont(fontLarge);
				// True for i = 0, 8, 16 and 24. i*4/32 gives 0..3, which picks N, E, S or W,
				// placed at 80% of the radius.
				g.drawChar( "NESW".charAt( (i*4/tics) ), 
							radiusX+x0*8/10,
							radiusY+y0*8/10-fontLarge.getHeight()/2,
							Graphics.TOP | Graphics.HCENTER );

				// The base points are the tic vector turned by 90 degrees and scaled to 1/6, and
				// the tip lies at half the radius. North is filled while the other three points
				// are outlined.
				if (i==0) g.fillTriangle(
							radiusX+y0/6,
							radiusY-x0/6,
							radiusX-y0/6,
							radiusY+x0/6,
							radiusX+x0/2,
							radiusY+y0/2
							);
				else
				{
					g.drawLine(radiusX+y0/6,radiusY-x0/6,radiusX+x0/2,radiusY+y0/2);
					g.drawLine(radiusX-y0/6,radiusY+x0/6,radiusX+x0/2,radiusY+y0/2);
				}
			}

 		} // Tics

 		// ------------------------------------------------
 		// Draw north / south Pointer
 		// ------------------------------------------------
 		int r = compassDiameter/2-30;
 		
		// Only if heading available
 		if (!Double.isNaN(heading))
 		{
 			// Draw destination indicator
 			{
 				// Compute target pointer
  				if (!Double.isNaN(target))
  				{
 					// The arrow runs from half of r+40 out to 105% of it, with a base widened by
 					// ±10% perpendicular to the bearing. It is rotated with the dial so it shows
 					// the bearing relative to travel.
 					float rad = (float)Math.toRadians(target+direction);
 					int x= (int)( Math.sin(rad)*(r+40));
 					int y=-(int)( Math.cos(rad)*(r+40));
 			        // Draw arrow
 					g.setColor(0x0000FF);
 					g.fillTriangle(radiusX+x        /2,                radiusY+y/2,
 								   radiusX+x*21/20 -y/10,radiusY+y*21/20 +x/10,
 								   radiusX+x*21/20 +y/10,radiusY+y*21/20 -x/10);
 				}
 			}

 			// Compute heading pointer
 			int dir = (int)(heading+direction);
 	
			// Needle tip position
			float rad = (float)Math.toRadians(heading + direction);			
			// Because direction is -heading, heading+direction is 0 for any finite heading. The
			// tip is therefore (0,-r), straight up from the centre.
			int x1 = (int)( Math.sin(rad)*r);
			int y1 = (int)(-Math.cos(rad)*r);
 			 
			// Position rotated by 135 degrees
			rad = (float)Math.toRadians(heading+135 + direction);
			int x2 = (int)( Math.sin(rad)*r);
			int y2 = (int)(-Math.cos(rad)*r);

			// North (Red)
			g.setColor(0xFF0000);
			// Both triangles share the tip and the point at 60% of the needle, and mirror their
			// side points at 50% with a ±1/3 perpendicular offset. For r=90 the points are
			// (0,-90), (±30,-45) and (0,-54) relative to the centre.
			g.fillTriangle(
			  radiusX+x1,
			  radiusY+y1,
			  radiusX+x1*5/10-y1/3,
			  radiusY+y1*5/10+x1/3,
 			  radiusX+x1*6/10
			  ,radiusY+y1*6/10
			);
			// North (Red)
			g.fillTriangle(
			  radiusX+x1,
			  radiusY+y1,
			  radiusX+x1*5/10+y1/3,
			  radiusY+y1*5/10-x1/3,
 			  radiusX+x1*6/10,
			  radiusY+y1*6/10
			);
			// South
			g.fillTriangle(
			  radiusX+x1,
			  radiusY+y1,
			  radiusX-x1-y1/4,
			  radiusY-y1+x1/4,			
 			  radiusX-x1*8/10,
              radiusY-y1*8/10
			);
			// South
			g.fillTriangle(
			  radiusX+x1,
			  radiusY+y1,
			  radiusX-x1+y1/4,
			  radiusY-y1-x1/4,			
			  radiusX-x1*8/10,
			  radiusY-y1*8/10			    
			);
 		}
 		// Draw center circle
		g.setColor(0x000000);
		int circleSize=5;
		g.drawArc(radiusX-circleSize/2,radiusY-circleSize/2,circleSize,circleSize,0,360);
		
 		// Time and date of the last fix
		String time = "--:--:--";
		String date = "--/--/--";
		
		// fixTime set ? then compute date/time
		if (fixTime!=-1L)
		{
			Calendar fixData=Calendar.getInstance();
			// fixTime is read as milliseconds for Date and split with the default Calendar. MONTH
			// is zero-based, hence the +1, and the year is cut to its last two digits by zeroPad.
			fixData.setTime(new Date(fixTime));

			time = 	zeroPad(   fixData.get(Calendar.HOUR_OF_DAY),2) +":"+
					zeroPad(   fixData.get(Calendar.MINUTE),2)      +":"+
					zeroPad(   fixData.get(Calendar.SECOND),2);

			date = 	zeroPad(   fixData.get(Calendar.DAY_OF_MONTH),2)+"/"+
					zeroPad( 1+fixData.get(Calendar.MONTH),2)        +"/"+
					zeroPad(   fixData.get(Calendar.YEAR),2)          ;
		}

 		g.setFont(fontMedium);
		// In the horizontal layout the clock sits just below the data boxes. Otherwise it sits at
		// the top right of the compass area. The status bar below then uses the already reduced
		// height.
		if (split_horizontal)
		{
			// Plot clock below data fields
			g.drawString(time,0,    y_compass,Graphics.TOP|Graphics.LEFT );
		    g.drawString(date,width,y_compass,Graphics.TOP|Graphics.RIGHT);
		}
		else
		{
			// Plot clock above compass
			g.drawString(time,halfWidth+4,0,Graphics.TOP|Graphics.LEFT );
		    g.drawString(date,width,      0,Graphics.TOP|Graphics.RIGHT);
		}
		// ------------------------------------------------
		// Draw footer/labels
		// ------------------------------------------------
 		paintStatusBar(g, height-fontLarge.getHeight() );
	}
	
	public String zeroPad(int src, int width)
	{
		// Pads on the left with zeros up to width, or keeps only the last width characters:
		// zeroPad(7,2) gives "07" and zeroPad(123,2) gives "23".
		String digits = "" + src;
		while (digits.length()<width) digits="0"+digits;
		if (digits.length()>width)
		{
			int off = digits.length()-width;
			digits  = digits.substring(off);
		}
		return digits;
	}
	


	// ------------------------------------------------------------------------------
	// Called by: paint()
	// ------------------------------------------------------------------------------	
	public void drawValue(Graphics g, int x, int y, boolean isLatitude, double point, boolean drawPrefix)
	{
		// The first argument passed to formatCoordinate is the negation of isLatitude, and the
		// value is narrowed to float before formatting.
		g.drawString(MapCanvas.formatCoordinate(!isLatitude,(float)point, drawPrefix).toString(), x, y, Graphics.TOP|Graphics.LEFT );
	}
	

	// ------------------------------------------------------------------------
	// Open new track
	// ------------------------------------------------------------------------
	public void setTrack(GpsTrack track, boolean newTrack)
	{
		// Opening a track always switches to the map, since level 0 maps to view 0 for either view
		// count.
		onZoomChanged(0);
		super.setTrack(track, newTrack);
	}

	// -------------------------------------------------------------
	// Draw string without checking ends + centering it
	// -------------------------------------------------------------
	public void drawCentered( Graphics g, String txt, int x, int y )
	{
		// Centres the text by shifting left by half its width in the current font.
		g.drawString(txt, x-g.getFont().stringWidth(txt)/2, y, Graphics.TOP | Graphics.LEFT );
	}
	
	// ------------------------------------------------------------------------------
	// Called by: paint()
	// ------------------------------------------------------------------------------
	public void drawSatellites(Graphics g)
	{		
		// These locals shadow the fields, so this view leaves width and height unchanged.
		int width   = getWidth();
		int height  = getHeight();

		g.setColor(0xFFFFFF);
		g.fillRect(0,0,width,height);
		g.setColor(0x000000);
		g.drawRoundRect(0, 0, width, height,10, 10);
		
		int h = height;
		// h leaves room for the label bar at the bottom.
		if (labelFont!=null) h-=labelFont.getHeight();
		
		if (nmeaReader!=null)
		{
			
			int satWidth   = 16;		
			// The sky view centre sits at half of h minus the 50-pixel strip used by the signal
			// bars.
			int radiusY    = (h-50)/2;
			int radiusX    = width/2;
	
			Font fontLarge    = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_LARGE);
			Font fontMono     = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			
			g.setColor(0x000000);
	
			// small circle		
			int radius     = width/5;
			g.setFont(fontMono);
			g.drawArc(radiusX-radius,radiusY-radius,2*radius,2*radius,0,360);
	
			// big circle
			radius     = width/3;
			g.drawArc(radiusX-radius,radiusY-radius,2*radius,2*radius,0,360);
	
			// Radius for the elevation scale
			radius     = width/2;
			// Each satellite gets a bar 16 pixels wide whose height in pixels equals its snr, with
			// its bottom 14 pixels above h and its prn drawn underneath.
			for (int i=0; i<nmeaReader.satelliteCount; i++)
			{
				// Indicates signal strength
				NmeaStreamReader.Satellite sat = nmeaReader.satellites[i];
				g.setColor(0x80FF80);
				g.fillRoundRect(i*satWidth+1,h-12-sat.snr-2,satWidth-2,sat.snr,4,4);
				g.setColor(0x000000);
				g.drawRoundRect(i*satWidth+1,h-12-sat.snr-2,satWidth-2,sat.snr,4,4);
	
				// Draw satellite number
				String txt = Integer.toString(sat.prn);
				int fontWidth = g.getFont().stringWidth(txt);
				g.drawString( txt, i*satWidth+4, h, Graphics.BOTTOM|Graphics.LEFT );
	
				// Compute position
				int ra = ((90-sat.elevation)*radius/90)/2;
				float rad = (float)Math.toRadians(sat.azimuth);
	
				// Azimuth 0 plots straight up and 90 to the right.
				int x = radiusX+(int)( Math.sin(rad)*ra);
				int y = radiusY-(int)( Math.cos(rad)*ra);
	
				// Draw satellite in the sky view
	    		g.setColor(0x806060);
	    		g.fillRoundRect(x-8,y-8,16,16,4,4);
	    		g.setColor(0x000000);
	    		g.drawRoundRect(x-8,y-8,16,16,4,4);
				g.setColor(0xFFFFFF);
				g.drawString(txt, x-fontWidth/2, y-6, Graphics.TOP|Graphics.LEFT );
			}
	
			// Status messages
			g.setColor(0x000000);
			if (nmeaReader.satelliteCount==0) g.drawString("NO SATELLITE", 0, h/2, Graphics.BOTTOM|Graphics.LEFT );
			// Shown whenever the inherited fix is missing or invalid, even if satellites are
			// listed.
			if (lastFix==null || !lastFix.valid)
			{
				g.setColor(0xFF0000);
				g.drawString("NO VALID POS", 0, 0, Graphics.TOP|Graphics.LEFT );
			}
		} else
		if (locationStatus!=-1)
		{
			Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			g.setFont(fontLarge);
			// Status 1: location provider available
			g.setColor(locationStatus==LocationProvider.AVAILABLE ? 0x00FF00:0xFF0000);
			drawCentered(g,"Location status is:",width/2,0);
			g.setColor(0x000000);
			drawCentered(g,statusText,width/2,h/2-fontLarge.getHeight());
			drawCentered(g,"Code:"+locationStatus,width/2,h/2+fontLarge.getHeight());
		} else
		{
			g.setColor(0x000000);
			g.drawString("No GPS used", 0, h/2, Graphics.BOTTOM|Graphics.LEFT );
		}
	}	
	
	// ------------------------------------------------------------------------
	// Called when new location update is available
	// ------------------------------------------------------------------------
	public void onLocationUpdate(LocationFix fix)
	{
		// The fields keep the last fix for the compass, and the superclass still receives the fix
		// for the map.
		speed     = fix.speed;
		latitude  = fix.lat;
		longitude = fix.lon;
		heading   = fix.heading;
		altitude  = fix.altitude;
		fixTime   = fix.time;
		// Leave the rest to the MAP 
		super.onLocationUpdate(fix);
	}
}
