/*
 * Full-screen splash that fades from black to white, then shows a centred splash image with an
 * animated loading label, and finally switches the display to nextScreen. The constructor starts
 * two threads. One is the canvas's own run loop, which advances splashFrame and repaints; the
 * other loads the image into splashImage and logo. paint reads those fields as they change, and
 * any key or pointer press ends the loop early.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SplashCanvas extends GameCanvas implements Runnable{

	public Image splashImage = null;
	public Image logo = null;
	public int splashFrame = 0;
	public Font font;
	public boolean splashRunning = true;
	public int pulseCount = 0;
	public Display display;
	public Displayable nextScreen;
	
	public SplashCanvas(Display d, Displayable nextScreen) {
		super(false);
		this.setFullScreenMode(true);
		this.display = d;
		this.nextScreen = nextScreen;
		
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		
		new Thread(this).start();
		
		Thread splashLoader = new Thread(new Runnable(){
			public void run() {
				try{
					try {						
						splashImage = Image.createImage("/splash.png");
						logo = splashImage;

					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}catch(Throwable t){Agent.doLogException(t, 134L);}
			}
		});
		
		splashLoader.start();
	}
	
	public void run(){
	    try{
		try{
			// Each pass takes about 100 ms, so without input the loop ends after frame 101,
			// roughly ten seconds.
			while (splashRunning) {
				Thread.sleep(100);
				splashFrame++;
				repaint();

				if (splashFrame > 100) {
					splashRunning = false;
				}
			}
		}catch(Exception e){
		}
		
		// Reached however the loop ends, including an interrupted sleep, so the next screen is
		// still shown.
		display.setCurrent(com.flurry.agent.Agent.doScreenChanged(nextScreen));
		}catch(Throwable t){Agent.doLogException(t, 600L);}
	}

	public void pointerPressed(int x, int y) {
		splashRunning = false;
	}
	public void keyPressed(int keyCode) {
		splashRunning = false;
	}
	
	public void paint(Graphics g){
		
		if(splashFrame < 16){
			// Brightness rises by 16 per frame in each RGB channel; for example, frame 15 gives
			// 240, or 0xF0F0F0, just before the white screen from frame 16.
			int brt = splashFrame*16;
			g.setColor((brt<<16)+(brt<<8)+brt);
			g.fillRect(0,0,this.getWidth(), this.getHeight());
		}else{
			g.setColor(0xffffff);
			g.fillRect(0,0,this.getWidth(), this.getHeight());
			int imageY=this.getHeight()/2;
			
			if(logo!=null){
				// Center image and scale only if needed
				if(this.getWidth()>logo.getWidth()){
					g.drawImage(logo, (this.getWidth()-logo.getWidth())/2, (this.getHeight()-logo.getHeight())/2,
						Graphics.TOP | Graphics.LEFT);
				}else{	
					
					 int yFill = (this.getHeight()-((logo.getHeight()*this.getWidth())/this.getHeight()))/2;					
                     Utils.drawScaledImageAlpha(g,0,yFill, logo, this.getWidth(),true);
					 
				}
				imageY+=logo.getHeight()/2;
			}
			
			int lineY = this.getHeight()/2+50;
			
			// Loading label with animated dots
			if(logo ==  splashImage ){
				g.setColor(0);
				g.setFont(font);
				pulseCount++;
				String loading = LanguageLabels.getLabel(63);
				// The width is measured before the dots are added, so the text starts at the same
				// x while zero to three dots grow to its right, one step per paint.
				int len = font.stringWidth(loading);
				for(int i=0 ; i<(pulseCount%4) ; i++){
					loading+='.';
				}
				 
				g.drawString(loading,(this.getWidth()-len)/2,lineY,Graphics.TOP|Graphics.LEFT);
			}
		}
	}
}
