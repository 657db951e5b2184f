/*
 * Watches inbound "ro N" and "ch N" lines and stores N as currentroom or currentchannel on the
 * bridge device held in the channel attribute. The line is forwarded first, so later handlers run
 * before the field changes.
 */
package com.dradelio.racom;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.logging.LoggingHandler;

public class TcpClientWriteRoOrCh extends LoggingHandler {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        BridgeControlDeviceImpl controlDev = ctx.attr(BridgeControlDeviceImpl.NETTY_AK_CONTROL_DEVICE).get();
        ctx.fireChannelRead(msg);
        String sMsg = (String) msg;
        if (sMsg.startsWith("ro ")) {
            String[] split = sMsg.split(" ", 2);
            if (split.length > 1) {
                // A non-numeric tail such as "1,2" makes Integer.valueOf throw
                // NumberFormatException, which reaches exceptionCaught below.
                controlDev.currentroom = Integer.valueOf(split[1]);
            }
        }
        if (sMsg.startsWith("ch ")) {
            String[] split = sMsg.split(" ", 2);
            if (split.length > 1) {
                controlDev.currentchannel = Integer.valueOf(split[1]);
            }
        }

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {

        // Exceptions are only logged at the handler's level and are not propagated further.
        if (logger.isEnabled(internalLevel)) {
            logger.log(internalLevel, format(ctx, "EXCEPTION", cause), cause);
        }
    }
}
