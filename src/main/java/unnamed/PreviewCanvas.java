/*
 * Shows the photo held by its PhotoCaptureCanvas owner, reading it through the owner's static
 * accessors on every paint. The owner adds this canvas's commands and sets its listener.
 */
package unnamed;

import com.flurry.agent.Agent;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PreviewCanvas extends Canvas {
    private final PhotoCaptureCanvas owner;
    
    public PreviewCanvas(PhotoCaptureCanvas owner, String name) { 
        super();
        this.owner = owner;
        setTitle(name);
      }
  public void paint(Graphics g) {
   try {
    // Draw the captured image
    g.setColor(0xffffff);
    // The background is filled white first, so an older or smaller image leaves no traces.
    g.fillRect(0, 0, getWidth(), getHeight());
    if (PhotoCaptureCanvas.getCapturedImage(owner) != null) {
     // After a decode or scale failure the image is scaled while drawing, to the width minus 10;
     // otherwise it is drawn centred.
     if (PhotoCaptureCanvas.isThumbnailFailed(owner)) {
      Utils.drawScaledImage(g, 0, 0, PhotoCaptureCanvas.getCapturedImage(owner),  getWidth() - 10);
     } else {
      g.drawImage(PhotoCaptureCanvas.getCapturedImage(owner), 
       (getWidth() - PhotoCaptureCanvas.getCapturedImage(owner).getWidth()) / 2, 
       (getHeight() - PhotoCaptureCanvas.getCapturedImage(owner).getHeight()) / 2, 
       Graphics.LEFT | Graphics.TOP);
     }
    } else {
        // With no image, the placeholder label is drawn in black at mid height.
        g.setColor(0x000000);
        g.drawString(LanguageLabels.getLabel(113), 
         10, getHeight()/2, 
         Graphics.TOP | Graphics.LEFT);
    }
   } catch (Throwable t) {
    Agent.doLogException(t, 17);
   }
  }
 }
