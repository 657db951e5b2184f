package com.dradelio.racom;

import com.dradelio.raapi.RActionListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDPDeviceNew {

    private static final Logger LOG = LoggerFactory.getLogger(UDPDeviceNew.class);

    /**
     * The port comes from the system property "port", default 9761. A non-numeric value fails
     * class initialization.
     */
    private static final int PORT = Integer.parseInt(System.getProperty("port", "9761"));
    private final UDPDeviceHandler handler = new UDPDeviceHandler();
    private Channel channel;

    public void setAddress(InetAddress address){
        handler.setAddress(address);
    }

    /**
     * A call while the socket is open does nothing; otherwise a new event loop group binds, and is
     * shut down if the bind fails. SO_REUSEADDR lets the port be reused; SO_BROADCAST permits
     * broadcast datagrams.
     */
    public void ensureActiveSocket() throws InterruptedException {
        if (channel != null && channel.isOpen()) {
            return;
        }

        EventLoopGroup group = new NioEventLoopGroup();
        Bootstrap b = new Bootstrap();
        b.group(group)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.SO_BROADCAST, true)
                .handler(handler);

        // sync() blocks until the bind ends and rethrows a bind failure.
        try {
            channel = b.bind(PORT).sync().channel();
        } catch (Exception e) {
            group.shutdownGracefully();
            throw e;
        }
    }

    /**
     * Returns false only if interrupted while binding. Bind failures rethrown by sync() are not
     * caught here.
     */
    public boolean connectCore() {
        try {
            ensureActiveSocket();
            return true;
        } catch (InterruptedException ex) {
            LOG.error("Failed to bind UDP", ex);
        }
        return false;
    }
    
    
    public void addRActionListener(RActionListener listener) {
        handler.addRActionListener(listener);
    }

    public void removeRActionListener(RActionListener listener) {
        handler.removeRActionListener(listener);
    }
}
