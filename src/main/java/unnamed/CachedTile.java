/*
 * Caches map tiles in memory, in a device record store and in files, and downloads the missing
 * ones on a background thread. Callers get tiles through findTile or getOrCreateTile, which keep
 * the shared static memoryCache ordered with the most recently used tile first. The thread from
 * startLoader calls processCache again and again: it trims that list and loads waiting tiles,
 * either together through fetchBatch or one at a time through fetchFromNetwork. Downloaded bytes
 * pass through readImageData, which decodes the image and, depending on fileMode and rmsEnabled,
 * hands the tile to saveToFile or saveToRecordStore; released tiles put their records in
 * freeRecords so later saves can reuse them. defaultProviders must be filled before startLoader
 * runs with rmsEnabled set, because tiles rebuilt from records are constructed with no provider.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class CachedTile {
  public String url = null;
  private TextProvider provider;
  private int sourceIndex = 0; // index of the TextProvider
  private int tileX, tileY, tileSize, zoom;
  private int offsetX;
  private int offsetY;

  private byte buffer[] = null;
  public Image image;
  /**
   * Load state read by the loader: 1 waits to be loaded, 2 is inside a request, 3 has its image, 4
   * follows a blocked or non-OK fetch, 5 keeps a record but no loaded image (findTile turns it
   * back into 1), and 6 is dropped by the next processCache pass.
   */
  public int state = 0;
  /**
   * Record store ID of this tile's saved copy, or -1 when it has none; a tile with a record is
   * fetched singly so restoreFromRecord can read it back before any download.
   */
  public int recordId = -1;
  /**
   * One-pixel image given to a tile whose request got a non-OK HTTP code, so the tile holds an
   * image and no longer counts as waiting.
   */
  public static Image placeholderImage = Image.createImage(1, 1);
  public Object tag = null;
  /**
   * When true, cut tiles keep the provider URL and are cut through fetchBatch's combined request;
   * when false, each cut tile gets a conversion URL with its own offset and size and is fetched on
   * its own.
   */
  public static boolean directFetch = true;
  /**
   * Limit on memoryCache kept by setBufferSize and after each single download; saveToRecordStore
   * lowers it by one when the record store has no room.
   */
  public static int bufferSize = 20;
  /**
   * Number of tiles processCache keeps at the start of each pass; without the record store it
   * follows bufferSize.
   */
  public static int visibleCount = 16;
  /**
   * Edge length in pixels of the tiles the provider serves; a tile requested at a smaller size is
   * cut out of one of these.
   */
  public static int tilePixels = 256;
  /**
   * Shared list of tiles, most recently used first; deletelast and popLast take from its end.
   */
  public static Vector memoryCache = new Vector();
  private static RecordStore recordStore = null;
  private static Callback listener = null;
  private static Display display;
  private static Displayable displayable;
  public static String urlSuffix = null;

  /**
   * FreeRecord entries for records of released tiles; saveToRecordStore overwrites one of them
   * before adding a new record, and trimRecordStore deletes them first.
   */
  public static Vector freeRecords = new Vector();
  public static TextProvider defaultProvider = null;
  /**
   * When true, full tiles are fetched through a conversion URL; a tiles_per_file setting turns it
   * off and a broken download in readImageData turns it back on.
   */
  public static boolean proxyMode = true;
  public static boolean rmsEnabled = false;
  public static boolean useFileApi = false;
  /**
   * Set when a connection throws SecurityException; from then on waiting tiles are fetched singly
   * and fetchFromNetwork marks them state 4 without sending a request.
   */
  public static boolean blocked = false;
  public static boolean fileMode = false;
  public static boolean running = false;
  public String statusText = null;
  public static Object syncLock = new Object();
  public static String cacheVersion = "34";
  public static String clientVersion = "w2.89";
  /**
   * Running count of tile bytes read by readImageData, headers excluded.
   */
  public static int bytesLoaded = 0;
  // Variables extracted from the config files
  public static int hashSize = 1;
  public static int tilesPerFile = 1;
  public static String cacheDir = "/cache/";
  public static String tileExtension = ".mgm";
  public static String rootDir = "/";
  /**
   * Reused by every processCache pass, which empties it first, to collect the tiles sent in one
   * fetchBatch request.
   */
  private static Vector pendingBatch = new Vector();

  /**
   * Appends a missing trailing slash, so "/sd" becomes "/sd/", because file paths are formed as
   * rootDir followed by cacheFileName. In file mode it then reads the cache.conf under the new
   * root through parseConfig; any failure is only printed.
   */
  public static void setRootDir(String _rootDir) {
    if (!_rootDir.endsWith("/")) {
      _rootDir += "/";
    }
    rootDir = _rootDir;
    System.out.println("BufferFile, setting Root dir:" + _rootDir);
    try {
      FileCache.setRootDir(_rootDir);
      if (useFileApi || fileMode) {
        InputStream is = FileCache.openInput(rootDir + "cache.conf");
        if (is != null) {
          DataInputStream dis = new DataInputStream(is);
          parseConfig(dis);
          dis.close();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String getRootDir() {
    return rootDir;
  }
  public static Vector providerNames = new Vector();
  public static String fetchUrl = "http://mob.mapproxy.example/mob/fetcher2.php";

  /**
   * Starts the loader once, guarded by started. The seven names are added first so they take
   * indexes 0 to 6 in providerNames, the source indexes stored in record headers; names met later
   * get the next indexes.
   */
  public static void startLoader() {
    if (!started) {
      running = true;
      providerNames.addElement("MicrosoftMap");
      providerNames.addElement("MicrosoftSat");
      providerNames.addElement("GoogleMap");
      providerNames.addElement("GoogleSat");
      providerNames.addElement("YahooMap");
      providerNames.addElement("YahooSat");
      providerNames.addElement("OpenStreetMap");
      loadConfig();

      (new Thread(new Runnable() {
        public void run() {
          try {
            try {
              // The thread waits two seconds before choosing a cache root and reading the record
              // store.
              Thread.sleep(2000);
            } catch (InterruptedException ex) {
              ex.printStackTrace();
            }
            if (Utils.hasFileConnection && (fileMode || useFileApi)) {
              // selectCacheRoot may replace rootDir, so it runs before any tile is read from or
              // saved to a file.
              rootDir = FileCache.selectCacheRoot(rootDir);
            }
            if (rmsEnabled) {
              // Record store tiles are listed here, on the loader thread, before the first
              // processCache pass.
              initRecordStore();
            }

            // Runs until stopLoader clears running; an exception in one pass is printed and the
            // loop goes on, while any other Throwable ends the thread after being logged through
            // Agent.
            while (running) {
              try {
                if (!processCache()) {
                  Thread.sleep(1000);
                } else {
                  Thread.sleep(100);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          } catch (Throwable ex) {
            Agent.doLogException(ex, 188L);
          }
        }
      })).start();
      started = true;
    }
  }
  public static boolean started = false;
  public static Vector defaultProviders = null;
  public static Image defaultImage = null;

  /**
   * Opens, closes and deletes a scratch store named "t-temp", ignoring every failure;
   * trimRecordStore calls it after trimming.
   */
  private static void testRecordStore() {
    try {
      RecordStore test = RecordStore.openRecordStore("t-temp", true);
      test.closeRecordStore();
      RecordStore.deleteRecordStore("t-temp");
    } catch (Exception e) {
    }
  }

  public static void setDisplay(Display disp, Displayable item) {
    display = disp;
    displayable = item;
  }

  public static void stopLoader() {
    running = false;
  }

  /**
   * Inserts at index 0, the most recently used end; the tile must not already be in the list,
   * which is why findTile removes it first.
   */
  public static void addToMemory(CachedTile im) {
    memoryCache.insertElementAt(im, 0);
  }

  /**
   * Releases the least recently used tile, which returns its record to freeRecords, and reports
   * true once a tile was taken.
   */
  public static boolean deletelast() {
    if (Utils.debug) {
      System.out.println("delete last");
    }
    CachedTile it = popLast();
    if (it != null) {
      it.release();
      return true;
    }
    return false;
  }

  /**
   * Removes and returns the tile at the end of memoryCache, the least recently used one, without
   * releasing it.
   */
  public static CachedTile popLast() {
    if (Utils.debug) {
      System.out.println("remove last");
    }
    CachedTile it = (CachedTile) memoryCache.lastElement();
    if (it != null) {
      memoryCache.removeElement(it);
    }
    return it;
  }

  /**
   * Shrinks memoryCache from its least recently used end until it fits, then stores the limit;
   * with 20 tiles and s 15, five tiles are released.
   */
  public static void setBufferSize(int s) {
    if (Utils.debug) {
      System.out.println("Set buffer size:" + s + " current:" + bufferSize);
    }
    while (memoryCache.size() > s) {
      deletelast();
    }
    bufferSize = s;
  }

  /**
   * Without the record store the argument is ignored and visibleCount equals bufferSize.
   */
  public static void setVisibleCount(int s) {
    if (rmsEnabled) {
      visibleCount = s;
    } else {
      visibleCount = bufferSize;
    }
  }

  public static void setListener(Callback l) {
    listener = l;
  }

  /**
   * Counts tiles in state 1, those still waiting to be loaded.
   */
  public static int countWaiting() {
    int nb = 0;
    for (int i = 0; i < memoryCache.size(); i++) {
      CachedTile it = (CachedTile) memoryCache.elementAt(i);
      if (it.state == 1) {
        nb++;
      }
    }
    return nb;
  }

  /**
   * Sets up a tile for pixel position x, y at a zoom and edge size. It first tries a resource
   * bundled under cacheDir; if found, the tile already has its image and url names the resource.
   * Otherwise url is built from the provider for the enclosing tilePixels tile, and a smaller tile
   * also records its offset inside that tile. With a null provider the first entry of
   * defaultProviders is used and sourceIndex stays 0.
   */
  public CachedTile(int x, int y, int zoom, TextProvider _prov, int size) {
    String fileName = "";
    tileX = x;
    tileY = y;
    this.zoom = zoom;
    provider = _prov;
    if (provider != null) {
      // sourceIndex is the provider text's position in providerNames, added there if new.
      sourceIndex = indexOfProvider(provider.getText());
    } else {
      provider = (TextProvider) defaultProviders.elementAt(0);
    }
    tileSize = size;
    // New tiles start as waiting; processCache picks them up unless the bundled image below is
    // found.
    state = 1;
    offsetX = 0;
    offsetY = 0;
    try {
      fileName = cacheDir;
      fileName += cacheFileName();
      if (Utils.debug) {
        System.out.println("checking:" + fileName);
      }
      // Image.createImage with a name loads an application resource; a missing one throws and the
      // code goes on to build a download URL.
      Image im = Image.createImage(fileName);
      if (Utils.debug) {
        System.out.println("OK----------");
      }
      url = fileName;
      image = im;
      return;
    } catch (Exception e) {
      statusText = "not in file, id:" + recordId;
      if (image != null) {
        return;
      }
    }
    // A tile as large as tilePixels needs no cut; it uses the provider URL, wrapped in the
    // conversion URL with urlSuffix when proxyMode is set.
    if (tilePixels == size) {
      // Full tile
      url = buildUrl(tileX / tilePixels, tileY / tilePixels, zoom);
      if (proxyMode) {
        url = "http://mapproxy.example/convert.php?in=jpg&out=png&url=" + Utils.escapeUrl(url);
        if (urlSuffix != null) {
          url += urlSuffix;
        }
      }
    } else {
      // cut
      int remX = tileX % tilePixels;
      int remY = tileY % tilePixels;

      // Offsets are rounded down to a multiple of size inside the enclosing tile: with tilePixels
      // 256, size 64 and tileX 400, remX is 144 and offsetX is 2 * 64 = 128.
      offsetX = (remX / size) * size;
      offsetY = (remY / size) * size;

      // The URL still names the whole enclosing tile; the cut is done by the conversion request
      // built here or by fetchBatch's per-request offset and size.
      url = buildUrl(tileX / tilePixels, tileY / tilePixels, zoom);
      if (!directFetch) {
        url = "http://mapproxy.example/convert.php?" +
                "in=" + (true ? "jpg" : "png") +
                "&out=png" +
                "&offx=" + offsetX + "&offy=" + offsetY +
                "&sizex=" + size + "&sizey=" + size
                + "&url=" + Utils.escapeUrl(url)
                ;
      }

      if (Utils.debug) {
        System.out.println("URL:" + url);
      }
    }
  }

  /**
   * Builds provider text, "_", 17 - zoom, then "/col_row" plus tileExtension, where col and row
   * are the positions divided by tileSize. With provider text P, zoom 5, tileX 512, tileY 768,
   * tileSize 256 and hashSize 1 the name is "P_12/2_3.mgm"; with hashSize 10 the folder (2 * 256 +
   * 3) % 10 = 5 is inserted, giving "P_12/5/2_3.mgm".
   */
  public String cacheFileName() {
    String f =  "/" + (tileX / tileSize) + "_" + (tileY / tileSize) + tileExtension;
    if (hashSize != 1) {
      int h = (tileX / tileSize * (256)+(tileY / tileSize)) % hashSize;
      f = "/" + h + f;
    }
    f = provider.getText() + "_" + (17 - zoom) + f;
    System.out.println("Cache name:" + f);
    return f;
  }

  /**
   * Returns the name's index in the shared providerNames, appending unknown names; names are only
   * appended, so a name keeps its index while the program runs.
   */
  public int indexOfProvider(String _provName) {
    int index = providerNames.indexOf(_provName);
    if (index == -1) {
      providerNames.addElement(_provName);
      index = providerNames.indexOf(_provName);
    }
    return index;
  }

  /**
   * Builds a key of 17 - zoom characters, one per level from coarse to fine, taking from m the
   * entry for the top-left, top-right, bottom-left or bottom-right quadrant and subtracting the
   * half size when moving right or down. With zoom 15, tx 3 and ty 1, offset starts at 4; at half
   * size 2 the point is top-right, giving m[1] and tx 1; at 1 it is bottom-right, giving m[3], so
   * the key is m[1] then m[3].
   */
  public static String toQuadKey(int tx, int ty, int zoom, char m[]) {
    int offset = 1 << (17 - zoom);
    StringBuffer quadKey = new StringBuffer();
    for (int i = 16; i >= zoom; i--) {
      offset /= 2;
      if (ty < offset) {
        if (tx < offset) {
          quadKey.append(m[0]);
        } else {
          quadKey.append(m[1]);
          tx -= offset;
        }
      } else {
        if (tx < offset) {
          quadKey.append(m[2]);
          ty -= offset;
        } else {
          quadKey.append(m[3]);
          tx -= offset;
          ty -= offset;
        }
      }
    }
    return quadKey.toString();
  }

  // Return the proper URL depending on the TextProvider...
  public String buildUrl(int x, int y, int zoom) {
    // The provider gets the enclosing tile's column, row and zoom plus tilePixels, not the tile's
    // pixel position.
    return provider.format(x, y, zoom, tilePixels);
  }

  /**
   * Abandons pending loads: waiting or loading tiles with a record become state 5 so they can
   * later be restored from it, and those without one become state 6 so the next processCache pass
   * drops them.
   */
  public static void cleanBuffer() {
    if (Utils.debug) {
      System.out.println("SYNCHRO: clean buffer");
    }
    for (int i = 0; i < memoryCache.size(); i++) {
      CachedTile im = (CachedTile) memoryCache.elementAt(i);
      if (im.state == 1 || im.state == 2) {
        if (im.recordId != -1) {
          im.state = 5;
        } else {
          im.state = 6;
        }
      }
    }
    if (Utils.debug) {
      System.out.println("SYNCHRO: clean buffer done");
    }
  }

  /**
   * Reads count bytes as an unsigned big-endian number; a byte of -1 is taken as 255, so bytes
   * 0x01, 0xFF give (1 << 8) + 255 = 511. Counts of 4 serve the header's int fields and 2 the tile
   * size.
   */
  public static int readBigEndian(byte buf[], int offset, int count) {
    int rep = 0;
    while (count-- > 0) {
      int v = buf[offset++];
      if (v < 0) {
        v += 256;
      }
      rep = (rep << 8) + v;
    }
    return rep;
  }

  /**
   * Rebuilds memoryCache from the record store at start-up: each record's header gives position,
   * zoom, source index and size, and a state 5 tile holding only the record ID is made for it
   * until restoreFromRecord loads the image. Records beyond bufferSize go to freeRecords, a record
   * whose header cannot be read is deleted, and if the store itself fails the whole store is
   * removed through clearRecordStore.
   */
  public static void initRecordStore() {
    try {
      recordStore = RecordStore.openRecordStore("CacheRMS", true);
      if (Utils.debug) {
        System.out.println("RMS: There are: " + recordStore.getNumRecords() +
                "records... Size:" + recordStore.getSize() + " Avail:" + recordStore.getSizeAvailable());
      }
      RecordEnumeration rs = recordStore.enumerateRecords(null, null, true);
      while (rs.hasNextElement()) {
        int rec = rs.nextRecordId();
        if (Utils.debug) {
          System.out.println("Trying to read:" + rec + " size:" + recordStore.getRecordSize(rec));
        }
        byte data[] = recordStore.getRecord(rec);
        try {
          int xx = readBigEndian(data, 0, 4);
          int yy = readBigEndian(data, 4, 4);
          int zz = readBigEndian(data, 8, 4);
          int idx = data[12];
          int size = readBigEndian(data, 13, 2);
          if (Utils.debug) {
            System.out.println("RSM, reading" + xx + " " + yy + " " + zz + " numsat:" + idx + " size:" + size);
          }
          // A null provider makes the constructor use the first entry of defaultProviders; the
          // stored index then overwrites sourceIndex.
          CachedTile b = new CachedTile(xx, yy, zz, null, size);
          b.sourceIndex = idx;
          b.recordId = rec;
          b.state = 5;

          if (memoryCache.size() >= bufferSize) {
            if (Utils.debug) {
              System.out.println("delete, count:" + memoryCache.size() + " nbima:" + bufferSize);
            }
            // The tile is not listed; release only hands its record to freeRecords for reuse.
            b.release();
          } else {
            addToMemory(b);
          }
        } catch (Exception e) {
          System.out.println("ERROR: RMS initialisation, (removing it) cache:" + rec);
          recordStore.deleteRecord(rec);
        }
      }
      // The store is closed after the scan; later methods reopen it whenever recordStore is null.
      recordStore.closeRecordStore();
      recordStore = null;
    } catch (Exception e) {
      try {
        if (recordStore != null) {
          System.out.println("I am closing it...");
          recordStore.closeRecordStore();
          System.out.println("Close ok...");
        }
      } catch (Exception err) {
        e.printStackTrace();
      }
      recordStore = null;
      System.out.println("initRMS: Exception during RMS initialisation...I am removing the RMS \n" + e);
      clearRecordStore();
    }
  }

  /**
   * Deletes the whole "CacheRMS" store, closing it first because an open store cannot be deleted,
   * and empties freeRecords in every case, since the IDs it holds would no longer exist.
   */
  public static void clearRecordStore() {
    if (rmsEnabled) {
      try {
        if (Utils.debug) {
          System.out.println("removing all RMS " + recordStore);
        }
        if (recordStore != null) {
          recordStore.closeRecordStore();
          recordStore = null;
        }
        if (Utils.debug) {
          System.out.println("removing all RMS 1");
        }
        RecordStore.deleteRecordStore("CacheRMS");
        System.out.println("remving all RMS OK");
      } catch (Exception ec) {
        ec.printStackTrace();
      }
    }
    freeRecords.setSize(0);
  }

  /**
   * Loads the image of a tile that has a record but no image, reading the header back from bytes 0
   * to 14 and decoding the rest; it sets state 3 and returns true on success. A record that cannot
   * be decoded is deleted and the tile goes back to waiting for a download; an invalid record ID
   * only clears recordId.
   */
  public boolean restoreFromRecord() {
    if (recordId != -1 && image == null) {
      try {
        if (recordStore == null) {
          recordStore = RecordStore.openRecordStore("CacheRMS", true);
        }
        if (Utils.debug) {
          System.out.println("Trying to read:" + recordId + " size:" + recordStore.getRecordSize(recordId));
        }
        byte record[] = recordStore.getRecord(recordId);
        try {
          tileX = readBigEndian(record, 0, 4);
          tileY = readBigEndian(record, 4, 4);
          zoom = readBigEndian(record, 8, 4);
          sourceIndex = record[12];
          tileSize = readBigEndian(record, 13, 2);
          image = Image.createImage(record, 15, record.length - 15);
          state = 3;
          if (Utils.debug) {
            System.out.println("getFrom RMS: Create image:" + image + " at pos:" + recordId);
          }
          return true;
        } catch (Exception ex) {
          recordStore.deleteRecord(recordId);
          state = 1;
          recordId = -1;
          System.out.println("ERROR: getFromRMS: RMS initialisation, (removing it) cache:" + recordId + " exception:" + ex);
          return false;
        }
      } catch (InvalidRecordIDException ie) {
        System.out.println("getFromRMS: Exception during RMS invalid recordid: \n" + recordId);
        recordId = -1;
      } catch (Exception e) {
        System.out.println("getFromRMS: Exception during RMS reading...I \n" + e);
      }
    }
    return false;
  }

  /**
   * Reads rootDir plus cacheFileName through FileCache; if a stream comes back the image is
   * decoded, the tile becomes state 3 and the listener is told. A missing or undecodable file
   * leaves the state unchanged, so processCache goes on to download the tile.
   */
  public void loadFromFile() {
    String f = rootDir + cacheFileName();
    if (Utils.debug) {
      System.out.println("Trying to open:" + f);
    }
    InputStream is = null;
    try {
      is = FileCache.openInput(f);
      if (is != null) {
        image = Image.createImage(is);
        state = 3;
        statusText = "Create from File";
        if (listener != null) {
          listener.accept(this);
        }
      }
    } catch (Exception e) {
      statusText = e.toString();
      System.out.println("ERROR: Read file does not exists..." + e);
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException e) {
      }
    }
  }

  /**
   * Writes only the image bytes, skipping the 15-byte header, to the path loadFromFile reads; it
   * needs buffer, which readImageData fills before calling it.
   */
  public void saveToFile() {
    String f = rootDir + cacheFileName();
    System.out.println("Trying to save:" + f);
    OutputStream os = null;
    try {
      os = FileCache.openOutputFile(f);
      if (os != null) {
        os.write(buffer, 15, buffer.length - 15);
        os.close();
        os = null;
        statusText = "saved:" + f;
      }
    } catch (Exception e) {
      System.out.println("Error in saveoneFile...(" + f + ")");
      e.printStackTrace();
    } finally {
      try {
        if (os != null) {
          os.close();
        }
      } catch (IOException e) {
      }
    }
  }

  /**
   * A record left by a released tile, with its ID and byte size, kept for reuse by
   * saveToRecordStore.
   */
  private class FreeRecord {

    public int recordId;
    public int size;
  }

  /**
   * Best fit among freeRecords: the smallest record strictly larger than size and under 1 MiB. For
   * free sizes 2000, 3000 and 5000 and a size of 2500 it returns the 3000 one; a record exactly as
   * large as size is never chosen, and null means none fits.
   */
  public FreeRecord findFreeRecord(int size) {
    FreeRecord best = null;
    System.out.println("trying to find space for my :" + size);
    int minSize = 1024 * 1024;
    Enumeration e = freeRecords.elements();
    while (e.hasMoreElements()) {
      FreeRecord cur = (FreeRecord) e.nextElement();
      if (cur.size > size && cur.size < minSize) {
        best = cur;
        minSize = cur.size;
      }
    }
    if (best != null) {
      System.out.println("Found cur:" + best.recordId + " Size:" + best.size);
    } else {
      System.out.println("Not found...");
    }
    return best;
  }

  /**
   * Shrinks the record store while it is over 512 KiB, adding 32 KiB of headroom to the first
   * check. Each round deletes the oldest free record or, with none left, releases the least
   * recently used tile, then compares the new size with the last one and stops when a round freed
   * nothing. A 500 KiB store gives a first target of 532 KiB, so one round runs even below the
   * limit.
   */
  public void trimRecordStore() {
    try {
      if (recordStore == null) {
        recordStore = RecordStore.openRecordStore("CacheRMS", true);
      }
      System.out.println("Checkd used RMS, size:" + recordStore.getSize());
      int targetSize = recordStore.getSize() + 32 * 1024;
      while (targetSize > 512 * 1024) {
        System.out.println("Checkd used RMS, size:" + recordStore.getSize());
        if (freeRecords.size() > 0) {
          FreeRecord cur = (FreeRecord) freeRecords.firstElement();
          System.out.println("Deleting element:" + cur.recordId + " size:" + cur.size);
          recordStore.deleteRecord(cur.recordId);
          freeRecords.removeElement(cur);
        } else {
          deletelast();
        }
        int newSize = recordStore.getSize();
        if (targetSize == newSize) {
          System.out.println("Size did not changed...might be an error!");
          return;
        }
        targetSize = newSize;
      }
      testRecordStore();

    } catch (Exception e) {
    }
  }

  /**
   * Stores buffer, header included, in a fitting free record if findFreeRecord finds one, else as
   * a new record when more than 10000 bytes beyond its length are available, closing the store
   * after the add. With too little room or a full store the tile is not saved and bufferSize drops
   * by one, which also releases the oldest tile when the list exceeds the new limit.
   * trimRecordStore runs after either path unless an exception was thrown.
   */
  public void saveToRecordStore() {
    try {
      if (recordStore == null) {
        recordStore = RecordStore.openRecordStore("CacheRMS", true);
      }
      FreeRecord cur = findFreeRecord(buffer.length);
      if (cur != null) {
        // The entry leaves freeRecords once this tile owns its ID, so no other tile can reuse it.
        recordStore.setRecord(cur.recordId, buffer, 0, buffer.length);
        recordId = cur.recordId;
        freeRecords.removeElement(cur);
      } else {
        if (recordStore.getSizeAvailable() > buffer.length + 10000) {
          recordId = recordStore.addRecord(buffer, 0, buffer.length);
          if (Utils.debug) {
            System.out.println("RMS: Save one RMS:" + recordId);
          }
          // debug
          if (Utils.debug) {
            System.out.println("--------------------------\nsaveOneRMS:!\nCurrent size:" +
                    recordStore.getSize() + "\nsize avail:" + recordStore.getSizeAvailable() + "\n");
          }
          // debug done
          recordStore.closeRecordStore();
          recordStore = null;
        } else {
          System.out.println("saveOneRMS: not enoug space in RMS (remaining:" + recordStore.getSizeAvailable());
          setBufferSize(bufferSize - 1);
        }
      }
      trimRecordStore();
    } catch (RecordStoreFullException e) {
      try {
        System.out.println("saveOneRMS: record store full!\nCurrent size:" +
                recordStore.getSize() + "\nsize avail:" + recordStore.getSizeAvailable() + "\n" + e);
      } catch (Exception ex) {
      }
      setBufferSize(bufferSize - 1);
    } catch (Exception e) {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      } catch (Exception ex) {
        System.out.println("Error while closing record store...");
      }
      recordStore = null;
      e.printStackTrace();
    }
  }

  /**
   * Writes the low count bytes of v, most significant first: v 511 with count 2 writes 1 then 255;
   * readBigEndian reverses it.
   */
  public static void writeBigEndian(ByteArrayOutputStream bos, int v, int count) {
    while (count-- > 0) {
      bos.write((v >> (count * 8)) & 0xFF);
    }
  }

  /**
   * Builds a 15-byte header followed by the image bytes. The header holds x (4 bytes), y (4), zoom
   * (4), source index (1) and tile size (2). restoreFromRecord and initRecordStore read records back at
   * these same offsets, so the layout must change in all three places together.
   */
  public void readImageData(InputStream in, int size) {
    buffer = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    writeBigEndian(bos, tileX, 4);
    writeBigEndian(bos, tileY, 4);
    writeBigEndian(bos, zoom, 4);
    // bos.write keeps only the low eight bits, so the source index occupies exactly one byte of
    // the header.
    bos.write(sourceIndex);
    // The tile size, which restoreFromRecord and initRecordStore read back as the tile's size.
    writeBigEndian(bos, tileSize, 2);

    try {
      if (Utils.debug) {
        System.out.println("Start loading...");
      }
      int v;
      // Copies bytes until the stream ends or size bytes have been read; with size 5 the loop
      // stops after the fifth byte. fetchBatch depends on this exact count so that the stream is
      // left at the next tile's code and size.
      do {
        v = in.read();
        if (v == -1) {
          break;
        }
        bytesLoaded++;
        bos.write(v);
      } while (--size != 0);
      if (Utils.debug) {
        System.out.println("loading ok2...");
      }
      buffer = bos.toByteArray();
      if (Utils.debug) {
        System.out.println("loading ok2.1...");
      }
      // Create the sub table for the image

      byte sub[] = new byte[buffer.length - 15];
      // The image is decoded from a copy without the header, while buffer keeps the header for the
      // record store.
      System.arraycopy(buffer, 15, sub, 0, sub.length);
      if (Utils.debug) {
        System.out.println("array copy ok..." + sub.length + " ");
      }
      image = Image.createImage(sub, 0, sub.length);
      if (Utils.debug) {
        System.out.println("loading ok3...");
      }
      // Both the file save and the record save read buffer, which is cleared afterwards so only
      // the decoded image stays in memory.
      if (Utils.hasFileConnection && fileMode) {
        saveToFile();
      }
      if (!rmsEnabled) {
        if (Utils.debug) {
          System.out.println("Je met buff a null");
        }
        buffer = null;
      } else {
        if (Utils.debug) {
          System.out.println("Image loading ok....");
        }
        saveToRecordStore();
        buffer = null;
      }

    } catch (java.io.IOException e) {
      System.out.println("Switching to proxy download....");
      // Only full tiles built from now on use the conversion URL; tiles already built keep their
      // url.
      proxyMode = true;
      // The download broke off: the tile waits to be fetched again
      state = 1;
    } catch (Exception e) {
      System.out.println("EXCEPTION in CreateImage...");
      e.printStackTrace();
      // Any other failure, such as bytes that do not decode, leaves image null and is only
      // printed.
      buffer = null;
    }
  }

  /**
   * One pass of the loader thread. It trims the cache to visibleCount, then loads waiting tiles
   * (state 1): a whole batch in one request in direct mode, otherwise (or for a tile with a record,
   * or when blocked) at most one single fetch per pass. It returns true after a single fetch so the
   * loop sleeps only 100 ms.
   */
  public static boolean processCache() {
    int readyCount = 0;
    boolean loadedsomething = false;
    int loadedAtStart = 100000;
    int lastCheckedPos = -1;
    int nbCycles = 0;
    pendingBatch.removeAllElements();

    try {
      // memoryCache keeps the most recently used tile at index 0, so deletelast always releases
      // the least recently used one.
      while (memoryCache.size() > visibleCount) {
        deletelast();
      }

      for (int i = 0; i < memoryCache.size(); i++) {
        CachedTile im = (CachedTile) memoryCache.elementAt(i);
        // Only tiles still waiting without an image are loaded, and after one single fetch no more
        // tiles are picked in this pass; direct-mode tiles keep being collected until then.
        if (im.image == null && im.state == 1 && !loadedsomething) {
          try {
            if (Utils.debug) {
              System.out.println("Will check for file...." + im.url);
            }
            if (Utils.debug) {
              System.out.println("isFileAPI:" + Utils.hasFileConnection + " useFileAPI:" + useFileApi);
            }
            if (Utils.hasFileConnection && useFileApi) {
              im.loadFromFile();
            }
            if (im.state == 1) {
              // Tiles with a record go through fetchFromNetwork so restoreFromRecord can read them
              // without a download.
              if (directFetch && !blocked && im.recordId == -1) {
                if (Utils.debug) {
                  System.out.println("Checking element at:" + i + " =" + im.toString());
                }
                pendingBatch.addElement(im);
              } else {
                im.fetchFromNetwork();
                loadedsomething = true;
              }
            }
          } catch (OutOfMemoryError ex) {
            // Restore memory
            Alert errorMem = new Alert("ERROR", "You are running out of memory. " +
                    "Reduce the cache size...", null, AlertType.ERROR);
            System.gc();
          } catch (Exception e) {
            Alert errorMem = new Alert("ERROR", "Critic error. Please report it to " +
                    "support@mapproxy.example. \n\nError:" + e, null, AlertType.ERROR);
            errorMem.setTimeout(Alert.FOREVER);
            e.printStackTrace();
          }
        } else if (im.state == 6) {
          // State 6 tiles leave the list here and release hands their records to freeRecords.
          memoryCache.removeElement(im);
          im.release();
        } else if (im.image != null) {
          readyCount++;
        }
        // nbCycles counts tiles visited; past 1000 the cache contents are printed for each further
        // tile.
        nbCycles++;
        if (nbCycles > 1000) {
          System.out.println("Error in get Image");
          logState();
        }
      }
      // The batch is sent after the scan, so all direct-mode tiles collected in this pass share
      // one request.
      if (pendingBatch.size() > 0) {
        fetchBatch(pendingBatch);
      }

      // check for readysize....
      if (readyCount > visibleCount) {
        CachedTile im = popLast();
        if (im != null) {
          if (im.recordId != -1) {
            im.image = null;
            im.state = 5;
          } else {
            im.release();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return loadedsomething;
  }

  /**
   * Sends every tile in vec in one form-encoded POST to fetchUrl and reads the answers in the same
   * order. Each request gives source and target format, offset, size and the index of its source
   * URL; identical URLs are sent once, so two cuts of one enclosing tile both point to tile0. For
   * 64-pixel cuts at offsets (0,128) and (64,128) the body is
   * "nbReq=2&req0=jpg|png|0|128|64|64|0&req1=jpg|png|64|128|64|64|0&tile0=" followed by the
   * escaped URL.
   */
  public static void fetchBatch(Vector vec) {
    HttpConnection connection = null;
    DataInputStream dis = null;
    DataOutputStream dos = null;
    StringBuffer logs = new StringBuffer();
    if (vec.size() == 0) {
      return;
    }

    StringBuffer query = new StringBuffer("nbReq=" + vec.size());

    Vector tilesList = new Vector();
    // Build all the requests
    for (int i = 0; i < vec.size(); i++) {
      CachedTile ta = (CachedTile) vec.elementAt(i);
      // Tiles are marked as inside a request before sending, so processCache does not collect them
      // again.
      ta.state = 2;
      String url = Utils.escapeUrl(ta.url);
      if (tilesList.indexOf(url) == -1) {
        tilesList.addElement(url);
      }
      query.append("&req" + i + "=" + (true ? "jpg" : "png") + "|png" + // Source 1|destination
              "|" + ta.offsetX + "|" + ta.offsetY +        // Offset
              "|" + ta.tileSize + "|" + ta.tileSize +      // Size of tile
              "|" + tilesList.indexOf(url));      // Url number
    }
    for (int i = 0; i < tilesList.size(); i++) {
      query.append("&tile" + i + "=" + tilesList.elementAt(i));
    }
    if (urlSuffix != null) {
      query.append(urlSuffix);
    }

    System.out.println(query);
    try {
      Utils.log("before open");
      if (Utils.debug) {
        System.out.println("Sending:" + fetchUrl.toString());
      }
      connection = HttpLoader.openConnection(fetchUrl);
      connection.setRequestMethod(HttpConnection.POST);
      Utils.log("before post");

      String body = query.toString(); // Total data to POST
      byte[] bodyBytes = body.getBytes();
      // Content-Length is the byte count of the encoded body, not the length of the string.
      connection.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
      connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
      dos = connection.openDataOutputStream();
      int i = 0;
      while (i < bodyBytes.length) { //Ecrit les donnees
        dos.writeByte(bodyBytes[i++]);
      }
      dos.close();
      dos = null;
      logs.append(connection.getResponseMessage() + "\r\n");

      dis = new DataInputStream(connection.openInputStream());
      connection.getLength();
      // Each answer starts with a two-byte code and a four-byte size; for code 200, readImageData
      // reads size image bytes so the following answer's header lines up.
      for (i = 0; i < vec.size(); i++) {
        short returnCode = dis.readShort();
        int size = dis.readInt();
        if (Utils.debug) {
          System.out.println("Code:" + returnCode + " Size:" + size);
        }
        try {
          CachedTile im = (CachedTile) vec.elementAt(i);
          if (returnCode == 200) {
            im.readImageData(dis, size);
          } else {
            im.image = null;
            System.out.println("Null ima...");
          }
          // The listener hears about every answered tile, whatever its code.
          if (listener != null) {
            listener.accept(im);
          }
        } catch (Exception e) {
          e.printStackTrace();
          Utils.showError(e);
          Utils.log(e.toString());
        }
      }
      dis.close();

    } catch (IOException e) {
      e.printStackTrace();
      logs.append("ERROR!");
      // The tiles left unanswered wait to be fetched again
      for (int i = 0; i < vec.size(); i++) {
        CachedTile im = (CachedTile) vec.elementAt(i);
        if (im.state == 2 && im.image == null) {
          im.state = 1;
        }
      }
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (IOException e1) {
      }
      try {
        if (dis != null) {
          dis.close();
        }
      } catch (IOException e2) {
      }
      try {
        if (dos != null) {
          dos.close();
        }
      } catch (IOException e2) {
      }
    }
  }

  /**
   * Hands the record to freeRecords for reuse instead of deleting it, and drops the image and
   * buffer.
   */
  public void release() {
    releaseRecord(false);
  }

  /**
   * With delete true the record is removed from the store; otherwise its ID and current size go to
   * freeRecords. Either way recordId becomes -1, so a second call adds nothing.
   */
  public void releaseRecord(boolean delete) {
    try {
      if (recordId != -1) {
        if (recordStore == null) {
          recordStore = RecordStore.openRecordStore("CacheRMS", true);
        }
        if (delete) {
          if (Utils.debug) {
            System.out.println("Deleting record:" + recordId);
          }
          recordStore.deleteRecord(recordId);
        } else {
          FreeRecord cur = new FreeRecord();
          cur.recordId = recordId;
          cur.size = recordStore.getRecordSize(recordId);
          freeRecords.addElement(cur);
          System.out.println("Adding element:" + recordId + " size:" + cur.size);
        }
        recordId = -1;
      }
      image = null;
      buffer = null;
    } catch (Exception e) {
      System.out.println("ERROR in bufferImage.delete()");
      e.printStackTrace();
    }
  }

  /**
   * Loads one tile: from its record if it has one, else by an HTTP GET of url unless loading is
   * blocked. A non-OK code gives the placeholder image and state 4; a complete download ends in
   * state 3, trims memoryCache to bufferSize and clears url; a broken one leaves state 1 for a
   * retry. The listener is told when loading starts and when it ends. A SecurityException sets
   * blocked for all later tiles, and a missing connection or url marks the tile for removal.
   */
  public void fetchFromNetwork() throws IOException {
    HttpConnection connection = null;
    InputStream dis = null;

    try {
      if (restoreFromRecord()) {
        if (listener != null) {
          listener.accept(this);
        }
        return;
      }
      if (blocked) {
        state = 4;
        return;
      }

      if (Utils.debug) {
        System.out.println("Try to load:" + url);
      }
      if (url == null) {
        state = 6;
        return;
      }
      connection = HttpLoader.openConnection(url);
      connection.setRequestMethod(HttpConnection.GET);
      // Present the request as coming from a desktop browser
      connection.setRequestProperty("Referer", "http://tiles.ask.com");
      connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; fr; rv:1.8.1) Gecko/20061010 Firefox/2.0");

      int response = connection.getResponseCode();
      if (response != HttpConnection.HTTP_OK) {
        if (Utils.debug) {
          System.out.println("Response code:" + response);
        }
        state = 4;
        image = placeholderImage;
        if (listener != null) {
          listener.accept(this);
        }
        return;
      }
      // The listener is told the tile is loading before the body is read.
      state = 2;
      if (listener != null) {
        listener.accept(this);
      }
      dis = connection.openInputStream();

      String type = connection.getType();
      if (Utils.debug) {
        System.out.println("Type:" + type);
      }
      // A size of 0 reads until the end of the stream; one that breaks off leaves the tile waiting
      readImageData(dis, 0);
      if (state == 1) {
        return;
      }

      state = 3;
      while (memoryCache.size() > bufferSize) {
        deletelast();
      }

      if (listener != null) {
        listener.accept(this);
      }
      url = null;
    } catch (IllegalArgumentException e) {
      System.out.println("Illegal argument exception: url:" + url);
      e.printStackTrace();
    } catch (ConnectionNotFoundException e) {
      System.out.println("ERROR while fetching image:" + e);
      state = 6;
    } catch (SecurityException e) {
      blocked = true;
    } catch (java.lang.ClassCastException e) {
      System.out.println("URL was:" + url);
      // A connection that is not HTTP reaches the caller as an IllegalArgumentException.
      throw new IllegalArgumentException("Not an HTTP URL");
    } finally {
      if (dis != null) {
        dis.close();
      }
      if (connection != null) {
        connection.close();
      }
    }
  }

  /**
   * Compares position, zoom, provider and size; the provider is compared through indexOfProvider,
   * which registers a name it has not seen.
   */
  public boolean matchesTile(int x, int y, int zoom, TextProvider _prov, int size) {
    if (this.tileX != x) {
      return false;
    }
    if (this.tileY != y) {
      return false;
    }
    if (this.zoom != zoom) {
      return false;
    }
    if (this.sourceIndex != indexOfProvider(_prov.getText())) {
      return false;
    }
    if (this.tileSize != size) {
      return false;
    }
    return true;
  }

  public static void logState() {
    System.out.println("----------------------------------------------");
    System.out.println(describeCache());
    System.out.println("----------------------------------------------");
  }

  /**
   * Builds a text dump: list size and limits, store size and record count (opening the store if
   * needed and ignoring failures), the free records, and one line per listed tile with record ID,
   * state, image presence and position.
   */
  public static String describeCache() {
    StringBuffer logs = new StringBuffer();
    int i = 0;
    logs.append("Total: " + memoryCache.size() +
            " m_nbIma:" + bufferSize + " m_nbImaVis:" + visibleCount + "\n");
    try {
      if (recordStore == null) {
        recordStore = RecordStore.openRecordStore("CacheRMS", true);
      }
      logs.append("RecordStore, size:" + recordStore.getSize() +
              " avail:" + recordStore.getSizeAvailable() + " Number:" + recordStore.getNumRecords() + "\n");
      logs.append("*********************\n");
    } catch (Exception e) {
    }
    Enumeration e = freeRecords.elements();
    while (e.hasMoreElements()) {
      FreeRecord cur = (FreeRecord) e.nextElement();
      logs.append("elemRms:" + cur.recordId + " size:" + cur.size + "\n");

    }
    for (i = 0; i < memoryCache.size(); i++) {
      CachedTile cur = (CachedTile) memoryCache.elementAt(i);
      logs.append("Slot[" + i + "]:");
      logs.append(" rmsID:" + cur.recordId + " state:" + cur.state + " ima:" +
              (cur.image == null ? "null" : "ok") + " x:" +
              cur.tileX + " y:" + cur.tileY + " " + cur.zoom +
              " idx:" + cur.sourceIndex +
              " " + cur.toString() + " \n");
    }
    return logs.toString();
  }

  public static CachedTile getOrCreateTile(int x, int y, int zoom, TextProvider _prov, int size) {
    return findTile(x, y, zoom, _prov, size, true);
  }

  /**
   * Looks for a matching tile in memoryCache and moves it to the front, making it the last to be
   * evicted; a state 5 tile found here goes back to waiting so processCache reloads it from its
   * record. When none matches and fetchMissing is true, a new tile is created and listed at once;
   * otherwise null is returned.
   */
  public static CachedTile findTile(int x, int y, int zoom, TextProvider _prov, int size, boolean fetchMissing) {
    int i = 0;
    int nbCycles = 0;

    try {
      // First checks that the image is not already in the memory cache
      for (Enumeration e = memoryCache.elements(); e.hasMoreElements(); ) {
        CachedTile cur = (CachedTile) e.nextElement();
        if (cur == null) {
          return null;
        }
        if (cur.matchesTile(x, y, zoom, _prov, size)) {
          // position the image at the top of the list
          memoryCache.removeElement(cur);
          addToMemory(cur);
          if (cur.state == 5) {
            cur.state = 1;
          }
          return cur;
        }
        nbCycles++;
        if (nbCycles > 1000) {
          System.out.println("Error in get Image");
          logState();
        }
      }
      if (fetchMissing) {
        if (Utils.debug) {
          System.out.println(" Image not in cache, loading....at pos:" + i);
        }
        CachedTile img = new CachedTile(x, y, zoom, _prov, size);
        // immediately add it to the memory cache to avoid fetching it again...
        addToMemory(img);
        return img;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public String toString() {
    return "bufferImage, x:" + tileX + " y:" + tileY + " zoom:" + zoom + " size:" + tileSize + " idx:" + sourceIndex;
  }

  /**
   * Reads bytes up to and including a newline, each byte taken as one character. End of stream
   * returns null even when characters were read, so a last line with no newline is not returned.
   */
  public static String readLine(DataInputStream dis) throws IOException {
    int v;
    StringBuffer b = new StringBuffer();
    do {
      v = dis.read();
      b.append((char) v);
    } while (v != '\n' && v != -1);
    if (v == -1) {
      return null;
    }
    return b.toString();
  }

  /**
   * Reads the cache.conf bundled with the application under /MGMapsCache; a missing resource or
   * any error leaves the defaults as they are.
   */
  public static void loadConfig() {
    try {
      DataInputStream is = new DataInputStream(Utils.midlet.getClass().getResourceAsStream("/MGMapsCache/cache.conf"));
      parseConfig(is);
    } catch (Exception e) {
    }
  }

  // Reads key=value lines: tiles_per_file and hash_size
  private static void parseConfig(DataInputStream is) {
    try {
      while (true) {
        String line = readLine(is);
        if (line == null) {
          break;
        }
        line = line.trim();
        String comp[] = Utils.splitOn(line, '=');
        // A line that splits into fewer than two parts ends the whole parse, so later lines are
        // ignored.
        if (comp.length < 2) {
          break;
        }
        // "tiles_per_file=4" sets tilesPerFile to 4, moves cacheDir, where the constructor looks
        // for bundled tiles, to "/MGMapsCache/", and turns proxyMode off.
        if (comp[0].equals("tiles_per_file")) {
          tilesPerFile = Integer.parseInt(comp[1]);
          System.out.println("tiles per files:" + tilesPerFile);
          cacheDir = "/MGMapsCache/";
          proxyMode = false;
        } else if (comp[0].equals("hash_size")) {
          // Sets the modulus cacheFileName uses to pick a hash folder; a value of 1 leaves names
          // without one.
          hashSize = Integer.parseInt(comp[1]);
          System.out.println("hash size:" + hashSize);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
