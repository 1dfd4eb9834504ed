/*
 * Builds a node dialog for choosing a receptor column and a ligand column from two input tables,
 * and for launching an external Python settings panel on a background thread. loadSettingsFrom
 * must run first, because it sets the job name, the temp directory and the three stored values:
 * command arguments, .inp data and reference-ligand bytes. settingsAction writes those values and
 * the column data into temp files named after the job, opens the panel, then reads the panel's
 * output files back into the fields while holding the dialog's lock. saveSettingsTo stores the
 * same fields under that lock and refuses to save while the panel thread is alive. onClose deletes
 * the job's temp files only once that thread has finished.
 */
package com.draralin.knime.node.inducedfitdocking;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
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

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.DataColumnSpecListCellRenderer;

public class InducedFitDockingNodeDialog extends SchrodDataAwareNodeDialogPane {

	private JComboBox m_ligandColumnComboBox;
	/**
	 * Holds the .inp contents as Base64 text, as read back at 234 and handed in that encoding to
	 * prepareInpFile. The empty default means no .inp file is written before the panel opens.
	 */
	private String m_inpData = "";
	/**
	 * Holds the raw bytes of the reference-ligand file that the panel produces. An empty array
	 * means no reference ligand has been captured yet.
	 */
	private byte[] m_refLigand = new byte[0];
	/**
	 * Holds the trimmed contents of the panel's .sh file. It stays null until loadSettingsFrom
	 * runs, and settingsAction calls isEmpty on it.
	 */
	private String m_commandArgs;
	/**
	 * Prefix for every temp file that settingsAction creates, and the same prefix that onClose
	 * clears.
	 */
	private String m_jobname;
	
	/**
	 * Last thread started by the Settings button. onClose and saveSettingsTo check whether it is
	 * still alive.
	 */
	private Thread m_panelThread = null;
	
	protected InducedFitDockingNodeDialog(String tabName) {
		super(tabName, InducedFitDockingNodeModel.m_allowedReceptorInputTypes, InducedFitDockingNodeModel.m_allowedOutputTypes);

		logger = NodeLogger.getLogger(InducedFitDockingNodeDialog.class);

		// receptor column
		addInputColumn("Column containing receptor input:");

		// ligand input
		JPanel screenColumnPanel = new JPanel( new FlowLayout( FlowLayout.LEADING ) );
		JLabel screenLabel = new JLabel( "Column containing ligands to be docked:" );
		m_ligandColumnComboBox = new JComboBox();
		m_ligandColumnComboBox.setRenderer(new DataColumnSpecListCellRenderer() );
		m_ligandColumnComboBox.setMinimumSize( new Dimension( 100, 25 ) );
		m_ligandColumnComboBox.setMaximumSize( new Dimension( 200, 25 ) );
		screenColumnPanel.add( screenLabel );
		screenColumnPanel.add( m_ligandColumnComboBox );
		panel.add( screenColumnPanel );

		// output settings
		addOutputColumnStructure();

		// don't allow them to append data to the output
		components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable( "Input plus Output", false );
		components.m_outputColumnPanel.m_outputColStruct_ComboBox.setItemEnable( "Output replaces Input", false );

		// settings button
		JPanel settingsPanel = new JPanel( new FlowLayout( FlowLayout.LEADING ) );
		// A width of Short.MAX_VALUE lets the row stretch horizontally while its height stays
		// capped at 30.
		settingsPanel.setMaximumSize( new Dimension( Short.MAX_VALUE, 30 ) );
		JButton settings = new JButton( "Settings..." );
		settings.setToolTipText( "Opens Induced Fit Docking Python panel" );
		settingsPanel.add( settings );
		panel.add( settingsPanel );
		settings.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed (ActionEvent ae) {
				// The panel runs off the dialog thread. Any exception is logged and shown, so the
				// tab is re-enabled afterwards either way.
				m_panelThread = new Thread(() -> {
					try {
						settingsAction();
					} catch(Exception ex) {
						logger.error("Python panel failed: " + ex.getMessage(), ex);
						SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
								"Python panel failed: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
					}
					SwingUtilities.invokeLater(() -> setEnabled(tabName, true));
				});
				// The tab is disabled before the thread starts, so a second click cannot launch
				// another panel while one is still open.
				setEnabled(tabName, false);
				m_panelThread.start();
			}
		});

		// Submit control panel
		this.addJobControlTab( SchrodDialogComponents.HostChooser.COMBOBOX );
	}

	/**
	 * Perform actions when user clicks on the settings button
	 * @throws Exception 
	 */
	private void settingsAction() throws Exception{
		// Both input tables must be present. Otherwise the method only logs and returns, and the
		// button handler still re-enables the tab.
		if( this.m_inData==null || this.m_inData[InducedFitDockingNodeModel.RECEPTOR_PORT]==null || this.m_inData[InducedFitDockingNodeModel.LIGAND_PORT]==null ) {
			logger.error( "Input is required to open the settings" );
			return;
		}

		// make the required files
		String recColumnName = ((DataColumnSpec)components.m_inputColumn.getSelectedItem()).getName();
		// The suffixes _recep and _ligs keep the two input files distinct under the shared
		// job-name prefix.
		File receptorFile = NodeUtils.prepareFileFromColumn( m_inData[ InducedFitDockingNodeModel.RECEPTOR_PORT ], m_jobname + "_recep", recColumnName, InducedFitDockingNodeModel.m_allowedReceptorInputTypes, m_tempDir, logger );
		String ligColumnName = ((DataColumnSpec)m_ligandColumnComboBox.getSelectedItem()).getName();
		File ligandFile = NodeUtils.prepareFileFromColumn( m_inData[ InducedFitDockingNodeModel.LIGAND_PORT ], m_jobname + "_ligs", ligColumnName, InducedFitDockingNodeModel.m_allowedLigandInputTypes, m_tempDir, logger );
		// the file that contains the args to be passed to the command
		File commandFile = new File(m_tempDir,m_jobname+".sh");
		// The .sh file is written only when there are stored arguments to pass into the panel.
		if(!m_commandArgs.isEmpty()) MAEFileUtils.writeStringToFile(commandFile, m_commandArgs);
		// the file that contains the summary information
		File inpFile = new File(m_tempDir,m_jobname+".inp");
		// the file that contains the molecule on which to center the grid
		File refLigFile = new File(m_tempDir,m_jobname+"_reflig.maegz");
		
		// write the summary file
		if (!m_inpData.isEmpty()) {
			 try {
				 InducedFitDockingNodeModel.prepareInpFile(inpFile, m_inpData, receptorFile, ligandFile, refLigFile, m_refLigand, logger);
			 } catch (Exception e) {
				 logger.warn("Error in writing .inp file:"+e.getMessage());
			 }
		}

		// open the panel
		List<String> inputFiles = Arrays.asList( ligandFile.getAbsolutePath(), receptorFile.getAbsolutePath() );
		try {
			// The three output files are checked right after this call returns, so the panel is
			// expected to have written them by then.
			PythonUtils.showPythonPanel("IFD", m_jobname, inputFiles);
			File cmdFile = new File(m_tempDir,m_jobname+".sh");
		
			// saveSettingsTo uses the same lock, so it never reads the three fields partway
			// through an update.
			synchronized (this) {
				// trim strips surrounding whitespace such as a trailing newline. If a file is
				// missing, the field keeps its previous value.
				if (cmdFile.exists()) m_commandArgs = MAEFileUtils.readFileIntoString(cmdFile).trim();
				else logger.debug("The command file '"+cmdFile+"' does not exist.");
			
				if (inpFile.exists()) m_inpData = MAEFileUtils.readFileIntoBase64String(inpFile);
				else logger.debug("The .inp file '"+inpFile+"' does not exist.");
			
				if (refLigFile.exists()) m_refLigand = MAEFileUtils.readFileIntoByteArray(refLigFile);
				else logger.debug("The _reflig.maegz file '"+refLigFile+"' does not exist.");
			}
		} catch(Exception iex) {
			logger.error("Python panel failed: " + iex.getMessage(), iex);
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
					"Python panel failed: " + iex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
		}
	}
	
	
	@Override
	public void onClose() {
		// clear temp dir; files stay while the panel runs
		if(m_tempDir!=null && (m_panelThread==null || !m_panelThread.isAlive())) MAEFileUtils.clearAllFilesInDirectoryStartingWith(logger, m_jobname,m_tempDir);
	}

	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs) throws NotConfigurableException {
		try {
			super.loadSettingsFrom( settings, specs );

			// The placeholder is used when the saved settings have no ligand-column key. It is
			// checked against the second input table's spec.
			String ligandColumn="** Unknown column **";
			try { ligandColumn = settings.getString( InducedFitDockingNodeModel.CFG_LIGAND_COLUMN_NAME ); } catch ( Exception ex) {}
			SchrodDialogComponents.validateInput( m_ligandColumnComboBox, ligandColumn, specs[1], InducedFitDockingNodeModel.m_allowedLigandInputTypes );
			m_jobname = InducedFitDockingNodeModel.getJobName( InducedFitDockingNodeModel.nodeName + "_" );
			// Unlike the ligand column, these three keys have no fallback. A missing key raises
			// InvalidSettingsException, which becomes NotConfigurableException, and the dialog
			// does not open.
			m_inpData = settings.getString("inp_file");
			m_refLigand = settings.getByteArray("reference_ligand");
			m_commandArgs = settings.getString("command_args");
			// All temp files live in this directory, so the dialog refuses to open if it does not
			// exist.
			if( !PythonService.location.exists() ) {
				throw new NotConfigurableException( "Python service temporary directory does not exist: '" +PythonService.location+ "'" );
			}
			m_tempDir = PythonService.location;
		} catch (InvalidSettingsException isex) {
			throw new NotConfigurableException(isex.getMessage());
		}
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// Saving while the panel is open would store values from before the panel writes its
		// results.
		if (m_panelThread != null && m_panelThread.isAlive()) {
			throw new InvalidSettingsException("The Python panel is still open; close it before saving settings.");
		}
		super.saveSettingsTo(settings);

		// If no ligand column is selected, the exception is swallowed and the key is simply not
		// written.
		try  { settings.addString( InducedFitDockingNodeModel.CFG_LIGAND_COLUMN_NAME, ((DataColumnSpec)m_ligandColumnComboBox.getSelectedItem()).getName() ); } catch ( Exception ex) {}
		synchronized (this) {
			settings.addString("inp_file", m_inpData);
			settings.addByteArray("reference_ligand", m_refLigand);
			settings.addString("command_args", m_commandArgs);
		}
	}
}
