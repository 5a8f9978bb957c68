/*
 * Stand-in for the NMEA GPS receivers the program reads (NmeaStreamReader): a Bluetooth GPS offering a
 * serial-port service (UUID 0x1101) on BlueCove's emulated stack, and the Navizon stream on TCP
 * 127.0.0.1:6284. Each client gets the drive (Drive) from its start, one second of sentences a second.
 * Started by run.sh in its own JVM, which shares BlueCove's emulated air with the emulator's.
 */
package stubs.gps;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class NmeaDevice {
	/** The serial-port profile's UUID, 0x1101 */
	public static final String SERIAL_PORT = "0000110100001000800000805F9B34FB";
	public static final int NAVIZON_PORT = 6284;

	public static void main(String[] args) throws IOException {
		new Thread(NmeaDevice::serveBluetooth, "bluetooth gps").start();
		ServerSocket server = new ServerSocket(NAVIZON_PORT, 5, InetAddress.getByName("127.0.0.1"));
		System.out.println("[gps] navizon stream on 127.0.0.1:" + NAVIZON_PORT);
		while (true) {
			Socket client = server.accept();
			stream(client.getOutputStream(), "navizon " + client.getRemoteSocketAddress());
		}
	}

	/** Registers the serial-port service on the local (emulated) device and streams to each client */
	public static void serveBluetooth() {
		try {
			StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector
					.open("btspp://localhost:" + SERIAL_PORT + ";name=NMEA GPS");
			System.out.println("[gps] bluetooth serial port on " + LocalDevice.getLocalDevice().getBluetoothAddress());
			while (true) {
				StreamConnection client = notifier.acceptAndOpen();
				stream(client.openOutputStream(), "bluetooth client");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Writes the drive to a client on a thread of its own until the client goes */
	static void stream(OutputStream out, String client) throws IOException {
		// Each client gets its own Drive and so starts at the drive's first second, where a real
		// receiver sends every client the same current fix.
		Drive drive = new Drive();
		System.out.println("[gps] streaming to " + client);
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					for (String sentence : drive.nextSecond()) {
						out.write((sentence + "\r\n").getBytes(StandardCharsets.US_ASCII));
					}
					out.flush();
					Thread.sleep(1000);
				}
			} catch (IOException | InterruptedException e) {
				System.out.println("[gps] " + client + " gone: " + e);
			} finally {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}, "nmea to " + client);
		thread.setDaemon(true);
		thread.start();
	}
}
