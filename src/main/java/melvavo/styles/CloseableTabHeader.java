package melvavo.styles;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import melvavo.panels.DisposableView;

/**
 * Tab header with the title and a small close button.
 */
public class CloseableTabHeader extends JPanel {

    /**
     * The header must be installed with setTabComponentAt. Otherwise indexOfTabComponent finds no
     * tab and the button does nothing.
     */
    public CloseableTabHeader(JTabbedPane tabs, String title) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // The tab's own background shows through the header.
        setOpaque(false);

        JLabel label = new JLabel(title);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
        add(label);

        JButton closeButton = new JButton("\u00d7");
        closeButton.setMargin(new Insets(0, 4, 0, 4));
        closeButton.setBorderPainted(false);
        closeButton.setContentAreaFilled(false);
        // Clicking close leaves keyboard focus where it was.
        closeButton.setFocusable(false);
        closeButton.setToolTipText("Close");
        closeButton.addActionListener(e -> {
            // The index is looked up on each click, since tabs before this one may have been closed.
            int index = tabs.indexOfTabComponent(this);
            if (index < 0) {
                return;
            }
            Component view = tabs.getComponentAt(index);
            if (view instanceof DisposableView) {
                ((DisposableView) view).disposeView();
            }
            // The view is disposed first, while it is still in the pane.
            tabs.remove(index);
        });
        add(closeButton);
    }
}
