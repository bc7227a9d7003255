/*
 * Opens a window that shows the app's log file and, while it is visible, posts "update=get" to a
 * user-entered server's /eds/update endpoint and logs the response. actionPerformed sets up and
 * shows the frame each time it is opened from hidden, and starts a refresh thread. The thread asks
 * for the base URL before its first post, sends ten posts one second apart, and reloads the text
 * area whenever the log file's size changes. Hiding the window ends the loop at its next check.
 */
package kz.dravatia.dwss;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

final class openLogConnectionWindow implements ActionListener {
    private JFrame frame = new JFrame("Тестирование соединения");
    private JTextArea textArea = new JTextArea();
    private JScrollPane pane = new JScrollPane(textArea);
    private File file;
    private Thread myThready;
    /**
     * Static and reassigned by every constructor call.
     */
    private static OsView oView;

    openLogConnectionWindow(){
        frame.add(pane);
        oView = OsFactory.init();
        System.out.println(oView.getUserAppDirectory() + "/logs/log.txt");
        file= new File(oView.getUserAppDirectory() + "/logs/log.txt");
        // The icon is loaded from the classpath root.
        Image image = Toolkit.getDefaultToolkit().createImage(getClass().getResource("/favicon-32x32.png"));
        frame.setIconImage(image);
    }

    public final void actionPerformed(final ActionEvent e) {
        try {
            // Setup and a new thread happen only when opening from hidden; clicking while visible
            // just re-shows the frame and leaves the running thread alone.
            if (!frame.isVisible()) {
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                textArea.setEditable(false);
                pane.setViewportView(textArea);
                pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                frame.setSize(500, 400);

                // Hiding instead of disposing keeps the frame and its text, and it is what makes
                // the refresh loop see isVisible() as false.
                frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
                frame.setVisible(true);
                frame.toFront();
                frame.requestFocusInWindow();
                // A refresh thread still sleeping from before the window was closed ends here, so
                // one thread alone updates the text area.
                if (myThready != null) {
                    myThready.interrupt();
                }
                myThready = new Thread(new refreshLogWindow(frame, textArea, file, pane));
                myThready.start();
            }
            frame.setVisible(true);
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    private static class refreshLogWindow implements Runnable{
        private JFrame frame;
        private JTextArea textArea;
        private File file;
        private JScrollPane pane;
        /**
         * Last text loaded; empty means nothing has been shown yet.
         */
        private String sLog = "";
        private int iLog = 0;
        /**
         * Kept for the life of one thread, so the prompt appears once per opening; each new thread
         * asks again.
         */
        private String sUrl = "";

        public refreshLogWindow () {

        }

        private refreshLogWindow(JFrame frame, JTextArea textArea, File file, JScrollPane pane) {
            this.frame = frame;
            this.textArea = textArea;
            this.file = file;
            this.pane = pane;
        }

        public void run() {
            try {
                boolean isMax = false;
                int iter = 0;
                while (frame.isVisible()) {
                    // True only before the first load, so the first text shown scrolls to its end.
                    isMax = sLog.equals("");
                    // Blocks this loop until the URL prompt is answered and the request finishes
                    // or fails.
                    sendPostRequest("update=get");
                    iter++;
                    if(iter == 10) {
                       Logger.getLogger(openLogConnectionWindow.class.getName()).info("Завершено 10 попыток");
                    }
                    // iLog keeps the file's length at the last read, so the file is reread only
                    // when its size changes.
                    int iLenght = (int) file.length();
                    if(iLenght!=iLog){
                        iLog = iLenght;
                        // The whole file, decoded with the default charset as a FileReader does.
                        sLog = new String(Files.readAllBytes(file.toPath()));
                        final boolean isFirst = isMax;
                        final String sText = sLog;
                        // The text area is changed on the event thread only.
                        SwingUtilities.invokeLater(() -> {
                            int iCaret = textArea.getCaretPosition();
                            // A caret at the end follows the new end; otherwise it stays put,
                            // clamped to the new length. With caret 120 of 500 and 600 new chars
                            // it stays at 120; with caret 500 of 500 it moves to 600.
                            boolean isEnd = isFirst || (textArea.getDocument().getLength()==iCaret);
                            textArea.setText(sText);
                            textArea.setCaretPosition(isEnd ? textArea.getDocument().getLength() : Math.min(iCaret, textArea.getDocument().getLength()));
                        });
                    }
                    // The break comes after the tenth post and its refresh, so ten posts are sent
                    // with nine one-second sleeps between them.
                    if(iter == 10) {
                        break;
                    }
                    // An interrupt from a new opening ends the thread here through the catch
                    // below.
                    Thread.sleep(1000);
                }
            }
            catch (IOException | InterruptedException e) {
            }
        }
        /**
         * Every failure is logged and nothing is thrown, so the loop keeps polling.
         */
        public void sendPostRequest(String sParams) {
            try {
                if(sUrl == null || sUrl.equals(""))
                    while(browseUrl()) {}

                Logger.getLogger(openLogConnectionWindow.class.getName()).info("testUpdate=" + sUrl + "/eds/update");

                // After a cancel, sUrl is null and this builds "null/eds/update", which throws
                // MalformedURLException; the exception is logged and the next call prompts again.
                URL obj = new URL(sUrl + "/eds/update");
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                //add request header
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

                // Send post request
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(sParams);
                wr.flush();
                wr.close();

                // Sends the request; the status is ignored, but for an error status getInputStream
                // throws an IOException, which is logged.
                con.getResponseCode();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                Logger.getLogger(openLogConnectionWindow.class.getName()).info(response.toString());
            }catch (Exception ex) {
                Logger.getLogger(openLogConnectionWindow.class.getName()).error("Exception", ex);
            }
        }

        public boolean browseUrl() {
            sUrl = (String)JOptionPane.showInputDialog(frame, "Введите url-адрес (начинается с https):", "Проверка соединения", JOptionPane.PLAIN_MESSAGE, null, null, "https://");
            // True means ask again; the text is not checked to start with https.
            return sUrl != null && (sUrl.equals("") || sUrl.equals("https://"));
        }
    }
}
