// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.node.v28;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Holds the {@link Views} type. */
public final class ViewsDocument {

    private ViewsDocument() {
    }

    /** The view descriptions of a node. */
    public static final class Views {

        private final List<ViewDocument.View> m_views = new ArrayList<>();

        Views() {
        }

        public ViewDocument.View addNewView() {
            ViewDocument.View v = new ViewDocument.View();
            m_views.add(v);
            return v;
        }

        public List<ViewDocument.View> getViewList() {
            return Collections.unmodifiableList(m_views);
        }
    }
}
