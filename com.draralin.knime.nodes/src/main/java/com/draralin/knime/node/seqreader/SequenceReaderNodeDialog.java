/*
 * Configures the sequence reader node by reusing the partial-file-reader dialog. It sets this
 * node's history id and file-selector label, and limits the file chooser to the sequence
 * extensions from ReaderUtils, labelled with the display string of the model's type.
 */
package com.draralin.knime.node.seqreader;

import com.draralin.knime.node.singlefilereader.PartialFileReaderDialog;
import com.draralin.knime.readers.ReaderUtils;
import com.draralin.knime.util.SKFileFilter;
import com.draralin.knime.util.TypeObject;

/**
 * <code>NodeDialog</code> for the "SequenceReader" Node.
 *
 */
public class SequenceReaderNodeDialog extends PartialFileReaderDialog {
	/** The fileselector's label. */
    public static final String FILE_SELECTOR_LABEL = "Sequence file:";

    /**
     * New pane for configuring the node
     */
    protected SequenceReaderNodeDialog(String tabName) {
        super(tabName);
        setHistoryId((SequenceReaderNodeDialog.class).getName());
        setFileSelectorLabel(FILE_SELECTOR_LABEL);
        addFileFilter(new SKFileFilter(ReaderUtils.SEQUENCE_FILTERS.toArray(new String[0]),
        		(TypeObject.get(SequenceReaderNodeModel.TYPE_ENUM).getTypeStr())));
    }

    @Override
    protected String displayText(){
    	// Label that the shared dialog shows for this node's kind of data.
    	return "Sequence";
    }
}
