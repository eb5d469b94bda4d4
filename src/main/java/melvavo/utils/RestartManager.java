package melvavo.utils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import melvavo.Main;

/**
 * Startet die Anwendung neu. Der neue Prozess erhält die Prozess-ID des alten
 * und wartet, bis dieser beendet ist.
 * */
public final class RestartManager {

    private static final String PREVIOUS_PROCESS_ARGUMENT = "--restart-after=";
    private static final long WAIT_SECONDS = 30;

    private RestartManager() {
        // Hilfsklasse ohne Instanzen.
    }

    /**
     * Startet dasselbe Programm mit denselben JVM-Optionen erneut und beendet
     * diesen Prozess.
     * */
    public static void restartApplication() throws IOException {
        List<String> command = new ArrayList<>();
        // When the system does not report the running command, the java of java.home is used.
        command.add(ProcessHandle.current().info().command()
                .orElse(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // These are the JVM options only; the program's own arguments are not passed on.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());

        // Started with -jar, the manifest also carries the JVM options JCEF needs, so the jar is started the same way.
        Path codeSource;
        try {
            codeSource = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception exception) {
            throw new IOException("Programmpfad nicht ermittelbar", exception);
        }
        // A regular file is the jar; otherwise the program runs from a class directory.
        if (Files.isRegularFile(codeSource)) {
            command.add("-jar");
            command.add(codeSource.toString());
        } else {
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add(Main.class.getName());
        }
        command.add(PREVIOUS_PROCESS_ARGUMENT + ProcessHandle.current().pid());

        // The new process shares this console. It is started before exit and waits on this pid.
        new ProcessBuilder(command).inheritIO().start();
        // The shutdown hook stops Chromium and frees the instance slot the new process waits for.
        System.exit(0);
    }

    /**
     * Wartet (begrenzt), bis der in den Argumenten genannte vorherige Prozess
     * beendet ist; ohne dieses Argument kehrt sie sofort zurück.
     * */
    public static void waitForPreviousProcess(String[] args) {
        // Every matching argument is waited for in turn.
        for (String arg : args) {
            if (!arg.startsWith(PREVIOUS_PROCESS_ARGUMENT)) {
                continue;
            }
            try {
                long pid = Long.parseLong(arg.substring(PREVIOUS_PROCESS_ARGUMENT.length()));
                // If the process no longer exists, nothing is waited for.
                ProcessHandle.of(pid).ifPresent(previous -> {
                    try {
                        // After at most WAIT_SECONDS the start goes on, even if the old process is
                        // still alive.
                        previous.onExit().get(WAIT_SECONDS, TimeUnit.SECONDS);
                    } catch (Exception exception) {
                        System.err.println("Vorheriger Prozess " + pid + " ist nicht beendet: " + exception);
                    }
                });
            } catch (NumberFormatException exception) {
                System.err.println("Ungültige Prozess-ID: " + arg);
            }
        }
    }
}
