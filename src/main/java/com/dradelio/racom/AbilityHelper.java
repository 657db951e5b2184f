/*
 * Tests a list of room channels against an ability or a class, requiring every element to match
 * when orMode is false or any one when it is true. In hasAbility and parentHasAbility a non-Device
 * element ends the test with false in either mode, and a null capability counts as false. An empty
 * list gives true in AND mode and false in OR mode.
 */
package com.dradelio.racom;

import com.dradelio.raapi.Ability;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.RoomChannel;

import java.util.List;

public class AbilityHelper {

  
        /**
         * Same test as hasAbility but asked of each device's parent; a device with no parent makes
         * the whole result false, even in OR mode.
         */
        public static boolean parentHasAbility(List<? extends RoomChannel> devices, Ability ability, boolean orMode) {
        for (RoomChannel rc:devices) {
            if (rc instanceof Device) {
                Device d = (Device)rc;
                if (d.getParentDevice()==null) return false;                
                Boolean capable = d.getParentDevice().isCapable(ability);
                if (capable==null) capable = false;
                if (orMode==false && capable == false) return false;
                if (orMode==true && capable) return true;
            } else {
                return false;
            }
        }
        if (orMode==true) return false;
        return true;
    }
        
        
    public static boolean hasAbility(List<? extends RoomChannel> devices, Ability ability, boolean orMode) {
        for (RoomChannel rc:devices) {
            if (rc instanceof Device) {
                Device d = (Device)rc;
                Boolean capable = d.isCapable(ability);
                if (capable==null) capable = false;
                if (orMode==false && capable == false) return false;
                if (orMode==true && capable) return true;
            } else {
                return false;
            }
        }
        if (orMode==true) return false;
        return true;
    }

    
    /**
     * Example: two channels where only the second is an instance give false with orMode false and
     * true with orMode true.
     */
    static boolean instanceOf(List<? extends RoomChannel> roomChannels, Class aClass, boolean orMode) {
        for (RoomChannel rc:roomChannels) {
            boolean capable = aClass.isInstance(rc);
            if (orMode == false && capable == false) return false;
            if (orMode == true && capable) return true;
        }
        if (orMode==true) return false;
        return true;
        
    }
    
    
}
