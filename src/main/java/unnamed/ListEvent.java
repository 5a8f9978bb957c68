/*
 * Carries the widget that raised a list event and its command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class ListEvent
{
	public Widget source;
	public Command command;
	
	public ListEvent(Widget source,Command command)
	{
		this.source = source;
		this.command = command;
	}
}
