/*
 * Replaces the inherited tray icon with a small Swing window showing the version, a status label
 * and buttons for the log, the connection test and exit. setTrayMessage writes into that label, so
 * initSystemTray must run first; setTrayStarted then blocks on standard input.
 */
package kz.dravatia.dwss;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class OsLinux extends OsWindows{
    /**
     * Created by initSystemTray; until then it is null and setTrayMessage throws
     * NullPointerException.
     */
    protected JLabel oLabelTray;

    @Override
    public void initSystemTray() throws Exception{
         final JFrame frame = new JFrame("Test");
        frame.setTitle("Dravatia");
        // Closing this window ends the whole JVM, not just the window.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Image oIcon = Toolkit.getDefaultToolkit().getImage(DoclogServerWS.class.getResource("/favicon-32x32.png"));
        frame.setIconImage(oIcon);
        

        Container container = frame.getContentPane();
        // Five rows in one column with gaps of 2 and 5 pixels: the two labels and the three
        // buttons take one row each.
        container.setLayout(new GridLayout(5, 1, 2, 5));

        container.add(new JLabel("Dravatia "+sVersion));
        oLabelTray = new JLabel("Инфо: ");
        container.add(oLabelTray);

        
        JButton button1 = new JButton("Журнал");
        container.add(button1);
         button1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                 // Each click builds a fresh listener and forwards the event to it, the same
                 // handler classes the tray menus use.
                 openLogWindow oLogWindow = new openLogWindow();
                  oLogWindow.actionPerformed(e);
                
            }
        });
        
        JButton button2 = new JButton("Тест соединения");
        container.add(button2);
        button2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                 openLogConnectionWindow oConnectionWindow = new openLogConnectionWindow();
                  oConnectionWindow.actionPerformed(e);
                
            }
        });
        
        JButton button3 = new JButton("Выход");
        container.add(button3);
         button3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
               System.exit(0);
                
            }
        });

        frame.pack();
        frame.setLocationRelativeTo(null);
        // setBounds runs after pack and centring, so the window ends up 350 by 250 at position
        // 100, 100.
        frame.setBounds(100, 100, 350, 250);
        frame.setVisible(true);
    }
    @Override
    public String getUserAppDirectory()
    {
       // This uses APPDATA, as on Windows, and the user's home folder where the variable is unset.
       return (System.getenv("APPDATA") != null ? System.getenv("APPDATA") : System.getProperty("user.home"))+"/NCALayer";
    }

    @Override
    public void setTrayMessage(String sMessage)
    {
        oLabelTray.setText(sMessage);
    }
    @Override
    public void setTrayStarted(DoclogServerWS WebHttp, DoclogServerWS WebHttps, int iAgentHttpPort, int iAgentHttpsPort)
    {
        setTrayMessage("Приложение запущено! Порт "+iAgentHttpPort + ", "+iAgentHttpsPort);
        Logger.getLogger(OsLinux.class.getName()).error("Server started, hit Enter to stop.\n");
        try {
            // Blocks the calling thread until one byte or end of input arrives; any failure is
            // swallowed and the stop message is logged.
            System.in.read();
        } catch (Exception e) {
        }
        Logger.getLogger(OsLinux.class.getName()).error("Server stopped.\n");
    }
}
