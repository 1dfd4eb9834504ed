// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.node.v28;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Holds the {@link Ports} type. */
public final class PortsDocument {

    private PortsDocument() {
    }

    /** The port descriptions of a node. */
    public static final class Ports {

        private final List<InPortDocument.InPort> m_inPorts = new ArrayList<>();
        private final List<OutPortDocument.OutPort> m_outPorts = new ArrayList<>();

        Ports() {
        }

        public InPortDocument.InPort addNewInPort() {
            InPortDocument.InPort p = new InPortDocument.InPort();
            m_inPorts.add(p);
            return p;
        }

        public OutPortDocument.OutPort addNewOutPort() {
            OutPortDocument.OutPort p = new OutPortDocument.OutPort();
            m_outPorts.add(p);
            return p;
        }

        public List<InPortDocument.InPort> getInPortList() {
            return Collections.unmodifiableList(m_inPorts);
        }

        public List<OutPortDocument.OutPort> getOutPortList() {
            return Collections.unmodifiableList(m_outPorts);
        }
    }
}
