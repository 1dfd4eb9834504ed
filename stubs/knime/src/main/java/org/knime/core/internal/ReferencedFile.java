// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.internal;

import java.io.File;

/** A file reference as the workflow hands it out. */
public final class ReferencedFile {

    private final File m_file;

    public ReferencedFile(final File file) {
        m_file = file;
    }

    public File getFile() {
        return m_file;
    }

    @Override
    public String toString() {
        return m_file.toString();
    }
}
