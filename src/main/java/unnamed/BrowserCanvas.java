/*
 * Implements a small markup browser on a MIDP display, keeping the current page and its history in
 * shared state. navigate resolves a URL against the current page's base and saves the old page in
 * history, keeping at most five. It then hands the URL to the validator, sends it as an SMS, or
 * starts an HTTP loader behind a waiting alert. inputStream pull-parses the returned content as
 * lenient XML into a Form or a ListScreen, recording in currentPage which URL each command,
 * hyperlink or list row leads to and which items are form fields. The two commandAction methods
 * read those maps back, covering Back, list selection, form submit and plain links. Every path
 * that ends without a new page, including error, pops the entry navigate pushed, so currentPage
 * and history stay paired.
 */
package unnamed;

import com.flurry.agent.Agent;
import com.flurry.agent.WrappedHttpConnection;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.game.GameCanvas;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class BrowserCanvas extends GameCanvas implements
        LocationListener2, CommandListener, ItemCommandListener {
    /**
     * Everything one loaded page needs so it can be shown again from history and answer its
     * commands: its screen, the URL behind each command or item, its form fields and its list
     * rows' URLs.
     */
    private class PageState {
        public Displayable screen;

        /**
         * Maps each Command or hyperlink Item on the screen to its URL string; the code never
         * stores a null value because Hashtable rejects null, which is why createCommand turns a
         * missing href into an empty string.
         */
        public Hashtable links = new Hashtable();

        // Form data:

        public String baseUrl; // For relative links..
        /**
         * Field name mapped to the Item holding its value: a TextField, a ChoiceGroup, or, for
         * hidden inputs, a StringItem that is never appended to the form; created by a form tag
         * and read on submit.
         */
        public Hashtable fields = null;
        /**
         * URL that a submit appends its query string to, taken from the form tag's action
         * attribute.
         */
        public String formAction = null;

        // List screen data

        public Vector options = null;

        public Hashtable extras = null;
        public boolean ready = false;

        /**
         * Script text from a script tag; its handler runs it only after the page is displayed at
         * the end of the document.
         */
        public String script = null;
        public ScriptCallHandler scriptHandler = null;
    }

    public Display display;
    /**
     * Earlier pages, most recent last; navigate pushes and trims to five, while Back, error and
     * links handled without loading pop the last one back into currentPage.
     */
    public Vector history = new Vector();
    public PageState currentPage = null;

    /**
     * The display's screen at construction; Back from the first page and an error before any page
     * return to it.
     */
    public Displayable originalScreen;
    public Displayable fallbackScreen;

    /**
     * Only replaces the current page's screen and shows nothing; navigate returns that screen to
     * its caller.
     */
    private void showAlert(String error) {
        currentPage.screen = new Alert(error);
    }

    /**
     * Optional hook: a URL it accepts is not loaded, and it is told through process when Back
     * leaves the first page.
     */
    public Validator listener = null;

    public void setListener(Validator v) {
        listener = v;
    }

    public static String normalizeUrl(String url) {
        // Maybe should skip "//" first? does it matter?
        int back;
        while ( (back = url.indexOf("/..")) != -1) {
            int last = url.substring(0, back).lastIndexOf('/');
            url = url.substring(0, last) + url.substring(back + 3);
        }
        System.out.println("After concatenation:" + url);
        return url;
    }

    public BrowserCanvas(Display display, String initialUrl) {
        // GameCanvas(true) suppresses key events for the game keys.
        super(true);
        this.display = display;
        // Taken before anything is shown, so Back from the first page can restore the caller's
        // screen.
        originalScreen = this.display.getCurrent();

        fallbackScreen = originalScreen;
        if (initialUrl != null) {
            Alert waitScreen = new Alert("Waiting", "Loading ....", null, AlertType.INFO);
            waitScreen.setTimeout(Alert.FOREVER);
            // With a URL the first page loads at once; with null the canvas starts with no page
            // and empty history.
            navigate(initialUrl);
        }
    }

    /**
     * Pushes the current page and makes a fresh PageState current before deciding what to do with
     * the URL. It returns the alert screen for a null URL and null otherwise, because a loaded
     * page's screen is set later when its content is parsed.
     */
    public Displayable navigate(String url) {
        System.out.println("Get screen of " + url);

        PageState newPage = new PageState();
        // Normal behaviour, add to the history the current page
        if (currentPage != null) {
            history.addElement(currentPage);
            // The new page inherits the base so a relative link resolves against the page it was
            // on.
            newPage.baseUrl = currentPage.baseUrl;

            // Only keep the last five pages in history:

            if (history.size() > 5) {
                // Drops the oldest page once more than five are kept.
                history.removeElementAt(0);
            }
        }

        // Forget and exit from the current page.
        currentPage = newPage;
        if (url == null) {
            showAlert("error, null URL");
            // The fresh page holding the alert stays current, with the previous page already in
            // history.
            return currentPage.screen;
        }

        // Check for relative URLs:
        if (url.indexOf(":") == -1) {
            url = normalizeUrl(currentPage.baseUrl + url);
        }

        System.out.println("listner:" + this.listener);

        HttpLoader loader;
        if (this.listener != null && listener.accepts(this, url)) {
            // Not url to load: the page of the link stays the current one
            currentPage = (PageState) history.lastElement();
            history.removeElementAt(history.size() - 1);
            return null;
        } else if (url.startsWith("sms:")) {
            System.out.println("send an SMS!");
            sendSmsUrl(url);
            // No page comes for an SMS: the page of the link stays the current one
            currentPage = (PageState) history.lastElement();
            history.removeElementAt(history.size() - 1);
            return null;
        } else {
            int slash = url.lastIndexOf('/');
            if (slash != -1) {
                currentPage.baseUrl = url.substring(0, slash + 1);
                System.out.println("Base:" + currentPage.baseUrl);
            }

            loader = new HttpLoader(url);
            loader.setListener(this);
            loader.start();
        }

        Alert waitScreen = new Alert("Waiting", "Loading next page, please wait....", null, AlertType.INFO);
        // The alert never times out; it stays until the parsed screen or an error alert replaces
        // it.
        waitScreen.setTimeout(Alert.FOREVER);
        display.setCurrent(Agent.doScreenChanged(waitScreen));
        return null;
    }

    public void commandAction(Command c, Item item) {
        try {
            // inputStream registers hyperlink items here under their Item, with this class as
            // their item command listener.
            String url = (String) currentPage.links.get(item);
            System.out.println("Item, command action:" + item + " " + url);
            this.navigate(url);
        } catch (Throwable th) {
            // Any failure is logged through Agent and not rethrown.
            Agent.doLogException(th, 2469L);
        }
    }

    public void commandAction(Command c, Displayable d) {
        try {
            // Looked up by the Command object itself; this gives null for List.SELECT_COMMAND and
            // for commands not created from markup.
            String url = (String) currentPage.links.get(c);

            System.out.println("command:" + url);

            // Back is checked first, so a back command is never followed as a link even when it
            // has an href.
            if (c.getCommandType() == Command.BACK) {
                System.out.println("back...Size:" + history.size());
                // Nothing to go back to: the listener is told, then the screen that opened the
                // browser is shown again.
                if (history.size() == 0) {
                    Displayable original = originalScreen;
                    if (original == null) {
                        original = fallbackScreen;
                    }

                    if (this.listener != null) {
                        listener.process(this);
                    }
                    display.setCurrent(Agent.doScreenChanged(original));
                } else {
                    // The already built screen of the last history entry is shown again without
                    // reloading.
                    currentPage = (PageState) history.lastElement();
                    display.setCurrent(Agent.doScreenChanged(currentPage.screen));
                    history.removeElementAt(history.size() - 1);
                    System.out.println("New size:" + history.size());
                }
            } else if (c == List.SELECT_COMMAND) {
                System.out.println("Select command");
                List list = (List) d;
                int index = list.getSelectedIndex();
                // Row indexes match options indexes because inputStream adds one options entry for
                // each row it appends to a ListScreen; rows without a link hold null, so selecting
                // them does nothing.
                url = (String) currentPage.options.elementAt(index);
                if (url != null) {
                    System.out.println("Action:" + url);
                    this.navigate(url);
                }
            } else if ("submit".equalsIgnoreCase(url)) {
                // Send form data

                StringBuffer res = new StringBuffer(currentPage.formAction);
                Enumeration e = currentPage.fields.keys();
                while (e.hasMoreElements()) {
                    String field = (String) e.nextElement();
                    Item item = (Item) currentPage.fields.get(field);
                    // The first field after a "?", unless the action has its own query
                    res.append((res.toString().indexOf('?') == -1 ? "?" : "&") + field + "=");
                    if (item instanceof ChoiceGroup) {
                        ChoiceGroup grp = (ChoiceGroup) item;
                        boolean selected[] = new boolean[grp.size()];
                        grp.getSelectedFlags(selected);
                        int count = 0;
                        for (int i = 0; i < selected.length; i++) {
                            if (selected[i]) {
                                // Each further choice ticked is sent as the field again
                                res.append((count++ > 0 ? "&" + field + "=" : "") + Utils.escapeUrl(grp.getString(i)));
                            }
                        }
                    } else if (item instanceof StringItem) {
                        // Hidden inputs land here: their value is sent even though it was never
                        // shown.
                        res.append(Utils.escapeUrl(((StringItem) item).getText()));
                    } else if (item instanceof TextField) {
                        res.append(Utils.escapeUrl(((TextField) item).getString()));
                    }
                    System.out.println("Item:" + item);
                }
                System.out.println("Res:" + res);
                // The finished URL goes through navigate, so it is resolved and pushed like any
                // link.
                this.navigate(res.toString());
            } else {
                // An empty URL, from a command without href, has no colon and so resolves to the
                // current base.
                this.navigate(url);
            }
        } catch (Throwable th) {
            // Failures are logged through Agent and not rethrown.
            Agent.doLogException(th, 470L);
        }
    }

    // =======================================================================

    // Implementation:

    private String readText(KXmlParser parser) {
        String res = null;

        try {
            // Steps from the start tag onto its text and keeps it, then steps once more so the
            // caller's next call starts after it. On a parse error the trace is printed and
            // whatever was read, possibly null, is returned.
            parser.next();
            res = parser.getText();
            parser.next();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (res);
    }

    public int readIntAttribute(KXmlParser parser, String attname, int def) {
        int res = def;
        String value;
        value = parser.getAttributeValue(null, attname);
        if (value != null) {
            // A value that is not a decimal integer throws NumberFormatException to the caller.
            res = Integer.parseInt(value);
        }
        return (res);
    }

    /**
     * Create a command of the given type on the current screen
     *
     * @param label command label
     * @param type  "cancel", "back", "select", otherwise ok
     * @param url   link the command leads to
     */
    private void createCommand(String label, String type, String url) {

        // Any other or missing type gives OK; the priority is always 1.
        int commandType = Command.OK;
        if ("cancel".equals(type)) {
            commandType = Command.CANCEL;
        } else if ("back".equals(type)) {
            commandType = Command.BACK;
        } else if ("select".equals(type)) {
            commandType = Command.ITEM;
        }

        Command cmd = new Command(label, commandType, 1);

        if (url == null) {
            // Hashtable cannot hold a null value, so an empty string stands for no link.
            url = "";
        }

        System.out.println("new command:" + url);

        currentPage.links.put(cmd, url);
        // On a List, a "select" command replaces the implicit select command, so choosing a row
        // fires this command instead of List.SELECT_COMMAND.
        if ((currentPage.screen instanceof List) && "select".equals(type)) {
            ((List) currentPage.screen).setSelectCommand(cmd);
        } else {
            currentPage.screen.addCommand(cmd);
        }
    }

    private void appendText(String txt, Displayable sc) {
        txt = txt.trim();
        // After trimming, text of one character or less is dropped, such as the newlines from br
        // alone; List screens get no text at all.
        if (txt.length() > 1 && (sc instanceof Form)) {
            ((Form) sc).append(new StringItem(null, txt));
        }
    }

    /**
     * Builds currentPage.screen tag by tag from the content and shows it at END_DOCUMENT. It is
     * synchronized and ends with notifyAll, so a thread waiting on this canvas's monitor is woken
     * when parsing ends, on success or failure.
     */
    public synchronized boolean inputStream(InputStream in,
                                            HttpConnection conn) {
        boolean error = false;
        boolean cont = true;

        // Flags of 0 or 1 for being inside a select, a div id="menu" and an li; they do not count
        // depth, so the first matching end tag clears them.
        int xmlEvent, inSelect = 0, inMenu = 0, inListItem = 0;

        ChoiceGroup currentSelect = null;
        // One shared command serves as every hyperlink's default; the item listener finds the URL
        // by the Item, so one Command is enough.
        Command defaultCtl = new Command("Action", Command.ITEM, 1);

        // currentText gathers text between tags until a block-level tag flushes it into the form;
        // itemText gathers an li's own text for a row.
        String currentOptionText, currentText = "", itemText = "";
        String imgSrc = null; // Next image for list item

        try {
            KXmlParser parser = new KXmlParser();

            // Try to avoid errors in the parser to handle "broken html":
            parser.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#relaxed",
                    true);

            parser.setInput(in, "UTF-8");

            currentPage.links = new Hashtable();

            while (cont) {
                xmlEvent = parser.next();
                switch (xmlEvent) {
                    case XmlPullParser.START_TAG: {
                        String nm = parser.getName();

                        // The page or html tag must come first, because every later tag writes to
                        // the screen it creates.
                        if (nm.equals("page") || nm.equals("html")) {
                            String type = parser.getAttributeValue(null, "type");
                            String baseUrl = parser.getAttributeValue(null, "base");
                            if (baseUrl != null) {
                                currentPage.baseUrl = baseUrl;
                            }
                            if ("list".equals(type)) {
                                // Rows come from li elements, with options holding each row's URL
                                // at the same index.
                                currentPage.screen = new ListScreen(parser.getAttributeValue(null, "title"), List.IMPLICIT);
                                currentPage.options = new Vector();
                            } else {
                                currentPage.screen = new Form(parser.getAttributeValue(null,
                                        "title"));
                            }
                            // Commands on this screen go to commandAction(Command, Displayable).
                            currentPage.screen.setCommandListener(this);
                        } else if (nm.equals("title")) {
                            xmlEvent = parser.next();
                            ((Form) currentPage.screen).setTitle(parser.getText());
                        } else if (nm.equals("form")) {
                            // Text before the form is flushed first; fields starts empty and
                            // collects the inputs and selects that follow.
                            currentPage.formAction = parser.getAttributeValue(null, "action");
                            appendText(currentText, currentPage.screen);
                            currentText = "";
                            currentPage.fields = new Hashtable();
                        } else if (nm.equals("div")) {
                            appendText(currentText, currentPage.screen);
                            currentText = "";
                            // Only div id="menu" turns links into screen commands; any closing div
                            // ends the menu.
                            if ("menu".equals(parser.getAttributeValue(null, "id"))) {
                                inMenu = 1;
                            }
                        } else if (nm.equals("li")) {
                            inListItem = 1;
                            // The li's img attribute is kept for the row it will produce, whether
                            // from its link or from its text.
                            imgSrc = parser.getAttributeValue(null, "img");
                        } else if (nm.equals("gauge")) {
                            // Without attributes a gauge runs from 0 to 100 starting at 0, and it
                            // is interactive only for "true" in any case.
                            int max = readIntAttribute(parser, "max", 100);
                            int value = readIntAttribute(parser, "value", 0);
                            boolean interactive = false;
                            String inter = parser.getAttributeValue(null, "interactive");
                            if ("true".equalsIgnoreCase(inter)) {
                                interactive = true;
                            }
                            ((Form) currentPage.screen).append(new Gauge(parser.getAttributeValue(null, "name"), interactive, max, value));
                        } else if (nm.equals("hr")) {
                            // Pending text is flushed first so the spacer sits between it and what
                            // follows.
                            appendText(currentText, currentPage.screen);
                            currentText = "";
                            ((Form) currentPage.screen).append(new Spacer(500, 10));
                        } else if (nm.equals("option")) {
                            if (inSelect != 0) {
                                // Options count only inside a select; readText consumes the
                                // option's text.
                                currentOptionText = readText(parser);
                                currentSelect.append(currentOptionText, null);
                            }
                        } else if (nm.equals("a")) {
                            String url, type, label;

                            Item item;

                            appendText(currentText, currentPage.screen);
                            currentText = "";

                            // The href is entity-decoded, and the label is read as the text that
                            // follows the tag.
                            url = Utils.decodeEntities(parser.getAttributeValue(null, "href"));
                            type = parser.getAttributeValue(null, "type");
                            label = readText(parser);

                            // A link becomes a hyperlink on a Form outside the menu, a list row
                            // inside an li on a list page, or otherwise a screen command.
                            if (inMenu == 0 && (currentPage.screen instanceof Form)) {
                                item = new StringItem("", label, Item.HYPERLINK);
                                ((Form) currentPage.screen).append(item);
                                if (url != null) {
                                    currentPage.links.put(item, url);
                                }

                                // Selecting the hyperlink fires defaultCtl on this item, and
                                // commandAction(Command, Item) then looks up the URL stored for
                                // it.
                                item.setDefaultCommand(defaultCtl);
                                item.setItemCommandListener(this);
                            } else if (inListItem != 0 && inMenu == 0) {
                                if (url == null) {
                                    url = "";
                                }
                                currentPage.options.addElement(url);
                                if (currentPage.screen instanceof ListScreen) {
                                    ((ListScreen) currentPage.screen).appendItem(label, imgSrc);
                                    // The image is used for one row only.
                                    imgSrc = null;
                                }
                            } else {
                                createCommand(label, type, url);
                            }
                            if (inListItem != 0) {
                                itemText = null; // a link's row: the item's text is not a row of its own
                            }
                        } else if (nm.equals("select")) {
                            String name = parser.getAttributeValue(null, "name");
                            // A popup choice: each following option adds one entry, and the group
                            // is stored under its name as a form field.
                            currentSelect = new ChoiceGroup(name, ChoiceGroup.POPUP);
                            ((Form) currentPage.screen).append(currentSelect);
                            currentPage.fields.put(name, currentSelect);
                            inSelect = 1;
                        } else if (nm.equals("text")) {
                            String url = parser.getAttributeValue(null, "href");
                            StringItem it = new StringItem(null, readText(parser));
                            ((Form) currentPage.screen).append(it);
                        } else if (nm.equals("br")) {
                            // The line break stays in the pending text, and appendText drops
                            // pending text made only of newlines.
                            currentText += "\n";
                        } else if (nm.equals("ticker")) {
                            // The element's text becomes the Form's scrolling ticker.
                            String txt = readText(parser);
                            ((Form) currentPage.screen).setTicker(new Ticker(txt));
                        } else if (nm.equals("img")) {
                            String label = parser.getAttributeValue(null, "label");
                            String src = parser.getAttributeValue(null, "src");
                            appendText(currentText, currentPage.screen);
                            currentText = "";
                            ((Form) currentPage.screen).append(new RemoteImageItem(label, src, currentPage.baseUrl));
                        } else if (nm.equals("input")) {
                            appendText(currentText, currentPage.screen);
                            currentText = "";

                            String type = parser.getAttributeValue(null, "type");
                            String name = parser.getAttributeValue(null, "name");
                            String value = parser.getAttributeValue(null, "value");

                            // A missing type counts as text; the field holds up to 256 characters
                            // of any kind.
                            if (type == null || type.equalsIgnoreCase("text")) {
                                TextField f;

                                f = new TextField(
                                        parser.getAttributeValue(null, "label"),
                                        value,
                                        256, TextField.ANY);
                                ((Form) currentPage.screen).append(f);
                                currentPage.fields.put(name, f);
                            } else if (type.equalsIgnoreCase("hidden")) {
                                StringItem it;
                                it = new StringItem(null, value);
                                // Stored as a field but not appended, so its value is submitted
                                // without being displayed.
                                currentPage.fields.put(name, it);
                            } else {
                                if (type.equalsIgnoreCase("radio")
                                        || type.equalsIgnoreCase("checkbox")) {
                                    ChoiceGroup grp;
                                    Image image;
                                    String choiceText;

                                    // The choice image comes from the ima attribute through
                                    // ImageCache.
                                    image = ImageCache.load(parser.getAttributeValue(null, "ima"));
                                    // The text after the input becomes the choice label, and the
                                    // second step moves past it.
                                    xmlEvent = parser.next();
                                    choiceText = parser.getText();
                                    xmlEvent = parser.next();

                                    // Inputs sharing a name share one group, and the first input
                                    // of that name decides whether the group is exclusive (radio)
                                    // or multiple (checkbox).
                                    grp = (ChoiceGroup) currentPage.fields.get(name);

                                    if (grp == null) {
                                        int gtype = ChoiceGroup.EXCLUSIVE;
                                        if (type.equals("checkbox")) {
                                            gtype = ChoiceGroup.MULTIPLE;
                                        }
                                        grp = new ChoiceGroup(name, gtype);
                                        currentPage.fields.put(name, grp);
                                        ((Form) currentPage.screen).append(grp);
                                    }
                                    grp.append(choiceText, image);
                                }
                            }
                        } else if (nm.equals("command")) {
                            String label, url, type;
                            appendText(currentText, currentPage.screen);
                            currentText = "";

                            type = parser.getAttributeValue(null, "type");
                            url = parser.getAttributeValue(null, "href");
                            label = parser.getAttributeValue(null, "label");

                            // A command tag gives a screen command from its label, type and href
                            // attributes.
                            createCommand(label, type, url);
                        } else if (nm.equals("script")) {
                            // The script is read and handed to a new handler here, but runs only
                            // once the page is shown.
                            currentPage.script = this.readText(parser);
                            currentPage.scriptHandler = new ScriptCallHandler();
                            currentPage.scriptHandler.addScript(currentPage.script);
                        }
                    }
                    break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("select")) {
                            inSelect = 0;
                        } else if (parser.getName().equals("li")) {
                            inListItem = 0;
                            // An li with its own text and no link becomes a row with no URL; after
                            // a link itemText is null, so the row is not added twice.
                            if (itemText != null && !itemText.equals("")) {
                                ((ListScreen) currentPage.screen).appendItem(itemText, imgSrc);
                                currentPage.options.addElement(null); // no link: selecting the row does nothing
                            }
                            // Reset for the next li.
                            itemText = "";
                        } else if (parser.getName().equals("div")) {
                            inMenu = 0;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Text joins the row only inside an li, outside the menu and before any
                        // link in it; it always joins the pending page text as well.
                        if (inListItem != 0 && inMenu == 0 && itemText != null) {
                            itemText += parser.getText();
                        }
                        currentText += parser.getText();
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        cont = false;
                        // The last pending text is flushed and the screen shown before the script
                        // runs, so the script sees the finished page.
                        appendText(currentText, currentPage.screen);
                        display.setCurrent(Agent.doScreenChanged(currentPage.screen));
                        if (currentPage.scriptHandler != null) currentPage.scriptHandler.execute();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cont) {
                error(-1); // the page never came up (a script's error comes after it)
            }
        }
        this.notifyAll();

        return error;
    }

    // ==========================================================================
    // LINE LISTENER

    public void loaded(HttpLoader loader) {
    }

    /**
     * Accepts every line and does nothing with it.
     */
    public boolean lineRead(HttpLoader loader, String line) {
        return (true);
    }

    public void error(int reason) {
        // The page of the link comes back under the error, as the current one; before the first
        // page, the screen the browser was opened from
        Displayable back = originalScreen != null ? originalScreen : fallbackScreen;
        if (history.size() > 0) {
            currentPage = (PageState) history.lastElement();
            history.removeElementAt(history.size() - 1);
            back = currentPage.screen;
        }
        // The alert is shown first, then the display moves to back.
        display.setCurrent(new Alert("ERROR while loading file"), back);
    }

    // TODO: This func doesn't belong here
    private void sendSmsUrl(String url) {
        // Everything between "&num=" and "&text=" is the number and everything after "&text=" is
        // the message, so "sms:?&num=123&text=hi" gives "123" and "hi".
        int pos = url.indexOf("&num=");
        int pos2 = url.indexOf("&text=");
        String num = url.substring(pos + 5, pos2);
        String text = url.substring(pos2 + 6);

        System.out.println("sending an sms, to:" + num + " text:" + text);
        sendSms(num, text);
    }

    private void sendSms(String number, String msg) {
        try {
            MessageConnection conn = (MessageConnection) WrappedHttpConnection.open("sms://" + number);
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(msg);

            conn.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
