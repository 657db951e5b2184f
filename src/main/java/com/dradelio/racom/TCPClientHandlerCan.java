/*
 * Recognises lines of three comma-separated fields beginning with '*', has the bridge device
 * stored in the channel attribute parse them, and publishes any resulting action, while still
 * forwarding each line unchanged to later handlers.
 */
package com.dradelio.racom;

import com.dradelio.action.RAction;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.openide.util.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPClientHandlerCan  extends MessageToMessageDecoder<String> {

    private static final Logger LOG = LoggerFactory.getLogger(TCPClientHandlerCan.class);

    @Override
    public boolean acceptInboundMessage(Object rco) {
        if (rco == null || !(rco instanceof String)) {
            return false;
        }
        String rc = (String) rco;
        String[] parts = rc.split(",");

        // For example "*5,2,0a" is accepted. split drops trailing empty fields, so "*5,2," yields
        // two parts and is rejected.
        boolean accept = parts.length == 3 && parts[0].startsWith("*");
        if (!accept) {
            return false;
        } else {
            LOG.info("Accept Can");
            return true;
        }
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, String rc, List<Object> out) {
        BridgeControlDeviceImpl controlDev = ctx.attr(BridgeControlDeviceImpl.NETTY_AK_CONTROL_DEVICE).get();
        // Re-emitting the line lets the handlers after this one still see it.
        out.add(rc);
        RAction action = controlDev.parsePacket(rc);
        // A line that parses to no action is only forwarded.
        if (action == null) {
            return;
        }
        RacomImpl.publishToInstanceContext(action);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        Exceptions.printStackTrace(cause);
    }
}
