// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.base.data.xml;

import java.nio.charset.StandardCharsets;

import org.knime.core.data.DataCell;
import org.knime.core.data.image.ImageContent;

/** A cell holding an SVG document's text. */
public final class SvgCell extends DataCell implements SvgValue {

    private static final long serialVersionUID = 1L;

    private final String m_svg;

    public SvgCell(final String svg) {
        if (svg == null) {
            throw new NullPointerException("SVG must not be null.");
        }
        m_svg = svg;
    }

    @Override
    public ImageContent getImageContent() {
        return out -> out.write(m_svg.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getImageExtension() {
        return "svg";
    }

    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        return ((SvgCell)dc).m_svg.equals(m_svg);
    }

    @Override
    public int hashCode() {
        return m_svg.hashCode();
    }

    @Override
    public String toString() {
        return m_svg;
    }
}
