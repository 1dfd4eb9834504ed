package com.draralin.knime.node.alignreader;

import com.draralin.knime.node.singlefilereader.PartialFileReaderDialog;
import com.draralin.knime.readers.ReaderUtils;
import com.draralin.knime.util.SKFileFilter;
import com.draralin.knime.util.TypeObject;

/**
 * The Alignment Reader reads alignment_block messages from structure files.
 *
 */
public class AlignmentReaderNodeDialog extends PartialFileReaderDialog {

    public static final String FILE_SELECTOR_LABEL = "Alignments file:";

    /**
     * New dialog pane for use with the alignment reader node.
     * @param tabName the name of the dialog tab
     */
    protected AlignmentReaderNodeDialog(String tabName) {
        super(tabName);
        // The class name serves as the history id, so moving or renaming this class changes which
        // stored history the dialog uses.
        this.setHistoryId(AlignmentReaderNodeDialog.class.getName());
        setFileSelectorLabel(FILE_SELECTOR_LABEL);
        // Only the alignment extensions from ReaderUtils are offered, described by the type string
        // of the model's TYPE_ENUM so the dialog and model name the same type.
        this.addFileFilter(new SKFileFilter(ReaderUtils.ALIGNMENT_FILTERS.toArray(new String[0]),
                TypeObject.get(AlignmentReaderNodeModel.TYPE_ENUM).getTypeStr()));
    }

    @Override
    protected String displayText() {
        return "Alignments";
    }

}
