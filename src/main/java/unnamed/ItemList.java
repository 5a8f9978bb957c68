/*
 * Indexed, selectable list of items that PairListener objects can subscribe to.
 */
package unnamed;

public interface ItemList {
	public void addListener(PairListener listener);

	public Object getItem(int index);

	public int getSelectedIndex();

	public int getCount();

	public void removeListener(PairListener listener);

	public void setSelectedIndex(int index);
}
