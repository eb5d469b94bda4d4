package melvavo.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Ein gefundenes Gerät. Alle Angaben außer der IP dürfen leer sein.
 * */
public final class DeviceInfo {

    /**
     * Only ip is required; the fields derived in the constructor are "" when unknown, never null.
     */
    private final String ip;
    private final String title;
    private final String deviceType;
    private final String firmwareVersion;
    private final String serialNumber;
    private final String webUrl;
    private final String hostName;
    private final String interfaceType;
    private final String interfaceName;

    /**
     * Ermittelt zusätzlich den Hostnamen und die lokale Schnittstelle, über die
     * das Gerät erreichbar ist.
     * */
    public DeviceInfo(String ip, String title, String deviceType, String firmwareVersion,
                      String serialNumber, String webUrl) {
        this.ip = ip;
        this.title = title;
        this.deviceType = deviceType;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
        this.webUrl = webUrl;

        String name = "";
        NetworkInterface localInterface = null;
        try {
            // For an IP literal this does no DNS query; for a host name it does and may throw.
            InetAddress address = InetAddress.getByName(ip);
            // The reverse lookup returns the literal address when it finds no name.
            String reverse = address.getCanonicalHostName();
            name = reverse.equals(ip) ? "" : reverse;
            // The first matching network wins, in the order ipv4Networks lists them.
            for (Map.Entry<InterfaceAddress, NetworkInterface> entry : ipv4Networks().entrySet()) {
                if (contains(entry.getKey().getAddress(), entry.getKey().getNetworkPrefixLength(), address)) {
                    localInterface = entry.getValue();
                    break;
                }
            }
        } catch (Exception exception) {
            System.err.println("Geräteadresse konnte nicht aufgelöst werden: " + ip);
        }
        this.hostName = name;
        this.interfaceType = localInterface == null ? "" : interfaceType(localInterface);
        this.interfaceName = localInterface == null ? "" : localInterface.getDisplayName();
    }

    /**
     * Liefert "SmartCube" oder "Velobox", wenn der Text eines der Geräte nennt,
     * sonst null.
     * */
    public static String deviceTypeNamedIn(String text) {
        // null counts as empty and yields null. SmartCube is tested first, so a text naming both
        // gives "SmartCube".
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (lower.contains("smartcube")) {
            return "SmartCube";
        }
        return lower.contains("velobox") ? "Velobox" : null;
    }

    /**
     * Alle IPv4-Netze der aktiven Schnittstellen dieses Rechners, mit ihrer
     * Schnittstelle.
     * */
    public static Map<InterfaceAddress, NetworkInterface> ipv4Networks() throws SocketException {
        // Insertion order follows the system's interface enumeration and decides which interface a
        // device is matched to.
        Map<InterfaceAddress, NetworkInterface> networks = new LinkedHashMap<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp()) {
                continue;
            }
            for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    networks.put(address, networkInterface);
                }
            }
        }
        return networks;
    }

    /**
     * Art der Schnittstelle, so wie der Name des Betriebssystems sie verrät.
     * */
    public static String interfaceType(NetworkInterface networkInterface) {
        try {
            // The flags decide first; the name is only consulted when they give no answer or
            // cannot be read.
            if (networkInterface.isLoopback()) {
                return "Loopback";
            }
            if (networkInterface.isVirtual() || networkInterface.isPointToPoint()) {
                return "VPN";
            }
        } catch (SocketException ignored) {
            // Without flags the name decides.
        }
        // The name comes first in the joined string, so startsWith tests only the name, while
        // contains tests both. E.g. "wlan0 ..." gives WLAN.
        String name = (networkInterface.getName() + " " + networkInterface.getDisplayName()).toLowerCase(Locale.ROOT);
        if (name.startsWith("wl") || name.contains("wi-fi") || name.contains("wireless")) {
            return "WLAN";
        }
        return name.startsWith("tun") || name.startsWith("tap") || name.startsWith("wg") ? "VPN" : "LAN";
    }

    /**
     * Prüft, ob die Adresse im Netz network/prefix liegt.
     * */
    private static boolean contains(InetAddress network, int prefix, InetAddress address) {
        // The networks are all IPv4; a device's IPv6 address lies in none of them.
        if (!(address instanceof Inet4Address)) {
            return false;
        }
        // A prefix of 0 matches everything; the shift by 32 would otherwise keep all bits.
        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        return (toInt(network) & mask) == (toInt(address) & mask);
    }

    static int toInt(InetAddress address) {
        byte[] bytes = address.getAddress();
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }

    public String getIp() {
        return ip;
    }

    public String getTitle() {
        return title;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getHostName() {
        return hostName;
    }

    public String getInterfaceType() {
        return interfaceType;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
