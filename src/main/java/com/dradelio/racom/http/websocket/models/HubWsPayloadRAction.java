package com.dradelio.racom.http.websocket.models;

/**
 * Payload for messageType "raction": a hub log event, of which only the description is read.
 */
public class HubWsPayloadRAction implements HubWsPayload {
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
