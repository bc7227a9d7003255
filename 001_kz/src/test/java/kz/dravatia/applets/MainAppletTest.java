/*
 * Exercises the applet's file and token chooser calls by answering their dialogs from a background
 * thread, as a user would. answer() polls for a showing window of a given class and hands it to a
 * callback on the event thread. It must be armed before the blocking applet call that opens the
 * dialog. find() locates the Swing component to act on inside that window.
 */
package kz.dravatia.applets;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import kz.gov.pki.knca.applet.filechooser.gui.FileChooserDialog;
import kz.gov.pki.knca.applet.tokenchooser.gui.TokenChooserDialog;

import org.junit.jupiter.api.Test;

import talralix.Fixtures;

/** The choosers as a user answers them, under Xvfb. */
class MainAppletTest {

    /**
     * Depth-first search that returns the first component of the type, testing each component
     * before descending into it; returns null when none matches.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component x : c.getComponents()) {
            T t = type.isInstance(x) ? type.cast(x) : x instanceof Container ? find((Container) x, type) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Waits for a window of the type to show, then acts on it as the user. */
    private static void answer(Class<? extends Window> type, Consumer<Window> user) {
        // Polls every 50 ms with no time limit, so a dialog that never shows leaves the thread
        // looping until it is interrupted.
        new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing()) {
                        // The user action runs on the Swing event thread, and the thread then
                        // returns, so each answer() call handles exactly one window.
                        SwingUtilities.invokeLater(() -> user.accept(w));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    @Test
    void choosesAKeyFileAndAReader() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the choosers need a display (Xvfb)");
        File key = new File(Fixtures.p12("chooser.p12", "CN=ИВАНОВ ИВАН")).getAbsoluteFile();
        answer(FileChooserDialog.class, w -> {
            JFileChooser chooser = find((Container) w, JFileChooser.class);
            chooser.setSelectedFile(key);
            chooser.approveSelection();
        });
        MainApplet applet = new MainApplet();
        // The path chosen in the dialog comes back as the result string.
        assertEquals(key.getPath(), applet.showFileChooser("p12", key.getParent()).getResult());
        // A cancelled chooser yields an empty result rather than an error code.
        answer(FileChooserDialog.class, w -> find((Container) w, JFileChooser.class).cancelSelection());
        assertEquals("", applet.browseKeyStore("PKCS12", "p12", key.getParent()).getResult());

        // Creates a token entry named "AKEY chooser" from these properties; the token chooser
        // below lists it.
        Fixtures.token("AKEY chooser", "type=AKAKEYStore\npassword=123456\nserial=AK9\n");
        answer(TokenChooserDialog.class, w -> {
            // Selects the entry, then clicks the content pane's second component as the confirm
            // button, which ties the test to the dialog's component order.
            find((Container) w, JList.class).setSelectedValue("AKEY chooser", false);
            ((JButton) ((JDialog) w).getContentPane().getComponent(1)).doClick();
        });
        assertEquals("AKEY chooser", applet.browseKeyStore("AKAKEYStore", "", "").getResult());
        // An unknown storage type is reported through the error code, not the result.
        assertEquals("UNKNOWN_STORAGE", applet.browseKeyStore("NOSUCH", "", "").getErrorCode());
    }
}
