/*
 * Shows the app's log file in a read-only, word-wrapped window and keeps it current while it is
 * open. actionPerformed sets up and shows the frame each time it is opened from hidden, and starts
 * a refresh thread. The thread checks the file every 500 ms and reloads all of it whenever its
 * size changes. It ends when the window is hidden or the thread is interrupted.
 */
package kz.dravatia.dwss;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

final class openLogWindow implements ActionListener {
    private JFrame frame = new JFrame("Журнал");
    private JTextArea textArea = new JTextArea();
    private JScrollPane pane = new JScrollPane(textArea);
    private File file;
    private Thread myThready;
    private static OsView oView;

    openLogWindow(){
        frame.add(pane);
        oView = OsFactory.init();
        System.out.println(oView.getUserAppDirectory() + "/logs/log.txt");
        file= new File(oView.getUserAppDirectory() + "/logs/log.txt");
        Image image = Toolkit.getDefaultToolkit().createImage(getClass().getResource("/favicon-32x32.png"));
        frame.setIconImage(image);
    }

    public final void actionPerformed(final ActionEvent e) {
        try {
            // Setup and a new thread happen only when opening from hidden; a click while visible
            // just re-shows the frame.
            if (!frame.isVisible()) {
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                textArea.setEditable(false);
                pane.setViewportView(textArea);
                pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                frame.setSize(500, 400);

                // Hiding keeps the frame and its text, and it ends the refresh loop at its next
                // isVisible() check.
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
         * Last text loaded; empty means nothing has been shown yet, so the first load scrolls to
         * the end.
         */
        private String sLog = "";
        private int iLog = 0;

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
                while (frame.isVisible()) {
                    isMax = sLog.equals("");
                    // Narrowed to int, so only the low 32 bits of the length are compared with
                    // iLog.
                    int iLenght = (int) file.length();
                    // iLog keeps the file's length at the last read, so the file is reread only
                    // when its size changes.
                    if(iLenght!=iLog){
                        iLog = iLenght;
                        // The whole file, decoded with the default charset as a FileReader does.
                        sLog = new String(Files.readAllBytes(file.toPath()));
                        final boolean isFirst = isMax;
                        final String sText = sLog;
                        // The text area is changed on the event thread only.
                        SwingUtilities.invokeLater(() -> {
                            int iCaret = textArea.getCaretPosition();
                            // A caret at the end follows the new end; otherwise it keeps its
                            // place, clamped to the new length. With caret 120 in 500 chars and
                            // 600 new chars it stays at 120; with caret 500 it moves to 600.
                            boolean isEnd = isFirst || (textArea.getDocument().getLength()==iCaret);
                            textArea.setText(sText);
                            textArea.setCaretPosition(isEnd ? textArea.getDocument().getLength() : Math.min(iCaret, textArea.getDocument().getLength()));
                        });
                    }
                    // An interrupt during this sleep ends the thread through the catch below.
                    Thread.sleep(500);
                }
            }
            catch (IOException | InterruptedException e) {
            }

        }


    }
}
