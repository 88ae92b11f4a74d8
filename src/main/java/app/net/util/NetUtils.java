package app.net.util;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetUtils {

    /**
     * Returns the ip address for the networkInterfaceName provided.
     * @param networkInterfaceName The interface name from where the ip address shall be retrieved, Eg: eth0
     * @return The ip address for the interface; if the interface is not found, the last non-loopback IPv4 address seen, or 127.0.0.1
     */
    public static String getIpAddress(String networkInterfaceName) {
        // Check if there's a network interface name value specified in the args
        if (networkInterfaceName == null || networkInterfaceName.equals(""))
            networkInterfaceName = "eth0";

        // Fallback when no non-loopback IPv4 address turns up, or when enumeration fails before
        // one does.
        String ipAddress = "127.0.0.1";

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                 NetworkInterface intf = en.nextElement();

                // Virtual interfaces are skipped, so their addresses never become the result or
                // the fallback.
                if (intf.isVirtual())
                    continue;

                for (InterfaceAddress enumIpAddr : intf.getInterfaceAddresses()) {
                    if (!enumIpAddr.getAddress().isLoopbackAddress() && (enumIpAddr.getAddress() instanceof Inet4Address)) {
                        // Assigned before the name check; this is what leaves the last address
                        // seen as the fallback.
                        ipAddress = enumIpAddr.getAddress().getHostAddress();
                        // If the name matches given interface name, return it
                        if (intf.getName().equalsIgnoreCase(networkInterfaceName)) {
                            Log.d("NetUtils", "Ip address for " + networkInterfaceName + " is " + ipAddress);
                            return ipAddress;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure during enumeration is only logged; whatever was stored so far is
            // returned.
            ex.printStackTrace();
        }
        Log.d("NetUtils", "Found ip address " + ipAddress);


        return ipAddress;
    }

    // This function returns the netmask as an InetAddress object, given the prefix length.
    // Thus, an input of 24 would return an InetAddress corresponding to 255.255.255.0
    private static InetAddress prefixToAddress(int prefixLength) {
        // Set the top 'prefixLength' bits to all ones in the mask.
        int mask = Integer.MIN_VALUE;
        // Arithmetic right shift copies the sign bit, so prefixLength - 1 shifts leave
        // prefixLength leading ones: 24 gives 0xFFFFFF00, 32 gives all ones.
        for (int i=prefixLength - 1; i>0;i--)
            mask = mask >> 1;

        // Create the individual octets
        StringBuilder netmaskStringBuilder = new StringBuilder();
        netmaskStringBuilder.append(Integer.toString((mask >> 24) & 0xff));
        netmaskStringBuilder.append(".");
        netmaskStringBuilder.append(Integer.toString((mask >> 16) & 0xff));
        netmaskStringBuilder.append(".");
        netmaskStringBuilder.append(Integer.toString((mask >> 8) & 0xff));
        netmaskStringBuilder.append(".");
        netmaskStringBuilder.append(Integer.toString(mask&0xff));

        // Return address by creating them from the string representation.
        try {
            // A dotted numeric literal is parsed without a DNS lookup.
            return InetAddress.getByName(netmaskStringBuilder.toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the netmask address for the networkInterfaceName provided.
     * @param networkInterfaceName The interface name from where the netmask address shall be retrieved, Eg: eth0
     * @return The netmask for the network interface; if the interface is not found, the last netmask seen, or 255.0.0.0
     */
    public static String getNetmask(String networkInterfaceName) {
        // Check if there's a network interface name value specified in the args
        if (networkInterfaceName == null || networkInterfaceName.equals(""))
            networkInterfaceName = "eth0";

        // Fallback when no IPv4 netmask turns up, or when enumeration fails before one does.
        String netmask = "255.0.0.0";

        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();

                // Virtual interfaces are skipped, as in getIpAddress.
                if (intf.isVirtual())
                    continue;

                for (InterfaceAddress enumIpAddr : intf.getInterfaceAddresses()) {
                    if (!enumIpAddr.getAddress().isLoopbackAddress() && (enumIpAddr.getAddress() instanceof Inet4Address)) {
                        // Save netmask address as a string
                        netmask = prefixToAddress(enumIpAddr.getNetworkPrefixLength()).getHostAddress();
                        // If the name matches given interface name, return it
                        if (intf.getName().equalsIgnoreCase(networkInterfaceName)) {
                            Log.d("NetUtils", "Found netmask " + netmask + " for " + networkInterfaceName);
                            return netmask;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // This also catches any exception from converting the prefix length; the last mask
            // stored stays the result.
            ex.printStackTrace();
        }
        Log.d("NetUtils", "Found netmask " + netmask);


        return netmask;
    }
}
