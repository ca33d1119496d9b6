/*
 * Works out this host's IPv4 LAN address, the MAC address of that address's interface, and the JVM
 * runtime name, and caches each in a static field after the first success. All address lookups go
 * through getLocalHostLANAddress. It walks every network interface and picks an address by
 * priority regex first, then site-local, then any other IPv4, and finally the JDK's local host.
 * getLocalMac reuses that choice to find which interface to read. Failures give fixed defaults
 * instead of exceptions, except in the public getLocalHostLANAddress overload.
 */
package com.calvatro.horse.common.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtil {
    static Logger log = LoggerFactory.getLogger(NetUtil.class);

    /**
     * Cache for getLocalIP, kept apart from LOCAL_IP; blank means not yet resolved, and once set
     * it is never reset.
     */
    private static String localIp = "";
    private static String DEFAULT_LOCAL_IP = "127.0.0.1";
    private static String DEFAULT_LOCAL_MAC = "00.00.00.00.00.00";

    /**
     * Null means not yet resolved; the getters fill these only on success, so a failed lookup is
     * retried on the next call.
     */
    private static String JVM_PID = null;
    private static String LOCAL_IP = null;
    private static String LOCAL_MAC = null;

    public static String getLocalIP() {
        if (StringUtils.isNotBlank(localIp)) {
            return localIp;
        }

        try {
            localIp = getLocalhostIp();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return localIp;
    }

    public static String getLocalhostIp() {
        if (LOCAL_IP != null) {
            return LOCAL_IP;
        }

        try {
            LOCAL_IP = getLocalHostAddress();
        } catch (Exception ex) {
            return DEFAULT_LOCAL_IP;
        }

        return LOCAL_IP;
    }

    /**
     * Returns the full RuntimeMXBean name rather than a bare number; the "-1" returned on failure
     * is not cached.
     */
    public static String getJvmPid() {
        if (JVM_PID != null) {
            return JVM_PID;
        }

        try {
            JVM_PID = ManagementFactory.getRuntimeMXBean().getName();
        } catch (Exception ex) {
            return "-1";
        }

        return JVM_PID;
    }

    private static String getLocalHostAddress() throws UnknownHostException {
        return getLocalHostLANAddress().getHostAddress();
    }

    private static InetAddress getLocalHostLANAddress() throws UnknownHostException {
        return getLocalHostLANAddress(Collections.EMPTY_SET);
    }

    public static InetAddress getLocalHostLANAddress(Collection<String> priorityIpRegexes) throws UnknownHostException {
        try {
            InetAddress siteLocalAddress = null;
            InetAddress nonSiteLocalFallback = null;
            // Interfaces and addresses are visited in the order the JDK enumerates them, so
            // "first" below means first in that order.
            for (Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements(); ) {
                NetworkInterface iface = (NetworkInterface) networkInterfaces.nextElement();
                for (Enumeration inetAddrs = iface.getInetAddresses(); inetAddrs.hasMoreElements(); ) {
                    InetAddress inetAddr = (InetAddress) inetAddrs.nextElement();
                    if ((!inetAddr.isLoopbackAddress())) {
                        // Only dotted-quad strings pass this check, so IPv6 addresses are skipped
                        // entirely.
                        if (!inetAddr.getHostAddress().matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
                            continue;
                        }

                        // A regex match on any interface wins over the first site-local address, kept below.
                        if (priorityIpRegexes != null)
                            for (String priorityIpRegex : priorityIpRegexes) {
                                if (ifIpRegexCatch(priorityIpRegex, inetAddr.getHostAddress())) {
                                    return inetAddr;
                                }
                            }

                        if (inetAddr.isSiteLocalAddress()) {
                            if (siteLocalAddress == null) {
                                siteLocalAddress = inetAddr;
                            }
                            continue;
                        }

                        if (nonSiteLocalFallback == null) {
                            nonSiteLocalFallback = inetAddr;
                        }

                    }

                }

            }

            if (siteLocalAddress != null) {
                return siteLocalAddress;
            }

            if (nonSiteLocalFallback != null) {
                return nonSiteLocalFallback;
            }

            // Reached only when no non-loopback IPv4 address exists, so the result here may be
            // loopback.
            InetAddress localHost = InetAddress.getLocalHost();
            if (localHost == null) {
                throw new UnknownHostException("The JDK InetAddress.getLocalHost() method unexpectedly returned null.");
            }

            return localHost;
        } catch (Exception ex) {
            // Every failure, including the UnknownHostException thrown just above, is rewrapped
            // with the original as its cause.
            UnknownHostException unknownHostException = new UnknownHostException("Failed to determine LAN address: " + ex);

            unknownHostException.initCause(ex);

            throw unknownHostException;
        }
    }

    /**
     * A null or blank pattern never matches; Pattern.matches needs the whole address to match, and
     * an invalid pattern is swallowed and treated as no match.
     */
    private static boolean ifIpRegexCatch(String priorityIpRegex, String hostAddress) {
        if ((priorityIpRegex == null) || ("".equals(priorityIpRegex.trim()))) {
            return false;
        }

        try {
            return Pattern.matches(priorityIpRegex, hostAddress);
        } catch (Exception ex) {
        }

        return false;
    }

    public static String getLocalMac() {
        if (LOCAL_MAC != null) {
            return LOCAL_MAC;
        }

        try {
            InetAddress lanAddress = getLocalHostLANAddress();
            byte[] mac = NetworkInterface.getByInetAddress(lanAddress).getHardwareAddress();

            StringBuilder sb = new StringBuilder("");

            // Each byte is masked to 0-255 and zero-padded to two hex digits, e.g. bytes 0x0A and
            // 0xF1 (-15 signed) give 0A-F1.
            for (int i = 0; i < mac.length; i++) {
                if (i != 0) {
                    sb.append("-");
                }

                int temp = mac[i] & 255;
                String str = Integer.toHexString(temp);

                if (str.length() == 1)
                    sb.append("0" + str);
                else {
                    sb.append(str);
                }

            }

            LOCAL_MAC = sb.toString().toUpperCase();
        } catch (Exception ex) {
            // Covers a missing interface or a null hardware address, which fails at mac.length;
            // the default is returned and not cached.
            return DEFAULT_LOCAL_MAC;
        }

        return LOCAL_MAC;
    }

    public static void main(String[] args) throws UnknownHostException {
        String ip = NetUtil.getLocalhostIp();
        System.out.println(ip);

        String content = "I am noob from runoob.com.";
        String pattern = ".*runoob.*";
        Pattern.matches(pattern, content);
        System.out.println(Pattern.matches("11\\..*.*.1", "110.2.3.1"));

        System.out.println(NetUtil.getLocalHostLANAddress(Arrays.asList("127.*.*.*")).getHostAddress());
    }
}
