package com.draralin.knime.util;

import java.io.IOException;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.util.LockFailedException;

public class SWorkflowUtils {

  /**
   * Save the KNIME workflow that contains the given node model.
   * 
   * @param nodeModelClass
   * @param nodeModel
   * @param exec
   * @throws IOException
   * @throws CanceledExecutionException
   * @throws LockFailedException
   */
  public static <T> void saveWorkflow(Class<T> nodeModelClass, T nodeModel, ExecutionContext exec)
      throws IOException, CanceledExecutionException, LockFailedException {
    // Checks every workflow under ROOT, searching nested nodes recursively. The node is matched by
    // identity, not by equals.
    for (NodeContainer nc : WorkflowManager.ROOT.getNodeContainers()) {
      if (nc instanceof WorkflowManager wfm) {
        for (T model : wfm.findNodes(nodeModelClass, true).values()) {
          if (model == nodeModel) {
            // Saves the workflow in place, into its own working directory.
            wfm.save(wfm.getWorkingDir().getFile(), exec, true);
          }
        }
      }
    }
  }
}
