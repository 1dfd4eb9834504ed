/*
 * Settings dialog for the molecular dynamics node, combining trajectory and basename options with
 * GPU host selection. "Settings..." runs settingsAction on a worker thread, which writes input,
 * .cfg and .msj files into the shared Python temp directory. It then opens the Python panel and
 * reads the edited .sh, .msj and .cfg files back into the volatile fields. loadSettingsFrom must
 * run first, because it sets m_jobname and m_tempDir, which those file paths depend on.
 * saveSettingsTo refuses to save while the worker thread is alive, and onClose deletes the job's
 * temp files only once that thread has ended.
 */
package com.draralin.knime.node.desmondmoleculardynamics;

import com.draralin.knime.util.JobHostManager;
import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonService;
import com.draralin.knime.util.PythonUtils;
import com.draralin.knime.util.SchrodDataAwareNodeDialogPane;
import com.draralin.knime.util.SchrodDialogComponents;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;

public class DesmondMolecularDynamicsNodeDialog extends SchrodDataAwareNodeDialogPane {
	/**
	 * Lets the anonymous listener and thread classes reach this dialog, since inside them "this"
	 * is the anonymous object.
	 */
	DesmondMolecularDynamicsNodeDialog thisObj = null;
	private JCheckBox m_moveTraj;
	private JComboBox m_trajDir;
	private JButton m_browse;
	private JCheckBox m_changeBasename; 
	private JTextField m_basename;
	/**
	 * These are written by the panel thread and read on the Swing thread in saveSettingsTo, so
	 * volatile makes the panel thread's writes visible there.
	 */
	private volatile String m_msjData = ""; 
	private volatile String m_cfgData = "";
	private String m_jobname;
	private volatile String m_commandArgs;
	
	private JTextField m_nprocs;

	private Thread m_panelThread=null;
	protected DesmondMolecularDynamicsNodeDialog(String tabName) {
		super(tabName,DesmondMolecularDynamicsNodeModel.m_allowedInputTypes,DesmondMolecularDynamicsNodeModel.m_allowedOutputTypes);
		thisObj=this; 
		logger = NodeLogger.getLogger(DesmondMolecularDynamicsNodeDialog.class); 
		addInputColumn();
		addOutputColumnStructure();
		
		JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		// Lets the row grow as wide as it likes but caps its height at 30 pixels.
		settingsPanel.setMaximumSize(new Dimension(32767,30)); 
		JButton settings = new JButton("Settings..."); 
		settings.setToolTipText("Opens Molecular Dynamics Python panel");
		settingsPanel.add(settings); 
		panel.add(settingsPanel);
		settings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The panel runs off the Swing event thread; the tab is disabled before start and
				// re-enabled on the event thread after run ends, whether settingsAction succeeded
				// or threw.
				m_panelThread = new Thread(){
					@Override
					public void run() {
						try {
							settingsAction();
						} catch (Exception ex) {
							logger.error("Python panel failed: " + ex.getMessage(), ex);
							SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
									"Python panel failed: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
						}
						SwingUtilities.invokeLater(() -> thisObj.setEnabled(tabName,true));
					}
				};
				thisObj.setEnabled(tabName,false);
				m_panelThread.start();
			}
		});

		JPanel moveTrajPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_moveTraj = new JCheckBox("Location of output trajectory files:");
		moveTrajPanel.add(m_moveTraj);
		panel.add(moveTrajPanel);
		JPanel trajDirPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_browse = new JButton("Browse...");
		m_trajDir = new JComboBox();
		m_trajDir.setEditable(true);
		// The combo box is 350 pixels wide and matches the Browse button's height, so the two line
		// up in the row.
		m_trajDir.setPreferredSize(new Dimension(350,m_browse.getPreferredSize().height));
		trajDirPanel.add(m_trajDir);
		trajDirPanel.add(m_browse);
		panel.add(trajDirPanel);

		JPanel basenamePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		m_changeBasename = new JCheckBox("Change basename of files:");
		m_basename = new JTextField(25);
		m_basename.setToolTipText("Specify a basename which is unique like jobname");
		basenamePanel.add(m_changeBasename); 
		basenamePanel.add(m_basename);
		panel.add(basenamePanel);
		panel.add(Box.createVerticalGlue());

		// Listeners for dialog components
		m_browse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object selected = m_trajDir.getSelectedItem();
				// A null or empty selection falls back to the process working directory as the
				// chooser's starting folder.
				String trajDir = selected == null ? "" : selected.toString();
				if (trajDir.isEmpty())
			        trajDir = System.getProperty("user.dir");
				JFileChooser chooser = new JFileChooser(trajDir);
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = chooser.showOpenDialog(getPanel().getParent());
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					// Stores a File object; saveSettingsTo saves the editor item's toString(),
					// which for a File is its path.
					m_trajDir.setSelectedItem(chooser.getSelectedFile());
				}
			}});
		m_moveTraj.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Keeps the directory field and the Browse button enabled only while the checkbox
				// is ticked.
				boolean val = m_moveTraj.isSelected();
				m_trajDir.setEnabled(val);
				m_browse.setEnabled(val);
			}});
		m_changeBasename.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_basename.setEnabled(m_changeBasename.isSelected());
			}});

		// The GPU count row is appended to the host chooser panel returned here, and the host list
		// is filtered to GPU hosts.
		JPanel hostChooserPanel=addJobControlTab(SchrodDialogComponents.HostChooser.COMBOBOX);
		
		JPanel numProcsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		numProcsPanel.setMaximumSize(new Dimension(32767,30));
		JLabel numProcsLabel1 = new JLabel("Total:");
		m_nprocs = new JTextField(5);
		m_nprocs.setEditable(false);
		JLabel numProcsLabel2 = new JLabel("GPUs");
		numProcsPanel.add(numProcsLabel1);
		numProcsPanel.add(m_nprocs);
		numProcsPanel.add(numProcsLabel2);
		hostChooserPanel.add(numProcsPanel);
		components.filterHosts(JobHostManager.HOST_TYPE.GPUS);

	}

	/**
	 * Writes the panel's input files, runs the blocking Python panel, and then reloads the files
	 * it edited. Any step that fails is logged and shown in an error dialog instead of being
	 * thrown.
	 */
	private void settingsAction() throws Exception {
		// Every temp file is named with m_jobname as its prefix, which is the same prefix onClose
		// uses to find the files to delete.
		File inFile = new File (m_tempDir,m_jobname+".cms"); 
		if (m_inData!= null && m_inData[0]!=null) {
			// Builds the .cms input from the currently selected column; on failure it returns
			// early, so the panel never opens.
			String columnName = ((DataColumnSpec)components.m_inputColumn.getSelectedItem()).getName();
			try {
				DesmondMolecularDynamicsNodeModel.prepareFileFromColumn(m_inData[0],columnName, inFile);
			} catch (Exception e) {
				logger.error("Could not prepare input file from column " + columnName, e);
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
						"Could not prepare input file from column " + columnName + ": " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
				return;
			}
		}
		
		File cfgFile = new File (m_tempDir,m_jobname +".cfg");
		// The stored .cfg content is Base64 text and is decoded to a file only when non-empty; the
		// .msj is then prepared with a reference to that .cfg file.
		if (!m_cfgData.isEmpty() )  
			MAEFileUtils.writeBase64StringToFile(cfgFile,m_cfgData);  
		File msjFile = new File (m_tempDir,m_jobname +".msj"); 
		if (!m_msjData.isEmpty() )  
		{
			DesmondMolecularDynamicsNodeModel.prepareMsjFile(msjFile, m_msjData, cfgFile); 
		}

		List<String> inputFiles = Arrays.asList(inFile.getAbsolutePath());
		try {
			// After the panel returns, the .sh command is trimmed into m_commandArgs, and .msj and
			// .cfg are re-encoded to Base64; a missing file keeps the previous value and is only
			// logged.
			PythonUtils.showPythonPanel("MOLECULAR_DYNAMICS",m_jobname,inputFiles);
			// file is modified now, reload
			File cmdFile = new File (m_tempDir,m_jobname + ".sh");
			if (cmdFile.exists()) 
				m_commandArgs = MAEFileUtils.readFileIntoString(cmdFile).trim();
			else
				logger.debug("The command file '"+cmdFile+"' does not exist."); 
			if (msjFile.exists())
				m_msjData = MAEFileUtils.readFileIntoBase64String(msjFile);
			else
				logger.debug("The .msj file '"+msjFile+"' does not exist."); 
			if (cfgFile.exists())
				m_cfgData = MAEFileUtils.readFileIntoBase64String(cfgFile);
			else
				logger.debug("The .cfg file '"+cfgFile+"' does not exist.");
		} catch (Exception iex) {
			logger.error("Python panel failed: " + iex.getMessage(), iex);
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
					"Python panel failed: " + iex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
		}
	}

	/**
	 * The temp directory is shared with the Python service, so only files prefixed with this job
	 * name are deleted. Files stay while the panel runs.
	 */
	public void onClose() {
		// m_tempDir stays null until loadSettingsFrom succeeds, so closing a dialog that never
		// loaded deletes nothing.
		if (m_tempDir!= null && (m_panelThread==null || !m_panelThread.isAlive())) {
			//Clear all files starting with jobname in the m_tempDir 
			MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname, m_tempDir);
		}
	}
	
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings,
			DataTableSpec[] specs) throws NotConfigurableException {
		try {
			components.filterHosts(JobHostManager.HOST_TYPE.GPUS); 
			super.loadSettingsFrom(settings, specs);
			// A new job name is generated on every load, so each dialog session gets its own set
			// of temp files.
			m_jobname = DesmondMolecularDynamicsNodeModel.getJobName(DesmondMolecularDynamicsNodeModel.nodeName+"_");
			
			try {
				// Each doClick toggles the checkbox and fires its listener; two clicks bring back
				// the loaded value and update the enabled state of the linked fields. A missing
				// key leaves the widget as it was.
				m_moveTraj.setSelected(settings.getBoolean("move_trajectory"));
				m_moveTraj.doClick();
				m_moveTraj.doClick();
			} catch(InvalidSettingsException isex) {}
			try {
				m_trajDir.setSelectedItem(settings.getString("new_traj_dir"));
			} catch(InvalidSettingsException isex) {}
			try {
				m_changeBasename.setSelected(settings.getBoolean("change_basename"));
				m_changeBasename.doClick();
				m_changeBasename.doClick();
			} catch(InvalidSettingsException isex) {}
			try {
				m_basename.setText(settings.getString("basename"));
			} catch(InvalidSettingsException isex) {}
			// Unlike the optional keys above, these three are required; a missing one throws, and
			// the catch below turns it into NotConfigurableException.
			m_cfgData = settings.getString("cfg_data");
			m_msjData = settings.getString("msj_data"); 
			m_commandArgs = settings.getString("command_args");

			// The GPU count is not editable and is reset to 1 on every load, so the saved "nprocs"
			// is always "1".
			m_nprocs.setText("1"); // one GPU by default
			
			// Reuse the module's Python temp directory to store our files
			if (!PythonService.location.exists())
				throw new NotConfigurableException("Python service temporary directory does not exist: '"+PythonService.location+"'");
			// The dialog refuses to open unless the Python service directory exists, so
			// settingsAction always has a temp directory to write to.
			m_tempDir = PythonService.location;
			
		} catch(InvalidSettingsException isex) {
			throw new NotConfigurableException(isex.getMessage());
		}

	}

	@Override
	protected void saveSettingsTo(NodeSettingsWO settings)
			throws InvalidSettingsException {
		// Saving is blocked while the panel thread runs, because it can still overwrite the .msj,
		// .cfg and command data.
		if (m_panelThread != null && m_panelThread.isAlive()) {
			throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
		}
		super.saveSettingsTo(settings);
		boolean moveTraj = m_moveTraj.isSelected();
		// Reads the combo box editor's text instead of the selected item, so a path that was typed
		// but not committed is still saved.
		String trajDir = m_trajDir.getEditor().getItem().toString();
		// The directory and the trimmed basename are checked only when their checkbox is ticked,
		// but both values are always saved.
		if (moveTraj && trajDir.isEmpty())
			throw new InvalidSettingsException("Specify the location of output trajectory files");
		settings.addBoolean("move_trajectory", moveTraj);
		settings.addString("new_traj_dir", trajDir);
		boolean changeBasename = m_changeBasename.isSelected();
		String basename = m_basename.getText().trim();
		if (changeBasename && basename.isEmpty()) 
			throw new InvalidSettingsException("Specify the basename for trajectory output files");
		settings.addBoolean("change_basename",changeBasename);
		settings.addString("basename", basename);
		settings.addString("cfg_data", m_cfgData);
		settings.addString("msj_data",m_msjData);
		settings.addString("command_args",m_commandArgs);
		settings.addString("nprocs", m_nprocs.getText());
	}
}
