/*
 * Starts the application through Main.main inside the test JVM, and a second time in a child JVM,
 * to check that the window appears with an icon and that a second start hands over to the running
 * instance and exits.
 */
package melvavo;

import static melvavo.TestSupport.visibleWindow;
import static melvavo.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import melvavo.utils.SingleInstanceManager;

class MainTest {

    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.disposeAllWindows();
    }

    @Test
    void startShowsTheNavigatorWindowWithTheAppIcon() throws Exception {
        Main.main(new String[0]);

        waitFor("the navigator window", () -> visibleWindow(FrmNavigator.class) != null);
        assertNotNull(visibleWindow(FrmNavigator.class).getIconImage());
    }

    @Test
    void secondStartActivatesTheRunningInstanceAndExits() throws Exception {
        // The test JVM takes the primary role first, so the child process finds an instance
        // already running. The handler counts the latch down when an activation arrives.
        assertEquals(SingleInstanceManager.AcquireResult.PRIMARY_INSTANCE, SingleInstanceManager.acquire());
        CountDownLatch activated = new CountDownLatch(1);
        SingleInstanceManager.setActivationHandler(activated::countDown);

        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        // The child gets the same class path and these system properties, so it uses the same home
        // folder and network settings as this JVM. A property that isn't set is passed as the text
        // "null".
        for (String setting : new String[]{"user.home", "jdk.net.hosts.file", "melvavo.ssdp.address", "melvavo.scan.subnet", "melvavo.updateUrl"}) {
            command.add("-D" + setting + "=" + System.getProperty(setting));
        }
        command.add("melvavo.Main");
        Process second = new ProcessBuilder(command).inheritIO().start();

        // A second instance that opened its window would keep running.
        assertTrue(second.waitFor(30, TimeUnit.SECONDS), "the second start did not exit");
        assertEquals(0, second.exitValue());
        // After the child ended with exit code 0, this instance must have received the activation
        // within 10 seconds.
        assertTrue(activated.await(10, TimeUnit.SECONDS));
    }
}
