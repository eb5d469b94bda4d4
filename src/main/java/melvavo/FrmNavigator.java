/*
 * Builds the main window: a tabbed frame whose first tab is a dashboard with a toolbar, a status
 * line and a panel of discovered devices, and whose other tabs hold embedded browser panels. A
 * discovery SwingWorker, chosen by scan type, replaces the spinner in devicesPanel with one
 * disabled button per device. A second worker then checks each device and enables the buttons of
 * those that answer. Device buttons, toolbar links and the manual button all go through
 * openUrlInTab, which reuses a tab with the same title or adds a closable one. Menu items open
 * dialogs, reload the current browser tab, or request deletion of browser data and then restart.
 */
package melvavo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import melvavo.dialogs.DlgAbout;
import melvavo.dialogs.DlgNetworkstatus;
import melvavo.panels.PanJcefBrowser;
import melvavo.styles.CloseableTabHeader;
import melvavo.styles.RoundButton;
import melvavo.utils.BrowserDataManager;
import melvavo.utils.DeviceInfo;
import melvavo.utils.NetworkReachability;
import melvavo.utils.OldScanner;
import melvavo.utils.RestartManager;
import melvavo.utils.SSDPClient;

/**
 * Besides its components, the frame shares two pieces of state between its methods. scanRunning
 * allows only one discovery at a time. devicesPanel has its whole content replaced by the spinner,
 * an error label or the device buttons, so whichever was set last is what shows.
 */
public class FrmNavigator extends javax.swing.JFrame {

    /**
     * Selects the discovery worker in startScan: NETWORK runs OldScanner and SSDP runs SSDPClient.
     * The constructor and the scan button use SSDP; the menu item uses NETWORK.
     */
    private enum ScanType {
        NETWORK,
        SSDP
    }

    /**
     * Set in startScan and cleared in the scan worker's done(), which Swing runs on the event
     * dispatch thread. While it is true, further scan requests only change the status text.
     */
    private boolean scanRunning = false;
    /**
     * Loaded once from the class path when the frame is built, then painted behind the dashboard
     * by the panel that replaceDashboardPanelWithPaintPanel installs.
     */
    private final Image dashboardBg = new ImageIcon(
            getClass().getResource("/melvavo/images/background.png")).getImage();

    /**
     * Creates new form FrmNavigator
     */
    public FrmNavigator() {
        // initComponents must run first because every later step uses the fields it creates. The
        // dashboard swap also relies on the bounds that pack() gave the dashboard's children.
        initComponents();
        replaceDashboardPanelWithPaintPanel();
        // This size and the close operation below are applied after pack() and after the
        // DISPOSE_ON_CLOSE set in initComponents, so they win: closing the window ends the
        // process.
        setSize(1024, 742);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        // Whenever the dashboard tab is selected again, the window is restored from maximized to
        // its fixed size and recentred. The comparison reads the jPanDashboard field at event
        // time, so it matches the painted replacement panel.
        jTab.addChangeListener(e -> {
            if (jTab.getSelectedComponent() == jPanDashboard) {
                setExtendedState(javax.swing.JFrame.NORMAL);
                setSize(1024, 742);
                setLocationRelativeTo(null);
            }
        });
        // execute() inside startScan returns at once, so construction finishes while discovery
        // runs in the background behind the spinner.
        startScan(ScanType.SSDP);
    }

    /**
     * Tabs are matched by title. A second call with the same title therefore loads the URL into
     * that tab instead of adding a new one. A matching tab that is not a browser panel is only
     * selected.
     */
    private void openUrlInTab(String title, String url) {

    for (int i = 0; i < jTab.getTabCount(); i++) {
        if (title.equals(jTab.getTitleAt(i))) {

            Component c = jTab.getComponentAt(i);

            if (c instanceof PanJcefBrowser) {
                ((PanJcefBrowser) c).loadUrl(url);
            }
            jTab.setSelectedIndex(i);
            Window win = SwingUtilities.getWindowAncestor(jTab);
            if (win instanceof JFrame) {
                win.toFront();
            }
            return;
        }
    }

    // A new tab gets a fresh browser panel, and a CloseableTabHeader as its tab component so the
    // tab can be closed from its header.
    PanJcefBrowser browserPanel = new PanJcefBrowser(url);

    jTab.addTab(title, browserPanel);
    // addTab appends, so this is the last index. Looking the index up keeps the header and the
    // selection tied to the tab just added.
    int index = jTab.indexOfComponent(browserPanel);
    jTab.setTabComponentAt(index,
            new CloseableTabHeader(jTab, title));

    jTab.setSelectedIndex(index);

    revalidate();
    
    Window win = SwingUtilities.getWindowAncestor(jTab);
    if (win instanceof JFrame) {
        win.toFront();
    }
}

    private void openPanInTab(String title, Class<? extends Component> panelClass, Supplier<? extends Component> panelSupplier) {
    for (int i = 0; i < jTab.getTabCount(); i++) {
        if (panelClass.isInstance(jTab.getComponentAt(i))) {
            jTab.setSelectedIndex(i); // Tab existiert → nur aktivieren
            return;
        }
    }

    Component panel = panelSupplier.get(); // lambda für Panel-Erstellung
    jTab.addTab(title, panel);
    int index = jTab.indexOfComponent(panel);
    jTab.setTabComponentAt(index, new CloseableTabHeader(jTab, title));
    jTab.setSelectedIndex(index);
    revalidate();
    repaint();
}

private void maximizeWindow() {
    Window win = SwingUtilities.getWindowAncestor(jTab);
    if (win instanceof JFrame) {
        JFrame frame = (JFrame) win;
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        frame.toFront();
    }
}

    /**
     * Checks the devices one by one on a background thread and publishes one update per device.
     * process() applies the updates on the event dispatch thread, so buttons change as results
     * arrive rather than all at the end. The two lists are matched by position.
     */
    private void checkDevicesReachabilityAsync(List<DeviceInfo> devices, List<RoundButton> buttons) {
        SwingWorker<Void, DeviceReachabilityUpdate> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() {
                // fillDeviceButtons creates exactly one button per device, so both sizes are
                // equal. The minimum only keeps the index inside both lists.
                int count = Math.min(devices.size(), buttons.size());

                for (int i = 0; i < count; i++) {
                    DeviceInfo device = devices.get(i);
                    // The check blocks this worker thread, not the UI. Its result carries whether
                    // the device answered and a message that ends up in the tooltip.
                    NetworkReachability.ReachabilityResult reachability =
                            NetworkReachability.checkVelobox(device.getIp());

                    publish(new DeviceReachabilityUpdate(i, device, reachability));
                }

                return null;
            }

            @Override
            protected void process(List<DeviceReachabilityUpdate> chunks) {
                for (DeviceReachabilityUpdate update : chunks) {
                    // update.index is the same position in both lists, which is how a result finds
                    // the button created for its device.
                    RoundButton btn = buttons.get(update.index);
                    boolean reachable = update.reachability.isReachable();

                    // Devices that do not answer keep a disabled, grey button with no listener, so
                    // clicking it does nothing.
                    btn.setEnabled(reachable);
                    btn.setForeground(reachable ? Color.WHITE : new Color(140, 140, 140));

                    // The status is spliced into the basic tooltip by removing its closing html
                    // tag and appending a new one. This gives, for example, <html>Name<br>IP:
                    // …<br><br><b>Status:</b> message</html>. The message is escaped like the
                    // other fields.
                    String tooltip = buildDeviceToolTip(update.device)
                            .replace("</html>", "")
                            + "<br><br><b>Status:</b> " + escapeHtml(update.reachability.getMessage())
                            + "</html>";
                    btn.setToolTipText(tooltip);

                    if (reachable) {
                        // Existing listeners are removed first, so a button never carries more
                        // than one open action.
                        for (ActionListener al : btn.getActionListeners()) {
                            btn.removeActionListener(al);
                        }

                        // The lambda captures this update's device, so each button opens its own
                        // device's page.
                        btn.addActionListener(e -> openInBrowser(update.device));
                    }
                }

                devicesPanel.repaint();
            }

            // Runs on the event dispatch thread after all updates are processed. buttons.get(0)
            // cannot fail here, because fillDeviceButtons only starts this worker for a non-empty
            // list.
            @Override
            protected void done() {
                // A newer scan has removed these buttons; it reports its own counts.
                if (buttons.get(0).getParent() != devicesPanel) {
                    return;
                }

                // The enabled state records the check result, so counting enabled buttons gives
                // the reachable total. For example, 3 devices with 2 answering show "Found
                // devices: 3 / reachable: 2", replacing the plain count set by the scan worker.
                int reachableCount = 0;
                for (RoundButton button : buttons) {
                    if (button.isEnabled()) {
                        reachableCount++;
                    }
                }

                statusLabel.setText("Found devices: " + devices.size()
                        + " / reachable: " + reachableCount);
            }
        };

        worker.execute();
    }

    /**
     * Replaces whatever devicesPanel shows. A non-empty list gets one button per device and starts
     * the reachability check. An empty list gets a hint label and no check.
     */
    private void fillDeviceButtons(List<DeviceInfo> devices) {
        devicesPanel.removeAll();

        if (devices.isEmpty()) {
            JLabel noDevices = new JLabel(
                    "<html><div style='width:220px;'>"
                    + "No Velobox or SmartCube answered the UDP discovery request.<br><br>"
                    + "Please check whether the device is powered on, connected to the same local network "
                    + "and exposes the discovery service."
                    + "</div></html>"
            );
            devicesPanel.add(noDevices);

            devicesPanel.revalidate();
            devicesPanel.repaint();
            return;
        }

        List<RoundButton> buttons = new ArrayList<>();

        for (DeviceInfo d : devices) {
            // The icon is loaded and scaled to 120x120 for each device, matching the fixed button
            // size set below.
            ImageIcon rawIcon = new ImageIcon(getClass().getResource("/melvavo/images/velobox.png"));

            Image scaled = rawIcon.getImage().getScaledInstance(120, 120, Image.SCALE_SMOOTH);

            ImageIcon icon = new ImageIcon(scaled);

            // The text is drawn over the icon because both text positions are centred and the
            // icon-text gap is zero.
            RoundButton btn = new RoundButton(icon, 250);
            btn.setText(buildDeviceButtonText(d));
            btn.setHorizontalTextPosition(SwingConstants.CENTER);
            btn.setVerticalTextPosition(SwingConstants.CENTER);
            btn.setForeground(new Color(220, 220, 220));
            btn.setFont(btn.getFont().deriveFont(Font.BOLD, 12f));
            btn.setIconTextGap(0);

            // Until the reachability worker reports, the tooltip ends with a checking status,
            // which process() later replaces.
            btn.setToolTipText(buildDeviceToolTip(d).replace("</html>", "")
                    + "<br>Status: checking...</html>");

            // Setting preferred, minimum and maximum sizes pins the button to 120x120 whatever the
            // layout asks for.
            btn.setPreferredSize(new Dimension(120, 120));
            btn.setMaximumSize(new Dimension(120, 120));
            btn.setMinimumSize(new Dimension(120, 120));
            btn.setBorderPainted(false);
            btn.setFocusPainted(false);
            btn.setContentAreaFilled(false);
            btn.setOpaque(false);
            btn.setMargin(new Insets(5, 10, 5, 10));
            btn.setFocusable(false);

            // Buttons start disabled and only the reachability worker enables them, so a device
            // cannot be opened before it has answered.
            btn.setEnabled(false);

            devicesPanel.add(btn);
            // devicesPanel uses a left-aligned FlowLayout, so this zero-width strut only adds one
            // more 5-pixel gap. In the 370-pixel panel width, two 120-pixel buttons fit per row
            // before the layout wraps.
            devicesPanel.add(Box.createVerticalStrut(5));

            buttons.add(btn);
        }

        devicesPanel.revalidate();
        devicesPanel.repaint();

        // Started after layout, so the disabled buttons are already visible while the checks run.
        checkDevicesReachabilityAsync(devices, buttons);
    }

    /**
     * Builds up to three lines: a display name, then the IP, then the firmware version if it is
     * present. The name is the first non-blank of title, device type and the fixed fallback. For
     * example, title " Hall " and firmware "2.1" give Hall<br>(IP)<br>2.1, with each part escaped.
     */
    private String buildDeviceButtonText(DeviceInfo device) {
        List<String> lines = new ArrayList<>();

        lines.add(escapeHtml(firstNonBlank(device.getTitle(), device.getDeviceType(), "Velobox")));
        lines.add(escapeHtml(device.getIp()));

        if (!isBlank(device.getFirmwareVersion())) {
            lines.add(escapeHtml(device.getFirmwareVersion()));
        }

        StringBuilder html = new StringBuilder("<html><div style='position:relative; height:80px; padding-top:43px;'>");
        html.append("<div style='position:absolute; top:40px; left:0; right:0; text-align:center;'>");

        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                html.append("<br>");
            }
            html.append(lines.get(i));
        }

        html.append("</div></div></html>");

        return html.toString();
    }

    /**
     * Always starts with the display name and ends with the IP and interface lines. Serial,
     * hostname and firmware lines appear only when non-blank. The result is a single <html> block,
     * which the callers extend by stripping its closing tag.
     */
    private String buildDeviceToolTip(DeviceInfo device) {
        List<String> lines = new ArrayList<>();

        lines.add(escapeHtml(firstNonBlank(device.getTitle(), device.getDeviceType(), "Velobox")));

        if (!isBlank(device.getSerialNumber())) {
            lines.add("Serial: " + escapeHtml(device.getSerialNumber()));
        }

        if (!isBlank(device.getHostName())) {
            lines.add("Hostname: " + escapeHtml(device.getHostName()));
        }

        if (!isBlank(device.getFirmwareVersion())) {
            lines.add("Firmware: " + escapeHtml(device.getFirmwareVersion()));
        }

        lines.add("IP: " + escapeHtml(device.getIp()));
        lines.add("Interface: " + escapeHtml(device.getInterfaceType() + " / " + device.getInterfaceName()));

        return "<html>" + String.join("<br>", lines) + "</html>";
    }

    private void openInBrowser(DeviceInfo device) {
        String url = firstNonBlank(device.getWebUrl(), buildDefaultWebUrl(device.getIp()));

        if (isBlank(url)) {
            JOptionPane.showMessageDialog(this,
                    "Could not determine device URL",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The tab title is the hostname, title, IP or fallback name, in that order. Because
        // openUrlInTab matches tabs by title, devices with the same hostname share one tab.
        String title = firstNonBlank(device.getHostName(), device.getTitle(), device.getIp(), "Velobox");
        openUrlInTab(title, url);
    }

    private void openWebsite(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(
                    this,
                    "Could not open browser",
                    "Error",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Sends a HEAD request with 2-second connect and read timeouts. Any status from 200 to 399
     * counts as reachable, so a 301 redirect passes while a 404 or any I/O error gives false.
     */
    private boolean isUrlReachable(String url) {
    try {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(2000);
        conn.setReadTimeout(2000);
        conn.setRequestMethod("HEAD");

        int code = conn.getResponseCode();
        return code >= 200 && code < 400;

    } catch (IOException e) {
        return false;
    }
}

    /**
     * Replaces devicesPanel's content with the escaped message and a retry hint. The scan worker
     * uses it when discovery is interrupted or fails.
     */
    private void showDiscoveryError(String text) {
        devicesPanel.removeAll();

        JLabel errorLabel = new JLabel(
                "<html><div style='width:220px; color:white;'>"
                + escapeHtml(text)
                + "<br><br>Please try again."
                + "</div></html>"
        );

        devicesPanel.add(errorLabel);
        devicesPanel.revalidate();
        devicesPanel.repaint();
    }

    /**
     * Only one discovery runs at a time. The flag is set and the scan button disabled here, and
     * done() resets both. The spinner fills devicesPanel until the worker's result replaces it.
     */
    private void startScan(ScanType scanType) {
        if (scanRunning) {
            statusLabel.setText("Discovery already running");
            return;
        }

        scanRunning = true;
        btnScan.setEnabled(false);

        String searchText;
        if (scanType == ScanType.NETWORK) {
            searchText = "Searching network...";
        } else if (scanType == ScanType.SSDP) {
            searchText = "Searching via SSDP...";
        } else {
            searchText = "Searching...";
        }

        statusLabel.setText(searchText);
        showDiscoverySpinner(searchText);

        SwingWorker<List<DeviceInfo>, Void> worker = new SwingWorker<>() {
            @Override
            protected List<DeviceInfo> doInBackground() throws Exception {
                // Runs off the event thread. An exception thrown by either scanner reaches done()
                // wrapped in an ExecutionException.
                if (scanType == ScanType.NETWORK) {
                    return new OldScanner().scan();
                }

                if (scanType == ScanType.SSDP) {
                    return new SSDPClient().scan();
                }

                return java.util.Collections.emptyList();
            }

            @Override
            protected void done() {
                // done() runs only after doInBackground has finished, so get() returns at once
                // without waiting.
                try {
                    List<DeviceInfo> devices = get();
                    // This plain count stays for an empty list. Otherwise the reachability worker
                    // started by fillDeviceButtons overwrites it with the reachable count when it
                    // finishes.
                    fillDeviceButtons(devices);
                    statusLabel.setText("Found devices: " + devices.size());
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag, which was cleared when get() threw.
                    Thread.currentThread().interrupt();
                    statusLabel.setText("Discovery interrupted");
                    showDiscoveryError("Discovery interrupted");
                } catch (ExecutionException ex) {
                    statusLabel.setText("Discovery failed");
                    showDiscoveryError("Discovery failed");
                    ex.printStackTrace();
                } finally {
                    // Resetting in finally covers every outcome, so a failed scan does not block
                    // later scans.
                    scanRunning = false;
                    btnScan.setEnabled(true);
                }
            }
        };

        worker.execute();
    }

    /**
     * Carries one result from the reachability worker to process(): the index into the button
     * list, the device for the tooltip and the link, and the check result.
     */
    private static final class DeviceReachabilityUpdate {
        private final int index;
        private final DeviceInfo device;
        private final NetworkReachability.ReachabilityResult reachability;

        private DeviceReachabilityUpdate(int index,
                                         DeviceInfo device,
                                         NetworkReachability.ReachabilityResult reachability) {
            this.index = index;
            this.device = device;
            this.reachability = reachability;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds all components and menus. The dashboard panel created here is later swapped by
        // replaceDashboardPanelWithPaintPanel, which keeps the bounds its children receive.
        jTab = new javax.swing.JTabbedPane();
        jPanDashboard = new javax.swing.JPanel();
        jToolBar = new javax.swing.JToolBar();
        btnScan = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        btnAccountSettings = new javax.swing.JButton();
        btnManual = new javax.swing.JButton();
        btnWebsite = new javax.swing.JButton();
        statusLabel = new javax.swing.JLabel();
        devicesPanel = new javax.swing.JPanel();
        jMenuBar1 = new javax.swing.JMenuBar();
        mnFile = new javax.swing.JMenu();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        mniExit = new javax.swing.JMenuItem();
        mnExtras = new javax.swing.JMenu();
        mniNetworkScan = new javax.swing.JMenuItem();
        mniNetworkStatus = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        mniForceReload = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        mniBrowserCache = new javax.swing.JMenuItem();
        mniApplicationData = new javax.swing.JMenuItem();
        mnHelp = new javax.swing.JMenu();
        mniAbout = new javax.swing.JMenuItem();

        // The constructor later sets EXIT_ON_CLOSE, which overrides this.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The window title, tooltips, menu texts and dashboard tab title come from this resource
        // bundle. A missing key makes getString throw MissingResourceException.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("melvavo/Bundle"); // NOI18N
        setTitle(bundle.getString("FrmNavigator.title")); // NOI18N

        jTab.setMinimumSize(new java.awt.Dimension(1024, 670));
        jTab.setPreferredSize(new java.awt.Dimension(1024, 670));

        jPanDashboard.setBackground(new java.awt.Color(106, 124, 130));
        // Absolute positioning: each child is placed by the x, y, width and height passed with it
        // below.
        jPanDashboard.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jToolBar.setRollover(true);
        jToolBar.setMargin(new java.awt.Insets(0, 5, 0, 0));

        btnScan.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melvavo/images/networksearch.png"))); // NOI18N
        btnScan.setToolTipText(bundle.getString("FrmNavigator.btnScan.toolTipText")); // NOI18N
        btnScan.setFocusable(false);
        btnScan.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        // Each toolbar button is fixed at 34x34 pixels and shows only its icon.
        btnScan.setMaximumSize(new java.awt.Dimension(34, 34));
        btnScan.setMinimumSize(new java.awt.Dimension(34, 34));
        btnScan.setPreferredSize(new java.awt.Dimension(34, 34));
        btnScan.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btnScan.addActionListener(this::btnScanActionPerformed);
        jToolBar.add(btnScan);
        jToolBar.add(jSeparator1);

        btnAccountSettings.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melvavo/images/manageaccounts.png"))); // NOI18N
        btnAccountSettings.setToolTipText(bundle.getString("FrmNavigator.btnAccountSettings.toolTipText")); // NOI18N
        btnAccountSettings.setFocusable(false);
        btnAccountSettings.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnAccountSettings.setMaximumSize(new java.awt.Dimension(34, 34));
        btnAccountSettings.setMinimumSize(new java.awt.Dimension(34, 34));
        btnAccountSettings.setPreferredSize(new java.awt.Dimension(34, 34));
        btnAccountSettings.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btnAccountSettings.addActionListener(this::btnAccountSettingsActionPerformed);
        jToolBar.add(btnAccountSettings);

        btnManual.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melvavo/images/help.png"))); // NOI18N
        btnManual.setFocusable(false);
        btnManual.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnManual.setMaximumSize(new java.awt.Dimension(34, 34));
        btnManual.setMinimumSize(new java.awt.Dimension(34, 34));
        btnManual.setPreferredSize(new java.awt.Dimension(34, 34));
        btnManual.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btnManual.addActionListener(this::btnManualActionPerformed);
        jToolBar.add(btnManual);

        btnWebsite.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melvavo/images/globe.png"))); // NOI18N
        btnWebsite.setToolTipText(bundle.getString("FrmNavigator.btnWebsite.toolTipText")); // NOI18N
        btnWebsite.setFocusable(false);
        btnWebsite.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        btnWebsite.setMaximumSize(new java.awt.Dimension(34, 34));
        btnWebsite.setMinimumSize(new java.awt.Dimension(34, 34));
        btnWebsite.setPreferredSize(new java.awt.Dimension(34, 34));
        btnWebsite.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        btnWebsite.addActionListener(this::btnWebsiteActionPerformed);
        jToolBar.add(btnWebsite);

        // The toolbar is given a width of 1730, wider than the default 1024-pixel window, so only
        // its left part shows at that size.
        jPanDashboard.add(jToolBar, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 1730, 40));

        statusLabel.setBackground(new java.awt.Color(255, 255, 255));
        statusLabel.setForeground(new java.awt.Color(255, 255, 255));
        statusLabel.setText(bundle.getString("FrmNavigator.statusLabel.text")); // NOI18N
        // The status line sits near the bottom of the 670-pixel tab area. The scan and
        // reachability workers rewrite it.
        jPanDashboard.add(statusLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 640, 1000, 20));

        devicesPanel.setBackground(new java.awt.Color(255, 255, 255));
        devicesPanel.setMaximumSize(new java.awt.Dimension(300, 600));
        devicesPanel.setMinimumSize(new java.awt.Dimension(300, 600));
        // Not opaque, so the background image painted by the dashboard shows through around the
        // device buttons.
        devicesPanel.setOpaque(false);
        devicesPanel.setPreferredSize(new java.awt.Dimension(300, 600));
        devicesPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        // The explicit 370x540 size given here sets the panel's bounds instead of its 300x600
        // preferred size. The FlowLayout wraps buttons at that width.
        jPanDashboard.add(devicesPanel, new org.netbeans.lib.awtextra.AbsoluteConstraints(70, 100, 370, 540));

        jTab.addTab(bundle.getString("FrmNavigator.jPanDashboard.TabConstraints.tabTitle"), jPanDashboard); // NOI18N

        getContentPane().add(jTab, java.awt.BorderLayout.CENTER);

        mnFile.setText(bundle.getString("FrmNavigator.mnFile.text")); // NOI18N
        mnFile.addActionListener(this::mnFileActionPerformed);
        mnFile.add(jSeparator2);

        mniExit.setText(bundle.getString("FrmNavigator.mniExit.text")); // NOI18N
        mniExit.addActionListener(this::mniExitActionPerformed);
        mnFile.add(mniExit);

        jMenuBar1.add(mnFile);

        mnExtras.setText(bundle.getString("FrmNavigator.mnExtras.text")); // NOI18N
        mnExtras.addActionListener(this::mnExtrasActionPerformed);

        mniNetworkScan.setText(bundle.getString("FrmNavigator.mniNetworkScan.text")); // NOI18N
        mniNetworkScan.addActionListener(this::mniNetworkScanActionPerformed);
        mnExtras.add(mniNetworkScan);

        mniNetworkStatus.setText(bundle.getString("FrmNavigator.mniNetworkStatus.text")); // NOI18N
        mniNetworkStatus.addActionListener(this::mniNetworkStatusActionPerformed);
        mnExtras.add(mniNetworkStatus);
        mnExtras.add(jSeparator4);

        mniForceReload.setText(bundle.getString("FrmNavigator.mniForceReload.text")); // NOI18N
        mniForceReload.addActionListener(this::mniForceReloadActionPerformed);
        mnExtras.add(mniForceReload);
        mnExtras.add(jSeparator3);

        mniBrowserCache.setText(bundle.getString("FrmNavigator.mniBrowserCache.text")); // NOI18N
        mniBrowserCache.addActionListener(this::mniBrowserCacheActionPerformed);
        mnExtras.add(mniBrowserCache);

        mniApplicationData.setText(bundle.getString("FrmNavigator.mniApplicationData.text")); // NOI18N
        mniApplicationData.addActionListener(this::mniApplicationDataActionPerformed);
        mnExtras.add(mniApplicationData);

        jMenuBar1.add(mnExtras);

        mnHelp.setText(bundle.getString("FrmNavigator.mnHelp.text")); // NOI18N

        mniAbout.setText(bundle.getString("FrmNavigator.mniAbout.text")); // NOI18N
        mniAbout.addActionListener(this::mniAboutActionPerformed);
        mnHelp.add(mniAbout);

        jMenuBar1.add(mnHelp);

        setJMenuBar(jMenuBar1);

        // pack() lays the frame out once, giving the dashboard children the bounds that are copied
        // later. The constructor then sets the final window size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Swaps the plain dashboard panel for one that paints dashboardBg behind its children. The new
     * panel has no layout manager, so the children are moved with the bounds they got from pack();
     * otherwise nothing would size them.
     */
    private void replaceDashboardPanelWithPaintPanel() {
    JPanel newDash = new JPanel() {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            if (dashboardBg == null) {
                return;
            }

            int pw = getWidth();
            int ph = getHeight();

            int iw = dashboardBg.getWidth(this);
            int ih = dashboardBg.getHeight(this);
            // Image.getWidth and getHeight return -1 while the size is not yet known. Returning
            // early is harmless, because the panel is the image observer and is repainted when the
            // image is ready.
            if (iw <= 0 || ih <= 0) {
                return;
            }

            // Bild auf Panelbreite skalieren und unten ausrichten
            // Keeps the image aspect ratio at panel width; e.g. a 2000x1000 image on a 1024-wide
            // panel draws 1024x512, and y = height - 512 pins it to the bottom edge, which goes
            // negative and crops the top when the panel is shorter.
            int drawH = (int) Math.round((double) ih * pw / iw);
            int y = ph - drawH;

            g.drawImage(dashboardBg, 0, y, pw, drawH, this);
        }
    };

    // grundlegende Einstellungen übernehmen
    newDash.setBackground(jPanDashboard.getBackground());
    newDash.setLayout(null);

    // komponenten übernehmen
    for (Component c : jPanDashboard.getComponents()) {
        // getComponents returns an array, so removing children inside the loop does not disturb
        // the iteration. Each child's bounds are read before it is removed and set again
        // afterwards.
        Rectangle b = c.getBounds();
        jPanDashboard.remove(c);
        c.setBounds(b);
        newDash.add(c);
    }

    // setComponentAt exchanges the tab's content while keeping its title and position.
    int idx = jTab.indexOfComponent(jPanDashboard);
    jTab.setComponentAt(idx, newDash);
    // The field must point to the new panel, because the tab change listener compares the selected
    // component with jPanDashboard.
    jPanDashboard = newDash;
    newDash.revalidate();
    newDash.repaint();
}

    /**
     * Fills devicesPanel with an indeterminate progress bar and the given text, stacked vertically
     * and centred. It stays until the scan worker calls fillDeviceButtons or showDiscoveryError.
     */
    private void showDiscoverySpinner(String text) {
        devicesPanel.removeAll();

        JPanel spinnerPanel = new JPanel();
        spinnerPanel.setOpaque(false);
        spinnerPanel.setLayout(new BoxLayout(spinnerPanel, BoxLayout.Y_AXIS));
        spinnerPanel.setPreferredSize(new Dimension(220, 120));

        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        progress.setStringPainted(false);
        progress.setPreferredSize(new Dimension(180, 18));
        progress.setMaximumSize(new Dimension(180, 18));
        progress.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setForeground(Color.WHITE);
        label.setAlignmentX(Component.CENTER_ALIGNMENT);

        spinnerPanel.add(Box.createVerticalStrut(20));
        spinnerPanel.add(progress);
        spinnerPanel.add(Box.createVerticalStrut(12));
        spinnerPanel.add(label);

        devicesPanel.add(spinnerPanel);
        devicesPanel.revalidate();
        devicesPanel.repaint();
    }

    private void btnScanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnScanActionPerformed
        // The toolbar scan uses SSDP, the same as the scan at start-up. The network scan is run
        // from the menu.
        startScan(ScanType.SSDP);
    }//GEN-LAST:event_btnScanActionPerformed

    private void btnWebsiteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnWebsiteActionPerformed
        // Opens the FAQ page in an in-app browser tab; later clicks reuse the tab titled FAQ.
        openUrlInTab("FAQ", "https://www.maker.example/en/blogs/faq");
    }//GEN-LAST:event_btnWebsiteActionPerformed

    private void btnAccountSettingsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAccountSettingsActionPerformed
        // Opens the login page in a tab titled Dealers Admin, which later clicks reuse.
        openUrlInTab("Dealers Admin", "https://www.dealerportal.example/production/login.tcl");
    }//GEN-LAST:event_btnAccountSettingsActionPerformed

    private void mniExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mniExitActionPerformed
        // Ends the process only after the user confirms. Any other answer, including closing the
        // dialog, leaves the application running.
        int result = JOptionPane.showConfirmDialog(
                    this, "Do you really want to quit the application?",
                    "Quit",
                    JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                System.exit(0);
            }
    }//GEN-LAST:event_mniExitActionPerformed

    private void btnManualActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnManualActionPerformed
    String url = "https://docs.maker.example/";

    // The online manual is probed first. The bundled offline page loads only when the probe fails,
    // and if that resource is absent nothing opens.
    if (isUrlReachable(url)) {
        openUrlInTab("Manual", url);
    } else {
        // Offline-Fallback
        URL local = getClass().getResource("/melvavo/html/offline.html");
        if (local != null) {
            // Chromium has no handler for the jar: URL of a class path resource, so the page is
            // handed over as a data: URL.
            try (java.io.InputStream in = local.openStream()) {
                // The whole page is read and Base64-encoded into the URL; for example, the bytes
                // of "Hi" become SGk=. A read error is printed and no tab opens.
                openUrlInTab("Docs Offline", "data:text/html;charset=utf-8;base64,"
                        + java.util.Base64.getEncoder().encodeToString(in.readAllBytes()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    }//GEN-LAST:event_btnManualActionPerformed

    private void mniAboutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mniAboutActionPerformed
        // The dialog is created modal, so setVisible blocks this handler until the dialog is
        // closed.
        var dlg = new DlgAbout(this, true);
        dlg.setLocationRelativeTo(this);
        dlg.setSize(512, 530);
        dlg.setResizable(false);
        dlg.setVisible(true);
    }//GEN-LAST:event_mniAboutActionPerformed

    private void mniNetworkScanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mniNetworkScanActionPerformed
        // Runs the NETWORK scan. It shares the scanRunning guard with the SSDP scan, so it is
        // refused while either scan is running.
        startScan(ScanType.NETWORK);
    }//GEN-LAST:event_mniNetworkScanActionPerformed

    private void mniNetworkStatusActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mniNetworkStatusActionPerformed
        var dlg = new DlgNetworkstatus(this, true);
        dlg.setLocationRelativeTo(this);
        dlg.setSize(512, 530);
        dlg.setResizable(false);
        dlg.setVisible(true);
    }//GEN-LAST:event_mniNetworkStatusActionPerformed

    private void mnExtrasActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnExtrasActionPerformed
    }//GEN-LAST:event_mnExtrasActionPerformed

    private void mnFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnFileActionPerformed
    }//GEN-LAST:event_mnFileActionPerformed

    private void mniBrowserCacheActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mniBrowserCacheActionPerformed
        // Cancel or closing the dialog returns without changes. After OK, the deletion request is
        // recorded before the restart. If requestCacheDeletion throws, restartApplication is never
        // reached, and the error dialog shows the exception message.
        int result = JOptionPane.showConfirmDialog(
                this,
                "Der Browsercache wird vollständig geleert.\n\n"
                        + "Die Anwendung wird anschließend neu gestartet.\n",
                "Browsercache leeren",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (result != JOptionPane.OK_OPTION) {
            return;
        }

        try {
            BrowserDataManager.requestCacheDeletion();
            RestartManager.restartApplication();
        } catch (IOException exception) {
            JOptionPane.showMessageDialog(
                    this,
                    "Der Browsercache konnte nicht gelöscht werden:\n" + exception.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_mniBrowserCacheActionPerformed

    private void mniApplicationDataActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mniApplicationDataActionPerformed
        // Same flow as the cache item, but for local storage, session storage and IndexedDB. An
        // IOException from either call is shown, and the application keeps running.
        int result = JOptionPane.showConfirmDialog(
                this,
                "Local Storage, Session Storage und IndexedDB\n"
                        + "werden vollständig gelöscht.\n\n"
                        + "Gespeicherte Anmeldungen und Einstellungen können\n"
                        + "dadurch verloren gehen.\n\n"
                        + "Die Anwendung wird anschließend neu gestartet.\n",
                "Local Storage löschen",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (result != JOptionPane.OK_OPTION) {
            return;
        }

        try {
            BrowserDataManager.requestLocalStorageDeletion();
            RestartManager.restartApplication();
        } catch (IOException exception) {
            JOptionPane.showMessageDialog(
                    this,
                    "Der Local Storage konnte nicht gelöscht werden:\n" + exception.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_mniApplicationDataActionPerformed

    private void mniForceReloadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mniForceReloadActionPerformed
        // Only browser tabs are reloaded; with the dashboard selected nothing happens.
        Component component = jTab.getSelectedComponent();

        if (component instanceof PanJcefBrowser) {
            ((PanJcefBrowser) component).forceReload();
        }
        
    }//GEN-LAST:event_mniForceReloadActionPerformed

    /**
     * Returns the first argument that is not null or whitespace, trimmed; for example (null, "  ",
     * " box ") gives "box". With no such argument, or no arguments at all, it returns null, which
     * callers test with isBlank or pass on as a fallback.
     */
    private String firstNonBlank(String... values) {
        for (String value : values) {
            if (!isBlank(value)) {
                return value.trim();
            }
        }

        return null;
    }

    /**
     * Whitespace-only strings count as blank, which matches the trimming in firstNonBlank.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Escapes the ampersand first so the entities added for < and > are not escaped a second time;
     * for example a<b&c becomes a&lt;b&amp;c. null becomes an empty string, so labels never show
     * the text null.
     */
    private String escapeHtml(String value) {
        if (value == null) {
            return "";
        }

        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private String buildDefaultWebUrl(String ip) {
        // A blank IP gives null. openInBrowser then shows its error dialog when the device has
        // neither a web URL nor an IP.
        return isBlank(ip) ? null : "http://" + ip + "/";
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAccountSettings;
    private javax.swing.JButton btnManual;
    /**
     * Disabled while a scan runs and re-enabled in the scan worker's done().
     */
    private javax.swing.JButton btnScan;
    private javax.swing.JButton btnWebsite;
    /**
     * Shared display area. It holds the spinner, an error or hint label, or the device buttons,
     * and each of these replaces the previous content.
     */
    private javax.swing.JPanel devicesPanel;
    private javax.swing.JMenuBar jMenuBar1;
    /**
     * Reassigned to the painting panel by replaceDashboardPanelWithPaintPanel right after
     * initComponents.
     */
    private javax.swing.JPanel jPanDashboard;
    private javax.swing.JToolBar.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JPopupMenu.Separator jSeparator4;
    /**
     * The first tab is the dashboard; openUrlInTab adds the other tabs with closable headers.
     */
    private javax.swing.JTabbedPane jTab;
    private javax.swing.JToolBar jToolBar;
    private javax.swing.JMenu mnExtras;
    private javax.swing.JMenu mnFile;
    private javax.swing.JMenu mnHelp;
    private javax.swing.JMenuItem mniAbout;
    private javax.swing.JMenuItem mniApplicationData;
    private javax.swing.JMenuItem mniBrowserCache;
    private javax.swing.JMenuItem mniExit;
    private javax.swing.JMenuItem mniForceReload;
    private javax.swing.JMenuItem mniNetworkScan;
    private javax.swing.JMenuItem mniNetworkStatus;
    /**
     * Shows the scan progress, the device count and, once the reachability checks finish, the
     * reachable count.
     */
    private javax.swing.JLabel statusLabel;
    // End of variables declaration//GEN-END:variables
}
