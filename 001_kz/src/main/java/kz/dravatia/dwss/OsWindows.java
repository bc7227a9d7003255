/*
 * Default platform class, extended by OsMac and OsLinux: it puts an icon sized to the system tray
 * into the tray with a menu for the version, the log, a connection test and exit, then reports
 * status as balloon messages. setVersion must come before initSystemTray for the menu label to
 * show the version, and initSystemTray before either message method, since both use the icon it
 * stores.
 */
package kz.dravatia.dwss;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class OsWindows implements OsView
{
    /**
     * Set by initSystemTray and read by both message methods; OsMac sets it with its own icon.
     */
    protected TrayIcon iconTray;
    protected String sVersion;
    @Override
    public void setVersion(String sVersion)
    {
        this.sVersion = sVersion;
    }

    @Override
    public void initSystemTray() throws Exception
    {
        Image oIcon = Toolkit.getDefaultToolkit().getImage(DoclogServerWS.class.getResource("/favicon-32x32.png"));
        iconTray = new TrayIcon(oIcon);
        iconTray.setImageAutoSize(true);

        PopupMenu TrayPopupMenu = new PopupMenu();
        SystemTray sysTray = SystemTray.getSystemTray();
        Dimension trayIconSize = sysTray.getTrayIconSize();
        String sLogo = getLogoBySize(trayIconSize.width);
        oIcon = Toolkit.getDefaultToolkit().getImage(DoclogServerWS.class.getResource(sLogo));
        iconTray = new TrayIcon(oIcon);
        iconTray.setImageAutoSize(true);
        System.out.println(trayIconSize.height);
        System.err.println(trayIconSize.width);
        iconTray.setToolTip("Dravatia");
        TrayPopupMenu.add("Dravatia " + sVersion);
        MenuItem oItem = new MenuItem("Журнал");
        TrayPopupMenu.add(oItem);
        oItem.addActionListener(new openLogWindow());
        oItem = new MenuItem("Тест соединения");
        TrayPopupMenu.add(oItem);
        oItem.addActionListener(new openLogConnectionWindow());
        TrayPopupMenu.addSeparator();
        oItem = new MenuItem("Выход");
        TrayPopupMenu.add(oItem);
        oItem.addActionListener(new exitBtn());
        iconTray.setPopupMenu(TrayPopupMenu);
        sysTray.add(iconTray);

        fixFocusWindow();
    }

    /**
     * Steps by tray width: 16 or less gets the 16-pixel image, 17 to 32 the 32-pixel one, so a
     * 24-pixel tray uses /favicon-32x32.png, and anything wider the 96-pixel one.
     */
    protected static String getLogoBySize(int size) {
        if (size <= 16) {
            return "/favicon-16x16.png";
        }
        if (size <= 32) {
            return "/favicon-32x32.png";
        } else {
            return "/favicon-96x96.png";
        }
    }

    protected static void fixFocusWindow() {
        // Shows an empty frame, brings it forward and asks for focus, then disposes it at once, so
        // no window remains afterwards.
        JFrame frame = new JFrame();
        frame.setVisible(true);
        frame.toFront();
        frame.setCursor(Cursor.getDefaultCursor());
        frame.requestFocusInWindow();
        frame.dispose();
    }

    @Override
    public String getUserAppDirectory()
    {
        // When APPDATA is unset, getenv returns null and concatenation yields "null/NCALayer".
        return System.getenv("APPDATA") + "/NCALayer";
    }

    @Override
    public void setTrayMessage(String sMessage)
    {
        // Every message is logged at error level and shown with the error balloon type, whatever
        // its content.
        Logger.getLogger(OsWindows.class.getName()).error(sMessage+"\n");
        iconTray.displayMessage("Dravatia", sMessage, TrayIcon.MessageType.ERROR);
        iconTray.setToolTip("Dravatia agent");
    }
    @Override
    public void setTrayStarted(DoclogServerWS WebHttp, DoclogServerWS WebHttps, int iAgentHttpPort, int iAgentHttpsPort)
    {
        Logger.getLogger(OsWindows.class.getName()).info("Приложение запущено! Порт "+iAgentHttpPort + ", "+iAgentHttpsPort);
        iconTray.setToolTip("Dravatia agent");
        iconTray.displayMessage("Dravatia","Приложение запущено! Порт "+iAgentHttpPort + ", "+iAgentHttpsPort, TrayIcon.MessageType.INFO);
    }
}
