package unnamed;

/**
 * Selectable list of items that notifies registered listeners.
 */
public interface ItemList {
	public void addListener(ItemListListener listener);

	public Object getItem(int index);

	public int getCount();

	public int getSelectedIndex();

	public void removeListener(ItemListListener listener);

	public void setSelectedIndex(int index);
}
