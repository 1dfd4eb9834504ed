package com.draralin.knime.util;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/**
 * Edits a pose filter criterion type by choosing it from the known types.
 */
public class PoseCriteriaTypeCellEditor extends DefaultCellEditor {

    private static final long serialVersionUID = 1L;

    /** The criterion types the pose filter passes on as "-type id". */
    static final String[] CRITERIA_TYPES = {"hbond", "contact", "ring", "aromatic"};

    public PoseCriteriaTypeCellEditor() {
        super(new JComboBox<>(CRITERIA_TYPES));
    }
}
