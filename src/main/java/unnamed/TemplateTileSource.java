/*
 * Builds a tile URL by filling placeholders in a template. It fills a bounding box from the tile's
 * edges in longitude and latitude, the tile x and y, the level as both 17-zoom and zoom, and an
 * optional quad key. Each placeholder replaces only its first occurrence. isValid reports the
 * enabled flag, and getText reports the name.
 */
package unnamed;

public class TemplateTileSource implements TextProvider {
	public TemplateTileSource() {
		
	}
	public TemplateTileSource(String name, String urlTemplate) {
		this.name=name;
		this.urlTemplate=urlTemplate;
	}
	public String urlTemplate="";
	public char[] quadDigits={'0','1','2','3'}; 
	public boolean enabled=true;
	public String name="Generic"; 
	
	public String format(int x, int y, int zoom, int tileSize) {

		String url=urlTemplate;
		// Tile edges in map units are index times tileSize times 2^zoom. Example: zoom 2, tileSize
		// 256 and x=3 give longitudes from 3072 to 4096. minlat comes from edge y+1.
		int scale=1<<zoom;
		float minlon=MapCanvas.xToLon(x*scale*tileSize);
		float minlat=MapCanvas.yToLat((y+1)*scale*tileSize);
		float maxlon=MapCanvas.xToLon((x+1)*scale*tileSize);
		float maxlat=MapCanvas.yToLat((y)*scale*tileSize);
	

		
		// "!bbox!" expands into the four corner placeholders first, so the next four lines fill
		// them.
		url=Utils.replaceFirst(url, "!bbox!", "!minlon!,!minlat!,!maxlon!,!maxlat!");
		url=Utils.replaceFirstFloat(url, "!minlon!", minlon);
		url=Utils.replaceFirstFloat(url, "!minlat!", minlat);
		url=Utils.replaceFirstFloat(url, "!maxlon!", maxlon);
		url=Utils.replaceFirstFloat(url, "!maxlat!", maxlat);
		
		url=Utils.replaceFirstInt(url, "!x!", x);
		url=Utils.replaceFirstInt(url, "!y!", y);
		url=Utils.replaceFirstInt(url, "!z!", 17-zoom); 
		url=Utils.replaceFirstInt(url, "!zoom!", zoom); 
		
		// "!quad!" or "!quad,abcd!" where the optional four characters replace the quad key digits
		if (urlTemplate.indexOf("!quad")!=-1) {
			int pos=urlTemplate.indexOf("!quad");
			int endPos=urlTemplate.indexOf('!', pos+1);
			int commaPos=urlTemplate.indexOf(',', pos+1);
			if (commaPos!=-1 && commaPos < endPos ) {	
				String digits=urlTemplate.substring(commaPos+1, endPos);
				System.out.println(digits);
				// Exactly four characters after the comma are read. They stay in quadDigits for
				// later calls.
				for (int i=0; i<4;i++) {
					quadDigits[i]=digits.charAt(i);
				}
			}
		
			// The whole token, from pos through its closing '!', is replaced in one step.
			url=Utils.replaceFirst(url, urlTemplate.substring(pos, endPos+1), CachedTile.toQuadKey(x, y, zoom, quadDigits));
			
		}

		return url;
	}
	public boolean isValid() {
		return enabled;
	}
	public String getText() {
		return name;
	}
	
	
}
