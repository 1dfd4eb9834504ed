package com.draralin.knime.readers;

import com.draralin.knime.util.MAEFileUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class FileTable extends JTable
{

  // The default model
  protected DefaultTableModel model = null;
  
  FilenameCellRenderer filenameRenderer = new FilenameCellRenderer();
  
  protected static final String COLUMN_NAME = "File Name";
  
  public static final int FILENAME_COL = 0;

  public class FilenameCellRenderer extends DefaultTableCellRenderer
  {
    /**
     * Constructor
     */
    public FilenameCellRenderer()
    {
      super();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column)
    {
      // Both colours are set on every call because one renderer instance is shared by all rows of
      // the column.
      if (isSelected) {
        super.setBackground(table.getSelectionBackground());
      } else {
        super.setBackground(table.getBackground());
      }

      // locations that cannot be reached are shown in red
      if(MAEFileUtils.isURLExist(value.toString()))
      {
        super.setForeground(Color.BLACK);
      }
      else
      {
        super.setForeground(Color.RED);
      }
  
      setFont(table.getFont());
      setValue(value);
      return this;
    }
  }
  
  /**
   * Constructor
   */
  public FileTable()
  {
    super();
    
    // A plain JTable creates a DefaultTableModel, so the cast holds. The single column added here
    // is FILENAME_COL.
    model = (DefaultTableModel) getModel();
    
    model.addColumn(COLUMN_NAME);
    
  }

  @Override
  protected JTableHeader createDefaultTableHeader()
  {

    return new JTableHeader(columnModel);
  }

  /**
   * Get the tooltip text for a cell.
   *
   * @param e the event
   * @return the cell's tooltip
   */
  @Override
  public String getToolTipText(MouseEvent e)
  {
    // The tooltip shows the full cell text, which helps with paths wider than the column.
    int col = columnAtPoint(e.getPoint());
    int row = rowAtPoint(e.getPoint());
    Object obj = getModel().getValueAt(row, col);
    if (obj == null)
    {
      return "";
    }
    return obj.toString();
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column)
  {
    
	 if (column == FILENAME_COL)
   {
     return filenameRenderer;
   }
    
    // return a standard rendering for all other cells
    return super.getCellRenderer(row, column);
        }


  /**
   * If the editing state of the table has changed due to the key event, clear
   * the contents of the editor's text field.
   *
   * @param ks a KeyStroke which has not yet been sent to the model
   * @param e the event
   * @param condition one of: WHEN_FOCUSED, WHEN_IN_FOCUSED_WINDOW, or
   * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
   * @param pressed whether the key was pressed or released
   * @return true if the event has been consumed, false otherwise
   */
  @Override
  protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
  {
    boolean beforeIsEditing = isEditing();
    Component beforeEditingComponent = null;
    if (beforeIsEditing)
    {
      beforeEditingComponent = getEditorComponent();
    }
    
    // The editing state is compared before and after the superclass handles the key to detect that
    // this keystroke started an edit.
    boolean ret = super.processKeyBinding(ks, e, condition, pressed);
    
    // When a keystroke starts editing, the text field is emptied, so typing replaces the old path
    // instead of appending to it.
    if ((isEditing() && !beforeIsEditing) || (beforeEditingComponent != getEditorComponent()))
    {
      TableCellEditor tce = getCellEditor();
      if (tce == null)
      {
        return ret;
      }
      if (!(tce instanceof DefaultCellEditor))
      {
        return ret;
      }
      Component comp = ((DefaultCellEditor) tce).getComponent();
      if (!(comp instanceof JTextField))
      {
        // In the case of combo-boxes for example
        return ret;
      }
      JTextField tf = (JTextField) comp;
      tf.setText("");
    }
    return ret;
  }

  @Override
  public boolean isCellEditable(int row, int column)
  {
    // File name cells are always editable, whatever the model reports.
    if (column == FILENAME_COL)
    {
      return true;
    }
    return super.isCellEditable(row, column);
  }


}
