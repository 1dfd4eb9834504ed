/*
 * Builds the protocol selector for the upload dialog. It is a combo box whose first entry is
 * always "Same as current", and it is refilled from the LiveDesign host by a Python helper each
 * time the dialog updates or the refresh button is pressed. Fetched protocols are wrapped in
 * LiveDesignProtocol, sorted and added as strings, and the previous selection is then found again
 * by name. loadSettingsFrom inserts the saved protocol before refilling, so the protocol survives
 * a failed fetch, and saveSettingsTo writes the selected string back under the model's protocol
 * key.
 */
package com.draralin.knime.node.uploadtold;

import com.draralin.knime.icons.IconProvider;
import com.draralin.knime.port.connection.ConnectionInformation;
import com.draralin.knime.service.LDItems;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SComboBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public class UploadToLDNodeDialog extends UploadToLDBaseNodeDialog {

    /**
     * Index 0 is always "Same as current"; any other entry is a LiveDesignProtocol string that
     * setProtocol parses back into a name.
     */
    private SComboBox<String> m_protocolCB;

    /**
     * New dialog pane for configuring nodes.
     *
     * @param tabName Name of the settings tab to be displayed in the dialog.
     */
    protected UploadToLDNodeDialog(String tabName) {
        super(tabName);
        // Replaces the inherited logger so that messages name this class.
        logger = NodeLogger.getLogger(UploadToLDNodeDialog.class);

        JLabel label1 = new JLabel("LiveDesign protocol:");
        m_protocolCB = new SComboBox<>();
        m_protocolCB.addItem("Same as current");
        m_protocolPanel.add(label1);
        m_protocolPanel.add(m_protocolCB);

        JButton refreshBtn = new JButton("", IconProvider.getImageIcon("refresh.png"));
        refreshBtn.setToolTipText("Fetch protocols from LiveDesign");
        m_protocolPanel.add(refreshBtn);

        refreshBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean update = true;
                populateProtocols(update);
            }
        });
    }

    @Override
    protected void updateDialog() {
        // While m_doUpdate is false, neither the base dialog nor the protocol list is refreshed.
        if (!m_doUpdate) {
            logger.debug("Updating dialog is disabled.");
            return;
        }

        super.updateDialog();

        boolean update = true;
        populateProtocols(update);
    }

    /**
     * Clears the list to the default entry. With fetchFromHost false it stops there and returns
     * true. It returns false when there is no connection or the fetch fails, and in that case the
     * previous selection is appended again so that it is not lost.
     */
    protected boolean populateProtocols(boolean fetchFromHost) {

        // Read before clearing, because removeAllItems discards the current selection.
        String lastSelectedProtocol = m_protocolCB.getSelectedItem().toString();

        // remove all and add Same as current.
        m_protocolCB.removeAllItems();
        m_protocolCB.addItem("Same as current");

        if (!fetchFromHost) {
            return true;
        }

        ConnectionInformation cInfo = getConnectionInformation();
        if (cInfo == null) {
            logger.warn("Could not get LiveDesign Protocols");
            keepProtocol(lastSelectedProtocol);
            return false;
        }

        KNIME_SCRIPTS_LOADER.loadAll();
        LDItems knimeProtocols = PythonUtils.getLDProtocols(cInfo, "knime");

        if (knimeProtocols == null) {
            logger.warn("Error in getting LiveDesign Protocols");
            keepProtocol(lastSelectedProtocol);
            return false;
        }

        List<LiveDesignProtocol> ldProtocols = new ArrayList<>();
        knimeProtocols.forEach(protocol -> {
            ldProtocols.add(new LiveDesignProtocol(protocol.getName(), protocol.getId()));
        });
        // Sorts by LiveDesignProtocol's natural ordering before the entries are turned into
        // display strings.
        Collections.sort(ldProtocols);
        ldProtocols.forEach(item -> m_protocolCB.addItem(item.toString()));

        // try to load the last selected protocol
        if ("Same as current".equals(lastSelectedProtocol)) {
            // retain the value "Same as current"
            m_protocolCB.setSelectedIndex(0);

        } else if (!setProtocol(lastSelectedProtocol, true)) {
            logger.warnWithFormat("Previously selected protocol '%s' is not available.", lastSelectedProtocol);

        }

        return true;
    }

    /**
     * Appends the protocol and selects it, unless it is "Same as current", which already sits at
     * index 0.
     */
    private void keepProtocol(String protocol) {
        if (!"Same as current".equals(protocol)) {
            m_protocolCB.addItem(protocol);
            m_protocolCB.setSelectedIndex(m_protocolCB.getItemCount() - 1);
        }
    }

    /**
     * With hasId, the argument is parsed as a protocol string and only its name is compared, so an
     * entry with the same name but a different id still matches. It returns false on a parse
     * error, on any unparseable list entry, or when nothing matches.
     */
    protected boolean setProtocol(String protocol, boolean hasId) {
        String protocolName = "";

        if (hasId) {
            try {
                LiveDesignProtocol ldProtocol = new LiveDesignProtocol(protocol);
                protocolName = ldProtocol.getName();

            } catch (Exception ex) {
                logger.warnWithFormat("Error in setting the protocol. Invalid format:'%s'", protocol);
                return false;
            }

        } else {
            protocolName = protocol;
        }

        for (int idx = 0; idx < m_protocolCB.getItemCount(); ++idx) {
            // Index 0 is the default entry, not a protocol string.
            if (idx == 0) {
                // skip "Same as current".
                continue;
            }

            LiveDesignProtocol protocolItem;
            try {
                protocolItem = new LiveDesignProtocol(m_protocolCB.getItemAt(idx).toString());

            } catch (Exception ex) {
                logger.warn(ex.getMessage());
                return false;
            }

            if (protocolName.equals(protocolItem.getName())) {
                m_protocolCB.setSelectedIndex(idx);
                return true;
            }
        }

        return false;
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        super.loadSettingsFrom(settings, specs);

        String protocol = "";
        try {
            protocol = settings.getString(UploadToLDNodeModel.CFG_LD_PROTOCOL);

        } catch (InvalidSettingsException ignored) {
        }

        boolean update = true;
        // A missing key leaves the value blank. Blank or "Same as current" means no host fetch,
        // and the list is reset to the default entry alone.
        if (protocol.isBlank() || protocol.equals("Same as current")) {
            update = false;
        }
        if (update) {
            // Added before fetching, so that if the fetch fails the saved protocol stays selected.
            keepProtocol(protocol);
        }
        boolean status = populateProtocols(update);

        // After a successful refill, the saved protocol is selected again by name among the
        // freshly fetched entries.
        if (update && status) {
            if (!setProtocol(protocol, true)) {
                logger.warnWithFormat("The protocol '%s' is not found in the host.", protocol);
            }
        }
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        super.saveSettingsTo(settings);
        // Saves the display string unchanged; the model treats anything other than "Same as
        // current" as a protocol string to parse.
        String protocol = m_protocolCB.getSelectedItem().toString();
        settings.addString(UploadToLDNodeModel.CFG_LD_PROTOCOL, protocol);
    }

}
