/*
 * A full-screen GameCanvas that hosts one Widget and draws a CommandMenu over it. Key and pointer
 * presses go to the menu first and reach the widget only when the menu does not consume them. The
 * pressedGame field keeps a key's release and repeats with the press that the widget received. A
 * MenuCommand goes into the menu, while any other command discards the menu, and from then on
 * commands and the listener go to the platform. The static instance is the canvas that showGame
 * reuses.
 */
package unnamed;

import com.flurry.agent.Agent;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**  Full-screen canvas that shows a widget with its command menu on top.
  */

public class MapCanvas2 extends GameCanvas
{
  
  /**
   * The widget that receives paint and input. setGame sizes it to the canvas, while setCurrentGame
   * replaces it without doing so.
   */
  public Widget game;
  
  /** the global command menu **/
  public CommandMenu menuBar;

  /** the widget that got the key's press on this canvas; only it gets the release and repeats **/
  private Widget pressedGame;

  /**
   * Shared canvas built with no widget. setGame ignores null, so game stays null until a widget is
   * given.
   */
  public static MapCanvas2 instance=new MapCanvas2(null);
  public MapCanvas2(Widget initialGame)
  {
    // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated.
    super(false);
    setFullScreenMode(true);
    menuBar=new CommandMenu(this);
    setGame(initialGame);
    
  }

    /**
     * A null argument is ignored and the current widget is kept. Otherwise the widget fills the
     * canvas at the canvas's current size and is linked back to this canvas.
     */
    public void setGame(Widget val) {
        if (val==null)
            return;
        game=val;
        game.x=0;
        game.y=0;
        game.width=getWidth();
        game.height=getHeight();
        game.canvas=this;
        repaint();
    }
    
  public void paint(Graphics g2)
  {
    game.paint(g2);
    if (menuBar!=null)
       menuBar.paint(g2);
  }
    /**
     * Leaves the widget's bounds and canvas link unchanged and does not repaint.
     */
    public void setCurrentGame(Widget game)
    {
    this.game=game;
    }

    public Widget getGame()
    {
       return this.game;
    }


  public void keyPressed(int key)
  {
      // Cleared before the menu gets the key, so a key the menu consumes leaves this null. The
      // release and repeats of that key are then dropped.
      pressedGame=null;
      if (menuBar!=null && menuBar.handleKey(key, getGameAction(key)))
          return;
      pressedGame=game;
      game.handleKeyPressed(key);
  }

  public void keyReleased(int key)
  {
      // Reads as (menu shown) || (pressedGame != game). The release is skipped while the menu is
      // visible, after a press the menu took, or when the widget changed since the press.
      // Otherwise it activates the widget.
      if (menuBar!=null && menuBar.visible || pressedGame!=game)
          return;
      game.handleActivate(key);

  }


  public void keyRepeated(int keycode)
  {
      if (menuBar!=null && menuBar.visible || pressedGame!=game)
          return;
      game.handleKeyRepeated(keycode);
  }

  /** A key held while this canvas comes up was pressed on another screen */
  protected void showNotify()
  {
      // Clearing this makes the later release of that key be ignored instead of activating the
      // widget.
      pressedGame=null;
  }


    public void pointerPressed(int x ,int y)
    {
        // Pointer presses do not update pressedGame. Drags go straight to the widget even while
        // the menu is shown.
        if (menuBar!=null && menuBar.handlePointerPressed(x, y))
            return;
        game.onPair(x, y);
    }

    public void pointerDragged(int x, int y)
    {
        game.handlePointerDragged(x,y);
    }

    /**
     * Starts a new empty menu. Items and the listener of the old menu are not carried over.
     */
    public void resetMenu() {
        menuBar=new CommandMenu(this);
    }

    public void addCommand(Command c)
    {
        if (c instanceof MenuCommand && menuBar!=null)
          menuBar.addItem((MenuCommand)c);
        else
        {
            // Once the menu is gone, paint draws only the widget and keys skip the menu. Later
            // MenuCommands also go to the platform.
            menuBar=null;
            super.addCommand(c);
        }
    }

    public void removeCommand(Command c)
    {
        if (c instanceof MenuCommand && menuBar!=null)
          menuBar.removeItem((MenuCommand)c);
        else
        {
            menuBar=null;
            super.removeCommand(c);
        }
             
    }

    /**
     * Goes to whichever side handles commands at the time of the call. A listener given to the
     * menu stops being used if a later non-menu command discards that menu.
     */
    public void setCommandListener(CommandListener l)
    {
        if (menuBar!=null)
          menuBar.setCommandListener(l);
        else
        {
            super.setCommandListener(l);
        }
    }

    /**
     * Acts on the shared instance, not on this canvas. It hides the menu after displaying the
     * canvas, and only resetMenu brings back an empty one.
     */
    public void showGame(Widget game)
    {
        instance.setGame(game);
        Utils.display.setCurrent(Agent.doScreenChanged(instance));
        instance.menuBar=null;
        repaint();
    }
}
