package com.dradelio.racom.http.websocket.models;

/**
 * Payload for messageType "connected". No property of it is read.
 */
public class HubWsPayloadConnected implements HubWsPayload {
}
