package melvavo.dialogs;

import java.text.MessageFormat;

import melvavo.utils.UpdateManager;

/**
 * Shows the program's icon, name and version.
 */
public class DlgAbout extends javax.swing.JDialog {

    /**
     * Creates new form DlgAbout
     */
    public DlgAbout(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // The version comes from the jar manifest; started from classes there is none.
        String version = UpdateManager.getCurrentVersion();
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("melvavo/Bundle"); // NOI18N
        // The bundle text is a MessageFormat pattern, so a literal apostrophe in it must be
        // doubled. The version, or the "unknown" text when there is none, fills its placeholder.
        lblVersion.setText(MessageFormat.format(bundle.getString("DlgAbout.lblVersion.text"),
                version != null ? version : bundle.getString("DlgAbout.lblVersion.unknown")));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblIcon = new javax.swing.JLabel();
        lblName = new javax.swing.JLabel();
        lblVersion = new javax.swing.JLabel();
        btnClose = new javax.swing.JButton();

        // The close button disposes too, so both ways of closing free the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("melvavo/Bundle"); // NOI18N
        setTitle(bundle.getString("DlgAbout.title")); // NOI18N
        // A vertical BoxLayout stacks icon, name, version and button from top to bottom in the
        // order they are added.
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.Y_AXIS));

        // The image must be on the classpath at this path. A null resource URL makes the ImageIcon
        // constructor throw, and the dialog is then never built.
        lblIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/melvavo/images/velometrik.png"))); // NOI18N
        // All four components use alignment 0.5, so they are centred on one common axis.
        lblIcon.setAlignmentX(0.5F);
        lblIcon.setBorder(javax.swing.BorderFactory.createEmptyBorder(40, 0, 20, 0));
        getContentPane().add(lblIcon);

        lblName.setFont(lblName.getFont().deriveFont(java.awt.Font.BOLD, 20f));
        lblName.setText(bundle.getString("DlgAbout.lblName.text")); // NOI18N
        lblName.setAlignmentX(0.5F);
        getContentPane().add(lblName);

        lblVersion.setAlignmentX(0.5F);
        lblVersion.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 30, 0));
        getContentPane().add(lblVersion);

        btnClose.setText(bundle.getString("DlgAbout.btnClose.text")); // NOI18N
        btnClose.setAlignmentX(0.5F);
        btnClose.addActionListener(this::btnCloseActionPerformed);
        getContentPane().add(btnClose);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        dispose();
    }//GEN-LAST:event_btnCloseActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnClose;
    private javax.swing.JLabel lblIcon;
    private javax.swing.JLabel lblName;
    private javax.swing.JLabel lblVersion;
    // End of variables declaration//GEN-END:variables
}
