// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data;

import javax.swing.Icon;

import org.knime.core.data.renderer.DataValueRendererFamily;

/** Marker interface of all value kinds a cell can offer. */
public interface DataValue {

    /** Meta information on a value kind (icon, renderers, comparator). */
    UtilityFactory UTILITY = new UtilityFactory();

    /** Gives the utilities of a value kind; subclasses override what they offer. */
    class UtilityFactory {
        protected UtilityFactory() {
        }

        /** @return the icon of the value kind, or null */
        public Icon getIcon() {
            return null;
        }

        /** @return comparator for values of this kind, or null when none is given */
        protected DataValueComparator getComparator() {
            return null;
        }

        /** @return the renderers this value kind brings itself, or null */
        protected DataValueRendererFamily getRendererFamily(final DataColumnSpec spec) {
            return null;
        }
    }
}
