/*
 * Feeds decoded text lines from a Netty channel into the reply queue of the
 * BridgeControlDeviceImpl stored on that channel, where receiveString reads them. These lines
 * bypass handleReceiveData, and when more than 50 lines are waiting the oldest is discarded before
 * adding. Any pipeline exception is logged and the channel closed.
 */
package com.dradelio.racom;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPClientHandler extends SimpleChannelInboundHandler<String> {

    private final static Logger LOG = LoggerFactory.getLogger(TCPClientHandler.class);


    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String line) {
        BridgeControlDeviceImpl controlDev = ctx.attr(BridgeControlDeviceImpl.NETTY_AK_CONTROL_DEVICE).get();
        if (controlDev.reda.size() > 50) {
            LOG.info("TCP discard old");
            controlDev.reda.remove();
        }
        LOG.info("reda added {}", line);
        controlDev.reda.add(line);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOG.error("Reda exception", cause);
        ctx.close();
    }

}
