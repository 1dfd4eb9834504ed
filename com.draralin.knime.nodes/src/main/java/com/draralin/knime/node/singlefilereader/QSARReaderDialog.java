/*
 * Builds the dialog for the QSAR model reader: the inherited file chooser gets this class's name
 * as its history id, a label and a filter limited to the QSAR model file extensions.
 */
package com.draralin.knime.node.singlefilereader;

import com.draralin.knime.readers.ReaderUtils;
import com.draralin.knime.util.SKFileFilter;
import com.draralin.knime.util.TypeObject;

public class QSARReaderDialog extends SingleFileReaderDialog {

    public final static String FILE_SELECTOR_LABEL = "QSAR Model file:";

    protected QSARReaderDialog(final String tabName) {
        super(tabName);

        setHistoryId(QSARReaderDialog.class.getName());
        setFileSelectorLabel(FILE_SELECTOR_LABEL);
        addFileFilter(new SKFileFilter(ReaderUtils.QSARMODEL_FILTERS.toArray(new String[0]),
                TypeObject.get(QSARReaderModel.TYPE_ENUM).getTypeStr()));
    }
}
