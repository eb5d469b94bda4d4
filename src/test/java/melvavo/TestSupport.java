/*
 * Helpers shared by the Swing and device tests. startStandIn runs stubs/DeviceStandIn.java in a
 * separate JVM and blocks until it reports ready. onEdt runs a task on the event thread and hands
 * its result or exception back to the caller. waitFor polls a condition there. field reads private
 * fields by reflection, and visibleWindow and disposeAllWindows find and close windows.
 */
package melvavo;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Starts the device stand-in from stubs/ once per test run, and waits on the Swing event thread.
 */
public final class TestSupport {

    private static Process standIn;

    private TestSupport() {
    }

    public static synchronized void startStandIn() throws Exception {
        // synchronized together with this check means test classes that all call startStandIn
        // launch just one process per JVM.
        if (standIn != null) {
            return;
        }
        // Runs the single-file source with the tests' own java binary. Error output is merged into
        // standard output so one reader sees it all.
        standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/DeviceStandIn.java").redirectErrorStream(true).start();
        // The shutdown hook ends the process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        // Blocks until the first line. The stub prints "ready" only after its web servers started
        // and the SSDP socket was bound, so a failed bind shows up here as null or an exception
        // line instead.
        String line = output.readLine();
        if (line == null || !line.startsWith("ready")) {
            throw new IllegalStateException("device stand-in did not start: " + line);
        }
    }

    public static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // invokeAndWait blocks until the task has run, and it throws an Error if called from the
        // event thread itself. An exception from the task is kept and rethrown as it is in the
        // calling thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The condition is checked on the event thread every 100 ms, and the test fails once 20
        // seconds pass without it becoming true.
        long deadline = System.currentTimeMillis() + 20000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the owner's own class, not its superclasses. The cast to
        // T is unchecked, so a wrong type shows up as a ClassCastException at the caller.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    public static <T extends Window> T visibleWindow(Class<T> type) {
        // Window.getWindows also lists disposed windows, so isShowing keeps only the displayed
        // ones; the first match wins.
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    public static void disposeAllWindows() throws Exception {
        onEdt(() -> {
            // Disposes every window the JVM knows, including dialogs and hidden frames left by the
            // test.
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }
}
