/*
 * Keeps at most one running instance per user account by holding an exclusive lock on melvavo.lock
 * in the .melvavo home folder for the life of the process. The instance that gets the lock also
 * opens a loopback server socket on a free port, writes the port to melvavo.port and accepts
 * connections on a daemon thread. A later start that fails to get the lock reads that port, sends
 * a single ACTIVATE line and reports whether it got through. Signals that arrive before
 * setActivationHandler is called are kept in a pending flag and replayed on registration, and
 * release undoes everything acquire set up.
 */
package melvavo.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stellt sicher, dass pro Benutzerkonto nur eine Anwendungsinstanz aktiv ist.
 *
 * <p>Die Prozessübergreifende Sperre erfolgt über eine Datei im Benutzer-Home.
 * Nur die erste Instanz hält diese Sperre. Zusätzliche Starts senden über einen
 * lokalen Socket ein Aktivierungssignal an die bereits laufende Instanz und
 * beenden sich anschließend.
 * */
public final class SingleInstanceManager {

    /**
     * Ergebnis eines Startversuchs.
     * */
    public enum AcquireResult {
        /**
         * This process holds the file lock and runs the activation server.
         */
        PRIMARY_INSTANCE,
        /**
         * Another process holds the lock and the ACTIVATE line was sent to its port.
         */
        EXISTING_INSTANCE_ACTIVATED,
        /**
         * Another process holds the lock, but no readable port file or connection was found within
         * the retries.
         */
        EXISTING_INSTANCE_NOT_REACHABLE
    }

    private static final String LOCK_FILENAME = "melvavo.lock";
    private static final String PORT_FILENAME = "melvavo.port";
    private static final String ACTIVATE_COMMAND = "ACTIVATE";

    private static final Object LOCK = new Object();

    /**
     * Set when a signal arrives before any handler is registered, and consumed at most once by
     * setActivationHandler.
     */
    private static final AtomicBoolean ACTIVATION_PENDING = new AtomicBoolean(false);

    /**
     * These four fields are changed only under LOCK inside acquire and release.
     */
    private static FileChannel lockChannel;
    private static FileLock fileLock;
    private static ServerSocket activationServer;
    private static Thread listenerThread;
    /**
     * Volatile because it is set on the caller's thread and read on the listener thread.
     */
    private static volatile Runnable activationHandler;

    private SingleInstanceManager() {
        // Hilfsklasse ohne Instanzen.
    }

    /**
     * Startet die Sperre für die aktuelle Anwendungsinstanz.
     *
     * <p>Falls bereits eine Instanz existiert, wird versucht, sie in den
     * Vordergrund zu bringen.
     */
    public static AcquireResult acquire() throws IOException {
        synchronized (LOCK) {
            // A repeated call in the process that already holds the lock returns PRIMARY_INSTANCE
            // without reopening anything.
            if (fileLock != null && fileLock.isValid()) {
                return AcquireResult.PRIMARY_INSTANCE;
            }

            Path baseDirectory = getBaseDirectory();
            Files.createDirectories(baseDirectory);

            Path lockFile = baseDirectory.resolve(LOCK_FILENAME);
            // Opened for writing because an exclusive FileChannel lock requires a writable
            // channel.
            lockChannel = FileChannel.open(
                    lockFile,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE
            );

            try {
                // tryLock returns null instead of blocking when another process holds the lock.
                fileLock = lockChannel.tryLock();
            } catch (OverlappingFileLockException exception) {
                // Derselbe Prozess hält bereits eine Sperre. Behandeln wie eine zweite Instanz.
                fileLock = null;
            }

            if (fileLock == null) {
                // Closing the channel here matters because this process will not hold the lock and
                // must not keep the file open.
                closeLockChannel();
                boolean activated = signalExistingInstance();
                return activated
                        ? AcquireResult.EXISTING_INSTANCE_ACTIVATED
                        : AcquireResult.EXISTING_INSTANCE_NOT_REACHABLE;
            }

            try {
                // The server starts only after the lock is held, so only the lock holder ever
                // writes the port file.
                startActivationServer(baseDirectory);
            } catch (IOException exception) {
                // release drops the lock and any port file, so a failed server start does not
                // leave the lock held by an instance nobody can reach.
                release();
                throw exception;
            }

            return AcquireResult.PRIMARY_INSTANCE;
        }
    }

    /**
     * Registriert die Aktion zum Vordergrundwechsel der primären Instanz.
     *
     * <p>Signale, die vor der Registrierung eintrafen, werden gespeichert und hier
     * sofort ausgeführt.
     */
    public static void setActivationHandler(Runnable handler) {
        activationHandler = handler;
        // getAndSet clears the flag atomically, so a stored signal runs the handler once, here on
        // the caller's thread.
        if (handler != null && ACTIVATION_PENDING.getAndSet(false)) {
            handler.run();
        }
    }

    /**
     * Schließt Server und Sperre. Wird beim sauberen Beenden der Anwendung
     * aufgerufen.
     */
    public static void release() {
        synchronized (LOCK) {
            Path portFile = getBaseDirectory().resolve(PORT_FILENAME);

            if (activationServer != null) {
                try {
                    // Closing the server makes the listener's blocked accept throw a
                    // SocketException, which it treats as the signal to stop.
                    activationServer.close();
                } catch (IOException exception) {
                    System.err.println(
                            "Aktivierungsserver konnte nicht geschlossen werden: "
                                    + exception.getMessage()
                    );
                }
                activationServer = null;
            }

            try {
                // The port file is removed before the lock is released, so a later start never
                // reads this instance's stale port while the lock is free.
                Files.deleteIfExists(portFile);
            } catch (IOException exception) {
                System.err.println(
                        "Instanz-Portdatei konnte nicht gelöscht werden: "
                                + exception.getMessage()
                );
            }

            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException exception) {
                    System.err.println(
                            "Instanzsperre konnte nicht freigegeben werden: "
                                    + exception.getMessage()
                    );
                }
                fileLock = null;
            }

            closeLockChannel();
            // The listener thread is not joined; it ends on its own once it sees the server closed
            // or null.
            listenerThread = null;
            activationHandler = null;
            ACTIVATION_PENDING.set(false);
        }
    }

    // Startet einen Server, der Aktivierungssignale der weiteren Anwendungsstarts annimmt.
    // Der Serverport wird zusammen mit der Sperre im Anwendungsverzeichnis abgelegt.
    private static void startActivationServer(Path baseDirectory) throws IOException {
        // Port 0 lets the system pick a free port, the backlog is 1, and binding to loopback keeps
        // other hosts from connecting.
        activationServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

        Path portFile = baseDirectory.resolve(PORT_FILENAME);
        // TRUNCATE_EXISTING overwrites a port left over from an earlier run.
        Files.writeString(
                portFile,
                Integer.toString(activationServer.getLocalPort()),
                StandardCharsets.US_ASCII,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
        );

        listenerThread = new Thread(
                SingleInstanceManager::listenForActivationRequests,
                "single-instance-listener"
        );
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    // Wartet blockierend auf weitere Starts und meldet sie dem registrierten Handler.
    private static void listenForActivationRequests() {
        while (true) {
            // The field is read again on each pass, so release setting it to null ends the loop.
            ServerSocket server = activationServer;
            if (server == null || server.isClosed()) {
                return;
            }

            // Each connection carries one line at most, and the socket is closed after it is read.
            try (
                    Socket socket = server.accept();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(
                                    socket.getInputStream(),
                                    StandardCharsets.US_ASCII
                            )
                    )
            ) {
                // readLine returns null if the peer closes without sending, which does not match;
                // any other text is ignored.
                if (ACTIVATE_COMMAND.equals(reader.readLine())) {
                    notifyActivationHandler();
                }
            } catch (SocketException exception) {
                // A closed server means release was called, which is a normal exit; any other
                // socket error is logged and the loop keeps accepting.
                if (server.isClosed()) {
                    return;
                }
                exception.printStackTrace();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    private static void notifyActivationHandler() {
        // Copied locally so a concurrent release setting the handler to null cannot strike between
        // the check and the run.
        Runnable handler = activationHandler;
        if (handler == null) {
            ACTIVATION_PENDING.set(true);
            return;
        }
        handler.run();
    }

    // Liest den Loopback-Port der bereits laufenden Instanz und sendet ein kleines Signal.
    private static boolean signalExistingInstance() {
        Path portFile = getBaseDirectory().resolve(PORT_FILENAME);
        // Ten tries with a 100 ms pause give the primary instance about one second to write its
        // port file after taking the lock.
        int retries = 10;

        for (int attempt = 0; attempt < retries; attempt++) {
            try {
                // A missing file skips straight to the pause and the next try.
                if (Files.isRegularFile(portFile)) {
                    String rawPort = Files.readString(
                            portFile,
                            StandardCharsets.US_ASCII
                    ).trim();
                    // For example, file content "51234\n" trims to port 51234, while an empty or
                    // half-written file throws NumberFormatException and is retried.
                    int port = Integer.parseInt(rawPort);

                    try (
                            Socket socket = new Socket(
                                    InetAddress.getLoopbackAddress(),
                                    port
                            );
                            PrintWriter writer = new PrintWriter(
                                    new OutputStreamWriter(
                                            socket.getOutputStream(),
                                            StandardCharsets.US_ASCII
                                    ),
                                    true
                            )
                    ) {
                        writer.println(ACTIVATE_COMMAND);
                    }
                    // Success means only that the line was written; it does not wait for the other
                    // instance to act on it.
                    return true;
                }
            } catch (IOException | NumberFormatException ignored) {
                // Portdatei fehlt oder ist unvollständig; erneut versuchen.
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag and gives up, reporting the instance as not
                // reachable.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return false;
    }

    private static void closeLockChannel() {
        if (lockChannel == null) {
            return;
        }

        try {
            lockChannel.close();
        } catch (IOException exception) {
            System.err.println(
                    "Instanz-Sperrdatei konnte nicht geschlossen werden: "
                            + exception.getMessage()
            );
        }
        lockChannel = null;
    }

    private static Path getBaseDirectory() {
        // Uses the same .melvavo folder that JcefRuntime.getBaseDir builds.
        return Path.of(System.getProperty("user.home", "."), ".melvavo");
    }
}
