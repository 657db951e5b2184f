package com.dradelio.raapi;

import java.util.Locale;

/**
 * One reply to the UDP discovery probe. The reply is CRLF lines: the first is the device name,
 * the others "KEY:value" (or "KEY=value") with the keys MAC, BUSY (IP of the client using the
 * device), AUTH (present when password protected, any value) and HUB (hub discovery version).
 * A line holding only a MAC address is taken as the MAC.
 */
public class UdpDiscoveredDevice {

    private final String discoveryString;
    private final String bridgeName;
    private String bridgeMac;
    private String busyIp;
    private String auth;
    private Integer hubDiscoverVersion;

    private UdpDiscoveredDevice(String discoveryString, String bridgeName) {
        this.discoveryString = discoveryString;
        this.bridgeName = bridgeName;
    }

    /** Parses a reply; null when it has no name or no MAC address. */
    public static UdpDiscoveredDevice createFromDiscoveryString(String discoveryReply) {
        if (discoveryReply == null) {
            return null;
        }
        UdpDiscoveredDevice device = null;
        for (String rawLine : discoveryReply.split("\r?\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (device == null) {
                device = new UdpDiscoveredDevice(discoveryReply, line);
                continue;
            }
            String mac = formatMac(line);
            if (mac != null) {
                device.bridgeMac = mac;
                continue;
            }
            // a key without a separator has an empty value
            int sep = separator(line);
            String key = sep < 0 ? line : line.substring(0, sep).trim();
            String value = sep < 0 ? "" : line.substring(sep + 1).trim();
            switch (key.toUpperCase(Locale.ROOT)) {
                case "MAC":
                    device.bridgeMac = formatMac(value);
                    break;
                case "BUSY":
                    device.busyIp = value.isEmpty() ? null : value;
                    break;
                case "AUTH":
                    device.auth = value;
                    break;
                case "HUB":
                    try {
                        device.hubDiscoverVersion = Integer.valueOf(value);
                    } catch (NumberFormatException ex) {
                        device.hubDiscoverVersion = null;
                    }
                    break;
                default:
                    break;
            }
        }
        if (device == null || device.bridgeMac == null) {
            return null;
        }
        return device;
    }

    /** Index of the first ':' or '=', -1 if none. */
    private static int separator(String line) {
        int colon = line.indexOf(':');
        int equals = line.indexOf('=');
        if (colon < 0) {
            return equals;
        }
        return equals < 0 ? colon : Math.min(colon, equals);
    }

    /** Six hex pairs (any of '-', ':', '.' or no separator) as "XX-XX-XX-XX-XX-XX"; null otherwise. */
    private static String formatMac(String text) {
        String hex = text.replaceAll("[-:.]", "");
        if (!hex.matches("[0-9A-Fa-f]{12}")) {
            return null;
        }
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) {
            if (sb.length() > 0) {
                sb.append('-');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }

    /** The whole reply text. */
    public String getDiscoveryString() {
        return discoveryString;
    }

    public String getBridgeName() {
        return bridgeName;
    }

    public String getBridgeMac() {
        return bridgeMac;
    }

    /** IP of the client using the device, null if none. */
    public String getBusyIp() {
        return busyIp;
    }

    /** Non-null when the device is password protected. */
    public String getAuth() {
        return auth;
    }

    /** Null for a plain bridge. */
    public Integer getHubDiscoverVersion() {
        return hubDiscoverVersion;
    }
}
