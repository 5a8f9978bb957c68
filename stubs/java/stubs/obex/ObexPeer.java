/*
 * Stand-in for another Bluetooth phone or PC beside the user's phone, on BlueCove's emulated stack (bluecove.stack=emulator,
 * the air that stubs.obex.Air starts). It offers OBEX Object Push (btgoep, UUID 0x1105) and keeps each file pushed to it
 * (BluetoothObexForm sending a track) in its inbox folder; and it looks for Object Push services on the devices around it
 * and pushes its track file once to each one it finds (BluetoothObexForm waiting for a track).
 * Usage: ObexPeer <inbox folder> <track file>
 */
package stubs.obex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class ObexPeer implements DiscoveryListener {
	static final UUID OBEX_PUSH = new UUID(0x1105);
	final File inbox, track;
	final List<RemoteDevice> devices = new ArrayList<>();
	final List<String> services = new ArrayList<>();
	final Set<String> pushedTo = new HashSet<>();

	ObexPeer(File inbox, File track) {
		this.inbox = inbox;
		this.track = track;
	}

	public static void main(String[] args) throws Exception {
		ObexPeer peer = new ObexPeer(new File(args[0]), new File(args[1]));
		peer.inbox.mkdirs();
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.GIAC);
		System.out.println("[obex] peer " + local.getFriendlyName() + " " + local.getBluetoothAddress());
		SessionNotifier notifier = (SessionNotifier) MicroeditionConnector.open("btgoep://localhost:" + OBEX_PUSH + ";name=OBEX Object Push");
		Thread receiver = new Thread(() -> {
			try {
				for (;;) {
					notifier.acceptAndOpen(peer.new Receiver());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		receiver.setDaemon(true);
		receiver.start();
		for (;;) {
			peer.offer();
			Thread.sleep(1000);
		}
	}

	/** Keeps a pushed file in the inbox */
	class Receiver extends ServerRequestHandler {
		public int onPut(Operation op) {
			try {
				String name = (String) op.getReceivedHeaders().getHeader(HeaderSet.NAME);
				File file = new File(inbox, new File(name == null ? "received" : name).getName());
				InputStream in = op.openInputStream();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				in.close();
				System.out.println("[obex] received " + file + " (" + file.length() + " bytes)");
				return ResponseCodes.OBEX_HTTP_OK;
			} catch (IOException e) {
				e.printStackTrace();
				return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
			}
		}
	}

	/** One round: finds the devices around, their Object Push services, and pushes the track to each new one */
	void offer() throws Exception {
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		devices.clear();
		synchronized (this) {
			agent.startInquiry(DiscoveryAgent.GIAC, this);
			wait();
		}
		for (RemoteDevice device : new ArrayList<>(devices)) {
			services.clear();
			synchronized (this) {
				agent.searchServices(null, new UUID[] { OBEX_PUSH }, device, this);
				wait();
			}
			for (String url : new ArrayList<>(services)) {
				if (pushedTo.add(url)) {
					push(url);
				}
			}
		}
	}

	void push(String url) {
		try {
			ClientSession session = (ClientSession) MicroeditionConnector.open(url);
			session.connect(null);
			HeaderSet headers = session.createHeaderSet();
			headers.setHeader(HeaderSet.NAME, track.getName());
			headers.setHeader(HeaderSet.TYPE, "text/xml");
			Operation op = session.put(headers);
			OutputStream out = op.openOutputStream();
			out.write(Files.readAllBytes(track.toPath()));
			out.close();
			int code = op.getResponseCode();
			op.close();
			session.disconnect(null);
			session.close();
			System.out.println("[obex] pushed " + track + " to " + url + ": " + (code == ResponseCodes.OBEX_HTTP_OK ? "OK" : code));
		} catch (IOException e) {
			System.out.println("[obex] push to " + url + " failed: " + e);
		}
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		devices.add(device);
	}

	public void servicesDiscovered(int transID, ServiceRecord[] records) {
		for (ServiceRecord record : records) {
			services.add(record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
		}
	}

	public synchronized void serviceSearchCompleted(int transID, int respCode) {
		notifyAll();
	}

	public synchronized void inquiryCompleted(int discType) {
		notifyAll();
	}
}
