/*
 * Form item that shows a "Loading..." placeholder and loads its image on a new thread started from
 * the constructor, then sets it when loading ends.
 */
package unnamed;

import com.flurry.agent.Agent;

import javax.microedition.lcdui.ImageItem;

public class RemoteImageItem extends ImageItem implements Runnable{
	public String url;

	public RemoteImageItem(String label,String url) {
		super(label,null,ImageItem.LAYOUT_CENTER,"Loading...");
		load(url);
	}
	public RemoteImageItem(String label, String url, String baseUrl)
	{
		super(label,null,ImageItem.LAYOUT_CENTER,"Loading...");
		// Only http and https URLs are absolute; others are appended to baseUrl.
		if (baseUrl != null && url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
			url = baseUrl + url;
		}
		load(url);
	}
	private void load(String url) {
		// A null URL starts no thread.
		if (url!=null) {
			this.url=url;
			(new Thread(this)).start();
		}
	}

	public void run() {
            try { setImage(Utils.loadImageFromUrl(url,null));
                } catch (Throwable t) {
                    Agent.doLogException(t, 209L);
                }
	}
}
