/*
 * Screen listing recently shared public places with pictures. It owns a PlaceList fetched from the
 * server and a ListPanel that draws it, and it serves as that panel's row renderer and fire
 * listener. onStart reloads the places, choosing a row centres the map on that place and shows the
 * map, and showList puts the whole list on the map as its track.
 */
package unnamed;

import com.zalvenex.ZalveNexMain;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PublicPhotosScreen extends SettingsCanvas implements ListRenderer,ResponseCallback
{
	public MenuCommand showAllCommand = new MenuCommand("ShowAll", Command.OK, 1);
	public PlaceList places;
	public ListPanel list;
	public ZalveNexMain app;
	public PublicPhotosScreen()
	{
		app = ZalveNexMain.singleton;
		
		places = new PlaceList("http://www.placeshare.example/place/lastPublic"+"?picture=1&fmt=xml",ZalveNexMain.singleton.getMap());
		places.dirty = true;
		list = new ListPanel(places, this);	
		
		addChild( list );
		addItem( showAllCommand);
		
		list.addListener(this);
	}
	
	public void onStart()
	{
		places.reload(app.getMap());
	}
 
	public void paintItem(Graphics g, ItemList list, Object item,
			int index, boolean focused, int y)
	{
		Place place = (Place) item;
		if(focused)
		{
			g.setColor(0x808080);
			g.fillRect(0, y, getWidth(), 60);			
		}
		g.setColor(0);
		g.drawLine(0, y, getWidth(),y);
		// The scaled picture is stored on the place after the first load, so later paints reuse
		// it.
		Image icon = place.image;
		if(icon == null)
		{
			String imagePath = place.imageName;
			if(imagePath != null)
			{
				icon = ImageCache.loadMaxHeight(imagePath , 54,false);
				ImageCache.evict(icon);
				if(icon != null)
				{
					place.image = icon;
				}
			}
		}
		
		// Text starts at x 70, or three pixels right of an icon wider than that.
		int x = 70;
		if (icon != null)
		{
			g.drawImage(icon, 2, y + 3, Graphics.LEFT | Graphics.TOP);
			if (icon.getWidth() > x)
				x = icon.getWidth() + 3;
		}
		
		g.drawString(place.name, x, y, Graphics.LEFT | Graphics.TOP);
		g.setColor(0x202020);
		y += (g.getFont().getHeight() + 2);
		g.drawString(place.description, x, y, Graphics.LEFT
				| Graphics.TOP);
		g.setColor(0);
		y += (g.getFont().getHeight() + 2);
		g.drawString((String)place.getProperty("from"), x, y, Graphics.LEFT
				| Graphics.TOP);		
	}

	public int getItemHeight(ItemList list, Object item, int index)
	{
		ZalveNexMain.singleton.getMap();
		// Three text lines, each the label font height plus 4 pixels.
		return (MapCanvas.labelFont.getHeight() + 4) * 3;
	}
 
	public void onResponse(ListEvent event)
	{
		// In PlaceList, getSelectedIndex returns the current selection index, so this fetches the selected
		// place. The list panel's row one past the last (MapScreen's "More") has none.
		if (places.getSelectedIndex() >= places.getCount())
			return;
		Place place = (Place) places.getItem(places.getSelectedIndex());
		ZalveNexMain.singleton.getMap().centerOnPoint(place);
		ZalveNexMain.singleton.showMap();		
	}
	
	public void showList()
	{
		app.getMap().setTrack(places, true);
	}
}
