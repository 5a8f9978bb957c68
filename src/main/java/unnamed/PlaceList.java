/*
 * Presents a fetched waypoint track as a list model. Items and count come from the waypoints
 * vector, and the selection is a plain index with no bounds check. When loading finishes, each
 * PairListener gets onPair with the selection and the waypoint count.
 */
package unnamed;

import java.util.Vector;

/**
 * Waypoint track shown as a list. getCount returns the size, getSelectedIndex the selection.
 */
public class PlaceList extends GpsTrack implements ItemList
{
	public int selection = 0; 
	public Vector listeners = new Vector();
	public PlaceList(String fetchURL,MapCanvas map)
	{
		super(null, fetchURL, null,map);		 
	}

	public Object getItem(int index)
	{
		return waypoints.elementAt(index);
	}

	public int getCount()
	{
		return waypoints.size();
	}

	public int getSelectedIndex()
	{
		return selection ;
	}

	public void setSelectedIndex(int index)
	{
		selection = index;
	}

	public void addListener(PairListener listener)
	{
		listeners.addElement(listener);
	}

	public void removeListener(PairListener listener)
	{
		listeners.removeElement(listener);
	}

	public void loaded(HttpLoader hl)
	{
		super.loaded(hl);
		for (int i = 0; i < listeners.size(); i++)
			((PairListener) listeners.elementAt(i)).onPair(selection, waypoints.size());
	}
}
