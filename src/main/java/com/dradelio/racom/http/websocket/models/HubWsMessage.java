/*
 * Envelope for hub websocket frames: messageType names the kind of frame and message holds the
 * decoded payload.
 */
package com.dradelio.racom.http.websocket.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

public class HubWsMessage {
    private String messageType;

    /**
     * The sibling messageType value picks the payload class; for example
     * {"messageType":"nfc","message":{...}} yields HubWsPayloadNfc. Unknown fields inside the
     * payload are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "messageType")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = HubWsPayloadNfc.class, name = "nfc"),
            @JsonSubTypes.Type(value = HubWsPayloadRAction.class, name = "raction"),
            @JsonSubTypes.Type(value = HubWsPayloadSetupEntered.class, name = "setupentered"),
            @JsonSubTypes.Type(value = HubWsPayloadConnected.class, name = "connected"),
            @JsonSubTypes.Type(value = HubWsPayloadProgress.class, name = "progress")
    })
    private HubWsPayload message;

    /**
     * The shared mapper detects no other creators, so it builds instances through this no-arg
     * constructor and the public setters.
     */
    public HubWsMessage() {
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public HubWsPayload getMessage() {
        return message;
    }

    public void setMessage(HubWsPayload message) {
        this.message = message;
    }
}
