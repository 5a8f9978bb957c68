/*
 * Draws a place on the map canvas, either as a small shape or icon (drawMarker) or as a
 * word-wrapped text balloon (drawBubble). It also loads a marker's image on a separate thread.
 * Both draw methods turn the place's map coordinates into pixels by dividing its offset from the
 * map centre by 2^(17-zoom) and adding the canvas centre. The shared sentinel has no style of its
 * own: each draw call copies the place's mode, colours, image and size into it, and image loading
 * for it is left to the Place's own runnable.
 */
package unnamed;

import com.flurry.agent.Agent;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapMarker implements Runnable {

	public int kind=0; //0: balloon, 1: sun, 2: hidden, 3: diamond, 4: ring, 5: icon
	public int fillColor=0xFF8080;
	public int textColor=0xFFFFFF; //white
	public int bubbleWidth=90;
	public int bubbleHeight=80;
	public String imageUrl=null;
	public Image icon=null;
	public int iconOffsetX=0;
	public int iconOffsetY=0;
	private boolean loading=false;
	
	public  static int DEFAULT_WIDTH=90;
	public static  int DEFAULT_HEIGHT=80;
	public int tailHeight=15;
	public  int bubbleOffsetX=30;
	
	public MapController owner=null;
	
	/**
	 * Its copied fields are overwritten at the start of every drawMarker and drawBubble call, so
	 * it can render any place in turn.
	 */
	public static MapMarker sentinel=new MapMarker();
	
	
	public void drawMarker(Graphics g, Place place, MapCanvas map) {
		if (this==sentinel) {
			this.kind = place.mode;
		 fillColor=place.color;
		 textColor=place.textColor;
		
		this.imageUrl=place.imageUrl;
		
		this.icon=place.image;
		this.bubbleWidth=place.iconWidth;
		this.bubbleHeight=place.iconHeight;
		}
		
		
		// Hidden places are neither drawn nor cause any image load.
		if (  kind == 2)  return;
		
		if (icon==null && imageUrl!=null ) {
			// A marker loads its own image unless it is already loading, while the sentinel starts
			// the Place's own loader unless that Place is already loading.
			if (this!=sentinel && !loading)
				(new Thread(this)).start();
			else if (this==sentinel && !place.loading)
			{
				Thread t = new Thread(place);
				t.start();
			}
		}
		
		
		int zoom=map.getZoom();
		// Example: at zoom 15 the scale is 4, so a place 400 units east of the map centre lands
		// 100 pixels right of the canvas centre.
		int scale=1<<(17-zoom);
		int xx=map.originX+map.canvasWidth/2;
		int yy=map.originY+map.canvasHeight/2;
		int x=xx+(place.tileX-map.centerX)/scale;
		int y=yy+(place.tileY-map.centerY)/scale;

		// Culls points left or above by more than the bubble size, and points past the right or
		// bottom edge of the canvas.
		if (x>-bubbleWidth && y>-bubbleHeight && x<map.canvasWidth+map.originX && y<map.canvasHeight+map.originY) {
			if (icon==null)
				{

				int dx= x-(map.canvasWidth/2);
				if (dx<0) dx=-dx;

				int dy= y-(map.canvasHeight/2);
				if (dy<0) dy=-dy;

				g.setColor(fillColor);

				switch (kind) {

				case 1: //sun
					g.fillArc(x+9, y-16, 8, 8, 0, 360);
					g.setColor(0x000000);
					g.drawLine(x, y, x+10, y-10);
					g.drawArc(x+9, y-16, 8, 8, 0, 360);
					break;

				case 3: //diamond
					g.fillTriangle(x-5, y, x, y-5, x, y+5);
					g.fillTriangle(x+5, y, x, y-5, x, y+5);
					g.setColor(0x000000);
					g.drawLine(x-5, y, x, y-5);
					g.drawLine(x, y-5, x+5, y);
					g.drawLine(x+5, y, x, y+5);
					g.drawLine(x, y+5, x-5, y);
					break;
				case 4: //ring
					g.fillArc(x-5, y-5, 10, 10, 0, 360);
					g.setColor(0x000000);
					g.drawArc(x-5, y-5, 10, 10, 0, 360);
					break;
				default: //balloon

					// A plain balloon with no image becomes, once, an icon marker using the
					// bundled neutral pin, and later draws take the icon path. The check below
					// covers the case where no image came back.
					if (kind==0 && imageUrl==null && icon==null) {
						imageUrl="/pin_neutral.png";
						this.kind=5; //icon
						icon=ImageCache.load(imageUrl);	

						iconOffsetX=-3;
						iconOffsetY=5;
					}
					
					
					
					if (icon==null) {
					g.fillRoundRect(x+5, y-25, 12,  12, 9, 9);
					g.setColor(0x000000);
					g.drawRoundRect(x+5, y-25, 12,  12, 9, 9);
					g.setColor(fillColor);
					g.fillTriangle(x, y, x+11,  y-13, x+6, y-17);
					g.setColor(0x000000);
					g.drawLine(x, y, x+11, y-13);
					g.drawLine(x, y, x+6, y-17);
					}
					else {
						g.setColor(fillColor);
						g.drawImage(icon, x+iconOffsetX, y+iconOffsetY, Graphics.BOTTOM |Graphics.LEFT);
						g.fillArc(x+iconOffsetX+4, y+iconOffsetY - 29, 14, 14,0, 360);
					}
					
					break;
				}
				} else {
					// Icons of other kinds get a textColor-filled rounded frame 2 pixels larger on
					// every side, centred on x above a tail. Kind 5 icons are placed only by their
					// offsets.
					if (kind !=5) {
					g.setColor(textColor);
					g.fillRoundRect(x-icon.getWidth()/2-2,  y-10-(icon.getHeight()+2), icon.getWidth()+4 ,  icon.getHeight()+4, 6, 6);
					g.fillTriangle(x, y, x+11,  y-13, x+6, y-17);
					g.drawImage(icon, x-icon.getWidth()/2, y-10, Graphics.BOTTOM |Graphics.LEFT);
					} else {
						g.drawImage(icon, x+iconOffsetX, y+iconOffsetY, Graphics.BOTTOM |Graphics.LEFT);
					}

				}
		}
	
	}
	
	/**
	 * Draws the place's name, description and address as wrapped text in a white rounded balloon
	 * whose tail points at the place. A place with no text at all is drawn as a red-highlighted
	 * marker instead.
	 */
	public void drawBubble(Graphics g, Place place, MapCanvas map) {
		
		if (this==sentinel) {
			this.kind = place.mode;
		 fillColor=place.color;
		 textColor=place.textColor;
		 
		this.imageUrl=place.imageUrl;
		this.icon=place.image;
		this.bubbleWidth=place.iconWidth;
		this.bubbleHeight=place.iconHeight;
		}
		
		
		int zoom=map.getZoom();
		int scale=1<<(17-zoom);
		int xx=map.originX+map.canvasWidth/2;
		int yy=map.originY+map.canvasHeight/2;
		int x=xx+(place.tileX-map.centerX)/scale;
		int y=yy+(place.tileY-map.centerY)/scale;


		int dx= x-(map.canvasWidth/2);
		if (dx<0) dx=-dx;

		int dy= y-(map.canvasHeight/2);
		if (dy<0) dy=-dy;

		//Balloon stuff
		g.setColor(0xFF8080);
		g.setColor(0xFFFFFF);
		int tailHeight=this.tailHeight;
		
		g.setFont(Utils.font);

		Font f = g.getFont();
		
		int lineHeight=f.getHeight();

		int bubbleOffsetX=this.bubbleOffsetX;

		// a place without any text is drawn as a highlighted marker instead of a bubble
		if (place.description.equals("") && place.address.equals("") && place.name.equals("")) {
			
			if (icon!=null) {
				this.tailHeight=icon.getHeight()-iconOffsetY;
				int bubbleOffsetY=bubbleOffsetX+iconOffsetX;
				int savedTextColor=textColor;
				place.textColor=0xFF0000;
				drawMarker(g, place, map);
				place.textColor=savedTextColor;
			} else {
				int savedFillColor=fillColor;
				fillColor=0xFF0000;
				drawMarker(g, place, map);
				fillColor=savedFillColor;
			}
			return;
			}
			
		// Runs before stripTags rewrites the description below, so it reads the text as received.
		// The result is cached on the place.
		if (place.imageName==null ) place.imageName=Utils.extractImageSrc(place.description);

		Image image=null;
		if (place.imageName !=null) image=ImageCache.loadImage("http://img.example/mob/img.php?out=png&sizex=30&url="+ Utils.escapeUrl(place.imageName), null, true);
		
		// The stripped text is stored back in the place, so later draws reuse it.
		place.description=Utils.stripTags(place.description);
		place.address=Utils.stripTags(place.address);
	
		String s = place.name+'\n'+place.description+'\n'+place.address;

		// With sizes 90x80, offset 30, tail 15 and the point at (100,200), the box spans x 70 to
		// 160 and y 105 to 185.
		g.fillRoundRect(x-bubbleOffsetX, y-( bubbleHeight+tailHeight), bubbleWidth,  bubbleHeight, 10, 10);
		g.fillTriangle(x+8, y-8, x+10, y-tailHeight, x+15, y-tailHeight);

		g.setColor(0x000000);
		g.drawRoundRect(x-bubbleOffsetX, y-( bubbleHeight+tailHeight), bubbleWidth,  bubbleHeight, 10, 10);
		g.drawLine(x+8, y-8, x+10, y-tailHeight);
		g.drawLine(x+8, y-8, x+15, y-tailHeight);

		int yline=y-tailHeight-bubbleHeight+2;
		int textX=x-bubbleOffsetX+4;
		if (image!=null) {
			g.drawImage(image, textX, yline, Graphics.TOP|Graphics.LEFT);
			yline+= image.getHeight();
		}
		int foffsetX=(bubbleWidth-2)/5;

		// word-wrap the text into the bubble
		do {
			s=s.trim();
			int el=s.indexOf('\n');
			if (el==-1) el=s.length();
			// When the text up to the next newline is too wide, i becomes the most characters that
			// stay narrower than the bubble. The scan then steps back to a space, newline, '-' or
			// '.'. Example: "hello world" with eight characters fitting gives i=8, and the scan
			// back finds the space at 5. The line drawn is "hello", and "world" follows after
			// trim.
			if (f.substringWidth(s, 0, el)>bubbleWidth) {
				int i=0;
				while (i+1 < s.length() && f.substringWidth(s, 0, i+1 )<bubbleWidth) i++;
				el=i-1;
				char c;
				do {
					c=s.charAt(i--);
				} while (c!='\n' && c!=' ' && c!='-' && c!='.' && i>0);
				// If no break character is found, the line is cut at i-1 characters, mid-word.
				if (i!=0) el=i+1;
			}
			g.drawString(s.substring(0,el),textX, yline, Graphics.TOP|Graphics.LEFT) ;
			s=s.substring(el);
			yline+=lineHeight;
		} while (s.length()>0 && yline+lineHeight < y-tailHeight);
		// A white segment erases the border where the tail meets the box, joining the two shapes.
		g.setColor(0xFFFFFF);
		g.drawLine(x+10, y-tailHeight, x+15, y-tailHeight);

		this.tailHeight=tailHeight;
	}
	public MapMarker copy() {
		MapMarker m=new MapMarker();
		return m;
	}
	/**
	 * Switches to kind 5, so drawMarker places the image's bottom-left corner at the point plus
	 * these offsets.
	 */
	public  void setIcon(Image icon, int x, int y) {
		kind=5; //icon
		this.icon=icon;
		iconOffsetX=x;
		iconOffsetY=y;
	}
	public int loadCount=0;
	
	public synchronized int getLoadCount() {
		return loadCount;
	}
	/**
	 * Both counters return the value from before the change.
	 */
	public synchronized int incrementLoadCount() {
		return loadCount++;
	}
	public synchronized int decrementLoadCount() {
		return loadCount--;
	}
	
	
	/**
	 * Runs on the thread started by drawMarker. loading stays true meanwhile, so repeated draws
	 * start no second load. An exception or a non-200 response clears imageUrl, which stops
	 * further load attempts.
	 */
	public void run() {
		try {
		loading=true;
		
		
		try {
			if (imageUrl!=null && icon==null) {
				// wait while more than two images are loading
				while (getLoadCount()>2) {
					Thread.sleep(500);
				}
				incrementLoadCount();
				
			if (!imageUrl.startsWith("http://")) {
				icon= ImageCache.load(imageUrl);
			}
			else {
				HttpConnection c=HttpLoader.openConnection(imageUrl);
				if (c.getResponseCode() != HttpConnection.HTTP_OK) {
					imageUrl=null;
				} else {
					icon = Utils.loadImage( c.openInputStream());
					// Images wider than 40 pixels are redrawn through drawScaledImage with 40 as
					// the size.
					if (icon.getWidth()>40)
						icon = Utils.drawScaledImage(null, 0, 0, icon, 40);
					if (owner!=null) {
					}
				}
				c.close();
			}
			

			decrementLoadCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			decrementLoadCount();
			imageUrl=null;
		}
		
		// Clearing the flag lets a later draw retry while imageUrl is set and icon is still null.
		loading=false;
		} catch (Throwable e) {
			Agent.doLogException(e, 384);
		}
	}
	
}
