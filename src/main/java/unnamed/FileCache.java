/*
 * Picks and prepares a writable cache directory through the JSR-75 file connection API, then opens
 * input and output streams on files addressed relative to localUriPrefix. selectCacheRoot sets the
 * shared root, and verifyCacheDir then creates that directory and opens each entry in it.
 * openInput and openOutput build a full URL, close their FileConnection in a finally block and
 * hand back only the stream. A SecurityException in either one sets the shared securityDenied
 * flag. While that flag is set, openOutput returns null until setRootDir clears it.
 * ensureParentDir walks up the path so that openOutput can create a file in a directory that does
 * not exist yet.
 */
package unnamed;

import com.flurry.agent.WrappedHttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File access helpers for the local cache directory.
 */
public class FileCache {
    /**
     * Current cache directory. selectCacheRoot can leave it as a full URL with localUriPrefix,
     * while setRootDir stores the name passed in without that prefix.
     */
    public static String root=null;
    /**
     * Joined in front of relative paths by openInput, openOutput and setRootDir, and stripped from
     * the value that selectCacheRoot returns.
     */
    public static String localUriPrefix="file://localhost/";

    /**
     * Set by a SecurityException in openInput or openOutput. Only openOutput checks it, and only
     * setRootDir resets it to false.
     */
    public static boolean securityDenied=false;

    public static String selectCacheRoot(String sessionDir) {
        // If a memory card is present, use it...
        String cardDir=System.getProperty("fileconn.dir.memorycard");
        if (cardDir!=null)
            sessionDir=cardDir;
        Utils.log("FileConn:" + cardDir);
        root=sessionDir;

        try
        {
            FileConnection fc=null;
            if (sessionDir!=null)
            {
                // root equals sessionDir at this point, so this tests whether sessionDir itself is
                // writable.
                fc=(FileConnection) WrappedHttpConnection.open(root);
                System.out.println("New root:"+root+" size:"+fc.availableSize());
                if (fc.canWrite())
                    return root;
            }

            // else use the last writable file system root
            Enumeration en=FileSystemRegistry.listRoots();
            while (en.hasMoreElements())
            {
                String dir=(String)en.nextElement();
                fc=(FileConnection) WrappedHttpConnection.open(localUriPrefix+dir);
                System.out.println("New root:"+dir+" size:"+fc.availableSize());
                if (fc.canWrite())
                {
                    // If no listed root is writable, root keeps the sessionDir value assigned
                    // before the try block.
                    root=localUriPrefix+dir+"j2memap_cache/";
                    if (Utils.debug)
                        System.out.println("Can  write in "+dir);
                }
                else if (Utils.debug)
                    System.out.println("Can not write in "+dir);
            }
        } catch (Exception e)
        {
            // A failed open ends the search early, and root keeps whatever value it had last been
            // given.
            e.printStackTrace();
        }
        // Creates the chosen directory if it is missing before its path is returned.
        verifyCacheDir();
        String tmp=root;
        // The caller gets the path without localUriPrefix, as openInput and openOutput add that
        // prefix again.
        if (root.startsWith(localUriPrefix))
          tmp=root.substring(localUriPrefix.length());

            return tmp;
    }

    /**
     * Runs in two phases: it creates root if it is missing, then reopens root and opens each entry
     * to print its size. A failure in the first phase is only printed, and the listing is still
     * attempted. Because an entry name is appended directly to root, root must end with '/', as
     * the registry branch of selectCacheRoot ensures.
     */
    public static void verifyCacheDir()
    {
        try {
            try {
                System.out.println("Trying to open:"+root);
                FileConnection fc=(FileConnection) WrappedHttpConnection.open(root);
                if (!fc.exists())
                {
                    System.out.println("Does not exists...create it...");
                    fc.mkdir();
                    System.out.println("ok");
                }
                fc.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
              System.out.println("Trying to read:"+root);
                FileConnection fc=(FileConnection) WrappedHttpConnection.open(root);
              System.out.println("res:"+fc);
            // Lists entries only if the directory exists.
            if (fc!=null && fc.exists())
            {
            Enumeration en=fc.list();
                while (en.hasMoreElements()) {
                    String file=(String)en.nextElement();
                    System.out.println("File:"+file);
                    // try to load
                    String tmpFile=root+file;
                    System.out.println("Trying to open:"+tmpFile);
                    // A failure on one entry is printed and the loop moves on to the next entry.
                    try {
                        FileConnection fc2=(FileConnection) WrappedHttpConnection.open(tmpFile);
                        System.out.println("ok....size:"+fc2.fileSize());
                    } catch (Exception e) {
                       System.out.println("ERROR: Read file"+en);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static InputStream openInput(String uri)
    {
        InputStream res=null;
        FileConnection fc=null;
        try
        {
            String tmp=localUriPrefix+uri;
            System.out.println("Try to read:"+tmp);
            fc=(FileConnection) WrappedHttpConnection.open(tmp);
                        System.out.println("ok....size:"+fc.fileSize());
            res=fc.openInputStream();
        } catch (SecurityException e) {
            // Records the denial and returns null. This method does not check the flag itself, so
            // later reads are still attempted.
            securityDenied=true;
        }  catch (Exception e) {
            System.out.println("ERROR: Read file does not exists..."+e);

        } finally {
            // The stream keeps the file open until it is closed itself
            try {
                if (fc!=null)
                    fc.close();
            } catch (IOException e) {
            }
        }
        return res;
    }

    /**
     * Replaces the file's contents, because it calls openOutput with append false.
     */
    public static OutputStream openOutputFile(String uri)
    {
        return openOutput(uri, false);
    }

    /**
     * Returns null while securityDenied is set or on any failure. A missing file is created after
     * its parent directories have been made.
     */
    public static OutputStream openOutput(String uri,boolean append)
    {
        OutputStream res=null;
        FileConnection fc=null;
        try
        {
            // The finally block still runs here, with fc still null.
            if (securityDenied)
                return null;
            uri=localUriPrefix+uri;
            System.out.println("Trying to save:"+uri);
            fc=(FileConnection) WrappedHttpConnection.open(uri);
            System.out.println("Open ok...");
            if (!fc.exists())
            {
                System.out.println("The file does not exists, I create it...");
                // Gets the full URL, so ensureParentDir strips the file name and checks the
                // directories that remain.
                FileCache.ensureParentDir(uri);
                fc.create();
            }
            // Append opens the stream at the current file size; otherwise the file is emptied
            // and written from the start.
            if (append)
                res=fc.openOutputStream(fc.fileSize());
            else
            {
                // Emptying the file first means a shorter write leaves none of the old bytes
                // behind.
                fc.truncate(0);
                res=fc.openOutputStream();
            }

        } catch (SecurityException e) {
            securityDenied=true;
        } catch (Exception e) {
            System.out.println("Error in saveoneFile...("+uri+")");
            e.printStackTrace();
        } finally {
            // The stream keeps the file open until it is closed itself
            try {
                if (fc!=null)
                    fc.close();
            } catch (IOException e) {
            }
        }
        return res;
    }

    /**
     * Stores name in root without the prefix and creates the directory if it is missing.
     */
    public static void setRootDir(String name) {
        try {
            root=name;
            name=localUriPrefix+name;
            System.out.println("File Manager, setting Root dir:"+name);
            FileConnection fc=(FileConnection) WrappedHttpConnection.open(name);
            System.out.println("Open ok...");
            // Clears the flag only after the open has returned, so further writes are attempted
            // again.
            securityDenied=false;
            if (!fc.exists())
            {
                System.out.println("The dir does not exists, I create it...");
                fc.mkdir();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the text before the last '/' as the directory. When that directory is missing, it
     * handles the directory's parent first and then calls mkdir, so directories are created from
     * the outermost one inward. A name with no '/' does nothing.
     */
    public static void ensureParentDir(String name) {
        try {
            int pos=name.lastIndexOf('/');
            if (pos==-1)
                return;
            name=name.substring(0,pos);
            System.out.println("File Manager, setting Root dir:"+name);
            FileConnection fc=(FileConnection) WrappedHttpConnection.open(name);
            System.out.println("Open ok...");
            if (!fc.exists())
            {
		// recurse till the parent exists !
                ensureParentDir(name.substring(0,pos-1));
                System.out.println("The dir does not exists, I create it...");
                fc.mkdir();
            }
            fc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
