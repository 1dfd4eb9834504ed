// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

import java.math.BigInteger;

import org.knime.node.v28.InPortDocument;
import org.knime.node.v28.KnimeNodeDocument;
import org.knime.node.v28.OutPortDocument;
import org.knime.node.v28.ViewDocument;

/** A node description read from a filled-in {@link KnimeNodeDocument}. */
public final class NodeDescription28Proxy extends NodeDescription {

    private final KnimeNodeDocument.KnimeNode m_node;

    public NodeDescription28Proxy(final KnimeNodeDocument doc) {
        m_node = doc.getKnimeNode();
    }

    @Override
    public String getNodeName() {
        return m_node.getName();
    }

    @Override
    public String getIconPath() {
        return m_node.getIcon();
    }

    @Override
    public String getShortDescription() {
        return m_node.getShortDescription();
    }

    @Override
    public String getInportName(final int index) {
        if (m_node.getPorts() != null) {
            for (InPortDocument.InPort p : m_node.getPorts().getInPortList()) {
                if (BigInteger.valueOf(index).equals(p.getIndex())) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    @Override
    public String getOutportName(final int index) {
        if (m_node.getPorts() != null) {
            for (OutPortDocument.OutPort p : m_node.getPorts().getOutPortList()) {
                if (BigInteger.valueOf(index).equals(p.getIndex())) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    @Override
    public String getViewName(final int index) {
        if (m_node.getViews() != null) {
            for (ViewDocument.View v : m_node.getViews().getViewList()) {
                if (BigInteger.valueOf(index).equals(v.getIndex())) {
                    return v.getName();
                }
            }
        }
        return null;
    }
}
