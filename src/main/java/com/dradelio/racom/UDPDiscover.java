/*
 * Finds and refreshes network bridge and hub devices over UDP on UDPDevice.DEFAULT_PORT. find
 * walks every usable IPv4 interface address and calls checkBridgeOnSocket. That method sends
 * discovery bytes by broadcast and to each RacomImpl.CUSTOM_BRIDGES address, then merges every
 * reply into the caller's shared list. Replies that match a known device by MAC refresh it through
 * updateFromDiscovery; others become new devices through createDeviceFromDiscovery, which picks
 * the hub or bridge implementation. checkControlDevice instead unicasts one probe to a single
 * known bridge to see whether it still answers.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.HubControlDevice;
import com.dradelio.raapi.TcpControlDevice;
import com.dradelio.raapi.UdpDiscoveredDevice;
import com.dradelio.raapi.UserPreferences;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;

/**
 *  static methods to help intepret and initialise UDP discovered devices.
 *
 *
 */
public class UDPDiscover {

    /**
     * Supplies the localized device type labels read under the keys HUB and BRIDGE in
     * createDeviceFromDiscovery.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/dradelio/racom/Bundle");

 /**
  * Lowest hub discovery version for which createDeviceFromDiscovery builds a HubControlDeviceImpl;
  * hubs reporting an older version are handled as bridges.
  */
 private static final int MIN_HUB_API_VERSION = 4;
 
    /**
     * check a device for availability. updates the details
     * of the TCPControlDevice (name, online status) if found to
     * exist
     *
     * @param cd
     * @param xSearch
     * @return true if still exists
     */
    public static boolean checkControlDevice(ControlDevice cd, boolean xSearch) {
        // Only BridgeControlDeviceImpl instances can be probed here; any other device, including
        // null, reports false.
        if (!(cd instanceof BridgeControlDeviceImpl)) {
            return false;
        }

        BridgeControlDeviceImpl tcd = (BridgeControlDeviceImpl) cd;
        DatagramSocket sendsock;
        try {
            // Bind to any port
            sendsock = new DatagramSocket();
        } catch (SocketException e1) {
            // Without a local socket the device cannot be probed, so it is reported as gone.
            return false;
        }

        try {

            InetAddress in = tcd.getAddress();

            byte[] data;
            // An extended probe is the two bytes D X and a plain probe is the single byte D;
            // unlike checkBridgeOnSocket, no H byte is added.
            if (xSearch) {
                data = new byte[2];
                data[0] = 'D';
                data[1] = 'X';

            } else {
                data = new byte[1];
                data[0] = 'D';

            }
            DatagramPacket packet = new DatagramPacket(data, data.length, in, UDPDevice.DEFAULT_PORT);
            // sending the packet
            sendsock.setSoTimeout(1000);
            // With the one-second timeout set just before, a silent device makes receive throw
            // SocketTimeoutException, which the IOException handler turns into false.
            sendsock.send(packet);

            byte[] recieveData = new byte[64];
            DatagramPacket dp = new DatagramPacket(recieveData, 64);

            sendsock.receive(dp);
            // Replies of two bytes or less count as present but leave the device name and
            // availability untouched.
            if (dp.getLength() <= 2) {
                return true;

            }
            // Longer replies are decoded with the platform default charset, and the whole text
            // becomes the device name.
            String reply = new String(dp.getData(), 0, dp.getLength());

            tcd.setDeviceName(reply);
            tcd.setAvailable(true);
        } catch (IOException ex) {
            return false;
        } finally {
            // The socket is closed on every path, including the early returns inside the try.
            sendsock.close();
        }
        return true;

    }

    /**
     * send discovery packets (probably) on one interface
     *
     * @param sendsock a socket bound to that interface
     * @param bridges a collection to add responses to
     * @param xSearch
     * @throws IOException
     */
    public static void checkBridgeOnSocket(DatagramSocket sendsock, List<ControlDevice> bridges, boolean xSearch, boolean tcpDevice, boolean fast) throws IOException {
        // The limited broadcast address reaches only the local network segment.
        InetAddress broadcastAddress = InetAddress.getByName("255.255.255.255");
        checkBridgeOnSocket(sendsock, bridges, xSearch,tcpDevice,broadcastAddress,fast);
    }
        /**
         * Broadcasts to the given address and unicasts the same bytes to each custom bridge, then
         * collects replies into bridges until a receive throws. fast sets the per-receive wait to
         * 250 ms instead of 1000 ms, so collection stops after the first gap of that length with
         * no reply. The timeout exception is not caught, so unless the first send fails, callers
         * see an exception at the normal end of discovery.
         */
        public static void checkBridgeOnSocket(DatagramSocket sendsock, List<ControlDevice> bridges, boolean xSearch, boolean tcpDevice,InetAddress broadcastAddress, boolean fast) throws IOException {
        byte[] data;
        // Extended discovery sends D X H; plain discovery sends only D.
        if (xSearch) {
            data = new byte[3];
            data[0] = 'D';
            data[1] = 'X';
            data[2] = 'H';                        
        } else {
            data = new byte[1];
            data[0] = 'D';

        }
        DatagramPacket packet = new DatagramPacket(data, data.length, broadcastAddress, UDPDevice.DEFAULT_PORT);
        if (fast) {
            sendsock.setSoTimeout(250);
        } else {
            sendsock.setSoTimeout(1000);
        }
        
        try {
            sendsock.send(packet);
        } catch (IOException e) {
            // If the broadcast cannot be sent, the method returns quietly, without probing custom
            // bridges or reading replies.
            return;
        }
        
        // A failing custom address is printed and skipped, so the remaining addresses are still
        // probed.
        for (InetAddress in:RacomImpl.CUSTOM_BRIDGES){
        try{
            packet = new DatagramPacket(data, data.length,in , UDPDevice.DEFAULT_PORT);
            sendsock.send(packet);
        }catch(Exception e){
            System.err.println(e);
        }}

        // One 256-byte buffer is reused for every reply; longer datagrams are truncated to 256
        // bytes.
        byte[] recieveData = new byte[256];

        // The placeholder only lets the loop start; reply is never set to null, so the loop ends
        // only when receive throws.
        String reply = "FAIL";

        //loop until the receive times out
        while (reply != null) {
            DatagramPacket dp = new DatagramPacket(recieveData, 256);
            sendsock.receive(dp);
            // Empty datagrams are ignored.
            if (dp.getLength() > 0) {
                reply = new String(dp.getData(), 0, dp.getLength());
                UdpDiscoveredDevice discovery = UdpDiscoveredDevice.createFromDiscoveryString(reply);
                //discover alredy discoveded
                boolean found=false;
                // Each reply is compared against every entry, so all entries sharing its MAC are
                // refreshed and any one of them sets found.
                Iterator<ControlDevice> it = bridges.iterator();
                while(it.hasNext()){
                    ControlDevice cd = it.next();
                    if (cd instanceof CustomBridgeControlDevice){
                        CustomBridgeControlDevice cbcd = (CustomBridgeControlDevice)cd;
                        // Custom entries are matched by the reply's source address, and a removed
                        // custom entry is not also compared by MAC.
                        if (dp.getAddress().equals(cbcd.getAddress())){
                            
                            // drop the custom entry, the discovered device replaces it
                            it.remove();
                            
                            continue ;
                        }
                    }
 
                    if(cd instanceof TcpControlDevice){
                        TcpControlDevice b = (TcpControlDevice)cd;
                        // Known TCP devices are matched by MAC, so a device whose IP changed is
                        // updated in place with its new address.
                        if (discovery.getBridgeMac().equals(b.getMacAddress())) {
                             found = true;
                            b.setAvailable(true);
                            updateFromDiscovery(discovery, b, dp.getAddress());
                        }
                    }
                }
                // A reply whose MAC matched nothing is appended as a new device; this is also how
                // a device that replaced a custom entry gets into the list.
                if (!found) {
                    bridges.add(createDeviceFromDiscovery(discovery, dp.getAddress()));
                }
            }

        }
    }

    /**
     * do discovery on all interfaces and add to the collection
     *
     * @param bridges collection of devices to add discovered devices and
     * already knwon devices
     * @param xSearch extended discovery
     * @param tcpDevice
     * @throws IOException
     */
    public static void find(List<ControlDevice> bridges, boolean xSearch, boolean tcpDevice) throws IOException {
        // Set whenever a port bind fails or a bound probe ends in an IOException; it makes the
        // finally block repeat discovery on an unbound socket.
        boolean tryagain = false;
        try {
            //UDP broadcast (to 255.255.255.255)

            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.
                        nextElement();

                String displayName = networkInterface.getDisplayName();
                if (displayName != null) {
                    // skip tunnel, loopback and Apple wireless direct link interfaces
                    if (displayName.startsWith("utun")) {
                        continue;
                    }
                    if (displayName.startsWith("lo0")) {
                        continue;
                    }
                    if (displayName.startsWith("awdl0")) {
                        continue;
                    }
                }
                // Loopback, down and virtual interfaces are skipped whatever their display name.
                if (networkInterface.isLoopback()) {
                    continue;
                }
                if (!networkInterface.isUp()) {
                    continue;
                }
                if (networkInterface.isVirtual()) {
                    continue;
                }

                Enumeration<InetAddress> nifAddresses = networkInterface.
                        getInetAddresses();

                List<InetAddress> inetAddress = Collections.list(nifAddresses);

                for (InetAddress ad : inetAddress) {
                    byte[] address = ad.getAddress();
                    // Only 4-byte, that is IPv4, addresses are probed; IPv6 addresses are skipped.
                    if (address.length == 4) {
                        DatagramSocket sendsock = null;
                        try {
                            sendsock = new DatagramSocket();
                            checkBridgeOnSocket(sendsock, bridges, xSearch, tcpDevice,InetAddress.getByName("169.254.255.255"), true);
                        } catch (IOException e) {

                        } finally {
                            if (sendsock != null) {
                                sendsock.close();
                            }
                            sendsock = null;
                        }

                        try {
                            // Second pass: binds to this address on the first free port from 10855
                            // to 10999, so the limited broadcast leaves from this address. Each
                            // failed port logs a warning and sets tryagain. If no port binds,
                            // sendsock stays null and the probe is skipped.
                            for (int i = 10855; i < 11000; i++) {
                                try {
                                    sendsock = new DatagramSocket(new InetSocketAddress(ad, i));
                                    break;
                                } catch (BindException e) {
                                    Logger.getAnonymousLogger().warning("port " + i + e.toString());
                                    tryagain = true;

                                } catch (SocketException e1) {
                                    Logger.getAnonymousLogger().warning(e1.toString());
                                    tryagain = true;
                                }

                            }
                            if (sendsock != null) {
                                // Because the receive loop ends only by exception, a normal
                                // timeout here also sets tryagain, so the fallback runs after any
                                // bound probe that reaches its receive loop.
                                checkBridgeOnSocket(sendsock, bridges, xSearch, tcpDevice, false);
                            }
                        } catch (IOException e) {
                            tryagain = true;
                            // Timeouts are the expected end. Other IOExceptions are rethrown after
                            // the socket closes: a SocketException is then caught and printed by
                            // the outer handler, while any other IOException leaves the method
                            // after the fallback below.
                            if (e instanceof SocketTimeoutException) {
                            } else {
                                throw e;
                            }

                        } finally {
                            if (sendsock != null) {
                                sendsock.close();
                            }
                            sendsock = null;
                        }

                    }

                }

            }

        } catch (SocketException ex) {
            Exceptions.printStackTrace(ex);
        } finally {

            if (tryagain) {
                // The fallback uses an unbound socket, the limited broadcast and the short
                // timeout; non-timeout IOExceptions from it propagate out of find.
                try (DatagramSocket fallback = new DatagramSocket()) {
                    checkBridgeOnSocket(fallback, bridges, xSearch, tcpDevice, true);

                } catch (SocketTimeoutException e1) {
                    // this is not bad.
                }
            }
        }

    }

    public static ControlDevice createDeviceFromDiscovery(UdpDiscoveredDevice udpDiscovery, InetAddress address) {
        // A null discovery yields null instead of a device.
        if (udpDiscovery == null) {
            return null;
        }
       
        ControlDeviceImpl impl;
        UserPreferences up = Lookup.getDefault().lookup(UserPreferences.class);
        // doesnt always exist
        boolean hubProtocolEnabled = up == null ? true:
                ! up.isDisableHubProtocol();
        
               // The bridge protocol is used when the hub protocol is disabled, the reply carries
               // no hub version, or the version is below MIN_HUB_API_VERSION. For example, version
               // 3 gives a BridgeControlDeviceImpl labelled HUB, while version 4 with the protocol
               // enabled gives a HubControlDeviceImpl.
               if ( !hubProtocolEnabled || udpDiscovery.getHubDiscoverVersion() == null ||
                       udpDiscovery.getHubDiscoverVersion()<MIN_HUB_API_VERSION) {
            impl = new BridgeControlDeviceImpl();
            
            // hubs handled through the bridge protocol are still labelled as hubs
            if (udpDiscovery.getHubDiscoverVersion() != null) {
                    ((TcpControlDevice) impl).setDeviceType(BUNDLE.getString("HUB"));
            }else{
                    ((TcpControlDevice) impl).setDeviceType(BUNDLE.getString("BRIDGE"));
            }
     
        } else {
            impl = new HubControlDeviceImpl();
            ((TcpControlDevice) impl).setDeviceType(BUNDLE.getString("HUB"));
        }

        // Both implementations are treated as TcpControlDevice, so the shared discovery fields are
        // filled the same way.
        updateFromDiscovery(udpDiscovery, (TcpControlDevice) impl, address);
        
        return impl;
    }

    /**
     * Updates the control device with the UDP discovery information (ip address
     * mac address etc.)
     */
    public static void updateFromDiscovery(UdpDiscoveredDevice discovery, TcpControlDevice controlDevice, InetAddress address) {
        // Runs both for new devices and for MAC matches in checkBridgeOnSocket, so each reply
        // overwrites every discovered field, including the address.
        controlDevice.setAvailable(true);
        controlDevice.setAddress(address);
        controlDevice.setDiscoveredName(discovery.getDiscoveryString());
        controlDevice.setDeviceName(discovery.getBridgeName());
        controlDevice.setMacAddress(discovery.getBridgeMac());
        controlDevice.setInUseBy(discovery.getBusyIp());
        // Any non-null auth value marks the device as password protected, whatever its content.
        controlDevice.setPasswordProtected(discovery.getAuth() != null);
        // Only hub implementations receive the hub discovery version here.
        if (controlDevice instanceof HubControlDevice) {
            ((HubControlDevice) controlDevice).setHubDiscoveryVersion(discovery.getHubDiscoverVersion());
        }

    }

}
