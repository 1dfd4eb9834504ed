// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.core.node;

/** Version of the host: the stand-in's own version (1.0.0), as its pom gives it. */
public final class KNIMEConstants {

    public static final int MAJOR = 1;

    public static final int MINOR = 0;

    public static final int REV = 0;

    private KNIMEConstants() {
    }
}
