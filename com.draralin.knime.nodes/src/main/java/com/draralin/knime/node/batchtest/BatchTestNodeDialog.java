/*
 * Swing dialog that edits the three BatchTest settings (workflow name, extra command-line
 * arguments and the internal-testing flag) and moves them to and from the node settings under the
 * keys defined in BatchTestNodeModel. Loading reads every key and turns any missing key into a
 * NotConfigurableException, so the dialog cannot open on incomplete settings. Saving writes the
 * widget values back unchanged. The rows are added to the `panel` and `logger` fields, which are
 * inherited from SchrodNodeDialogPane.
 */
package com.draralin.knime.node.batchtest;

import com.draralin.knime.util.SchrodFileUtils;
import com.draralin.knime.util.SchrodNodeDialogPane;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.net.MalformedURLException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class BatchTestNodeDialog extends SchrodNodeDialogPane {

  private JTextField m_workflowName;
  private JTextField m_additionalArgs;
  private JCheckBox m_stu;

  protected BatchTestNodeDialog(String tabName) {
    super(tabName);

    logger = NodeLogger.getLogger(BatchTestNodeDialog.class);

    JPanel workflowNamePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    // Width is effectively unbounded (Short.MAX_VALUE) while height is capped at 30, and each of
    // the three rows repeats this.
    workflowNamePanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
    JLabel workflowNameLabel = new JLabel("Workflow name:");
    this.m_workflowName = new JTextField(30);
    workflowNamePanel.add(workflowNameLabel);
    workflowNamePanel.add(this.m_workflowName);
    panel.add(workflowNamePanel);

    JPanel argsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    argsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
    JLabel argsLabel = new JLabel("Additional arguments:");
    this.m_additionalArgs = new JTextField(30);
    argsPanel.add(argsLabel);
    argsPanel.add(this.m_additionalArgs);
    panel.add(argsPanel);

    JPanel stuPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    stuPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
    this.m_stu = new JCheckBox("Internal testing");
    stuPanel.add(this.m_stu);
    panel.add(stuPanel);
  }

  @Override
  protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
      throws NotConfigurableException {
    try {
      String workflowName = settings.getString(BatchTestNodeModel.CFG_WORKFLOW_NAME);
      // An empty stored name is shown as the current workflow's name. Because saveSettingsTo
      // writes the field text back, saving then stores that name explicitly, and the model stops
      // falling back to the current workflow.
      if (workflowName.isEmpty()) {
        workflowName = SchrodFileUtils.getCurrentWorkflowName();
      }
      this.m_workflowName.setText(workflowName);
    } catch (InvalidSettingsException | MalformedURLException ex) {
      // MalformedURLException can only come from looking up the current workflow name; it is
      // reported the same way as a missing key.
      throw new NotConfigurableException(ex.getMessage());
    }

    try {
      this.m_additionalArgs.setText(settings.getString(BatchTestNodeModel.CFG_ADDITIONAL_ARGS));
    } catch (InvalidSettingsException isex) {
      throw new NotConfigurableException(isex.getMessage());
    }

    try {
      this.m_stu.setSelected(settings.getBoolean(BatchTestNodeModel.CFG_STU_MODE));
    } catch (InvalidSettingsException isex) {
      throw new NotConfigurableException(isex.getMessage());
    }
  }

  @Override
  protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
    // Text is stored exactly as typed. Validation of the workflow name happens only in the model's
    // configure.
    settings.addString(BatchTestNodeModel.CFG_WORKFLOW_NAME, this.m_workflowName.getText());
    settings.addString(BatchTestNodeModel.CFG_ADDITIONAL_ARGS, this.m_additionalArgs.getText());
    settings.addBoolean(BatchTestNodeModel.CFG_STU_MODE, this.m_stu.isSelected());
  }
}
