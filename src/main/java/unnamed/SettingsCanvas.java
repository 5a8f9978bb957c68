/*
 * Full-screen element group that paints a black background, then its children, then a CommandMenu
 * on top, and gives that menu the first chance at each key. enter saves MapCanvas2's current menu
 * bar before showing this group and exit restores it, so the two calls must come in pairs.
 */
package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class SettingsCanvas extends MapElementGroup {

    public CommandMenu menu;
    public CommandMenu previousMenuBar;

    public SettingsCanvas() {
        menu = new CommandMenu(MapCanvas2.instance);
        x = 0;
        y = 0;
        width = getCanvas().getWidth();
        height = getCanvas().getHeight();
    }

    public void handleKeyPressed(int keyCode) {
        if (menu != null) {
            int ga = getGameAction(keyCode);
            // A key the menu handles stops here; any other key goes to the group's own handling.
            if (menu.handleKey(keyCode, ga)) {
                return;
            }
        }
        super.handleKeyPressed(keyCode);
    }

    public void addItem(MenuCommand mc) {
        menu.addItem(mc);
    }

    public void setCommandListener(CommandListener listener) {
        menu.setCommandListener(listener);
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0,0,width,height);
        super.paint(g);
        if (menu != null) {
            menu.paint(g);
        }
    }

    public void enter() {
        previousMenuBar = MapCanvas2.instance.menuBar;
        MapCanvas2.instance.showGame(this);
    }

    public void exit() {
        MapCanvas2.instance.menuBar = previousMenuBar;
    }
}
