/*
 * Shows a submenu's command labels as an implicit list screen and remembers whichever screen was
 * current when it was built. Any command, whether a selection or Cancel, first restores that
 * screen. Only a selection then passes the chosen submenu command to the menu's listener, with the
 * menu's return screen as the source.
 */
package unnamed;

import com.flurry.agent.Agent;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ChoiceListScreen extends List implements CommandListener {
	private  CommandMenu menu;
	private  Displayable previousScreen;

	public ChoiceListScreen(MenuCommand selector) {
		super (selector.getLabel(), List.IMPLICIT);
		menu = selector.subMenu;
		for (int i=0; i < menu.commands.size(); i++) {
			append(((MenuCommand)menu.commands.elementAt(i)).getLabel(), null);
		}
		
		addCommand(new Command("Cancel", Command.CANCEL, 1));

		setCommandListener (this);
		previousScreen = Utils.display.getCurrent(); // save the previous screen
		Utils.display.setCurrent (Agent.doScreenChanged(this)); // show the choice screen
	}
	public void commandAction(Command c, Displayable s) {
		try {
		Utils.display.setCurrent(Agent.doScreenChanged(previousScreen)); // back to previous screen
		if (c == List.SELECT_COMMAND) {
			if (menu.listener != null) {
				menu.listener.commandAction ((Command)menu.commands.elementAt(getSelectedIndex()), menu.returnScreen);
			}
		}
		} catch (Throwable e) {
			Agent.doLogException(e, 436);
		}
	}
}
