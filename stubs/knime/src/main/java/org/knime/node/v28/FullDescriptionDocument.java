// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.node.v28;

/** Holds the {@link FullDescription} type. */
public final class FullDescriptionDocument {

    private FullDescriptionDocument() {
    }

    /** The full description of a node: its intro. */
    public static final class FullDescription {

        private IntroDocument.Intro m_intro;

        FullDescription() {
        }

        public IntroDocument.Intro addNewIntro() {
            m_intro = new IntroDocument.Intro();
            return m_intro;
        }

        public IntroDocument.Intro getIntro() {
            return m_intro;
        }
    }
}
