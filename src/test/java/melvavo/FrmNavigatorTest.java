/*
 * Drives FrmNavigator through Swing against the DeviceStandIn process, which the class starts once
 * before its tests. Most tests build a window with openNavigator and read its private fields
 * (statusLabel, devicesPanel, jTab, menu items) by reflection through TestSupport.field. They do
 * each UI action inside onEdt and poll slow results with waitFor. closeWindows then disposes every
 * window, so no test sees another's frame or dialogs.
 */
package melvavo;

import static melvavo.TestSupport.field;
import static melvavo.TestSupport.onEdt;
import static melvavo.TestSupport.visibleWindow;
import static melvavo.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.cef.handler.CefDialogHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import melvavo.dialogs.DlgAbout;
import melvavo.dialogs.DlgNetworkstatus;
import melvavo.panels.DisposableView;
import melvavo.panels.PanJcefBrowser;
import melvavo.styles.CloseableTabHeader;
import melvavo.styles.RoundButton;

class FrmNavigatorTest {

    private FrmNavigator frame;

    @BeforeAll
    static void startDevices() throws Exception {
        TestSupport.startStandIn();
    }

    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.disposeAllWindows();
    }

    /**
     * Reads the private statusLabel of the current frame, so frame must be set before this is
     * called.
     */
    private JLabel status() throws Exception {
        return field(frame, "statusLabel");
    }

    /** Builds the window as Main does and waits until the scan at start and the reachability checks end. */
    private void openNavigator() throws Exception {
        // The window is built and shown on the event thread, as Swing requires, and handed back to
        // the test thread.
        frame = onEdt(() -> {
            FrmNavigator navigator = new FrmNavigator();
            navigator.setVisible(true);
            return navigator;
        });
        JLabel status = status();
        // The wait ends when the status names reachable devices, or when the first label in
        // devicesPanel holds the "answered" hint shown when no device replied. waitFor polls every
        // 100 ms for at most 20 seconds and otherwise fails the test.
        waitFor("the scan at start", () -> status.getText().contains("reachable") || devicesPanelText().contains("answered"));
    }

    /**
     * Gives the text of the first component of devicesPanel when that is a JLabel, and "" for an
     * empty panel or any other component. Reflection errors are rethrown unchecked because the
     * BooleanSupplier that waitFor takes can't throw checked exceptions.
     */
    private String devicesPanelText() {
        try {
            JPanel panel = field(frame, "devicesPanel");
            return panel.getComponentCount() > 0 && panel.getComponent(0) instanceof JLabel
                    ? ((JLabel) panel.getComponent(0)).getText() : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps only the RoundButtons of devicesPanel, in panel order, so the tests can address
     * devices by index: index 0 is Velobox Studio.
     */
    private List<RoundButton> deviceButtons() throws Exception {
        JPanel panel = field(frame, "devicesPanel");
        List<RoundButton> buttons = new ArrayList<>();
        for (Component component : panel.getComponents()) {
            if (component instanceof RoundButton) {
                buttons.add((RoundButton) component);
            }
        }
        return buttons;
    }

    @Test
    void ssdpScanAtStartShowsEachDeviceWithItsReachability() throws Exception {
        openNavigator();

        assertEquals("Found devices: 3 / reachable: 2", status().getText());
        List<RoundButton> buttons = deviceButtons();
        assertEquals(3, buttons.size());
        assertTrue(buttons.get(0).isEnabled());
        assertTrue(buttons.get(0).getText().contains("Velobox Studio") && buttons.get(0).getText().contains("2.4.1"));
        assertTrue(buttons.get(0).getToolTipText().contains("Reachable"));
        assertTrue(buttons.get(1).isEnabled());
        // The unreachable device stays listed but disabled, and its tooltip carries the reason the
        // connection failed.
        assertTrue(!buttons.get(2).isEnabled() && buttons.get(2).getToolTipText().contains("refused"));
    }

    @Test
    void networkScanFindsTheDevicesWhoseWebInterfaceRuns() throws Exception {
        openNavigator();
        JMenuItem networkScan = field(frame, "mniNetworkScan");
        // doClick returns once the scan has been started; the result comes later and is polled.
        onEdt(() -> {
            networkScan.doClick();
            return null;
        });
        waitFor("the network scan", () -> {
            // status() can throw a checked exception that the BooleanSupplier can't pass on, so
            // such a failure counts as not done yet.
            try {
                return status().getText().equals("Found devices: 2 / reachable: 2");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(2, deviceButtons().size());
    }

    @Test
    void secondScanWhileOneRunsIsRefused() throws Exception {
        // Building the window and clicking the scan happen in one event-thread task, so the scan
        // that begins with the window is still running and the click is turned away with a status
        // message.
        String message = onEdt(() -> {
            // frame is assigned so that status() can read this window's label.
            frame = new FrmNavigator();
            ((JMenuItem) field(frame, "mniNetworkScan")).doClick();
            return status().getText();
        });
        assertEquals("Discovery already running", message);
    }

    @Test
    void noAnswerShowsTheHint() throws Exception {
        // Port 1 is used so the SSDP search gets no answer. The property is held only while
        // openNavigator waits for the scan, and is cleared in finally so later tests search the
        // usual port again.
        System.setProperty("melvavo.ssdp.port", "1");
        try {
            openNavigator();
        } finally {
            System.clearProperty("melvavo.ssdp.port");
        }
        assertTrue(devicesPanelText().contains("No Velobox or SmartCube answered"));
    }

    @Test
    void deviceClickOpensOneBrowserTabOfItsName() throws Exception {
        openNavigator();
        // jTab already has a tab at index 0, so the first tab the test opens lands at index 1.
        JTabbedPane tabs = field(frame, "jTab");
        RoundButton device = deviceButtons().get(0);

        // Both clicks run in one task: the second must find and reuse the tab the first opened, so
        // the count ends at 2, not 3.
        onEdt(() -> {
            device.doClick();
            device.doClick();
            return null;
        });

        assertEquals(2, tabs.getTabCount());
        // The tab title is the device's host name, which DiscoveryTest shows as velobox-studio for
        // this address.
        assertEquals("velobox-studio", tabs.getTitleAt(1));
        assertInstanceOf(PanJcefBrowser.class, tabs.getComponentAt(1));

        // A page's folder upload gets a chooser that selects folders.
        Method uploadChooser = PanJcefBrowser.class.getDeclaredMethod("createUploadFileChooser",
                CefDialogHandler.FileDialogMode.class, String.class, String.class, Vector.class);
        // createUploadFileChooser is private, so it is reached by reflection and invoked on the
        // event thread for the browser panel in tab 1, with two null strings and an empty Vector.
        uploadChooser.setAccessible(true);
        JFileChooser folderChooser = onEdt(() -> (JFileChooser) uploadChooser.invoke(tabs.getComponentAt(1),
                CefDialogHandler.FileDialogMode.FILE_DIALOG_OPEN_FOLDER, null, null, new Vector<String>()));
        assertEquals(JFileChooser.DIRECTORIES_ONLY, folderChooser.getFileSelectionMode());
    }

    @Test
    void closingATabDisposesItsView() throws Exception {
        openNavigator();
        JTabbedPane tabs = field(frame, "jTab");
        // A one-element array lets the local class record the call, since it can only capture
        // effectively final variables.
        boolean[] disposed = new boolean[1];
        // A minimal DisposableView whose disposeView only sets the flag, to show whether closing
        // its tab calls it.
        class View extends JPanel implements DisposableView {
            @Override
            public void disposeView() {
                disposed[0] = true;
            }
        }
        // openPanInTab is private; it is called with a title, the panel class and a Supplier that
        // builds the panel.
        Method openPanInTab = FrmNavigator.class.getDeclaredMethod("openPanInTab", String.class, Class.class, Supplier.class);
        openPanInTab.setAccessible(true);

        onEdt(() -> {
            openPanInTab.invoke(frame, "View", View.class, (Supplier<Component>) View::new);
            // The new tab sits at index 1, and its tab component is a CloseableTabHeader; clicking
            // the JButton in it closes the tab.
            CloseableTabHeader header = (CloseableTabHeader) tabs.getTabComponentAt(1);
            for (Component component : header.getComponents()) {
                if (component instanceof JButton) {
                    ((JButton) component).doClick();
                }
            }
            return null;
        });

        // Only the first tab is left, and the closed tab's view had disposeView called.
        assertEquals(1, tabs.getTabCount());
        assertTrue(disposed[0]);
    }

    @Test
    void manualOpensTheOfflinePageWhenTheOnlineManualCantBeReached() throws Exception {
        openNavigator();
        JTabbedPane tabs = field(frame, "jTab");
        // Per the test name, the online manual can't be reached here, so the click must open and
        // select a browser tab titled "Docs Offline".
        onEdt(() -> {
            ((JButton) field(frame, "btnManual")).doClick();
            return null;
        });
        assertEquals("Docs Offline", tabs.getTitleAt(tabs.getSelectedIndex()));
        assertInstanceOf(PanJcefBrowser.class, tabs.getSelectedComponent());
    }

    @Test
    void menuItemsOpenTheAboutAndNetworkStatusDialogs() throws Exception {
        openNavigator();
        // The dialogs are modal, so each click is posted rather than awaited.
        javax.swing.SwingUtilities.invokeLater(((JMenuItem) field(frame, "mniAbout"))::doClick);
        // The dialog is polled for, then disposed on the event thread, which closes the modal
        // dialog before the next menu item is clicked.
        waitFor("the About dialog", () -> visibleWindow(DlgAbout.class) != null);
        onEdt(() -> {
            visibleWindow(DlgAbout.class).dispose();
            return null;
        });

        javax.swing.SwingUtilities.invokeLater(((JMenuItem) field(frame, "mniNetworkStatus"))::doClick);
        waitFor("the Network status dialog", () -> visibleWindow(DlgNetworkstatus.class) != null);
        JTable table = find(visibleWindow(DlgNetworkstatus.class), JTable.class);
        boolean loopback = false;
        for (int row = 0; row < table.getRowCount(); row++) {
            loopback |= "Loopback".equals(table.getValueAt(row, 1)) && "127.0.0.1/8".equals(table.getValueAt(row, 2));
        }
        assertTrue(loopback);
    }

    /**
     * Depth-first search that checks a component before its children and returns the first
     * instance of the type, or null when there is none. Every Swing component is a Container, so
     * the search goes through the whole tree.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
