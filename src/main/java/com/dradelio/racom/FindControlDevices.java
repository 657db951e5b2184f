/*
 * Fills the given list with control devices by trying HID, UDP and FTDI discovery in turn; each
 * search's failure is caught and logged, so later searches still run.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDevice;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindControlDevices {
    private static final Logger LOG = LoggerFactory.getLogger(FindControlDevices.class);
    
    public static void find(List<ControlDevice> devices) {

        try {
            HidControlDevice.find(devices);
        } catch (Throwable ex) {
            LOG.error("Failed to load driver for HID devices", ex);
        }
        
        try {
            UDPDiscover.find(devices, true, true);
        } catch (Throwable ex) {
            LOG.error("Failed to load driver for UDP devices", ex);
        }
        
        try {
            // UnsatisfiedLinkError is caught ahead of the general Throwable handler, so it is
            // dropped without logging.
            RAHHDevice.find(devices);
        } catch (UnsatisfiedLinkError err) {
            //no FTDI installed
        } catch (Throwable ex) {
            LOG.error("Failed to load driver for FTDI devices", ex);
        }
    }
}
