package melvavo.utils;

import java.awt.Component;
import java.awt.Desktop;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Prüft beim Start, ob eine neuere Version angeboten wird. Die Adresse der
 * Versionsbeschreibung ist über melvavo.updateUrl einstellbar.
 * */
public final class UpdateManager {

    private static final String DEFAULT_UPDATE_URL = "https://www.maker.example/melvavo/update.properties";

    private UpdateManager() {
        // Hilfsklasse ohne Instanzen.
    }

    /**
     * Startet die Prüfung in einem Hintergrund-Thread.
     * */
    public static void checkForUpdatesAsync(Component parent) {
        Thread thread = new Thread(() -> checkForUpdates(parent, getCurrentVersion()), "update-check");
        // Daemon, so a slow or hanging download never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Version aus dem Manifest der Jar-Datei; null beim Start aus Klassen.
     * */
    public static String getCurrentVersion() {
        return UpdateManager.class.getPackage().getImplementationVersion();
    }

    /**
     * Liest die Versionsbeschreibung und bietet eine neuere Version an; alles
     * andere, auch ein Fehler, wird nur protokolliert.
     * */
    static void checkForUpdates(Component parent, String currentVersion) {
        // isNewer would throw on a null version, so a start from classes skips the check.
        if (currentVersion == null) {
            System.out.println("Updateprüfung übersprungen: keine Versionsangabe");
            return;
        }
        String updateUrl = System.getProperty("melvavo.updateUrl", DEFAULT_UPDATE_URL);
        Properties latest = new Properties();
        // Any failure, from a malformed URL to a read error, ends the check without a dialog.
        try (InputStream in = new URL(updateUrl).openStream()) {
            latest.load(in);
        } catch (Exception exception) {
            System.out.println("Updateprüfung nicht möglich: " + exception);
            return;
        }
        // A missing version reads as 0 in every part, so it is never offered.
        String version = latest.getProperty("version", "");
        String downloadUrl = latest.getProperty("downloadUrl", "");
        if (!isNewer(version, currentVersion)) {
            System.out.println("Keine neuere Version: " + version);
            return;
        }
        // Swing needs the dialog on the event thread; posting it also lets this thread end without
        // waiting for the answer.
        SwingUtilities.invokeLater(() -> {
            ResourceBundle bundle = ResourceBundle.getBundle("melvavo/Bundle");
            int answer = JOptionPane.showConfirmDialog(parent,
                    MessageFormat.format(bundle.getString("UpdateManager.message"), version, currentVersion),
                    bundle.getString("UpdateManager.title"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
                try {
                    Desktop.getDesktop().browse(new URI(downloadUrl));
                } catch (Exception exception) {
                    System.err.println("Downloadseite konnte nicht geöffnet werden: " + exception.getMessage());
                }
            }
        });
    }

    /**
     * Vergleicht die Versionen Teil für Teil als Zahlen; fehlende Teile zählen als 0.
     * */
    static boolean isNewer(String candidate, String current) {
        // Example: "1.10.0" against "1.9.3" gives 1 - 1 = 0, then 10 - 9 = 1, so it is newer;
        // "1.0.0" against "1.0" is 0 in every part, so it is not.
        String[] candidateParts = candidate.trim().split("\\.");
        String[] currentParts = current.trim().split("\\.");
        for (int i = 0; i < Math.max(candidateParts.length, currentParts.length); i++) {
            long difference = number(candidateParts, i) - number(currentParts, i);
            if (difference != 0) {
                return difference > 0;
            }
        }
        return false;
    }

    private static long number(String[] parts, int index) {
        // Only the leading digits count, so "2-SNAPSHOT" is 2.
        String digits = index < parts.length ? parts[index].replaceAll("^(\\d*).*$", "$1") : "";
        // A part with more digits than a long holds makes parseLong throw NumberFormatException.
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
