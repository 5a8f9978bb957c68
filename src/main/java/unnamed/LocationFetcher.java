package unnamed;

import com.flurry.agent.Agent;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * Starts a background thread on construction that registers with the device location provider and
 * relays fixes and state changes to a ScanListener.
 */
public class LocationFetcher implements Runnable {

    /**
     * Java ME location provider used to get location info from GPS
     */
    public LocationProvider provider;
    public Display display;
    public MapCanvas mapView;
    /** The last position'coordinates sent by the GPS'd provider */
    public Coordinates lastCoordinates = null;
    /** The last location enclosing the coordinates */
    public Location lastLocation = null;
    /** The listener that will receive position info */
    public ScanListener listener = null;
    /** Alert that receives the error message if fetching the location fails */
    public Alert alert;
    public boolean running = true;
    public int statusCode = -1;
    public String statusText = null;


    public LocationFetcher(Display display, MapCanvas mapView) {
        this.display = display;
        this.mapView = mapView;
        new Thread(this).start();
    }

    /** Setup a listener that will receive the positions
     * sent by the GPS
     */
    public void setListener(ScanListener l) {
        // A late listener is replayed the cached position and provider status right away.
        this.listener = l;
        
        // If the last GPS position has been sent already to the listener,
        // they are forwarded again
        if (lastCoordinates != null) { 
            notifyFound(lastCoordinates, lastLocation);
        }
        if (statusCode != -1) {
         // statusCode stays -1 until the provider reports a state at least once.
         listener.statusInfo(statusCode,statusText);
        }
    }

    /** Unregister the location provider and mark the fetcher as stopped
     */
    public void stop() {
        if (provider != null) { 
            // A null listener with -1 values unregisters the callback before the provider is
            // reset.
            provider.setLocationListener(null, -1, -1, -1);
            provider.reset();
        } 
        running = false;
    }

    /** Inform the <code>listener</code> if any that a location
     * has been received from the GPS. 
     */
    public void notifyFound(Coordinates c, Location l) {
        if (listener != null) { 
            // Assumes c and l are not null: onLocation passes valid locations only. JSR-179 gives
            // the speed in m/s, the listeners take km/h.
            listener.found(c.getLongitude(), c.getLatitude(),
                c.getAltitude(), l.getSpeed() * 3.6, l.getCourse(), 
                l.getTimestamp(), true);
        }
    }

    public boolean isRunning() { 
        return running;
    }

    /** Restart the location scanning process from the beginning */
    public void restart() { 
        // Restarts only after stop(). Running is set after the thread is started, so an immediate
        // second call could start two threads.
        if (!running){ 
            new Thread(this).start();
            running = true;
        }
    }
    
    public void onLocation(LocationProvider p, Location location) {
        if (location != null && location.isValid()) {
            lastCoordinates = location.getQualifiedCoordinates();
            lastLocation = location;
            // Informing the listener that gps location has arrived
            notifyFound(lastCoordinates, location);
        } 
    }

    public void onProviderState(LocationProvider p, int state) {
        if (listener != null) {
            // Unknown states keep this label but are still recorded and forwarded.
            String label = "unknow";
            switch (state) {
                case LocationProvider.AVAILABLE: 
                    label = "Available..."; 
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE: 
                    label = "Temporarily unavailable...";
                    break;
                case LocationProvider.OUT_OF_SERVICE: 
                    label = "Out of service..."; 
                    break;
            }

            // Status is cached only while a listener is set, so a state reported before
            // setListener is not replayed.
            statusCode = state;
            statusText = label;
            if (listener != null) { 
                listener.statusInfo(state, label);
            }
             
        } 
    }

    public void run() {
        try {
            try {
                Criteria criteria = new Criteria();
                // Speed and course are needed because found() reports both.
                criteria.setSpeedAndCourseRequired(true);
                // Sets up up the GPS 
                provider = LocationProvider.getInstance(criteria);
                if (Utils.debug) {
                    System.out.println("LocationProvider: " + provider);
                }
                
                // Sets up the callback for gps location updates
                LocationListener callbackHandler = 
                    new LocationListener() {

                        public void locationUpdated(LocationProvider p, 
                            Location location) {
                            
                            onLocation(p, location);
                        }

                        public void providerStateChanged(LocationProvider p, int state) {
                            onProviderState(p, state);
                        }
                };
                // -1 selects the provider defaults for interval, timeout and maximum age
                provider.setLocationListener(callbackHandler, -1, -1, -1);
                // The current state is pushed once by hand, because the listener is only told
                // about later changes.
                onProviderState(provider, provider.getState());
                // Blocks for up to 360 seconds for a first fix. This fix is stored only as
                // lastLocation and is not sent to the listener.
                lastLocation = provider.getLocation(360);
            } catch (Exception e) {
                e.printStackTrace();
                if (alert != null) { 
                    alert.setString("ERROR while fetching location"
                      +"...Reason:"+e.toString());
                }
            }
        } catch (Throwable t) {
            Agent.doLogException(t, 389);
        }
    }
}
