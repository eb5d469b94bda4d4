/*
 * Runs SSDPClient and NetworkReachability directly against the DeviceStandIn process, which
 * answers each search twice per device and serves a description only for devices with a web
 * server.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melvavo.TestSupport;

class DiscoveryTest {

    @BeforeAll
    static void startDevices() throws Exception {
        TestSupport.startStandIn();
    }

    @Test
    void ssdpKeepsOneEntryPerNamedDeviceAndReadsItsDescription() throws Exception {
        List<DeviceInfo> devices = new SSDPClient().scan();

        // The printer is left out, and each device answers twice but counts once.
        assertEquals(List.of("127.0.0.2", "127.0.0.3", "127.0.0.4"), devices.stream().map(DeviceInfo::getIp).sorted().toList());
        DeviceInfo studio = devices.stream().filter(d -> d.getIp().equals("127.0.0.2")).findFirst().orElseThrow();
        assertEquals("Velobox Studio", studio.getTitle());
        assertEquals("2.4.1", studio.getFirmwareVersion());
        assertEquals("VB-1001", studio.getSerialNumber());
        assertEquals("http://127.0.0.2:80/", studio.getWebUrl());
        assertEquals("velobox-studio", studio.getHostName());
        assertEquals("Loopback", studio.getInterfaceType());

        // Its description can't be read: what the answer says remains.
        DeviceInfo shop = devices.stream().filter(d -> d.getIp().equals("127.0.0.4")).findFirst().orElseThrow();
        assertEquals("", shop.getTitle());
        assertEquals("Velobox", shop.getDeviceType());
        assertEquals("VB-1003", shop.getSerialNumber());
    }

    @Test
    void reachabilityNamesWhyADeviceDoesNotAnswer() {
        NetworkReachability.ReachabilityResult running = NetworkReachability.checkVelobox("127.0.0.2");
        // The message is passed as the assertion text, so a failure shows why the device counted
        // as unreachable.
        assertTrue(running.isReachable(), running.getMessage());

        NetworkReachability.ReachabilityResult off = NetworkReachability.checkVelobox("127.0.0.4");
        assertFalse(off.isReachable());
        assertTrue(off.getMessage().contains("refused"), off.getMessage());
    }
}
