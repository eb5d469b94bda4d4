/*
 * Finds devices by requesting the root page over HTTP from every host address of the local IPv4
 * networks, or of the one network in melvavo.scan.subnet, and keeps the hosts whose page names a
 * Velobox or SmartCube. scan gathers the addresses into an ordered set, probes them in parallel on
 * a fixed pool and collects the non-null results in that order.
 */
package melvavo.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ältere Gerätesuche: fragt jeden Rechner der lokalen IPv4-Netze auf Port 80
 * ab. melvavo.scan.subnet (CIDR, z. B. 127.0.0.0/29) ersetzt die Netze der
 * Schnittstellen.
 * */
public class OldScanner {

    private static final int TIMEOUT_MILLIS = 700;
    /**
     * The 254 hosts of a /24 take about eight rounds on 32 threads.
     */
    private static final int THREADS = 32;
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Liefert die Rechner, deren Seite eine Velobox oder SmartCube nennt.
     * */
    public List<DeviceInfo> scan() throws Exception {
        Set<String> hosts = new LinkedHashSet<>();
        String subnet = System.getProperty("melvavo.scan.subnet");
        if (subnet != null && !subnet.isBlank()) {
            String[] parts = subnet.trim().split("/");
            addHosts(hosts, InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
        } else {
            for (Map.Entry<InterfaceAddress, NetworkInterface> network : DeviceInfo.ipv4Networks().entrySet()) {
                // Loopback networks are skipped. A wider network such as /16 is narrowed to the
                // /24 around the interface's address, while a narrower one such as /28 stays as it
                // is.
                if (!network.getValue().isLoopback()) {
                    // At most the 254 hosts of the /24 around the interface's address.
                    addHosts(hosts, network.getKey().getAddress(), Math.max(24, network.getKey().getNetworkPrefixLength()));
                }
            }
        }

        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        try {
            List<Future<DeviceInfo>> probes = new ArrayList<>();
            for (String host : hosts) {
                probes.add(pool.submit(() -> probe(host)));
            }
            List<DeviceInfo> devices = new ArrayList<>();
            // Results are taken in submission order, so devices come out in the order of the host
            // set; get blocks until each probe ends.
            for (Future<DeviceInfo> probe : probes) {
                DeviceInfo device = probe.get();
                if (device != null) {
                    devices.add(device);
                }
            }
            return devices;
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * Fügt die Rechneradressen des Netzes hinzu, ohne Netz- und Broadcastadresse.
     * */
    private static void addHosts(Set<String> hosts, InetAddress address, int prefix) {
        int size = 1 << (32 - prefix);
        int network = DeviceInfo.toInt(address) & -size;
        int first = size > 2 ? 1 : 0;
        int last = size > 2 ? size - 2 : size - 1;
        for (int offset = first; offset <= last; offset++) {
            int host = network + offset;
            hosts.add(((host >>> 24) & 0xff) + "." + ((host >>> 16) & 0xff) + "." + ((host >>> 8) & 0xff) + "." + (host & 0xff));
        }
    }

    private static DeviceInfo probe(String ip) {
        try {
            HttpURLConnection connection = NetworkReachability.openWebInterface(ip, TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                // Only the first 65536 bytes are read and decoded as UTF-8; a device name beyond
                // that is not seen.
                String page = new String(in.readNBytes(65536), StandardCharsets.UTF_8);
                String type = DeviceInfo.deviceTypeNamedIn(page);
                if (type == null) {
                    return null;
                }
                Matcher title = TITLE.matcher(page);
                // The title is the first title element's text, which may span lines; a page
                // without one gives an empty title.
                return new DeviceInfo(ip, title.find() ? title.group(1).trim() : "", type, "", "", "http://" + ip + "/");
            } finally {
                connection.disconnect();
            }
        } catch (Exception exception) {
            // No web interface on this host.
            return null;
        }
    }
}
