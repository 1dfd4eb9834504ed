// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.image;

import org.knime.core.data.DataValue;

/** A value holding an image. */
public interface ImageValue extends DataValue {
    /** @return the image's content */
    ImageContent getImageContent();

    /** @return the file extension of the image's format (without dot) */
    String getImageExtension();
}
