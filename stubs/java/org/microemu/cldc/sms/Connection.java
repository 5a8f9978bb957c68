/*
 * Stand-in for the phone's SMS sending (WMA sms://), which MicroEmulator lacks: its Connector looks up
 * org.microemu.cldc.<protocol>.Connection. Each message sent is appended to the outbox file named by
 * the system property sms.outbox (default target/stubs/outbox.txt) as one line "number<TAB>text".
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = name;
		return this;
	}

	/**
	 * The type is ignored and every message is a text message, while WMA throws
	 * IllegalArgumentException for an unknown type.
	 */
	public Message newMessage(String type) {
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		String number = message.getAddress().substring("sms://".length());
		String text = ((TextMessage) message).getPayloadText().replace('\n', ' ');
		java.io.File outbox = new java.io.File(System.getProperty("sms.outbox", "target/stubs/outbox.txt"));
		if (outbox.getParentFile() != null)
			outbox.getParentFile().mkdirs();
		synchronized (Connection.class) {
			try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8")) {
				out.write(number + "\t" + text + "\n");
			}
		}
	}

	public void close() {
	}

	static class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
