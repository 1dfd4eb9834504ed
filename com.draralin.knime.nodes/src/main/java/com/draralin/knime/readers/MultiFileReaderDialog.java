/*
 * Abstract dialog for reader nodes that shows a table of file locations. Rows come from a browse
 * button that remembers recent picks, from direct cell editing, or from stored settings, and they
 * can be removed with the action panel or the keyboard. Loading copies the URLs in a
 * FileTableSettings into table rows. Saving turns each row back into a URL, requires it to exist
 * and to open, checks extensions when a subclass set them, and writes the list through
 * FileTableSettings. Subclasses set the history id, extensions, selection mode and filters, and
 * may override createSettings, createTable and addBrowsedFile.
 */
package com.draralin.knime.readers;

import com.draralin.knime.util.SchrodFileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.util.StringHistory;
import org.knime.core.util.FileUtil;

public abstract class MultiFileReaderDialog extends NodeDialogPane
{
  // stores the complete dialog
  private JPanel m_dialogPanel;

  /* File Browsing support */
  // creates a tab where the user can select input(s)
  protected JPanel topPanel;
  // Show the add dir and file buttons
  protected JPanel addFilesPanel;
  /**
   * The selection listener in the constructor uses this panel; it is assigned later in the same
   * constructor, before any row can be selected.
   */
  protected TableActionPanel m_actionsPanel;

  protected JTable m_fileTable;
  protected DefaultTableModel m_fileTableModel;

  // Can specify the allowed file extensions for the GUI
  protected List<String> m_allowedExtensions;

  // Can specify whether files, directories or both can be selected
  protected int m_fileSelectionMode = JFileChooser.FILES_ONLY;

  // holds the readers settings
  protected FileTableSettings m_frSettings;
  
  // keep at most 100 entries in the history
  protected static final int MAX_ENTRIES_FILE_HISTORY = 100;

  /**
   * Preferred pixel width of the file-name column, applied in createTable.
   */
  protected static final int FILENAME_COL_WIDTH = 232;

  /**
   * An empty id turns history off: browsing opens in the chooser's default folder and picks are
   * not recorded.
   */
  protected String historyId = "";

  /** The logger */
  protected NodeLogger logger = NodeLogger.getLogger(MultiFileReaderDialog.class);

  protected MultiFileReaderDialog()
  {
    // This runs inside the base constructor, before a subclass's own field initialisers, so an
    // override must not rely on those fields.
    createSettings();

    m_dialogPanel = new JPanel();
    m_dialogPanel.setLayout(new BoxLayout(m_dialogPanel, BoxLayout.Y_AXIS));
    m_dialogPanel.add(Box.createVerticalGlue());
    m_dialogPanel.add(createTopPanel());
    m_dialogPanel.add(Box.createVerticalGlue());
    // createTable must assign m_fileTable, because every following line uses it.
    createTable();
    
    m_fileTable.setRowSelectionAllowed(true);
    m_fileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    // The cast requires the table's model to be a DefaultTableModel, which is JTable's default
    // model.
    m_fileTableModel = (DefaultTableModel) m_fileTable.getModel();

    m_fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent event)
      {
        m_actionsPanel.enableDeleteButton(m_fileTable.getSelectedRowCount() > 0);
      }
    });

    // Delete removes the selected rows, Ctrl+A selects all rows
    m_fileTable.addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        
        if (e.getKeyCode() == KeyEvent.VK_DELETE)
        {
          int[] selRows = m_fileTable.getSelectedRows();
          
          // Rows are removed from the highest index down so the lower indices still point at the
          // same rows; for selected rows 1 and 3, row 3 goes first, then row 1.
          Arrays.sort(selRows);
          for (int i = selRows.length - 1; i >= 0; i--)
          {
            m_fileTableModel.removeRow(selRows[i]);
          }
          
        }
        // The modifiers must equal CTRL_MASK exactly, so Ctrl+Shift+A does not select all.
        if ((e.getModifiers() == KeyEvent.CTRL_MASK) && (e.getKeyCode() == KeyEvent.VK_A))
        {
          m_fileTable.selectAll();
          
        }
      }
    });

    JScrollPane scrollPane = new JScrollPane(m_fileTable);
    scrollPane.setMinimumSize(new Dimension(120, 155));

    JPanel fileTablePanel = new JPanel(new BorderLayout());
    TitledBorder m_propBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
        new Color(100, 100, 100), 2), " Properties ");
    fileTablePanel.setBorder(m_propBorder);
    fileTablePanel.add(scrollPane, BorderLayout.CENTER);
    m_actionsPanel = new TableActionPanel(m_fileTable);
    fileTablePanel.add(m_actionsPanel, BorderLayout.EAST);

    m_dialogPanel.add(fileTablePanel);
    super.addTab("Settings", m_dialogPanel);
  }

  protected void createSettings()
  {
    m_frSettings = new FileTableSettings();
  }

  protected void createTable()
  {
    m_fileTable = new FileTable();
    // Column 0 is FileTable.FILENAME_COL, the file-name column.
    m_fileTable.getColumnModel().getColumn(0).setPreferredWidth(FILENAME_COL_WIDTH);
  }

  /**
   * Set the file selection mode
   * 
   * @param mode
   */
  protected void setFileSelectionMode(int mode)
  {
    m_fileSelectionMode = mode;
  }

  /**
   * Set the allowed file extensions; enforced whether interactively or manually
   * edited.
   * 
   * @param allowed
   */
  protected void setAllowedExtensions(List<String> allowed)
  {
    // A null or empty list turns off the extension check in saveToReaderSettings.
    m_allowedExtensions = allowed;
  }

  // Hook for subclasses to add file filters to the chooser.
  protected void addFileFilters(JFileChooser chooser)
  {

  }
  
  private JPanel createTopPanel()
  {

    topPanel = new JPanel();
    topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
    topPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()));

    addFilesPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    topPanel.add(addFilesPanel);

    // browse button
    JButton browse = new JButton("Add File(s)...");
    browse.setAlignmentX(Component.LEFT_ALIGNMENT);
    addFilesPanel.add(browse);
    browse.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {

        JFileChooser chooser = null;
        
        String[] hist = getFileHistory();
        if (hist.length > 0)
        {
          // The chooser opens in the folder of the first history entry.
          File recentFile = new File(hist[0]).getAbsoluteFile();
          File recentLocation = recentFile.getParentFile();
          chooser = new JFileChooser(recentLocation);
        }
        else
        {
          chooser = new JFileChooser();
        }

        chooser.setFileSelectionMode(m_fileSelectionMode);

        chooser.setMultiSelectionEnabled(true);

        addFileFilters(chooser);

        FileFilter[] filters = chooser.getChoosableFileFilters();

        // Index 0 is normally the chooser's accept-all filter, so the first filter a subclass
        // added is preselected.
        if (filters.length > 1)
        {
          chooser.setFileFilter(filters[1]);
        }
        
        int returnVal = chooser.showOpenDialog(getPanel().getParent());

        if (returnVal == JFileChooser.APPROVE_OPTION)
        {

          File[] selectedFiles = chooser.getSelectedFiles();
          
          for (File file : selectedFiles)
          {
            // Each chosen file becomes one row and one history entry, in the order the chooser
            // returns them.
            addBrowsedFile(file.toString());
            addToFileHistory(file.toString());

          }
        }
      }
    });

    return topPanel;
  }

  /**
   * Set the history id for this reader. Must be set in concrete class
   * @param histId
   */
  protected void setHistoryId(String histId)
  {
    historyId = histId;
  }
  
  private void addToFileHistory(String histStr)
  {
    if (historyId.isEmpty())
    {
      // no history id has been set.
      return;
    }

    StringHistory.getInstance(historyId).add(histStr);
  }
  
  /**
   * Return the file browse history
   * @return the list
   */
  private String[] getFileHistory()
  {
    if (historyId.isEmpty())
    {
      // no history id has been set.
      return new String[0];
    }

    return StringHistory.getInstance(historyId, MAX_ENTRIES_FILE_HISTORY).getHistory();
  }
  
  /**
   * Adds a single file selected using the file browser to the file list. Subclasses may find it
   * helpful to override this method to ignore file selections that contain malformed strings.
   * 
   * @param path
   */
  protected void addBrowsedFile(String path)
  {
    m_fileTableModel.addRow(new Object[]{path});
  }

  public void onCancel()
  {
    // Cancelling the open edit keeps a half-typed cell value out of the table.
    if (m_fileTable.isEditing())
    {
      m_fileTable.getCellEditor().cancelCellEditing();
    }
  }

  protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs)
      throws NotConfigurableException
  {
    try
    {
      // An InvalidSettingsException, from a missing key or an unparseable URL, falls back to an
      // empty list. Other exceptions are printed, and the previous settings object stays in place.
      m_frSettings = new FileTableSettings(settings);
    }
    catch (InvalidSettingsException ice)
    {
      m_frSettings = new FileTableSettings();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    // table model must be refreshed to get the correct number of new rows
    while (m_fileTableModel.getRowCount() > 0)
    {
      m_fileTableModel.removeRow(0);
    }

    List<URL> locations = m_frSettings.getDataFileLocations();
    int numUrls = locations.size();
    for (int i=0;i<numUrls;i++)
    {
      // Rows show URL.toString(), the same text that saveToReaderSettings parses back.
      m_fileTableModel.addRow(new Object[] {locations.get(i).toString()});
    }

  }
  
  protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException
  {
    // Every check runs here first, so an invalid row throws before anything is written to the
    // outgoing settings.
    saveToReaderSettings(m_frSettings);
    m_frSettings.saveToConfiguration(settings);
  }

  protected void saveToReaderSettings(FileTableSettings settings) throws InvalidSettingsException
  {
    // Committing the edit in progress makes a value still being typed part of the saved list.
    if (m_fileTable.isEditing())
    {
      m_fileTable.getCellEditor().stopCellEditing();
    }
    
    List<URL> urls = new ArrayList<URL>();

    for (int i = 0; i < m_fileTableModel.getRowCount(); i++)
    {
      String location = m_fileTableModel.getValueAt(i, FileTable.FILENAME_COL).toString();
      URL url = null;
      try
      {
        url = SchrodFileUtils.stringToURL(location);
        urls.add(url);
      }
      catch (MalformedURLException ex)
      {
        throw new InvalidSettingsException("Unparseable URL: " + location, ex);
      }

      // Every row must be reachable at save time; the first unreachable one aborts the save with
      // its URL in the message.
      if (!SchrodFileUtils.urlExists(url))
      {
        throw new InvalidSettingsException(String.format("Cannot access URL:'%s'", url));
      }
      
    }
    // The in-memory settings take the new list before the stream and extension checks, so a later
    // failure still leaves them holding it.
    settings.setDataFileLocations(urls);

    try
    {
      // An IOException from opening any URL is rethrown as an InvalidSettingsException.
      if (!settings.checkNewInputReaders())
      {
        throw new InvalidSettingsException("I/O Error while checking input files.");
      }
    }
    catch (IOException ioe)
    {
      throw new InvalidSettingsException("I/O Error while checking input files.");
    }

    if ((m_allowedExtensions != null) && !m_allowedExtensions.isEmpty())
    {
      for (URL url : settings.getDataFileLocations())
      {
        try
        {
          String fileName = url.toString();
          
          File localPath = FileUtil.getFileFromURL(url);
          // Local directories skip the extension check, which matters when the selection mode
          // allows directories.
          if ((localPath != null) && localPath.isDirectory()) {
            continue;
          }

          // A name with no dot fails without calling validateFileExtension; with allowed
          // extensions [mae], file:/x/data is rejected here.
          if ((fileName.lastIndexOf(".") < 0) ||
              !ReaderUtils.validateFileExtension(fileName, m_allowedExtensions))
          {
            throw new InvalidSettingsException(String.format(
                "Invalid extension for URL:'%s'. Allowed extensions are:%s", url.toString(),
                m_allowedExtensions));
          }
        }
        catch (IllegalArgumentException iaEx)
        {
          // An IllegalArgumentException raised while checking a URL is only logged, and that URL
          // passes.
          logger.info(iaEx.getMessage());
        }
        catch (NullPointerException npe)
        {
          // The message lists all stored locations, not only the one that failed.
          throw new InvalidSettingsException("I/O Error while accessing '" +
              m_frSettings.getDataFileLocations().toString() + "'.");
        }
      }
    }
  }
}
