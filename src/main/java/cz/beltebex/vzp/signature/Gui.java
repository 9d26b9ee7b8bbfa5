/*
 * Builds and shows a Swing dialog that lists usable certificates by label and loads the user's
 * pick into the shared Signer. The constructor returns once the dialog is visible. The OK listener
 * then runs on the event thread: it maps the chosen label back to its alias, fills the Signer from
 * the KeyStore and raises certSelected for the polling thread. Later, setProgressbarMax replaces
 * the waiting note with a progress bar, and setProgressbarValue moves the bar forward. Closing the
 * window ends the whole process.
 */
package cz.beltebex.vzp.signature;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SpringLayout;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Shows the certificate choice dialog and reports the choice back through chosenAlias, the Signer
 * fields, selectionError and the certSelected flag, which the main thread polls.
 */
public class Gui {

    /**
     * Loaded from main.properties in the constructor; only project.version is read here, for the
     * dialog title.
     */
    protected final Properties properties = new Properties();

    /**
     * Stays null until OK is pressed, and also after that if no label matched. It is written on
     * the event thread and read by the main thread after it sees certSelected.
     */
    private String chosenAlias = null;

    /**
     * Set only after the Signer has been given the chosen key material, or selectionError the
     * reason it could not be. A thread that reads true here therefore also sees those earlier
     * writes.
     */
    protected AtomicBoolean certSelected = new AtomicBoolean(false);

    /**
     * Set before certSelected so the main thread can rethrow it. It stays null when the lookup
     * succeeded or when no alias was chosen.
     */
    protected Exception selectionError = null;

    private JProgressBar progressBar;

    private JLabel waitingNote;

    public String getChosenAlias() {
        return chosenAlias;
    }

    /**
     * Takes the alias-to-label map from Signer.getCertificates. Its values become the combo box
     * items, so the labels must be distinct for the OK handler's reverse lookup to land on a
     * single alias.
     */
    public Gui(TreeMap<String, String> certificates, Signer signer, KeyStore keyStore) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException, IOException {
        properties.load(getClass().getClassLoader()
                .getResourceAsStream("main.properties"));

        // Set before any component is created, so everything built below uses the platform's
        // native look.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        JDialog dialog = new JDialog(new JFrame(), "VZP EP2 podepisování " + properties.getProperty("project.version"));
        // Closing the dialog exits the JVM outright, which also ends the polling main thread
        // before any reply is sent.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                System.exit(0);
            }
        });

        JPanel panel = new JPanel();
        SpringLayout layout = new SpringLayout();
        panel.setLayout(layout);

        ImageIcon logo = new ImageIcon(getClass().getResource("/favicon-48x48.png"),
                "VZP icon");
        JLabel logoLabel = new JLabel(logo);
        panel.add(logoLabel);

        JLabel note = new JLabel("Vyberte, prosím, certifikát k podpisu:");
        note.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        panel.add(note);

        layout.putConstraint(SpringLayout.WEST, logoLabel,
                10,
                SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, logoLabel,
                10,
                SpringLayout.NORTH, panel);
        layout.putConstraint(SpringLayout.WEST, note,
                80,
                SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, note,
                5,
                SpringLayout.NORTH, panel);

        JComboBox<Object> comboBox = new JComboBox<>(certificates.values()
                .toArray());

        // Nothing is preselected, and the combo listener is attached only further down. So OK
        // stays disabled until the user actually picks an item.
        comboBox.setSelectedIndex(-1);
        comboBox.setPreferredSize(new Dimension(400, 20));
        comboBox.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        panel.add(comboBox);

        waitingNote = new JLabel("čekání na příjem dokumentů k podpisu");
        waitingNote.setVisible(false);
        waitingNote.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        panel.add(waitingNote);

        progressBar = new JProgressBar();
        progressBar.setVisible(false);
        progressBar.setPreferredSize(new Dimension(280, 28));
        progressBar.setStringPainted(true);
        // This value is never shown, because the bar is still hidden and setProgressbarMax resets
        // it to 0.
        progressBar.setValue(50);
        panel.add(progressBar);

        JButton okButton = new JButton("Podepsat");
        okButton.setEnabled(false);
        okButton.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        panel.add(okButton);

        JButton closeButton = new JButton("Zavřít");
        closeButton.setVisible(false);
        closeButton.setFont(new Font("Segoe UI", Font.PLAIN, 15));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });

        // Every input is disabled first, so a choice can be submitted only once.
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                comboBox.setEnabled(false);
                okButton.setEnabled(false);
                closeButton.setEnabled(false);
                waitingNote.setVisible(true);

                // Compares by reference, which matches because the combo items are the very String
                // objects stored as map values. If nothing matches, chosenAlias stays null.
                Iterator<Map.Entry<String, String>> it = certificates.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> e = it.next();
                    if (comboBox.getSelectedItem() == e.getValue()) {
                        chosenAlias = e.getKey();
                        break;
                    }
                }

                System.err.println("You have selected key '" + chosenAlias + "'");
                // With no alias, the Signer is left untouched and only the flag is raised; the
                // main thread treats this as no choice.
                if (!(chosenAlias == null || "".equals(chosenAlias))) {
                    try {
                        signer.setChain(keyStore.getCertificateChain(chosenAlias));
                        signer.setPrivateKey((PrivateKey) keyStore.getKey(chosenAlias,
                                null));
                        signer.setCertificate(keyStore.getCertificate(chosenAlias));
                    } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        selectionError = e;
                    }
                }
                // set the shared flag so the polling main thread sees the change
                certSelected.set(true);
            }
        });

        comboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okButton.setEnabled(true);
            }
        });

        panel.add(closeButton);

        panel.setVisible(true);
        layout.putConstraint(SpringLayout.WEST, comboBox,
                80,
                SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, comboBox,
                5,
                SpringLayout.SOUTH, note);
        // A negative offset from the panel's SOUTH or EAST edge pulls a component inside the
        // panel. For example, -10 keeps the OK button 10 pixels from the bottom-right corner.
        layout.putConstraint(SpringLayout.SOUTH, waitingNote,
                -20,
                SpringLayout.SOUTH, panel);
        layout.putConstraint(SpringLayout.WEST, waitingNote,
                10,
                SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.WEST, progressBar,
                10,
                SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.SOUTH, progressBar,
                -10,
                SpringLayout.SOUTH, panel);
        layout.putConstraint(SpringLayout.SOUTH, okButton,
                -10,
                SpringLayout.SOUTH, panel);
        layout.putConstraint(SpringLayout.SOUTH, closeButton,
                -10,
                SpringLayout.SOUTH, panel);
        layout.putConstraint(SpringLayout.EAST, okButton,
                -10,
                SpringLayout.EAST, panel);

        dialog.add(panel);
        // A fixed 500 by 150 dialog; the null argument below centres it on the screen.
        dialog.setSize(500, 150);
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog.setResizable(false);
    }

    /**
     * length becomes the maximum and the value restarts at 0. With 4 items, each call to
     * setProgressbarValue(k) then shows k of 4, which is 25% per item.
     */
    public void setProgressbarMax(int length) {
        progressBar.setMaximum(length);
        progressBar.setValue(0);
        waitingNote.setVisible(false);
        progressBar.setVisible(true);
    }

    public void setProgressbarValue(int value) {
        progressBar.setValue(value);
    }
}
