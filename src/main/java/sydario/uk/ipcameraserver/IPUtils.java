/*
 * Finds the device's first non-loopback IPv4 address as a string, walking the network interfaces
 * and their addresses in the order the system lists them. It returns null when no address matches
 * or the interface list cannot be read.
 */
package sydario.uk.ipcameraserver;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class IPUtils
{
    public static String getLocalIpv4Address()
    {
        try
        {
            for (Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces(); enumNetworkInterfaces.hasMoreElements();)
            {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();

                for (Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses(); enumInetAddress.hasMoreElements();)
                {
                    InetAddress inetAddress = enumInetAddress.nextElement();

                    // Loopback addresses are skipped and IPv6 addresses are passed over, so the
                    // first remaining match is returned at once.
                    if (!inetAddress.isLoopbackAddress())
                    {
                        if (inetAddress instanceof Inet4Address)
                        {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        }
        catch (SocketException e)
        {
            Log.e("IPAddress", e.toString());
        }
        return null;
    }
}
