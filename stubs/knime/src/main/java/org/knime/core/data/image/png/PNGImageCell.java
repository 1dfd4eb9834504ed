// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.data.image.png;

import java.util.Arrays;

import org.knime.core.data.DataCell;
import org.knime.core.data.image.ImageContent;

/** A cell holding a PNG image. */
public final class PNGImageCell extends DataCell implements PNGImageValue {

    private static final long serialVersionUID = 1L;

    private final PNGImageContent m_content;

    public PNGImageCell(final byte[] pngBytes) {
        m_content = new PNGImageContent(pngBytes);
    }

    @Override
    public ImageContent getImageContent() {
        return m_content;
    }

    @Override
    public String getImageExtension() {
        return "png";
    }

    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        return Arrays.equals(((PNGImageCell)dc).m_content.getBytes(), m_content.getBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(m_content.getBytes());
    }

    @Override
    public String toString() {
        return "PNG image (" + m_content.getBytes().length + " bytes)";
    }
}
