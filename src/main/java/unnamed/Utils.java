/*
 * Static helpers and shared state for the application. initialize must run first: it stores the
 * MIDlet and its Display, and probes for optional APIs by system property and class lookup.
 * showAlert, showError and platformRequest rely on the stored Display and MIDlet. The rest is a
 * set of standalone helpers: logging to the console, a buffer and an optional stream; loading
 * images from streams or over HTTP with redirects; nearest-neighbour image scaling; and string
 * tools for '!'-separated lists, URL escaping, placeholder substitution, HTML tag and entity
 * stripping, and query-string parsing. The shared flags debug and useFallbackImage change how
 * later calls behave.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Utils {
   public static String servicesUrl = "";
   public static boolean useFallbackImage = false;
   public static boolean debug = false;
   public static boolean gameCanvasSupported = true;
   public static boolean hasCldc11 = true;
   public static StringBuffer log = new StringBuffer();
   public static boolean hasLocation = false;
   public static boolean hasBluetooth = false;
   public static boolean hasObex = false;
   public static boolean hasFileConnection = false;
   public static Display display;
   public static Font font;
   public static OutputStream logStream = null;
   public static MIDlet midlet;

   public static void setDebug(boolean value) {
      debug = value;
   }

   /**
    * Any Throwable from the lookup, including errors for classes missing on the device, is
    * reported as false.
    */
   public static boolean isClassAvailable(String className) {
      boolean available = false;

      try {
         Class.forName(className);
         available = true;
      } catch (Throwable e) {
         ;
      }

      return available;
   }

   public static boolean hasSystemProperty(String name) {
      boolean present = false;
      if(System.getProperty(name) != null) {
         present = true;
      }

      return present;
   }

   public static void showAlert(String title, String message, AlertType type, int timeout) {
      Alert alert = new Alert(title, message, null, type);
      alert.setTimeout(timeout);
      // No new alert is shown while another alert is already up. Once the alert is dismissed or
      // times out, the display returns to the screen that was current, after passing it through
      // Agent.doScreenChanged.
      if (!(display.getCurrent() instanceof Alert)) {
         display.setCurrent(alert, Agent.doScreenChanged(display.getCurrent()));
      }

   }

   /**
    * Returns whether GameCanvas is available. The other capability flags are stored in the static
    * fields for later checks.
    */
   public static boolean initialize(MIDlet app) {
      midlet = app;
      display = Display.getDisplay(midlet);
      hasLocation = hasSystemProperty("microedition.location.version");
      System.out.println((new StringBuffer()).append("JSR179 availibility:").append(hasLocation).toString());
      hasBluetooth = isClassAvailable("javax.bluetooth.LocalDevice");
      hasObex = isClassAvailable("javax.obex.ServerRequestHandler");
      hasFileConnection = isClassAvailable("javax.microedition.io.file.FileConnection");
      System.out.println((new StringBuffer()).append("JSR075 availibility:").append(hasFileConnection).toString());
      gameCanvasSupported = isClassAvailable("javax.microedition.lcdui.game.GameCanvas");
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      return gameCanvasSupported;
   }

   public static boolean isRimPlatform() {
      return System.getProperty("microedition.platform").startsWith("RIM");
   }

   public static void debugLog(String message) {
      if(debug) {
         log(message);
      }

   }

   /**
    * Messages go to the console, to the in-memory log buffer without any separator, and to
    * logStream with a trailing newline when a stream is set. A failed stream write is only
    * printed.
    */
   public static void log(String message) {
      System.out.println(message);
      log.append(message);
      if(logStream != null) {
         try {
            logStream.write((new StringBuffer()).append(message).append("\n").toString().getBytes());
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Starts by decoding straight from the stream. The first IOException switches every later call
    * to reading the whole stream into a byte array before decoding, and the call that failed
    * returns null. In fallback mode any exception also gives null.
    */
   public static Image loadImage(InputStream input) {
      Image image = null;
      byte[] bytes = null;

      if(useFallbackImage) {
         // Read the whole stream into memory before decoding
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();

         try {
            while(true) {
               int read = input.read();
               if(read == -1) {
                  bytes = buffer.toByteArray();
                  image = Image.createImage(bytes, 0, bytes.length);
                  break;
               }

               buffer.write(read);
            }
         } catch (Exception e) {
            e.printStackTrace();
            // bytes is only set once the stream has ended, so a non-zero length here means the
            // byte decode itself failed.
            System.out.println((new StringBuffer()).append("CA MERDE... length:").append(bytes == null ? 0 : bytes.length).toString());
         }
      } else {
         try {
            image = Image.createImage(input);
         } catch (IOException e) {
            // This mode is only ever switched on, never back off, for the rest of the run.
            useFallbackImage = true;
            System.out.println("GOT AN EXCEPTION DURING createImage with Stream, falling back to old mode");
         }
      }

      return image;
   }

   /**
    * Follows the Location header of 307, 302 and 301 responses for up to 10 requests. Only a final
    * 200 response is decoded through loadImage. Any other code gives null, and an exception is
    * shown as an error alert and also gives null.
    */
   public static Image loadImageFromUrl(String url, String unused) {
      Image image = null;

      try {
         HttpConnection connection = null;
         int attempts = 0;
         int responseCode = -1;

         // Follow up to 10 redirects
         while(attempts++ < 10) {
            connection = HttpLoader.openConnection(url);
            connection.setRequestMethod("GET");
            responseCode = connection.getResponseCode();
            if(responseCode != HttpConnection.HTTP_TEMP_REDIRECT && responseCode != HttpConnection.HTTP_MOVED_TEMP && responseCode != HttpConnection.HTTP_MOVED_PERM) {
               break;
            }

            url = connection.getHeaderField("Location");
            connection.close();
         }

         if(responseCode == HttpConnection.HTTP_OK) {
            InputStream input = connection.openInputStream();
            image = loadImage(input);
            input.close();
         }
         connection.close();
      } catch (Exception e) {
         showError(e);
      }

      return image;
   }

   public static void attachGauge(Alert alert, Gauge gauge) {
      // On platforms whose name starts with "RIM", the alert is left without an indicator.
      if(!isRimPlatform()) {
         alert.setIndicator(gauge);
      }

   }

   public static void initGauge(Gauge gauge) {
      // Stores the INCREMENTAL_UPDATING constant as the gauge's value.
      gauge.setValue(Gauge.INCREMENTAL_UPDATING);
   }

   public static String[] split(String text) {
      return splitOn(text, '!');
   }

   /**
    * Keeps empty pieces, and always returns at least one element. For example, "a!!b" gives
    * ["a","","b"], "a!" gives ["a",""] and "" gives [""]. The loop ends only when indexOf returns
    * -1, because start then becomes 0; any found index gives start of 1 or more.
    */
   public static String[] splitOn(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;

      do {
         int index = text.indexOf(separator, start);
         String part = "";
         if(index != -1) {
            part = text.substring(start, index);
         } else {
            part = text.substring(start);
         }

         if(debug) {
            System.out.println((new StringBuffer()).append("----------Explode:").append(part).toString());
         }

         start = index + 1;
         parts.addElement(part);
      } while(start != 0);

      String[] result = new String[parts.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = (String)parts.elementAt(i);
      }

      return result;
   }

   /**
    * Puts first at the front, then adds the group's first five entries that differ from it,
    * separated by '!'. For example, first "b" with choices a, b, c gives "b!a!c", which split
    * turns back into parts.
    */
   public static String joinChoices(ChoiceGroup group, String first) {
      String result = first;

      for(int i = 0; i < group.size() && i < 5; ++i) {
         String choice = group.getString(i);
         if(!choice.equals(first)) {
            result = (new StringBuffer()).append(result).append("!").append(choice).toString();
         }
      }

      return result;
   }

   public static void showError(Exception e) {
      e.printStackTrace();
      // Alert.FOREVER keeps the message up until the user dismisses it.
      showAlert("ERROR", e.toString(), AlertType.ALARM, Alert.FOREVER);
   }

   public static boolean platformRequest(String url) throws ConnectionNotFoundException {
      Agent.doAPIUsage(15L);
      return midlet.platformRequest(url);
   }

   public static Image drawScaledImage(Graphics graphics, int x, int y, Image image, int targetWidth) {
      return drawScaledImageAlpha(graphics, x, y, image, targetWidth, false);
   }

   // Nearest-neighbour scaling; draws into a new image when graphics is null
   public static Image drawScaledImageAlpha(Graphics graphics, int x, int y, Image image, int targetWidth, boolean processAlpha) {
      int srcWidth = image.getWidth();
      int srcHeight = image.getHeight();
      // Keeps the aspect ratio with integer division. For example, a 100x50 image scaled to width
      // 40 gets height 50*40/100 = 20.
      int targetHeight = image.getHeight() * targetWidth / image.getWidth();
      Image scaled = null;
      if(graphics == null) {
         scaled = Image.createImage(targetWidth, targetHeight);
         graphics = scaled.getGraphics();
         x = 0;
         y = 0;
      }

      int[] srcRow = new int[srcWidth];
      int lastRow = -1;
      int[] destRow = new int[targetWidth];
      int[] columnMap = new int[targetWidth];

      int i;
      for(i = 0; i < targetWidth; ++i) {
         // Each target column takes the source column at the same proportion. With source width
         // 100 and target 40, column 3 maps to 3*100/40 = 7.
         columnMap[i] = i * srcWidth / targetWidth;
      }

      for(i = 0; i < targetHeight; ++i) {
         int srcY = i * srcHeight / targetHeight;
         // Neighbouring target rows often map to the same source row, especially when enlarging.
         // In that case the previous destRow is reused without reading the source again.
         if(srcY != lastRow) {
            image.getRGB(srcRow, 0, srcWidth, 0, srcY, srcWidth, 1);
            lastRow = srcY;

            for(int col = 0; col < targetWidth; ++col) {
               destRow[col] = srcRow[columnMap[col]];
            }
         }

         // With a caller's Graphics this draws at (x, y) and the method returns null. Only when
         // graphics was null is the new image returned.
         graphics.drawRGB(destRow, 0, targetWidth, x, y + i, targetWidth, 1, processAlpha);
      }

      return scaled;
   }

   public static String escapeUrl(String text) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         switch(ch) {
         case ' ':
         case '\"':
         case '%':
         case '&':
         case '(':
         case ')':
         case '+':
         case '/':
         case ':':
         case '<':
         case '=':
         case '>':
         case '?':
         case '@':
            // Each listed character becomes '%' and its lowercase hex code, for example ' '
            // becomes "%20" and '/' becomes "%2f". All listed characters are between 0x20 and
            // 0x7f, so they always get two hex digits. Every other character, including non-ASCII,
            // is copied unchanged.
            buffer.append((new StringBuffer()).append("%").append(Integer.toHexString(ch)).toString());
            break;
         default:
            buffer.append(ch);
         }
      }

      return buffer.toString();
   }

   public static String doubleToString(double value) {
      return Double.toString(value);
   }

   public static String replaceFirstInt(String text, String token, int value) {
      int index = text.indexOf(token);
      // Replaces only the first occurrence and returns the text unchanged when the token is
      // absent. For example, ("x=%d", "%d", 5) gives "x=5".
      return index != -1 ? (new StringBuffer()).append(text.substring(0, index)).append(Integer.toString(value)).append(text.substring(index + token.length())).toString() : text;
   }

   public static String replaceFirst(String text, String token, String value) {
      int index = text.indexOf(token);
      return index != -1 ? (new StringBuffer()).append(text.substring(0, index)).append(value).append(text.substring(index + token.length())).toString() : text;
   }

   public static String replaceFirstFloat(String text, String token, float value) {
      int index = text.indexOf(token);
      return index != -1 ? (new StringBuffer()).append(text.substring(0, index)).append(Float.toString(value)).append(text.substring(index + token.length())).toString() : text;
   }

   /**
    * Each entity runs from '&' up to the next ';' and is matched by its prefix. For example, "a
    * &amp; b" gives "a & b" and "&#39;" gives "'". An entity not in the list is removed
    * completely.
    */
   public static String decodeEntities(String text) {
      if(text == null) {
         return null;
      } else if(text.indexOf('&') != -1) {
         int start = 0;
         StringBuffer buffer = new StringBuffer();

         int ampIndex;
         do {
            ampIndex = text.indexOf('&', start);
            if(ampIndex == -1) {
               buffer.append(text.substring(start));
            } else {
               buffer.append(text.substring(start, ampIndex));
               int semicolonIndex = text.indexOf(';', ampIndex);
               if(semicolonIndex == -1) {
                  // The original text is returned untouched, including any entities already
                  // decoded, if any '&' has no ';' after it.
                  return text;
               }

               String entity = text.substring(ampIndex, semicolonIndex);
               String replacement = "";
               if(entity.startsWith("&#39")) {
                  replacement = "\'";
               }

               if(entity.startsWith("&amp")) {
                  replacement = "&";
               }

               if(entity.startsWith("&lt")) {
                  replacement = "<";
               }

               if(entity.startsWith("&quot")) {
                  replacement = "\"";
               }

               if(entity.startsWith("&gt")) {
                  replacement = ">";
               }

               if(entity.startsWith("&hellip")) {
                  replacement = "...";
               }

               buffer.append(replacement);
               start = semicolonIndex + 1;
            }
         } while(ampIndex != -1);

         return buffer.toString();
      } else {
         return text;
      }
   }

   /**
    * Drops everything from each '<' up to the next '>', then decodes the entities. For example,
    * "<b>Hi</b> &amp; bye" gives "Hi & bye". Text after a '<' that is never closed is dropped.
    */
   public static String stripTags(String text) {
      if(text == null) {
         return null;
      } else {
         StringBuffer buffer = new StringBuffer();
         if(text.indexOf('<') == -1) {
            return decodeEntities(text);
         } else {
            boolean outsideTag = true;

            for(int i = 0; i < text.length(); ++i) {
               char ch = text.charAt(i);
               if(ch == '<') {
                  outsideTag = false;
               } else if(ch == '>') {
                  outsideTag = true;
               } else if(outsideTag) {
                  buffer.append(ch);
               }
            }

            return decodeEntities(buffer.toString());
         }
      }
   }

   /**
    * Finds the first "<img" and then the first src=" after it, which may belong to a later tag. It
    * returns the text up to the next quote, or null when either marker or the closing quote is
    * missing.
    */
   public static String extractImageSrc(String html) {
      String src = null;
      if(html == null) {
         return null;
      } else {
         int index = html.indexOf("<img");
         if(index != -1) {
            index = html.indexOf("src=\"", index);
            if(index != -1) {
               index += 5;
               // The search for the closing quote starts one character past the value's start.
               int endIndex = html.indexOf("\"", index + 1);
               if(endIndex != -1) {
                  src = html.substring(index, endIndex);
                  System.out.println((new StringBuffer()).append("Found:").append(src).toString());
               }
            }
         }

         return src;
      }
   }

   /**
    * Parses everything after the first '?' as '&'-separated key=value pairs. For example,
    * "p?a=1&b=x&amp;y" maps a to "1" and b to "x&y". Keys are not decoded. A value is cut at its
    * next '=', so "b=2=3" gives "2".
    */
   public static Hashtable parseQuery(String url) {
      Hashtable params = new Hashtable();
      int index = url.indexOf('?');
      if(index != -1) {
         String query = url.substring(index + 1);
         String[] pairs = splitOn(query, '&');

         for(int i = 0; i < pairs.length; ++i) {
            String[] pair = splitOn(pairs[i], '=');
            // A pair without '=' (a parameter without a value, or the empty one after a last '&') is skipped
            if(pair.length < 2) {
               continue;
            }
            System.out.println((new StringBuffer()).append("Addind:").append(pair[0]).append(" : ").append(decodeEntities(pair[1])).toString());
            // When a key appears more than once, the later value replaces the earlier one.
            params.put(pair[0], decodeEntities(pair[1]));
         }
      }

      return params;
   }

   public static Float toFloatObject(float value) {
      return new Float(value);
   }

   public static float parseFloatValue(String text) {
      return Float.parseFloat(text);
   }
}
