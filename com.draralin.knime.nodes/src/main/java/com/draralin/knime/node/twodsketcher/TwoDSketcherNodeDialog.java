/*
 * Lets the user edit a list of sketched structures through an external Python panel. The list, one
 * "SMILES title" line per entry, is loaded from the node settings in `loadSettingsFrom`, which
 * also sets the job name and the temporary directory. The sketch button runs `sketcherAction` on a
 * new thread: it writes the list to `<jobname>.smi`, opens the panel on that file, then reads the
 * file back into the list. The tab is disabled while that thread runs, `saveSettingsTo` refuses to
 * save until it ends, and `onClose` deletes the job's files from the temporary directory.
 */
package com.draralin.knime.node.twodsketcher;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SchrodNodeDialogPane;
import com.draralin.knime.util.ScriptLoader;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

/**
 * The TwoDSketcher dialog launches Python panel to create Sketched structures.
 */
public class TwoDSketcherNodeDialog extends SchrodNodeDialogPane {

	/**
	 * Reference to this dialog for use inside the anonymous listener and the lambdas below.
	 */
	TwoDSketcherNodeDialog thisObj = null;
	private List<String> m_sketchedStructures = new ArrayList<>();
	private String m_jobname;
	private Thread m_panelThread = null;
	private File m_tempDir = null;

	static final List<String> KNIME_SCRIPTS = Arrays.asList(new String[]{
	                                                        "two_d_sketcher.py", });
	static final ScriptLoader KNIME_SCRIPTS_LOADER = new ScriptLoader();

	static {
		// Registers each script with the loader once per class, using the Python service
		// directory; `sketcherAction` calls `loadAll` on every run.
		KNIME_SCRIPTS.forEach(script -> KNIME_SCRIPTS_LOADER.addScript(
				script, PythonService.location));
	}

	protected TwoDSketcherNodeDialog(String tabName) {
		super(tabName, TwoDSketcherNodeModel.m_allowedInputTypes,
				TwoDSketcherNodeModel.m_allowedOutputTypes);

		thisObj = this;

		logger = NodeLogger.getLogger(TwoDSketcherNodeDialog.class);

		JPanel sketchPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// Caps the button row's height at 30 pixels while leaving its width free, so the row does
		// not stretch vertically in the parent panel.
		sketchPanel.setMaximumSize(new Dimension(32767, 30));
		JButton sketchBtn = new JButton("Sketch molecules...");
		sketchBtn.setToolTipText("Opens 2d Sketcher Python panel");
		sketchPanel.add(sketchBtn);
		panel.add(sketchPanel);

		sketchBtn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				// The panel work runs off the event thread. The tab is disabled before the thread
				// starts and re-enabled through `invokeLater` once it ends, whether it succeeded
				// or failed.
				m_panelThread = new Thread(() -> {
					try {
						sketcherAction();
					}
					catch (Exception ex) {
						logger.error("2D Sketcher panel failed: " + ex.getMessage(), ex);
						// This runs on the worker thread, so the error dialog is handed to the
						// event thread.
						SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
								"2D Sketcher panel failed: " + ex.getMessage(), "2D Sketcher",
								JOptionPane.ERROR_MESSAGE));
					}
					SwingUtilities.invokeLater(() -> thisObj.setEnabled(tabName, true));
				});

				thisObj.setEnabled(tabName, false);
				m_panelThread.start();
			}
		});
	}

	private void sketcherAction() throws Exception {
		// Depends on `m_tempDir` and `m_jobname`, which are set in `loadSettingsFrom`, so the
		// settings must be loaded before the button is used.
		File structsFile = new File(m_tempDir, m_jobname + ".smi");
		if (!m_sketchedStructures.isEmpty()) {
			MAEFileUtils.writeStringToFile(structsFile, String.join(MAEFileUtils.newline, m_sketchedStructures));
		}
		KNIME_SCRIPTS_LOADER.loadAll();

		PythonUtils.showPythonPanel("2D_SKETCHER", m_jobname, Arrays.asList(new String[]{structsFile.getAbsolutePath()}));
		// If the panel left no file, the current list is kept as it was.
		if (structsFile.exists()) {
			String sketchedStructuresStr = MAEFileUtils.readFileIntoString(structsFile);
			// Locked on the same list as `saveSettingsTo`, so a save never sees a half-replaced
			// list.
			synchronized (m_sketchedStructures) {
				m_sketchedStructures.clear();
				// A file holding only whitespace leaves the list empty instead of adding one blank
				// entry.
				if (!sketchedStructuresStr.trim().isEmpty())
					Collections.addAll(m_sketchedStructures, sketchedStructuresStr.split(MAEFileUtils.newline));
			}
		}
		else
			logger.debugWithFormat("The structure file '%s' does not exist.", structsFile);
	}

	/**
	 * Deletes every file in the temporary directory whose name starts with the job name; nothing
	 * is deleted if the settings were never loaded.
	 */
	public void onClose() {
		if (m_tempDir != null)
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
	}

	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException {

		try {
			// A job name is obtained on every load, using the node name plus "_" as its prefix.
			m_jobname = TwoDSketcherNodeModel.getJobName(TwoDSketcherNodeModel.nodeName + "_");
			m_sketchedStructures.clear();
			Collections.addAll(m_sketchedStructures,
					settings.getStringArray(TwoDSketcherNodeModel.CFG_SKETCHED_STRUCTURES));

			// Throwing `NotConfigurableException` here stops the dialog from opening when the
			// Python service directory is missing.
			if (!PythonService.location.exists()) {
				throw new NotConfigurableException("Python service temporary directory does not exist: '" + PythonService.location + "'");
			}
			else {
				m_tempDir = PythonService.location;
			}
		}
		catch (InvalidSettingsException isex) {
			throw new NotConfigurableException(isex.getMessage());
		}
	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {

		// Saving while the panel thread is alive is refused, since the panel's results would not
		// yet be in the list.
		if (m_panelThread != null && m_panelThread.isAlive()) {
			throw new InvalidSettingsException("The 2D Sketcher panel is still open; close it before saving settings.");
		}
		synchronized (m_sketchedStructures) {
			settings.addStringArray(TwoDSketcherNodeModel.CFG_SKETCHED_STRUCTURES,
					m_sketchedStructures.toArray(new String[0]));
		}
	}
}
