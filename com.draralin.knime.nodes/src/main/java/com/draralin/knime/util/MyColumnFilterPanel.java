package com.draralin.knime.util;

/**
 * Property family lookup used by the property filter dialogs.
 */
public class MyColumnFilterPanel {

    /**
     * Returns the family of a Maestro property name: the text between the first and the second
     * underscore after the type letter ("m" for "s_m_title", "glide" for "r_glide_score"), or
     * null if the name has no family.
     */
    public static String getFamily(final String propertyName) {
        if (propertyName == null || propertyName.length() < 2 || "irsb".indexOf(propertyName.charAt(0)) < 0
                || propertyName.charAt(1) != '_') {
            return null;
        }
        int end = propertyName.indexOf('_', 2);
        if (end <= 2 || end == propertyName.length() - 1) {
            return null;
        }
        return propertyName.substring(2, end);
    }
}
