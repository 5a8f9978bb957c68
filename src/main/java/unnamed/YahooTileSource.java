/*
 * Builds a road or aerial tile URL, flipping the row as 2^(17-zoom)/2-1-y (at zoom 15, y=0 becomes
 * 1) and sending zoom+1. isValid always returns false.
 */
package unnamed;

public class YahooTileSource implements TextProvider {
	public String name="YahooMap";
	public boolean aerial=false;
	

	
	public String format(int x, int y, int zoom, int tileSize) {
		int flippedY=((1 << (17-zoom)) >> 1)-1-y;
		int yahooZoom=zoom+1;
		String url;
		if (aerial)
			url="http://aerial.maps.yimg.com/tile?v=1.4&t=a";
		else
			url="http://png.maps.yimg.com/png?v=3.1.0";

		url+="&x="+x+"&y="+flippedY+"&z="+yahooZoom;

		return url;
	}

	public boolean isValid() {
		return false;
	}

	public String getText() {
		return name;
	}

	
}
