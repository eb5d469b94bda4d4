/*
 * Checks the numeric version comparison of UpdateManager.isNewer, and that checkForUpdates shows a
 * dialog for a newer version and none when the update file can't be read. Windows are disposed
 * after each test.
 */
package melvavo.utils;

import static melvavo.TestSupport.onEdt;
import static melvavo.TestSupport.visibleWindow;
import static melvavo.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import melvavo.TestSupport;

class UpdateManagerTest {

    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.disposeAllWindows();
    }

    @Test
    void versionPartsAreComparedAsNumbers() {
        // 10 beats 9 as numbers, although "10" sorts before "9" as text. "2" beats "1.9" on the
        // first part, and "1.0.1" beats "1.0" since the missing third part counts as 0. "1.0.0"
        // equals "1.0", so it is not newer.
        assertTrue(UpdateManager.isNewer("1.10.0", "1.9.3"));
        assertTrue(UpdateManager.isNewer("2", "1.9"));
        assertTrue(UpdateManager.isNewer("1.0.1", "1.0"));
        assertFalse(UpdateManager.isNewer("1.0.0", "1.0"));
        assertFalse(UpdateManager.isNewer("1.2.0", "1.10.0"));
    }

    @Test
    void aNewerVersionIsOffered() throws Exception {
        // The surefire settings point the update URL at the stand-in in stubs/, which names 1.1.0.
        UpdateManager.checkForUpdates(null, "1.0.0");

        // The file is read in this thread, but the dialog is posted with invokeLater, so it has to
        // be polled for.
        waitFor("the update dialog", () -> visibleWindow(JDialog.class) != null);
    }

    @Test
    void anUnreadableUrlShowsNoDialog() throws Exception {
        String url = System.getProperty("melvavo.updateUrl");
        System.setProperty("melvavo.updateUrl", "file:does/not/exist.properties");
        try {
            UpdateManager.checkForUpdates(null, "1.0.0");
        } finally {
            // Puts back the URL from the test settings; System.setProperty throws
            // NullPointerException for a null value, so the property must have been set before.
            System.setProperty("melvavo.updateUrl", url);
        }

        // The failed read returned before anything could be posted, and this check queues after
        // any posted task, so one look on the event thread is enough.
        assertNull(onEdt(() -> visibleWindow(JDialog.class)));
    }
}
