// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.image.png;

import org.knime.core.data.image.ImageValue;

/** A value holding a PNG image. */
public interface PNGImageValue extends ImageValue {
}
