/*
 * Supplies the QSAR model reader's model and dialog; the node reports zero views, so
 * createNodeView returns null.
 */
package com.draralin.knime.node.singlefilereader;

import org.knime.core.node.ContextAwareNodeFactory;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeView;

public class QSARReaderFactory extends ContextAwareNodeFactory<QSARReaderModel> {

    @Override
    public QSARReaderModel createNodeModel() {
        return new QSARReaderModel();
    }

    /**
     * The context URL becomes the model's file, so configure can pass without the dialog having
     * been opened.
     */
    @Override
    public QSARReaderModel createNodeModel(final NodeCreationContext context) {
        return new QSARReaderModel(context);
    }

    @Override
    public int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView<QSARReaderModel> createNodeView(final int viewIndex, final QSARReaderModel nodeModel) {
        return null;
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new QSARReaderDialog(getNodeName());
    }
}
