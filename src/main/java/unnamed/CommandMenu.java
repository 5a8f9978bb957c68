package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Soft-key menu drawn on a full-screen canvas. Closed, a root menu shows a "Menu" label over the
 * left soft key and only reacts to that key (or a tap on it); open, it shows its MenuCommand rows
 * above the bar and takes every key until it is closed again. An item with a subMenu opens that
 * menu beside the row; a submenu without a listener of its own reports to its root's listener.
 */
public class CommandMenu {
	/** Key codes of the soft keys: MicroEmulator, Nokia, Sony Ericsson (-6/-7), Motorola (-21/-22). */
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_SOFT_LEFT2 = -21;
	public static final int KEY_SOFT_RIGHT2 = -22;
	/** CLEAR key: goes back one level while the menu is open. */
	public static final int KEY_CLEAR = -8;

	private static final String MENU_LABEL = "Menu";

	private static final int COLOR_BACK = 0xEEEEEE;
	private static final int COLOR_BORDER = 0x404040;

	/** the MenuCommand rows, in the order they were added */
	public Vector commands = new Vector();
	public CommandListener listener = null;
	/** Passed to the listener with each command: the canvas that owns the menu. */
	public Displayable returnScreen;
	/** False for a menu set as a MenuCommand's subMenu: it has no bar and opens from its parent. */
	public boolean rootMenu = true;
	/** True while the menu is open. */
	public boolean visible = false;

	private Canvas owner;
	private Font barFont = null;
	/** the selected row */
	private int selected = 0;
	/** first row shown when the list is taller than the screen */
	private int top = 0;
	/** the open submenu, and for an open submenu the menu it was opened from */
	private CommandMenu child = null;
	private CommandMenu parent = null;

	// Bounds of the list as last painted, used for taps
	private int popX, popY, popW, popH;
	private int shownRows = 0;
	private int selectedY = 0;

	public CommandMenu(Canvas owner) {
		this.owner = owner;
		this.returnScreen = owner;
	}

	public void addItem(MenuCommand c) {
		// Like Displayable.addCommand, adding a command twice has no effect.
		if (c == null || commands.contains(c))
			return;
		commands.addElement(c);
		repaint();
	}

	public void removeItem(MenuCommand c) {
		int i = commands.indexOf(c);
		if (i < 0)
			return;
		// Removing the row whose submenu is open closes that submenu first, so it is not left
		// showing.
		if (child != null && c.subMenu == child)
			closeChildren(this);
		commands.removeElementAt(i);
		// Keeps the same row selected when an earlier row goes, and stays in range when the last
		// row goes. Example: selected 3, row 1 removed, gives 2.
		if (selected > i || selected >= commands.size())
			selected--;
		if (selected < 0)
			selected = 0;
		// An open menu with no rows left is closed.
		if (commands.size() == 0 && visible)
			close();
		repaint();
	}

	public void setCommandListener(CommandListener l) {
		listener = l;
	}

	/**
	 * Draws the soft-key bar and, when open, the list with any open submenus. A submenu is drawn
	 * by its root, so painting a closed submenu does nothing.
	 */
	public void paint(Graphics g) {
		// A closed root still paints its bar when it has rows; an empty closed root paints
		// nothing.
		if (!visible && (!rootMenu || commands.size() == 0))
			return;
		int w = getCanvasWidth(g);
		int h = getCanvasHeight(g);
		int barH = rootMenu ? getBarHeight() : 0;
		if (visible) {
			int bottom = h - barH;
			// The root list sits with its bottom on the bar; bottom is the space left above the
			// bar.
			layout(0, bottom, true, w, bottom);
			paintList(g);
			CommandMenu m = this;
			while (m.child != null && m.child.visible) {
				CommandMenu c = m.child;
				// Each open submenu goes beside its parent's selected row, overlapping the
				// parent's right edge by 4 pixels. The parent must be laid out first, since that
				// sets popX, popW and selectedY.
				c.layout(m.popX + m.popW - 4, m.selectedY, false, w, bottom);
				c.paintList(g);
				m = c;
			}
		}
		if (rootMenu) {
			if (visible) {
				drawSoftLabel(g, getLabel(0, "OK"), true, w, h);
				drawSoftLabel(g, getLabel(1, "Back"), false, w, h);
			} else {
				drawSoftLabel(g, MENU_LABEL, true, w, h);
			}
		}
	}

	/**
	 * Closed, only the left soft key is taken (it opens the menu); open, every key is taken.
	 * 
	 * @return true when the key was used by the menu
	 */
	public boolean handleKey(int keyCode, int gameAction) {
		if (!visible) {
			if (rootMenu && isLeftSoftKey(keyCode) && commands.size() > 0) {
				open();
				return true;
			}
			return false;
		}
		// Keys act on the deepest open submenu.
		CommandMenu m = getDeepest();
		// The right soft key closes the whole menu, not just one level.
		if (isRightSoftKey(keyCode)) {
			close();
			return true;
		}
		if (isLeftSoftKey(keyCode)) {
			activate(m, m.selected);
			return true;
		}
		if (keyCode == KEY_CLEAR) {
			back(m);
			return true;
		}
		// Negative codes are device keys, not characters, so they are never matched as shortcuts.
		if (keyCode > 0) {
			int i = m.findShortcut(keyCode);
			if (i >= 0) {
				m.selected = i;
				activate(m, i);
				return true;
			}
		}
		switch (gameAction) {
			case Canvas.UP:
				m.moveSelection(-1);
				break;
			case Canvas.DOWN:
				m.moveSelection(1);
				break;
			case Canvas.RIGHT:
				MenuCommand c = m.getItem(m.selected);
				if (c != null && !c.dimmed && hasItems(c.subMenu))
					openChild(m, c.subMenu);
				break;
			case Canvas.LEFT:
				back(m);
				break;
			case Canvas.FIRE:
				activate(m, m.selected);
				break;
			default:
				break;
		}
		repaint();
		// While open, every key is consumed, even one with no effect.
		return true;
	}

	/**
	 * A tap on the left of the closed bar opens the menu. Open, a tap on a row selects and
	 * activates it, on the bar's left it activates the selection, and anywhere else it closes the
	 * menu.
	 * 
	 * @return true when the tap was used by the menu
	 */
	public boolean handlePointerPressed(int x, int y) {
		int w = getCanvasWidth(null);
		int h = getCanvasHeight(null);
		int barH = getBarHeight();
		if (!visible) {
			if (rootMenu && commands.size() > 0 && y >= h - barH
					&& x < Math.max(getSoftLabelWidth(MENU_LABEL), w / 3)) {
				open();
				return true;
			}
			return false;
		}
		// Tried from the deepest open list outward, so a submenu drawn over its parent gets the
		// tap first.
		for (CommandMenu m = getDeepest(); m != null; m = m.parent) {
			if (m.popW > 0 && x >= m.popX && x < m.popX + m.popW && y >= m.popY
					&& y < m.popY + m.popH) {
				int i = m.rowAt(y);
				if (i >= 0) {
					// Deeper lists opened from m are closed before the tapped row acts.
					closeChildren(m);
					m.selected = i;
					activate(m, i);
				}
				repaint();
				return true;
			}
		}
		if (rootMenu && y >= h - barH) {
			if (x < w / 2) {
				CommandMenu m = getDeepest();
				activate(m, m.selected);
			} else {
				close();
			}
			return true;
		}
		close();
		return true;
	}

	private void open() {
		visible = true;
		// Submenus left over from before are closed; the selection starts on the first enabled
		// row.
		closeChildren(this);
		selected = firstEnabled();
		top = 0;
		repaint();
	}

	private void close() {
		closeChildren(this);
		visible = false;
		repaint();
	}

	/** Closes every submenu opened from m. */
	private static void closeChildren(CommandMenu m) {
		CommandMenu c = m.child;
		// Each closed submenu loses its links, so a later openChild starts from a clean state.
		m.child = null;
		while (c != null) {
			CommandMenu next = c.child;
			c.visible = false;
			c.child = null;
			c.parent = null;
			c = next;
		}
	}

	private void openChild(CommandMenu m, CommandMenu sub) {
		closeChildren(m);
		sub.parent = m;
		sub.child = null;
		sub.visible = true;
		sub.selected = sub.firstEnabled();
		sub.top = 0;
		m.child = sub;
		repaint();
	}

	/** Goes back one level: closes the submenu m, or the whole menu when m is this menu. */
	private void back(CommandMenu m) {
		CommandMenu p = m.parent;
		// A submenu no longer linked to a parent cannot go back one level, so the whole menu is
		// closed.
		if (m == this || p == null) {
			close();
			return;
		}
		closeChildren(p);
		repaint();
	}

	/**
	 * Opens the row's submenu, or closes the menu and sends the row's command to the listener of
	 * m, or to the nearest menu above with one. Dimmed rows do nothing.
	 */
	private void activate(CommandMenu m, int index) {
		MenuCommand c = m.getItem(index);
		if (c == null || c.dimmed)
			return;
		if (c.subMenu != null) {
			if (hasItems(c.subMenu))
				openChild(m, c.subMenu);
			return;
		}
		CommandListener l = m.listener;
		Displayable d = m.returnScreen;
		// A submenu without a listener reports to the nearest ancestor with one, passing that
		// ancestor's returnScreen.
		for (CommandMenu r = m.parent; l == null && r != null; r = r.parent) {
			l = r.listener;
			d = r.returnScreen;
		}
		// Closed before the listener runs, so a listener that reopens or changes the menu is not
		// undone afterwards.
		close();
		if (l != null)
			l.commandAction(c, d);
	}

	private CommandMenu getDeepest() {
		CommandMenu m = this;
		while (m.child != null && m.child.visible)
			m = m.child;
		return m;
	}

	private MenuCommand getItem(int index) {
		if (index < 0 || index >= commands.size())
			return null;
		return (MenuCommand) commands.elementAt(index);
	}

	private static boolean hasItems(CommandMenu m) {
		return m != null && m.commands.size() > 0;
	}

	private int firstEnabled() {
		for (int i = 0; i < commands.size(); i++) {
			if (!getItem(i).dimmed)
				return i;
		}
		// With every row dimmed, row 0 is selected; activate ignores it because it is dimmed.
		return 0;
	}

	/** Moves the selection by one row, wrapping around and skipping dimmed rows. */
	private void moveSelection(int dir) {
		int n = commands.size();
		if (n == 0)
			return;
		if (selected < 0 || selected >= n)
			selected = 0;
		for (int k = 1; k <= n; k++) {
			// Adding n keeps the index non-negative when moving up. Example: selected 0, dir -1, n
			// 5 gives 4.
			int j = ((selected + dir * k) % n + n) % n;
			if (!getItem(j).dimmed) {
				selected = j;
				return;
			}
		}
	}

	/** Index of the enabled row whose shortcut key is keyCode, or -1. */
	private int findShortcut(int keyCode) {
		// The match ignores case: the key code of 'A' matches shortcut 'a'.
		char key = Character.toLowerCase((char) keyCode);
		for (int i = 0; i < commands.size(); i++) {
			MenuCommand c = getItem(i);
			if (c.shortcutKey != 0 && !c.dimmed && Character.toLowerCase(c.shortcutKey) == key)
				return i;
		}
		return -1;
	}

	private static boolean isLeftSoftKey(int keyCode) {
		return keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_LEFT2;
	}

	private static boolean isRightSoftKey(int keyCode) {
		return keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_RIGHT2;
	}

	private static int rowHeight(MenuCommand c) {
		// Each row gets 2 pixels on top of the font height.
		return c.font.getHeight() + 2;
	}

	/**
	 * Sizes and places the list. The root list sits on the bar at the left; a submenu starts at
	 * the parent's selected row, moved up and left as needed to stay on screen. Rows that do not
	 * fit are scrolled so the selected row is shown.
	 */
	private void layout(int x, int anchorY, boolean anchorBottom, int screenW, int bottom) {
		int n = commands.size();
		// Clamps a selection left out of range by removed rows; with no rows it ends at 0.
		if (selected >= n)
			selected = n - 1;
		if (selected < 0)
			selected = 0;

		int w = 60;
		for (int i = 0; i < n; i++) {
			MenuCommand c = getItem(i);
			// text inset and check mark, right margin, submenu arrow, border
			int need = c.measureWidth() + 15 + (c.subMenu != null ? 10 : 0) + 4;
			if (need > w)
				w = need;
		}
		if (w > screenW)
			w = screenW;

		// 2 pixels of border above and below the rows, matching popH = used + 4.
		int avail = bottom - 4;
		if (top > selected)
			top = selected;
		if (top < 0)
			top = 0;
		// Scrolls down until the rows from top through the selected one fit.
		while (top < selected && rowsHeight(top, selected + 1) > avail)
			top++;
		int rows = 0;
		int used = 0;
		for (int i = top; i < n; i++) {
			int rh = rowHeight(getItem(i));
			// The first row is always shown, even when it is taller than the space.
			if (rows > 0 && used + rh > avail)
				break;
			used += rh;
			rows++;
		}
		// Pulls the start back up when the end of the list leaves room above
		while (top > 0 && used + rowHeight(getItem(top - 1)) <= avail) {
			top--;
			used += rowHeight(getItem(top));
			rows++;
		}
		shownRows = rows;

		popW = w;
		popH = used + 4;
		// The root list grows upward from its anchor; a submenu grows downward from the parent's
		// selected row.
		popY = anchorBottom ? anchorY - popH : anchorY;
		if (popY + popH > bottom)
			popY = bottom - popH;
		if (popY < 0)
			popY = 0;
		popX = x;
		if (popX + popW > screenW)
			popX = screenW - popW;
		if (popX < 0)
			popX = 0;

		// Screen y of the selected row, where a submenu opened from it is anchored.
		selectedY = popY + 2;
		for (int i = top; i < selected; i++)
			selectedY += rowHeight(getItem(i));
	}

	private int rowsHeight(int from, int to) {
		int hgt = 0;
		for (int i = from; i < to; i++)
			hgt += rowHeight(getItem(i));
		return hgt;
	}

	/** The row at screen y inside the painted list, or -1. */
	private int rowAt(int y) {
		int ry = popY + 2;
		for (int i = top; i < top + shownRows && i < commands.size(); i++) {
			int rh = rowHeight(getItem(i));
			if (y >= ry && y < ry + rh)
				return i;
			ry += rh;
		}
		return -1;
	}

	private void paintList(Graphics g) {
		g.setColor(COLOR_BACK);
		g.fillRect(popX, popY, popW, popH);
		g.setColor(COLOR_BORDER);
		g.drawRect(popX, popY, popW - 1, popH - 1);
		int ry = popY + 2;
		int end = top + shownRows;
		for (int i = top; i < end && i < commands.size(); i++) {
			MenuCommand c = getItem(i);
			c.paint(g, i == selected, popX, ry, popW - 2);
			ry += rowHeight(c);
		}
		// Marks on the border when rows are scrolled out above or below
		g.setColor(COLOR_BORDER);
		int cx = popX + popW / 2;
		if (top > 0)
			g.fillTriangle(cx - 3, popY + 3, cx + 3, popY + 3, cx, popY);
		if (end < commands.size())
			g.fillTriangle(cx - 3, popY + popH - 4, cx + 3, popY + popH - 4, cx, popY + popH - 1);
	}

	/** The OK (0) or Back (1) label, or the fallback while the labels are not loaded. */
	private static String getLabel(int index, String fallback) {
		if (LanguageLabels.instance == null)
			return fallback;
		String s = LanguageLabels.getLabel(index);
		// A missing or error label falls back to the given text.
		if (s == null || s.length() == 0 || s.startsWith("Label error"))
			return fallback;
		return s.trim();
	}

	private Font getBarFont() {
		if (barFont == null)
			barFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		return barFont;
	}

	private int getBarHeight() {
		return getBarFont().getHeight() + 4;
	}

	private int getSoftLabelWidth(String text) {
		return getBarFont().stringWidth(text) + 10;
	}

	private void drawSoftLabel(Graphics g, String text, boolean left, int w, int h) {
		Font f = getBarFont();
		int bw = getSoftLabelWidth(text);
		int bh = getBarHeight();
		int bx = left ? 0 : w - bw;
		int by = h - bh;
		g.setColor(COLOR_BACK);
		g.fillRect(bx, by, bw, bh);
		g.setColor(COLOR_BORDER);
		g.drawRect(bx, by, bw - 1, bh - 1);
		g.setFont(f);
		g.setColor(0);
		g.drawString(text, bx + bw / 2, by + 2, Graphics.TOP | Graphics.HCENTER);
	}

	private int getCanvasWidth(Graphics g) {
		if (owner != null)
			return owner.getWidth();
		// Without an owner, the size is taken from the clip's far edge; with no Graphics either,
		// as for taps, it is 0.
		return g != null ? g.getClipX() + g.getClipWidth() : 0;
	}

	private int getCanvasHeight(Graphics g) {
		if (owner != null)
			return owner.getHeight();
		return g != null ? g.getClipY() + g.getClipHeight() : 0;
	}

	private void repaint() {
		if (owner != null)
			owner.repaint();
	}
}
