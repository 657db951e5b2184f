/*
 * Removes every CR and LF anywhere in each string, not only at the end, so "ro 3\r\n" becomes "ro
 * 3".
 */
package com.dradelio.racom;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 *
 * Strip linebreaks
 */
public class TcpClientStripNl extends MessageToMessageDecoder<String> {


    @Override
    protected void decode(ChannelHandlerContext ctx, String msg, List<Object> out) {
        out.add(msg.replaceAll("\r|\n", ""));
    }
}
