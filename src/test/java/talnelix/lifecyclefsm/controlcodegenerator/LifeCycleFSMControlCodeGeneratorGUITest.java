/*
 * Drives the generator GUI as a user would: its private text fields are filled through reflection,
 * the Generate button is clicked on the event thread, and the message of the resulting dialog is
 * compared. One run writes into a temporary directory and reports Done. A second run targets a
 * directory that does not exist and must report an error without writing the file.
 */
package talnelix.lifecyclefsm.controlcodegenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display: run under xvfb-run. */
class LifeCycleFSMControlCodeGeneratorGUITest {

    /**
     * Fields are looked up by their declared names, so renaming a component in the GUI breaks this
     * test.
     */
    private static Object field(LifeCycleFSMControlCodeGeneratorGUI gui, String name) throws Exception {
        Field field = LifeCycleFSMControlCodeGeneratorGUI.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(gui);
    }

    /** Fills the form, clicks Generate Control Code and returns the message of the dialog it shows. */
    private static String generate(LifeCycleFSMControlCodeGeneratorGUI gui, String outputDirectory) throws Exception {
        String scxml = LifeCycleFSMControlCodeGeneratorTest.resourcePath("/flow.scxml");
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField)field(gui, "jTextFieldSCXMLPath")).setText(scxml);
                ((JTextField)field(gui, "jTextFieldOutputPackage")).setText("gen");
                ((JTextField)field(gui, "jTextFieldClassName")).setText("FlowControl");
                ((JTextField)field(gui, "jTextFieldOutputDirectory")).setText(outputDirectory);
                JButton button = (JButton)field(gui, "jButtonGenerateCode");
                // the click shows a modal dialog, so it must not wait here
                SwingUtilities.invokeLater(button::doClick);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Polls up to 100 times, 100 ms apart, so the dialog has about ten seconds to appear.
        for (int tries = 0; tries < 100; tries++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // The cast assumes the dialog's content pane holds the option pane as its
                    // first component, as dialogs built by JOptionPane do.
                    JOptionPane pane = (JOptionPane)((JDialog)window).getContentPane().getComponent(0);
                    // Disposing the modal dialog lets the pending click return, so the next
                    // generate call can click again.
                    SwingUtilities.invokeAndWait(window::dispose);
                    return (String)pane.getMessage();
                }
            }
        }
        throw new AssertionError("no dialog shown");
    }

    @Test
    void generateButtonWritesTheClassFileOrReportsTheError(@TempDir Path out) throws Exception {
        LifeCycleFSMControlCodeGeneratorGUI gui = new LifeCycleFSMControlCodeGeneratorGUI();
        SwingUtilities.invokeAndWait(() -> gui.setVisible(true));
        try {
            assertEquals("Done", generate(gui, out.toString()));
            assertTrue(out.resolve("FlowControl.java").toFile().isFile());

            Path missing = out.resolve("missing");
            // The output directory out/missing does not exist, so the generator reports an error
            // and leaves no class file there.
            assertEquals("Error producing output file", generate(gui, missing.toString()));
            assertFalse(missing.resolve("FlowControl.java").toFile().exists());
        } finally {
            SwingUtilities.invokeAndWait(gui::dispose);
        }
    }
}
