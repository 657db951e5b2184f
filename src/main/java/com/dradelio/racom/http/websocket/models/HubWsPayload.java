/*
 * Marker type for every value the message field of HubWsMessage can hold.
 */
package com.dradelio.racom.http.websocket.models;

public interface HubWsPayload {
}
