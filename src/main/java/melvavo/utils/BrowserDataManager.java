package melvavo.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Löscht Browserdaten aus dem Chromium-Profil. Da Chromium die Dateien
 * während des Betriebs hält, wird eine Löschung nur vorgemerkt und beim
 * nächsten Start vor dem Öffnen des Profils ausgeführt.
 * */
public final class BrowserDataManager {

    /**
     * The marker files live in the base directory; the folders they name live in the profile
     * directory.
     */
    private static final String CACHE_REQUEST = "delete-cache.request";
    private static final String STORAGE_REQUEST = "delete-storage.request";

    private static final List<String> CACHE_FOLDERS = List.of("Cache", "Code Cache", "GPUCache");
    private static final List<String> STORAGE_FOLDERS = List.of("Local Storage", "Session Storage", "IndexedDB");

    private BrowserDataManager() {
        // Hilfsklasse ohne Instanzen.
    }

    /**
     * Merkt das Leeren des Browsercaches für den nächsten Start vor.
     * */
    public static void requestCacheDeletion() throws IOException {
        request(CACHE_REQUEST);
    }

    /**
     * Merkt das Löschen von Local Storage, Session Storage und IndexedDB für den
     * nächsten Start vor.
     * */
    public static void requestLocalStorageDeletion() throws IOException {
        request(STORAGE_REQUEST);
    }

    /**
     * Löscht die vorgemerkten Daten und danach die Vormerkungen.
     * */
    public static void deleteRequestedData() throws IOException {
        // If deleting the cache throws, the storage request is not handled on this start.
        deleteIfRequested(CACHE_REQUEST, CACHE_FOLDERS);
        deleteIfRequested(STORAGE_REQUEST, STORAGE_FOLDERS);
    }

    private static void request(String marker) throws IOException {
        // The base directory may not exist yet when the first request is made.
        Files.createDirectories(JcefRuntime.getBaseDir());
        // The marker is empty; only its existence counts. Requesting twice just rewrites it.
        Files.writeString(JcefRuntime.getBaseDir().resolve(marker), "");
    }

    private static void deleteIfRequested(String marker, List<String> folders) throws IOException {
        Path request = JcefRuntime.getBaseDir().resolve(marker);
        if (!Files.exists(request)) {
            return;
        }
        for (String folder : folders) {
            Path path = JcefRuntime.getProfileDir().resolve(folder);
            if (!Files.exists(path)) {
                continue;
            }
            // Deepest entries first, so every folder is empty when it is deleted.
            try (Stream<Path> entries = Files.walk(path)) {
                // The entries are collected before any is deleted. Reverse path order puts
                // Cache/x/y before Cache/x before Cache.
                for (Path entry : entries.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(entry);
                }
            }
        }
        // The request is removed only after its folders are gone, so a failed deletion is retried next start.
        Files.delete(request);
        System.out.println("Browserdaten gelöscht: " + folders);
    }
}
