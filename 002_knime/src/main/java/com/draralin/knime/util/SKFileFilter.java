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

    public SKFileFilter(final String[] extensions, final String description) {
        m_endings = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            String ext = extensions[i].trim().toLowerCase(Locale.ROOT);
            m_endings[i] = (ext.startsWith(".") || ext.startsWith("-")) ? ext : "." + ext;
        }
        StringBuilder desc = new StringBuilder(description).append(" (");
        for (int i = 0; i < m_endings.length; i++) {
            desc.append(i == 0 ? "*" : ", *").append(m_endings[i]);
        }
        m_description = desc.append(")").toString();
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

    @Override
    public String getDescription() {
        return m_description;
    }
}
