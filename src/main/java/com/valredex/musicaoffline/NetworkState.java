package com.valredex.musicaoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the device has a network to fetch from.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) return true;
            }
        } catch (SocketException ignored) {
        }
        return false;
    }
}
