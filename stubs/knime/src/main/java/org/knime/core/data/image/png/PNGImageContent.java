// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.image.png;

import java.io.IOException;
import java.io.OutputStream;

import org.knime.core.data.image.ImageContent;

/** The bytes of a PNG image. */
public final class PNGImageContent implements ImageContent {

    private final byte[] m_bytes;

    public PNGImageContent(final byte[] bytes) {
        m_bytes = bytes.clone();
    }

    @Override
    public void save(final OutputStream out) throws IOException {
        out.write(m_bytes);
    }

    byte[] getBytes() {
        return m_bytes;
    }
}
