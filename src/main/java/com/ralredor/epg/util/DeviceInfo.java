/*
 * Supplies two values for outgoing requests: macAddress scans the network interfaces and formats
 * the first six-byte hardware address it finds, and randomId draws characters from a
 * sixteen-character set through one shared SecureRandom.
 */
package com.ralredor.epg.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Collections;

/**
 * Device values that the play-bill requests send.
 */
public class DeviceInfo {
    private static final String ID_CHARS = "0123456789abcdef";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * This device's hardware address as "aa:bb:cc:dd:ee:ff", or "" when it has none.
     */
    public static String macAddress() {
        try {
            // The first interface with a six-byte address wins, so the result follows the order
            // getNetworkInterfaces returns; interfaces giving null or another length are skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac != null && mac.length == 6) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte prints as two lowercase hex digits, so a negative byte such as
                        // -1 gives "ff"; the colon goes before every byte but the first.
                        sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
                    }
                    return sb.toString();
                }
            }
        } catch (SocketException e) {
        }
        // Also reached when listing the interfaces throws SocketException.
        return "";
    }

    /**
     * A new random id of that many characters.
     */
    public static String randomId(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is equally likely; a length of 0 gives "".
            sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }
}
