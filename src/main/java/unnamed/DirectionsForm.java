/*
 * Shows route segments as numbered text entries: each addItem call stores the segment in items and
 * appends a StringItem for it to the form. Any command, not only Exit, sends the display back to
 * the controller's canvas through Agent.doScreenChanged, and any Throwable from that is logged.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/*
 * Shows the directions of the current route, one numbered entry per segment.
 */
public class DirectionsForm extends Form implements CommandListener {

    public Vector items;
    public Place previousScreen;
    public Place nextScreen;
    public MapCanvas controller;
    public Display display;

    public DirectionsForm(Display display, MapCanvas controller) {
        super("Directions....");
        items = new Vector();
        previousScreen = null;
        nextScreen = null;
        this.display = display;
        this.controller = controller;

        addCommand(new Command("Exit", Command.EXIT, 1));
        this.setCommandListener(this);
    }

    public void addItem(RouteSegment routeSegment) {
        items.addElement(routeSegment);
        // The label uses the size after adding, so numbering starts at 1: the first segment is
        // "1:" and the third is "3:".
        this.append(new StringItem(items.size() + ":", routeSegment.description, Item.PLAIN));
    }

    public void commandAction(Command c, Displayable currentScreen) {
        try {
            // The command is not checked. A controller that is not a MapController throws
            // ClassCastException, which the catch below logs.
            display.setCurrent(Agent.doScreenChanged(((MapController) controller).getCanvas()));
        } catch (Throwable t) {
            Agent.doLogException(t, 432L);
        }
    }
}
