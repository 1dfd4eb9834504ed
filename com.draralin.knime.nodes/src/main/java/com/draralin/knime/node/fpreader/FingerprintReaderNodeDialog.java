package com.draralin.knime.node.fpreader;

import com.draralin.knime.node.singlefilereader.SingleFileReaderDialog;
import com.draralin.knime.readers.ReaderUtils;
import com.draralin.knime.util.SKFileFilter;
import com.draralin.knime.util.TypeObject;

/**
 * Dialog for choosing the single fingerprint file that the reader node loads.
 */
public class FingerprintReaderNodeDialog extends SingleFileReaderDialog
{
    /**
     * Label used for the input pop-up selector to choose the fingerprint 
     * to be read.
     */
    public static final String FILE_SELECTOR_LABEL = "Fingerprint file:";

    protected FingerprintReaderNodeDialog(String tabName)
    {
        super(tabName);
        
        // Set the history ID.
        setHistoryId(FingerprintReaderNodeDialog.class.getName());

        // Set the input component label.
        setFileSelectorLabel(FILE_SELECTOR_LABEL);

        // The chooser shows the ReaderUtils.FP_FILTERS extensions, labelled with the type string
        // of the model's TYPE_ENUM.
        addFileFilter(new SKFileFilter(
                ReaderUtils.FP_FILTERS.toArray(new String[0]),
                TypeObject.get(FingerprintReaderNodeModel.TYPE_ENUM).getTypeStr()));
    }
}
