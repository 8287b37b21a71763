/*
 * Generates version strings for optimistic locking, made of a host prefix and a process-wide
 * counter. The prefix is the first IPv4 address on an interface that is up, not loopback and not
 * virtual. When only the loopback fallback is available, the prefix is a fresh random UUID
 * instead. The discovered address or the fallback is cached in a static field after the first
 * lookup.
 */
package cn.org.dalnonia.fluentmachine.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 锁版本生成器
 */
public class LockVersion {
    private static AtomicLong version = new AtomicLong(0);

    private static String ipAddress;

    private static final String LOCAL_IP = "127.0.0.1";
    /**
     * 得到一个新版本号
     *
     * @return 乐观锁用锁版本号
     */
    public static String newVersion() {
        // Versions from the loopback fallback take a new UUID each time, because loopback does not
        // tell hosts apart. The counter starts at 0, so the first suffix is "_1".
        String ip = getIpAddress();
        if (ip == null || Objects.equals(ip, LOCAL_IP)) {
            return String.format("%s_%d", UUID.randomUUID(), version.incrementAndGet());
        } else {
            return String.format("%s_%d", ip, version.incrementAndGet());
        }
    }

    public static String getIpAddress() {
        if (ipAddress != null) {
            return ipAddress;
        }

        try {
            Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
            while (allNetInterfaces.hasMoreElements()) {
                NetworkInterface netInterface = allNetInterfaces.nextElement();
                // Loopback, virtual and down interfaces are skipped, so the chosen address belongs
                // to a real, active interface.
                if (netInterface.isLoopback() || netInterface.isVirtual() || !netInterface.isUp()) {
                    continue;
                }

                Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress ip = addresses.nextElement();
                    if (ip != null && ip instanceof Inet4Address) {
                        return ipAddress = ip.getHostAddress();
                    }
                }
            }
        } catch (Throwable e) {
            //ignore
        }
        // Failures and the case where no address is found are cached too, so later calls never
        // scan the interfaces again.
        return ipAddress = LOCAL_IP;
    }
}
