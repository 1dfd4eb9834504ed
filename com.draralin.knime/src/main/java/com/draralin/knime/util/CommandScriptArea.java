/*
 * Builds a labelled, scrollable text panel for editing a command script, with undo on Ctrl+Z, redo
 * on Ctrl+Y, and a height that follows the number of lines typed. The constructor connects one
 * UndoManager to the area's document and binds both key actions to it, and getText and setText
 * read and write that same area.
 */
package com.draralin.knime.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class CommandScriptArea extends JPanel{

	private static final long serialVersionUID = 5197753011288933178L;

	private JTextArea m_cmdScript;


	public CommandScriptArea(String labelText,String defaultText, int rows,int columns) {
		setMaximumSize(new Dimension(32767, 32767));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		this.setLayout(new BorderLayout());
		JLabel label = new JLabel(labelText);
		add(BorderLayout.NORTH, label);

		m_cmdScript = new JTextArea(defaultText,rows,columns);
        UndoManager cmdScriptUndo = new UndoManager();
        Document cmdScriptDoc = m_cmdScript.getDocument();

        cmdScriptDoc.addUndoableEditListener(new UndoableEditListener() {
            @Override
            public void undoableEditHappened(final UndoableEditEvent evt) {
                // Records each document edit so the Undo and Redo actions can step through them.
                cmdScriptUndo.addEdit(evt.getEdit());
            }
        });

        // Add undo action
        m_cmdScript.getActionMap().put("Undo", new AbstractAction("Undo") {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                try {
                    // The canUndo check avoids the exception in the normal case, and any
                    // CannotUndoException that still occurs is ignored, so the key press does
                    // nothing.
                    if (cmdScriptUndo.canUndo()) {
                    	cmdScriptUndo.undo();
                    }
                } catch (final CannotUndoException e) {
                }
            }
        });
        m_cmdScript.getInputMap().put(KeyStroke.getKeyStroke("control Z"),"Undo");

        // Add redo action
        m_cmdScript.getActionMap().put("Redo", new AbstractAction("Redo") {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                try {
                    if (cmdScriptUndo.canRedo()) {
                    	cmdScriptUndo.redo();
                    }
                } catch (final CannotRedoException e) {
                }
            }
        });
        m_cmdScript.getInputMap().put(KeyStroke.getKeyStroke("control Y"),"Redo");

		// Put the text area into a scroll pane
		JScrollPane cmdLineScrollPane = new JScrollPane(m_cmdScript);

		// A 1x1 grid makes the scroll pane fill the whole centre region.
		JPanel textfieldPanel = new JPanel(new GridLayout(1, 1));
		textfieldPanel.add(cmdLineScrollPane);
		add(BorderLayout.CENTER, textfieldPanel);

		// These values replace the rows and columns passed to the constructor.
		m_cmdScript.setColumns(40);
		m_cmdScript.setRows(10);
		//Count the lines and resize the text area to between 3 and 10 rows
		m_cmdScript.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e){
				String text = m_cmdScript.getText();  
				// Starting at -1 makes the first search begin at index 0.
				int pl = -1;
				int cnt = 0;
				do{
					pl = text.indexOf(GlobalConstants.LINE_SEPARATOR, pl + 1);
					// The count ends one above the number of separators found, so text with four
					// separators gives cnt 5.
					cnt++;
				} while (pl >= 0);

				// Clamps the height to 3–10 rows: cnt 1 gives 3, cnt 5 gives 5, cnt 12 gives 10.
				int numRows = 3;
				if(cnt > 10) numRows = 10;
				else if(cnt > numRows) numRows = cnt;
                m_cmdScript.setRows(numRows);
			}
		});
	}
	
	public String getText() {
		return m_cmdScript.getText();
	}

	public void setText(String text) {
		m_cmdScript.setText(text);
	}
	
}
