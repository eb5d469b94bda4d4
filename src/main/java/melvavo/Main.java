/*
 * Starts the desktop application: it calls the restart wait, then claims the single-instance guard
 * and stops early if another instance answered or could not be reached. Otherwise it deletes
 * requested browser data, sets the look and feel, registers a shutdown hook and builds the main
 * window on the Swing event thread. Once the window is visible, an activation handler lets a later
 * launch bring it forward, and update checking and Chromium preloading start asynchronously. The
 * platform helpers test the lowercased os.name property, read once when the class loads.
 */
package melvavo;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Taskbar;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import melvavo.utils.BrowserDataManager;
import melvavo.utils.JcefRuntime;
import melvavo.utils.RestartManager;
import melvavo.utils.SingleInstanceManager;
import melvavo.utils.UpdateManager;

public class Main {

	/**
	 * Lowercased once at class load; if the property is missing it is empty and every isX check
	 * below returns false.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("melvavo.Bundle");

	public static void main(String[] args) {
		RestartManager.waitForPreviousProcess(args);

		try {
			// Only the two EXISTING_INSTANCE results end startup here; any other result lets this
			// process continue as the running instance.
			SingleInstanceManager.AcquireResult instanceResult = SingleInstanceManager.acquire();
			if (instanceResult == SingleInstanceManager.AcquireResult.EXISTING_INSTANCE_ACTIVATED) {
				return;
			}
			if (instanceResult == SingleInstanceManager.AcquireResult.EXISTING_INSTANCE_NOT_REACHABLE) {
				JOptionPane.showMessageDialog(
						null,
						BUNDLE.getString("Main.singleInstance.running.message"),
						BUNDLE.getString("Main.singleInstance.running.title"),
						JOptionPane.INFORMATION_MESSAGE
				);
				return;
			}
		} catch (Exception e) {
			// A failure of the guard itself also aborts startup, with the exception message
			// appended below the localized text.
			e.printStackTrace();
			JOptionPane.showMessageDialog(
					null,
					BUNDLE.getString("Main.singleInstance.guardError.message") + "\n\n" + e.getMessage(),
					BUNDLE.getString("Main.singleInstance.guardError.title"),
					JOptionPane.ERROR_MESSAGE
			);
			return;
		}

		try {
			// Failures are only logged, so startup goes on even if requested browser data could
			// not be removed.
			BrowserDataManager.deleteRequestedData();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			FlatLightLaf.setup();
		} catch (Exception e) {
			e.printStackTrace();
			// If FlatLaf setup throws, the cross-platform look and feel is tried; if that also
			// fails, Swing keeps its default.
			try {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			} catch (Exception fallbackException) {
				fallbackException.printStackTrace();
			}
		}

		// Runs at JVM exit: JCEF is shut down first, then the instance guard is released.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			JcefRuntime.shutdown();
			SingleInstanceManager.release();
		}, "application-shutdown"));

		// All window construction and the follow-up registrations run on the event dispatch
		// thread.
		SwingUtilities.invokeLater(() -> {
			Image appIcon = loadAppIcon();
			FrmNavigator window = new FrmNavigator();
			if (appIcon != null) {
				window.setIconImage(appIcon);
				setTaskbarIcon(appIcon);
			}
			window.setLocationRelativeTo(null);
			window.setVisible(true);
			// The handler may be invoked from another thread, so it reposts onto the event thread;
			// clearing only the ICONIFIED bit restores a minimized window while keeping other bits
			// such as maximized.
			SingleInstanceManager.setActivationHandler(() -> SwingUtilities.invokeLater(() -> {
				int state = window.getExtendedState();
				if ((state & Frame.ICONIFIED) != 0) {
					window.setExtendedState(state & ~Frame.ICONIFIED);
				}
				window.setVisible(true);
				window.toFront();
				window.requestFocus();
			}));

			UpdateManager.checkForUpdatesAsync(window);
			// The error callback is reposted to the event thread, and the dialog points the user
			// at the JCEF log file.
			JcefRuntime.preloadAsync(error -> SwingUtilities.invokeLater(() -> {
				JOptionPane.showMessageDialog(
						window,
						BUNDLE.getString("Main.chromiumError.message") + "\n\n" + BUNDLE.getString("Browser.errorLog.label") + ":\n" + JcefRuntime.getLogFile(),
						BUNDLE.getString("Main.chromiumError.title"),
						JOptionPane.ERROR_MESSAGE
				);
			}));
		});
	}

	/**
	 * Returns null when the resource is missing, in which case the caller sets neither the window
	 * nor the taskbar icon.
	 */
	private static Image loadAppIcon() {
		String resourcePath = "/melvavo/images/velometrik.png";
		URL iconUrl = Main.class.getResource(resourcePath);

		if (iconUrl == null) {
			System.err.println("Icon nicht gefunden: " + resourcePath);
			return null;
		}

		return new ImageIcon(iconUrl).getImage();
	}

	/**
	 * Taskbar support differs by platform; unsupported or denied calls are ignored and only the
	 * window icon remains.
	 */
	private static void setTaskbarIcon(Image appIcon) {
		try {
			if (Taskbar.isTaskbarSupported()) {
				Taskbar.getTaskbar().setIconImage(appIcon);
			}
		} catch (UnsupportedOperationException | SecurityException ignored) {
		}
	}

	public static boolean isWindows() {
		return OS.contains("win");
	}

	public static boolean isMac() {
		return OS.contains("mac");
	}

	/**
	 * Substring checks, so for example "linux" matches through "nux".
	 */
	public static boolean isUnix() {
		return OS.contains("nix")
			|| OS.contains("nux")
			|| OS.contains("aix");
	}

	public static boolean isSolaris() {
		return OS.contains("sunos");
	}
}
