/*
 * Stand-in for the measuring devices on the network (Velobox, SmartCube), which are hardware and
 * can't be had here. Not part of the program; start it with `java stubs/DeviceStandIn.java`.
 *
 * It plays several devices on loopback addresses: it answers an SSDP M-SEARCH sent to
 * 127.0.0.1:1900 with one answer per device and search target, and serves each running device's
 * web page and UPnP device description on its own address, port 80 (root needed):
 *   127.0.0.2  Velobox, web interface running
 *   127.0.0.3  SmartCube, web interface running
 *   127.0.0.4  Velobox, web interface off (answers SSDP only)
 *   127.0.0.5  a printer: answers SSDP and serves a page, but is no Velobox or SmartCube
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class DeviceStandIn {

    record Device(String ip, String server, String name, String model, String serial, String firmware, boolean web) {
    }

    static final List<Device> DEVICES = List.of(
            new Device("127.0.0.2", "Linux/5.10 UPnP/1.0 Velobox/2.4", "Velobox Studio", "Velobox", "VB-1001", "2.4.1", true),
            new Device("127.0.0.3", "Linux/5.10 UPnP/1.0 SmartCube/1.2", "SmartCube Lab", "SmartCube", "SC-2002", "1.2.0", true),
            new Device("127.0.0.4", "Linux/5.10 UPnP/1.0 Velobox/2.3", "Velobox Shop", "Velobox", "VB-1003", "2.3.7", false),
            new Device("127.0.0.5", "Linux/4.19 UPnP/1.0 Printer/3.1", "Office Printer", "Printer", "PR-5005", "3.1", true));

    public static void main(String[] args) throws Exception {
        for (Device device : DEVICES) {
            if (device.web()) {
                serveWeb(device);
            }
        }
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 1900))) {
            System.out.println("ready: SSDP on 127.0.0.1:1900");
            byte[] buffer = new byte[4096];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!request.startsWith("M-SEARCH")) {
                    continue;
                }
                String st = header(request, "ST");
                for (Device device : DEVICES) {
                    // Like real devices, each answers "ssdp:all" once for the root device and once for itself.
                    List<String> targets = "ssdp:all".equals(st)
                            ? List.of("upnp:rootdevice", "uuid:" + device.serial())
                            : List.of(st);
                    for (String target : targets) {
                        byte[] answer = ("HTTP/1.1 200 OK\r\n"
                                + "CACHE-CONTROL: max-age=1800\r\n"
                                + "EXT:\r\n"
                                + "LOCATION: http://" + device.ip() + ":80/description.xml\r\n"
                                + "SERVER: " + device.server() + "\r\n"
                                + "ST: " + target + "\r\n"
                                + "USN: uuid:" + device.serial() + "::" + target + "\r\n\r\n")
                                .getBytes(StandardCharsets.US_ASCII);
                        // Answers at once and ignores the MX header, whereas SSDP devices wait a
                        // random delay of up to MX seconds before they reply.
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                }
            }
        }
    }

    static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    static void serveWeb(Device device) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(device.ip()), 80), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/description.xml")) {
                send(exchange, "text/xml", "<?xml version=\"1.0\"?>\n"
                        + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                        + "<friendlyName>" + device.name() + "</friendlyName>"
                        + "<modelName>" + device.model() + "</modelName>"
                        + "<serialNumber>" + device.serial() + "</serialNumber>"
                        + "<firmwareVersion>" + device.firmware() + "</firmwareVersion>"
                        + "<presentationURL>/</presentationURL>"
                        + "</device></root>\n");
            } else if (path.equals("/report.csv")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.csv\"");
                send(exchange, "text/csv", "serial,firmware\n" + device.serial() + "," + device.firmware() + "\n");
            } else if (path.equals("/") || path.equals("/upload")) {
                String uploaded = exchange.getRequestMethod().equals("POST")
                        ? "<p>Received " + exchange.getRequestBody().readAllBytes().length + " bytes.</p>" : "";
                send(exchange, "text/html", "<!DOCTYPE html><html><head><title>" + device.name() + "</title></head><body>"
                        + "<h1>" + device.model() + " web interface</h1>" + uploaded
                        + "<p>Serial " + device.serial() + ", firmware " + device.firmware() + "</p>"
                        + "<p><a href=\"/report.csv\">Download report</a></p>"
                        + "<form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\">"
                        + "<input type=\"file\" name=\"file\"> <input type=\"submit\" value=\"Upload\"></form>"
                        + "</body></html>");
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
    }

    static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
