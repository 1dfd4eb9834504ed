/*
 * A KNIME node dialog for choosing several CSV files, each kept as one table row with its own read
 * options: column headers, row IDs, column delimiter and whether spaces and tabs are ignored. When
 * exactly one row is selected, its options are turned into file reader settings, the file is
 * analyzed, and a preview of the result appears below the table. The table model and the
 * m_filesExist array are parallel, and every add, delete and move keeps them aligned, so rows
 * whose file did not exist are drawn in red. loadSettingsFrom rebuilds the rows from the saved
 * arrays, and saveSettingsTo checks every file, turns delimiter labels back into characters and
 * writes the arrays into the node settings.
 */
package com.draralin.knime.node.csvmultifilereader;

import com.draralin.knime.util.FileAnalyzer;
import com.draralin.knime.util.FileReaderNodeSettings;
import com.draralin.knime.util.FileReaderPreviewTable;
import com.draralin.knime.util.SKFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.knime.base.node.io.filereader.PreviewTableContentView;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.tableview.TableView;

/**
 * <code>NodeDialog</code> for the "CSVMultiFileReader" node. Dialog for node settings that allow the user to add
 * multiple CSV files.
 * 
 */
class CSVMultiFileReaderNodeDialog extends NodeDialogPane implements ItemListener {

	/**
	 * Width of the horizontal struts placed beside the Add File(s) button in the file name panel.
	 */
	private static final int HORIZ_SPACE = 10;

	/**
	 * Used with a fixed button height of 70 to size the settings panel: 3 * 30 + 70 = 160 pixels
	 * maximum height.
	 */
	private static final int COMP_HEIGHT = 30;

	/**
	 * Used as the fixed width of the file name panel and as the maximum width of the settings grid
	 * panel.
	 */
	private static final int PANEL_WIDTH = 300;

	/**
	 * Replaced in loadSettingsFrom by settings read from the node, or by defaults when those are
	 * invalid, and filled from the table in saveSettingsTo.
	 */
	private CSVMultiFileReaderNodeSettings m_frSettings;

	private JPanel m_dialogPanel;

	/**
	 * One row per file. Column indices are hard coded throughout: 0 file name, 1 read column
	 * headers, 2 read row IDs, 3 delimiter text, 4 ignore spaces and tabs.
	 */
	private JTable m_fileTable;
	/**
	 * The five column objects, kept so that the preferred widths below can be assigned by index.
	 */
	private TableColumn[] m_fileTable_columns;

	/**
	 * Preferred pixel widths, index-aligned with the five table columns; the constructor reads one
	 * entry per column, so this array needs at least as many entries as there are columns.
	 */
	int[] m_fileTable_prefWidth = { 232, 54, 54, 100, 54 };
	private DefaultTableModel m_fileTable_tableModel;

	private JScrollPane fileTable_scrollPane;
	private JPanel fileTable_panel;

	/**
	 * Shows the preview built by resetupPreview, and is given a null table whenever the preview
	 * cannot be built or the selection is not exactly one row.
	 */
	private TableView m_previewTableView = null;
	private FileReaderPreviewTable m_previewTable = null;

	/**
	 * Red label under the settings panel; its text is changed through setErrorLabelText.
	 */
	private JLabel m_errorLabel;

	/**
	 * Red label whose text is changed through setAnalWarningText.
	 */
	private JLabel m_analyzeWarn;
	/**
	 * Enabled by the table's selection listener only while at least one row is selected.
	 */
	private JButton m_deleteRows;

	/**
	 * Renderer that centers cell text and otherwise leaves painting to the default table renderer.
	 */
	class StringRenderer extends DefaultTableCellRenderer.UIResource {
		public StringRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			boolean isEnabled = false;

			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	/**
	 * Empty one-pixel border given to BooleanRenderer cells that lack focus, so the checkbox keeps
	 * the same inset as a focused cell.
	 */
	private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	/**
	 * One shared checkbox instance paints every cell of columns 1, 2 and 4. It only draws the
	 * value; the table's mouse listener is what flips the Boolean in the model.
	 */
	class BooleanRenderer extends JCheckBox implements TableCellRenderer, UIResource {
		public BooleanRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorderPainted(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			boolean isEnabled = true;

			setEnabled(isEnabled);
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			// A null value is drawn unchecked; any other value must be a Boolean for the cast to
			// succeed.
			setSelected((value != null && ((Boolean) value).booleanValue()));

			// The focused cell gets the look and feel's focus highlight border.
			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			} else {
				setBorder(noFocusBorder);
			}

			return this;
		}
	}

	/**
	 * Combo box that displays column 3 with readable labels for the empty string, space and tab.
	 * It is editable, so any delimiter text can be typed, and an instance of it also serves as the
	 * editor component for column 3.
	 */
	class ColumnDelimiterRenderer extends JComboBox implements TableCellRenderer, UIResource {
		public ColumnDelimiterRenderer() {
			super();
			addItem("<None>");
			addItem(",");
			addItem("<Space>");
			addItem("<Tab>");
			addItem(";");
			setEditable(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object v, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The value is read again from m_fileTable at the given row and column, so the
			// parameter v is not consulted.
			String value = m_fileTable.getValueAt(row, column).toString();
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			// Maps stored characters back to their labels: "" shows as <None>, " " as <Space> and
			// a tab as <Tab>; any other text such as "," or ";" is shown exactly as stored.
			if (value.equals("")) {
				getModel().setSelectedItem("<None>");
			} else if (value.equals(" ")) {
				getModel().setSelectedItem("<Space>");
			} else if (value.equals("\t")) {
				getModel().setSelectedItem("<Tab>");
			} else {
				getModel().setSelectedItem(value.toString());
			}

			return this;
		}
	}

	/**
	 * New node dialog for the node settings that allow the user to add multiple csv files.
	 */
	CSVMultiFileReaderNodeDialog() {
		super();

		m_frSettings = new CSVMultiFileReaderNodeSettings();

		// Vertical stack holding, in order, the file name panel, the settings panel, the warning
		// panel and, added at the end of the constructor, the file table with the preview.
		m_dialogPanel = new JPanel();
		m_dialogPanel.setLayout(new BoxLayout(m_dialogPanel, BoxLayout.Y_AXIS));

		m_dialogPanel.add(Box.createVerticalGlue());
		m_dialogPanel.add(createFileNamePanel());
		m_dialogPanel.add(createSettingsPanel());
		m_dialogPanel.add(createWarningPanel());

		// The order of the addColumn calls below fixes the column indices that every renderer,
		// listener and the save code rely on.
		m_fileTable_tableModel = new DefaultTableModel() {
		};
		m_fileTable_tableModel.addColumn("File Name");
		m_fileTable_tableModel.addColumn("Read column headers");
		m_fileTable_tableModel.addColumn("Read row IDs");
		m_fileTable_tableModel.addColumn("Column Delimiters");
		m_fileTable_tableModel.addColumn("Ignore Spaces and Tabs");

		// Header tooltips, indexed by column position.
		final String[] columnToolTips = { "File Name", "Read column headers", "Read row IDs", "Column delimiters",
				"Ignore spaces and tabs" };

		final BooleanRenderer booleanRenderer = new BooleanRenderer();
		final StringRenderer stringRenderer = new StringRenderer();
		final ColumnDelimiterRenderer columnDelimRenderer = new ColumnDelimiterRenderer();
		// Editor for the delimiter column. stopCellEditing always reports success and rebuilds the
		// preview, so a changed delimiter shows in the preview at once.
		DefaultCellEditor columnDelimCellEditor = new DefaultCellEditor(columnDelimRenderer) {

			@Override
			public boolean stopCellEditing() {
				super.stopCellEditing();
				resetupPreview();
				return true;
			}
		};
		// With a click count of zero, any mouse click on a delimiter cell starts editing
		// immediately.
		columnDelimCellEditor.setClickCountToStart(0);

		// The overrides below supply cell and header tooltips, per-column renderers, key handling
		// and the rule that only column 3 is editable.
		m_fileTable = new JTable(m_fileTable_tableModel) {
			// following method changes tooltips
			@Override
			public String getToolTipText(MouseEvent e) {
				// Cell tooltips show the full cell content, such as a long file path; a point
				// outside every cell gives an empty tooltip.
				int col = m_fileTable.columnAtPoint(e.getPoint());
				int row = m_fileTable.rowAtPoint(e.getPoint());
				if ((!(col < 0) && !(row < 0))) {
					return m_fileTable_tableModel.getValueAt(row, col).toString();
				}
				return "";
			}

			@Override
			protected JTableHeader createDefaultTableHeader() {
				return new JTableHeader(columnModel) {

					@Override
					public String getToolTipText(MouseEvent e) {
						// The column index under the mouse is used directly as an index into
						// columnToolTips.
						int col = m_fileTable.columnAtPoint(e.getPoint());
						return columnToolTips[col];
					}
				};
			}

			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				// Columns 1, 2 and 4 share booleanRenderer; column 3 gets a new
				// ColumnDelimiterRenderer on every call; column 0 falls through to the default
				// renderer for Object, which is CustomCellRenderer.
				if (column == 1 || column == 2 || column == 4)
					return booleanRenderer;
				else if (column == 3)
					return new ColumnDelimiterRenderer();
				else {
					return super.getCellRenderer(row, column);
				}
			}

			@Override
			public void editingStopped(ChangeEvent e) {
				@SuppressWarnings("unused")
				int rowIndex = getEditingRow();
				@SuppressWarnings("unused")
				int colIndex = getEditingColumn();

				super.editingStopped(e);

			}

			@Override
			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
				// Remembers whether a cell was being edited, and with which component, so that
				// after the key is handled it can tell whether this key started editing or
				// switched to another editor.
				boolean beforeIsEditing = this.isEditing();
				Component beforeEditingComponent = null;
				if (beforeIsEditing)
					beforeEditingComponent = getEditorComponent();

				boolean ret = super.processKeyBinding(ks, e, condition, pressed);

				// True when the key began editing, or when the editor component differs from the
				// one before the key was handled.
				if ((this.isEditing() && !beforeIsEditing) || beforeEditingComponent != getEditorComponent()) {
					TableCellEditor tce = getCellEditor();
					if (tce != null) {
						@SuppressWarnings("unused")
						int row = m_fileTable.getEditingRow();

						if (tce instanceof DefaultCellEditor) {
							// clear the text field when editing starts by key press
							Component comp = ((DefaultCellEditor) tce).getComponent();
							if (comp instanceof JTextField) {
								JTextField text = (JTextField) comp;
								text.setText("");
							}
						}
					}
				}
				return ret;
			}

			// Only the delimiter column is editable; the Boolean columns are toggled by the mouse
			// listener and file names cannot be edited.
			@Override
			public boolean isCellEditable(int row, int column) {
				if (column == 3)
					return true;
				return false;
			}
		};

		// Renderer for every cell not covered by getCellRenderer, in practice column 0, which
		// turns rows with a missing file red.
		m_fileTable.setDefaultRenderer(Object.class, new CustomCellRenderer());

		m_fileTable_columns = new TableColumn[m_fileTable.getColumnModel().getColumnCount()];
		for (int i = 0; i < m_fileTable.getColumnModel().getColumnCount(); i++) {
			m_fileTable_columns[i] = m_fileTable.getColumnModel().getColumn(i);
		}

		for (int i = 0; i < m_fileTable_columns.length; i++) {
			m_fileTable_columns[i].setPreferredWidth(m_fileTable_prefWidth[i]);
		}

		// The Delete key removes the selected rows. Indices are sorted and removed from the
		// highest down so that each removal leaves the lower indices valid; for example, rows {1,
		// 3} remove 3 first and then 1. The same index is removed from nFE with
		// Vector.remove(int), so the existence flags stay aligned with the rows.
		m_fileTable.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					int[] selRows = m_fileTable.getSelectedRows();
					Vector<Boolean> nFE = new Vector<Boolean>(Arrays.asList(m_filesExist));
					Arrays.sort(selRows);
					for (int i = selRows.length - 1; i >= 0; i--) {
						m_fileTable_tableModel.removeRow(selRows[i]);
						nFE.remove(selRows[i]);
					}
					m_filesExist = nFE.toArray(new Boolean[0]);
				}
				// The modifiers are compared for equality, so Ctrl+A selects all rows only when
				// Ctrl is the sole modifier held.
				if (e.getModifiers() == KeyEvent.CTRL_MASK && e.getKeyCode() == KeyEvent.VK_A)
					m_fileTable.selectAll();
			}
		});

		// A click on column 1, 2 or 4 flips that Boolean in the model and rebuilds the preview; a
		// click on any other column asks the table to edit the clicked cell, which only succeeds
		// for column 3.
		m_fileTable.addMouseListener(new MouseAdapter() {
			// Row of the last click outside the Boolean columns.
			int lastrow = -1;

			@Override
			public void mouseClicked(MouseEvent e) {
				int col = m_fileTable.columnAtPoint(e.getPoint());
				if (!(col == 1 || col == 2 || col == 4)) {
					int row = m_fileTable.rowAtPoint(e.getPoint());
					@SuppressWarnings("unused")
					boolean isEditing = m_fileTable.isEditing();
					m_fileTable.editCellAt(row, col);
					lastrow = row;
					m_fileTable.repaint();
				} else {
					int row = m_fileTable.rowAtPoint(e.getPoint());
					Object val = m_fileTable_tableModel.getValueAt(row, col);
					// Only Boolean values are flipped; for example, false becomes true, and then
					// the preview is rebuilt with the new option.
					if (val instanceof Boolean) {
						boolean v = ((Boolean) val).booleanValue();
						m_fileTable_tableModel.setValueAt(new Boolean(!v), row, col);
						m_fileTable.repaint();
						resetupPreview();
					}
				}
			}
		});

		m_fileTable.setRowSelectionAllowed(true);
		m_fileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_fileTable.getTableHeader().setReorderingAllowed(false);
		// Every selection change updates the delete button and rebuilds the preview, which
		// resetupPreview only fills when exactly one row is selected.
		m_fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent arg0) {
				int[] rows = m_fileTable.getSelectedRows();
				m_deleteRows.setEnabled((rows != null && rows.length > 0));
				resetupPreview();
			}

		});

		// Installs the delimiter editor on column 3, the one column that isCellEditable allows.
		TableColumn colDelColumn = m_fileTable.getColumnModel().getColumn(3);
		colDelColumn.setCellEditor(columnDelimCellEditor);

		fileTable_scrollPane = new JScrollPane(m_fileTable);

		fileTable_panel = new JPanel(new BorderLayout());

		// Gray titled border around the file table and its action buttons.
		TitledBorder m_propBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 100,
				100), 2), " Properties ");
		fileTable_panel.setBorder(m_propBorder);

		fileTable_panel.add(fileTable_scrollPane, BorderLayout.CENTER);

		JPanel actionsTable_panel = new JPanel();
		actionsTable_panel.setLayout(new BoxLayout(actionsTable_panel, BoxLayout.Y_AXIS));

		TitledBorder m_actionsTableBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(
				100, 100, 100), 1), " Actions ");
		actionsTable_panel.setBorder(m_actionsTableBorder);

		// getSelectedRows returns indices in ascending order. The i-th selected row moves up one
		// only when sr[i] > i, meaning there is still a free row above it; otherwise it is already
		// packed at the top and stays. For example, selection {0, 1, 4} leaves 0 and 1 in place
		// and moves 4 to 3. The selection is cleared first and rebuilt at the new positions, and
		// moveExistFlag keeps the flags aligned.
		JButton m_up = new JButton("Up");
		m_up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] sr = m_fileTable.getSelectedRows();
				m_fileTable.clearSelection();
				for (int i = 0; i < sr.length; i++) {
					if (sr[i] > i) {
						m_fileTable_tableModel.moveRow(sr[i], sr[i], sr[i] - 1);
						moveExistFlag(sr[i], sr[i] - 1);
						m_fileTable.addRowSelectionInterval(sr[i] - 1, sr[i] - 1);
					} else {
						// requested to move the item beyond allowed range
						m_fileTable.addRowSelectionInterval(i, i);
					}
				}
			}
		});
		m_up.setAlignmentX(0.5f);
		actionsTable_panel.add(m_up);

		// Walks the selection from the bottom; pl counts selected rows already handled from the
		// end. A row moves down one only when it lies above rows - pl. For example, with 5 rows
		// and selection {2, 4}, row 4 stays (4 < 4 is false) and row 2 moves to 3.
		JButton m_down = new JButton("Down");
		m_down.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] sr = m_fileTable.getSelectedRows();
				int rows = m_fileTable.getRowCount();

				m_fileTable.clearSelection();
				int pl = 1;
				for (int i = sr.length - 1; i >= 0; i--) {
					if (sr[i] < (rows - pl)) {
						m_fileTable_tableModel.moveRow(sr[i], sr[i], sr[i] + 1);
						moveExistFlag(sr[i], sr[i] + 1);
						m_fileTable.addRowSelectionInterval(sr[i] + 1, sr[i] + 1);
					} else {
						// requested to move the item beyond allowed range
						m_fileTable.addRowSelectionInterval(rows - pl, rows - pl);
					}
					pl++;
				}
			}
		});
		m_down.setAlignmentX(0.5f);
		actionsTable_panel.add(m_down);

		// Moves the i-th selected row to index i. Going in ascending order means each move only
		// shifts rows lying above later selected rows, so their indices stay valid; for example,
		// {2, 4} puts row 2 at 0 and row 4 at 1.
		JButton m_top = new JButton("Top");
		m_top.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] sr = m_fileTable.getSelectedRows();
				m_fileTable.clearSelection();
				for (int i = 0; i < sr.length; i++) {
					m_fileTable_tableModel.moveRow(sr[i], sr[i], i);
					moveExistFlag(sr[i], i);
					m_fileTable.addRowSelectionInterval(i, i);
				}
			}
		});
		m_top.setAlignmentX(0.5f);
		actionsTable_panel.add(m_top);

		// Moves the selected rows, last first, to rows - 1, rows - 2 and so on. With 5 rows and
		// selection {0, 2}, row 2 goes to 4 and then row 0 goes to 3; each move only shifts rows
		// below the selected rows still to be moved.
		JButton m_bottom = new JButton("Bottom");
		m_bottom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int[] sr = m_fileTable.getSelectedRows();
				int rows = m_fileTable.getRowCount();

				m_fileTable.clearSelection();
				int pl = 1;
				for (int i = sr.length - 1; i >= 0; i--) {
					int plc = rows - pl;
					m_fileTable_tableModel.moveRow(sr[i], sr[i], plc);
					moveExistFlag(sr[i], plc);
					m_fileTable.addRowSelectionInterval(plc, plc);

					pl++;
				}
			}
		});
		m_bottom.setAlignmentX(0.5f);
		actionsTable_panel.add(m_bottom);

		fileTable_panel.add(actionsTable_panel, BorderLayout.EAST);

		// Stacks the file table panel above the preview view at a preferred size of 500 by 500.
		JPanel bottomBoxPanel = new JPanel();
		bottomBoxPanel.setLayout(new BoxLayout(bottomBoxPanel, BoxLayout.Y_AXIS));

		PreviewTableContentView ptcv = new PreviewTableContentView();
		m_previewTableView = new TableView(ptcv);

		bottomBoxPanel.add(fileTable_panel);
		bottomBoxPanel.add(m_previewTableView);
		bottomBoxPanel.setPreferredSize(new Dimension(500, 500));
		bottomBoxPanel.setSize(new Dimension(500, 500));

		m_dialogPanel.add(bottomBoxPanel);

		// The whole dialog is a single Settings tab.
		super.addTab("Settings", m_dialogPanel);
	}

	/**
	 * Builds reader settings for one file from a row's options. Each option is marked as set by
	 * the user, LF and CRLF become row delimiters that skip empty rows, short lines are allowed,
	 * and whitespace is either space plus tab or none. The file location is then set and
	 * FileAnalyzer fills in the rest. For example, delimiter ",;" yields two patterns, "," and
	 * ";", while "<None>" yields no column delimiter at all.
	 */
	public static FileReaderNodeSettings getFileReaderSettings(String fileName, boolean readColumnHeaders,
			boolean readRowIds, String columnDelimiter, boolean ignoreSpacesAndTabs) {
		FileReaderNodeSettings frSettings = new FileReaderNodeSettings();
		FileReaderNodeSettings frSettings2 = null;
		frSettings.setFileHasColumnHeadersUserSet(true);
		frSettings.setFileHasColumnHeaders(readColumnHeaders);
		frSettings.setFileHasRowHeaders(readRowIds);
		frSettings.setFileHasRowHeadersUserSet(true);
		frSettings.setDelimiterUserSet(true);

		// Turns the combo labels back into characters: <None> to "", <Space> to " " and <Tab> to a
		// tab; any other text is used as typed.
		String del = columnDelimiter;
		if (del.equals("<None>")) {
			del = "";
		} else if (del.equals("<Space>")) {
			del = " ";
		} else if (del.equals("<Tab>")) {
			del = "\t";
		}
		frSettings.removeAllDelimiters();
		boolean skipEmptyRows = true;
		frSettings.addRowDelimiter("\n", skipEmptyRows);
		frSettings.addRowDelimiter("\r\n", skipEmptyRows);
		// every character of the delimiter string is a delimiter of its own
		for (int q = 0; q < del.length(); q++) {
			frSettings.addDelimiterPattern(String.valueOf(del.charAt(q)), false, false, false);
		}
		frSettings.setSupportShortLines(true);
		frSettings.setWhiteSpaceUserSet(true);

		if (ignoreSpacesAndTabs) {
			frSettings.removeAllWhiteSpaces();
			frSettings.addWhiteSpaceCharacter(" ");
			frSettings.addWhiteSpaceCharacter("\t");
		} else {
			frSettings.removeAllWhiteSpaces();
		}

		// Any exception while building the file URL or analyzing the file is swallowed, leaving
		// frSettings2 null, so callers must handle a null result.
		try {
			frSettings.setDataFileLocationAndUpdateTableName(new File(fileName).toURL());
			frSettings2 = FileAnalyzer.analyze(frSettings);
		} catch (Exception e) {
		}

		return frSettings2;
	}

	/**
	 * Rebuilds the preview from the single selected row; with zero or several rows selected the
	 * preview is cleared. Column reordering is disabled, so the view indices used for the Boolean
	 * columns match the model indices used for the others.
	 */
	private void resetupPreview() {
		int[] rowsSelected = m_fileTable.getSelectedRows();
		if (rowsSelected.length == 1) {
			int rS = rowsSelected[0];
			FileReaderNodeSettings frSettings2 = getFileReaderSettings(m_fileTable_tableModel.getValueAt(rS, 0)
					.toString(), (Boolean) m_fileTable.getValueAt(rS, 1), (Boolean) m_fileTable.getValueAt(rS, 2),
					m_fileTable_tableModel.getValueAt(rS, 3).toString(), (Boolean) m_fileTable.getValueAt(rS, 4));
			// A null result means the analysis failed, and the preview is cleared instead of
			// showing stale data.
			if (frSettings2 != null) {
				DataTableSpec tSpec = frSettings2.createDataTableSpec();
				tSpec = modifyPreviewColNames(tSpec);
				m_previewTable = new FileReaderPreviewTable(tSpec, frSettings2, null);
				m_previewTable.addChangeListener(new ChangeListener() {

					public void stateChanged(ChangeEvent e) {
					}
				});
				m_previewTableView.setDataTable(m_previewTable);
			} else {
				m_previewTableView.setDataTable(null);
			}
		} else {
			m_previewTableView.setDataTable(null);
		}
	}

	/**
	 * Copies each column's name, type and domain into a new spec. userSet is always false here, so
	 * no "*" suffix is added and the names stay unchanged.
	 */
	private DataTableSpec modifyPreviewColNames(final DataTableSpec tSpec) {
		assert (tSpec != null);
		if (tSpec == null) {
			return null;
		}
		int numCols = tSpec.getNumColumns();
		DataColumnSpec[] colSpecs = new DataColumnSpec[numCols];
		for (int c = 0; c < numCols; c++) {
			DataColumnSpec cSpec = tSpec.getColumnSpec(c);
			boolean userSet = false;
			String name;
			if (userSet) {
				name = cSpec.getName().toString() + "*";
			} else {
				name = cSpec.getName().toString();
			}
			DataColumnSpecCreator dcsc = new DataColumnSpecCreator(name, cSpec.getType());
			dcsc.setDomain(cSpec.getDomain());
			DataColumnSpec newSpec = dcsc.createSpec();
			colSpecs[c] = newSpec;
		}
		return new DataTableSpec(colSpecs);
	}

	/**
	 * Builds the row holding the Add File(s) and Delete Files buttons, at a fixed height of 70
	 * pixels. Its two action listeners are the only places in this panel where files are added or
	 * removed.
	 */
	private JPanel createFileNamePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder()));
		Box fileBox = Box.createHorizontalBox();

		final JButton browse = new JButton("Add File(s)...");

		int buttonHeight = browse.getPreferredSize().height;

		fileBox.add(Box.createHorizontalGlue());

		JPanel fileLabelBox = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		fileLabelBox.setLayout(gridbag);

		c.gridwidth = GridBagConstraints.RELATIVE; // next-to-last
		c.weightx = 1; // used to add extra space to first column
		JPanel fillP = new JPanel(); // filler
		gridbag.setConstraints(fillP, c);
		fileLabelBox.add(fillP);

		c.weightx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER; // last

		fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));
		fileBox.add(browse);

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;

		c.weightx = 1;

		JLabel dummyLabel = new JLabel("");
		gridbag.setConstraints(dummyLabel, c);
		fileBox.add(dummyLabel);

		fileBox.add(Box.createHorizontalStrut(HORIZ_SPACE));

		fileBox.add(Box.createVerticalStrut(70));
		fileBox.add(Box.createHorizontalGlue());
		panel.add(fileBox);
		
		// Removes the selected rows and their existence flags in the same order as the Delete key
		// handler in the constructor.
		m_deleteRows = new JButton("Delete Files");
		fileBox.add(m_deleteRows);
		m_deleteRows.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				int[] selRows = m_fileTable.getSelectedRows();
				Vector<Boolean> nFE = new Vector<Boolean>(Arrays.asList(m_filesExist));
				Arrays.sort(selRows);
				for (int i = selRows.length - 1; i >= 0; i--) {
					m_fileTable_tableModel.removeRow(selRows[i]);
					nFE.remove(selRows[i]);
				}
				m_filesExist = nFE.toArray(new Boolean[0]);
			}

		});

		m_deleteRows.setEnabled(false);

		panel.setMaximumSize(new Dimension(PANEL_WIDTH, 70));
		panel.setMinimumSize(new Dimension(PANEL_WIDTH, 70));

		// browse button action
		browse.addActionListener(new ActionListener() {
			// The chooser's start directory comes from the most recent history entry. If that
			// entry exists and is not a regular file, the chooser opens there; otherwise it opens
			// in the entry's parent when that parent exists, else at the entry itself. For
			// example, history "/data/a.csv" with an existing /data opens /data. With no history
			// it opens in the working directory.
			public void actionPerformed(final ActionEvent e) {
				String newFile = "";

				String[] hist = CSVMultiFileReaderNodeModel.getFileHistory();
				String absPath = "";
				JFileChooser chooser;

				if (hist.length > 0) {

					absPath = new File(hist[0]).getParent();
					newFile = hist[0];
					File histFile = new File(hist[0]);
					if (histFile.exists() && !histFile.isFile()) {
					} else if (absPath != null && new File(absPath).exists()) {
						newFile = absPath;
					}

					chooser = new javax.swing.JFileChooser(newFile);
				} else {
					chooser = new javax.swing.JFileChooser(System.getProperty("user.dir"));
				}

				chooser.setMultiSelectionEnabled(true);

				// Two filters are offered; the one accepting both .csv and .txt is selected by
				// default.
				chooser.addChoosableFileFilter(new SKFileFilter(new String[] { ".csv" }, "CSV Files"));
				chooser.setFileFilter(new SKFileFilter(new String[] { ".csv", ".txt" }, "Text Files"));

				int returnVal = chooser.showOpenDialog(getPanel().getParent());

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File[] f = chooser.getSelectedFiles();

					String[] paths = new String[f.length];
					for (int i = 0; i < f.length; i++) {
						paths[i] = f[i].toString();
					}
					if (paths != null) {
						// Grows the flag array by the number of chosen files and copies the old
						// flags. Each new flag is written at the current row count, just before
						// its row is added, so it lands at that row's index; for example, 2 rows
						// plus 3 files fill flags 2, 3 and 4. New rows start with no headers, no
						// row IDs, a comma delimiter and whitespace kept, and each path is added
						// to the file history.
						Boolean[] fE = new Boolean[m_filesExist.length + paths.length];
						System.arraycopy(m_filesExist, 0, fE, 0, m_filesExist.length);
						m_filesExist = fE;
						for (int i = 0; i < paths.length; i++) {
							m_filesExist[m_fileTable_tableModel.getRowCount()] = new Boolean(f[i].exists());
							m_fileTable_tableModel.addRow(new Object[] { paths[i], new Boolean(false),
									new Boolean(false), ",", new Boolean(false) });
							CSVMultiFileReaderNodeModel.addToFileHistory(paths[i]);
						}
					}
				}
			}
		});

		return panel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void itemStateChanged(final ItemEvent e) {
	}

	/*
	 * The panel showing the analyze warnings
	 */
	private JPanel createWarningPanel() {

		JPanel panel = new JPanel();
		Box hintBox = Box.createHorizontalBox();
		Box.createHorizontalBox();

		hintBox.add(Box.createGlue());
		hintBox.add(new JLabel("Click column header to change column properties (* = name/type user settings)"));
		hintBox.add(Box.createGlue());

		// Creates the red warning label that setAnalWarningText writes to.
		m_analyzeWarn = new JLabel("");
		m_analyzeWarn.setForeground(Color.red);
		JPanel analBox = new JPanel();
		analBox.setLayout(new BoxLayout(analBox, BoxLayout.X_AXIS));
		analBox.add(Box.createHorizontalGlue());
		analBox.add(m_analyzeWarn);
		analBox.add(Box.createVerticalStrut(25));
		analBox.add(Box.createHorizontalGlue());

		return panel;

	}

	/*
	 * the settings panel with the error label
	 */
	private JPanel createSettingsPanel() {

		// Builds a 300 by 160 maximum grid panel stacked above a box that centers the red error
		// label, and returns the two together.
		int buttonHeight = 70;

		JPanel panel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		panel.setLayout(gridbag);
		GridBagConstraints c = new GridBagConstraints();
		int componentsHeight = COMP_HEIGHT * 3 + buttonHeight;
		panel.setMaximumSize(new Dimension(PANEL_WIDTH, componentsHeight));

		// error label box
		m_errorLabel = new JLabel("");
		m_errorLabel.setForeground(Color.red);
		JPanel errorBox = new JPanel();
		errorBox.setLayout(new BoxLayout(errorBox, BoxLayout.X_AXIS));
		errorBox.add(Box.createHorizontalGlue());
		errorBox.add(m_errorLabel);
		errorBox.add(Box.createHorizontalGlue());

		JPanel result = new JPanel();
		result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
		result.add(panel);
		result.add(errorBox);

		return result;
	}

	/**
	 * One flag per table row, index-aligned with the model: false means the file did not exist
	 * when its row was loaded or added. It is read by CustomCellRenderer and kept in step by the
	 * add, delete and move code.
	 */
	Boolean[] m_filesExist = null;

	/**
	 * Mirrors a single-row DefaultTableModel.moveRow by removing the flag at from and inserting it
	 * at to; for example, [T, F, T] moved from 2 to 0 becomes [T, T, F]. Nothing changes when the
	 * array is null or either index is past its end.
	 */
	private void moveExistFlag(final int from, final int to) {
		if (m_filesExist == null || from >= m_filesExist.length || to >= m_filesExist.length) {
			return;
		}
		Vector<Boolean> v = new Vector<Boolean>(Arrays.asList(m_filesExist));
		v.add(to, v.remove(from));
		m_filesExist = v.toArray(new Boolean[0]);
	}

	/**
	 * Custom table cell renderer. Used to change table text color.
	 */
	public class CustomCellRenderer extends DefaultTableCellRenderer {

		/**
		 * Background follows the selection; the text is red when the row's flag is false, and
		 * black when the flag is true or the array is null or too short for the row.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				final int row, int column) {
			if (isSelected) {
				super.setBackground(table.getSelectionBackground());
			} else {
				super.setBackground(table.getBackground());
			}
			if (m_filesExist != null && row < m_filesExist.length && !m_filesExist[row]) {
				super.setForeground(new Color(255, 0, 0));
			} else {
				super.setForeground(Color.BLACK);
			}
			setFont(table.getFont());
			setValue(value);
			return this;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
			throws NotConfigurableException {
		// Reads the saved settings, falling back to defaults on InvalidSettingsException; any
		// other exception is printed and leaves the previous settings in place. The table is then
		// emptied and refilled only when the option arrays have one entry per file location,
		// otherwise it stays empty. A missing key raises InvalidSettingsException, which is caught
		// and also leaves the table empty.
		assert settings != null && specs != null;

		String[] fileHistory = CSVMultiFileReaderNodeModel.getFileHistory();

		try {
			m_frSettings = new CSVMultiFileReaderNodeSettings(settings);
		} catch (InvalidSettingsException ice) {
			m_frSettings = new CSVMultiFileReaderNodeSettings();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Removes row 0 repeatedly until the model is empty, so no rows from an earlier
		// configuration remain.
		while (m_fileTable_tableModel.getRowCount() > 0) {
			m_fileTable_tableModel.removeRow(0);
		}

		try {
			String[] strs = m_frSettings.getDataFileLocations();
			// The existence flags come from the saved settings, so they line up with strs, the
			// same list used to build the rows.
			m_filesExist = m_frSettings.getDataFileLocationsExists();

			boolean[] readColumnHeaders = settings.getBooleanArray("readColumnHeaders");
			boolean[] readRowIds = settings.getBooleanArray("readRowIds");
			String[] columnDelimiter = settings.getStringArray("columnDelimiters");
			boolean[] ignoreSpacesAndTabs = settings.getBooleanArray("ignoreSpacesAndTabs");

			if (readColumnHeaders != null && readRowIds != null && readColumnHeaders.length == strs.length
					&& readRowIds.length == strs.length && columnDelimiter.length == strs.length
					&& ignoreSpacesAndTabs.length == strs.length) {
				for (int i = 0; i < strs.length; i++) {
					m_fileTable_tableModel.addRow(new Object[] { strs[i], new Boolean(readColumnHeaders[i]),
							new Boolean(readRowIds[i]), new String(columnDelimiter[i]),
							new Boolean(ignoreSpacesAndTabs[i]) });
				}
			}
		} catch (InvalidSettingsException e) {
		}

		if (m_frSettings.getDataFileLocations() != null) {
			loadSettings(false);
		} else {
			loadSettings(true);
		}

		// Clears the preview so it does not keep showing a file from the previous configuration.
		if (m_previewTableView != null) {
			m_previewTableView.setDataTable(null);
		}

		updatePreview();

		fileTable_scrollPane.setSize(200, 300);
		m_previewTableView.setSize(200, 300);
		m_dialogPanel.setSize(400, 600);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		// Converts each row's file name into a file URL string. A name that cannot be converted,
		// or a file that does not exist, rejects the whole save with InvalidSettingsException.
		String[] dataStr = new String[m_fileTable_tableModel.getRowCount()];

		for (int i = 0; i < m_fileTable_tableModel.getRowCount(); i++) {
			File f = new File(m_fileTable_tableModel.getValueAt(i, 0).toString());
			try {
				dataStr[i] = f.toURL().toString();
			} catch (Exception ex) {
				throw new InvalidSettingsException("Invalid file " + f.toString());
			}

			if (!f.exists()) {
				throw new InvalidSettingsException("Invalid file " + dataStr[i]);
			}
		}

		// If a cell is being edited, the save is rejected only when the editor value is not a
		// positive integer and the stored cell value parses as an integer, which is written back.
		// Any exception raised inside this block is swallowed, and saving then goes on.
		boolean shouldThrowDown = false;

		try {
			int column = m_fileTable.getEditingColumn();
			int row = m_fileTable.getEditingRow();
			if (column >= 0 && row >= 0) {
				TableCellEditor cellEditor = m_fileTable.getCellEditor(row, column);
				if (cellEditor != null) {
					String cellStr = m_fileTable.getValueAt(row, column).toString();
					String newValStr = cellEditor.getCellEditorValue().toString();
					int newVal = -1;
					try {
						newVal = Integer.valueOf(newValStr);
					} catch (Exception e) {
					}
					if (newVal < 1) {
						m_fileTable.setValueAt(new Integer(cellStr), row, column);
						shouldThrowDown = true;
					}
				}
			}
		} catch (Exception e) {
		}

		if (shouldThrowDown) {
			throw new InvalidSettingsException("Bad value in numerical fields");
		}

		// Fills the four option arrays, one entry per table row and index-aligned with dataStr.
		m_frSettings.setDataFileLocations(dataStr);

		m_frSettings.m_readColumnHeaders = new boolean[m_fileTable_tableModel.getRowCount()];
		m_frSettings.m_readRowIds = new boolean[m_fileTable_tableModel.getRowCount()];
		m_frSettings.m_ignoreSpacesAndTabs = new boolean[m_fileTable_tableModel.getRowCount()];
		m_frSettings.m_columnDelimiter = new String[m_fileTable_tableModel.getRowCount()];
		for (int i = 0; i < m_fileTable_tableModel.getRowCount(); i++) {
			m_frSettings.m_readColumnHeaders[i] = ((Boolean) m_fileTable_tableModel.getValueAt(i, 1)).booleanValue();
			m_frSettings.m_readRowIds[i] = ((Boolean) m_fileTable_tableModel.getValueAt(i, 2)).booleanValue();
			// Applies the same label-to-character mapping as getFileReaderSettings, so saved
			// delimiters hold real characters rather than labels.
			String del = m_fileTable_tableModel.getValueAt(i, 3).toString();
			if (del.equals("<None>")) {
				del = "";
			} else if (del.equals("<Space>")) {
				del = " ";
			} else if (del.equals("<Tab>")) {
				del = "\t";
			}
			m_frSettings.m_columnDelimiter[i] = del;
			m_frSettings.m_ignoreSpacesAndTabs[i] = ((Boolean) m_fileTable_tableModel.getValueAt(i, 4)).booleanValue();
		}

		// Writes the URL list under the key DataURL directly, in addition to whatever
		// saveToConfiguration stores.
		settings.addStringArray("DataURL", dataStr);

		// Opening readers checks that every location can be accessed; an IOException or a null
		// result rejects the save and lists all locations in the message.
		Reader[] readers = null;
		try {
			readers = m_frSettings.createNewInputReaders();
		} catch (IOException ioe) {
			throw new InvalidSettingsException("I/O Error while accessing '"
					+ Arrays.toString(m_frSettings.getDataFileLocations()) + "'.");
		}
		if (readers == null) {
			throw new InvalidSettingsException("I/O Error while accessing '"
					+ Arrays.toString(m_frSettings.getDataFileLocations()) + "'.");
		}
		// A NullPointerException from a null location entry is turned into
		// InvalidSettingsException that lists the locations.
		try {
			for (int i = 0; i < m_frSettings.getDataFileLocations().length; i++) {
				String fileName = m_frSettings.getDataFileLocations()[i].toString();

				String ext = "";
				if (fileName.lastIndexOf(".") >= 0)
					ext = fileName.substring(fileName.lastIndexOf(".")).toLowerCase();

				fileName = fileName.toLowerCase();
			}
		} catch (NullPointerException npe) {
			throw new InvalidSettingsException("I/O Error while accessing '"
					+ Arrays.toString(m_frSettings.getDataFileLocations()) + "'.");
		}
		// Writes the rest of the settings held by m_frSettings into the node settings.
		m_frSettings.saveToConfiguration(settings);
	}

	/**
	 * Reloads the settings and updates the preview.
	 * 
	 * @param forceAnalyze not used
	 * @param fileName not used
	 */
	protected void analyzeDataFileAndUpdatePreview(final boolean forceAnalyze, final String fileName) {
		loadSettings(false);
		updatePreview();
	}

	private void updatePreview() {
		if (m_frSettings.getDataFileLocations() != null && !m_frSettings.getDataFileLocations().equals("")) {
			return;
		}
	}

	private void loadSettings(final boolean guessURLTablename) {

		assert m_frSettings != null;

	}

	/**
	 * Converts text fields content into a valid <code>URL</code>. If the text field does not begin with a valid
	 * protocol scheme a <code>FILE</code> scheme is assumed and a file <code>URL</code> is created.
	 * 
	 * @param url the <code>String</code> to convert
	 * @return a valid <code>URL</code>
	 * @throws MalformedURLException if <code>urlField</code> does not contain a valid URL
	 */
	static URL textToURL(final String url) throws MalformedURLException {
		// A null or empty string is rejected before any parsing is tried.
		if ((url == null) || url.equals("")) {
			throw new MalformedURLException("Specify a not empty valid URL");
		}

		URL newURL;
		// A string without a valid protocol makes the URL constructor throw, so it is treated as a
		// file path resolved against the working directory; for example, "data/a.csv" becomes the
		// file URL of its absolute path.
		try {
			newURL = new URL(url.toString());
		} catch (Exception e) {
			File tmp = new File(url.toString());
			newURL = tmp.getAbsoluteFile().toURL();
		}

		return newURL;
	}

	/**
	 * Sets the error label to the argument string and revalidates this dialog.
	 * 
	 * @param text the text to set
	 */
	private void setErrorLabelText(final String text) {
		// The panel is invalidated and validated again so the label's new width is taken into the
		// layout.
		m_errorLabel.setText(text);
		getPanel().invalidate();
		getPanel().validate();
	}

	/**
	 * Sets the analyze warning label to the argument string and revalidates this dialog.
	 * 
	 * @param text the text to set
	 */
	private void setAnalWarningText(final String text) {
		m_analyzeWarn.setText(text);
		getPanel().invalidate();
		getPanel().validate();
		getPanel().repaint();
	}

	/*
	 * adds the tooltip for each combo box element
	 */
	private static class MyComboBoxRenderer extends BasicComboBoxRenderer {
		@Override
		public Component getListCellRendererComponent(final JList list, final Object value, final int index,
				final boolean isSelected, final boolean cellHasFocus) {
			// Index -1 is the combo's own display area rather than a popup entry, so the tooltip
			// is only set for list items.
			if (index > -1) {
				list.setToolTipText(value.toString());
			}

			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}

		@Override
		public String getText() {
			Insets ins = this.getInsets();
			int width = getWidth() - ins.left - ins.right;
			String s = super.getText();
			FontMetrics fm = this.getFontMetrics(this.getFont());
			String clipped = s;
			// Shrinks the target length by 3 characters each pass, always formatting from the full
			// string, until the text fits or is 5 characters or fewer. For example, a 40-character
			// string gives size 37 on the first pass: its first 12 characters, "..." and its last
			// 22.
			while (clipped.length() > 5 && fm.stringWidth(clipped) > width) {
				clipped = format(s, clipped.length() - 3);
			}
			return clipped;
		}

		/**
		 * The result is exactly size characters long. Up to 30 it keeps only the tail after "...";
		 * up to 55 it keeps the first 12 and the last size - 15 characters; above that it keeps
		 * the first 28 and the last size - 31.
		 */
		private String format(final String str, final int size) {
			if (str.length() <= size) {
				return str;
			}
			String result;
			if (size <= 30) {
				result = "..." + str.substring(str.length() - size + 3, str.length());
			} else if (size <= 55) {
				result = str.substring(0, 12) + "..." + str.subSequence(str.length() - size + 15, str.length());
			} else {
				result = str.substring(0, 28) + "..." + str.subSequence(str.length() - size + 31, str.length());
			}
			return result;
		}

	}

}
