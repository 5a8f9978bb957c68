/*
 * Posts a string body over HTTP and returns the response message, CRLF, then the response body.
 * The connection comes from HttpLoader.openConnection and is set to POST, with an optional
 * multipart Content-Type and a Content-Length taken from the encoded bytes. The body is written
 * byte by byte before the response is read. An IOException replaces the whole result with
 * "ERROR!", and the finally block closes the connection and both streams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public class HttpPoster {

    public HttpPoster() {
        super();
    }

    /*
     * Posts body to server and returns the response message followed by
     * the response body, or "ERROR!" if an I/O error occurs.
     */
    public static String sendPost(String body, String server, String boundary) {
        HttpConnection c = null;
        DataInputStream is = null;
        DataOutputStream os = null;
        StringBuffer response = new StringBuffer();

        try {
            System.out.println("Sending:" + server.toString());
            c = HttpLoader.openConnection(server);
            c.setRequestMethod(HttpConnection.POST);

            // With a null boundary no Content-Type is set, and only Content-Length is sent.
            if (boundary != null) {
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            }
            // One byte per char (ISO-8859-1): PhotoUploader puts the image bytes in as chars, so
            // they go out unchanged; Content-Length matches what is written.
            byte[] bodyBytes = body.getBytes("ISO-8859-1");
            c.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
            os = c.openDataOutputStream();
            for (int x = 0; x < bodyBytes.length; x++) {
                os.writeByte(bodyBytes[x]);
                // Prints progress at bytes 0, 100, 200 and so on.
                if (x % 100 == 0) {
                    System.out.println("writing..." + x);
                }
            }
            System.out.println("Writing ok");

            // If the server gives no message, getResponseMessage returns null and the
            // concatenation yields "null\r\n".
            response.append(c.getResponseMessage() + "\r\n");

            is = new DataInputStream(c.openInputStream());
            long len = c.getLength();
            int ch;
            // getLength returns -1 when the length is unknown; the else branch then reads until
            // end of stream. With a known length, at most len bytes are appended, and an early end
            // of stream adds nothing on the remaining passes.
            if (len != -1) {
                for (int i = 0; i < len; i++) {
                    if ((ch = is.read()) != -1) {
                        // Each byte becomes one char, the same one-to-one mapping used for the
                        // request body.
                        response.append((char) ch);
                    }
                }
            } else {
                while ((ch = is.read()) != -1) {
                    response.append((char) ch);
                }
            }
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Any partial response is discarded. Other exception types are not caught and
            // propagate after the finally block runs.
            response = new StringBuffer("ERROR!");
        } finally {
            // Each close has its own try so that a failure closing one resource does not skip the
            // others.
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ioe) {
            }
        }
        return response.toString();
    }
}
