package unnamed;

import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * Receives what an HttpLoader fetches: the whole stream (true when it was consumed), or each line,
 * then the end of the load, or an error code.
 */
public interface LocationListener2 {
	/**
	 * Returning true tells the loader the stream was consumed here.
	 */
	public boolean inputStream(InputStream is, HttpConnection conn);
	public boolean lineRead(HttpLoader loader, String line);
	public void loaded(HttpLoader loader);
	public void error(int code);
}
