/*
 * Checks text against a BrowserCanvas and runs processing on that canvas.
 */
package unnamed;

public interface Validator
{
	public boolean accepts(BrowserCanvas canvas,String text);
	public void process(BrowserCanvas canvas);
}
