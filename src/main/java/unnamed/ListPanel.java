/*
 * Draws a scrolling list of the rows an ItemList model supplies, using a ListRenderer for each
 * row's height and drawing, and moves the highlight with the arrow keys. curSel is the highlighted
 * row and startOfs the first row drawn; paint shifts startOfs one row per pass and repaints until
 * the highlighted row is in view. The model calls back through onPair, which repaints, and a fire
 * press reports to each ResponseCallback.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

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
	 * Moves this panel's registration from the old model to the new one, so only the current model
	 * triggers repaints; null detaches it.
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
	public void paint(Graphics g)
	{
		int y = 0;
		// Starts past the bottom, so if the highlighted row is never drawn, the scroll test below
		// treats it as too low.
		int focusY = getHeight();
		if (curSel < startOfs)
			startOfs = curSel;
		int i = startOfs;

		// draw the list row by row..
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		// In PlaceList, getCount returns the item count, so this loop bounds rows by the
		// number of items.
		while (y < getHeight() && i < model.getCount())
		{
			Object item = model.getItem(i);
			int itemHeight = renderer.getItemHeight(model, item, i);
			if (i == curSel)
				focusY = y;

			renderer.paintItem(g, model, item, i, (i == curSel), y);

			y += itemHeight;
			i++;
		}
		int sliderH = getWidth();
		int sliderY = 0;
		if (model.getCount() > 0)
		{
			// Slider size and offset scale the drawn rows against the total: a 300-pixel panel, 30
			// items and rows 5 to 14 drawn give sliderH 100 and sliderY 50.
			sliderH = (getHeight() * (i - startOfs)) / model.getCount();
			sliderY = (getHeight() * startOfs) / model.getCount();
		}
		g.setColor(0xffffff);
		g.fillRect(getWidth() - 4, 0, 4, getHeight());
		g.setColor(0);
		g.drawRect(getWidth() - 5, 0, 5, getHeight());
		g.fillRect(getWidth() - 4, sliderY, 3, sliderH);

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
				// Scrolls down while the highlighted row lies beyond the drawn rows or in the
				// bottom quarter of the panel.
				if (i < curSel
						|| (getHeight() - focusY < getHeight() / 4 && startOfs < model
								.getCount() - 1))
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
		case Canvas.DOWN:
			// curSel may reach getCount, one past the last item.
			if (curSel < model.getCount())
			{
				curSel++;
				model.setSelectedIndex(curSel);
			}
			repaint();
			break;
		case Canvas.UP:
			if (curSel > 0)
			{
				curSel--;
			}
			model.setSelectedIndex(curSel);
			repaint();
			break;
		case Canvas.FIRE: // select
			model.setSelectedIndex(curSel);
			notifyListeners(curSel);
			break;
		}
		System.out.println("curSel:" + curSel);
	}

	/**
	 * Returns the model's getSelectedIndex, which in PlaceList is the selection index.
	 */
	public int getSelection()
	{
		return model.getSelectedIndex();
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
			// Each listener gets its own event with this panel as source and no command; the
			// model's selection was set just before.
			ListEvent event = new ListEvent(this, null);
			ResponseCallback listener = (ResponseCallback) listeners
					.elementAt(i);
			listener.onResponse(event);
		}
	}
}
