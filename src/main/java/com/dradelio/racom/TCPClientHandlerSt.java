/*
 * Passes lines in which StringDeviceImpl.ST_PATTERN occurs anywhere (find, not a full match) to
 * the bridge device's handleST. Since nothing is added to out, matched lines stop here.
 */
package com.dradelio.racom;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;
import java.util.regex.Matcher;

import org.openide.util.Exceptions;

public class TCPClientHandlerSt  extends MessageToMessageDecoder<String> {


    @Override
    public boolean acceptInboundMessage(Object rco) {
        // The cast relies on the earlier decoders producing only strings.
        Matcher m = StringDeviceImpl.ST_PATTERN.matcher((String) rco);
        return m.find();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, String rc, List<Object> out) {
        BridgeControlDeviceImpl controlDev = ctx.attr(BridgeControlDeviceImpl.NETTY_AK_CONTROL_DEVICE).get();
        controlDev.handleST(rc);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        Exceptions.printStackTrace(cause);
    }
}
