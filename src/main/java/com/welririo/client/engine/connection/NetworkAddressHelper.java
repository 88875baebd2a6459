package com.welririo.client.engine.connection;

import com.welririo.common.log.ArmLogger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkAddressHelper {
  /**
   * Returns the first non-loopback local IP address of any network interface.
   *
   * @return A string representation of the IP address or NULL, if no address could be found
   */
  public static String getLocalIpAddress() {
    String address = null;

    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          // Returns on the first non-loopback address, IPv4 or IPv6, in whatever order the
          // interfaces and addresses are enumerated.
          if (!inetAddress.isLoopbackAddress()) {
            return inetAddress.getHostAddress();
          }
        }
      }
    } catch (SocketException se) {
      ArmLogger.warn("ConnectionHelper", se,
                     "An error occured when getting network interface information");
    }
    // Reached only when no such address exists or enumeration failed; address is never reassigned,
    // so this always returns null.
    return address;
  }
}
