/*
 * Wires the GeneratePairwiseMatrix2 node into KNIME by supplying its model, one SchrodNodeView per
 * view index and a dialog titled with the node name. getNrNodeViews feeds both the model
 * constructor and the framework's view count, so the two stay consistent when it changes.
 */
package com.draralin.knime.node.genpairmat2;

import com.draralin.knime.util.SchrodNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "GeneratePairwiseMatrix2" Node.
 */
public class GeneratePairwiseMatrix2NodeFactory extends NodeFactory {
    /*
     * (non-Javadoc)
     * @see org.knime.core.node.NodeFactory#createNodeModel()
     */
    @Override
    public NodeModel createNodeModel() {
        // The view count is passed on, so the model knows how many views it has to serve.
        return new GeneratePairwiseMatrix2NodeModel(getNrNodeViews());
    }

    /*
     * (non-Javadoc)
     * @see org.knime.core.node.NodeFactory#getNrNodeViews()
     */
    public int getNrNodeViews() {
        return 1;
    }

    /*
     * (non-Javadoc)
     * @see org.knime.core.node.NodeFactory#createNodeView(int,
     * org.knime.core.node.NodeModel)
     */
    @Override
    public NodeView createNodeView(final int viewIndex,
                                   final NodeModel nodeModel) {
        // No range check is done here, so any index yields a SchrodNodeView on the given model.
        return new SchrodNodeView(nodeModel, viewIndex);
    }

    /*
     * (non-Javadoc)
     * @see org.knime.core.node.NodeFactory#hasDialog()
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see org.knime.core.node.NodeFactory#createNodeDialogPane()
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new GeneratePairwiseMatrix2NodeDialog(getNodeName());
    }
}
