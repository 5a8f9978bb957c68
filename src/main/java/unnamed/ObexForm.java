package unnamed;

import com.flurry.agent.Agent;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * ObexForm is the form shown for Obex push when the
 * handset has no Obex support.
 */
public class ObexForm extends Form implements CommandListener {
	/** A reference to the display */
	public Display display;
	/** Remember what the last screen was */
	public Displayable previous;
	/** The main text item */
	public StringItem infoItem;
	/** The listener set by setListener() */
	public ModelListener listener = null;

	/** a factory method to create an object with right Obex class */
	public static ObexForm create(Display display) {
		// Returns the Bluetooth variant only when Utils.hasObex is set.
		if (Utils.hasObex) {
			return new BluetoothObexForm(display);
		} else {
			return new ObexForm(display);
		}
	}

	/** Create the form telling that Obex push is not supported */
	public ObexForm(Display display) {
		super("ObexManager");
		this.display = display;
		infoItem = new StringItem("Obex interface",
				"Sorry, but your handet does not seems to support Obex push through bluetooth");
		append(infoItem);
		setCommandListener(this);
		addCommand(new Command("Close", Command.EXIT, 0));
	}

	/**
	 * Shows the form for a given track
	 * @param track
	 * @throws IOException
	 */
	public void showFromRequest(GpsTrack track, int format) throws IOException {
		// Track and format are ignored here.
		previous = display.getCurrent();
		display.setCurrent(Agent.doScreenChanged(this));
	}

	/**
	 * Display the form, remembering the current screen
	 */
	public void showFrom(Displayable from) {
		// The from argument is ignored; the current screen is remembered instead.
		previous = display.getCurrent();
		display.setCurrent(Agent.doScreenChanged(this));
	}

	/**
	 * Set the listener
	 * @param listener 
	 */
	public void setListener(ModelListener listener) {
		this.listener = listener;
	}

	/** Handle commands from user */
	public void commandAction(Command c, Displayable d) {
		try {
			// Every command closes the form.
			display.setCurrent(Agent.doScreenChanged(previous));
		} catch (Throwable e) {
			Agent.doLogException(e, 516L);
		}
	}

}
