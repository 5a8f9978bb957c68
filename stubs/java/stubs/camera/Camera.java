/*
 * Stand-in for the phone's camera: the MMAPI player of the capture://video and capture://image
 * locators and its VideoControl (MicroEmulator 2.0.4 has no camera; its Manager.createPlayer returns
 * null, see CameraHook). The camera "sees" the picture stubs/data/camera.jpg: in direct video mode
 * the started, visible player shows it as the viewfinder over the canvas it was given (the display
 * paints it there after the canvas, as a phone overlays the video), and getSnapshot encodes it at
 * the requested size.
 */
package stubs.camera;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class Camera implements Player, VideoControl {
	/** What the camera sees */
	static final File PICTURE = new File("stubs/data/camera.jpg");
	/** The camera whose viewfinder is on, painted over its canvas by the display */
	private static Camera shown;

	private int state = UNREALIZED;
	private final Vector<PlayerListener> listeners = new Vector<>();
	private BufferedImage picture;
	private Canvas canvas;
	private int x, y, width, height;
	private boolean visible, fullScreen;
	/** The viewfinder frame, the picture scaled to the display area */
	private Image frame;

	/** Manager.createPlayer(locator): the camera for capture://video and capture://image, else null */
	public static Player createPlayer(String locator) {
		return locator.equals("capture://video") || locator.equals("capture://image") ? new Camera() : null;
	}

	/** Called by the display after it painted the current screen: the viewfinder over its canvas */
	public static void paintVideo(Displayable current, Graphics g) {
		Camera c = shown;
		if (c == null || c.canvas != current || c.state != STARTED) {
			return;
		}
		int w = c.fullScreen ? c.canvas.getWidth() : c.width;
		int h = c.fullScreen ? c.canvas.getHeight() : c.height;
		if (c.frame == null || c.frame.getWidth() != w || c.frame.getHeight() != h) {
			BufferedImage scaled = scale(c.picture, w, h);
			c.frame = Image.createRGBImage(scaled.getRGB(0, 0, w, h, null, 0, w), w, h, false);
		}
		g.setClip(0, 0, c.canvas.getWidth(), c.canvas.getHeight());
		g.drawImage(c.frame, c.fullScreen ? 0 : c.x, c.fullScreen ? 0 : c.y, Graphics.TOP | Graphics.LEFT);
	}

	public void realize() throws MediaException {
		open();
		if (state == UNREALIZED) {
			try {
				picture = ImageIO.read(PICTURE);
			} catch (IOException e) {
				throw new MediaException("camera unavailable: " + e);
			}
			width = picture.getWidth();
			height = picture.getHeight();
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		if (state != STARTED) {
			state = STARTED;
			update();
			event(PlayerListener.STARTED);
		}
	}

	public void stop() throws MediaException {
		open();
		if (state == STARTED) {
			state = PREFETCHED;
			update();
			event(PlayerListener.STOPPED);
		}
	}

	public void deallocate() {
		open();
		if (state == STARTED) {
			state = PREFETCHED;
			update();
			event(PlayerListener.STOPPED);
		}
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		if (state != CLOSED) {
			state = CLOSED;
			visible = false;
			update();
			event(PlayerListener.CLOSED);
		}
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("a camera has no media time");
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		// Only closed is checked, while MMAPI also throws IllegalStateException when unrealized.
		open();
		return "video/x-camera";
	}

	/**
	 * Ignored here, unlike MMAPI, which throws IllegalArgumentException for 0 and
	 * IllegalStateException while started.
	 */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		open();
		if (listener != null) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		open();
		listeners.removeElement(listener);
	}

	/**
	 * No state check here, while MMAPI throws IllegalStateException when unrealized or closed.
	 */
	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		open();
		if (state == UNREALIZED) {
			throw new IllegalStateException("the player is not realized");
		}
		return type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl") ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg) {
		// Can be called again here, while MMAPI throws IllegalStateException on a second call.
		if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
			throw new IllegalArgumentException("this camera shows only direct video on a Canvas");
		}
		canvas = (Canvas) arg;
		return null;
	}

	/**
	 * These setters don't check that initDisplayMode was called, which MMAPI requires and enforces
	 * with IllegalStateException.
	 */
	public void setDisplayLocation(int x, int y) {
		this.x = x;
		this.y = y;
		update();
	}

	public void setDisplaySize(int width, int height) throws MediaException {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("display size " + width + "x" + height);
		}
		this.width = width;
		this.height = height;
		update();
	}

	public void setDisplayFullScreen(boolean fullScreen) throws MediaException {
		this.fullScreen = fullScreen;
		update();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		update();
	}

	/** The picture in the given encoding, e.g. "encoding=jpeg&width=320&height=240"; by default JPEG at its own size */
	public byte[] getSnapshot(String type) throws MediaException {
		open();
		if (state == UNREALIZED) {
			throw new IllegalStateException("the player is not realized");
		}
		Map<String, String> params = new HashMap<>();
		for (String pair : (type == null ? "" : type).split("&")) {
			int eq = pair.indexOf('=');
			params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		String encoding = params.containsKey("encoding") ? params.get("encoding").toLowerCase() : "jpeg";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			BufferedImage shot = scale(picture, Integer.parseInt(params.getOrDefault("width", "" + picture.getWidth())),
					Integer.parseInt(params.getOrDefault("height", "" + picture.getHeight())));
			if (!ImageIO.write(shot, encoding, out)) {
				throw new MediaException("unsupported snapshot encoding: " + type);
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new MediaException("snapshot " + type + ": " + e);
		}
		return out.toByteArray();
	}

	private static BufferedImage scale(BufferedImage picture, int width, int height) {
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(picture, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}

	private void open() {
		if (state == CLOSED) {
			throw new IllegalStateException("the player is closed");
		}
	}

	/** Shows or hides the viewfinder after a change, and has the canvas painted again */
	private void update() {
		if (visible && state == STARTED) {
			shown = this;
		} else if (shown == this) {
			shown = null;
		}
		if (canvas != null) {
			canvas.repaint();
		}
	}

	private void event(String event) {
		for (PlayerListener listener : new Vector<>(listeners)) {
			listener.playerUpdate(this, event, null);
		}
	}
}
