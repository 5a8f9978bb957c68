/*
 * A map place that covers a longitude/latitude box. The box centre goes to Place, project turns
 * the corners into map pixel bounds, and paint maps those bounds to screen coordinates through the
 * MapCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RectRegion extends Place {
    
    public float minLon, minLat, maxLon, maxLat; 
    public int pixelLeft, pixelTop, pixelRight, pixelBottom;

    public RectRegion(float minLon, float minLat, float maxLon, float maxLat) {
        // The centre is the midpoint of each range; for example, longitudes 10 to 12 give 11.
        super((maxLon + minLon)/2,  (maxLat + minLat)/2);
        this.minLon = minLon;
        this.minLat = minLat;
        this.maxLon = maxLon;
        this.maxLat = maxLat;
        project();
    }

    public boolean project() {
        super.project();
        pixelLeft = MapCanvas.lonToX(minLon);
        // The top edge comes from maxLat and the bottom edge from minLat.
        pixelTop = MapCanvas.latToY(maxLat);
        pixelRight = MapCanvas.lonToX(maxLon);
        pixelBottom = MapCanvas.latToY(minLat);
        return true;
    }

    public void paint(Graphics g, MapCanvas r) {
        // Mode 2 hides the region.
        if (mode == 2) { 
            return;
        }
        int canvasX = r.toScreenX(tileX);
        int canvasY = r.toScreenY(tileY);
        // Only the centre point, with the icon size as a margin, decides whether the outline is
        // drawn.
        if (canvasX > -iconWidth && canvasY > -iconHeight
            && canvasX < r.canvasWidth &&canvasY  < r.canvasHeight) { 


            canvasX = r.toScreenX(pixelLeft);
            canvasY = r.toScreenY(pixelTop);
            int x2 = r.toScreenX(pixelRight);
            int y2 = r.toScreenY(pixelBottom);
           
            // A white outline plus a black one offset by one pixel keeps the edge visible on light
            // or dark tiles.
            g.setColor(0xFFFFFF);
            g.drawRect(canvasX, canvasY, x2-canvasX, y2-canvasY);
            g.setColor(0);
            g.drawRect(canvasX+1, canvasY+1, x2-canvasX, y2-canvasY);
        }
    }
}
