/*
 * Draws a three-by-three icon menu over the map screen and passes input to the GpsScreen parent
 * whenever the grid is hidden. Keys move a selection index through the nine cells with
 * wrap-around, and fire or a tap calls activateItem, which mostly hides the grid and calls into
 * the ZalveNexMain host. showGrid keeps the active flag and the host's show-map command in step.
 * gridKey ties each key release to the grid state at its press. An optional CommandMenu overlay
 * gets first claim on keys and is painted on top.
 */
package unnamed;

import com.zalvenex.ZalveNexMain;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridMenu extends GpsScreen {
	public static int selectionMode = 0;
	// A nine box grid menu with label under the selected item
	
	public Image panelImage;
	public boolean active = true;
	/** the key was pressed on the grid: its release is not the map's, though the grid has gone */
	private boolean gridKey;
	/**
	 * Index 4 is the middle cell; cells are numbered row by row as x+y*3, the same order as
	 * labels.
	 */
	public int selected = 4;
	public ZalveNexMain host;
	public Font font;
	public int lineHeight;
	
	/**
	 * labels[i] is drawn under cell i, so the array must keep nine entries because paint indexes
	 * it by selected.
	 */
	public String[] labels =  new String[]{
		LanguageLabels.getLabel(57),
		LanguageLabels.getLabel(53),
		LanguageLabels.getLabel(55),
		LanguageLabels.getLabel(36),
		LanguageLabels.getLabel(15),
		LanguageLabels.getLabel(42),
		LanguageLabels.getLabel(39),
		LanguageLabels.getLabel(54),
		"Activities"
	};
	
	public CommandMenu overlay = new CommandMenu(getCanvas());

	public GridMenu(ZalveNexMain host){
		this.host = host;
		
		// On Rim don't show overlay menu
		overlay.visible=false;
		// On RIM the overlay is dropped entirely, so every use of overlay must check for null.
		if(Utils.isRimPlatform()) overlay=null;

		try {
			panelImage = Image.createImage("/panel.png");
			if(panelImage.getWidth()>this.getWidth()){
				panelImage = Utils.drawScaledImageAlpha(null, 0,0, panelImage, this.getWidth(),true);
			}
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			lineHeight = this.font.getHeight();
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The command is added or removed only when the state actually changes, so repeated calls
	 * neither duplicate nor drop the host's show-map command.
	 */
	public void showGrid(boolean on){
		if(on){
			if(!active){
				removeMenuCommand(host.showMapCommand);
			}
		}else{
			if(active){
				addMenuCommand(host.showMapCommand);
			}
		}

		active = on;
	}
	
	public void paint(Graphics g){
		if(!active){
			super.paint(g);			
		}else{
			g.setColor(0xffffff);
			g.fillRect(0, 0, this.getWidth() ,this.getHeight() );
			int pnlW = getWidth()/3;
			// Each row gets a third of the height that is left after two text lines are reserved
			// for the label.
			int pnlH = (getHeight()-lineHeight*2)/3;
			// panel.png is treated as a sheet of nine icons in a three-by-three layout, and each
			// tile is drawn centred in its cell.
			int imgW = panelImage.getWidth()/3;
			int imgH = panelImage.getHeight()/3;
			
			int xOff = (pnlW-imgW)/2;
			int yOff = (pnlH-imgH)/2; 
			
			for(int y=0; y<3; y++){
				for(int x=0 ; x<3 ; x++){
					g.drawRegion(panelImage, imgW*x, imgH*y, imgW, imgH , 0, pnlW*x+xOff, pnlH*y+yOff , Graphics.TOP|Graphics.LEFT);
					if(selected == x+y*3 ){
						g.setColor(0xff0000);
						g.drawRoundRect(pnlW*x+xOff, pnlH*y+yOff,imgW,imgH,10,10);
						g.drawRoundRect(pnlW*x+xOff+1, pnlH*y+yOff+1,imgW-2,imgH-2,10,10);
						// Label
						g.setColor(0);
						g.setFont(font);
						g.drawString(labels[selected], this.getWidth()/2, this.getHeight()-lineHeight*2, Graphics.TOP|Graphics.HCENTER);
					}
					// Draw check dot
					if(x==0 && y==2 && host.isLocationStarted() ){
						g.setColor(0xff0000);
						g.fillRoundRect(pnlW*x+xOff+imgW-10,pnlH*y+yOff+imgH-10, 6, 6, 3, 3);
					}					
				}				
			}
		}
		if(overlay!=null) overlay.paint(g);		
	}

	public void handleActivate(int key) {
		if(!active && !gridKey){
			super.handleActivate(key);
		}
	}

	public void handleKeyPressed(int key) {
		// Recorded on every press so that handleActivate keeps the matching release from the map
		// when FIRE on the grid has just hidden it.
		gridKey=active;
		if(!active){
			super.handleKeyPressed(key);
		}else{
			if(overlay!=null){
				if(overlay.handleKey(key, getCanvas().getGameAction(key))){
					return;
				}
			}
			
			switch(getCanvas().getGameAction(key)) {
				case MapCanvas2.UP:
					selected-=3;
					break;
				case MapCanvas2.DOWN:
					selected+=3;
					break;
				case MapCanvas2.RIGHT:
					selected++;
					break;
				case MapCanvas2.LEFT:
					selected--;
					break;
				case MapCanvas2.FIRE:
					activateItem(selected);
			}
			// Wraps around the nine cells: for example, UP from 1 gives -2 and then 7, and RIGHT
			// from 8 gives 9 and then 0. LEFT and RIGHT also run across row ends, so RIGHT from 2
			// lands on 3.
			if(selected<0){
				selected+=9;
			}
			if(selected>=9){
				selected-=9;
			}
			repaint();
		}		
	}
	
	
	
	/**
	 * Items 2, 7 and 8 open other screens without hiding the grid, and an index outside 0 to 8
	 * does nothing.
	 */
	public void activateItem(int i){
		switch(i){
			case 0:
				this.showGrid(false);
				host.showMyMap();
				break;
			case 1:
				this.showGrid(false);
				host.showMyMashups();
				break;
			case 2:
				host.showCamera();
				break;
			case 3:
				host.showFind();
				this.showGrid(false);
				onZoomChanged(0);
				break;
			case 4:
				this.showGrid(false);
				onZoomChanged(0);
				break;
			case 5:
				host.showFriends();
				onZoomChanged(0);
				this.showGrid(false);
				break;
			case 6:
				host.toggleLocation();
				onZoomChanged(0);
				this.showGrid(false);
				repaint();
				break;
			case 7:
				host.showSettingsMenu();
				break;
			case 8:
				host.showStream();
				break;
		}
		
	}
	
	public void onPair(int x, int y){
		if(!active){
			super.onPair(x, y);
		}else{
			// Maps a tap to its panel as paint lays them out, e.g. x = 2/3 width gives column 2;
			// a tap on the label lines below the rows activates nothing.
			int pnlX = (x*3)/getWidth();
			int pnlY = y/((getHeight()-lineHeight*2)/3);
			activateItem(pnlX+pnlY*3);
		}
	}
	
	
}
