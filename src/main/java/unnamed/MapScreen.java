/*
 * A list screen of map entries, which MapListLoader fetches from a URL and ListPanel draws using
 * this class as the row renderer. A selection, from the list or from the OK command, goes to
 * openPlace. Depending on the item's kind, openPlace toggles an overlay tile source, opens a
 * browser page, switches the list to a sub-list, or loads a GpsTrack and shows the map. As each
 * track's observer, the screen zooms the map to fit when a track finishes loading with
 * refreshOnStop 0.
 */
package unnamed;

import com.zalvenex.ZalveNexMain;
import com.flurry.agent.Agent;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Display a list of maps (from the server or local)
 *
 */
public class MapScreen extends SettingsCanvas implements  ListRenderer,
        ModelListener,
        ResponseCallback,
        CommandListener
{
    /**
     * The loader's url is assigned before reload is called. Only close and refresh go on this
     * screen's menu, while viewCommand is attached to the description form in openPlace.
     */
    public MapScreen(ZalveNexMain app,String url, boolean satellite)
    {
        this.mapList=new MapListLoader(app.getMap());
        this.satellite = satellite;

        listPanel=new ListPanel(mapList,this);
        addChild(listPanel);
        listPanel.addListener(this); // get notified for the user selecting a map!
        this.app=app;
        mapList.url=url;
        mapId=app.getId();
        mapList.reload();
        viewCommand=new MenuCommand(LanguageLabels.getLabel(61),MenuCommand.ITEM,1);
        refreshCommand=new MenuCommand(LanguageLabels.getLabel(62),MenuCommand.SCREEN,1);
        closeCommand=new MenuCommand(LanguageLabels.getLabel(1),MenuCommand.EXIT,1);
        selectCommand=new MenuCommand(LanguageLabels.getLabel(0),MenuCommand.OK,1);
        addItem(closeCommand);
        addItem(refreshCommand);
        setCommandListener(this);
    }

    /**
     * Returns the current list's URL, which changes once a sub-list replaces mapList.
     */
    public String getMapName()
    {
        return mapList.url;
    }

    public ZalveNexMain app;
    public MapListLoader mapList;
    public int mapId;
    /**
     * The item most recently passed through openPlace.
     */
    public MapItem selected;
    public MenuCommand closeCommand;
    public MenuCommand viewCommand;
    public MenuCommand refreshCommand;
    public MenuCommand selectCommand;
    public boolean[] flags;

    public ListPanel listPanel;
    public MapItem pendingPlace=null;
    public MapItem currentPlace=null;

    /**
     * Returns the focused row: the model's getSelectedIndex is its selection.
     */
    public int getCursorIndex()
    {
        return listPanel.getModel().getSelectedIndex();
    }
    public void commandAction(Command c,  Displayable s)
    {
        try {
        // The view command is of type ITEM, so it comes here and opens the cursor item with
        // viewInfo true. Refresh reloads the current list, and both actions stay on this screen.
        if (c.getCommandType()!=MenuCommand.EXIT && c.getCommandType()!=MenuCommand.OK)
        {
            if (c==refreshCommand)
                mapList.reload();
            else
                openPlace(getCursorIndex(),true);
            return;
        }
        // OK and EXIT do not return here. Both fall through to show the map widget on the shared
        // canvas and then call exit().
        if (c.getCommandType()==MenuCommand.OK)
            openPlace(getCursorIndex(),false);
        if (c.getCommandType()==MenuCommand.EXIT)
            app.showPanel();
        // back to the map canvas
        MapCanvas2.instance.showGame(app.getMap());
        exit();
        
        }
        catch (Throwable e) {
            // Catching Throwable keeps a failed command from escaping the command callback, and
            // the failure is logged with the tag 427.
            Agent.doLogException(e, 427l);
        }
    }


    public boolean satellite=false;
    /**
     * Positions from 0 up to but not including mapList.getCount() open an item; the position
     * equal to it is the "More" row, and anything else is ignored.
     */
    public void openPlace(int pos,boolean viewInfo)
    {
        if (pos>=0 && pos< mapList.getCount())
        {
            // Every list item must be a MapItem.
            selected=(MapItem)mapList.getItem(pos);
            // An open from the list with a description shows it in a form; pressing view calls back
            // through commandAction with viewInfo true, which skips the form.
            if (selected.description!=null && !viewInfo)
            {
                // show the place !
                Form f=new Form(selected.name);
                // The generated text is written back onto the item, so later opens show it as
                // well.
                if (selected.description.equals(""))
                    selected.description="No description for this map!\n"+selected.placeCount+" Places in the map...";
                f.append(Utils.stripTags(selected.description));
                f.addCommand(viewCommand);
                f.addCommand(closeCommand);
                f.setCommandListener(this);
                app.display.setCurrent(Agent.doScreenChanged(f));
                return;
            }

            // view it
            if (selected.urlPending)
            {
                // The first open swaps url for urlService, and clearing the flag keeps that URL
                // for later opens.
                selected.urlPending=false;
                selected.url=selected.urlService;
            }
            // Kinds -5 and -1 differ only in the enabled flag, which is true for -1. Opening the
            // item whose name matches the current overlay removes that overlay.
            if (selected.kind==-5 || selected.kind==-1) // toggle an overlay tile layer
            {
                MapCanvas map=app.getMap();
                TextProvider tiles=map.getOverlaySource();
                if (tiles!=null && tiles.getText()==selected.name)
                    map.setOverlaySource(null);
                else
                {
                    TemplateTileSource tiles2=new TemplateTileSource();
                    tiles2.urlTemplate=selected.url;
                    tiles2.name=selected.name;
                    tiles2.enabled=selected.kind==-1;
                    map.setOverlaySource(tiles2);
                    app.getMap().onZoomChanged(0); // refresh
                    app.showMap();
                }
                return;
            }
            if (selected.kind==-2)// just display a web address !
            {
                app.showMap();
                new BrowserCanvas(app.display,selected.url)
                        .setListener(
                                new Validator() {

                                    public boolean accepts(BrowserCanvas page, String link) {
                                        if (link.startsWith("map://"))
                                        {
                                            // load a map !
                                            Hashtable params=Utils.parseQuery(link);
                                            Place place=new Place(
                                                    Float.parseFloat((String)params.get("lon")),
                                                    Float.parseFloat((String)params.get("lat")));
                                            app.getMap().gotoLonLatZoom(place.lon,place.lat,10);
                                            String comment=(String)params.get("info");
                                            if (comment!=null)
                                            {
                                                place.description=comment;
                                                app.getMap().extraPoints.addElement(place);
                                            }
                                            app.showMap();
                                            page.setListener(null);
                                            return true;
                                        }

                                        return false;
                                    }

                                    public void process(BrowserCanvas page) {
                                        app.showMap();
                                        page.setListener(null);
                                    }
                                }

                        );
                return;
            }
            else if (selected.kind==-6) // load the sub-map list
            {
                // The sub-list shares the loader's context and replaces mapList, so refresh and
                // later opens work on the sub-list. The cursor is reset to the first row.
                MapListLoader subList=new MapListLoader(mapList.context);
                subList.url=selected.url;
                selected.subMap=subList;
                mapList=subList;
                listPanel.setModel(subList);
                listPanel.curSel=0;
                subList.reload();
                return;
            }
            else if (selected.kind==-3) // load the map's XML description from the server
            {
                String url="http://mob.mapservice.example/"+"map/showXml/"+selected.serverId;
                MapMarker marker=new MapMarker();
                try {
                    marker.setIcon(Image.createImage("/pin_red.png"), -6, 6);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The style is global and is set before createFromUrl. This branch does not call
                // showMap itself, since onItemLoaded shows the map only when refreshOnStop is 0.
                GpsTrack.defaultStyle=marker;
                GpsTrack track=GpsTrack.createFromUrl(app.display,url, LanguageLabels.getLabel(63), app.getMap());
                track.dirty=true;
                track.setObserver(this);
                track.name=selected.name;
                app.getMap().setTrack(track,false);
            }
            else
            {
                // The track is cached on the item, so reopening it reuses the loaded track instead
                // of fetching it again.
                if (selected.gpsTrack==null)
                {
                    if (selected.url!=null)
                    {
                        String url=selected.url;
                        if (selected.url.endsWith("kmz"))
                        {
                            // Links ending in "kmz" are fetched through a proxy, with the original
                            // URL escaped into the query.
                            url="http://mapservice.example/tools/kmlProxy.php?url="+Utils.escapeUrl(selected.url);
                        }
                        selected.gpsTrack=GpsTrack.createFromUrl(app.display,url, null, app.getMap());
                    }
                    else{
                        // An item with no URL gets an empty track with an empty name.
                        selected.gpsTrack=GpsTrack.createNamed(app.display, "");
                    }
                    GpsTrack track=selected.gpsTrack;
                    track.dirty=true;
                    // Kind 0 leaves refreshOnStop unchanged; any other kind is stored there, and
                    // onItemLoaded only zooms to fit when it is 0.
                    if (selected.kind!=0)
                        track.refreshOnStop=selected.kind;
                    track.name=selected.name;
                    if (selected.iconStyle!=null)
                        track.style=selected.iconStyle;
                    track.setObserver(this);
                }

                app.getMap().setTrack(selected.gpsTrack,false);
                app.showMap();
                app.getMap().onZoomChanged(0); // refresh
                selected.touch();
            }
        }
        else if (pos==mapList.getCount())
             Utils.showAlert("More", "Not yet ready", AlertType.INFO, Alert.FOREVER);
        }

    /**
     * Runs as the observer set in openPlace. A non-zero kind stored in refreshOnStop skips the
     * zoom.
     */
    public void onItemLoaded(GpsTrack source)
    {
        // make sure the map Fits all tracks
        if (source.refreshOnStop==0)
        {
            app.getMap().zoomToFit();
            app.showMap();
        }
    }

    public void onItemRemoved(GpsTrack source)
    {

    }

    public void onItemAdded(GpsTrack source)
    {

    }

    public void onItemChanged(GpsTrack source)
    {

    }

    /**
     * Rows are 40 pixels tall, matching getItemHeight. The focused row is filled grey across the
     * full width, and the icon sits at the left with the name drawn in black 40 pixels in.
     */
    public void paintItem(Graphics g,ItemList list,Object item,int pos,boolean focused,int rowY)
    {

        MapItem mapItem=(MapItem)item;
        if (focused)
        {
            g.setColor(0x909090);
            g.fillRect(0,rowY,getWidth(),40);

        }
        if (mapItem.icon!=null)
            g.drawImage(mapItem.icon,0,rowY,g.TOP|g.LEFT);
        g.setColor(0);
        g.drawString(
                mapItem.name, 40,  rowY+2, g.TOP|g.LEFT
        );
    }
        

 
    public void onResponse(ListEvent e)
    {
        // Uses the panel's own selection, not getCursorIndex, which reads the model.
        openPlace(listPanel.getSelection(),false);
    }

    public int getItemHeight(ItemList l,Object item,int pos)
    {
        // Must match the 40-pixel row drawn by paintItem.
        return 40;
    }


}
