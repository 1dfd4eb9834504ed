// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.node.v28;

/** A node description document: holds one {@link KnimeNode}. */
public final class KnimeNodeDocument {

    private KnimeNode m_knimeNode;

    private KnimeNodeDocument() {
    }

    /** Creates documents. */
    public static final class Factory {
        private Factory() {
        }

        public static KnimeNodeDocument newInstance() {
            return new KnimeNodeDocument();
        }
    }

    public KnimeNode addNewKnimeNode() {
        m_knimeNode = new KnimeNode();
        return m_knimeNode;
    }

    public KnimeNode getKnimeNode() {
        return m_knimeNode;
    }

    /** The description of one node. */
    public static final class KnimeNode {

        /** Kinds of nodes. */
        public enum Type {
            /**
             * Only MANIPULATOR exists in this stub, whereas the KNIME node description schema also
             * defines other node kinds, such as SOURCE, SINK, LEARNER, PREDICTOR and VISUALIZER.
             */
            MANIPULATOR
        }

        private String m_icon;
        private String m_name;
        private Type m_type;
        private String m_shortDescription;
        private FullDescriptionDocument.FullDescription m_fullDescription;
        private PortsDocument.Ports m_ports;
        private ViewsDocument.Views m_views;

        KnimeNode() {
        }

        public void setIcon(final String icon) {
            m_icon = icon;
        }

        public String getIcon() {
            return m_icon;
        }

        public void setName(final String name) {
            m_name = name;
        }

        public String getName() {
            return m_name;
        }

        public void setType(final Type type) {
            m_type = type;
        }

        public Type getType() {
            return m_type;
        }

        public void setShortDescription(final String shortDescription) {
            m_shortDescription = shortDescription;
        }

        public String getShortDescription() {
            return m_shortDescription;
        }

        public FullDescriptionDocument.FullDescription addNewFullDescription() {
            m_fullDescription = new FullDescriptionDocument.FullDescription();
            return m_fullDescription;
        }

        public FullDescriptionDocument.FullDescription getFullDescription() {
            return m_fullDescription;
        }

        public PortsDocument.Ports addNewPorts() {
            m_ports = new PortsDocument.Ports();
            return m_ports;
        }

        public PortsDocument.Ports getPorts() {
            return m_ports;
        }

        public ViewsDocument.Views addNewViews() {
            m_views = new ViewsDocument.Views();
            return m_views;
        }

        public ViewsDocument.Views getViews() {
            return m_views;
        }
    }
}
