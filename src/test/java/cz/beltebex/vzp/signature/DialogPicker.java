/*
 * Test entry point that starts the program in this same JVM through Launcher.main and drives its
 * dialog from a daemon thread. The thread polls every 100 ms until a showing JDialog exists. It
 * then runs work on the event dispatch thread, with args[0] as the action. Any failure prints the
 * stack trace and exits with status 1.
 */
package cz.beltebex.vzp.signature;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Runs the program through the Launcher and works its dialog from inside the process: "pick"
 * selects the first entry and presses "Podepsat", "close" closes the dialog.
 */
public class DialogPicker {

    public static void main(String[] args) {
        Thread user = new Thread(() -> {
            try {
                JDialog dialog = null;
                while (dialog == null) {
                    Thread.sleep(100);
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing()) {
                            dialog = (JDialog) window;
                        }
                    }
                }
                JDialog shown = dialog;
                // Swing components are touched only on the event dispatch thread, and
                // invokeAndWait passes any exception from work back here, wrapped in an
                // InvocationTargetException.
                SwingUtilities.invokeAndWait(() -> work(shown, args[0]));
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        });
        // A daemon thread never keeps the JVM alive once the program itself has finished.
        user.setDaemon(true);
        user.start();
        Launcher.main(args);
    }

    private static void work(JDialog dialog, String action) {
        if ("close".equals(action)) {
            // WINDOW_CLOSING acts like the user's close button, so the dialog's own close handling
            // runs.
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            return;
        }
        JComboBox<?> comboBox = null;
        JButton okButton = null;
        // Only the direct children of the content pane's first component are searched, so the
        // combo box and button must sit in that one container.
        for (Component component : ((Container) dialog.getContentPane().getComponent(0)).getComponents()) {
            if (component instanceof JComboBox) {
                comboBox = (JComboBox<?>) component;
            } else if (component instanceof JButton && "Podepsat".equals(((JButton) component).getText())) {
                okButton = (JButton) component;
            }
        }
        if (okButton.isEnabled()) {
            // "Podepsat" must stay disabled until an entry is picked: the test gets no answer.
            System.exit(2);
        }
        comboBox.setSelectedIndex(0);
        okButton.doClick();
    }
}
