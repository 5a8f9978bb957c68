package unnamed;

import com.flurry.agent.Agent;
import com.flurry.agent.WrappedHttpConnection;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Browses the device file system through a List and reports the chosen path to the listener.
 */
public class FileBrowser implements CommandListener {

	public String path;
	private Command backCommand  = new Command("Back",
			   Command.BACK, 2);
	private Command exitCommand  = new Command("Exit",
			   Command.EXIT, 3);
	private Command viewCommand  = new Command("View",
			   Command.SCREEN, 3);

	private Command selectCommand  = new Command("Select",
			   Command.SCREEN, 3);
	public Display display;
	public static String rootPath= "/";

	private Image dirIcon;
	private Image fileIcon;
	private Image[] icons;
	private ActionCallback listener;

	public FileBrowser(Display display, String currentPath, ActionCallback listener) {

		this.display = display;
		this.listener = listener;
		this.path = currentPath;

		try{
			dirIcon = Image.createImage("/icons/dir.png");
		}catch(IOException e){
			dirIcon = null;
		}

		try{
			fileIcon = Image.createImage("/icons/file.png");
		}catch(IOException e){
			fileIcon = null;
		}

		// Order matters: index 0 is the file icon and index 1 the directory icon; either may be
		// null if loading failed.
		icons = new Image[] {fileIcon, dirIcon};

		try {
		// Listing runs off the UI thread, because file access may wait on a permission prompt.
		Thread showDir = new Thread(new Runnable(){
			public void run(){
				try{
					showDirectory();
				 } catch(SecurityException se) {
					Alert alertObj = new Alert("Error","You are not authorized to access the restricted API"
													  ,null, AlertType.ERROR);
					alertObj.setTimeout(Alert.FOREVER);
					Form errorForm = new Form("Cannot access FileConnection");
					errorForm.append(new StringItem(null, "You cannot run this MIDlet" +
												" with the current permissions. Sign the" +
												" MIDlet suite, or run it in a different" +
												" security domain"));
					errorForm.addCommand(exitCommand);
					errorForm.setCommandListener(FileBrowser.this);
					display.setCurrent(alertObj,com.flurry.agent.Agent.doScreenChanged(errorForm));
				 }catch(Throwable t){Agent.doLogException(t, 1269L);}
			}
		});
		showDir.start();

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void commandAction(Command c, Displayable s) {
		try{
		  // Only directory entries and ".." navigate; selecting a file does nothing.
		  if (c == List.SELECT_COMMAND) {

			List curr = (List) s;
			final String entry = curr.getString(curr.getSelectedIndex());

			Thread showDir = new Thread(new Runnable(){
				public void run(){
					try{
						if(entry.endsWith("/") || entry.equals("..") ) {
							enterDirectory(entry);
						}
					}catch(Throwable t){Agent.doLogException(t, 1974L);}
				}
			});
			showDir.start();


		  } else if (c == backCommand) {
			   // Redraws the current path; the Back command is never added to any screen.
			   showDirectory();

		  }else if(c==selectCommand){
			    List curr = (List) s;
			    final String entry = curr.getString(curr.getSelectedIndex());
				// Appends the selected entry to the current path, then reports code 0; Exit
				// reports -1.
				path+=entry;
				
				listener.actionDone(this, 0);
				
		  }else if(c==exitCommand){
			  
			  listener.actionDone(this, -1);
		  }
		}catch(Throwable t){Agent.doLogException(t, 1951L);}
	}

/**
 * Shows the current directory contents.
 */
	public void showDirectory() {
		FileConnection currDir = null;
		Enumeration e;
		List browser;

		try{
		// "/" is the virtual root above all file roots, which has no FileConnection of its own.
		if(rootPath.equals(path)) {
			//-- If the current path has no file path yet
			//-- access the system`s file roots
			e = FileSystemRegistry.listRoots();
			browser = new List(path, List.IMPLICIT);
		} else {
			//-- Open a connection to the current directory
			//-- in order to access its contents
			//-- Example:
			//-- - Initially the connection is to '/', the virtual root
			//-- - Selecting the first entry, say 'SDCard/', changes
			//--   the connection to file root 'file:///SDCard/'
			//--  - Selecting the second entry, say 'images/' changes
			//--   the connection to 'file:///SDCard/images/ and so on

			currDir =
				(FileConnection) WrappedHttpConnection.open("file://localhost/" + path);
			// If the path cannot be listed, falls back to the virtual root "/" and lists that
			// instead.
			try{

			e = currDir.list();
			}catch(Exception listError){
				path="/";
				currDir =
						(FileConnection) WrappedHttpConnection.open("file://localhost/" + path);
				e = currDir.list();
			}
			browser = new List(path, List.IMPLICIT);
			// ".." is only offered below the virtual root; enterDirectory ignores it there.
			browser.append("..", null);
		}

		//-- Assemble the file browser
		while (e.hasMoreElements()) {
			String fileName = (String) e.nextElement();

			System.out.println("Dir entry:" + fileName);

			// Directory names end in '/'; an empty name would throw here.
			if (fileName.charAt(fileName.length() - 1)== '/') {
				//-- The entry is a directory
				browser.append(fileName, dirIcon);
			} else {
				//-- The entry is a file
				browser.append(fileName, fileIcon);
			}
		}

		browser.addCommand(selectCommand);
		browser.addCommand(exitCommand);
		browser.setCommandListener(this);

		// The connection stays open until the List is fully built.
		if (currDir !=null) {
			//-- Close the Connection to the directory
			//-- since we obtained the browser to show
			currDir.close();
		}

		//-- Activate (show) the file browser
		display.setCurrent(com.flurry.agent.Agent.doScreenChanged(browser));
		} catch(IOException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Paths are kept with a trailing '/', e.g. "SDCard/images/".
	 */
	public void enterDirectory(String name){
		if(this.path.equals(rootPath)) {
			if(name.equals("..")) {
				//-- At the virtual root, '..' is ignored
			  return;
			} else {
			//-- Update the path to point
			//-- to a file root
			this.path = name;
			}
		} else {
			//-- Traverse '..' in the directory tree
			//-- and update the path to point to
			//-- the parent directory
			if (name.equals("..")) {
				//-- Index of the last '/' not considering
				//-- the one at the end of the path
				int secondLastSlash =
				this.path.lastIndexOf('/', this.path.length() - 2);
				// Example: "SDCard/images/" becomes "SDCard/"; "SDCard/" has no earlier slash and
				// returns to root.
				if(secondLastSlash != -1) {
					this.path =
						this.path.substring(0, secondLastSlash + 1);
				} else {
					this.path = rootPath;
				}
			} else {
				//-- Selected a name in the current directory,
				//-- update the path to point to it
				this.path = this.path + name;
			}
		}
		//-- Show the new directory
		showDirectory();
	}
}
