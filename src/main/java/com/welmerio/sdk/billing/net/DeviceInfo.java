/*
 * Reads network details of the device: the eth0 hardware address, the first non-loopback IPv4
 * address, and whether the active network is connected.
 */
package com.welmerio.sdk.billing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class DeviceInfo {

    /**
     * The wired network's (eth0) MAC address as aa:bb:cc:dd:ee:ff, "" when the device has none.
     */
    public static String getMacAddress(Context context) throws SocketException {
        NetworkInterface eth = NetworkInterface.getByName("eth0");
        byte[] address = eth == null ? null : eth.getHardwareAddress();
        // Covers both a device without eth0 and an interface that reports no hardware address.
        if (address == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : address) {
            // The separator is added only once the builder holds text, so bytes 0x00 0x1a give
            // "00:1a" with no leading colon.
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * The device's first IPv4 address that is not a loopback one, "0.0.0.0" when there is none.
     */
    public static String getIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A four-byte raw address is IPv4, while IPv6 addresses are 16 bytes and are
                    // skipped. The first match in enumeration order wins.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and an absent active network both count as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
