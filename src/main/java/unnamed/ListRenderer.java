/*
 * Paints one list row at vertical offset y and reports each row's height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ListRenderer
{
	void paintItem(Graphics g,ItemList list,Object item,int index,boolean focused,int y);
	int  getItemHeight(ItemList list,Object item,int index);
}
