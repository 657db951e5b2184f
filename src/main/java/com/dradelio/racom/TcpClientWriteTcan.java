/*
 * Expands each TcanMessage into text commands before passing the message on: a room selection, a
 * channel selection when needed, then "tcan".
 */
package com.dradelio.racom;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

public class TcpClientWriteTcan extends ChannelOutboundHandlerAdapter {


    public boolean acceptOutboundMessage(Object msg) {
       return (msg instanceof TcanMessage);
    }
    
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        TcanMessage tcan=(TcanMessage)msg;
        
        int room=tcan.getRoom();
        if (room>255) {

            // Rooms above 255 are split into a low byte and two high bits, so 300 becomes "ro
            // 44,1".
            ctx.write("ro "+  Integer.toString(room&0xff) +"," +  Integer.toString((room>>8)&3)+"\r");
        } else {
            ctx.write("ro "+  Integer.toString(room)+"\r");
        }
        int channel=tcan.getChannel();
        // Channels up to 15 send no ch command.
        if (channel>15) {
            ctx.write("ch "+  Integer.toString(channel)+"\r");
        }
        
       ctx.write("tcan\r" );
       // The TcanMessage itself still goes on to the next outbound handler.
       super.write(ctx, msg, promise);
    }
}
