/*
 * Composite widget that keeps child widgets in a Vector and paints them in insertion order, so
 * later children draw on top. Every key and pointer event is passed to all children in that same
 * order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MapElementGroup extends Widget {
    
    public Vector children = new Vector();
   
    public MapElementGroup() { 
    }
    
    /**
     * Each child is placed at the group's origin and given the size the group has at the moment it
     * is added.
     */
    public void addChild(Widget w) {
        children.addElement(w);
        w.setX(0);
        w.setY(0);
        w.setWidth(width);
        w.setHeight(height);
    }
    
    public void paint(Graphics g) {
        for (int i=0; i<children.size(); i++) {
            ((Widget)children.elementAt(i)).paint(g);
        }
    }    
    
    public void handleKeyPressed(int keyCode) {
        for (int i=0; i<children.size(); i++) {
           ((Widget)children.elementAt(i)).handleKeyPressed(keyCode);
        }
    }
    
    public void handleKeyRepeated(int keyCode) {
        for (int i=0; i<children.size(); i++) {
           ((Widget)children.elementAt(i)).handleKeyRepeated(keyCode);
        }
    }

    public void onPair(int x, int y) {
        for (int i=0; i<children.size(); i++) {
           ((Widget)children.elementAt(i)).onPair(x, y);
        }
    }
    
    public void handlePointerDragged(int x, int y) {
        for (int i=0; i<children.size(); i++) {
           ((Widget)children.elementAt(i)).handlePointerDragged(x, y);
        }
    }
}
