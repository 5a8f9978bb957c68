/*
 * Stand-in for the phone's MMAPI (MicroEmulator has no GUIControl) (not served by any registry): a control that shows something.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
