/*
 * Stand-in for the phone's WMA messaging API (not served by any registry): one message.
 */
package javax.wireless.messaging;

public interface Message {
	String getAddress();

	void setAddress(String address);
}
