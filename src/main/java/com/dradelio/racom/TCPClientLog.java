/*
 * Copies each inbound line to the ioLog error stream, and each outbound write to its output stream
 * prefixed "SND: ", with trace logging of both. Both are passed on unchanged.
 */
package com.dradelio.racom;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.logging.LoggingHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPClientLog extends LoggingHandler {
    private static final Logger LOG = LoggerFactory.getLogger(TCPClientLog.class);

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Empty lines, such as a bare CRLF frame after stripping, are dropped here and never reach
        // later handlers.
        if ("".equals(msg)) {
            return;
        }
        LOG.trace("read {}", msg);
        StringDeviceImpl.ioLog.getErr().println(msg);
        ctx.fireChannelRead(msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        LOG.trace("write {}", msg);
        StringDeviceImpl.ioLog.getOut().print("SND: " + msg);
        ctx.write(msg, promise);
    }


}
