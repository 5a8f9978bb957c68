package com.zalvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import stubs.gps.Drive;
import unnamed.LocationFix;
import unnamed.NmeaStreamReader;

public class NmeaTest {
	@Test
	public void sentencesGiveTheFixItsSpeedHeadingAndSatellitesAndBadOnesAreDropped() throws Exception {
		ZalveNexMain app = Phone.start();
		try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// An NMEA stream on a socket, as the Navizon option reads it
			app.urlGPS = "socket://127.0.0.1:" + receiver.getLocalPort();
			app.startGPS();
			try (Socket gps = receiver.accept()) {
				OutputStream out = gps.getOutputStream();
				send(out, "GPGGA,172034.000,3745.8256,N,12226.0110,W,1,07,1.1,47.1,M,-31.9,M,,");
				send(out, "GPGSV,1,1,02,12,71,214,45,29,55,005,38");
				send(out, "GPRMC,172034.000,A,3745.8256,N,12226.0110,W,24.3,42.8,150611,14.2,E,A");
				Phone.waitFor("the fix", () -> app.mapCanvas.lastFix != null);
				LocationFix fix = app.mapCanvas.lastFix;
				// In ddmm.mmmm form, 3745.8256 is 37 degrees plus 45.8256 minutes / 60.
				assertEquals(37 + 45.8256 / 60, fix.lat, 1e-6);
				// W makes the longitude negative.
				assertEquals(-(122 + 26.0110 / 60), fix.lon, 1e-6);
				assertEquals(47.1, fix.altitude, 1e-9);
				// RMC speed is in knots: 24.3 × 1.852 = 45.0036 km/h.
				assertEquals(24.3 * 1.852, fix.speed, 1e-9);
				assertEquals(42.8, fix.heading, 1e-9);
				assertTrue(fix.valid);
				NmeaStreamReader.Satellite last = app.mapCanvas.nmeaReader.satellites[1];
				// satellites[1] is the second of the GSV's two satellites.
				assertEquals(29, last.prn);
				assertEquals(38, last.snr);

				// Minutes with three decimals are read, the time is the UTC field's to the millisecond
				send(out, "GPRMC,172035.250,A,3745.830,N,12226.005,W,24.3,43.0,150611,14.2,E,A");
				Phone.waitFor("the next fix", () -> app.mapCanvas.lastFix != fix);
				LocationFix next = app.mapCanvas.lastFix;
				assertEquals(37 + 45.830 / 60, next.lat, 1e-6);
				assertEquals(-(122 + 26.005 / 60), next.lon, 1e-6);
				// The date and time fields are read as UTC, and .250 is kept as 250 ms.
				assertEquals(1308158435250L, next.time);

				// A line without '$' is dropped; the GSV after it shows it has been read.
				out.write("GPRMC,172036.000,A,3745.8300,N,12226.0052,W,24.3,43.0,150611,14.2,E,A\r\n".getBytes());
				send(out, "GPGSV,1,1,03,12,71,214,45,29,55,005,38,10,18,122,");
				// The count is set before the satellites are read: wait for the third one's empty SNR
				Phone.waitFor("the GSV's untracked satellite", () -> app.mapCanvas.nmeaReader.satelliteCount == 3
						&& app.mapCanvas.nmeaReader.satellites[2] != null && app.mapCanvas.nmeaReader.satellites[2].snr == -1);
				// The dropped RMC has made no new fix.
				assertSame(next, app.mapCanvas.lastFix);
			}
		}
	}

	private static void send(OutputStream out, String body) throws Exception {
		// withChecksum frames the body, and CRLF ends the sentence.
		out.write((Drive.withChecksum(body) + "\r\n").getBytes());
		out.flush();
	}
}
