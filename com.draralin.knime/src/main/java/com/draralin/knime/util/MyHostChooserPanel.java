/*
 * A Swing panel for choosing job hosts: the user moves hosts between an Exclude table and an
 * Include table and types how many jobs run on each included host. The include table's editable
 * second column holds that job count. getHostString turns the include rows into comma-separated
 * name:count pairs, and setFromHostString and updateToDefaultHost rebuild both tables from such a
 * string or from the default-host preference, taking the host list and processor counts from
 * JobHostManager. The buttons and the per-table search boxes move or select rows in the two
 * DefaultTableModels. Moves notify the ChangeListeners; the buttons and the cell editor also fire
 * the number-of-jobs ActionListeners, and they always pass a null event.
 */
package com.draralin.knime.util;

import com.draralin.workbench.ui.DraralinUIPlugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;

/**
 * Each move method deletes the rows it copies, so a host moved with the buttons sits in only one
 * of the two tables. The exclude model has two columns (name, processors) and the include model
 * has three (name, job count, processors), so the move code builds rows of different widths for
 * each direction.
 */
public class MyHostChooserPanel extends JPanel {

    public static final String INCLUDED_COLUMNS = "included_columns";
    public static final String EXCLUDED_COLUMNS = "excluded_columns";
    /**
     * Include table; it is subclassed below to add header tooltips, a fixed column order, the
     * validation of the job-count column, and clearing of the editor on the first key stroke.
     */
    private final JTable m_inclList;
    /**
     * Model of the include table: column 0 is the host name, column 1 the job count the user
     * edits, and column 2 the processor count reported by JobHostManager.
     */
    private final DefaultTableModel m_inclMdl;
    private final JTable m_exclList;
    /**
     * Model of the exclude table: column 0 is the host name and column 1 the processor count;
     * there is no job-count column.
     */
    private final DefaultTableModel m_exclMdl;
    /**
     * When selected, a search selects every matching row rather than stepping to the next match.
     */
    private final JCheckBox m_markAllHitsIncl;
    private final JCheckBox m_markAllHitsExcl;
    private final JButton m_remAllButton;
    private final JButton m_remButton;
    private final JButton m_addAllButton;
    private final JButton m_addButton;
    private final JButton m_defaultButton;
    private final JTextField m_searchFieldIncl;
    private final JButton m_searchButtonIncl;
    private final JTextField m_searchFieldExcl;
    private final JButton m_searchButtonExcl;
    /**
     * Only cleared, in justUpdateRemove; none of the shown code adds to it.
     */
    private final LinkedHashSet<String> m_order;
    private final TitledBorder m_includeBorder;
    private final TitledBorder m_excludeBorder;
    /**
     * The validated value classes passed to the constructor; see init for what it rejects.
     */
    private final Class<? extends DataValue>[] m_filterClasses;
    private final HashSet<DataColumnSpec> m_hideColumns;
    /**
     * Stays null until the first addChangeListener call, so every method that uses it checks for
     * null first.
     */
    private List<ChangeListener> m_listeners;

    /**
     * Green and red 2-pixel line borders that frame the include and exclude panels through their
     * titled borders.
     */
    private static final Border INCLUDE_BORDER = BorderFactory.createLineBorder(new Color(0, 221, 0), 2);
    private static final Border EXCLUDE_BORDER = BorderFactory.createLineBorder(new Color(240, 0, 0), 2);

    public MyHostChooserPanel() {
        this(DataValue.class);
    }

    /**
     * Hands back the same array after checking it. A null or zero-length array, for example a call
     * with no arguments, and an array holding a null element all throw NullPointerException.
     */
    private static Class<? extends DataValue>[] init(final Class<? extends DataValue>... filterValueClasses) {
        // reject a null or empty array
        if (filterValueClasses == null || filterValueClasses.length == 0) {
            throw new NullPointerException("Classes must not be null");
        }

        List<Class<? extends DataValue>> list = Arrays.asList(filterValueClasses);
        if (list.contains(null)) {
            throw new NullPointerException("List of value classes must not contain null elements.");
        }
        return filterValueClasses;
    }

    /**
     * Builds the button column, then the include table, then the exclude table, and finally
     * installs a custom layout over the three panels. The action listeners created here read
     * fields such as m_markAllHitsIncl only when they fire, and by then the constructor has
     * assigned those fields further down.
     */
    public MyHostChooserPanel(final Class<? extends DataValue>... filterValueClasses) {
        m_filterClasses = init(filterValueClasses);
        m_order = new LinkedHashSet<String>();
        m_hideColumns = new HashSet<DataColumnSpec>();
        JPanel buttonPan = new JPanel();
        buttonPan.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        buttonPan.setLayout(new BoxLayout(buttonPan, BoxLayout.Y_AXIS));
        // Empty JPanels between the buttons let the vertical BoxLayout spread the buttons over the
        // column's height.
        buttonPan.add(new JPanel()); // filler
        m_defaultButton = new JButton("Set to Default");
        buttonPan.add(m_defaultButton);
        // updateToDefaultHost fires no events itself, so this listener fires both the change event
        // and the number-of-jobs event after resetting the tables.
        m_defaultButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                updateToDefaultHost();
                fireFilteringChangedEvent();
                fireNumberOfJobsChangedListeners();
            }
        });
        buttonPan.add(new JPanel()); // filler
        m_addButton = new JButton("add >>");
        // The maximum size stops BoxLayout from stretching the button to the width of the column.
        m_addButton.setMaximumSize(new Dimension(125, 25));
        buttonPan.add(m_addButton);
        m_addButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                // onAddIt already fires the ChangeListeners; this listener adds the number-of-jobs
                // notification. The other move buttons below follow the same pattern.
                onAddIt();
                fireNumberOfJobsChangedListeners();
            }
        });
        buttonPan.add(new JPanel()); // filler
        m_addAllButton = new JButton("add all >>");
        m_addAllButton.setMaximumSize(new Dimension(125, 25));
        buttonPan.add(m_addAllButton);
        m_addAllButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                onAddAll();
                fireNumberOfJobsChangedListeners();
            }
        });
        buttonPan.add(new JPanel()); // filler
        m_remButton = new JButton("<< remove");
        m_remButton.setMaximumSize(new Dimension(125, 25));
        buttonPan.add(m_remButton);
        m_remButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                onRemIt();
                fireNumberOfJobsChangedListeners();
            }
        });
        buttonPan.add(new JPanel()); // filler
        m_remAllButton = new JButton("<< remove all");
        m_remAllButton.setMaximumSize(new Dimension(125, 25));
        buttonPan.add(m_remAllButton);
        m_remAllButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                onRemAll();
                fireNumberOfJobsChangedListeners();
            }
        });
        buttonPan.add(new JPanel()); // filler
        // ------------------------------------------------------------------------------------------------
        // include panel

        m_inclMdl = new DefaultTableModel();
        m_inclMdl.addColumn("Hostname");
        m_inclMdl.addColumn("# CPUs");
        m_inclMdl.addColumn("Available # processors");

        // The tooltips are indexed by model column index, matching the three columns added above.
        final String[] columnToolTips = {"Hostname", "Maximun number of simultaneous jobs running on hostname",
                "Available # processors"};

        m_inclList = new JTable(m_inclMdl) {

            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new JTableHeader(columnModel) {

                    @Override
                    public String getToolTipText(final MouseEvent e) {
                        String tip = null;
                        Point p = e.getPoint();
                        // Maps the mouse x position to a view column and then to its model index,
                        // which selects the tooltip text.
                        int index = columnModel.getColumnIndexAtX(p.x);
                        int realIndex = columnModel.getColumn(index).getModelIndex();
                        return columnToolTips[realIndex];
                    }

                    @Override
                    public boolean getReorderingAllowed() {
                        // With reordering off, view columns stay at their model positions; other
                        // code reads columns 0 and 1 by fixed index.
                        return false;
                    }
                };
            }

            @Override
            public void editingStopped(final ChangeEvent e) {
                // Parses the column-1 editor value as an integer and shows a dialog if it is
                // negative. super.editingStopped still runs afterwards, so the warning does not
                // block the commit on this path.
                int row = getEditingRow();
                if (row >= 0) {
                    String newValStr = m_inclList.getCellEditor(row, 1).getCellEditorValue().toString();
                    int newVal = Integer.valueOf(newValStr);
                    if (newVal < 0) {
                        JOptionPane.showMessageDialog(null, "Please enter correct value for number of processors.",
                                "Alert!", JOptionPane.ERROR_MESSAGE);
                    }
                }
                super.editingStopped(e);
            }

            @Override
            public boolean isCellEditable(final int row, final int column) {
                // Only the job-count column can be edited; host names and processor counts stay
                // read-only.
                if (column == 1) {
                    return true;
                }
                return false;
            }

            // clears the editor text when editing starts from a key stroke
            @Override
            protected boolean processKeyBinding(final KeyStroke ks, final KeyEvent e, final int condition,
                    final boolean pressed) {
                // Records whether an edit was already open, and with which component, before the
                // key stroke is handled.
                boolean beforeIsEditing = isEditing();
                Component beforeEditingComponent = null;
                if (beforeIsEditing) {
                    beforeEditingComponent = getEditorComponent();
                }
                boolean ret = super.processKeyBinding(ks, e, condition, pressed);
                // When this key stroke started an edit, or changed the editing component, the text
                // field editor is emptied so the cell's old value is not left in front of what the
                // user types.
                if ((isEditing() && !beforeIsEditing) || (beforeEditingComponent != getEditorComponent())) {
                    TableCellEditor tce = getCellEditor();
                    if (tce != null) {
                        m_inclList.getEditingRow();
                        if (tce instanceof DefaultCellEditor) {
                            Component comp = ((DefaultCellEditor) tce).getComponent();
                            if (comp instanceof JTextField) {
                                ((JTextField) comp).setText("");
                            }
                        }
                    }
                }
                return ret;
            }
        };

        // Multiple-interval selection lets "remove" move several non-adjacent hosts at once.
        m_inclList.setRowSelectionAllowed(true);
        m_inclList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane jspIncl = new JScrollPane(m_inclList);
        jspIncl.setMinimumSize(new Dimension(120, 155));

        // Inside the anonymous editor below, "this" refers to the editor, so this alias is needed
        // to reach the panel's listener method.
        final MyHostChooserPanel thisMyHostPanel = this;
        // Editor for the job count. stopCellEditing returns false to keep the edit open until the
        // text is a non-negative integer. For example, "abc" or "-2" turns the border red, selects
        // the text and shows a dialog, while "3" is committed.
        TableCellEditor fce = new NumberCellEditor() {

            @Override
            public boolean stopCellEditing() {
                try {
                    int row = m_inclList.getEditingRow();
                    // A value that is not a String raises ClassCastException, which the catch
                    // below turns into false, so the edit stays open.
                    String editingValue = (String) this.getCellEditorValue();
                    boolean notNumber = false;
                    try {
                        // This parse is only a test; a NumberFormatException marks the text as not
                        // a number before the value is converted.
                        Integer.valueOf(editingValue);
                    } catch (NumberFormatException nfe) {
                        notNumber = true;
                    }
                    int newVal = 0;
                    if (!notNumber) {
                        String newValStr = m_inclList.getCellEditor(row, 1).getCellEditorValue().toString();
                        newVal = Integer.valueOf(newValStr).intValue();
                    }
                    // This is the rejection path: it marks the field, returns focus to it and
                    // refuses to stop editing.
                    if (notNumber || newVal < 0) {
                        final JTextField textField = (JTextField) this.getComponent();
                        textField.setBorder(new LineBorder(Color.red));
                        textField.selectAll();
                        textField.requestFocusInWindow();
                        JOptionPane.showMessageDialog(null, "Please enter a correct number of processors.", "Alert!",
                                JOptionPane.ERROR_MESSAGE);
                        return false;
                    }

                } catch (ClassCastException exception) {
                    return false;
                }
                // The number-of-jobs listeners fire only after super.stopCellEditing has run, so
                // they can read the new count from the table.
                boolean ret = super.stopCellEditing();
                thisMyHostPanel.fireNumberOfJobsChangedListeners();
                return ret;

            }
        };
        // DefaultTableModel reports Object as the class of every column, so this editor serves the
        // whole table; isCellEditable limits it to column 1.
        m_inclList.setDefaultEditor(Object.class, fce);
        // On the MAEFileUtils.isLinux branch the job-count column is fixed at 44 pixels; on the
        // other branch the first two columns only get preferred widths of 25.
        if (MAEFileUtils.isLinux) {
            m_inclList.getColumnModel().getColumn(0).setPreferredWidth(30);
            m_inclList.getColumnModel().getColumn(1).setPreferredWidth(44);
            m_inclList.getColumnModel().getColumn(1).setMinWidth(44);
            m_inclList.getColumnModel().getColumn(1).setMaxWidth(44);
        } else {
            m_inclList.getColumnModel().getColumn(0).setPreferredWidth(25);
            m_inclList.getColumnModel().getColumn(1).setPreferredWidth(25);
        }
        m_searchFieldIncl = new JTextField(8);
        m_searchButtonIncl = new JButton("Search");
        // The same listener runs on Enter in the search field and on the Search button, so both
        // search the include table the same way.
        ActionListener actionIncl = new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                onSearchTable(m_inclList, m_inclMdl, m_searchFieldIncl, m_markAllHitsIncl.isSelected());
            }
        };
        m_searchFieldIncl.addActionListener(actionIncl);
        m_searchButtonIncl.addActionListener(actionIncl);

        JPanel inclSearchPanel = new JPanel(new BorderLayout());
        inclSearchPanel.add(new JLabel("Column(s): "), BorderLayout.WEST);
        inclSearchPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        inclSearchPanel.add(m_searchFieldIncl, BorderLayout.CENTER);
        inclSearchPanel.add(m_searchButtonIncl, BorderLayout.EAST);
        m_markAllHitsIncl = new JCheckBox("Highlight all search hits");
        // Toggling the check box clears the selection and reruns the search, which switches the
        // highlight between all hits and a single hit.
        ActionListener actionAllIncl = new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // remove selection if any
                m_inclList.clearSelection();
                onSearchTable(m_inclList, m_inclMdl, m_searchFieldIncl, m_markAllHitsIncl.isSelected());
            }
        };
        m_markAllHitsIncl.addActionListener(actionAllIncl);
        inclSearchPanel.add(m_markAllHitsIncl, BorderLayout.PAGE_END);

        JPanel includePanel = new JPanel(new BorderLayout());
        m_includeBorder = BorderFactory.createTitledBorder(INCLUDE_BORDER, " Include ");
        includePanel.setBorder(m_includeBorder);
        includePanel.add(inclSearchPanel, BorderLayout.NORTH);
        includePanel.add(jspIncl, BorderLayout.CENTER);
        // ------------------------------------------------------------------------------------------------
        // exclude panel

        m_exclMdl = new DefaultTableModel();
        m_exclMdl.addColumn("Hostname");
        // The exclude table has no job-count column, which is why the move methods write
        // two-element rows here.
        m_exclMdl.addColumn("Available # processors");

        m_exclList = new JTable(m_exclMdl) {

            @Override
            public boolean isCellEditable(final int row, final int column) {
                return false;
            }

            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new JTableHeader(columnModel) {

                    @Override
                    public boolean getReorderingAllowed() {
                        return false;
                    }
                };
            }
        };

        m_exclList.setRowSelectionAllowed(true);
        m_exclList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (MAEFileUtils.isWindows) {
            m_exclList.getColumnModel().getColumn(0).setPreferredWidth(26);
        }

        JScrollPane jspExcl = new JScrollPane(m_exclList);
        jspExcl.setMinimumSize(new Dimension(120, 155));

        // Keeps selection in only one table at a time. Selecting exclude rows clears the include
        // selection, whose listener then disables "remove", and "add" is enabled only while
        // exclude rows are selected.
        m_exclList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(final ListSelectionEvent e) {
                int[] selVals = m_exclList.getSelectedRows();
                if (selVals.length > 0) {
                    m_inclList.clearSelection();
                }
                m_addButton.setEnabled(selVals.length > 0);
            }
        });

        // This is the mirror of the listener above: include rows enable "remove" and clear the
        // exclude selection.
        m_inclList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(final ListSelectionEvent e) {
                int[] selVals = m_inclList.getSelectedRows();
                if (selVals.length > 0) {
                    m_exclList.clearSelection();
                }
                m_remButton.setEnabled(selVals.length > 0);
            }
        });
        // Both tables are still empty here, so "add" and "remove" start disabled until the user
        // selects rows.
        int[] selValsInt = m_exclList.getSelectedRows();
        m_addButton.setEnabled(selValsInt.length > 0);
        selValsInt = m_inclList.getSelectedRows();
        m_remButton.setEnabled(selValsInt.length > 0);
        m_searchFieldExcl = new JTextField(8);
        m_searchButtonExcl = new JButton("Search");
        ActionListener actionExcl = new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                onSearchTable(m_exclList, m_exclMdl, m_searchFieldExcl, m_markAllHitsExcl.isSelected());
            }
        };
        m_searchFieldExcl.addActionListener(actionExcl);
        m_searchButtonExcl.addActionListener(actionExcl);

        JPanel exclSearchPanel = new JPanel(new BorderLayout());
        exclSearchPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        exclSearchPanel.add(new JLabel("Column(s): "), BorderLayout.WEST);

        exclSearchPanel.add(m_searchFieldExcl, BorderLayout.CENTER);
        exclSearchPanel.add(m_searchButtonExcl, BorderLayout.EAST);
        m_markAllHitsExcl = new JCheckBox("Highlight all search hits");
        ActionListener actionAllExcl = new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                m_exclList.clearSelection();
                onSearchTable(m_exclList, m_exclMdl, m_searchFieldExcl, m_markAllHitsExcl.isSelected());
            }
        };
        m_markAllHitsExcl.addActionListener(actionAllExcl);
        exclSearchPanel.add(m_markAllHitsExcl, BorderLayout.PAGE_END);

        JPanel excludePanel = new JPanel(new BorderLayout());
        m_excludeBorder = BorderFactory.createTitledBorder(EXCLUDE_BORDER, " Exclude ");
        excludePanel.setBorder(m_excludeBorder);
        excludePanel.add(exclSearchPanel, BorderLayout.NORTH);
        excludePanel.add(jspExcl, BorderLayout.CENTER);

        // GridLayout makes the inner button column fill the titled "Select" panel.
        final JPanel buttonPan2 = new JPanel(new GridLayout());

        Border border = BorderFactory.createTitledBorder(" Select ");
        buttonPan2.setBorder(border);
        buttonPan2.add(buttonPan);

        // This is for using the layout manager to fill in the window during resizing
        jspExcl.setPreferredSize(new Dimension(150, 150));
        jspIncl.setPreferredSize(new Dimension(150, 150));

        // The button panel is fixed to its preferred size so that the custom layout below can give
        // it a constant width.
        buttonPan2.setMaximumSize(buttonPan2.getPreferredSize());
        buttonPan2.setMinimumSize(buttonPan2.getPreferredSize());

        // This is for the layout manager
        super.add(excludePanel);
        super.add(buttonPan2);
        super.add(includePanel);
        // The layout ignores add and remove calls and places the three panels directly: exclude on
        // the left, the buttons in the middle and include on the right.
        super.setLayout(new LayoutManager() {

            @Override
            public void addLayoutComponent(final String name, final Component comp) {
            }

            @Override
            public void layoutContainer(final Container parent) {

                // The bounds of the area inside the panel's border, taken from its insets.
                Insets insets = parent.getInsets();
                int top = insets.top;
                int bottom = parent.getHeight() - insets.bottom;
                int left = insets.left;
                int right = parent.getWidth() - insets.right;
                includePanel.getPreferredSize();
                excludePanel.getPreferredSize();
                Dimension bPPS = buttonPan2.getPreferredSize();

                // The width left after the button panel is split equally between the two tables.
                // For example, with a width of 500, no insets and a button width of 140, totWidth
                // is 360 and each table gets 180. With 361 the integer division still gives 180
                // each, and the last pixel stays unused.
                int totWidth = right - left - (int) bPPS.getWidth();
                int totWidthdiv2 = totWidth / 2;
                int totHeight = bottom - top;
                // The exclude panel starts at x 0 and uses the full inner height.
                excludePanel.setBounds(0, top, totWidthdiv2, bottom - top);
                buttonPan2.setSize((int) bPPS.getWidth(), (int) bPPS.getHeight());
                // The button panel keeps its preferred width and is stretched to the full inner
                // height; with the example numbers it spans x 180 to 320.
                buttonPan2.setBounds(totWidthdiv2, top, (int) bPPS.getWidth(), bottom - top);

                includePanel.setSize(totWidthdiv2, totHeight);
                excludePanel.setSize(totWidthdiv2, totHeight);
                // The include panel starts just right of the buttons; with the example numbers it
                // spans x 320 to 500.
                includePanel.setBounds((int) (totWidthdiv2 + bPPS.getWidth()), top, totWidthdiv2, bottom - top);

            }

            @Override
            public Dimension minimumLayoutSize(final Container parent) {
                Dimension iPPS = includePanel.getPreferredSize();
                Dimension ePPS = excludePanel.getPreferredSize();
                Dimension bPPS = buttonPan2.getPreferredSize();

                return new Dimension((int) (iPPS.getWidth() + ePPS.getWidth() + bPPS.getWidth()),
                        (int) Math.max(iPPS.getHeight(), ePPS.getHeight()));
            }

            @Override
            public Dimension preferredLayoutSize(final Container parent) {
                Dimension iPPS = includePanel.getPreferredSize();
                Dimension ePPS = excludePanel.getPreferredSize();
                Dimension bPPS = buttonPan2.getPreferredSize();
                return new Dimension((int) (iPPS.getWidth() + ePPS.getWidth() + bPPS.getWidth()),
                        (int) Math.max(iPPS.getHeight(), ePPS.getHeight()));
            }

            @Override
            public void removeLayoutComponent(final Component comp) {
            }
        });

    }

    /**
     * A reimplementation of java.awt.Component.setEnabled such that the subcomponents of this panel are
     * disabled too.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        // JPanel.setEnabled does not pass the state to child components, so every control is
        // switched one by one below.
        super.setEnabled(enabled);
        m_searchFieldIncl.setEnabled(enabled);
        m_searchButtonIncl.setEnabled(enabled);
        m_searchFieldExcl.setEnabled(enabled);
        m_searchButtonExcl.setEnabled(enabled);
        m_inclList.setEnabled(enabled);
        m_exclList.setEnabled(enabled);
        m_markAllHitsIncl.setEnabled(enabled);
        m_markAllHitsExcl.setEnabled(enabled);
        m_remAllButton.setEnabled(enabled);
        m_remButton.setEnabled(enabled);
        m_addAllButton.setEnabled(enabled);
        m_addButton.setEnabled(enabled);
        m_defaultButton.setEnabled(enabled);

    }

    /**
     * Adds a <code>ChangeListener</code> to the filter.
     *
     * @param listener the listener to add
     */
    public void addChangeListener(final ChangeListener listener) {
        // The ArrayList allows duplicates, so a listener added twice is notified twice.
        if (m_listeners == null) {
            m_listeners = new ArrayList<ChangeListener>();
        }
        m_listeners.add(listener);
    }

    /**
     * Removes a <code>ChangeListener</code> from the filter.
     *
     * @param listener the listener to remove
     */
    public void removeChangeListener(final ChangeListener listener) {
        if (m_listeners != null) {
            // ArrayList.remove deletes only the first matching entry.
            m_listeners.remove(listener);
        }
    }

    /**
     * Remove all <code>ChangeListener</code>s from the filter.
     */
    public void removeAllColumnFilterChangeListener() {
        if (m_listeners != null) {
            m_listeners.clear();
        }
    }

    /**
     * Each listener gets its own ChangeEvent with this panel as the source. A listener that adds
     * or removes listeners during the loop would make the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    private void fireFilteringChangedEvent() {
        if (m_listeners != null) {
            for (ChangeListener listener : m_listeners) {
                listener.stateChanged(new ChangeEvent(this));
            }
        }
    }

    /**
     * Moves the selected include rows to the exclude table. The names are copied in ascending row
     * order before any removal, because removing a row shifts the indices of the rows below it.
     */
    private void onRemIt() {
        final int[] or = m_inclList.getSelectedRows();
        Arrays.sort(or);
        final Object[] o = new Object[or.length];
        for (int i = 0; i < or.length; i++) {
            o[i] = m_inclList.getValueAt(or[i], 0);
        }
        // Rows are removed from the highest index down so the lower indices stay valid. For
        // example, with rows 1 and 3 selected, row 3 goes first and then row 1.
        for (int i = or.length - 1; i >= 0; i--) {
            m_inclMdl.removeRow(or[i]);
        }
        for (int i = 0; i < o.length; i++) {
            // Each exclude row gets the name and a fresh processor count; the job count from
            // include column 1 is dropped.
            Integer numProc = JobHostManager.getNumProcs(o[i].toString());
            m_exclMdl.addRow(new Object[]{o[i], numProc});
        }
        fireFilteringChangedEvent();
    }

    /**
     * Moves every include row to the exclude table. The names are copied first, the rows are
     * deleted from the last one up, and the names are then appended to the exclude table in their
     * original order.
     */
    private void onRemAll() {
        final Object[] o = new Object[m_inclList.getRowCount()];
        for (int i = 0; i < o.length; i++) {
            o[i] = m_inclList.getValueAt(i, 0);
        }
        HashSet<Object> hash = new HashSet<Object>();
        hash.addAll(Arrays.asList(o));
        for (int i = o.length - 1; i >= 0; i--) {
            m_inclMdl.removeRow(i);
        }
        for (int i = 0; i < o.length; i++) {
            Integer numProc = JobHostManager.getNumProcs(o[i].toString());
            m_exclMdl.addRow(new Object[]{o[i], numProc});
        }
        fireFilteringChangedEvent();
    }

    /**
     * The selection is sorted so the hosts arrive in the include table in their exclude-table
     * order. Each moved host starts with a job count of 0.
     */
    private void onAddIt() {
        final int[] o = m_exclList.getSelectedRows();
        Arrays.sort(o);
        for (int i = 0; i < o.length; i++) {
            String tmp = m_exclList.getValueAt(o[i], 0).toString();
            Integer numProcs = JobHostManager.getNumProcs(tmp);
            m_inclMdl.addRow(new Object[]{tmp, 0, numProcs});
        }
        // The exclude rows are removed only after all of them have been copied, and from the
        // bottom up, so the indices in o stay valid.
        for (int i = o.length - 1; i >= 0; i--) {
            m_exclMdl.removeRow(o[i]);
        }
        fireFilteringChangedEvent();
    }

    /**
     * The exclude table keeps all its rows during the copy loop, so the row count used as its
     * bound stays fixed. The rows are all removed afterwards.
     */
    private void onAddAll() {
        for (int i = 0; i < m_exclList.getRowCount(); i++) {
            String tmp = m_exclList.getValueAt(i, 0).toString();
            Integer numProcs = JobHostManager.getNumProcs(tmp);
            m_inclMdl.addRow(new Object[]{tmp, 0, numProcs});
        }
        for (int i = m_exclMdl.getRowCount() - 1; i >= 0; i--) {
            m_exclMdl.removeRow(i);
        }
        fireFilteringChangedEvent();
    }

    public void update(final DataTableSpec spec, final boolean exclude, final String... cells) {

    }

    public Set<String> getExcludedColumnList() {
        return getExcludedColumnSet();
    }

    /**
     * Host names in exclude-table order; a LinkedHashSet keeps that order and collapses duplicate
     * names.
     */
    public Set<String> getExcludedColumnSet() {
        final LinkedHashSet<String> lhs = new LinkedHashSet<String>();
        for (int i = 0; i < m_exclList.getRowCount(); i++) {
            lhs.add((String) m_exclList.getValueAt(i, 0));
        }
        return lhs;
    }

    public Set<String> getIncludedColumnList() {
        return getIncludedColumnSet();
    }

    /**
     * The same as getExcludedColumnSet, but for the include table, in its row order.
     */
    public Set<String> getIncludedColumnSet() {
        final LinkedHashSet<String> lhs = new LinkedHashSet<String>();
        for (int i = 0; i < m_inclList.getRowCount(); i++) {
            lhs.add((String) m_inclList.getValueAt(i, 0));
        }
        return lhs;
    }

    /**
     * The JList counterpart of onSearchTable. A blank search or an empty model clears the
     * selection. Otherwise it selects either all hits or the next hit after the current selection.
     */
    private static void onSearch(final JList list, final DefaultListModel model, final JTextField searchField,
            final boolean markAllHits) {
        if (list == null || model == null || searchField == null) {
            return;
        }
        String searchStr = searchField.getText().trim();
        if (model.isEmpty() || searchStr.equals("")) {
            list.clearSelection();
            return;
        }
        if (markAllHits) {
            int[] searchHits = getAllSearchHits(list, searchStr);
            list.clearSelection();
            if (searchHits.length > 0) {
                list.setSelectedIndices(searchHits);
                list.scrollRectToVisible(list.getCellBounds(searchHits[0], searchHits[0]));
            }
            return;
        }
        // The search starts just after the selected index (0 when nothing is selected) and wraps
        // to 0 past the end, so repeated searches step through the hits in a cycle.
        int start = Math.max(0, list.getSelectedIndex() + 1);
        if (start >= model.getSize()) {
            start = 0;
        }
        int f = searchInList(list, searchStr, start);
        if (f >= 0) {
            list.scrollRectToVisible(list.getCellBounds(f, f));
            list.setSelectedIndex(f);
        }
    }

    /**
     * Searches column 0 of the table for the text in searchField. A blank search or an empty model
     * clears the selection and returns, which also keeps searchInTable from getting an
     * out-of-range start index.
     */
    private static void onSearchTable(final JTable list, final DefaultTableModel model, final JTextField searchField,
            final boolean markAllHits) {
        if (list == null || model == null || searchField == null) {
            return;
        }
        String searchStr = searchField.getText().trim();
        if (model.getRowCount() == 0 || searchStr.equals("")) {
            list.clearSelection();
            return;
        }
        // In all-hits mode every matching row is added to the selection, and the view scrolls to
        // one rectangle that covers them.
        if (markAllHits) {
            int[] searchHits = getAllSearchHits(list, searchStr);
            list.clearSelection();
            if (searchHits.length > 0) {
                for (int i = 0; i < searchHits.length; i++) {
                    list.getSelectionModel().addSelectionInterval(searchHits[i], searchHits[i]);
                }
                // The rectangle is the union of the cells in columns 0 and 1 of every hit, so
                // scrollRectToVisible brings the whole span of hits into view as far as the
                // viewport allows.
                Rectangle bounds = list.getCellRect(searchHits[0], 0, true);
                Rectangle tmpbounds = list.getCellRect(searchHits[0], 1, true);
                bounds.add(tmpbounds);
                for (int i = 1; i < searchHits.length; i++) {
                    tmpbounds = list.getCellRect(searchHits[i], 0, true);
                    bounds.add(tmpbounds);
                    tmpbounds = list.getCellRect(searchHits[i], 1, true);
                    bounds.add(tmpbounds);
                }
                list.scrollRectToVisible(bounds);
            }
            return;
        }
        // The next search starts one row after the selected row; -1 (no selection) gives 0. For
        // example, with 3 rows and row 2 selected, start becomes 3 and wraps to 0.
        int start = Math.max(0, list.getSelectedRow() + 1);
        if (start >= model.getRowCount()) {
            start = 0;
        }
        int f = searchInTable(list, searchStr, start);
        if (f >= 0) {
            Rectangle bounds = list.getCellRect(f, 0, true);
            Rectangle tmpbounds = list.getCellRect(f, 1, true);
            bounds.add(tmpbounds);
            list.scrollRectToVisible(bounds);
            // The row is selected after the scroll, and this single-row selection replaces any
            // earlier one.
            list.setRowSelectionInterval(f, f);
        }
    }

    /**
     * Case-insensitive substring search that starts at startIndex and wraps around the model once.
     * It returns the first index whose text contains str, or -1. String elements, column specs (by
     * name) and any other object (by toString) are compared as upper-case text.
     */
    private static int searchInList(final JList list, final String str, final int startIndex) {
        ListModel model = list.getModel();
        int max = model.getSize();
        String x;
        String prefix = str;
        if (prefix == null) {
            throw new IllegalArgumentException();
        }
        // startIndex must be a valid element index, so an empty model always throws here; callers
        // rule out the empty case first.
        if (startIndex < 0 || startIndex >= max) {
            throw new IllegalArgumentException();
        }
        prefix = prefix.toUpperCase();
        int index = startIndex;
        do {
            Object o = model.getElementAt(index);
            if (o != null) {
                if (o instanceof String) {
                    x = ((String) o).toUpperCase();
                } else if (o instanceof DataColumnSpec) {
                    x = ((DataColumnSpec) o).getName().toString().toUpperCase();
                } else {
                    x = o.toString();
                    if (x != null) {
                        x = x.toUpperCase();
                    }
                }
                if ((x != null) && (x.indexOf(prefix)) >= 0) {
                    return index;
                }
            }
            // This step wraps to the start. For example, with max 3 and index 2, (2+1+3)%3 gives
            // 0, and the loop stops when it gets back to startIndex.
            index = (index + 1 + max) % max;
        } while (index != startIndex);
        return -1;
    }

    /**
     * The table form of searchInList. It compares only column 0 (the host name), uses the same
     * upper-case substring test and wraps the same way.
     */
    private static int searchInTable(final JTable list, final String str, final int startIndex) {
        TableModel model = list.getModel();
        int max = model.getRowCount();
        String x;
        String prefix = str;
        if (prefix == null) {
            throw new IllegalArgumentException();
        }
        if (startIndex < 0 || startIndex >= max) {
            throw new IllegalArgumentException();
        }
        prefix = prefix.toUpperCase();
        int index = startIndex;
        do {
            // The value is read through the JTable in view coordinates; the model is used only for
            // the row count.
            Object o = list.getValueAt(index, 0);
            if (o != null) {
                if (o instanceof String) {
                    x = ((String) o).toUpperCase();
                } else if (o instanceof DataColumnSpec) {
                    x = ((DataColumnSpec) o).getName().toString().toUpperCase();
                } else {
                    x = o.toString();
                    if (x != null) {
                        x = x.toUpperCase();
                    }
                }
                if ((x != null) && (x.indexOf(prefix)) >= 0) {
                    return index;
                }
            }
            index = (index + 1 + max) % max;
        } while (index != startIndex);
        return -1;
    }

    /**
     * Collects every matching index in ascending order by calling searchInList again from one past
     * each hit.
     */
    private static int[] getAllSearchHits(final JList list, final String str) {
        ListModel model = list.getModel();
        int max = model.getSize();
        ArrayList<Integer> hits = new ArrayList<Integer>(max);
        int index = 0;
        do {
            int tempIndex = searchInList(list, str, index);
            // When no hit remains after index, the search wraps round and finds an earlier hit; a
            // result below index marks that wrap and ends the loop.
            if (tempIndex < index) {
                break;
            }
            if (tempIndex >= 0) {
                index = tempIndex;
                hits.add(new Integer(index));
            } else {
                break;
            }
        } while (++index < max);
        if (hits.size() > 0) {
            int[] resultArray = new int[hits.size()];
            int length = hits.size();
            for (int i = 0; i < length; i++) {
                resultArray[i] = hits.get(i).intValue();
            }
            return resultArray;
        }
        return new int[0];
    }

    /**
     * Collects every matching row in ascending order. For example, with rows "ab", "cd", "ab2" and
     * "ab", the search from 0 finds 0 and the search from 1 finds 2. The index then reaches 3,
     * which equals the row count, so the loop ends with {0, 2}.
     */
    private static int[] getAllSearchHits(final JTable list, final String str) {
        TableModel model = list.getModel();
        int max = model.getRowCount();
        ArrayList<Integer> hits = new ArrayList<Integer>(max);
        int index = 0;
        do {
            int tempIndex = searchInTable(list, str, index);
            // A result below index means searchInTable wrapped past the last row, so every hit has
            // been collected.
            if (tempIndex < index) {
                break;
            }
            if (tempIndex >= 0) {
                index = tempIndex;
                hits.add(new Integer(index));
            } else {
                break;
            }
        } while (++index < max);
        if (hits.size() > 0) {
            int[] resultArray = new int[hits.size()];
            int length = hits.size();
            for (int i = 0; i < length; i++) {
                resultArray[i] = hits.get(i).intValue();
            }
            return resultArray;
        }
        return new int[0];
    }

    /**
     * Set the text used to label all included columns.
     *
     * @param title The new label.
     */
    public final void setIncludeTitle(final String title) {
        m_includeBorder.setTitle(title);
    }

    /**
     * Set the text used to label all excluded columns.
     *
     * @param title The new label.
     */
    public final void setExcludeTitle(final String title) {
        m_excludeBorder.setTitle(title);
    }

    /**
     * Changes the text inside the delete-all-columns button.
     *
     * @param text The text.
     */
    public void setRemoveAllButtonText(final String text) {
        m_remAllButton.setText(text);
    }

    /**
     * Changes the text inside the add-all-columns button.
     *
     * @param text The text.
     */
    public void setAddAllButtonText(final String text) {
        m_addAllButton.setText(text);
    }

    /**
     * Changes the text inside the remove button.
     *
     * @param text The text.
     */
    public void setRemoveButtonText(final String text) {
        m_remButton.setText(text);
    }

    /**
     * Changes the text inside the add button.
     *
     * @param text The text.
     */
    public void setAddButtonText(final String text) {
        m_addButton.setText(text);
    }

    /**
     * Clears the included and excluded hosts - don't call fireChangeEvent.
     */
    public void justUpdateRemove() {
        // Leaves both tables, m_order and m_hideColumns empty. Neither kind of listener is
        // notified.
        m_order.clear();
        while (m_inclMdl.getRowCount() > 0) {
            m_inclMdl.removeRow(0);
        }
        for (int i = m_exclMdl.getRowCount() - 1; i >= 0; i--) {
            m_exclMdl.removeRow(i);
        }
        m_hideColumns.clear();
    }

    /**
     * Rebuilds both tables from the "default.host" preference, after mapping it through
     * JobHost.getInternalHostname. Every known host except the default one goes into the exclude
     * table. The default host goes into the include table with a job count of 0, but only if
     * JobHostManager.getJobHost finds it. No listeners fire here.
     */
    public void updateToDefaultHost() {
        for (int i = m_inclMdl.getRowCount() - 1; i >= 0; i--) {
            m_inclMdl.removeRow(i);
        }
        for (int i = m_exclMdl.getRowCount() - 1; i >= 0; i--) {
            m_exclMdl.removeRow(i);
        }
        String defaultHost = DraralinUIPlugin.getPreference("default.host");
        defaultHost = JobHost.getInternalHostname(defaultHost);

        // Hosts are compared by name with the mapped default name, so exactly those equal to it
        // are kept out of the exclude table.
        for (JobHost jHost : JobHostManager.getHosts()) {
            String hostname = jHost.getName();
            if (!defaultHost.equals(hostname)) {
                m_exclMdl.addRow(new Object[]{hostname, JobHostManager.getNumProcs(hostname)});
            }
        }
        Optional<JobHost> jHost = JobHostManager.getJobHost(defaultHost);
        jHost.ifPresent(host -> {
            String hostname = host.getName();
            m_inclMdl.addRow(new Object[]{hostname, 0, JobHostManager.getNumProcs(hostname)});
        });
        this.repaint();
    }

    /**
     * Joins the include rows as name:jobCount pairs separated by commas. For example, rows (alpha,
     * 2) and (beta, 0) give "alpha:2,beta:0". An empty include table throws
     * InvalidSettingsException.
     */
    public String getHostString() throws InvalidSettingsException {
        // An edit in progress is stopped first so the job count being typed is part of the string.
        if (m_inclList.isEditing()) {
            m_inclList.getCellEditor().stopCellEditing();
        }
        String hostString = "";
        if (m_inclList.getRowCount() == 0) {
            throw new InvalidSettingsException("No host name set, please set at least one host");
        }
        for (int i = 0; i < m_inclList.getRowCount(); i++) {
            // Column 1 is written with toString, so the job count comes out as whatever value the
            // table holds.
            hostString += m_inclList.getValueAt(i, 0).toString() + ":" + m_inclList.getValueAt(i, 1).toString();
            if (i + 1 < m_inclList.getRowCount()) {
                hostString += ",";
            }
        }
        return hostString;
    }

    /**
     * Adds up, for each name:count token, the smaller of the job count and the host's processor
     * count, counting at least 1 per host. For example, "a:4,b:0" with 2 and 8 processors gives
     * min(4,2)=2 plus 1 for b, which is 3. Every token must contain a colon, otherwise
     * substring(0, -1) throws.
     */
    public static int getNumberOfProcessorsFromHostString(String hostString) {
        hostString = JobHostManager.prepareHostString(hostString);
        int numProcs = 0;
        StringTokenizer st = new StringTokenizer(hostString, ",");
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            int colPlace = tok.indexOf(":");
            String name = tok.substring(0, colPlace);
            Integer nJ = Integer.valueOf(tok.substring(colPlace + 1));
            Integer numProc = JobHostManager.getNumProcs(name);
            // A minimum of 0 or less still adds one, so a host listed with 0 jobs counts as one
            // processor.
            int minOfJP = Math.min(nJ.intValue(), numProc.intValue());
            if (minOfJP > 0) {
                numProcs += minOfJP;
            } else {
                numProcs += 1;
            }
        }
        return numProcs;
    }

    /**
     * Adds up the numbers after the colon in each token. For example, "a:2,b:3" gives 5. If a
     * token has no colon, indexOf returns -1 and the whole token is parsed as the number.
     */
    public static int getNumberOfJobsFromHostString(String hostString) {
        hostString = JobHostManager.prepareHostString(hostString);
        int numJobs = 0;
        StringTokenizer st = new StringTokenizer(hostString, ",");
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            int colPlace = tok.indexOf(":");
            Integer nJ = Integer.valueOf(tok.substring(colPlace + 1));
            numJobs += nJ.intValue();
        }
        return numJobs;
    }

    /**
     * Throws InvalidSettingsException when the include table is empty, as getHostString does.
     */
    public int getNumberOfJobs() throws InvalidSettingsException {
        return getNumberOfJobsFromHostString(JobHostManager.prepareHostString(getHostString()));
    }

    /**
     * The non-throwing form of getNumberOfJobs: any exception, including the one for an empty
     * include table, gives 0. The starting value of -1 is always overwritten.
     */
    public int getNumberOfJobsNE() {
        int nJobs = -1;

        try {
            nJobs = getNumberOfJobsFromHostString(JobHostManager.prepareHostString(getHostString()));
        } catch (Exception ex) {
            nJobs = 0;
        }
        return nJobs;
    }

    /**
     * Rebuilds both tables from a host string. For example, "alpha:3,beta,gamma:x" maps alpha to 3
     * and beta and gamma to 0. Known hosts that are not named in the string go to the exclude
     * table. Named hosts go to the include table in string order with their counts, and names
     * JobHostManager does not know are logged and skipped. No listeners are notified.
     */
    public void setFromHostString(final String hostString, final NodeLogger logger) {
        for (int i = m_inclMdl.getRowCount() - 1; i >= 0; i--) {
            m_inclMdl.removeRow(i);
        }
        for (int i = m_exclMdl.getRowCount() - 1; i >= 0; i--) {
            m_exclMdl.removeRow(i);
        }

        StringTokenizer st = new StringTokenizer(hostString, ",");
        HashMap<String, Integer> nameToNumJobs = new HashMap<String, Integer>();
        Vector<String> allNames = new Vector<String>();
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            int colPlace = tok.indexOf(":");
            String name = null;
            Integer numJobs = null;

            // A token without a colon, or with a count that does not parse, gets a job count of 0
            // instead of failing.
            if (colPlace >= 0) {
                name = tok.substring(0, colPlace);
                try {
                    numJobs = Integer.valueOf(tok.substring(colPlace + 1));
                } catch (Exception ex) {
                    numJobs = 0;
                }
            } else {
                name = tok;
                numJobs = 0;
            }
            // Blank names, such as the empty part before ":2", are dropped.
            if (name != null && name.trim().length() > 0) {
                allNames.add(name);
                nameToNumJobs.put(name, numJobs);
            }
        }

        try {

            // Known hosts whose name is a key of the parsed map are left out of the exclude table.
            for (JobHost jHost : JobHostManager.getHosts()) {
                String hostname = jHost.getName();
                if (nameToNumJobs.get(hostname) != null) {
                    continue;
                }
                m_exclMdl.addRow(new Object[]{hostname, JobHostManager.getNumProcs(hostname)});
            }

            // allNames keeps the order of the string, so the include rows follow it.
            Enumeration en = allNames.elements();
            while (en.hasMoreElements()) {
                String name = (String) en.nextElement();
                Optional<JobHost> jHost = JobHostManager.getJobHost(name);
                if (!jHost.isPresent()) {
                    if (logger != null) {
                        logger.warn(String.format(
                                "Host '%s' does not exist, but is specified in Job control for this node", name));
                    }
                    continue;
                }
                Integer numJobs = nameToNumJobs.get(name);
                String hostname = jHost.get().getName();

                m_inclMdl.addRow(new Object[]{hostname, numJobs, JobHostManager.getNumProcs(hostname)});

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.repaint();
    }

    /**
     * Stops an edit in progress on the include table with the editing column's own editor, or with
     * the table's default editor for that column's class. It returns false only when an exception
     * is thrown; the result of the editor's own stopCellEditing is not passed on.
     */
    public boolean stopCellEditing() {
        try {
            int column = m_inclList.getEditingColumn();
            if (column > -1) {
                TableCellEditor cellEditor = m_inclList.getColumnModel().getColumn(column).getCellEditor();

                if (cellEditor == null) {
                    cellEditor = m_inclList.getDefaultEditor(m_inclList.getColumnClass(column));
                }
                if (cellEditor != null) {
                    cellEditor.stopCellEditing();
                }

            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Package-private listener list for changes to the job counts; a Vector, enumerated in the
     * order listeners were added.
     */
    Vector<ActionListener> numberOfJobsChangedListeners = new Vector<ActionListener>();

    public void addNumberOfJobsChanged(final ActionListener al) {
        numberOfJobsChangedListeners.add(al);
    }

    public void removeNumberOfJobsChanged(final ActionListener al) {
        numberOfJobsChangedListeners.remove(al);
    }

    /**
     * Each listener is called with a null ActionEvent, so listeners must not read the event.
     */
    public void fireNumberOfJobsChangedListeners() {
        Enumeration en = numberOfJobsChangedListeners.elements();
        while (en.hasMoreElements()) {
            ActionListener al = (ActionListener) en.nextElement();
            al.actionPerformed(null);
        }

    }

}
