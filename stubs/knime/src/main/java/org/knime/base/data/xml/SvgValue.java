// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.base.data.xml;

import org.knime.core.data.image.ImageValue;

/** A value holding an SVG image. */
public interface SvgValue extends ImageValue {
}
