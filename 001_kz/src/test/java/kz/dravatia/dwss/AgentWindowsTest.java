/*
 * Opens the agent's Swing windows and the applet's password and chooser dialogs, and answers them
 * through CryptoAppletTest's answerDialog and visit helpers. Each answer must be armed before the
 * blocking call that shows its dialog. after() chains a second answer that starts only when the
 * first handler thread ends, for flows that show two dialogs in turn. The windows read and write
 * logs/log.txt and keys.json under APP, so tests write or delete these files first. The stored
 * password in AuthModel is shared state that tests set and then inspect.
 */
package kz.dravatia.dwss;

import static kz.prilano.hardware.applet.CryptoAppletTest.answerDialog;
import static kz.prilano.hardware.applet.CryptoAppletTest.visit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kz.dravatia.applets.Knca_applet_esedo;
import kz.gov.pki.knca.applet.ResultWrapper;
import talralix.Fixtures;

/** The agent's windows as a user works them, under Xvfb; APPDATA is target/appdata. */
class AgentWindowsTest {
    static final File APP = new File(System.getenv("APPDATA"), "NCALayer");

    /**
     * Returns a visitor that clicks any button whose text equals the caption exactly and ignores
     * all other components, so it can be applied to every component of a dialog.
     */
    static Consumer<Component> click(String text) {
        return c -> {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                ((AbstractButton) c).doClick();
            }
        };
    }

    /**
     * Concatenates the text of every JTextArea and JLabel in each showing frame with that title;
     * returns an empty string when no such frame is showing.
     */
    static String text(String frameTitle) {
        StringBuilder all = new StringBuilder();
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && frameTitle.equals(f.getTitle())) {
                visit(f, c -> all.append(c instanceof JTextArea ? ((JTextArea) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : ""));
            }
        }
        return all.toString();
    }

    /** Answers the next dialog once the first answer is done. */
    static void after(Thread first, Runnable next) {
        new Thread(() -> {
            // Joining first makes the second answer wait until the first dialog has been handled,
            // so it targets the next dialog instead of the same one.
            try {
                first.join();
                next.run();
            } catch (InterruptedException e) {
                return;
            }
        }).start();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s, and returns quietly; the caller's assertion
        // reports a timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void logAndConnectionWindows() throws Exception {
        File log = new File(APP, "logs/log.txt");
        log.getParentFile().mkdirs();
        // The log file exists with one line before the window opens, and a second line is appended
        // while the window is open.
        Files.write(log.toPath(), "первая строка\n".getBytes(StandardCharsets.UTF_8));
        new openLogWindow().actionPerformed(null);
        waitFor(() -> text("Журнал").contains("первая строка"));
        assertTrue(text("Журнал").contains("первая строка"));
        Files.write(log.toPath(), "вторая строка\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        waitFor(() -> text("Журнал").contains("вторая строка"));
        assertTrue(text("Журнал").contains("вторая строка"), "the window follows the file");

        AtomicInteger updates = new AtomicInteger();
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts only requests whose body is exactly update=get; each request is answered 200 with
        // no body (length -1).
        portal.createContext("/eds/update", exchange -> {
            if (new String(exchange.getRequestBody().readAllBytes()).equals("update=get")) {
                updates.incrementAndGet();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        portal.start();
        // The check dialog takes the portal address from its text field; the handler fills it in
        // and presses OK.
        answerDialog("Проверка соединения", c -> {
            if (c instanceof JTextField) {
                ((JTextField) c).setText("http://127.0.0.1:" + portal.getAddress().getPort());
            }
            click("OK").accept(c);
        });
        new openLogConnectionWindow().actionPerformed(null);
        // The window is expected to make ten update requests and also show the log file's content.
        waitFor(() -> updates.get() == 10 && text("Тестирование соединения").contains("вторая строка"));
        // Waits further after the tenth request so that an eleventh would be counted before the
        // exact check of 10.
        Thread.sleep(1500);
        portal.stop(0);
        assertEquals(10, updates.get());
        assertTrue(text("Тестирование соединения").contains("вторая строка"));
    }

    @Test
    void attachKeyWindow() throws Exception {
        String p12 = new File(Fixtures.p12("attach.p12", "CN=Петров Пётр, C=KZ")).getAbsolutePath();
        File keys = new File(APP, "keys.json");
        // Starts without keys.json, so the window has no attached key.
        keys.delete();
        WindowAttachKey window = new WindowAttachKey();
        window.setVisible(true);
        AtomicReference<String> message = new AtomicReference<>();
        // Answers the next message dialog: records its JOptionPane message and presses OK.
        answerDialog(null, c -> {
            if (c instanceof JOptionPane) {
                message.set(String.valueOf(((JOptionPane) c).getMessage()));
            }
            click("OK").accept(c);
        });
        visit(window, click("Прикрепить сертификат"));
        assertEquals("Введите пароль", message.get());
        // Attaching with an empty password field only shows the message and writes nothing.
        assertFalse(keys.exists(), "an empty password only shows its message");

        visit(window, c -> {
            if (c instanceof JPasswordField) {
                ((JPasswordField) c).setText(Fixtures.PWD);
            }
        });
        Thread chooser = answerDialog("Выберите файл хранилища ключей", c -> {
            if (c instanceof JFileChooser) {
                ((JFileChooser) c).setSelectedFile(new File(p12));
                ((JFileChooser) c).approveSelection();
            }
        });
        // Once the file chooser is handled, the confirmation dialog that follows is closed with
        // OK.
        after(chooser, () -> answerDialog(null, click("OK")));
        visit(window, click("Прикрепить сертификат"));
        // keys.json stores the path JSON-escaped, so any backslashes in the path appear doubled.
        assertTrue(new String(Files.readAllBytes(keys.toPath()), StandardCharsets.UTF_8).contains(p12.replace("\\", "\\\\")));
        assertEquals("Петров Пётр", WindowAttachKey.getKeysInfo());

        WindowAttachKey again = new WindowAttachKey();
        again.setVisible(true);
        // A new window reads keys.json and shows the attached key's user.
        assertTrue(text("Прикрепление сертификата").contains("Текущий ключ: Петров Пётр"));
        answerDialog(null, click("OK"));
        // Removing the key deletes keys.json, after which getKeysInfo is empty.
        visit(again, click("Удалить ключ"));
        assertFalse(keys.exists());
        assertEquals("", WindowAttachKey.getKeysInfo());
    }

    @Test
    void browseKeyStoreAsksThePasswordOnce() throws Exception {
        String p12 = new File(Fixtures.p12("browse.p12", "CN=Сидоров Сидор, C=KZ")).getAbsolutePath();
        Knca_applet_esedo applet = new Knca_applet_esedo();
        // A cleared password forces browseKeyStore to prompt for one.
        AuthModel.getInstance().setPass("");
        // Two password dialogs are each confirmed with an empty field; after the second empty
        // answer the applet gives up with an empty result.
        after(answerDialog("Пароль для ЭЦП", click("OK")), () -> answerDialog("Пароль для ЭЦП", click("OK")));
        assertEquals("", applet.browseKeyStore("PKCS12", "p12", "").getResult(), "an empty password, asked again by the applet");

        AtomicReference<ResultWrapper> second = new AtomicReference<>();
        // While the first call's password dialog is open, the handler starts a second
        // browseKeyStore, whose outcome must be the COMMON error.
        answerDialog("Пароль для ЭЦП", c -> {
            if (c instanceof JPasswordField) {
                ((JPasswordField) c).setText(Fixtures.PWD);
                second.set(new Knca_applet_esedo().browseKeyStore("PKCS12", "p12", ""));
            }
            click("OK").accept(c);
        });
        Thread chooser = answerDialog("Выберите файл хранилища ключей", c -> {
            if (c instanceof JFileChooser) {
                ((JFileChooser) c).setSelectedFile(new File(p12));
                ((JFileChooser) c).approveSelection();
            }
        });
        // The first call proceeds with the entered password and the chooser answer, and returns
        // the file path.
        assertEquals(p12, applet.browseKeyStore("PKCS12", "p12", "").getResult());
        // Waits for the chooser handler to finish before the other call's result is read.
        chooser.join();
        assertEquals("COMMON", second.get().getErrorCode(), "a second call while one is open");
        // After success the entered password stays stored in AuthModel.
        assertEquals(Fixtures.PWD, AuthModel.getInstance().getPass());

        Fixtures.token("AKEY agent", "type=AKAKEYStore\npassword=123456\nserial=AK7\n");
        // Only the token list dialog is armed, so the call must reuse the stored password without
        // prompting.
        answerDialog(null, c -> {
            if (c instanceof JList) {
                ((JList<?>) c).setSelectedValue("AKEY agent", false);
            }
            click("OK").accept(c);
        });
        assertEquals("AKEY agent", applet.browseKeyStore("AKAKEYStore", "", "").getResult(), "the password is not asked again");
    }

    @Test
    void aFailedDigestSigningForgetsThePromptedPassword() throws Exception {
        String p12 = new File(Fixtures.p12("digest.p12", "CN=Петров Петр, C=KZ")).getAbsolutePath();
        // An empty stored password forces a prompt, which is answered with "wrong".
        AuthModel.getInstance().setPass("");
        answerDialog("Пароль для ЭЦП", c -> {
            if (c instanceof JPasswordField) {
                ((JPasswordField) c).setText("wrong");
            }
            click("OK").accept(c);
        });
        String digest = java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(new byte[] {1}));
        // Signing a digest of the single byte 1 with the wrong password returns an empty string.
        assertEquals("", new SignModel().createCMSSignatureAuth("PKCS12", "НУЦ", p12, "key", "", digest, ""));
        answerDialog("Пароль для ЭЦП", click("OK"));
        assertEquals("", AuthModel.getInstance().getPass(), "the password is asked again");
    }
}
