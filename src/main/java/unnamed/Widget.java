/*
 * Base for components painted on the shared MapCanvas2 canvas. Bounds default to 100 by 100 at the
 * origin, the input and paint hooks are empty for subclasses to override, and repaint, game
 * actions and pointer support are delegated to the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	public int x=0, y=0,width=100,height=100;
	public Canvas canvas;
	
	public Widget(){
		// Taken from MapCanvas2.instance at construction, so that instance must be set before any
		// Widget is built, or the delegating methods throw on a null canvas.
		canvas = MapCanvas2.instance;
	}
	
	public void paint(Graphics g){}
	public void setX(int x){ this.x = x; }
	public void setY(int y){ this.y = y;}
	public void setWidth(int w){ this.width = w;}
	public void setHeight(int h){ this.height = h;}
	/**
	 * MapCanvas2 hands a key's press to handleKeyPressed, its release to handleActivate and its
	 * repeats to handleKeyRepeated.
	 */
	public void handleKeyPressed(int key){};
	public void handleKeyRepeated(int key){};
	public void handleActivate(int key){};
	public void onPair(int x, int y){};
	public void handlePointerDragged(int x, int y){};
	
	public int getWidth(){return width;}
	public int getHeight(){return height;}
	public int getX(){return x; }
	public int getY(){return y;}
	public Canvas getCanvas(){return canvas;}
	
	public int getGameAction(int key){
		return canvas.getGameAction(key);		
	}
	
	public void repaint(){
		canvas.repaint();
	}
	
	public boolean hasPointerEvents() {
		return canvas.hasPointerEvents();
	}
	
}
