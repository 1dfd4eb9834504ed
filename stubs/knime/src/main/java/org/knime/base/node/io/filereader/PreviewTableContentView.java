// Part of the KNIME stand-in (stubs/knime): a plain host-side class with only the members the Draralin plug-ins call.
package org.knime.base.node.io.filereader;

import org.knime.core.node.tableview.TableContentView;

/** The content view of a file reader's preview table. */
public class PreviewTableContentView extends TableContentView {

    private static final long serialVersionUID = 1L;
}
