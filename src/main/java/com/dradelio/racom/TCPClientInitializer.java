package com.dradelio.racom;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

class TCPClientInitializer extends ChannelInitializer<SocketChannel> {

    private static final StringDecoder DECODER = new StringDecoder();
    private static final StringEncoder ENCODER = new StringEncoder();

    
    public TCPClientInitializer() {
    }
    @Override
    public void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();

        // Add the text line codec combination first,
        
        ByteBuf[] bufs = new ByteBuf[]{Unpooled.wrappedBuffer(new byte[]{'\r', '\n'}),
        Unpooled.wrappedBuffer(new byte[]{'\n'}),
        Unpooled.wrappedBuffer(new byte[]{'>'})};
        // The channel fails with a ReadTimeoutException after 45 seconds with no reads.
        pipeline.addLast(new ReadTimeoutHandler(45));
        // Frames end at CRLF, LF or '>'. false keeps the delimiter, and TcpClientStripNl later
        // strips only CR and LF. A frame over 8192 bytes raises TooLongFrameException.
        pipeline.addLast(new DelimiterBasedFrameDecoder(8192, false,bufs));
        // the encoder and decoder are static as these are sharable
        pipeline.addLast(DECODER);
        pipeline.addLast(ENCODER);

        // and then business logic.
        pipeline.addLast(new TcpClientStripNl());
        // Order matters: breaks are stripped before logging, so TCPClientLog can drop empty lines.
        // TCPClientHandlerCan forwards its lines, while TCPClientHandlerSt consumes the lines it
        // matches.
        pipeline.addLast(new TCPClientLog());
        pipeline.addLast(new TcpClientWriteRoOrCh());
        pipeline.addLast(new TCPClientHandlerCan());
        pipeline.addLast(new TCPClientHandlerSt());
        pipeline.addLast(new TCPClientHandler());
    }
}
