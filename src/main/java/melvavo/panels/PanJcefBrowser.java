/*
 * Swing panel that embeds a JCEF browser: it gets a client from JcefRuntime, attaches download and
 * file-dialog handlers to it, then creates the browser and places its UI component in the center.
 * If any of these steps throws, a fallback panel offers to open the start URL in the system
 * browser or to open the JCEF error log. Both handlers take CEF's request, show Swing dialogs
 * later on the event thread and finish the CEF callback from there. The folder of the last
 * confirmed download is kept in user Preferences and is the start folder for save and upload
 * dialogs. After disposeView, or when setup failed, forceReload and loadUrl do nothing.
 */
package melvavo.panels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefDownloadItem;
import org.cef.callback.CefDownloadItemCallback;
import org.cef.callback.CefFileDialogCallback;
import org.cef.handler.CefDialogHandler;
import org.cef.handler.CefDownloadHandlerAdapter;

import melvavo.utils.JcefRuntime;

public class PanJcefBrowser extends JPanel implements DisposableView {

	/**
	 * Preferences key whose value is the absolute, normalized path of the folder the last
	 * confirmed download went to.
	 */
	private static final String PREF_LAST_DOWNLOAD_DIR = "lastDownloadDir";

	private static final Preferences PREFERENCES = Preferences.userNodeForPackage(PanJcefBrowser.class);

	/**
	 * client, browser and browserUi stay null when setup fails and are set back to null by
	 * disposeView; the public methods check browser before using it.
	 */
	private CefClient client;
	private CefBrowser browser;
	private Component browserUi;

	public PanJcefBrowser(String startUrl) {
		setLayout(new BorderLayout());
		initBrowser(startUrl);
	}

	/**
	 * Handlers are attached to the client before the browser exists, so they already apply to the
	 * start URL.
	 */
	private void initBrowser(String startUrl) {
		try {
			client = JcefRuntime.createClient();

			installDownloadHandler();
			installFileDialogHandler();

			// In JCEF the two flags are off-screen rendering and transparency; both false gives a
			// normal windowed browser component.
			browser = client.createBrowser(
					startUrl,
					false,
					false
			);

			browserUi = browser.getUIComponent();
			add(browserUi, BorderLayout.CENTER);

		} catch (Exception e) {
			// The client may already be set when browser creation fails, so disposeView still
			// disposes it.
			e.printStackTrace();
			showBrowserError(startUrl);
		}
	}

	private void showBrowserError(String startUrl) {
		JPanel errorPanel = new JPanel();
		errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.Y_AXIS));

		JLabel message = new JLabel(
				"<html><center>"
						+ "Der integrierte Browser konnte nicht gestartet werden."
						+ "<br><br>"
						+ "Die Seite kann stattdessen im Standardbrowser geöffnet werden."
						+ "<br><br>"
						+ "Fehlerprotokoll:<br>"
						+ escapeHtml(JcefRuntime.getLogFile().toString())
						+ "</center></html>",
				SwingConstants.CENTER
		);
		message.setAlignmentX(Component.CENTER_ALIGNMENT);

		JButton externalBrowserButton = new JButton("Im Standardbrowser öffnen");
		externalBrowserButton.addActionListener(e -> openInExternalBrowser(startUrl));

		JButton logButton = new JButton("Fehlerprotokoll öffnen");
		logButton.addActionListener(e -> openFile(JcefRuntime.getLogFile().toString()));

		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(externalBrowserButton);
		buttonPanel.add(logButton);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		// Glue above and below keeps the message and buttons vertically centered in the panel.
		errorPanel.add(Box.createVerticalGlue());
		errorPanel.add(message);
		errorPanel.add(Box.createVerticalStrut(18));
		errorPanel.add(buttonPanel);
		errorPanel.add(Box.createVerticalGlue());

		add(errorPanel, BorderLayout.CENTER);
	}

	private void openInExternalBrowser(String url) {
		try {
			if (!Desktop.isDesktopSupported()
					|| !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				// Throwing here sends the unsupported case through the same error dialog as a
				// malformed URI or a failed launch.
				throw new UnsupportedOperationException(
						"Das Öffnen des Standardbrowsers wird auf diesem System nicht unterstützt."
				);
			}

			Desktop.getDesktop().browse(new URI(url));

		} catch (Exception exception) {
			exception.printStackTrace();

			JOptionPane.showMessageDialog(
					this,
					"Die Seite konnte nicht im Standardbrowser geöffnet werden:\n"
							+ exception.getMessage(),
					"Browser öffnen",
					JOptionPane.ERROR_MESSAGE
			);
		}
	}
	public void forceReload() {
		// Nothing to reload if the browser was never created or has been disposed.
		if (browser == null) {
			return;
		}

		browser.reloadIgnoreCache();
	}

	private void installDownloadHandler() {
		client.addDownloadHandler(new CefDownloadHandlerAdapter() {

			// Runs on a CEF thread: it prepares the name and folder synchronously, posts the save
			// dialog to the event thread and returns true at once. callback.Continue is called
			// later, and only once the user confirms a target; if the user cancels, it is not
			// called. It returns false only if preparation throws.
			@Override
			public boolean onBeforeDownload(
					CefBrowser browser,
					CefDownloadItem downloadItem,
					String suggestedName,
					CefBeforeDownloadCallback callback
			) {
				try {
					String filename = suggestedName;

					if (filename == null || filename.isBlank()) {
						filename = "download";
					}

					// For example "a/b:c?.pdf" becomes "a_b_c_.pdf".
					filename = sanitizeFilename(filename);

					Path downloadDir = getDownloadDir();
					// Creates the saved or default Downloads folder if it is missing, so the
					// chooser can open there.
					Files.createDirectories(downloadDir);

					// Effectively final copy, because the lambda cannot capture the reassigned
					// filename.
					String finalFilename = filename;

					SwingUtilities.invokeLater(() -> {
						try {
							JFileChooser chooser = new JFileChooser(downloadDir.toFile());
							chooser.setDialogTitle("Datei speichern unter...");
							chooser.setSelectedFile(downloadDir.resolve(finalFilename).toFile());

							int result = chooser.showSaveDialog(PanJcefBrowser.this);

							if (result != JFileChooser.APPROVE_OPTION) {
								System.out.println("Download vom Benutzer abgebrochen");
								return;
							}

							File selectedFile = chooser.getSelectedFile();

							if (selectedFile == null) {
								System.out.println("Download abgebrochen: keine Datei gewählt");
								return;
							}

							// Made absolute and normalized, so that the parent folder stored in
							// Preferences is absolute as well.
							Path targetFile = selectedFile.toPath().toAbsolutePath().normalize();
							Path parentDir = targetFile.getParent();

							if (parentDir != null) {
								Files.createDirectories(parentDir);
							}

							// JFileChooser does not confirm overwrites itself, so an existing
							// target is asked about explicitly.
							if (Files.exists(targetFile)) {
								int overwrite = JOptionPane.showConfirmDialog(
										PanJcefBrowser.this,
										"Die Datei existiert bereits:\n"
												+ targetFile
												+ "\n\nMöchtest Du sie überschreiben?",
										"Datei überschreiben?",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE
								);

								if (overwrite != JOptionPane.YES_OPTION) {
									System.out.println("Download abgebrochen: Datei nicht überschrieben");
									return;
								}
							}

							// The folder is remembered only after every confirmation, so an
							// aborted download leaves the stored folder unchanged.
							if (parentDir != null) {
								saveDownloadDir(parentDir);
							}

							// False tells CEF not to show its own save dialog, because the Swing
							// chooser has already picked the path.
							callback.Continue(targetFile.toAbsolutePath().toString(), false);
							System.out.println("Download gestartet: " + targetFile.toAbsolutePath());

						} catch (Exception e) {
							e.printStackTrace();

							JOptionPane.showMessageDialog(
									PanJcefBrowser.this,
									"Download konnte nicht gestartet werden:\n" + e.getMessage(),
									"Download-Fehler",
									JOptionPane.ERROR_MESSAGE
							);
						}
					});

					return true;

				} catch (Exception e) {
					// Reached only if preparation fails before the dialog is posted, for example
					// when the folder cannot be created; the message still goes through the event
					// thread.
					e.printStackTrace();

					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
							PanJcefBrowser.this,
							"Download konnte nicht gestartet werden:\n" + e.getMessage(),
							"Download-Fehler",
							JOptionPane.ERROR_MESSAGE
					));

					return false;
				}
			}

			@Override
			public void onDownloadUpdated(
					CefBrowser browser,
					CefDownloadItem downloadItem,
					CefDownloadItemCallback callback
			) {
				// Called repeatedly while a download progresses; the open prompt is shown for an
				// update that reports completion.
				if (downloadItem.isComplete()) {
					String fullPath = downloadItem.getFullPath();

					System.out.println("Download fertig: " + fullPath);

					SwingUtilities.invokeLater(() -> {
						int result = JOptionPane.showConfirmDialog(
								PanJcefBrowser.this,
								"Datei wurde gespeichert:\n"
										+ fullPath
										+ "\n\nDatei öffnen?",
								"Download fertig",
								JOptionPane.YES_NO_OPTION
						);

						if (result == JOptionPane.YES_OPTION) {
							openFile(fullPath);
						}
					});
				}

				if (downloadItem.isCanceled()) {
					System.out.println("Download abgebrochen");
				}
			}
		});
	}

	private void installFileDialogHandler() {
		client.addDialogHandler(new CefDialogHandler() {

			// Returns true at once and answers later on the event thread; every branch of the
			// posted task ends in either Continue or Cancel, so the page's file request is always
			// resolved.
			@Override
			public boolean onFileDialog(
					CefBrowser browser,
					FileDialogMode mode,
					String title,
					String defaultFilePath,
					Vector<String> acceptFilters,
					Vector<String> acceptExtensions,
					Vector<String> acceptDescriptions,
					CefFileDialogCallback callback
			) {
				SwingUtilities.invokeLater(() -> {
					try {
						JFileChooser chooser = createUploadFileChooser(
								mode,
								title,
								defaultFilePath,
								mergeAcceptFilters(acceptFilters, acceptExtensions)
						);

						int result;

						// Only save mode uses a save dialog; every other mode, including folder
						// selection, uses the open dialog.
						if (mode == FileDialogMode.FILE_DIALOG_SAVE) {
							result = chooser.showSaveDialog(PanJcefBrowser.this);
						} else {
							result = chooser.showOpenDialog(PanJcefBrowser.this);
						}

						if (result != JFileChooser.APPROVE_OPTION) {
							callback.Cancel();
							return;
						}

						Vector<String> selectedFiles = new Vector<>();

						// Multi-select reads all chosen files and skips null entries; the other
						// modes take the single selected file.
						if (mode == FileDialogMode.FILE_DIALOG_OPEN_MULTIPLE) {
							File[] files = chooser.getSelectedFiles();

							if (files != null) {
								for (File file : files) {
									if (file != null) {
										selectedFiles.add(file.getAbsolutePath());
									}
								}
							}
						} else {
							File file = chooser.getSelectedFile();

							if (file != null) {
								selectedFiles.add(file.getAbsolutePath());
							}
						}

						// Approving with nothing selected is treated like cancelling.
						if (selectedFiles.isEmpty()) {
							callback.Cancel();
							return;
						}

						callback.Continue(selectedFiles);

					} catch (Exception e) {
						e.printStackTrace();
						callback.Cancel();

						JOptionPane.showMessageDialog(
								PanJcefBrowser.this,
								"Der Dateidialog konnte nicht geöffnet werden:\n" + e.getMessage(),
								"Datei auswählen",
								JOptionPane.ERROR_MESSAGE
						);
					}
				});

				return true;
			}
		});
	}

	/**
	 * Returns a new vector with filters first and extensions after; a null input adds nothing, and
	 * duplicates between the two are kept.
	 */
	private Vector<String> mergeAcceptFilters(
			Vector<String> acceptFilters,
			Vector<String> acceptExtensions
	) {
		Vector<String> mergedFilters = new Vector<>();

		if (acceptFilters != null) {
			mergedFilters.addAll(acceptFilters);
		}

		if (acceptExtensions != null) {
			mergedFilters.addAll(acceptExtensions);
		}

		return mergedFilters;
	}

	/**
	 * Start location: an existing directory opens directly; a path with a parent opens in that
	 * parent with the file preselected, for example "/tmp/report.pdf" opens /tmp with report.pdf
	 * selected. A bare name like "report.pdf" has no parent and falls back to the upload folder.
	 */
	private JFileChooser createUploadFileChooser(
			CefDialogHandler.FileDialogMode mode,
			String title,
			String defaultFilePath,
			Vector<String> acceptFilters
	) {
		File initialFile = determineInitialUploadFile(defaultFilePath);

		JFileChooser chooser;

		if (initialFile != null && initialFile.isDirectory()) {
			chooser = new JFileChooser(initialFile);
		} else if (initialFile != null && initialFile.getParentFile() != null) {
			chooser = new JFileChooser(initialFile.getParentFile());
			chooser.setSelectedFile(initialFile);
		} else {
			chooser = new JFileChooser(getUploadDir().toFile());
		}

		chooser.setDialogTitle(title == null || title.isBlank()
				? "Datei auswählen"
				: title);
		// Folder mode restricts selection to directories; all other modes accept files only.
		chooser.setFileSelectionMode(mode == CefDialogHandler.FileDialogMode.FILE_DIALOG_OPEN_FOLDER
				? JFileChooser.DIRECTORIES_ONLY
				: JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(mode == CefDialogHandler.FileDialogMode.FILE_DIALOG_OPEN_MULTIPLE);

		installUploadFileFilters(chooser, acceptFilters);

		return chooser;
	}

	private File determineInitialUploadFile(String defaultFilePath) {
		if (defaultFilePath != null && !defaultFilePath.isBlank()) {
			try {
				// Paths.get throws on strings it cannot parse, and such a default path is treated
				// as absent.
				return Paths.get(defaultFilePath).toFile();
			} catch (Exception ignored) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Uses the remembered or default download folder if it exists, otherwise the home folder, or
	 * "." when user.home is unset.
	 */
	private Path getUploadDir() {
		Path downloadDir = getDownloadDir();

		if (Files.isDirectory(downloadDir)) {
			return downloadDir;
		}

		return Paths.get(System.getProperty("user.home", "."));
	}

	private void installUploadFileFilters(JFileChooser chooser, Vector<String> acceptFilters) {
		// With no accept entries, the chooser keeps only its default accept-all filter.
		if (acceptFilters == null || acceptFilters.isEmpty()) {
			return;
		}

		for (String acceptFilter : acceptFilters) {
			// Entries that yield no dotted extensions, such as a MIME type like "image/png", add
			// no filter.
			List<String> extensions = extractExtensions(acceptFilter);

			if (extensions.isEmpty()) {
				continue;
			}

			// For example ".png;.jpg" produces the description "*.png, *.jpg".
			String description = String.join(
					", ",
					extensions.stream()
							.map(extension -> "*." + extension)
							.toList()
			);

			chooser.addChoosableFileFilter(new FileNameExtensionFilter(
					description,
					extensions.toArray(String[]::new)
			));
		}
	}

	private List<String> extractExtensions(String acceptFilter) {
		if (acceptFilter == null || acceptFilter.isBlank()) {
			return List.of();
		}

		// Splits on ';' or ',', trims, keeps only tokens starting with a dot, drops the dot and
		// empty results, then removes duplicates case-sensitively; ".png, .PNG,image/png" gives
		// ["png", "PNG"].
		return Arrays.stream(acceptFilter.split("[;,]"))
				.map(String::trim)
				.filter(value -> value.startsWith("."))
				.map(value -> value.substring(1))
				.filter(value -> !value.isBlank())
				.distinct()
				.toList();
	}

	/**
	 * The saved folder is used only while it still names an existing directory; otherwise this
	 * returns home/Downloads, which may not exist yet.
	 */
	private Path getDownloadDir() {
		String home = System.getProperty("user.home", ".");

		Path defaultDir = Paths.get(home, "Downloads");

		String savedDir = PREFERENCES.get(PREF_LAST_DOWNLOAD_DIR, "");

		if (savedDir == null || savedDir.isBlank()) {
			return defaultDir;
		}

		try {
			Path path = Paths.get(savedDir).toAbsolutePath().normalize();

			if (!Files.isDirectory(path)) {
				return defaultDir;
			}

			return path;

		} catch (Exception e) {
			System.err.println("Gespeicherter Downloadpfad ist ungültig: " + savedDir);
			return defaultDir;
		}
	}

	private void saveDownloadDir(Path directory) {
		if (directory == null) {
			return;
		}

		try {
			PREFERENCES.put(
					PREF_LAST_DOWNLOAD_DIR,
					directory.toAbsolutePath().normalize().toString()
			);

			// Flush writes the value to the backing store immediately; any failure is logged and
			// the download itself is not affected.
			PREFERENCES.flush();

		} catch (Exception e) {
			System.err.println("Downloadpfad konnte nicht gespeichert werden: " + e.getMessage());
		}
	}

	private String sanitizeFilename(String filename) {
		// Each of \ / : * ? " < > | becomes '_', then the result is trimmed; a name that ends up
		// blank falls back to "download".
		String safe = filename.replaceAll("[\\\\/:*?\"<>|]", "_").trim();

		if (safe.isBlank()) {
			return "download";
		}

		return safe;
	}

	private void openFile(String fullPath) {
		// A null or blank path is ignored silently, a missing file only warns, and without Desktop
		// support the path is shown instead of opening the file.
		try {
			if (fullPath == null || fullPath.isBlank()) {
				return;
			}

			File file = new File(fullPath);

			if (!file.exists()) {
				JOptionPane.showMessageDialog(
						this,
						"Datei wurde nicht gefunden:\n" + fullPath,
						"Datei öffnen",
						JOptionPane.WARNING_MESSAGE
				);
				return;
			}

			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().open(file);
			} else {
				JOptionPane.showMessageDialog(
						this,
						"Automatisches Öffnen wird auf diesem System nicht unterstützt.\n\nDatei:\n" + fullPath,
						"Datei gespeichert",
						JOptionPane.INFORMATION_MESSAGE
				);
			}

		} catch (Exception e) {
			e.printStackTrace();

			JOptionPane.showMessageDialog(
					this,
					"Datei konnte nicht geöffnet werden:\n" + e.getMessage(),
					"Datei öffnen",
					JOptionPane.ERROR_MESSAGE
			);
		}
	}

	public void loadUrl(String url) {
		// Ignored when there is no browser, that is, after failed setup or disposal.
		if (browser != null) {
			browser.loadURL(url);
		}
	}

	@Override
	public void disposeView() {
		if (browserUi != null) {
			remove(browserUi);
		}

		if (browser != null) {
			browser.close(true);
			browser = null;
		}

		if (client != null) {
			client.dispose();
			client = null;
		}

		browserUi = null;
	}

	private String escapeHtml(String value) {
		if (value == null) {
			return "";
		}

		// '&' is replaced first; otherwise the '&' inside "&lt;" would be escaped again, turning
		// "a<b" into "a&amp;lt;b".
		return value
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}
}
