/*
 * Wraps an RAction with the room and channel it targets and a fixed itemType tag, as a bean for
 * JSON output.
 */
package com.dradelio.racom.http.models;

import com.dradelio.action.RAction;

public class HubBasicRAction {
    private final int room;
    private final int channel;
    
    private final RAction action;
    
    public HubBasicRAction(RAction action) {
        this.action = action;
        // Room and channel are copied once here, so later changes on the action are not reflected.
        this.room = this.action.getActRoom();
        this.channel = this.action.getActChannel();
    }
    
    public int getRoom() {
        return this.room;
    }
    
    public int getChannel() {
        return this.channel;
    }
    
    public RAction getAction() {
        return this.action;
    }

    public String getItemType() {
        return "RAction";
    }
    
}
