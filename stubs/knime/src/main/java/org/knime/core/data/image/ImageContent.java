// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.image;

import java.io.IOException;
import java.io.OutputStream;

/** The content of an image cell. */
public interface ImageContent {
    /** Writes the image (in its own format) to the stream. */
    void save(OutputStream out) throws IOException;
}
