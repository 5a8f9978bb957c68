/*
 * Loads images by URL and keeps them in one static Hashtable keyed by the final URL. The scaling
 * entry points rewrite the URL into an image-proxy request and then call loadImage, which checks
 * the cache, fetches network URLs through fetch and reads other names as application resources. A
 * failed or pending load is cached as a shared placeholder, and evict is how entries are dropped
 * so that a later request loads again.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class ImageCache
{
	public static Image placeholder=null; 
	public static Hashtable cache=new Hashtable();
	public static boolean loading=false;
	
	public static Image loadScaled(String url, int maxWidth)
	{
		// only urls starting with "http://" are routed through the scaling service
		if (url.startsWith("http://")) {
			url = 
			"http://imgproxy.example/mob/img.php?out=png" +
			"&destWidth=" + maxWidth + "&url=" + Utils.escapeUrl(url);
		}
		return loadWithBase(url, null);
	}

	public static void evict(Image image)
	{
		// Keys are URLs, so the entries holding this image are looked up by value.
		Enumeration e = cache.keys();
		while (e.hasMoreElements()) {
			Object url = e.nextElement();
			// This compares by identity, so evicting the placeholder removes every entry that is
			// still showing it.
			if (cache.get(url) == image) {
				cache.remove(url);
			}
		}
	}
	
	public static Image load(String url) {
		return loadWithBase(url, null);
	}
	
	public static Image loadWithBase(String url, String baseUrl)
	{
		return loadImage(url, baseUrl, false);
	}
	
	public static Image loadMaxHeight(String url, int maxHeight, boolean retRestImage)
	{
		// Unlike loadScaled, this wraps every URL, whatever its scheme.
		url = 
			"http://imgproxy.example/mob/img.php?out=png" +
			"&maxHeight=" + maxHeight + "&url=" + Utils.escapeUrl(url);
		
		return loadImage(url, null, retRestImage);
	}
	
	// retRestImage - return a rest image if loading from web (don't block)
	public static Image loadImage(String url, String baseUrl, boolean retRestImage)
	{
		if (url == null) {
			return null;
		}
		if (!url.startsWith("http://") && baseUrl != null) {
			url = baseUrl + url;
		}
		try {
			Image image = (Image) cache.get(url);
			if (image==null) {
				System.out.println("Tryinbg to get:"+url);
				if (url.indexOf(':')!=-1) {
					System.out.println("Loading from web");
					// The fetch runs on a new thread that later stores the real image under the
					// same key, while this call caches and returns the placeholder.
					if (retRestImage) {
						final String fUrl = url;
						new Thread(new Runnable() {
							public void run()
							{
								try {
									Image image = fetch(fUrl);
									if (image != null) {
										cache.put(fUrl, image);
									}
								} catch (Throwable t) {
									Agent.doLogException(t, 544L);
								}
							}
						}).start();
					}
					else {
						image = fetch(url);
					}
				}
				else {
					// Names of one character or less are skipped and become the placeholder.
					if (url.length()>1) {
							image = Image.createImage(url);
					}
				}	if (image==null) {
						if (placeholder==null) {
							placeholder = Image.createImage("/wait.png");
						}
						image = placeholder;
					} 
				
				// The placeholder is cached too, so a failed URL keeps returning it until it is
				// evicted.
				cache.put(url, image);
				System.out.println("Ima creation ok..");
			}
			return image;
		}
		catch (Exception e) {				
			System.out.println("Error while creating image:"+url);
		e.printStackTrace();
		return null;
		}
	}
	
	public static Image fetch(String url)
	{
		Image image = null;
		HttpConnection con = null;
		InputStream in = null;
		try {
			while (true)
			{
				con = HttpLoader.openConnection(url);
				int respCode = con.getResponseCode();
				if (respCode == HttpConnection.HTTP_TEMP_REDIRECT || respCode == HttpConnection.HTTP_MOVED_TEMP || respCode == HttpConnection.HTTP_MOVED_PERM) {
					url = con.getHeaderField("Location");
					// a relative Location is resolved against the current host
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + con.getHost() + url;
					}
					con.close();
					continue;
				}
				
				if (respCode == HttpConnection.HTTP_OK) {
					in = con.openInputStream();
					image = Utils.loadImage(in);
				}
				break;
			}
		}
		catch (Exception e) {				
		e.printStackTrace();
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (IOException e) {
			}
		}
		// Null on any other status or error; the stream and connection are closed either way.
		return image;
	}

}
