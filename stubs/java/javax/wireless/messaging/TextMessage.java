/*
 * Stand-in for the phone's WMA messaging API (not served by any registry): a text (SMS) message.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	String getPayloadText();

	void setPayloadText(String text);
}
