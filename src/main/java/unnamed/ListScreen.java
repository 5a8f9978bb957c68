package unnamed;

import javax.microedition.lcdui.List;

/**
 * List page of the browser; each row may carry an image given by its url.
 */
public class ListScreen extends List {
	/**
	 * type is a List choice type, such as List.IMPLICIT, passed on unchanged.
	 */
	public ListScreen(String title, int type) {
		super(title, type);
	}

	/**
	 * The image is loaded through ImageCache, so a null url appends the row without an image.
	 */
	public void appendItem(String label, String imgUrl) {
		append(label, ImageCache.load(imgUrl));
	}
}
