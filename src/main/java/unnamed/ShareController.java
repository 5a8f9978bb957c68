/*
 * A list screen of recorded GPS tracks that is kept in step with GpsTrack's global track registry
 * through ModelListener callbacks, from which the user views, renames, deletes, imports and
 * exports tracks. A single commandAction handles every screen: it first checks which screen raised
 * the command (URL form, export-format list, file list, transfer list), and otherwise treats it as
 * coming from this list or a screen built from it. Exporting goes from the transfer list either to
 * a format list and then to OBEX or a file write, or straight to an Internet upload. Importing
 * goes to OBEX, a file picker or a URL loader that can reload a track on a timer. Static init must
 * run before getInstance, which builds one shared instance. Fields such as selectedTrack,
 * selectedRow, choiceIndex and importMode carry state from one screen to the next.
 */
package unnamed;

import com.flurry.agent.Agent;
import com.flurry.agent.WrappedHttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/** ShareController.java 
  Upload and Share your track with other over the internet.
  -> Download tracks and waypoints from the server*/

public class ShareController extends List implements CommandListener,ModelListener {
  
	/**
	 * Most commands are matched by reference in commandAction, so screens must add these same
	 * instances rather than new commands with the same label.
	 */
	public Command showTrackCommand=new Command("Show track",Command.ITEM, 1);

  	public Command debugLoadCommand=new Command("Debug Load KML...",Command.ITEM, 1);
  	public Command deleteCommand=new Command("Delete...",  Command.ITEM, 1);
  	public Command renameCommand=new Command("Rename...",  Command.ITEM, 1);
  	public Command importCommand=new Command("Import...",  Command.ITEM, 1);
  	public Command exportCommand=new Command("Export...",  Command.ITEM, 1);
  	public Command paramsCommand=new Command("Params...",  Command.ITEM, 1);
  	/**
  	 * Shared by the URL form and the params form; commandAction tells them apart by the screen
  	 * that raised it. Its type is ITEM, so it never reaches the OK-type branch used for rename and
  	 * delete.
  	 */
  	public Command okCommand=new Command("OK", Command.ITEM, 1);
  	public Command closeCommand=new Command("Close",  Command.ITEM, 1);
	
  	/**
  	 * Refreshed from this list's selection on each command that falls through to the list
  	 * handling, and also set by onItemChanged and the OBEX export path; rename, delete, export and
  	 * show act on it.
  	 */
  	public GpsTrack selectedTrack=null;
/**
 * The screen that Close on the list or params form returns to; set at construction, by
 * returnToList and by onItemChanged.
 */
public javax.microedition.lcdui.Displayable previousScreen;
  
	/**
	 * Static so that init can set it before any instance exists; getInstance refuses to build the
	 * list while it is null.
	 */
	public static Display display=null;
	public MapCanvas host;

  public static ObexForm obexForm;
  /**
   * -1 when the list has no selection; export, delete and show-track check it before using
   * selectedTrack.
   */
  public int selectedRow=-1;
  
  public  Alert sendingAlert;
  /**
   * Copied from host.userId each time a transfer is chosen and placed in the upload URLs.
   */
  public int trackerId=-1;
public StringItem usageItem=null;
public List transferList=null;
public List exportFormatList=null;
/**
 * Keeps the normalized transfer destination between the transfer list and the format list, so the
 * format handler knows where to send the chosen format.
 */
public int choiceIndex;
/**
 * Indefinite gauge shown as the indicator of the sending alert during a segmented upload.
 */
public Gauge progressGauge=new Gauge(null,false,Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE );
/**
 * Loaded from the "rootDir" setting; an empty value means no output directory is configured. It
 * can gain a trailing slash on export, be filled by the root probe in showParams, or be replaced
 * on params OK.
 */
public String rootDir=null;
public Form paramsForm=null;
public Form urlForm;
/**
 * Built once by listFiles and reset to null on params OK, so the next listing reads the new
 * directory.
 */
public List fileList;
/**
 * Set by chooseTransfer; it decides whether a transfer-list choice leads to an export or an import
 * branch.
 */
public boolean importMode=false;
public SettingsStore settings;


/**
 * True while a transfer or URL form is up; onItemLoaded only brings this list back when it is set,
 * and Close on the list or params form clears it.
 */
public boolean formShowing=false;

/**
 * Seconds per sample, in the same order as the labels in showParams, so the chosen index maps
 * directly: index 5 gives 300 seconds, "5 min".
 */
public static final int[] SAMPLE_INTERVALS=new int[]{1,5,10,30,60,5*60,30*60};

/**
 * Single shared list created lazily by getInstance; file-list and refresh threads also use it as
 * command listener.
 */
public static ShareController instance=null;
  
/**
 * Builds the track list, remembers the current screen as the place Close returns to, reads the
 * saved root directory and attaches all commands. It registers as global observer before loading
 * the records, so any callbacks fired while loading reach this list.
 */
public ShareController(javax.microedition.lcdui.Display display,MapCanvas host) {
	super("Tracks....",Choice.IMPLICIT);
		this.display = display;
    this.previousScreen = display.getCurrent();    
	this.host = host;
	
	try  {
	    settings=SettingsStore.getInstance(null, null);    	
	}catch(Exception e) {
		e.printStackTrace();
	}
	// An empty default marks the directory as unconfigured; file export then refuses with a
	// warning.
	rootDir=settings.getString("rootDir","");
    addCommand(showTrackCommand);
     addCommand(importCommand);
	 addCommand(exportCommand);		
	 addCommand(deleteCommand);
	 addCommand(renameCommand);
	 addCommand(paramsCommand);
     addCommand(closeCommand);
     setCommandListener(this);
     GpsTrack.setGlobalObserver(this);
     GpsTrack.loadAllRecords();
     // init must have run first, since obexForm is set only there.
     obexForm.setListener(this);
}

/**
 * Builds the row text from name, point count, waypoint count and start date; a start time of 0
 * means none is known, so the date is left out, giving for example "walk  (120 3)".
 */
public String describeTrack(GpsTrack track) {
  String startTime="";
  if(track.getStartTime()!=0) {
   startTime=" "+new Date(track.getStartTime()).toString();
  }
  return track.name+"  ("+track.getPointCount()+" "+track.getWaypointCount()+startTime+")";	
}

/**
 * Must be called before getInstance, because the OBEX form created here is the one the constructor
 * attaches as listener.
 */
public static void init(javax.microedition.lcdui.Display display) {
  ShareController.display=display;
  ShareController.obexForm=ObexForm.create(display);
}  

/**
 * Creates the list on first call only; the host argument is ignored afterwards, and if init was
 * never called it prints a hint and returns null.
 */
public static ShareController getInstance(MapCanvas host) {
  if(instance==null) {
   if(ShareController.display==null) System.out.println("You need to cal TrackManager.init() at least once");
   else ShareController.instance=new ShareController(ShareController.display,host);
  }
  return instance;
}

/**
 * Saves the screen being left so that Close on the list goes back to it.
 */
public void returnToList() {
  
  previousScreen=display.getCurrent();
  display.setCurrent(Agent.doScreenChanged(this));
}
	  
/**
 * The box gets a new OK-type command; commandAction treats any OK-type command from a TextBox as a
 * rename of selectedTrack.
 */
public void showRenameBox()  {
   Form form=new Form("Enter a name");
   TextBox field=new TextBox("Enter a name...","Name:",64,TextField.ANY);
   field.setString(selectedTrack.name);
   field.addCommand(new Command("OK", Command.OK, 1));
   field.addCommand(closeCommand);
   field.setCommandListener(this);
   display.setCurrent(Agent.doScreenChanged(field));
}

/**
 * The destination list is built once with only the options the device supports; title and
 * importMode are updated on every call, so one list serves both import and export.
 */
public void chooseTransfer(boolean importMode) {
	trackerId=host.userId;
	if(transferList==null) {
      transferList=new List("Send to?",Choice.IMPLICIT);
	  
	  if(Utils.hasBluetooth) transferList.append("Bluetooth",null);
	  if(Utils.hasFileConnection) transferList.append("File System",null);
	  transferList.append("Internet",null);
	  transferList.addCommand(closeCommand);
	  transferList.setCommandListener(this);	  
	}
	if(importMode) transferList.setTitle("Import from?");
	else transferList.setTitle("Export to?");
	this.importMode=importMode; 
	display.setCurrent(Agent.doScreenChanged(transferList));
	formShowing=true;
}

/**
 * The note, URL field and refresh choice go in at positions 0, 1 and 2, which commandAction reads
 * by position, so this order must stay.
 */
public void showUrlLoader() {
   urlForm=new Form("Load your data");
  urlForm.append("Note: look at documentation to use this function");
  urlForm.append(new TextField("URL",settings.getString("lastURLData","http://www.maps.example/map/testMap.xml"),200,TextField.URL));
  String[] choice=new String[]{"no","3 min","10 min"};
  ChoiceGroup autoRefresh=new ChoiceGroup("Auto Refresh:",Choice.EXCLUSIVE,choice,null);
  // Saved index 0..2 restores the last refresh choice: no refresh, 3 min or 10 min.
  autoRefresh.setSelectedIndex(settings.getInt("autoRefresh", 0),true);
  urlForm.append(autoRefresh);  
  urlForm.addCommand(closeCommand);
  urlForm.addCommand(okCommand);
  urlForm.setCommandListener(this);
  display.setCurrent(Agent.doScreenChanged(urlForm));
  formShowing=true;
}

/**
 * Runs the directory listing on its own thread so file-system access stays off the thread that
 * delivered the command; Throwables are logged rather than lost.
 */
public void listFiles() {
	new Thread() {
		public void run() {
			try {
			try {
	  	    // The directory is read only when no list is cached, so later calls just show the
	  	    // cached list until params OK clears it.
	  	    if(fileList==null) {
	  	    	fileList=new List("Files in "+rootDir,Choice.IMPLICIT);	  	    			  	    			  	    	
	  	    	fileList.setCommandListener(instance);
	  	    	fileList.addCommand(closeCommand);	     	  
	  	    	javax.microedition.io.file.FileConnection fc = (javax.microedition.io.file.FileConnection)
	  	    		WrappedHttpConnection.open("file:///"+rootDir);       
	  	        System.out.println("before open");
	  	    	// A missing directory leaves the list empty, but it is still shown.
	  	    	if(fc.exists()) { 
	  	    		System.out.println("after open");
	  	    		java.util.Enumeration content=fc.list();
	  	    		while (content.hasMoreElements())  {
	  	    			String file = (String)content.nextElement();
	  	    			System.out.println("new file:"+file);
	  	    			fileList.append(file,null);	
	  	    		}	  	    			  	    				  	    			
	  	    	}
	  	    	fc.close();	  	    	    	  	    	
	  	    }
	  	    display.setCurrent(Agent.doScreenChanged(fileList));	  	    	  	    
			}catch(IOException e) {
				Utils.showError(e);			
			}
			}catch(Throwable e) {
				Agent.doLogException(e,50);
			}
		}
	}.start();
}


/**
 * Picks a branch by the screen that raised the command; each screen branch returns. Anything else
 * falls through to the handling for this list, the track-info form, the params form, the rename
 * box and the delete confirmation. Exceptions are shown to the user and other Throwables are
 * logged.
 */
public void commandAction(Command c,Displayable screen) {
 try {
 	try {
 	  if(screen==urlForm) {
 	  	if(c==okCommand) {        
          // Index 1 is the URL field, because index 0 holds the note string.
          urlText=((TextField)urlForm.get(1)).getString();
          int refreshIndex=( (ChoiceGroup)((Form)screen).get(2) ).getSelectedIndex();
          // Maps the refresh choice to seconds: 1 gives 180, 2 gives 600, and anything else 0 (no
          // refresh).
          switch(refreshIndex) {
	           case 1: 
	          	refreshSeconds=3*60; 
	       	   break;
	           case 2:
	          	refreshSeconds=10*60;
	          	break;
	           default: refreshSeconds=0;
          }
          settings.putInt("autoRefresh", refreshIndex);          
          settings.putString("lastURLData",urlText);
          settings.save(false);
          // Without a refresh the track loads once with a progress title on the display; with a
          // refresh it loads silently and is reloaded by the background loop.
          if(refreshSeconds==0) {                              
            GpsTrack.createFromUrl(ShareController.display,urlText,"Request URL "+urlText,host);
          } else {
        	refreshTrack=GpsTrack.createFromUrl(null,urlText,null,host);
        	// Marked dirty so onItemLoaded updates the map with the reloaded track instead of
        	// bringing this list back.
        	refreshTrack.dirty=true;
            // Only one refresh loop runs; if one is already running, it picks up the new
            // refreshTrack and refreshSeconds on its next cycle, because it reads the fields each
            // time, and the screen is not switched.
            if(refreshThread==null) {
            	refreshThread =new Thread(new Runnable() {
            		public void run() {
            			try {
            			try {            				           			
            			// Waits in 10-second steps showing a countdown, then reloads. For 180
            			// seconds that is 18 steps showing 180, 170 … 10. Setting refreshSeconds
            			// to 0 with a later one-time load ends the loop after its current wait and
            			// reload.
            			while(refreshSeconds!=0) {
            				int sleep=refreshSeconds;
            				do {              				              				
                				Thread.sleep(10000);
                				host.showInfo("Refresh in..."+sleep+" sec..");            					
                				host.repaint();
                				sleep-=10;
            				}while(sleep>0);
            				refreshTrack.reload(host);
            			}            				
            			}catch(Exception e) {
            				e.printStackTrace();
            			}
            			// Cleared when the loop ends, so a later OK with a refresh interval starts
            			// a new thread.
            			refreshThread=null;
            			}catch(Throwable e) {
            				Agent.doLogException(e,1993);
            			}    
            		}	            		
            	});
            	refreshThread.start();
            	display.setCurrent(Agent.doScreenChanged(((MapController)host).getCanvas()));            	
            }
         }
        } else {
  	  	  // Any other command on the URL form, such as Close, goes back to the track list.
  	  	  display.setCurrent(Agent.doScreenChanged(this));
        } return;
 	  } else if(screen==exportFormatList) {
 	  if(c==List.SELECT_COMMAND) {
 	    int selectionAsInt= exportFormatList.getSelectedIndex();
 	    // 0: KML, 1: GPX
 	    int selection=0;
 	    if(selectionAsInt==1) selection=1;
 	    System.out.println("selection:"+selectionAsInt);
        switch(choiceIndex) { 
	    case 2: //Internet..
          sendingAlert=new Alert("Sending...","Please wait...",null, AlertType.INFO);
          sendingAlert.setTimeout(Alert.FOREVER);
          sendingAlert.setIndicator(progressGauge);    	    
    	  display.setCurrent(sendingAlert,Agent.doScreenChanged(this));	    	  
    	  new Thread(new Runnable() {
    	  	public void run() {
    	  	  try {	    	  	
    	  	  uploadTrack(selectedTrack);
    	  	  }catch(Throwable e) {
    	  		  Agent.doLogException(e,530);
    	  	  }
    	  	}
    	  }).start();
    	  return;	    	    		  	 	    
 	   case 1: //File;
 	    String extension=".kml";
 	    if(selection==1) extension=".gpx";
    	// File export needs a configured directory; the user is sent to Params first.
    	if(rootDir.length()<1) {
    	  Utils.showAlert("Warning","Please, configure output directory first",AlertType.ERROR,Alert.FOREVER);
    	  return;
    	}
    	// Makes sure the directory ends with a slash before the file name is added: "E:/Tracks"
    	// becomes "E:/Tracks/", giving "E:/Tracks/walk.kml".
    	if(rootDir.charAt(rootDir.length()-1)!='/') rootDir+='/';    	
    	OutputStream fout=FileCache.openOutputFile(rootDir+selectedTrack.name+extension);
        selectedTrack.exportTo(fout,selection);
        Alert confirmation=new Alert("Export ok","Exporting ok, file:"+rootDir+selectedTrack.name+extension,null,AlertType.INFO);
        display.setCurrent(confirmation,Agent.doScreenChanged(this));	      	    
        fout.close();	    	    	  	    	    	
        return;
 	   case 0: //OBEX
 	    display.setCurrent(Agent.doScreenChanged(this));
 	    // The OBEX path reads the track again from the remembered row instead of relying on
 	    // selectedTrack.
 	    selectedTrack=(GpsTrack)GpsTrack.tracks.elementAt(selectedRow);
 	    ByteArrayOutputStream bout=new ByteArrayOutputStream();
		selectedTrack.exportTo(bout,selection);
 	    if(Utils.debug) System.out.println(new String(bout.toByteArray()));
		obexForm.showFromRequest(selectedTrack,selection);
 	    return;
		}	    	    		  	 	
  	  }  
  	  else display.setCurrent(Agent.doScreenChanged(this));
 	  return;
 	  } else if(screen==fileList) {
 	  	if(c==closeCommand) display.setCurrent(Agent.doScreenChanged(this));
 	  	else {
 	  	 	new Thread() {
 	  		  public void run() {
 	  		  try {
 	  		    try  {
 	  		        // Runs on its own thread; the chosen name is joined to rootDir and the stream
 	  		        // is passed to GpsTrack.createFromStream to build the track.
 	  		        String file=fileList.getString(fileList.getSelectedIndex());
 	  		        System.out.println("opening:"+"file:///"+rootDir+file);
 	  		        InputStream fin=FileCache.openInput(rootDir+file);
 	  		        System.out.println("ok "+fin);
 	  		        GpsTrack.createFromStream(display,null,fin,"Reading track");
 	  		    }catch(Exception e) {
 	  		    	Utils.showError(e);
 	  	     	}
 	  		  }catch(Throwable e) {
 	  			  Agent.doLogException(e,1283);
 	  		  }
 	  		}
 	  	 }.start();
 	  } 	 	  
 	  return;
 	  } else if(screen==transferList)  {
         if(c== List.SELECT_COMMAND)  {                   	   
          choiceIndex=transferList.getSelectedIndex(); 
          if(Utils.debug) System.out.println("selection send list:"+choiceIndex);
          // The transfer list only holds the options this device supports, so the index is shifted
          // to a fixed meaning: 0 Bluetooth, 1 File, 2 Internet. With no Bluetooth, "File System"
          // at 0 becomes 1; with no File System, "Internet" at 1 becomes 2.
          if(!Utils.hasBluetooth) choiceIndex++; //Jump a Choice if no Bluetooth
          if(!Utils.hasFileConnection && choiceIndex>0) choiceIndex++; //Jump a Choice if no file connection
          // On export, Bluetooth and File first ask for a format. Internet uploads at once through
          // selectedTrack.upload with the tracker id and the start time in seconds, so 90000 ms
          // becomes time=90, and the returned text replaces the alert's message.
          if(!importMode) {	  	            	
        	if(choiceIndex!=2) {
        		
              if(exportFormatList==null) {
            	exportFormatList=new List("Export as:",Choice.IMPLICIT);
               	exportFormatList.append("KML (GoogleEarth)",null);
            	exportFormatList.append("GPX",null);
            	exportFormatList.addCommand(closeCommand);
            	exportFormatList.setCommandListener(this);
              }                        	
             display.setCurrent(Agent.doScreenChanged(exportFormatList));
             return;
        	}             
                    
            Alert sending=new Alert("Sending...","Please wait, sending track....",null,AlertType.INFO);
			sending.setTimeout(Alert.FOREVER);
			display.setCurrent(sending,Agent.doScreenChanged(this));
			sending.setString(selectedTrack.upload(Utils.servicesUrl+"uploadRecords.php?id="+trackerId+"&time="+selectedTrack.getStartTime()/1000));
            return;
          } else {        
          	// On import, 0 opens the OBEX receive form, 1 the file picker and 2 the URL loader.
          	switch(choiceIndex) { 	     		        	       	
         	   case 0: //Bluetooth
 	        	display.setCurrent(Agent.doScreenChanged(this));
        	    obexForm.showFrom(this);
 	            return;
 	           case 1: //File;
 	        	listFiles();
 	            return;
 	           case 2: //Internet
 	        	showUrlLoader();
 	            return;
 	           } // end switch choice
           } // end transfer list
          } else {
      		  // Commands other than SELECT on the transfer list, such as Close, return to the
      		  // track list.
      		  display.setCurrent(Agent.doScreenChanged(this));
          }
      	return;
 	  }
 	  // The selection always comes from this list, even when the command came from the track-info
 	  // form, rename box or delete confirmation, so those act on the row picked here.
 	  selectedRow=getSelectedIndex();
      if(selectedRow!=-1) selectedTrack=(GpsTrack)GpsTrack.tracks.elementAt(selectedRow);
 	  // Close on the list or params form leaves to previousScreen; Close on any other screen
 	  // returns to the list.
 	  if(c==closeCommand) {
	       if(screen==this || screen==paramsForm) {
	       	  formShowing=false;
	          display.setCurrent(Agent.doScreenChanged(previousScreen));
	       } else display.setCurrent(Agent.doScreenChanged(this));
	  } else if(c==okCommand) {
	     int choice=((ChoiceGroup)paramsForm.get(0)).getSelectedIndex();
	     GpsTrack.sampleIntervalSec=SAMPLE_INTERVALS[choice];	       
		 if(Utils.hasFileConnection) rootDir=((TextField)paramsForm.get(1)).getString();
		 settings.putString("rootDir",rootDir);		    	     
  	     fileList=null; //recompute the file list
	     display.setCurrent(Agent.doScreenChanged(previousScreen));
	  } else if(c == List.SELECT_COMMAND)  {
		
 	    // Selecting a row builds an info form with counts and a small drawing of the track, its
 	    // waypoints and, when present, an altitude profile.
 	    Form trackInfo=new Form(selectedTrack.name);
 	    if(selectedTrack.getStartTime()!=0) trackInfo.append(new StringItem("Recorded:",new Date(selectedTrack.getStartTime()).toString()+"\n"));
	    trackInfo.append(new StringItem("TrackSize:",selectedTrack.getPointCount()+" entries\n"));
 	    trackInfo.append(new StringItem("Waypoint:",selectedTrack.getWaypointCount()+" entries\n"));    

 	    // Draw a little graph of the track...
 	    
  	    int offsetW=10,offsetH=10;
  	    // The drawing area is 100 px with a 10 px margin on each side, so the image is 120×120,
  	    // plus a 50 px altitude strip when altitudes exist.
  	    int sizeW=100;
 	    int altitudeHeight=50;
 	    Vector pts=selectedTrack.getTrackLines();

 	    if(selectedTrack.altitudes==null) altitudeHeight=0;
 	    Image trackImage=Image.createImage(sizeW+2*offsetW,sizeW+2*offsetH+altitudeHeight);
 	    Graphics g=trackImage.getGraphics();
 	    //Compute max/min
 	    int unitSize=256;
 	      
  	    // Bounds start at ±131072×256 = ±33554432 so the first point replaces them. Each pair in a
  	    // PixelBuffer is read as y then x.
  	    int minY=131072*unitSize;
  	    int minX=131072*unitSize;
        int maxY=-131072*unitSize;        
        int maxX=-131072*unitSize;        
        if(pts!=null) {
         for(int i=0;i<pts.size();i++) {
        	int[] pixels=((PixelBuffer)pts.elementAt(i)).pixels;        	
        	for(int j=0;j<pixels.length;j+=2) {
        	  if(pixels[j+1]>maxX) maxX=pixels[j+1];
        	  if(pixels[j+1]<minX) minX=pixels[j+1];
        	  if(pixels[j]>maxY) maxY=pixels[j];
        	  if(pixels[j]<minY) minY=pixels[j];        	  
        	}
         }
        } 
                        
 	    // Waypoints widen the same bounding box through their tileX and tileY.
 	    Enumeration enumer=selectedTrack.getWaypoints().elements();
 	    while(enumer.hasMoreElements()) {
 	      Place place=(Place)enumer.nextElement();
 	      if(place.tileX>maxX) maxX=place.tileX;
 	      if(place.tileY>maxY) maxY=place.tileY;
 	      if(place.tileX<minX) minX=place.tileX;
 	      if(place.tileY<minY) minY=place.tileY;
 	      
 	    }
 	    //Avoid no range cases.
 	    if(maxX==minX) {
 	      minX-=unitSize;
 	      maxX+=unitSize;		    
 	    } 
 	    if(maxY==minY) {
 	      minY-=unitSize;
 	      maxY+=unitSize;		    
 	    } 
 	    int maxSize;
 	    
 	    // Both axes are scaled by the larger range to keep the shape: rangeX 2000 and rangeY 500
 	    // give maxSize 2000, so x spans 100 px and y 25 px.
 	    int rangeX=maxX-minX,rangeY=maxY-minY;
 	    if(rangeX>rangeY) maxSize=rangeX;
 	    else maxSize=rangeY;
 	    g.setColor(0);
        //Track lines
 	    for(int i=0;pts!=null && i<pts.size();i++) {
 	      int[] pixels=((PixelBuffer)pts.elementAt(i)).pixels;        	
 	      for(int j=0;j<pixels.length/2-1;j++) {
 	        // Each segment joins point j+1 to point j, mapped as margin + (value − min) × 100 /
 	        // maxSize; with maxSize 2000, an x of minX+1000 lands at 10 + 50 = 60.
 	        g.drawLine( offsetW+(pixels[2*(j+1)+1]-minX)*sizeW/maxSize,
    	  	    	     offsetH+(pixels[2*(j+1)]-minY)*sizeW/maxSize,	        	
 	        		     offsetW+(pixels[2*j+1]-minX)*sizeW/maxSize,
	  		             offsetH+(pixels[2*j]-minY)*sizeW/maxSize);	        	  	        	  
 	      }
 	    }
 	    //Display waypoints
 	    g.setColor(0xff0000);
 	    for(int i=0;i<selectedTrack.getWaypointCount();i++) {
 	      Place place=(Place)selectedTrack.waypoints.elementAt(i);
 	      // A 9×9 filled circle offset by 4 so it is centred on the waypoint.
 	      g.fillArc( offsetW+((place.tileX-minX)*sizeW/maxSize)-4,offsetH+((place.tileY-minY)*sizeW/maxSize)-4,9,9,0, 360 );
 	    }
 	    // Altitude
 	    System.out.println("CurTrack:"+selectedTrack.altitudes);
 	    if(selectedTrack.altitudes!=null) {
 	    	int trackSize=selectedTrack.altitudes.length;
 	    	// Start values that any real altitude replaces on the first comparisons.
 	    	float max=-100,min=10000;
 	    	for(int i=0;i<trackSize;i++) {
 	    	  if(selectedTrack.altitudes[i]>max) max=selectedTrack.altitudes[i];
 	    	  if(selectedTrack.altitudes[i] < min) min=selectedTrack.altitudes[i];
 	    	}
 	    	System.out.println("Min:"+min+" Max:"+max);
 	    	for(int i=0;i<trackSize;i++) {
 	    	  float altitude=selectedTrack.altitudes[i];
 	    	  // Up to 100 samples are drawn right-aligned one per pixel: 40 samples use x = 80 to
 	    	  // 119. More samples are spread over 20 + 100·i/n.
 	    	  int index=sizeW+2*offsetW-trackSize+i;
 	    	  if(trackSize>sizeW) index=2*offsetW+sizeW*i/trackSize;
 	    	  g.setColor(0);
 	    	  // Each bar rises from the strip's base at y = 160, with height scaled so the range
 	    	  // min..max spans 50 px, less a 10 px lift.
 	    	  g.drawLine(index,sizeW+altitudeHeight+offsetH-(int)((altitude-min)*altitudeHeight/(max-min))-10,index,sizeW+altitudeHeight+offsetH);
 	    	}
 	    	g.setColor(0xff0000);
 	    	g.drawString("Altitude..."+Float.toString(min),0,sizeW+altitudeHeight+2*offsetH,Graphics.BOTTOM|Graphics.LEFT);
 	    	g.drawString(Float.toString(max),0,sizeW+2*offsetH,Graphics.BOTTOM|Graphics.LEFT);
 	    }
 	    
       
   	    trackInfo.append(new ImageItem(null, trackImage, Item.LAYOUT_CENTER,null));        

 	    trackInfo.addCommand(showTrackCommand);
 	    trackInfo.addCommand(exportCommand);
 	    trackInfo.addCommand(closeCommand);
 	    trackInfo.setCommandListener(this);        	     	        	
        display.setCurrent(Agent.doScreenChanged(trackInfo));
	  } else if(c==paramsCommand) showParams();
	  else if(c.getCommandType()==Command.OK) {
	  	if(screen instanceof TextBox) {
	  	  TextBox box=(TextBox)screen;
	  	  // Renames the track, then rewrites its row with describeTrack so the list shows the new
	  	  // name.
	  	  selectedTrack.rename(box.getString());
	  	  set(selectedRow,describeTrack(selectedTrack),null);	  	    
	  	} else {	  	 
	  	 // The track is removed from the registry and its row is deleted at the same index, so
	  	 // rows and GpsTrack.tracks stay aligned.
	  	 GpsTrack.unregister(selectedTrack);
         delete(selectedRow);
         selectedTrack=null;
	  	}
	    display.setCurrent(Agent.doScreenChanged(this));
	  } else if(c==renameCommand) showRenameBox();
	  else if(c==debugLoadCommand) {
	  	GpsTrack.createFromUrl(display,"res:/t.kml","Reading waypoint",null);
	  } else if(c==exportCommand) {
	  	if(selectedRow!=-1)  {
	  	 chooseTransfer(false);			
		}		
      } else if(c==deleteCommand)  {
	     // Deletion waits for the confirmation alert, whose OK lands in the OK-type branch above.
	     if(selectedRow!=-1) {
	  	   Alert confirm=new Alert("Warning","Do you want to delete this track:"+selectedTrack.name,null,AlertType.CONFIRMATION);
  	       confirm.addCommand(closeCommand);
  	       confirm.addCommand(new Command("OK", Command.OK, 1));
           confirm.setCommandListener(this);        	     	        	
    	   display.setCurrent(Agent.doScreenChanged(confirm));
	     }
	  }
	  else if(c==importCommand) {
	     chooseTransfer(true);
	  }
	  else if(c==showTrackCommand &&  selectedRow!=-1) {
		host.setTrack(selectedTrack, true);
		display.setCurrent(Agent.doScreenChanged(((MapController)host).getCanvas()));
	  }
} catch(Exception e) {
           // Shown to the user so a failed action does not end silently; the outer catch logs
           // anything that is not an Exception.
           Utils.showError(e);
}
 	}catch(Throwable e) { Agent.doLogException(e,2010);}
}

/** 
* Refresh tracks
*/
public void onItemLoaded(final GpsTrack track) {
  System.out.println("Track loaded..."+track.name);	
  // Rewrites the row of a track that has finished loading, in a different format from
  // describeTrack, for example "walk 120 3 pt"; tracks not in the registry are skipped.
  int index=GpsTrack.tracks.indexOf(track);
  if(index!=-1) set(index,(track.name+" "+track.getPointCount()+" "+track.waypoints.size()+" pt"),null);
  // A dirty track that the map already shows is handed back to the map, with the second argument
  // true only when refreshOnStop is 0. Otherwise the list is brought back if a transfer form is
  // open.
  if(track.dirty && host.containsTrack(track)) {
	  host.setTrack(track,track.refreshOnStop==0);
	  host.showInfo("Track received...");
  } else {
      if(formShowing) display.setCurrent(Agent.doScreenChanged(this));
  }
}

/**
 * Builds the params form once, preselecting the current sampling interval, and shows it each time.
 */
public void showParams() {
  if(paramsForm==null) {
    paramsForm=new Form("Params Track record");
    String[] choices=new String[]{"1 sec","5 sec","10 sec","30 sec","60 sec","5 min","30 min"};
    ChoiceGroup samplingChoice=new ChoiceGroup("Sampling rate:",Choice.POPUP,choices,null);
    // Picks the first interval at least as long as the current one, capped at the last: a current
    // 20 s selects 30 sec, and 3600 s selects 30 min.
    int i=0;
    while(i<SAMPLE_INTERVALS.length-1 && SAMPLE_INTERVALS[i]<GpsTrack.sampleIntervalSec) i++;        
    samplingChoice.setSelectedIndex(i,true);
    paramsForm.append(samplingChoice);
  // The directory field exists only with file-connection support; params OK reads index 1 under
  // the same condition.
  if(Utils.hasFileConnection) { 
	TextField rootDirField=new TextField("Directoy:",rootDir,256,TextField.ANY);
	paramsForm.append(rootDirField);
	usageItem=new StringItem("Usage:","");
	paramsForm.append(usageItem);
	// Probes the file roots in the background and lists them in the usage text, marking writable
	// ones; when no directory is configured, the first writable root becomes rootDir and fills the
	// field.
	new Thread(new Runnable() {
	  public void run() {
        try {
		String info="Possible root dir are:\n";
		Enumeration enumer=javax.microedition.io.file.FileSystemRegistry.listRoots();
		while(enumer.hasMoreElements()) {
			String root=(String)enumer.nextElement();		
		  try {
			info+=root+" ";
		    javax.microedition.io.file.FileConnection fc = (javax.microedition.io.file.FileConnection)
		    WrappedHttpConnection.open("file:///"+root);
            boolean writable=fc.canWrite();
            if(writable) {
              info+=" (ok)\n";
              if(rootDir.equals("")) {
                rootDir=root;
                ((TextField)paramsForm.get(1)).setString(rootDir);	    	
              }
            } else {
              info+="(not readable)\n"; 
            }
		  }catch(Exception e) {e.printStackTrace();}
        }
	    String photosDir=System.getProperty("fileconn.dir.photos");
	    if(photosDir!=null)  {
		   info+=photosDir.substring(8)+"\n";
		   if(rootDir.equals("") ) {
		   	 // Only the text field is filled here; rootDir itself changes when the user confirms
		   	 // with OK.
		   	 if(photosDir.length()>8)
			    ((TextField)paramsForm.get(1)).setString(photosDir.substring(8));
		   }
	    }
        // Replaces the empty usage text once every root has been probed.
        usageItem.setText(info);	
        }catch(Throwable e) {
        	Agent.doLogException(e, 207);
        }
	  } 
	}).start();
  }   
  paramsForm.addCommand(closeCommand);
  paramsForm.addCommand(okCommand);
  paramsForm.setCommandListener(this);
  }
  display.setCurrent(Agent.doScreenChanged(paramsForm));
}

// Uploads the track record to the server in segments
public void uploadTrack(GpsTrack track)  {
   try { 	
   	int trackSize=0;
   	// The record bytes are read right after this, so the track must be loaded first.
   	track.ensureLoaded();
   	progressGauge.setValue(3);
   	byte[] trackContent=track.recordBytes;
   	// Each point is 28 bytes; the track's start time is the header's long before its last one.
   	int trackRecordSize=28; //8*3+4
   	
    sendingAlert.setString("Saving record ");		    			   	 
    long time=0;		    			    	   
    // Reads bytes 72..79 as a big-endian long; adding 256 turns a signed byte into 0..255, so
    // bytes ending 0x01 0x02 give 258.
    for(int i=0;i<8;i++) {
	  int elem=track.recordBytes[GpsTrack.REC_SIZE-16+i];
	  if(elem<0) elem+=256;
      time=(time<<8)+elem;
   	  System.out.println("time:"+time+" elem:"+elem);
    }
    
    // The record is sent as one POST per 1024-byte segment, the last one shorter: 2500 bytes go as
    // 1024, 1024 and 452.
    int segmentLength=1024;
    for(int i=0;i<trackContent.length;i+=segmentLength) {    	
      if(i+segmentLength>trackContent.length) segmentLength=trackContent.length-i;
      System.out.println("Segment:"+i+" length:"+segmentLength);
      // Every segment goes to the same URL with the start time in seconds.
      String requestUrl="http://upload.maps.example/uploadRecords.php?id="+trackerId+"&time="+(time/1000);
      System.out.println("the url:"+requestUrl+" The sel to send:"+selectedRow);
      int code=-1;
		
      HttpConnection c=null;
		
		c = HttpLoader.openConnection(requestUrl);
		c.setRequestMethod(HttpConnection.POST);
      
      DataOutputStream out=c.openDataOutputStream();
                    
      System.out.println("open input stream...");
      // Only the first segment is prefixed with the point count: 2800 bytes / 28 gives 100.
      if(i==0) out.writeInt(trackContent.length/trackRecordSize);
      System.out.println("writing ");
      out.write(trackContent,i,segmentLength);
          
      System.out.println("flush");
      out.flush();
      out.close();
      // Reading the response code completes the request; a non-OK code is only printed and the
      // next segment is still sent.
      code=c.getResponseCode();
      if(code!=HttpConnection.HTTP_OK) System.out.println("error.."+code);
      else {
      	// On success the response stream is opened and closed straight away without reading it.
      	c.openInputStream().close();
      	System.out.println("Loaded..");
      }
      c.close();
     }   
	 System.out.println("writing record: of size:"+trackContent.length);
    } catch(Exception e) {
    	Utils.showAlert("sending","error while sending"+e.toString(),AlertType.ERROR,Alert.FOREVER);
    }  	
    // Returns to the list after both success and failure, which replaces the sending alert.
    display.setCurrent(Agent.doScreenChanged(this));
  }
  public void onItemRemoved(GpsTrack track) {
  }

  /**
   * commandAction reads GpsTrack.tracks at the list's selected index, so each row appended here
   * must match the track's position in that vector.
   */
  public void onItemAdded(GpsTrack track) {
    System.out.println("Track created..");	
    append(describeTrack(track),null);
  }
 
   /**
    * Opens the rename box for a changed track unless a TextBox is already showing; the screen
    * being left becomes previousScreen, and the track's row is selected.
    */
   public void onItemChanged(GpsTrack track) {
	  Displayable current=display.getCurrent();
	  if(!(current instanceof TextBox)) {
	    this.previousScreen=current;
	    
	    this.setSelectedIndex(GpsTrack.tracks.indexOf(track),true);
	    this.selectedTrack=track;
	    showRenameBox();
	  }
  }
   
/**
 * Shared with the refresh thread: 180 or 600 keep it running, 0 makes it stop after the current
 * cycle.
 */
public int refreshSeconds=0;
/**
 * Null when no refresh loop is running; the loop sets it back to null when it ends.
 */
public Thread refreshThread=null;
public String urlText;
/**
 * The track that the refresh loop reloads on each cycle, replaced by each new URL load that has an
 * auto refresh.
 */
public GpsTrack refreshTrack=null;
}
