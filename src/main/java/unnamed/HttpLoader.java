/*
 * Fetches a URL's body on a background thread, either from a bundled resource for "res:" URLs or
 * over HTTP with Basic authentication when a username is set. Over HTTP it follows up to ten
 * redirect hops. A listener, if set, gets the stream, then each newline-terminated line, then a
 * loaded or error callback. Returning false from inputStream skips reading the body, and returning
 * false from lineRead stops reading without a loaded call. Accepted text is also collected in
 * content. A Base64 encoder builds the Authorization header.
 */
package unnamed;

import com.flurry.agent.Agent;
import com.flurry.agent.WrappedHttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public class HttpLoader implements Runnable {
	public StringBuffer content = new StringBuffer();
	
	private String url;
	public boolean aborted=false;
	public LocationListener2 listener=null;
	private  String username;
	private  String password;
	private  String method="GET";
	/**
	 * Static, so a non-null value is appended to every URL opened through openConnection, by any
	 * caller.
	 */
	public static String extraQuery=null;
	
	public HttpLoader(String url) {
		this.url=url;
	}
	
	public void start() {
		Thread thread=new Thread(this);
		thread.start();	
	}
	
	public static HttpConnection openConnection(String url) throws IOException {
		
		
		// Example: with extraQuery "k=1", "a/b" becomes "a/b?k=1" and "a/b?x=2" becomes
		// "a/b?x=2&k=1".
		if (extraQuery!=null) {
			if (url.indexOf('?') == -1)
				url += "?" + extraQuery;
			else
				url += "&" + extraQuery;
		}
		
		return (HttpConnection) WrappedHttpConnection.open (url);

	}
	public void setListener(LocationListener2 listener) {
		this.listener=listener;
	}
	 
	public void run() {
		try {

		
		HttpConnection c = null;
		InputStream is = null;
		int rc=-1;
		String redirectUrl=null;

		
		redirectUrl = this.url;
		
		// The prefix is four characters, so "res:/f.txt" opens class resource "/f.txt". Without a
		// listener nothing is read, and loaded is never reported on this path.
		if (this.url.startsWith("res:")) {
			try {
			if (listener!=null) {
				is=getClass().getResourceAsStream(this.url.substring(4));
				listener.inputStream(is, null);
			}
			} catch (Exception e) {
				e.printStackTrace();
				if (listener!=null) listener.error(-1);
			}
			return;
		}
		
		try {
			int i=0;
			// i++ < 10 allows at most ten requests. If the tenth still redirects, rc keeps the
			// redirect status and fails the HTTP_OK check below.
			while (i++ < 10 )
			{		
				Utils.log("URL:" + redirectUrl);		
				c = openConnection(redirectUrl);
				
				c.setRequestMethod(method);
				if (username!=null) {
					String auth=username+":"+password;

					auth=encodeBase64String(auth);
					c.setRequestProperty("Authorization", "Basic "+auth);
				}
				
				
		
				
				rc = c.getResponseCode();
				c.getType();
				
				if (rc == HttpConnection.HTTP_MOVED_PERM || rc == HttpConnection.HTTP_MOVED_TEMP || rc == HttpConnection.HTTP_TEMP_REDIRECT )
					
				{
					redirectUrl = c.getHeaderField ("Location");
					if (!redirectUrl.startsWith("http://") && !redirectUrl.startsWith("https://")) {
						redirectUrl = "http://" + c.getHost() +redirectUrl;
					}
					c.close();
					Utils.log("Status:" + rc + " Redirecting to " + redirectUrl);		

					continue;
				} 	
					
				
				break;					
				
			}

			// With a listener, run reports the code and returns before loaded. Without one, the
			// IOException is handled by the catch below, which displays it.
			if (rc != HttpConnection.HTTP_OK) {
				content.append("Error:"+rc);
				if (listener!=null) listener.error(rc);
				else
					throw new IOException("Response status not OK ["+rc+"]");
				return;
			}
			

			is = c.openInputStream();
			if (listener==null || listener.inputStream(is, c)) {
				
				// Bytes are buffered up to each '\n' before decoding, so a multi-byte UTF-8
				// character is never split. Each delivered line keeps its newline.
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				int b;
	
				while (true) {
					b=is.read();
					if (b==-1) {
						break;
					}
					baos.write(b);
					if (b=='\n') {
						String line=new String(baos.toByteArray(), "UTF-8");
						if (listener==null || listener.lineRead(this, line)) {
							baos.reset();
							content.append(line);
							System.out.println(line);
						} else {
							return;
						}
					}
				}	
				
				// Text after the last newline is appended here without passing through lineRead.
				content.append(new String(baos.toByteArray(), "UTF-8"));

				Utils.log("\nLu:" + content.toString());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showError(e);
			// A failed load reaches the listener as an error, not as loaded
			if (listener!=null) {
				listener.error(-1);
				return;
			}
		} finally
		{
			try {
				if (is != null)
					is.close();
				if (c != null)
					c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Reached after a full read or when inputStream returned false. Error paths that had a
		// listener returned earlier.
		if (listener!=null) listener.loaded(this);
		} catch (Throwable e) {
			Agent.doLogException(e, 1436);
		}
	}
		
	public static final char[] BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encodeBase64(byte[] buf)
	{
	    return encodeBase64Into(buf, 0, buf.length, null).toString();
	}

	public static String encodeBase64String(String s)
	{
	    // getBytes uses the platform's default encoding.
	    return encodeBase64(s.getBytes());
	}

	/**
	 * Packs each 3-byte group into 24 bits and emits four 6-bit alphabet characters, adding CRLF
	 * after every 15 groups (60 characters). Example: "Man" = 0x4D616E splits into 19, 22, 5 and
	 * 46, which gives "TWFu".
	 */
	public static StringBuffer encodeBase64Into(byte[] buf, int ofs, int len, StringBuffer sb)
	{
	    int i, imax, val, lines;

	    if (sb == null)
	        sb = new StringBuffer(buf.length * 3 / 2);

	    lines = 0;
	    imax = ofs + len - 3;
	    for (i = ofs; i <= imax; ) {
	        val = ((buf[i++] & 0xFF) << 16) | ((buf[i++] & 0xFF) << 8) | (buf[i++] & 0xFF);
	        sb.append(BASE64_ALPHABET[(val >> 18) & 0x3F]);
	        sb.append(BASE64_ALPHABET[(val >> 12) & 0x3F]);
	        sb.append(BASE64_ALPHABET[(val >> 6) & 0x3F]);
	        sb.append(BASE64_ALPHABET[(val >> 0) & 0x3F]);
	        if (++lines >= 15) {
	            lines = 0;
	            sb.append("\r\n");
	        }
	    }
	    // Two leftover bytes yield three characters plus "=" (for example "Ma" gives "TWE="). One
	    // leftover byte yields two characters plus "==". With none left, neither branch runs.
	    if (i == (ofs + len - 2)) {
	        val = ((buf[i++] & 0xFF) << 16) | ((buf[i++] & 0xFF) << 8);
	        sb.append(BASE64_ALPHABET[(val >> 18) & 0x3F]);
	        sb.append(BASE64_ALPHABET[(val >> 12) & 0x3F]);
	        sb.append(BASE64_ALPHABET[(val >> 6) & 0x3F]);
	        sb.append('=');
	    }
	    else if (i == (ofs + len - 1)) {
	        val = ((buf[i++] & 0xFF) << 16);
	        sb.append(BASE64_ALPHABET[(val >> 18) & 0x3F]);
	        sb.append(BASE64_ALPHABET[(val >> 12) & 0x3F]);
	        sb.append("==");
	    }
	    return sb;
	}
}
