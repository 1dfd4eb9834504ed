// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;

/** A dialog that gets the input data, not only the specs; the host calls the data form. */
public abstract class DataAwareNodeDialogPane extends NodeDialogPane {

    /**
     * Loads settings with the input data. The default hands the inputs' specs to
     * {@link #loadSettingsFrom(NodeSettingsRO, PortObjectSpec[])}.
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObject[] input)
        throws NotConfigurableException {
        PortObjectSpec[] specs = new PortObjectSpec[input.length];
        for (int i = 0; i < input.length; i++) {
            specs[i] = input[i] == null ? null : input[i].getSpec();
        }
        loadSettingsFrom(settings, specs);
    }
}
