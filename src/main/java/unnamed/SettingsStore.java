/*
 * Keeps string settings in a Hashtable, backed by record 1 of a named RMS record store. Lookups
 * that miss fall back to the MIDlet's application properties. One shared instance is created
 * through getInstance, and its constructor loads the store right away. The typed getters and
 * putters convert to and from strings: booleans become "true" or "false", and ints use their
 * decimal form. Puts only change memory and set the dirty flag. save(false) writes the table back
 * only when something was put, while save(true) always writes. The record holds an int count
 * followed by that many key/value pairs written with writeUTF.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsStore {
   private static SettingsStore instance;
   private MIDlet midlet;
   private boolean dirty = false;
   private Hashtable values = new Hashtable();
   private String storeName;

   /**
    * Only the first call uses its arguments. Later calls return the same instance even when they
    * pass a different MIDlet or store name.
    */
   public static synchronized SettingsStore getInstance(MIDlet midlet, String storeName) throws IOException, RecordStoreException {
      if(instance == null) {
         instance = new SettingsStore(midlet, storeName);
      }

      return instance;
   }

   private SettingsStore(MIDlet midlet, String storeName) throws IOException, RecordStoreException {
      this.midlet = midlet;
      this.storeName = storeName;
      this.load();
   }

   // Falls back to the application descriptor property and caches it
   private synchronized String getValue(String key) {
      // A value found in the application properties is cached in the table, so the next save
      // writes it to the record store along with the stored settings.
      String value = (String)this.values.get(key);
      if(value == null && this.midlet != null) {
         value = this.midlet.getAppProperty(key);
         if(value != null) {
            this.values.put(key, value);
         }
      }

      return value;
   }

   public boolean getBoolean(String key, boolean defaultValue) {
      String value = this.getValue(key);
      // Only "true" or "1" give true. Any other stored text, such as "yes", gives false rather
      // than the default.
      return value != null?value.equals("true") || value.equals("1"):defaultValue;
   }

   public int getInt(String key, int defaultValue) {
      String value = this.getValue(key);
      if(value != null) {
         try {
            // The default is returned when the key is missing or its text is not a decimal int,
            // for example "12a".
            defaultValue = Integer.parseInt(value);
         } catch (NumberFormatException e) {
            ;
         }
      }

      return defaultValue;
   }

   public String getString(String key, String defaultValue) {
      String value = this.getValue(key);
      return value != null?value.toString():defaultValue;
   }

   /**
    * Clears the table and the dirty flag first, so the in-memory settings end up matching exactly
    * what the record holds.
    */
   private synchronized void load() throws IOException, RecordStoreException {
      RecordStore store = null;
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      this.dirty = false;
      this.values.clear();

      try {
         store = RecordStore.openRecordStore(this.storeName, true);
         if(store.getNumRecords() == 0) {
            // A new or empty store gets one empty record, so record 1 exists when save later calls
            // setRecord(1, ...) on a store opened without creation.
            store.addRecord(null, 0, 0);
         } else {
            // The empty placeholder record yields null here, which leaves the table empty. A
            // non-empty record must start with the pair count written by save.
            byte[] record = store.getRecord(1);
            if(record != null) {
               byteStream = new ByteArrayInputStream(record);
               dataStream = new DataInputStream(byteStream);
               int count = dataStream.readInt();

               while(count-- > 0) {
                  String key = dataStream.readUTF();
                  String value = dataStream.readUTF();
                  this.values.put(key, value);
                  if(Utils.debug) {
                     System.out.println((new StringBuffer()).append("Reading ").append(key).append(" Value:").append(value).toString());
                  }
               }
            }
         }
      } finally {
         if(dataStream != null) {
            try {
               dataStream.close();
            } catch (Exception e) {
               ;
            }
         }

         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }

      }

   }

   /**
    * Nothing is written unless a put happened or force is true. I/O and record store errors are
    * printed, not thrown, so callers cannot tell whether the write succeeded.
    */
   public synchronized void save(boolean force) {
      if(this.dirty || force) {
         RecordStore store = null;
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);

         try {
            dataStream.writeInt(this.values.size());
            Enumeration keys = this.values.keys();

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               String value = this.values.get(key).toString();
               dataStream.writeUTF(key);
               dataStream.writeUTF(value);
               if(Utils.debug) {
                  System.out.println((new StringBuffer()).append("SETTING Writing ").append(key).append(" Value:").append(value).toString());
               }
            }

            byte[] bytes = byteStream.toByteArray();
            // Opened with createIfNecessary false, so this depends on load having already created
            // the store and record 1.
            store = RecordStore.openRecordStore(this.storeName, false);
            store.setRecord(1, bytes, 0, bytes.length);
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            try {
               dataStream.close();
            } catch (Exception e) {
               e.printStackTrace();
            }

            if(store != null) {
               try {
                  store.closeRecordStore();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

         }

      }
   }

   public void putBoolean(String key, boolean value) {
      this.putString(key, value?"true":"false");
   }

   public void putInt(String key, int value) {
      this.putString(key, Integer.toString(value));
   }

   /**
    * A null value deletes the key, and a non-null one stores it; both count as a change. Both
    * arguments null returns false and leaves the table untouched. A null key with a non-null value
    * reaches Hashtable.put, which throws NullPointerException.
    */
   public synchronized boolean putString(String key, String value) {
      if(key == null && value == null) {
         return false;
      } else {
         if(value == null) {
            this.values.remove(key);
         } else {
            this.values.put(key, value);
         }

         this.dirty = true;
         return true;
      }
   }

   /**
    * Returns the live table itself. Changes made through it do not set the dirty flag, so only
    * save(true) is sure to persist them.
    */
   public Hashtable getValues() {
      return this.values;
   }
}
