/*
 * Creates the model, the settings dialog and a single view. Opening the view reopens the project
 * recorded by the model's last run by launching BACKEND with -proj in the temp directory, then
 * returns a placeholder view. If no project is recorded, the recorded path is gone, or the temp
 * directory is unavailable, it logs a warning and returns the placeholder without launching
 * anything.
 */
package com.draralin.knime.node.canvasrun;

import com.draralin.knime.util.DummyNodeView;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.SchroNodeModel;

import java.io.File;
import java.io.FileNotFoundException;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeView;

public class CanvasRunNodeFactory extends NodeFactory
{
    @Override
    public NodeModel createNodeModel()
    {
        // The model is built with the same view count that getNrNodeViews reports.
        return new CanvasRunNodeModel(getNrNodeViews());
    }

    public int getNrNodeViews()
    {
    	return 1;
    }

    public NodeView createNodeView(final int viewIndex, final NodeModel nodeModel)
    {
        switch (viewIndex)
        {
        case 0:
        	final CanvasRunNodeModel canvasModel = (CanvasRunNodeModel) nodeModel;
        	final NodeLogger logger = canvasModel.logger();
        	final DummyNodeView dummyView = new DummyNodeView(nodeModel);
        	// m_recentProjectUrl is set only after a run whose process exited with 0, or from
        	// stored internal settings, and reset clears it, so empty means there is no finished
        	// run to reopen.
        	if (canvasModel.m_recentProjectUrl.isEmpty()) {
            	logger.warn("No canvas project available." +
            			    "Please re execute the node.");
            	return dummyView;
            } else if (!new File(canvasModel.m_recentProjectUrl).exists()) {
            	logger.warn("Could not find the Canvas project." +
            		    "Please re execute the node.");
            	return dummyView;
            }

        	File tempDir = null;
        	try {
				tempDir = SchroNodeModel.getTempDir();
			} catch (FileNotFoundException fnfEx) {
				logger.warn(fnfEx.getMessage());
				return dummyView;
			}
        	// Passes only the project path and no input file, for example "<BACKEND> -proj
        	// /tmp/job1.cnv".
        	final String command = String.format("%s -proj %s", CanvasRunNodeModel.BACKEND, canvasModel.m_recentProjectUrl);
        	try {
        		logger.info("Running command '" + command + "'");
				// The returned process is discarded, so the view returns without waiting for it;
				// launch errors are logged and the placeholder is still returned.
				MAEFileUtils.exec(command, null, tempDir, null, null, true);
			}
        	catch (Exception e)
			{
				logger.warn("Could not launch Canvas: " + e.getMessage(), e);
			}
        	return dummyView;
        default:
        	break;
        }

        // Every index other than 0 gets null.
        return null;
    }

    public boolean hasDialog()
    {
        return true;
    }

    public NodeDialogPane createNodeDialogPane()
    {
        return new CanvasRunNodeDialog(getNodeName());
    }
}
