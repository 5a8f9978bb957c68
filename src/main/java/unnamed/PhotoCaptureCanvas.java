/*
 * Runs the camera flow: a live viewfinder on this canvas, a snapshot, a preview screen, a details
 * form, then an upload that adds a map waypoint. The constructor opens a shared static Player
 * whose VideoControl draws directly onto this canvas. The Fire key or the capture command runs
 * captureSnapshot on a new thread. commandAction routes each command by the screen that raised it.
 * The preview's choice leads to the details form, and that form's OK starts uploadPhoto. The
 * snapshot encoding comes from the video.snapshot.encodings property plus an optional stored photo
 * size.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class PhotoCaptureCanvas extends Canvas 
   implements CommandListener, PlayerListener, Runnable {

 private Display display;
 private Displayable previousScreen;
 private PreviewCanvas previewCanvas;
 /**
  * Static, so one camera player is shared by every instance; startCamera stops any leftover player
  * before opening another.
  */
 private static Player player = null;
 private VideoControl videoControl;
 private Image capturedImage;
 /**
  * Raw encoded bytes of the last snapshot; uploadPhoto sends these and clears them after a
  * successful upload.
  */
 private byte[] snapshotBytes;
 private SettingsStore settings = null;
 private PhotoUploader uploader;
 private Form mainForm, detailsForm = null, sizeForm = null;
 /**
  * Filled once per instance from the platform property; each entry is one space-separated encoding
  * string, which selectEncoding scans from the end.
  */
 private final Vector encodings = readEncodings();
 private MapCanvas mapView;
 private String lastName, tags, comment;
 /**
  * Reference to this canvas for the anonymous Runnable in the size-test thread, which switches the
  * display back to it.
  */
 private PhotoCaptureCanvas self = this;
 private ChoiceGroup sizeChoice = null;
 private Command sizeCommand = new Command("Size", Command.SCREEN, 1);
 private StringItem sizeStatus;
 /**
  * Set by whichever preview command was chosen and passed unchanged to the uploader.
  */
 private boolean publicPhoto;
 /**
  * Set when decoding or scaling the snapshot throws; PreviewCanvas then scales the image while
  * painting instead of drawing it centred.
  */
 private boolean thumbnailFailed = false;

 private Command publicCommand = new Command("Send as public",
  Command.ITEM, 1);
 private Command privateCommand = new Command("Send as private",
  Command.ITEM, 2);

 public PhotoCaptureCanvas(Display display, SettingsStore settings, 
  MapCanvas mapView, int userId) {
        this.mapView = mapView;
  uploader = new PhotoUploader(settings, userId);
        this.settings = settings;
        this.display = display;
        // Captured before this canvas is shown, so the Exit command can return to it.
        this.previousScreen = display.getCurrent();

        // Add commands to this Canvas
  addCommand(new Command(LanguageLabels.getLabel(1),
   Command.EXIT, 0));
  // Commands 100 and 101 are recognised later by label comparison, so these labels must match the
  // lookups in commandAction.
  addCommand(new Command(LanguageLabels.getLabel(100),
                               Command.SCREEN, 1));
  addCommand(new Command(LanguageLabels.getLabel(101),
                               Command.SCREEN, 1));
  addCommand(sizeCommand);
        setCommandListener(this);
  
  // The preview uses this same listener, so its Cancel, public and private commands reach
  // commandAction with previewCanvas as the source.
  previewCanvas = new PreviewCanvas(this, 
   LanguageLabels.getLabel(102));
  previewCanvas.addCommand(new Command(
   LanguageLabels.getLabel(49), Command.CANCEL, 0));
  
  previewCanvas.addCommand(publicCommand);
  previewCanvas.addCommand(privateCommand);

  previewCanvas.setCommandListener(this);
  
  // Opened at construction so the viewfinder is live as soon as this canvas appears.
  startCamera();
 }

    public void run() {
        try {
            // Reached on a fresh thread from keyPressed and from the capture command, so
            // getSnapshot, which may block or prompt, stays off the event thread.
            captureSnapshot();
        } catch (Throwable t) {
            Agent.doLogException(t, 195);
        }
    }

    /**
     * Releases the shared player with stop, deallocate and close, then drops the static reference;
     * an exception is only logged, and player keeps its value.
     */
    public void stopPlayer() {
  try {
            showStatus("Stopping");
   player.stop();
   player.deallocate();
   player.close();
   player = null;
  } catch (Exception e) {
   showStatus("Exception: " + e.toString());
  }
    }

 /**
  * Draws nothing itself; with USE_DIRECT_VIDEO the player renders the viewfinder onto this canvas.
  */
 public void paint(Graphics g) {
        try {
   return;
        } catch (Throwable t) {
            Agent.doLogException(t, 532);
        }
    }

 private void startCamera() {
  // close the camera if open
  if (player != null) {
   stopPlayer();
  }
  try {
   // Try the image capture locator first.
   try {
                            player = Manager.createPlayer("capture://image");
   }
   // Fall back to the video capture locator.
   catch (Exception e) {
                            player = Manager.createPlayer("capture://video");
   }
   player.addPlayerListener(this);
   // Realized before getControl, because controls are only available from a realized player.
   player.realize();
   int w = getWidth();
   int h = getHeight();
   videoControl = (VideoControl) player.getControl("VideoControl");
   // Direct video mode binds the viewfinder to this canvas.
   videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
   if (videoControl != null) {
    try {
                                // Place the viewfinder with a small border;
                                // full screen is used if this fails.
                                videoControl.setDisplayLocation(2, 2);
                                videoControl.setDisplaySize(w - 4, h - 4);
                                // Kept hidden while it is positioned; it is made visible after
                                // either placement path.
                                videoControl.setVisible(false);
    } catch (Exception e) {
                                videoControl.setDisplayFullScreen(true);
    }
                            videoControl.setVisible(true);
   }
   player.start();
  } catch (Exception e) {
   showStatus("Exception: " + e.toString());
  }
 }

 /**
  * Each field is prefilled from the values saved by the last OK. commandAction reads the fields
  * back by index 0, 1 and 2, so the append order matters.
  */
 public Form buildInfoForm() {
        Form f = new Form("Photo informations");

  f.append(new TextField("Name:", settings.getString("lastName", ""), 32,
   TextField.ANY));
        f.append(new TextField("Comment:", settings.getString("lastComment",
   ""), 200, TextField.ANY));
        f.append(new TextField("Tags:", settings.getString("lastTags", ""), 
   200, TextField.ANY));

        f.addCommand(new Command("OK", Command.OK, 1));
        f.addCommand(new Command("Cancel", Command.CANCEL, 2));
        f.setCommandListener(this);

        return f;
 }

 public void uploadPhoto() {
  // The network upload runs on its own thread. It ends by showing a result alert, which is
  // followed by the map canvas unless an exception occurs.
  new Thread(new Runnable() {
   public void run() {
    try {
     try {
      String tags = getTags(PhotoCaptureCanvas.this);
      double lon;
      double lat;

      // The position is the map's last GPS fix when there is one, otherwise the map's current
      // centre.
      if (mapView.lastFix != null) {
       lon = mapView.lastFix.lon;
       lat = mapView.lastFix.lat;
      }
      else {
       lon = getMapView(PhotoCaptureCanvas.this).getCenterLon();
       lat = getMapView(PhotoCaptureCanvas.this).getCenterLat();
      }

      String imageId = getUploader(PhotoCaptureCanvas.this).upload(
       getSnapshotBytes(PhotoCaptureCanvas.this), getLastName(PhotoCaptureCanvas.this),
       getLastComment(PhotoCaptureCanvas.this), lat, lon, tags, isPublic(PhotoCaptureCanvas.this));

      final Alert alert;
      // A null id means the upload failed, and the alert shows the uploader's error message.
      if (imageId == null) {
       alert = new Alert(LanguageLabels.getLabel(105),
        getUploader(PhotoCaptureCanvas.this).getErrorMessage(), null, AlertType.ERROR);
       alert.setTimeout(Alert.FOREVER);
      } else {
       alert = new Alert(LanguageLabels.getLabel(106),
        "You can go to http://www.photo-site.example to see" +
        " your pictures, link them to flickr or twitter." +
        " But don't forget to create an account",
        null, AlertType.INFO);
       alert.setTimeout(Alert.FOREVER);

       // Add the waypoint to the map
                                Place p = new Place((float) lon, (float) lat);
                                p.name = getLastName(PhotoCaptureCanvas.this);
                                p.description = getLastComment(PhotoCaptureCanvas.this);
                                p.image = Utils.drawScaledImage(null, 0, 0,
         getCapturedImage(PhotoCaptureCanvas.this), 40);
                                getMapView(PhotoCaptureCanvas.this).mapPoints.addElement(p);

       // While a track is recording, the comment in the description is replaced by an img tag
       // pointing at the uploaded image, and the place is also added to the current track.
       if (getMapView(PhotoCaptureCanvas.this).trackRecording) {
        // add link to image in the waypoint description if track recording
        // is in progress
        p.description = "<img src=\"" + 
         getUploader(PhotoCaptureCanvas.this).getImageUrl(imageId) + "\" />";
        System.out.println(" image name:" + p.imageName);
                                 getMapView(PhotoCaptureCanvas.this).currentTrack.addWaypoint(p);
       }

       // Clearing both fields frees the image memory and makes the preview fall back to its
       // placeholder text.
       setCapturedImage(PhotoCaptureCanvas.this, null);
       setSnapshotBytes(PhotoCaptureCanvas.this, null);
      }

      // The alert is shown first, and the map canvas follows when it is dismissed.
      getDisplay(PhotoCaptureCanvas.this).setCurrent(alert, Agent.doScreenChanged(
       ((Widget) getMapView(PhotoCaptureCanvas.this)).getCanvas()));
     } 
        catch( Exception e ) {
      Utils.debugLog("Error:"+e.toString());
      // Any exception from the upload ends here as an error alert, and the display does not return
      // to the map.
      final Alert alert = new Alert(LanguageLabels.getLabel(4),
       e.toString(), null, AlertType.ERROR);
     alert.setTimeout(Alert.FOREVER);
     getDisplay(PhotoCaptureCanvas.this).setCurrent(Agent.doScreenChanged(alert));
     e.printStackTrace();
    }
    } catch (Throwable t) {
     Agent.doLogException(t, 55);
    }
   }
  }
 ).start();
 }

 public void showPreview() {
  display.setCurrent(Agent.doScreenChanged(previewCanvas));
 }

 public void keyPressed(int keyCode) {
        try {
   // Get the game action associated with the key
   int gameAction = getGameAction(keyCode);

   // Check if Fire (center) button was pressed to take the photo
   if (gameAction == Canvas.FIRE) {
     // Capture goes through run on a new thread.
     new Thread(this).start(); 
  }
    } catch (Throwable t) {
     Agent.doLogException(t, 533);
    }
 }
 
 public void commandAction(Command c, Displayable s) {
   try {
   // Commands are dispatched by their source screen: the details form, the size form or the
   // preview; anything else comes from this camera canvas.
   if (s == mainForm) {
    if (c.getCommandType() == Command.OK) {
        new Thread(new Runnable() {
          public void run() {
            try {
                showPreview();
            } catch (Throwable t) {
                Agent.doLogException(t, 531);
            } 
          }
        }).start();
    }
    else {
    // Display the preview screen
      display.setCurrent(Agent.doScreenChanged(previewCanvas));
    }
   } else if (s == detailsForm) {
      if (c.getCommandType() == Command.CANCEL){
       display.setCurrent(Agent.doScreenChanged(self));
    } else {
       // Indices follow the append order in buildInfoForm: name, comment, tags.
       lastName = ((TextField) detailsForm.get(0)).getString();
       comment = ((TextField) detailsForm.get(1)).getString();
       tags = ((TextField) detailsForm.get(2)).getString();
       // Saved to settings so a newly built details form starts with these values.
       settings.putString("lastName", lastName);
       settings.putString("lastComment", comment);
       settings.putString("lastTags", tags);

       Alert alert = new Alert(LanguageLabels.getLabel(126),
        LanguageLabels.getLabel(109), null, AlertType.INFO);
       alert.setTimeout(Alert.FOREVER);

       // This info alert stays up while uploadPhoto runs, and uploadPhoto later replaces it with
       // the result alert.
       display.setCurrent(Agent.doScreenChanged(alert));

       uploadPhoto();
    }
  } else if (s == sizeForm) {
   if (c.getCommandType() == Command.OK) {
    // The test snapshots run on their own thread, so the status text shows and the event thread
    // stays free, e.g. for a permission prompt.
    sizeStatus.setText( "\nWait for testing size...");
    new Thread(new Runnable() {
     public void run() {
      try {
    int index = sizeChoice.getSelectedIndex();
    String selectedSize = sizeChoice.getString(index);
    // isSizeSupported takes test snapshots at the chosen size. On failure the literal "null" is
    // stored, and because it contains no 'x', getSizeParams treats it as no size.
    if(isSizeSupported(selectedSize)) {
     settings.putString("photosize", selectedSize);
     Alert alert = new Alert( "Photo Size", 
      "Photo size has been set to "+selectedSize, 
      null, AlertType.INFO);
     // The alert is shown, then the display returns to the camera canvas.
     display.setCurrent(alert, Agent.doScreenChanged(self));
    }
    else {
     settings.putString("photosize", "null");
     Alert alert = new Alert( "Photo Size", 
      "Size "+selectedSize+" not supported.", 
      null, AlertType.ERROR);
     display.setCurrent(alert, Agent.doScreenChanged(self));
    } 
      } catch (Throwable t) {
       Agent.doLogException(t, 534);
      }
     }
    }).start();
   }
   else {
    display.setCurrent(Agent.doScreenChanged(self));
   }
  } else if (s == previewCanvas) {
      if (c.getCommandType() == Command.CANCEL) {
       
        display.setCurrent(Agent.doScreenChanged(self));

      } else {

       if (c == publicCommand) {
        publicPhoto = true;
        System.out.println("public");
       } else {
        publicPhoto = false;
        System.out.println("private");
       }

       // When upload named clicked, first show capture details form      
       if (detailsForm == null) {
                        // Built once and reused, so its fields keep whatever was typed last time.
                        detailsForm = buildInfoForm();
       }
       display.setCurrent(Agent.doScreenChanged(detailsForm));
    }
  }
  else {
   if (c.getCommandType() == Command.EXIT) {
    // Exit when exit command clicked
    display.setCurrent(Agent.doScreenChanged(previousScreen));
    stopPlayer();
            }
   else {
    // Capture command: the snapshot is taken on a background thread.
    if (c.getLabel().equals(LanguageLabels.getLabel(100))) {
                        new Thread(this).start();
    }
    else {
     if (c.getLabel().equals(LanguageLabels.getLabel(101))) {
                            // Shows the preview with whatever image was captured last, or its
                            // placeholder if there is none.
                            display.setCurrent(Agent.doScreenChanged(previewCanvas));
     }
     else {
      if(c == sizeCommand) {
       // The size form is built on first use; later uses only clear the status text and reselect
       // the stored size.
       if(sizeChoice==null) {
        sizeChoice = new ChoiceGroup(LanguageLabels.getLabel(112) + "\n\n",
         Choice.EXCLUSIVE);
        sizeChoice.append("160 x 120", null);
        sizeChoice.append("320 x 240", null);
        sizeChoice.append("640 x 480", null);
        String sizeParams = getSizeParams();
        // Preselection looks for the width in the stored parameters. For example, a stored "320 x
        // 240" gives "&width=320&height=240", which contains "320" but not "160", so index 1 is
        // selected.
        if (sizeParams != "null") {
         if (sizeParams.indexOf("160") > -1 ) {
          sizeChoice.setSelectedIndex(0, true);
         }
         else if (sizeParams.indexOf("320") > -1 ) {
          sizeChoice.setSelectedIndex(1, true);
         }
         else if (sizeParams.indexOf("640") > -1 ){
          sizeChoice.setSelectedIndex(2, true);
         }
        }
       
        Command okCmd = new Command("OK",Command.OK,0);
        sizeForm = new Form( "Size");
        sizeForm.append( sizeChoice);
        sizeStatus = new StringItem( "", "");
        sizeForm.append(sizeStatus);
        sizeForm.addCommand(okCmd);
        sizeForm.setCommandListener( this);
       }
       else {
        sizeStatus.setText("");
        String sizeParams = getSizeParams();
        if (sizeParams != "null") {
         if (sizeParams.indexOf("160") > -1 ) {
          sizeChoice.setSelectedIndex(0, true);
         }
         else if (sizeParams.indexOf("320") > -1 ) {
          sizeChoice.setSelectedIndex(1, true);
         }
         else if (sizeParams.indexOf("640") > -1 ){
          sizeChoice.setSelectedIndex(2, true);
         }
        }
       }
        display.setCurrent( Agent.doScreenChanged(sizeForm));
      }
     }
    }
   }
  }
  } catch (Throwable t) {
   Agent.doLogException(t, 2036);
  }
}

 /**
  * Reads the supported encodings from the system property.
  */
 private static Vector readEncodings()
 {
        // Splits the property on spaces and skips runs of spaces. For example, "a  b" gives
        // ["a","b"], and a missing property gives an empty vector.
        Vector vec = new Vector();
        String str = System.getProperty("video.snapshot.encodings");
        int start = 0;
        int len = str == null ? 0 : str.length();

        while (start < len) {
            int end = str.indexOf(' ', start);

            if (end == -1) {
                end = len;
            }

            vec.addElement(str.substring(start, end));

            for (start = end; start < len; start++) {
                if (str.charAt(start) != ' ') {
                    break;
                }
            }
        }
        return vec;
 }

 /**
  * Returns the default snapshot encoding.
  */
 private String defaultEncoding()
 {
        // The first listed encoding, or null when the property was absent or empty.
        return encodings.size() > 0
            ? (String)encodings.elementAt(0) : null;
 }

 /**
  * Returns the encoding used for taking a snapshot: the last JPEG encoding
  * in the list, with the stored size parameters appended when requested.
  * If there are no jpeg encodings at all the platform default encoding
  * is used.
  */
 private String selectEncoding(boolean withSize) {

        int count = encodings.size();

        // Scans from the last entry backwards, so the last JPEG entry wins.
        for (int i = --count; i >= 0; i--) {
            String encdef = (String) encodings.elementAt(i);

            Hashtable attributeTable = new Hashtable();

            // Translate to a hash table with keys
            int pos = 0;
            int plen = encdef.length();
            int eqpos = 0;

            // Parses "key=value" pairs joined by '&'; for example, "encoding=jpeg&width=160" gives
            // encoding→jpeg and width→160.
            while (pos < plen) {
                eqpos = encdef.indexOf('=', pos);

                String key = encdef.substring(pos, eqpos);

                pos = eqpos + 1;
                eqpos = encdef.indexOf('&', pos);
                if (eqpos == -1) {
                    eqpos = plen;
                }

                String val = encdef.substring(pos, eqpos);

                pos = eqpos + 1;

                attributeTable.put(key, val);
            }

            String encoding = (String) attributeTable.get("encoding");

            if (encoding == null) {
                // This one is not good so we try the next.
                continue;
            }

            encoding = encoding.toLowerCase();
            // Only entries whose encoding value contains "jpeg" or "jpg", in any letter case, are
            // accepted.
            if ( (encoding.indexOf("jpeg") == -1) &&
                 (encoding.indexOf("jpg") == -1) ) {
                // This encoding is not supported so we
                // try the next.

                continue;
            }

            if(withSize) { //setting url param for encoding
             
             String sizeParams = getSizeParams();
             if(sizeParams!="null") {
              // Appends the stored size; for example, "encoding=jpeg" becomes
              // "encoding=jpeg&width=160&height=120".
              encdef = encdef+sizeParams;
             }
            }
            Utils.debugLog("Encoding:"+encdef);
            return encdef;
        }

        // We could not find any jpeg encodings. Use platform default.
        // We let the platform to define the encoding format.

        return defaultEncoding();
 }

 private String getSizeParams()
 {
        // Converts a stored "W x H" choice into URL parameters. For "160 x 120", 'x' is at index
        // 4, the width is characters 0 to 2 ("160") and the height starts at index 6 ("120"). The
        // default value and the stored "null" contain no 'x', so "null" comes back, meaning no
        // size.
        String size = settings.getString("photosize", "height=640&width=480");
        if (size.indexOf("x") > -1) {
            String s = "&width="+size.substring(0,size.indexOf("x")-1)+"&height="+size.substring(size.indexOf("x")+2, size.length());
            return s;
        }
        else {
            return "null";
        }
 }
 private boolean isSizeSupported( String selectedSize) {
        try {
            // Builds the same parameters as getSizeParams, but from the selected string instead of
            // the stored one.
            String s = "&width="+selectedSize.substring(0,selectedSize.indexOf("x")-1)+"&height="+selectedSize.substring(selectedSize.indexOf("x")+2, selectedSize.length());
            // A local array, so the test snapshots leave the captured photo in the field
            // untouched.
            byte[] snapshotBytes;
            String encoding = selectEncoding(false);
            // Two snapshots are taken and decoded; any exception from capturing or decoding marks
            // the size as unsupported.
            for (int i=0; i<2; i++) {
                snapshotBytes = videoControl.getSnapshot(encoding+s);
                Image.createImage( snapshotBytes, 0, snapshotBytes.length);
            }
            return true;
        }
        catch( Exception e) {
            return false;
        }
    }
 private void captureSnapshot() {
  try {
   Utils.debugLog("Before the snapsjot");
   snapshotBytes = videoControl.getSnapshot(selectEncoding(true));
   Utils.debugLog("After the snapshot disp:"+display+" Canvas:"+previewCanvas);
   // The preview is shown before decoding, so it may first paint while capturedImage is still null
   // or holds the previous image; it is repainted once the new image is ready.
   display.setCurrent(Agent.doScreenChanged(previewCanvas));
   
   Utils.debugLog("Before create image:"+snapshotBytes.length);
   // Decoded only for display; the raw bytes are what gets uploaded.
   capturedImage = Image.createImage(snapshotBytes, 0, snapshotBytes.length);
   Utils.debugLog("Create image ok");
   // scale the image down when it is wider than the screen
   if (capturedImage.getWidth() > getWidth() ) {
    // Scaled to the screen width minus 10 so the preview fits; this image is also the source of
    // the waypoint thumbnail.
    capturedImage = Utils.drawScaledImage(null, 0, 0, capturedImage, 
     getWidth() - 10);
    thumbnailFailed = false;
   }
   Utils.debugLog("Thumbnail ok...");
   previewCanvas.repaint();
  } catch (Exception e) {
   showStatus("Exception: " + e.toString());
   // Makes PreviewCanvas scale the image while painting, if an image is present.
   thumbnailFailed = true;
   e.printStackTrace();
   Utils.showError(e);
  }
 }
 /**
  * Player events are only logged.
  */
 public void playerUpdate(javax.microedition.media.Player player, String event, Object eventData) {;
  showStatus(" ** playerUpdate: " + event + " **");
 }
 // Writes a message to the debug log
 public void showStatus(String msg) {
        Utils.debugLog(msg);
 }

    /**
     * These static accessors let the upload thread and PreviewCanvas read and reset this canvas's
     * private fields.
     */
    public static String getTags(PhotoCaptureCanvas o) {
        return o.tags;
    }
    
    public static MapCanvas getMapView(PhotoCaptureCanvas o) {
        return o.mapView;
    }
    
    public static byte[] getSnapshotBytes(PhotoCaptureCanvas o) {
        return o.snapshotBytes;
    }
    
    public static String getLastName(PhotoCaptureCanvas o) {
        return o.lastName;
    }
    
    public static String getLastComment(PhotoCaptureCanvas o) {
        return o.comment;
    }
    
    public static boolean isPublic(PhotoCaptureCanvas o) {
        return o.publicPhoto;
    }
    
    public static PhotoUploader getUploader(PhotoCaptureCanvas o) {
        return o.uploader;
    }
    
    public static Display getDisplay(PhotoCaptureCanvas o) {
        return o.display;
    }
    
    public static Image getCapturedImage(PhotoCaptureCanvas o) {
        return o.capturedImage;
    }
    
    public static Image setCapturedImage(PhotoCaptureCanvas o, Image p) {
        o.capturedImage = p;
        return p;
    }
    
    public static byte[] setSnapshotBytes(PhotoCaptureCanvas o, byte[] p) {
        o.snapshotBytes = p;
        return p;
    }
    
    public static boolean isThumbnailFailed(PhotoCaptureCanvas o) {
        return o.thumbnailFailed;
    }

} // end of PhotoCaptureCanvas
