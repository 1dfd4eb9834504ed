package com.draralin.knime.util;

import com.draralin.knime.util.filter.NameFilterTableModel;
import com.draralin.knime.util.filter.column.DataColumnSpecFilterPanel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.node.NodeLogger;

/**
 * Decorates the datatable column filter GUI with a Draralin-specific
 * display name that replaces the internal name (e.g., '<Maestro> title' instead of 's_m_title').
 */
public class SPropertyFilterPanel extends DataColumnSpecFilterPanel {

  // filter UI
  private JLabel m_familyLabel;

  private JList<String> m_familyList;

  private DefaultListModel<String> m_familyListModel;

  protected static NodeLogger LOGGER = NodeLogger.getLogger(SPropertyFilterPanel.class);

  public static final String INTERNAL_NAME_PROP = "INTERNAL_NAME";

  /**
   * Maps the family code, the text between the first and second underscore of a property name, to
   * a product name. Codes missing here are shown as the bare code.
   */
  public static final Map<String, String> FAMILY_CODE_TO_NAME = new HashMap<>();

  static {
    FAMILY_CODE_TO_NAME.put("chorus", "Chorus");
    FAMILY_CODE_TO_NAME.put("clus", "XCluster");
    FAMILY_CODE_TO_NAME.put("combgen", "CombiGlide");
    FAMILY_CODE_TO_NAME.put("epik", "Epik");
    FAMILY_CODE_TO_NAME.put("glide", "Glide");
    FAMILY_CODE_TO_NAME.put("i", "Impact");
    FAMILY_CODE_TO_NAME.put("j", "Jaguar");
    FAMILY_CODE_TO_NAME.put("lp", "LigPrep");
    FAMILY_CODE_TO_NAME.put("mmod", "MacroModel");
    FAMILY_CODE_TO_NAME.put("m", "Maestro");
    FAMILY_CODE_TO_NAME.put("pdb", "PDB");
    FAMILY_CODE_TO_NAME.put("phase", "Phase");
    FAMILY_CODE_TO_NAME.put("psp", "Prime");
    FAMILY_CODE_TO_NAME.put("px", "PrimeX");
    FAMILY_CODE_TO_NAME.put("qp", "QikProp");
    FAMILY_CODE_TO_NAME.put("qs", "QSite");
    FAMILY_CODE_TO_NAME.put("strike", "Strike");
    FAMILY_CODE_TO_NAME.put("sd", "SD");
    FAMILY_CODE_TO_NAME.put("user", "User");
  }

  /**
   * Create new filter panel.
   */
  public SPropertyFilterPanel() {
    // A manual click in either table clears the family selection, so the family list no longer
    // claims to describe the rows picked by hand. m_familyList must exist, via addFamilyList,
    // before a click arrives.
    getIncludeTable().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        m_familyList.clearSelection();
      }
    });
    getExcludeTable().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        m_familyList.clearSelection();
      }
    });
    // Reapplies the selected families to both tables after any panel change, for example after
    // columns move between include and exclude.
    this.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(final ChangeEvent e) {
        updateFamilySelection();
      }
    });
  }

  /**
   * {@inheritDoc}
   * 
   * Extension to handle family selection component.
   */
  @Override
  public void setEnabled(final boolean enabled) {
    super.setEnabled(enabled);
    m_familyLabel.setEnabled(enabled);
    m_familyList.setEnabled(enabled);
  }

  /**
   * {@inheritDoc}
   * 
   * Adds the familiy selection list, which is specific to Draralin Properties.
   */
  @Override
  protected void addFamilyList(final JPanel buttonPan) {
    m_familyLabel = new JLabel("Families:");
    m_familyLabel.setAlignmentX(0.5f);
    buttonPan.add(m_familyLabel);
    m_familyListModel = new DefaultListModel<String>();
    m_familyList = new JList<String>(m_familyListModel);
    final JScrollPane m_familyScrollPane = new JScrollPane(m_familyList);
    m_familyScrollPane.setAlignmentX(0.5f);
    m_familyScrollPane.setMaximumSize(new Dimension(100, 100));
    m_familyScrollPane.setMinimumSize(new Dimension(100, 100));
    buttonPan.add(m_familyScrollPane);
    buttonPan.add(Box.createVerticalStrut(10)); // SPACE

    m_familyList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        updateFamilySelection();
      }
    });
  }

  // produces text like 'Maestro ('m')'
  private String familyName(String code, String name) {
    // A blank name yields the code alone, which familyCodeFromFamily then returns unchanged.
    return name.isBlank() ? code : String.format("%s ('%s')", name, code);
  }

  // extracts 'm' from 'Maestro ('m')'
  private String familyCodeFromFamily(String familyDisplayName) {
    // The first group is greedy and the second is lazy, anchored at the end, so "Maestro ('m')"
    // gives "m". A string without this suffix, such as a bare unknown code, is returned as is.
    Pattern pat = Pattern.compile("(^.+) \\('(.+?)'\\)$");
    Matcher matcher = pat.matcher(familyDisplayName);
    return matcher.find() ? matcher.group(2) : familyDisplayName;
  }

  // extracts 'm' from 's_m_title'
  private String familyCodeFromProperty(String propertyName) {
    // find() matches anywhere, so "x_s_m_title" also gives "m". The code is the shortest run up to
    // the next underscore: "r_j_energy_total" gives "j". "s_title" has no second underscore and
    // gives "".
    Pattern pat = Pattern.compile("[irsb]_(.+?)_(.+)");
    Matcher matcher = pat.matcher(propertyName);
    return matcher.find() ? matcher.group(1) : "";
  }

  // Convenience method for converting list of selected names to list of codes
  private List<String> selectedFamilyCodes() {
    List<String> codes = new ArrayList<String>();
    List<String> selectedFamilies = m_familyList.getSelectedValuesList();
    selectedFamilies.forEach(familyName -> codes.add(familyCodeFromFamily(familyName.toString())));
    return codes;
  }

  /**
   * Adds the family of one property to the list at most once. Names without a family code are
   * logged at debug level and skipped.
   */
  public void addFamily(String propertyName) {
    String familyCode = familyCodeFromProperty(propertyName);
    if (familyCode.isBlank()) {
      LOGGER.debugWithFormat("Property name format incorrect: '%s'", propertyName);
      return;
    }
    String familyName =
        FAMILY_CODE_TO_NAME.containsKey(familyCode) ?
            familyName(familyCode, FAMILY_CODE_TO_NAME.get(familyCode)) :
            familyCode;
    if (!m_familyListModel.contains(familyName)) {
      m_familyListModel.addElement(familyName);
    }
  }

  public void removeAllFamilies() {
    m_familyListModel.removeAllElements();
  }

  /**
   * Only appends, so existing entries stay. Call removeAllFamilies first to rebuild the list from
   * scratch.
   */
  public void updateFamilies(List<String> propertyNames) {
    propertyNames.forEach(propertyName -> addFamily(propertyName));
  }

  /**
   * Select the table rows belonging to the selected families.
   */
  protected void updateFamilySelection() {
    selectFamiliesInTable(getIncludeTable(), getIncludeTableModel());
    selectFamiliesInTable(getExcludeTable(), getExcludeTableModel());
  }

  private void selectFamiliesInTable(JTable table, NameFilterTableModel tableMdl) {
    // The selection is cleared first, so rows of a family that was deselected drop out. With no
    // family selected, no rows end up selected.
    table.clearSelection();
    List<String> selectedFamilyCodes = selectedFamilyCodes();
    for (int i = 0; i < tableMdl.getSize(); i++) {
      // Matching uses the internal name, because a decorated name like "<Maestro> title" does not
      // fit the property pattern.
      String actualName = getNameForT((DataColumnSpec) tableMdl.getElementAt(i));
      if (selectedFamilyCodes.contains(familyCodeFromProperty(actualName))) {
        // Selections accumulate across matches. Each matched row is scrolled into view, so the
        // last match ends up visible.
        table.addRowSelectionInterval(i, i);
        table.scrollRectToVisible(new Rectangle(table.getCellRect(i, 0, true)));
      }
    }
  }

  /**
   * Convert row display name to a decorated version for the GUI.
   * 
   * @param name internal, row name from the table
   * @return user visible name with family decorations
   */
  protected String getDisplayName(String name) {
    // Uses the same pattern as familyCodeFromProperty. "s_m_title" becomes "<Maestro> title" and
    // "s_foo_x" becomes "<foo> x".
    Pattern pat = Pattern.compile("[irsb]_(.+?)_(.+)");
    Matcher m = pat.matcher(name);
    if (!m.find()) {
      return name; // not a property name
    }
    String familyCode = m.group(1);
    String propName = m.group(2);
    String familyName = FAMILY_CODE_TO_NAME.getOrDefault(familyCode, familyCode);
    return String.format("<%s> %s", familyName, propName);
  }

  /**
   * Create a copy of the spec named with the display name, keeping the internal name as a property.
   * 
   * @param cspec the original column spec
   * @return displayspec - a spec with the displayname set
   */
  @Override
  protected DataColumnSpec getDisplaySpec(DataColumnSpec cspec) {
    String origName = cspec.getName();
    String displayName = getDisplayName(origName);
    // An undecorated spec is returned as is, without the INTERNAL_NAME property. getNameForT then
    // falls back to the spec name.
    if (origName.equals(displayName)) {
      // internal == display name
      return cspec;
    }
    Map<String, String> map = new HashMap<String, String>(1);
    map.put(INTERNAL_NAME_PROP, origName);
    DataColumnSpecCreator creator = new DataColumnSpecCreator(cspec);
    creator.setName(displayName);
    DataColumnProperties props;
    DataColumnProperties origProps = cspec.getProperties();
    if (origProps != null) {
      // Keeps the existing column properties and adds or overwrites only INTERNAL_NAME.
      props = origProps.cloneAndOverwrite(map);
    } else {
      props = new DataColumnProperties(map);
    }
    creator.setProperties(props);
    return creator.createSpec();
  }

  /**
   * Return the internal property name used as the canonical name, and the the name passed to underlying filter widget.
   */
  @Override
  protected String getNameForT(DataColumnSpec dcs) {
    // Returns the undecorated name recorded by getDisplaySpec, so selection and matching work on
    // internal names.
    String internalName = dcs.getProperties().getProperty(INTERNAL_NAME_PROP);
    return internalName != null ? internalName : dcs.getName();
  }

  /**
   * Return the name passed to underlying filter widget.
   */
  @Override
  protected String getDisplayNameForT(DataColumnSpec dcs) {
    // The spec name is already the decorated name set by getDisplaySpec.
    return dcs.getName();
  }
}
