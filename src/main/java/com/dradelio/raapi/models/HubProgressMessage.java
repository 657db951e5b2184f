/*
 * Hub transfer progress record filled through setters; messageType marks START, PROGRESS, END or
 * ERROR.
 */
package com.dradelio.raapi.models;

import com.dradelio.raapi.enums.HubProgressMessageType;

/** Progress of a hub transfer: value is cumulative for the transfer named by uuid. */
public class HubProgressMessage {

    private HubProgressMessageType messageType;
    private String uuid;
    /**
     * Boxed, so it can be null when a message carries no count. Being cumulative, a receiver
     * replaces rather than adds: 40 then 100 means 100 done, not 140.
     */
    private Integer value;
    private String text;

    public HubProgressMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(HubProgressMessageType messageType) {
        this.messageType = messageType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
