package com.draralin.knime.util;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter on file name endings. An ending may be given with its leading dot
 * (".mae"), without it ("mae") or with another separator ("-out.cms"); directories always pass so
 * the user can browse into them.
 */
public class SKFileFilter extends FileFilter {

    private final String[] m_endings;

    private final String m_description;

    private boolean m_extensionListInDescription = true;

    public SKFileFilter(final String[] extensions, final String description) {
        m_endings = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            String ext = extensions[i].trim().toLowerCase(Locale.ROOT);
            m_endings[i] = (ext.startsWith(".") || ext.startsWith("-")) ? ext : "." + ext;
        }
        m_description = description;
    }

    public SKFileFilter(final String extension, final String description) {
        this(new String[] {extension}, description);
    }

    @Override
    public boolean accept(final File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String ending : m_endings) {
            if (name.endsWith(ending)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the description names the endings, e.g. "Maestro (*.mae, *.maegz)"; it does unless
     * turned off.
     */
    public void setExtensionListInDescription(final boolean flag) {
        m_extensionListInDescription = flag;
    }

    @Override
    public String getDescription() {
        if (!m_extensionListInDescription) {
            return m_description;
        }
        StringBuilder desc = new StringBuilder(m_description).append(" (");
        for (int i = 0; i < m_endings.length; i++) {
            desc.append(i == 0 ? "*" : ", *").append(m_endings[i]);
        }
        return desc.append(")").toString();
    }
}
