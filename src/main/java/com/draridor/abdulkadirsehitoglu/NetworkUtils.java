package com.draridor.abdulkadirsehitoglu;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /** Same as isConnected. */
    public static boolean isOnline()
    {
        return isConnected();
    }

    /**
     * True when a network interface other than loopback is up; this does not prove a remote host
     * is reachable.
     */
    public static boolean isConnected()
    {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) { }
        return false;
    }
}
