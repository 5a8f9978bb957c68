/*
 * Sends a track over Bluetooth with OBEX and receives one the same way, updating the inherited
 * info item as it goes. showFromRequest stores the track and format, remembers the current screen,
 * then opens a DeviceSearchScreen with this form as its callback. When the search ends, actionDone
 * shows this form and, if a service URL was chosen, PUTs the exported track to it on a new thread.
 * showFrom makes the device discoverable and waits on another thread for one pushing client; its
 * onPut reads the stream into a GpsTrack and passes it to the listener.
 */
package unnamed;

import com.flurry.agent.Agent;
import com.flurry.agent.WrappedHttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

/**
 * Obex push of tracks through bluetooth: sends the exported track to a device picked in a
 * DeviceSearchScreen, or waits for a track pushed by another device.
 */
public class BluetoothObexForm extends ObexForm implements ActionCallback {
	/** The OBEX Object Push service */
	public static final int OBEX_PUSH = 0x1105;
	/**
	 * Set by showFromRequest and read later by the sending thread started in actionDone, so both
	 * fields must be set before the device search ends.
	 */
	private GpsTrack track;
	private int format;

	public BluetoothObexForm(Display display) {
		super(display);
		infoItem.setLabel("Obex push");
		infoItem.setText("");
	}

	/** Picks a device, then sends the track to it in the given format */
	public void showFromRequest(GpsTrack track, int format) throws IOException {
		this.track = track;
		this.format = format;
		// Saved before the search screen replaces it; it is also passed to
		// GpsTrack.createFromStream when a track is received.
		previous = display.getCurrent();
		new DeviceSearchScreen(display, null, OBEX_PUSH).setCallback(this);
	}

	public void actionDone(Object source, final int code) {
		// Read before checking the code, so the cast assumes the callback source is always the
		// DeviceSearchScreen opened above.
		final String url = ((DeviceSearchScreen) source).serviceUrl;
		display.setCurrent(Agent.doScreenChanged(this));
		// A cancelled search (-1) and a search that ended without a service URL both stop here,
		// and nothing is sent.
		if (code != 0 || url == null) {
			infoItem.setText("No device selected");
			return;
		}
		infoItem.setText("Sending " + track.name + "...");
		// The connection and transfer block until the remote side answers, so they run off the
		// thread that delivered the callback.
		new Thread() {
			public void run() {
				try {
					ClientSession session = (ClientSession) WrappedHttpConnection.open(url);
					session.connect(null);
					HeaderSet headers = session.createHeaderSet();
					// Any format other than GPX gets the .kml extension.
					headers.setHeader(HeaderSet.NAME, track.name + (format == GpsTrack.GPX ? ".gpx" : ".kml"));
					headers.setHeader(HeaderSet.TYPE, "text/xml");
					Operation op = session.put(headers);
					OutputStream out = op.openOutputStream();
					track.exportTo(out, format);
					// The body is closed before the response code is read; the code reports the
					// remote side's answer to the whole PUT.
					out.close();
					int response = op.getResponseCode();
					op.close();
					session.disconnect(null);
					session.close();
					infoItem.setText(response == ResponseCodes.OBEX_HTTP_OK ? "Track sent" : "Refused: " + response);
				} catch (Exception e) {
					infoItem.setText("Error: " + e);
				}
			}
		}.start();
	}

	/** Waits for a track pushed by another device */
	public void showFrom(Displayable from) {
		super.showFrom(from);
		infoItem.setText("Waiting for a track...");
		new Thread() {
			public void run() {
				try {
					LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
					// The server URL advertises the Object Push UUID (0x1105) under a service
					// name, so searching devices can find it.
					SessionNotifier notifier = (SessionNotifier) WrappedHttpConnection.open("btgoep://localhost:"
							+ new UUID(OBEX_PUSH) + ";name=OBEX Object Push");
					notifier.acceptAndOpen(new ServerRequestHandler() {
						public int onPut(Operation op) {
							try {
								HeaderSet headers = op.getReceivedHeaders();
								String name = (String) headers.getHeader(HeaderSet.NAME);
								InputStream in = op.openInputStream();
								// The NAME header may be missing, in which case the name chosen by
								// createFromStream is kept.
								GpsTrack received = GpsTrack.createFromStream(display, previous, in, name);
								in.close();
								if (name != null) received.name = name;
								infoItem.setText("Track received: " + received.name);
								if (listener != null) listener.onItemLoaded(received);
								return ResponseCodes.OBEX_HTTP_OK;
							} catch (IOException e) {
								infoItem.setText("Error: " + e);
								// Only IOException is answered with an error code; the outer catch
								// covers failures while setting up the notifier.
								return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
							}
						}
					});
				} catch (Exception e) {
					infoItem.setText("Error: " + e);
				}
			}
		}.start();
	}
}
