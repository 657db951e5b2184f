/*
 * Base for control devices that publishes name, type, availability, connection and primary state
 * as property-change events to registered listeners. Subclasses supply connectCore, disconnectCore
 * and internalHouseUpdate, while the final connect and disconnect keep the connected flag in step
 * with them. The house ids last applied are cached so checkHouseId can compare them with the house
 * held by the DBAccess service.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.DBAccess;
import com.dradelio.raapi.RProgressHandle;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openide.util.Lookup;

public abstract class ControlDeviceImpl  implements ControlDevice {
    
    /**
     * Read by the firmware uploader's wrapper as its progress handle; null means no reporting.
     */
    protected transient RProgressHandle progress = null;
    /**
     * Atomic so getAndSet in setConnected yields the previous value for the event.
     */
    protected AtomicBoolean connected = new AtomicBoolean(false);
    
    private boolean available;
    
    private String deviceName;
    private String deviceType;
    protected final transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public void setDeviceName(String deviceName) {
        String oldDeviceName = this.deviceName;
        this.deviceName = deviceName;
        // PropertyChangeSupport skips the event when old and new values are equal and non-null.
        propertyChangeSupport.firePropertyChange("PROP_DEVICENAME", oldDeviceName, deviceName);
    }

    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public void setDeviceType(String deviceType) {
        String oldDeviceType = this.deviceType;
        this.deviceType = deviceType;
        propertyChangeSupport.firePropertyChange("PROP_DEVICETYPE", oldDeviceType, deviceType);
    }
    public void setProgressMonitor(RProgressHandle progress) {
        this.progress = progress;
    }
    
         public RProgressHandle getProgressMonitor() {
        return progress;
    }

    @Override
    public boolean isAvailable() {
      return available;  
    }
    
    
    @Override
    public void setAvailable(boolean available) {
        boolean oldAvailable = this.available;
        this.available = available;
        propertyChangeSupport.firePropertyChange("PROP_AVAILABLE", oldAvailable, available);
    }
    
       public void primarySet() {
      
        // The old and new values always differ, so every call notifies listeners.
        propertyChangeSupport.firePropertyChange("PROP_PRIMARY", false, true);
    } 
    

    
        @Override
        public final boolean connect() {
            // Skips connectCore when already connected, so repeated calls don't reconnect.
            if (isConnected()) return true;
           boolean connectCore = this.connectCore();
           // The flag follows connectCore's result, so a failed attempt leaves the device marked
           // disconnected.
           setConnected(connectCore);
           return connectCore;
        }
    
    protected abstract boolean connectCore();
    
    protected abstract boolean disconnectCore();

    @Override
    public final boolean disconnect() {
     // disconnectCore runs even when not connected, and the flag is cleared whatever it returns.
     boolean disconnectCore = this.disconnectCore();
     setConnected(false);
     return disconnectCore;
    }
    
    
    @Override
    public String toString() {
        return getDeviceName();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
       
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public boolean isConnected() {
        return connected.get();
    }

    public void setConnected(boolean connected) {
         boolean oldConnected = this.connected.getAndSet(connected);
         propertyChangeSupport.firePropertyChange("PROP_CONNECTED", oldConnected, connected);
    }
     
    /** Applies the house and extended house ids to the device */
    protected abstract void internalHouseUpdate(Integer house, Integer extendedHouse) throws IOException;

    /**
     * The ids last pushed successfully; null means none are known to be applied.
     */
    protected Integer currentHouse = null, currentExtendedHouse = null;

    public void setHouseID(Integer house, Integer extendedHouse) {
        // A null house clears the cache without touching the device, whatever extendedHouse is.
        if (house==null) {
         currentHouse= null; currentExtendedHouse = null;
         return;
        }
        try {
            internalHouseUpdate(house, extendedHouse);
            currentHouse= house;
            currentExtendedHouse = extendedHouse;
        } catch (IOException ex) {
           // On failure the cache is cleared, so the next checkHouseId sees a mismatch and pushes
           // again.
           currentHouse= null; currentExtendedHouse = null;
        }
    }


    public void checkHouseId() {
            // Nothing happens when no DBAccess service is registered or it holds no house.
            DBAccess dba = Lookup.getDefault().lookup(DBAccess.class);
        if (dba != null) {
            if (dba.getHouse() == null) {
                return;
            }
            
            // Any null cached id, or either id differing from the stored house, pushes the stored
            // ids.
            if ((currentHouse==null) || (currentExtendedHouse==null) || !(currentHouse.equals(dba.getHouse().getHouseId())) ||  !(currentExtendedHouse.equals(dba.getHouse().getExtendedHouseId()))) {
                setHouseID(dba.getHouse().getHouseId(), dba.getHouse().getExtendedHouseId());
            } else {
                setHouseID(null,null);
            }
        }
    }
     
    
    
}
