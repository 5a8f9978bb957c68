/*
 * Drives the camera screen end to end: tests open it from grid cell 2, capture with the FIRE key,
 * then walk the send command, the details form and the closing alert, and check what the photo
 * service recorded. One MIDlet is started by toTheGrid and shared by every test. openCamera
 * returns the display to the map canvas each time, so a test does not depend on the screen the
 * previous one left current. The snapshot-encodings property is set before start-up, and the test
 * that clears it sets it back. Private PhotoCaptureCanvas fields are reached by reflection through
 * field.
 */
package com.zalvenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.control.VideoControl;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.PhotoService;
import stubs.server.WebServer;
import unnamed.LanguageLabels;
import unnamed.PhotoCaptureCanvas;
import unnamed.Place;

public class CameraTest {
	static ZalveNexMain app;

	@BeforeClass
	public static void toTheGrid() throws Exception {
		// Set before Phone.start so the camera starts on a phone that lists JPEG and PNG snapshot
		// encodings; takesAPictureWithoutListedEncodings clears it and then restores it.
		System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
		app = Phone.start();
		Phone.toGrid(app);
	}

	@Test
	public void capturesAndSendsAPublicPhotoThatReachesTheServerIntactAndIsPlacedOnTheMap() throws Exception {
		PhotoCaptureCanvas camera = openCamera();
		camera.keyPressed(camera.getKeyCode(Canvas.FIRE));
		// Capture completes asynchronously, so polling for the captured image keeps the snapshot
		// bytes from being read before they exist.
		Phone.waitFor("the picture", () -> PhotoCaptureCanvas.getCapturedImage(camera) != null);
		// Kept so the file the server stored can be compared with it byte for byte, which shows
		// the upload did not alter the picture.
		byte[] jpeg = PhotoCaptureCanvas.getSnapshotBytes(camera);

		// The first test expects label 106 after a good upload, and the next test expects label
		// 105 on refusals; send returns only once one of the two is the current alert's title.
		assertEquals(LanguageLabels.getLabel(106), send(camera, "publicCommand", "House", "On the hill", "home").getTitle());
		// The server's photo list is searched by name; get() fails the test if no photo named
		// House arrived.
		PhotoService.Photo photo = PhotoService.photos.stream().filter(p -> p.name.equals("House")).findFirst().get();
		assertArrayEquals(jpeg, Files.readAllBytes(PhotoService.file(photo.id).toPath()));
		assertEquals("On the hill", photo.desc);
		assertEquals("home", photo.tags);
		assertTrue(photo.isPublic);
		// The uploaded place must be appended as the map's last point.
		assertEquals("House", ((Place) app.mapCanvas.mapPoints.lastElement()).name);
	}

	@Test
	public void aServerErrorIsReportedAsAFailure() throws Exception {
		// Sent from the preview without a capture: the server refuses an upload without a picture
		assertEquals(LanguageLabels.getLabel(105), send(openCamera(), "privateCommand", "Nothing", "", "").getTitle());
		// The server is down
		Phone.web.register("www.placeshare.example/place/uploadImg.php", ex -> WebServer.reply(ex, 503, "text/plain", "down"));
		// The 503 handler replaces the upload endpoint, so the finally block must register
		// PhotoService again or later tests' uploads would get 503 too.
		try {
			PhotoCaptureCanvas camera = openCamera();
			camera.keyPressed(camera.getKeyCode(Canvas.FIRE));
			Phone.waitFor("the picture", () -> PhotoCaptureCanvas.getCapturedImage(camera) != null);
			assertEquals(LanguageLabels.getLabel(105), send(camera, "privateCommand", "Lost", "", "").getTitle());
		} finally {
			PhotoService.register(Phone.web);
		}
	}

	/** Grid cell 2 */
	static PhotoCaptureCanvas openCamera() throws Exception {
		// Goes back to the map canvas first and waits for it, so activateItem is not called while
		// another test's screen is still current.
		app.display.setCurrent(app.mapCanvas.getCanvas());
		Phone.waitFor("the grid menu", () -> app.display.getCurrent() == app.mapCanvas.getCanvas());
		app.mapCanvas.activateItem(2);
		Phone.waitFor("the camera", () -> app.display.getCurrent() instanceof PhotoCaptureCanvas);
		return (PhotoCaptureCanvas) app.display.getCurrent();
	}

	/** From the preview, the send command, the details form, then the alert the upload ends with */
	static Alert send(PhotoCaptureCanvas camera, String sendCommand, String name, String comment, String tags) throws Exception {
		// The send commands are private fields, and sendCommand names one, such as publicCommand
		// or privateCommand; it is fired against the preview canvas.
		Field field = PhotoCaptureCanvas.class.getDeclaredField(sendCommand);
		field.setAccessible(true);
		camera.commandAction((Command) field.get(camera), previewOf(camera));
		Phone.waitFor("the details form", () -> app.display.getCurrent() instanceof Form);
		// Items 0, 1 and 2 of the details form receive the name, comment and tags, in that order.
		Form details = (Form) app.display.getCurrent();
		((TextField) details.get(0)).setString(name);
		((TextField) details.get(1)).setString(comment);
		((TextField) details.get(2)).setString(tags);
		camera.commandAction(new Command("OK", Command.OK, 1), details);
		// Matches either title as a regular expression, so a failed upload returns its alert
		// instead of timing out; the caller asserts which title it got.
		Phone.waitFor("the upload's end", () -> app.display.getCurrent() instanceof Alert
				&& ((Alert) app.display.getCurrent()).getTitle().matches(LanguageLabels.getLabel(105) + "|" + LanguageLabels.getLabel(106)));
		return (Alert) app.display.getCurrent();
	}

	static Displayable previewOf(PhotoCaptureCanvas camera) throws Exception {
		// Reads the private previewCanvas, the displayable that the send commands are issued from.
		return (Displayable) field("previewCanvas").get(camera);
	}

	/** A phone that lists no snapshot encodings: the camera opens and takes its picture in the default one */
	@Test
	public void takesAPictureWithoutListedEncodings() throws Exception {
		// With the property removed, the camera has to open and capture in its default encoding;
		// the finally block restores the list for the other tests.
		System.clearProperty("video.snapshot.encodings");
		try {
			PhotoCaptureCanvas camera = openCamera();
			camera.keyPressed(camera.getKeyCode(Canvas.FIRE));
			Phone.waitFor("the picture", () -> PhotoCaptureCanvas.getCapturedImage(camera) != null);
		} finally {
			System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
		}
	}

	/** OK on the size form returns while its test snapshot waits (as on a permission prompt); the result comes after */
	@Test
	public void theSizeIsTestedOffTheEventThread() throws Exception {
		PhotoCaptureCanvas camera = openCamera();
		// Opens the size form, whose OK takes a test snapshot through videoControl.
		camera.commandAction((Command) field("sizeCommand").get(camera), camera);
		Form size = (Form) field("sizeForm").get(camera);
		VideoControl video = (VideoControl) field("videoControl").get(camera);
		CountDownLatch prompt = new CountDownLatch(1);
		// Puts a proxy around the real VideoControl so that each call blocks on the latch before
		// reaching it, which imitates an unanswered permission prompt.
		field("videoControl").set(camera, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { VideoControl.class },
				(proxy, method, args) -> {
					prompt.await();
					return method.invoke(video, args);
				}));
		// OK is delivered on its own thread so its duration can be measured; join waits at most
		// two seconds.
		Thread ok = new Thread(() -> camera.commandAction(new Command("OK", Command.OK, 0), size));
		ok.start();
		ok.join(2000);
		// If the thread is still alive, commandAction was held inside the proxy, meaning the
		// snapshot ran on the calling thread.
		boolean returned = !ok.isAlive();
		// The latch is released before the assertion so the blocked snapshot can finish and the
		// size alert can appear, even when the assertion fails.
		prompt.countDown();
		assertTrue(returned);
		Phone.waitFor("the size alert", () -> app.display.getCurrent() instanceof Alert
				&& ((Alert) app.display.getCurrent()).getTitle().equals("Photo Size"));
	}

	/**
	 * Makes a private PhotoCaptureCanvas field readable and writable by name; a wrong name throws
	 * NoSuchFieldException.
	 */
	static Field field(String name) throws Exception {
		Field field = PhotoCaptureCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
