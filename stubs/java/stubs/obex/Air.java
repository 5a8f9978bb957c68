/*
 * Not a stand-in: starts BlueCove's emulated Bluetooth air (com.intel.bluetooth.emu.EmuServer, an RMI service) that the
 * JVMs using bluecove.stack=emulator with the same bluecove.emu.rmiRegistryPort share, listening on 127.0.0.1 only.
 * Usage: Air <port>
 */
package stubs.obex;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import com.intel.bluetooth.emu.EmuServer;

public class Air {
	public static void main(String[] args) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			public Socket createSocket(String host, int port) throws IOException {
				return new Socket(host, port);
			}

			public ServerSocket createServerSocket(int port) throws IOException {
				return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			}
		});
		EmuServer.main(new String[] { "--port", args[0] });
	}
}
