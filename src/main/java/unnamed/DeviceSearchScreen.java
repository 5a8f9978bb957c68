/*
 * Lets the user pick a nearby Bluetooth device and find a service connection URL on it, or reports
 * a URL it was given straight away. With no URL, the constructor shows the list and starts a
 * background thread that runs a device inquiry. Each discovered device is stored in the devices
 * vector and shown as a list row at the same index. Selecting a row after the inquiry ends stores
 * that device and notifies the waiting thread, which then searches it for services and puts each
 * record's connection URL into serviceUrl. Results reach the owner through ActionCallback events,
 * and an event fired before a callback exists is held in pendingEvent.
 */
package unnamed;

import com.flurry.agent.Agent;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class DeviceSearchScreen extends List implements Runnable, DiscoveryListener, CommandListener {
    // 0 idle, 1 discovering devices, 2 device inquiry done, 3 searching services
    public int state = 0;
    public RemoteDevice selectedDevice = null;

    private Command selectCommand = new Command(LanguageLabels.getLabel(114), Command.ITEM, 1);

    public DiscoveryAgent discoveryAgent;
    public Vector devices = new Vector();
    public String serviceUrl = null;
    public Display display;
    public Alert alert;
    public ActionCallback callback;
    /**
     * The value -99 means no pending event: fireEvent stores an event here while no callback is
     * set, and setCallback replays it.
     */
    public int pendingEvent = -99;
    /**
     * servicesDiscovered compares this with 4353 to decide whether connection URLs ask for
     * authentication; the constructor replaces it with its argument.
     */
    private long uuidFilter = 4353L;
    private UUID[] searchUuids = {new UUID(4353L)};

    /**
     * With a non-null url no discovery runs: complete fires event 0 at once, and because no
     * callback can be set yet, that event waits in pendingEvent.
     */
    public DeviceSearchScreen(Display disp, String url, int uuid) {
        super("Current", Choice.IMPLICIT);
        display = disp;
        uuidFilter = uuid;
        searchUuids[0] = new UUID(uuid);
        addCommand(new Command(LanguageLabels.getLabel(1), Command.EXIT, 1));
        addCommand(selectCommand);
        setCommandListener(this);
        serviceUrl = url;
        state = 0;
        if (serviceUrl != null) {
            Utils.log("Doing discovery\n");
            complete();
        } else {
            display.setCurrent(Agent.doScreenChanged(this));
            startDiscovery();
        }
    }

    /**
     * Delivers an event fired earlier, such as the event 0 from a constructor given a URL.
     */
    public void setCallback(ActionCallback cb) {
        callback = cb;
        if (pendingEvent != -99) {
            fireEvent(pendingEvent);
        }
    }

    /**
     * Clears old rows and devices together so list indices keep matching vector indices; while
     * state is 1, a selection only shows an info alert.
     */
    public void startDiscovery() {
        deleteAll();
        devices.removeAllElements();
        setTitle("Discovering...");
        state = 1;
        new Thread(this).start();
    }

    /**
     * The alert's OK command restarts discovery and its cancel command fires -1, both through the
     * alert branch of commandAction.
     */
    public void showError(Exception e) {
        alert = new Alert(LanguageLabels.getLabel(4), LanguageLabels.getLabel(116) + e.toString(), null, AlertType.ERROR);
        display.setCurrent(Agent.doScreenChanged(alert));
        alert.addCommand(new Command(LanguageLabels.getLabel(127), Command.OK, 1));
        alert.addCommand(new Command(LanguageLabels.getLabel(1), Command.CANCEL, 1));
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
    }

    public void run() {
        try {
             try {
                 Utils.log("get local dev\n");
                LocalDevice local = LocalDevice.getLocalDevice();
                 Utils.log("local dev ok\n");

                 discoveryAgent = local.getDiscoveryAgent();
                  Utils.log("get da\n");
                 discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
                 System.out.println("start inquiry ok");
                 // wait until the user has picked a device
                 synchronized (this) {
                     try {
                         wait();
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                 }
                 // No switch case in commandAction matches 3, so selections are ignored while the
                 // service search runs.
                 state = 3;
                 // Uses selectedDevice set just before notify; the UUID list holds only the single
                 // value passed to the constructor.
                 // searchServices returns at once; serviceSearchCompleted sets state 0 again.
                 discoveryAgent.searchServices(null, searchUuids, selectedDevice, this);
            } catch (BluetoothStateException e) {
                 Alert error = new Alert(LanguageLabels.getLabel(4), LanguageLabels.getLabel(116) + e, null, AlertType.ERROR);
                 display.setCurrent(Agent.doScreenChanged(error));
                 e.printStackTrace();
                 // Back in state 0, a later selection just fires event 0 through complete.
                 state = 0;
             }
        } catch (Throwable e) {
            // Catches anything else, runtime errors included, and logs it with a fixed tag so the
            // thread ends quietly.
            Agent.doLogException(e, 1397L);
        }
     }

    /**
     * Case 2 of commandAction maps a selected row index straight to this vector, so rows and
     * elements must be added in the same order. The row shows the name and the major device class;
     * if the cached lookup (false) throws, the name is asked from the device (true). An
     * IOException, including one from the first log call, puts the Bluetooth address in the row
     * instead.
     */
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        Utils.log("new device \n");
        devices.addElement(btDevice);
        try {
            Utils.log(btDevice.getFriendlyName(true)+"\n");
            try {
                append(btDevice.getFriendlyName(false) + " " +cod.getMajorDeviceClass(), null);
            } catch (Exception e) {
                append(btDevice.getFriendlyName(true) + " " +cod.getMajorDeviceClass(), null);
            }
            System.out.println("Friendly name:" + btDevice.getFriendlyName(true));
        } catch (IOException e) {
            append(btDevice.getBluetoothAddress(), null);
            Utils.log(btDevice.getBluetoothAddress()+"\n");
            e.printStackTrace();
        }
    }

    public void servicesDiscovered(int transID, ServiceRecord[] serv) {
        Utils.log("service discovered\n");
        for (int i = 0; i < serv.length; i++) {
            try {
                ServiceRecord sr = serv[i];
                System.out.println("le service:" + sr.getConnectionURL(0, false));
                boolean authenticate = false;
                // The default filter 4353 gets URLs without authentication; any other UUID asks
                // for authentication.
                if (uuidFilter != 4353L) {
                    authenticate = true;
                }
                 append("Service:" + sr.getConnectionURL(0, authenticate), null);
                    // Each record overwrites serviceUrl, so after the search the last record that
                    // could be read wins.
                    serviceUrl = sr.getConnectionURL(0, authenticate);
                    Utils.log(sr.getConnectionURL(0, authenticate));
            } catch (Exception e) {
                // A failing record is logged and skipped, and the loop goes on with the next one.
                Utils.debugLog("Exception in services disco " + i+ " " + e);
            }
        }
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        System.out.println("Service search completed...");
        Utils.log("services search completed\n");
        setTitle("Services founds");
        // State 0 makes a later selection fire event 0 again through complete.
        state = 0;
        complete();
    }

    /**
     * Moving to state 2 lets selection pick a device. Rows are renamed by index only when the
     * cached-name lookup gives a non-empty name; otherwise the text from deviceDiscovered stays.
     */
    public void inquiryCompleted(int discType) {
        state = 2;
        Utils.log("discovery compmleted\n");
        if (devices.size() > 0) {
            setTitle(LanguageLabels.getLabel(118));
            for (int i = 0; i < devices.size(); i++) {
                RemoteDevice device = (RemoteDevice) devices.elementAt(i);
                try {
                    String name = device.getFriendlyName(false);
                    if (name.length() > 0) {
                        set(i, name, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            setTitle(LanguageLabels.getLabel(119));
        }
    }

    /**
     * After delivery pendingEvent goes back to -99 so setCallback won't replay it; with no
     * callback only the latest event is kept.
     */
    public void fireEvent(int event) {
        System.out.println("fire event:" + event + " fb:"+callback);
        if (callback != null) {
            callback.actionDone(this, event);
            pendingEvent = -99;
        } else {
            pendingEvent = event;
        }
    }

    public void complete() {
        fireEvent(0);
    }

    /**
     * Alert commands are routed by screen identity first, list selections by state, and any other
     * command fires -1 for EXIT and 0 otherwise.
     */
    public void commandAction(Command cmd, Displayable screen) {
       try {
            if (screen == alert) {
                if (cmd.getCommandType() == Command.OK) {
                    display.setCurrent(Agent.doScreenChanged(this));
                    startDiscovery();
                } else {
                    fireEvent(-1);
                }
            } else if (cmd == List.SELECT_COMMAND || cmd == selectCommand) {
                // Example: in state 2 with row 2 selected, element 2 of devices becomes
                // selectedDevice; in state 1 the info alert shows, then the list returns.
                switch (state) {
                   case 0: {
                       complete();
                       break;
                    }
                    case 1: {
                        Alert error = new Alert(LanguageLabels.getLabel(115), LanguageLabels.getLabel(120), null, AlertType.INFO);
                        display.setCurrent(error, Agent.doScreenChanged(this));
                        break;
                    }
                    case 2: {
                        int index = getSelectedIndex();
                        System.out.println("Select command:"+index);
                        if (index >= 0) {
                            // Clears the device rows so only the service rows appended by
                            // servicesDiscovered are shown.
                            deleteAll();
                            selectedDevice = (RemoteDevice) devices.elementAt(index);
                            // Stops any inquiry still running before the service search starts on
                            // the discovery thread.
                            discoveryAgent.cancelInquiry(this);
                            try {
                                setTitle(selectedDevice.getFriendlyName(false));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // wake the discovery thread to search the chosen device
                            synchronized(this) {
                                notify();
                            }
                        }
                    }
                    break;
                }
            } else {
               if (cmd.getCommandType() == Command.EXIT) {
                   fireEvent(-1);
               } else {
                   complete();
               }
            }
       } catch (Throwable e) {
           Agent.doLogException(e, 2458L);
       }
    }

}
