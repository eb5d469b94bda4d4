/*
 * Builds a read-only dialog of the IPv4 addresses on the computer's active interfaces. The
 * constructor first lays out the hint, table and close button, then fills the table from
 * DeviceInfo.ipv4Networks. Each address gets one row with the interface's display name, its type
 * from DeviceInfo.interfaceType and the address in address/prefix form.
 */
package melvavo.dialogs;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

import melvavo.utils.DeviceInfo;

/**
 * Lists the network interfaces of this computer that are up, so a user can see whether the
 * computer is on the devices' network.
 */
public class DlgNetworkstatus extends javax.swing.JDialog {

    /**
     * Creates new form DlgNetworkstatus
     */
    public DlgNetworkstatus(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Must run before fillInterfaces, which sets its model on the table created here.
        initComponents();
        fillInterfaces();
    }

    private void fillInterfaces() {
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("melvavo/Bundle"); // NOI18N
        // Three localized column headers and zero initial rows; rows are added below in the order
        // ipv4Networks returns them.
        DefaultTableModel model = new DefaultTableModel(new Object[]{
            bundle.getString("DlgNetworkstatus.column.name"),
            bundle.getString("DlgNetworkstatus.column.type"),
            bundle.getString("DlgNetworkstatus.column.address")}, 0) {
            // Every cell refuses editing, so the table can only be read.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        try {
            for (Map.Entry<InterfaceAddress, NetworkInterface> network : DeviceInfo.ipv4Networks().entrySet()) {
                model.addRow(new Object[]{
                    network.getValue().getDisplayName(),
                    DeviceInfo.interfaceType(network.getValue()),
                    network.getKey().getAddress().getHostAddress() + "/" + network.getKey().getNetworkPrefixLength()});
            }
        } catch (SocketException e) {
            // On failure the rows added so far stay and the model is still set below, so the table
            // may be short or empty.
            e.printStackTrace();
        }
        tblInterfaces.setModel(model);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblHint = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tblInterfaces = new javax.swing.JTable();
        jPanButtons = new javax.swing.JPanel();
        btnClose = new javax.swing.JButton();

        // The content pane keeps the dialog's BorderLayout: hint above, table in the middle,
        // button panel below.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("melvavo/Bundle"); // NOI18N
        setTitle(bundle.getString("DlgNetworkstatus.title")); // NOI18N

        lblHint.setText(bundle.getString("DlgNetworkstatus.lblHint.text")); // NOI18N
        lblHint.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(lblHint, java.awt.BorderLayout.NORTH);

        jScrollPane1.setViewportView(tblInterfaces);
        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        btnClose.setText(bundle.getString("DlgNetworkstatus.btnClose.text")); // NOI18N
        btnClose.addActionListener(this::btnCloseActionPerformed);
        // The panel's default FlowLayout centres the single button.
        jPanButtons.add(btnClose);

        getContentPane().add(jPanButtons, java.awt.BorderLayout.SOUTH);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        // Closing the dialog this way frees it, just as DISPOSE_ON_CLOSE does for the window's own
        // close control.
        dispose();
    }//GEN-LAST:event_btnCloseActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnClose;
    private javax.swing.JPanel jPanButtons;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblHint;
    private javax.swing.JTable tblInterfaces;
    // End of variables declaration//GEN-END:variables
}
