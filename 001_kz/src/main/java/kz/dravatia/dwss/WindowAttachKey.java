/*
 * Shows a fixed-layout Swing window where the user picks a key storage type and enters a password,
 * finds a key store through MainApplet, and records the single signing key it finds in keys.json
 * under the user app directory. At construction, getKeysInfo reads that file back to decide
 * whether to show the current key's owner and a delete button. The delete handler removes the
 * file, and keyToJson with saveKeyConfg writes it. The last storage path and alias are kept in
 * instance fields between the browse step and the save, so keyToJson can store them with the key.
 */
package kz.dravatia.dwss;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

import kz.dravatia.applets.MacUtil;
import kz.dravatia.applets.MainApplet;
import kz.gov.pki.knca.applet.ResultWrapper;

import org.apache.log4j.Logger;

public final class WindowAttachKey extends JFrame {
    /**
     * Passed as the starting path to browseKeyStore and replaced after each successful browse, so
     * a second attempt in the same window starts where the last one ended; empty until then.
     */
    protected String lastStoragePath = "";
    protected String lastStorageAlias = "";
    /**
     * Replaced in the constructor when a key is already stored; keyToJson later rewrites its text
     * even if it was never added to the panel.
     */
    protected JLabel userLabel = new JLabel();
    private static Logger log = Logger.getLogger(DoclogServerWS.class.getName());
    /**
     * This is static because getKeysInfo is static, and each constructor reassigns it. It is set
     * when the class loads, so getKeysInfo works before any window was opened.
     */
    private static OsView oView = OsFactory.init();

    /**
     * Builds, sizes and shows the window in one go, so a caller has nothing further to call.
     */
    public WindowAttachKey() throws HeadlessException {
        super("Прикрепление сертификата");
        // iTop is the next free y position; each component adds its height plus a gap. Without a
        // stored key: 5, +20 hint = 25, +20 label = 45, +35 combo = 80, +20 label = 100, +40 field
        // = 140, so the attach button sits at 140 and the window height is 140 + 70 = 210.
        int iTop = 5;
        oView = OsFactory.init();

        try {
            // If the system look and feel can't be set, the error is dropped and the default look
            // and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch ( ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) {
        }
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        final Font font14 = new Font("Verdana", Font.PLAIN, 14);
        final Font font11 = new Font("Verdana", Font.PLAIN, 11);
        final String[] items = {"Файл", "eToken", "KazToken"};

        final JLabel hintLabel = new JLabel("ЭЦП только для portal.example");
        hintLabel.setFont(font11);
        hintLabel.setForeground(Color.red);
        hintLabel.setBounds(10, iTop, 265, 20);
        iTop += 20;

        // An empty result means no key file, an unreadable file, or a recorded storage file that
        // no longer exists.
        String sCurrentKey = getKeysInfo();
        if (!sCurrentKey.equals(""))
        {
            userLabel = new JLabel("Текущий ключ: " + sCurrentKey);
            userLabel.setText("Текущий ключ: " + sCurrentKey);
            userLabel.setFont(font11);
            userLabel.setBounds(10, iTop, 265, 20);
            // With a stored key this label pushes everything below it down by 20; the attach
            // button then sits at 160, the delete button at 200, and the height becomes 270.
            iTop += 20;
        }

        final JLabel edtiBoxLabel = new JLabel("Тип носителя ЭЦП: ");
        edtiBoxLabel.setFont(font11);
        edtiBoxLabel.setBounds(10, iTop, 265, 20);
        iTop += 20;
        final JComboBox edtiBox = new JComboBox(items);
        edtiBox.setFont(font14);
        edtiBox.setBounds(10, iTop, 265, 30);
        iTop += 35;

        final JLabel inputLabel = new JLabel("Пароль: ");
        inputLabel.setFont(font11);
        inputLabel.setBounds(10, iTop, 265, 20);
        iTop += 20;
        final JPasswordField input = new JPasswordField();
        input.setFont(font14);
        input.setBounds(10, iTop, 265, 30);
        iTop += 40;

        JButton addCert = new JButton("Прикрепить сертификат");
        addCert.setFont(font14);
        addCert.setBounds(10, iTop, 265, 30);
        addCert.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                String sContType = (String) edtiBox.getSelectedItem();
                String sPassword = String.valueOf(input.getPassword());
                // An empty password stops here before any storage dialog opens.
                if (sPassword.equals("")) {
                    JOptionPane.showMessageDialog(null, "Введите пароль", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                String storageAlias;
                // Turns the displayed label into the storage alias MainApplet expects. The combo
                // offers three of these labels; anything unmatched shows a message and aborts.
                switch(sContType) {
                    case "Личное Удостоверение":
                        storageAlias = "AKKZIDCardStore";
                        break;
                    case "eToken":
                        storageAlias = "AKEToken72KStore";
                        break;
                    case "KazToken":
                        storageAlias = "AKKaztokenStore";
                        break;
                    case "Файл":
                        storageAlias = "PKCS12";
                        break;
                    case "JaCarta":
                        storageAlias = "AKJaCartaStore";
                        break;
                    default:
                        JOptionPane.showMessageDialog(null, "Не верно выбран тип носителя", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
                        return;
                }
                // Stored before browsing so keyToJson can save it with the key.
                lastStorageAlias = storageAlias;
                final MainApplet Applet = new MainApplet();
                // The chosen storage path comes back as the result; any error code other than
                // "NONE" is shown as is and stops the attach.
                ResultWrapper rw = Applet.browseKeyStore(storageAlias, "P12", lastStoragePath);
                if (!rw.getErrorCode().equals("NONE")) {
                    JOptionPane.showMessageDialog(null,  rw.getErrorCode(), "ERROR", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                String storagePath = (String) rw.getResult();

                lastStoragePath = storagePath;
                // Asks for signing keys only; the result is newline-separated text, one line per
                // key.
                rw = Applet.getKeys(storageAlias, storagePath, sPassword, "SIGN");
                if (!rw.getErrorCode().equals("NONE")) {
                    JOptionPane.showMessageDialog(null, rw.getErrorCode(), "ERROR", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                String[] res = rw.getResult().toString().split("\n");
                // A key is saved only when exactly one line comes back; zero or several keys leave
                // keys.json unchanged and the window open, with only the count printed.
                if (1 == res.length)
                    keyToJson(res[0]);
                System.out.println(res.length);
            }
        });

        // Stays null without a stored key; it is added to the panel only under the same condition
        // below.
        JButton DeleteCert = null;
        if (!sCurrentKey.equals("")) {
            iTop += 40;
            DeleteCert = new JButton("Удалить ключ");
            DeleteCert.setFont(font14);
            DeleteCert.setBounds(10, iTop, 265, 30);
            DeleteCert.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Same path that getKeysInfo reads and saveKeyConfg writes.
                    String path = oView.getUserAppDirectory() + "/keys.json";
                    File f = new File(path);
                    System.out.println(f.exists());
                    if (f.exists())
                        if (f.delete())
                            JOptionPane.showMessageDialog(null, "Ключ успешно удалён", "", JOptionPane.INFORMATION_MESSAGE);
                        else
                            JOptionPane.showMessageDialog(null, "Ошибка при удлаении ключа", "Ошибка", JOptionPane.INFORMATION_MESSAGE);
                    // The window is hidden even when no file existed and no message was shown;
                    // setVisible(false) hides without disposing.
                    setVisible(false);
                }
            });
        }


        final JPanel buttonsPanel = new JPanel();
        // A null layout makes the setBounds positions computed above take effect.
        buttonsPanel.setLayout(null);
        buttonsPanel.add(hintLabel);

        if (!sCurrentKey.equals(""))
            buttonsPanel.add(userLabel);

        buttonsPanel.add(edtiBoxLabel);
        buttonsPanel.add(edtiBox);

        buttonsPanel.add(inputLabel);
        buttonsPanel.add(input);

        buttonsPanel.add(addCert);

        if (!sCurrentKey.equals(""))
            buttonsPanel.add(DeleteCert);

        add(buttonsPanel);
        // Width is fixed at 290; height follows the last iTop plus room for the title bar and
        // margins.
        setPreferredSize(new Dimension(290, iTop + 70));
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        setResizable(false);
        toFront();
        setCursor(Cursor.getDefaultCursor());
        MacUtil.BringSelfToFocus();
        requestFocusInWindow();
    }

    /**
     * Expects pipe-separated fields, with the user name at index 1 and the key index at index 3.
     * For "a|NAME|b|3", user_name is "NAME" and key_index is "3". Fewer than four fields throws
     * ArrayIndexOutOfBoundsException before anything is written.
     */
    private void keyToJson(String key) {
        String[] keyInfo = key.split("\\|");

        // A one-element array, because getKeysInfo reads element 0 only.
        JsonArray keysArray = new JsonArray();
        JsonObject keyObj = new JsonObject();

        userLabel.setText("Текущий ключ: " +keyInfo[1]);
        keyObj.addProperty("user_name", keyInfo[1]);
        keyObj.addProperty("key_index", keyInfo[3]);
        keyObj.addProperty("storage_path", lastStoragePath);
        keyObj.addProperty("storage_alias", lastStorageAlias);

        keysArray.add(keyObj);


        saveKeyConfg(keysArray, keyInfo[1]);
    }
    /**
     * Overwrites keys.json. The success message and hiding happen only after the write succeeds.
     * An IOException is logged and shown to the user, and the window stays open.
     */
    private  void saveKeyConfg(JsonElement json, String user_name) {

        final String path = oView.getUserAppDirectory() + "/keys.json";
        Writer writer = null;
        try {
            // FileWriter creates or truncates the file and writes with the default charset.
            writer = new FileWriter(path);
            Gson gson = new GsonBuilder().create();
            gson.toJson(json, writer);
            writer.close();

            JOptionPane.showMessageDialog(null, "Сертификат \"" + user_name + "\" успешно прикреплён", "", JOptionPane.INFORMATION_MESSAGE);
            setVisible(false);
        } catch (IOException ex) {
            log.error("", ex);
            JOptionPane.showMessageDialog(null, "Не удалось сохранить сертификат \"" + user_name + "\": " + ex.getMessage(), "", JOptionPane.ERROR_MESSAGE);
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException ex) {
                log.error("", ex);
            }
        }
    }

    /**
     * Returns the stored user name only while the recorded key file still exists, otherwise an
     * empty string, and never throws.
     */
    public static String getKeysInfo(){

        final String path = oView.getUserAppDirectory() + "/keys.json";

        Gson gson = new Gson();
        JsonReader reader = null;
        FileReader f_reader = null;
        try  {
            f_reader = new FileReader(path);
            reader = new JsonReader(f_reader);
            JsonElement json = new JsonParser().parse(reader);
            JsonArray arr = json.getAsJsonArray();
            // Only the first entry counts; a non-object element fails the cast and lands in the
            // catch below.
            JsonObject jsonObj = (JsonObject) arr.get(0);
            String user_name = jsonObj.get("user_name").getAsString();
            String storage_path = jsonObj.get("storage_path").getAsString();
            File storage = new File(storage_path);
            f_reader.close();
            reader.close();
            // A key whose storage file was moved or deleted is treated as absent, so the window
            // offers no delete button for it.
            if (storage.exists())
                return user_name;
            else
                return "";

        } catch (Exception e) {
            try {
                f_reader.close();
                reader.close();
            } catch (Exception e1) {
                return "";
            }
            return "";
        } finally {
            // Closing again here swallows every exception, including the NullPointerException
            // thrown when the file never opened and both readers are still null.
            try {
                f_reader.close();
                reader.close();
            } catch (Exception e) {

            }
        }

    }



}
