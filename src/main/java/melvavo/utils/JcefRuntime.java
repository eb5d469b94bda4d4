/*
 * Lazily builds one process-wide Chromium runtime through the jcefmaven CefAppBuilder and keeps
 * its install files, caches, profile and log under the .melvavo folder in the user's home. getApp
 * creates the instance under LOCK, with an unlocked fast path on the volatile field. createClient
 * goes through getApp and stores any failure in initializationFailure, so later calls throw at
 * once with that cause instead of starting Chromium again. preloadAsync runs createClient on a
 * daemon thread and keeps the client it gets. shutdown and the TERMINATED state callback both
 * clear app and preloadClient, so the next getApp builds a new instance.
 */
package melvavo.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;

import org.cef.CefApp;
import org.cef.CefClient;

/**
 * Verwaltet die globale CEF-Instanz.
 * Die Chromium-Laufzeitdateien werden unterhalb des Home-Verzeichnisses
 * gespeichert.
 * */
public final class JcefRuntime {

    /**
     * Guards creation and teardown of app and preloadClient, and is shared by getApp, shutdown and
     * the state callback.
     */
    private static final Object LOCK = new Object();

    /**
     * Volatile so the unlocked read at the start of getApp sees an instance built by another
     * thread.
     */
    private static volatile CefApp app;
    private static volatile CefClient preloadClient;
    /**
     * Once set, createClient throws straight away without touching Chromium, and no shown code
     * resets it.
     */
    private static volatile Throwable initializationFailure;

    /**
     * Read once when the class loads; Boolean.getBoolean is true only if the system property
     * equals "true", ignoring case.
     */
    private static final boolean SAFE_GPU_MODE =
            Boolean.getBoolean("melvavo.safeGpu");

    /**
     * Fehler der nativen Chromium-Initialisierung.
     * */
    public static final class ChromiumInitializationException extends Exception {

        private ChromiumInitializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private JcefRuntime() {
        // Hilfsklasse ohne Instanzen.
    }

    /**
     * Liefert die gemeinsame CEF-Instanz. Beim ersten Aufruf wird Chromium
     * initialisiert.
     * */
    public static CefApp getApp() throws Exception {
        // Copied into a local so the null check and the return use the same value even if shutdown
        // clears the field meanwhile.
        CefApp current = app;
        if (current != null) {
            return current;
        }

        synchronized (LOCK) {
            // Second check under the lock, because another thread may have built the instance
            // while this one was waiting.
            if (app != null) {
                return app;
            }

            // Runs while app is still null, before this call builds any Chromium instance.
            BrowserDataManager.deleteRequestedData();

            Path installDir = getInstallDir();
            Path cacheDir = getCacheDir();
            Path profileDir = getProfileDir();
            Path logDir = getLogDir();
            // createDirectories does nothing for folders that already exist, so repeated builds
            // after shutdown are fine.
            Files.createDirectories(installDir);
            Files.createDirectories(cacheDir);
            Files.createDirectories(profileDir);
            Files.createDirectories(logDir);

            CefAppBuilder builder = new CefAppBuilder();
            builder.setInstallDir(installDir.toFile());
            builder.getCefSettings().windowless_rendering_enabled = false;
            // cache_path is the Default folder inside root_cache_path, which keeps the profile
            // beneath the root cache as CEF expects.
            builder.getCefSettings().root_cache_path = cacheDir.toString();
            builder.getCefSettings().cache_path = profileDir.toString();
            // Integer.getInteger yields 0 when the property is missing or not a number, so the
            // port stays unset; for example 9222 is applied, while 0 or 70000 fails the range
            // check.
            int remoteDebuggingPort = Integer.getInteger(
                    "melvavo.remoteDebuggingPort", 0);
            if (remoteDebuggingPort > 0 && remoteDebuggingPort <= 65535) {
                builder.getCefSettings().remote_debugging_port =
                        remoteDebuggingPort;
            }
            builder.getCefSettings().log_file = getLogFile().toString();

            // On macOS these flags are always added, whatever the safeGpu property says; elsewhere
            // only with -Dmelvavo.safeGpu=true.
            if (SAFE_GPU_MODE || isMac()) {
                builder.addJcefArgs("--disable-gpu");
                builder.addJcefArgs("--disable-gpu-compositing");
                builder.addJcefArgs("--disable-accelerated-2d-canvas");
                builder.addJcefArgs("--disable-accelerated-video-decode");
                builder.addJcefArgs("--disable-accelerated-video-encode");
                builder.addJcefArgs("--disable-gpu-sandbox");
                if (isMac()) {
                    builder.addJcefArgs(
                            "--disable-features=UseSkiaRenderer,Metal,CanvasOopRasterization,Vulkan");
                }
            }

            // Nicht benötigte Chromium-Hintergrunddienste abschalten.
            builder.addJcefArgs("--disable-background-networking");
            builder.addJcefArgs("--disable-component-update");
            builder.addJcefArgs("--disable-default-apps");
            builder.addJcefArgs("--disable-extensions");

            builder.setAppHandler(new MavenCefAppHandlerAdapter() {
                @Override
                public void stateHasChanged(CefApp.CefAppState state) {
                    // On TERMINATED the fields are cleared under LOCK, so a later getApp builds a
                    // fresh instance instead of returning a dead one.
                    if (state == CefApp.CefAppState.TERMINATED) {
                        synchronized (LOCK) {
                            preloadClient = null;
                            app = null;
                        }
                    } else if (state == CefApp.CefAppState.INITIALIZATION_FAILED) {
                        // Only records the failure; createClient turns it into a
                        // ChromiumInitializationException on the next call.
                        initializationFailure = new IllegalStateException(
                                "JCEF initialization failed; log: " + getLogFile());
                    }
                }
            });

            // app is assigned only after all settings are in place, so a thread on the fast path
            // never gets a half-configured builder result.
            app = builder.build();
            return app;
        }
    }

    /**
     * Erstellt einen neuen CEF-Client; Initialisierungsfehler werden als
     * ChromiumInitializationException gemeldet.
     * */
    public static CefClient createClient() throws ChromiumInitializationException {
        Throwable previousFailure = initializationFailure;
        if (previousFailure != null) {
            throw createInitializationException(previousFailure);
        }

        try {
            CefApp current = getApp();
            // getApp can return an instance whose native start has already failed, so the state is
            // checked before creating a client.
            if (CefApp.getState() == CefApp.CefAppState.INITIALIZATION_FAILED) {
                IllegalStateException failure = new IllegalStateException(
                        "JCEF befindet sich im Zustand INITIALIZATION_FAILED");
                initializationFailure = failure;
                throw createInitializationException(failure);
            }

            CefClient client = current.createClient();
            // Checked again because the native start can fail only once the first client is
            // created; the client is then disposed, and any dispose error is attached as
            // suppressed.
            if (CefApp.getState()
                    == CefApp.CefAppState.INITIALIZATION_FAILED) {
                IllegalStateException failure = new IllegalStateException(
                        "Die native Chromium-Initialisierung ist fehlgeschlagen");
                initializationFailure = failure;
                try {
                    client.dispose();
                } catch (Exception disposeException) {
                    failure.addSuppressed(disposeException);
                }
                throw createInitializationException(failure);
            }
            return client;
        } catch (ChromiumInitializationException exception) {
            throw exception;
        } catch (Exception | LinkageError exception) {
            initializationFailure = exception;
            throw createInitializationException(exception);
        }
    }

    /**
     * Startet die Chromium-Initialisierung in einem Hintergrund-Thread.
     * */
    public static void preloadAsync() {
        preloadAsync(null);
    }

    /**
     * Startet die Chromium-Initialisierung in einem Hintergrund-Thread und
     * meldet Fehler an den übergebenen Handler.
     * */
    public static void preloadAsync(
            Consumer<ChromiumInitializationException> failureHandler) {
        Thread thread = new Thread(() -> {
            try {
                // Der erste Client löst die Initialisierung von JCEF aus.
                preloadClient = createClient();
                System.out.println("Chromium initialized and preloaded");
            } catch (ChromiumInitializationException exception) {
                System.err.println("Chromium konnte nicht initialisiert werden:");
                exception.printStackTrace();
                if (failureHandler != null) {
                    failureHandler.accept(exception);
                }
            }
        }, "CEF-Preload");
        // Daemon thread, so a slow or hanging Chromium start does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Beendet Chromium und gibt die nativen Ressourcen frei.
     * */
    public static void shutdown() {
        synchronized (LOCK) {
            // Does nothing if Chromium was never built or has already been shut down.
            if (app == null) {
                return;
            }
            try {
                app.dispose();
            } catch (Exception exception) {
                System.err.println("Fehler beim Beenden von Chromium: "
                        + exception.getMessage());
            } finally {
                // Cleared in finally, so even when dispose throws, the next getApp builds a new
                // instance rather than returning the disposed one.
                preloadClient = null;
                app = null;
            }
        }
    }

    public static Path getLogFile() {
        // Resolves to .melvavo/logs/jcef.log under the home folder; the same path goes into the
        // CEF settings and into every error message.
        return getLogDir().resolve("jcef.log");
    }

    private static ChromiumInitializationException createInitializationException(
            Throwable cause) {
        // Every start failure gets the same user-facing text pointing at the log file, with the
        // real error kept as the cause.
        String message = "Der integrierte Chromium-Browser konnte nicht gestartet werden. "
                + "Details stehen in:\n" + getLogFile();
        return new ChromiumInitializationException(message, cause);
    }

    static Path getBaseDir() {
        // Falls back to "." (the working directory) when user.home is not set.
        String home = System.getProperty("user.home", ".");
        return Paths.get(home, ".melvavo");
    }

    private static Path getInstallDir() {
        return getBaseDir().resolve("jcef");
    }

    private static Path getCacheDir() {
        return getBaseDir().resolve("cef-cache");
    }

    static Path getProfileDir() {
        return getCacheDir().resolve("Default");
    }

    private static Path getLogDir() {
        return getBaseDir().resolve("logs");
    }

    private static boolean isMac() {
        // For example "Mac OS X" lowercases to "mac os x" and matches.
        String operatingSystem = System.getProperty("os.name", "").toLowerCase();
        return operatingSystem.contains("mac");
    }
}
