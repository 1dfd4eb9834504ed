/*
 * Builds a panel with a caption label on top and a scrollable text area in the center; setText and
 * getText read and write that single area.
 */
package com.draralin.knime.components;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A label above a scrollable text area of the given visible size.
 */
public class SScrollTextArea extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextArea m_textArea;

    public SScrollTextArea(final String label, final String text, final int rows, final int columns) {
        super(new BorderLayout());
        // Rows and columns set the area's preferred size, which the scroll pane shows before
        // scrolling.
        m_textArea = new JTextArea(text, rows, columns);
        add(new JLabel(label), BorderLayout.NORTH);
        add(new JScrollPane(m_textArea), BorderLayout.CENTER);
    }

    public void setText(final String text) {
        m_textArea.setText(text);
    }

    public String getText() {
        return m_textArea.getText();
    }
}
