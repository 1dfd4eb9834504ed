// Part of the KNIME stand-in (stubs/knime): the runner's windows, as KNIME's workbench opens them: a node's
// dialog (Swing), its views and output table (Swing, with the SWT display KNIME runs beside Swing), and
// the plug-ins' preference pages in a JFace preference dialog.
package org.knime.runner;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.DataAwareNodeDialogPane;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.tableview.TableView;

/**
 * Opens the runner's Swing and JFace windows and blocks until they close. For a dialog, upstream
 * nodes are run or configured to give the pane its input specs, and its data if it is data-aware.
 * The settings file, or else the node's defaults, is loaded, and a latch waits until the frame is
 * disposed; OK or Apply writes the settings and makes the exit code 0. For a view, the workflow
 * runs up to the node, its views and its output port 0 table open, and the method polls every 300
 * ms until no window is visible. Preferences puts every registered page in one PreferenceDialog.
 */
final class Windows {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(Windows.class);

    private Windows() {
    }

    private static boolean noDisplay(final PrintStream out) {
        if (GraphicsEnvironment.isHeadless()) {
            out.println("No display: run under an X server (e.g. xvfb-run)");
            return true;
        }
        return false;
    }

    /**
     * Starts the SWT display on its own thread running the event loop, as the workbench's UI thread does
     * beside Swing, so that Display.getDefault().syncExec from Swing painting returns.
     */
    static void startSwtDisplay() {
        CountDownLatch up = new CountDownLatch(1);
        Thread t = new Thread(() -> {
            Display d;
            try {
                d = new Display();
            } catch (Throwable e) {
                LOGGER.warn("No SWT display: " + e);
                up.countDown();
                return;
            }
            up.countDown();
            while (!d.isDisposed()) {
                if (!d.readAndDispatch()) {
                    d.sleep();
                }
            }
        }, "SWT display");
        t.setDaemon(true);
        t.start();
        try {
            up.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Opens the node's dialog with its settings and upstream specs; OK saves the settings file. */
    static int dialog(final Workflow w, final String id, final PrintStream out) throws Exception {
        Workflow.Entry e = w.entry(id);
        if (e.m_settings == null) {
            out.println("Node " + id + " has no settings file ('-') to save the dialog's settings to");
            return 1;
        }
        if (noDisplay(out)) {
            return 1;
        }
        Node node = Workflow.createNode(e);
        if (!node.hasDialog()) {
            out.println("Node " + id + " (" + node.getName() + ") has no dialog");
            return 1;
        }
        startSwtDisplay();
        NodeDialogPane[] pane = new NodeDialogPane[1];
        String[] error = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                pane[0] = node.createDialog();
            } catch (RuntimeException | LinkageError ex) {
                LOGGER.debug("Dialog not created", ex);
                error[0] = Workflow.message(ex);
            }
        });
        if (error[0] != null) {
            out.println("The dialog of " + id + " cannot be created: " + error[0]);
            return 1;
        }
        // a data-aware dialog gets the upstream outputs, so the upstream nodes are executed; else configured,
        // and executed where configuring gives no spec
        boolean dataAware = pane[0] instanceof DataAwareNodeDialogPane;
        Map<String, Workflow.Result> done = dataAware ? w.runMap(id, true, true) : w.runForDialog(id);
        PortObjectSpec[] specs = new PortObjectSpec[node.getNrInPorts()];
        PortObject[] data = new PortObject[specs.length];
        String missing = Workflow.connect(e, node, done, specs, data);
        if (missing != null) {
            out.println("Note: " + missing);
        }
        NodeSettingsRO file = Workflow.readSettings(e);
        NodeSettingsRO settings = file != null ? file : node.getSettings();
        SwingUtilities.invokeAndWait(() -> {
            try {
                node.loadDialog(pane[0], settings, specs, dataAware ? data : null);
            } catch (NotConfigurableException | RuntimeException ex) {
                LOGGER.debug("Dialog settings not loaded", ex);
                error[0] = Workflow.message(ex);
            }
        });
        if (error[0] != null) {
            out.println("The dialog of " + id + " cannot be opened: " + error[0]);
            return 1;
        }
        AtomicInteger rc = new AtomicInteger(1);
        CountDownLatch closed = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame("Dialog - " + id + " (" + node.getName() + ")");
            f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton ok = new JButton("OK");
            JButton apply = new JButton("Apply");
            JButton cancel = new JButton("Cancel");
            ok.addActionListener(a -> {
                if (save(node, pane[0], e, f, out)) {
                    rc.set(0);
                    pane[0].onClose();
                    f.dispose();
                }
            });
            apply.addActionListener(a -> {
                if (save(node, pane[0], e, f, out)) {
                    rc.set(0);
                }
            });
            cancel.addActionListener(a -> {
                pane[0].onCancel();
                pane[0].onClose();
                f.dispose();
            });
            buttons.add(ok);
            buttons.add(apply);
            buttons.add(cancel);
            f.getContentPane().add(pane[0].getPanel(), BorderLayout.CENTER);
            f.getContentPane().add(buttons, BorderLayout.SOUTH);
            f.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosed(final java.awt.event.WindowEvent ev) {
                    closed.countDown();
                }
            });
            f.pack();
            f.setLocationByPlatform(true);
            f.setVisible(true);
        });
        closed.await();
        Host.savePreferences();
        return rc.get();
    }

    /** Takes the dialog's settings into the model and writes them; shows the error if they are invalid. */
    private static boolean save(final Node node, final NodeDialogPane pane, final Workflow.Entry e, final Frame f,
        final PrintStream out) {
        try {
            NodeSettings s = node.applyDialog(pane);
            Workflow.writeSettings(e, s);
            out.println("Saved the settings of " + e.m_id + " to " + e.m_settings);
            return true;
        } catch (InvalidSettingsException ex) {
            JOptionPane.showMessageDialog(f, ex.getMessage(), "Invalid settings", JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(f, ex.toString(), "Settings not saved", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /** Runs the workflow up to the node, prints the results, opens the node's views and its first output. */
    static int view(final Workflow w, final String id, final PrintStream out) throws Exception {
        if (noDisplay(out)) {
            return 1;
        }
        startSwtDisplay();
        Map<String, Workflow.Result> done = w.runMap(id, false, true);
        done.values().forEach(r -> Workflow.print(r, out));
        Workflow.Result r = done.get(id);
        if (r.node == null) {
            return 1;
        }
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.node.openViews();
            } catch (RuntimeException | LinkageError ex) {
                LOGGER.debug("Views not opened", ex);
                out.println("The views of " + id + " cannot be opened: " + Workflow.message(ex));
            }
            BufferedDataTable t = r.table(0);
            if (t != null) {
                JFrame f = new JFrame("Output table - " + id + " (" + r.node.getName() + ")");
                f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                f.getContentPane().add(new TableView(t), BorderLayout.CENTER);
                f.setSize(800, 400);
                f.setLocationByPlatform(true);
                f.setVisible(true);
            }
        });
        waitForWindows();
        // KNIME stays open while a program that a node started runs (View CSV's spreadsheet reads a file that
        // is deleted on exit)
        ProcessHandle.current().children().forEach(p -> p.onExit().join());
        Host.savePreferences();
        return r.error == null ? 0 : 1;
    }

    /** Waits until all Swing windows are closed. */
    private static void waitForWindows() throws InterruptedException, InvocationTargetException {
        boolean[] open = {true};
        while (open[0]) {
            Thread.sleep(300);
            SwingUtilities.invokeAndWait(() -> {
                open[0] = false;
                for (Window win : Window.getWindows()) {
                    open[0] |= win.isVisible();
                }
            });
        }
    }

    /** Opens the plug-ins' preference pages in a preference dialog; OK stores the values in their files. */
    static int preferences(final PrintStream out) throws Exception {
        if (Host.PREFERENCE_PAGES.isEmpty()) {
            out.println("No plug-in registers a preference page");
            return 1;
        }
        Display display;
        try {
            display = Display.getDefault();
        } catch (Throwable e) {
            out.println("No display: run under an X server (e.g. xvfb-run): " + e);
            return 1;
        }
        PreferenceManager mgr = new PreferenceManager();
        for (Map.Entry<String, String> p : Host.PREFERENCE_PAGES.entrySet()) {
            IPreferencePage page = (IPreferencePage)Class.forName(p.getKey()).getDeclaredConstructor().newInstance();
            // Pages get init(null) here, whereas the Eclipse workbench passes its IWorkbench, so a
            // page gets no workbench to read.
            if (page instanceof IWorkbenchPreferencePage) {
                ((IWorkbenchPreferencePage)page).init(null);
            }
            page.setTitle(p.getValue());
            mgr.addToRoot(new PreferenceNode(p.getKey(), page));
        }
        PreferenceDialog dlg = new PreferenceDialog(null, mgr);
        int rc = dlg.open();
        Host.savePreferences();
        display.dispose();
        out.println(rc == org.eclipse.jface.window.Window.OK ? "Preferences stored" : "Preferences not changed");
        return 0;
    }
}
