package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A map view drawn on a canvas.
 */
public interface MapController {
	/**
	 * The canvas the map is drawn on, the one put on the display.
	 */
	public Canvas getCanvas();
}
