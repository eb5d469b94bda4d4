package melvavo.utils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Prüft, ob die Weboberfläche eines Geräts antwortet.
 * */
public final class NetworkReachability {

    /**
     * The timeout applies to connect and to read separately, so one check can take about twice
     * this.
     */
    private static final int TIMEOUT_MILLIS = 2000;

    /**
     * Ergebnis einer Erreichbarkeitsprüfung.
     * */
    public static final class ReachabilityResult {

        private final boolean reachable;
        private final String message;

        private ReachabilityResult(boolean reachable, String message) {
            this.reachable = reachable;
            this.message = message;
        }

        public boolean isReachable() {
            return reachable;
        }

        public String getMessage() {
            return message;
        }
    }

    private NetworkReachability() {
        // Hilfsklasse ohne Instanzen.
    }

    /**
     * Fragt die Weboberfläche des Geräts ab; 2xx und 3xx gelten als erreichbar.
     * */
    public static ReachabilityResult checkVelobox(String ip) {
        try {
            HttpURLConnection connection = openWebInterface(ip, TIMEOUT_MILLIS);
            try {
                // This sends the request. With redirects off, a 3xx arrives here as its own code.
                int code = connection.getResponseCode();
                return code >= 200 && code < 400
                        ? new ReachabilityResult(true, "Reachable (HTTP " + code + ")")
                        : new ReachabilityResult(false, "Not reachable (HTTP " + code + ")");
            } finally {
                connection.disconnect();
            }
        } catch (ConnectException exception) {
            return new ReachabilityResult(false, "Not reachable: connection refused");
        } catch (SocketTimeoutException exception) {
            return new ReachabilityResult(false, "Not reachable: timed out");
        } catch (IOException exception) {
            return new ReachabilityResult(false, "Not reachable: " + exception.getMessage());
        }
    }

    /**
     * Öffnet eine Verbindung zur Weboberfläche (Port 80) mit den angegebenen Timeouts.
     * */
    static HttpURLConnection openWebInterface(String ip, int timeoutMillis) throws IOException {
        // ip goes into the URL unchanged and may be a host name or an IPv4 literal.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + ip + "/").openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        // Redirects count as reachable themselves; following them could lead off the device.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
