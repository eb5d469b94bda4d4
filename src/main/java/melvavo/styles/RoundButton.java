package melvavo.styles;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Button that paints its own round face; the caller switches off the look and feel's painting.
 */
public class RoundButton extends JButton {

    private static final Color FACE = new Color(38, 94, 112);
    private static final Color FACE_PRESSED = new Color(22, 60, 72);
    private static final Color FACE_DISABLED = new Color(90, 90, 90);

    private final int arc;

    /**
     * arc is the corner diameter in both directions. An arc at least the button's height makes
     * fully rounded ends.
     */
    public RoundButton(ImageIcon icon, int arc) {
        super(icon);
        this.arc = arc;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The face is painted on a copy, so the rendering hint and colour do not carry over into
        // super.paintComponent.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (!isEnabled()) {
            g2.setColor(FACE_DISABLED);
        } else {
            g2.setColor(getModel().isPressed() ? FACE_PRESSED : FACE);
        }
        // The -1 keeps the right and bottom edges inside the component bounds.
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
        g2.dispose();
        // Icon and text are painted by the button's UI on top of the face.
        super.paintComponent(g);
    }
}
