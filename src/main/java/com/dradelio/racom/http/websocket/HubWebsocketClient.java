/*
 * Base websocket client for the hub. It announces itself on connect, decodes each incoming text
 * frame into a HubWsMessage with the shared mapper, and logs close and error events. Subclasses
 * get the decoded message, the close code and the error through three abstract hooks, each called
 * after the logging done here.
 */
package com.dradelio.racom.http.websocket;

import com.dradelio.racom.http.other.ObjectMapperHubCloned;
import com.dradelio.racom.http.websocket.models.HubWsMessage;

import java.io.IOException;
import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HubWebsocketClient extends WebSocketClient {
    private static final Logger LOG = LoggerFactory.getLogger(HubWebsocketClient.class);
    
    public HubWebsocketClient(URI serverURI) {
        super(serverURI);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        // The greeting uses the same connected message type that HubWsMessage maps on incoming
        // frames.
        send("{\"messageType\":\"connected\", \"message\": {\"client\": \"RASOFT\", \"version\": \"0.0.1\" }}");
    }
    
    public abstract void onHubWsMessage(HubWsMessage msg);
    
    @Override
    public void onMessage(String message) {
        try {
            HubWsMessage websocketMsg = ObjectMapperHubCloned.DESC_IGNORED.readValue(message, HubWsMessage.class);
            // A null payload is logged as unhandled but still forwarded, so implementations must
            // accept getMessage() returning null.
            if (websocketMsg.getMessage() == null) {
                
                //Unhandled object
                LOG.error("Unhandled message {}", message);
            }
            
            LOG.info("Websocket message {}", websocketMsg.getMessageType());
            onHubWsMessage(websocketMsg);
        } catch (IOException ex) {
            // Malformed JSON is logged and dropped, and onHubWsMessage is not called for it.
            LOG.error("Websocket read error", ex);
        }
    }

    public abstract void onHubWsClose(int code);
    
    @Override
    public void onClose(int code, String reason, boolean remote) {
        LOG.info("WS connection closed by {} code: {} reason: {}",
                remote ? "remote peer" : "us", code, reason);
        onHubWsClose(code);
    }
    
    public abstract void onHubWsError(Exception ex);

    @Override
    public void onError(Exception ex) {
        LOG.error("WS error", ex);
        onHubWsError(ex);
    }
}
