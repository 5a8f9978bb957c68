package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list view. curSel is the focused row and startOfs is the first row drawn.
 */
public class ListPanel extends Widget implements PairListener
{
	public int curSel = 0;
	public int startOfs = 0;

	private ItemList model;
	private ListRenderer renderer;
	private Vector listeners = new Vector();

	public ListPanel(ItemList model, ListRenderer renderer)
	{
		setModel(model);
		setRenderer(renderer);
	}

	/**
	 * Unhooks from the old model before hooking to the new one, so a panel listens to only one
	 * model at a time.
	 */
	public void setModel(ItemList model)
	{
		if (this.model != null)
			this.model.removeListener(this);
		this.model = model;
		if (this.model != null)
			this.model.addListener(this);
	}
	public ItemList getModel()
	{
		return model;
	}
	public void setRenderer(ListRenderer renderer)
	{
		this.renderer = renderer;
	}
	public void paint(Graphics display)
	{
		int y = 0;
		int focusY = getHeight();
		if (curSel < startOfs)
			startOfs = curSel;
		int i = startOfs;

		// draw the list row by row..
		display.setColor(0xffffff);
		display.fillRect(0, 0, getWidth(), getHeight());

		// In PlaceList, getSelectedIndex returns the item count, so this loop bounds rows by the
		// number of items.
		while (y < getHeight() && i < model.getSelectedIndex())
		{
			Object item = (Object) model.getItem(i);
			int itemHeight = renderer.getItemHeight(model, item, i);
			if (i == curSel)
				focusY = y;

			renderer.paintItem(display, model, item, i, (i == curSel), y);

			y += itemHeight;
			i++;
		}
		int sliderH = getWidth();
		int sliderY = 0;
		if (model.getSelectedIndex() > 0)
		{
			// Slider length equals the visible share of the rows. Example: 5 of 20 rows on a
			// 200-pixel panel gives 50.
			sliderH = (getHeight() * (i - startOfs)) / model.getSelectedIndex();
			sliderY = (getHeight() * startOfs) / model.getSelectedIndex();
		}
		display.setColor(0xffffff);
		display.fillRect(getWidth() - 4, 0, 4, getHeight());
		display.setColor(0);
		display.drawRect(getWidth() - 5, 0, 5, getHeight());
		display.fillRect(getWidth() - 4, sliderY, 3, sliderH);

		// do some view scrolling if necessary
		if (startOfs > curSel)
		{
			startOfs--;
			repaint();
		} else
		{
			if (focusY < 0 && startOfs > 0)
			{
				startOfs--;
				repaint();
			} else
			{
				// Scrolls down when the focus lies past the drawn rows or sits in the bottom
				// quarter of the panel.
				if (i < curSel
						|| (getHeight() - focusY < getHeight() / 4 && startOfs < model
								.getSelectedIndex() - 1))
				{
					startOfs++;
					repaint();
				}
			}
		}
	}

	public void handleKeyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		switch (action)
		{
		case 6: // down
			// Allows curSel to reach the item count, which is one past the last row.
			if (curSel < model.getSelectedIndex())
			{
				curSel++;
				model.setSelectedIndex(curSel);
			}
			repaint();
			break;
		case 1: // up
			if (curSel > 0)
			{
				curSel--;
			}
			model.setSelectedIndex(curSel);
			repaint();
			break;
		case 8: // select
			model.setSelectedIndex(curSel);
			notifyListeners(curSel);
			break;
		}
		System.out.println("curSel:" + curSel);
	}

	/**
	 * Returns the model's getCount, which in PlaceList is the selection index.
	 */
	public int getSelection()
	{
		return model.getCount();
	}

	public void onPair(int action, int index)
	{
		repaint();
	}

	public void addListener(ResponseCallback listener)
	{
		listeners.addElement(listener);
	}

	private void notifyListeners(int selected)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			ListEvent event = new ListEvent(this, null);
			ResponseCallback listener = (ResponseCallback) listeners
					.elementAt(i);
			listener.onResponse(event);
		}
	}
}
