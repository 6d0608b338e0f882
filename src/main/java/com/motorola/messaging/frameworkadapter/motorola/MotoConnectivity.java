/*
 * Static helpers around the platform connectivity services. Each helper returns a neutral value
 * (false or 0) instead of failing when its manager or network argument is null. getIpVersion asks
 * the connectivity binder service directly for link properties, while the other helpers go through
 * the ConnectivityManager they are given.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

public class MotoConnectivity {
    /**
     * A null manager reads as data disabled, so callers never need their own null check.
     */
    public static boolean getMobileDataEnabled(ConnectivityManager connectivityManager) {
        if (connectivityManager == null) {
            return false;
        }
        return connectivityManager.getMobileDataEnabled();
    }

    /**
     * Returns false without asking the system when the manager is null; otherwise the result is
     * the manager's own answer for the network type and host.
     */
    public static boolean requestRouteToHostAddress(ConnectivityManager connectivityManager, int networkType,
            InetAddress hostAddress, int duration) {
        if (connectivityManager == null) {
            return false;
        }
        return connectivityManager.requestRouteToHostAddress(networkType, hostAddress);
    }

    public static int getIpVersion(NetworkInfo mobile) {
        if (mobile == null) {
            return 0;
        }
        IConnectivityManager cm = IConnectivityManager.Stub.asInterface(ServiceManager.getService("connectivity"));
        Collection<InetAddress> linkAddrs;
        try {
            LinkProperties linkProperties = cm.getLinkPropertiesForType(mobile.getType());
            if (linkProperties == null) {
                return 0;
            }
            linkAddrs = linkProperties.getAddresses();
        } catch (RemoteException e) {
            return 0;
        }
        boolean ipv4 = false;
        boolean ipv6 = false;
        for (InetAddress addr : linkAddrs) {
            if (addr instanceof Inet4Address) {
                ipv4 = true;
            }
            if (addr instanceof Inet6Address) {
                ipv6 = true;
            }
        }
        if (ipv4 && ipv6) {
            return 2;
        }
        // This one branch returns 0 both for IPv4 only and for an empty address list.
        if (!ipv6) {
            return 0;
        }
        return 1;
    }

    /**
     * Resolves through the standard Java resolver, which throws UnknownHostException when the host
     * cannot be resolved.
     */
    public static InetAddress[] getAllByName2(String host, boolean hasIpv6Address) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
