/*
 * Discovers Velobox and SmartCube devices over SSDP. scan sends one M-SEARCH datagram, listens for
 * answers for three seconds and, per host taken from the LOCATION header, keeps the first answer
 * whose header values name a device type. toDevice then fetches the UPnP description at that
 * location and builds a DeviceInfo. It prefers the description's fields and falls back to the
 * answer's headers when the description cannot be read.
 */
package melvavo.utils;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Sucht Geräte per SSDP (HTTP über UDP). Adresse und Port sind über
 * melvavo.ssdp.address und melvavo.ssdp.port einstellbar.
 * */
public class SSDPClient {

    private static final int SEARCH_MILLIS = 3000;
    private static final int DESCRIPTION_TIMEOUT_MILLIS = 2000;

    /**
     * Sendet eine M-SEARCH-Anfrage und sammelt die Antworten der Velobox- und
     * SmartCube-Geräte, ein Eintrag je Gerät.
     * */
    public List<DeviceInfo> scan() throws Exception {
        String address = System.getProperty("melvavo.ssdp.address", "239.255.255.250");
        // A missing or unparsable port property leaves 1900.
        int port = Integer.getInteger("melvavo.ssdp.port", 1900);
        // MX 2 lets devices delay their answer by up to two seconds, inside the three-second
        // listening window.
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + address + ":" + port + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 2\r\n"
                + "ST: ssdp:all\r\n\r\n";

        // Keyed by the IP from LOCATION, so a device answering for several search targets counts once.
        Map<String, Map<String, String>> answers = new LinkedHashMap<>();
        // The socket binds to a free local port, and answers are sent back to it directly.
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = request.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), port));

            long deadline = System.currentTimeMillis() + SEARCH_MILLIS;
            byte[] buffer = new byte[8192];
            while (System.currentTimeMillis() < deadline) {
                // The timeout is the time left until the deadline, at least 1 ms, since 0 would
                // mean waiting forever.
                socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException timeout) {
                    break;
                }
                // The text is decoded before the next receive reuses the buffer; answers over 8192
                // bytes are cut off.
                Map<String, String> headers = parseHeaders(
                        new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                String location = headers.get("LOCATION");
                // Only header values are searched for a device name, not header names.
                if (location == null || DeviceInfo.deviceTypeNamedIn(String.join(" ", headers.values())) == null) {
                    continue;
                }
                // A LOCATION that is not a valid URI makes URI.create throw, which ends scan with
                // that exception.
                String host = URI.create(location).getHost();
                if (host != null) {
                    answers.putIfAbsent(host, headers);
                }
            }
        }

        List<DeviceInfo> devices = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> answer : answers.entrySet()) {
            devices.add(toDevice(answer.getKey(), answer.getValue()));
        }
        return devices;
    }

    static Map<String, String> parseHeaders(String response) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line : response.split("\r?\n")) {
            int colon = line.indexOf(':');
            // The status line has no colon and is skipped.
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /**
     * Liest die UPnP-Gerätebeschreibung; ist sie nicht lesbar, bleibt es bei den
     * Angaben der Antwort.
     * */
    private DeviceInfo toDevice(String ip, Map<String, String> headers) {
        String location = headers.get("LOCATION");
        String type = DeviceInfo.deviceTypeNamedIn(String.join(" ", headers.values()));
        String usn = headers.getOrDefault("USN", "");
        // A USN of uuid:abc-123::upnp:rootdevice gives abc-123; a USN without the uuid: prefix
        // gives an empty serial.
        String serial = usn.startsWith("uuid:") ? usn.substring(5).split("::")[0] : "";
        try {
            URLConnection connection = new URL(location).openConnection();
            connection.setConnectTimeout(DESCRIPTION_TIMEOUT_MILLIS);
            connection.setReadTimeout(DESCRIPTION_TIMEOUT_MILLIS);
            Document description;
            try (InputStream in = connection.getInputStream()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // A description that declares a DOCTYPE fails to parse and takes the fallback in
                // the catch.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                description = factory.newDocumentBuilder().parse(in);
            }
            String presentation = text(description, "presentationURL");
            String webUrl = presentation.isEmpty() ? "" : URI.create(location).resolve(presentation).toString();
            String serialNumber = text(description, "serialNumber");
            return new DeviceInfo(ip, text(description, "friendlyName"),
                    firstNonEmpty(text(description, "modelName"), type),
                    text(description, "firmwareVersion"),
                    firstNonEmpty(serialNumber, serial), webUrl);
        } catch (Exception exception) {
            System.err.println("Gerätebeschreibung nicht lesbar: " + location + " (" + exception.getMessage() + ")");
            // Only the header data remain: no title, firmware or web URL.
            return new DeviceInfo(ip, "", type, "", serial, "");
        }
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        // The first element with that tag anywhere in the document counts, trimmed.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String firstNonEmpty(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }
}
