/*
 * Builds the macOS tray icon as the Windows version does, sized to the tray and with the same
 * menu, and also sets a 96-pixel dock icon through reflection when the Apple application class is
 * loadable. Reflection keeps that class out of compile-time dependencies.
 */
package kz.dravatia.dwss;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.lang.reflect.Method;

public class OsMac extends OsWindows {

    @Override
    public void initSystemTray() throws Exception
    {
    Image oIcon = Toolkit.getDefaultToolkit().getImage(DoclogServerWS.class.getResource("/favicon-32x32.png"));
     iconTray = new TrayIcon(oIcon);
    iconTray.setImageAutoSize(true);
    PopupMenu TrayPopupMenu = new PopupMenu();
    SystemTray sysTray = SystemTray.getSystemTray();

    Dimension trayIconSize = sysTray.getTrayIconSize();
    // The size-chosen icon replaces the one built just above; see getLogoBySize for the size
    // steps.
    String sLogo = getLogoBySize(trayIconSize.width);
    oIcon = Toolkit.getDefaultToolkit().getImage(DoclogServerWS.class.getResource(sLogo));
    iconTray = new TrayIcon(oIcon);
    iconTray.setImageAutoSize(true);

    if (exists("com.apple.eawt.Application"))
    {
        oIcon = Toolkit.getDefaultToolkit().getImage(DoclogServerWS.class.getResource("/favicon-96x96.png"));
        Class<?> appClass = Class.forName("com.apple.eawt.Application");
        Class<?>[] params = new Class<?>[]
        {
            java.awt.Image.class
        };
        Method getApplication = appClass.getMethod("getApplication");
        // getApplication is static, so the receiver passed to invoke is ignored.
        Object application = getApplication.invoke(appClass);
        Method setDockIconImage = appClass.getMethod("setDockIconImage", params);
        setDockIconImage.invoke(application, oIcon);
    }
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
    
    private boolean exists(String className)
    {
        try {
            // A null loader means the bootstrap loader, and false skips static initialization, so
            // only classes that loader sees count as present.
            Class.forName(className, false, null);
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }
    
    @Override
    public String getUserAppDirectory()
    {
       // Unlike the Windows version, no environment variable is read; the path always sits under
       // the user's home.
       return System.getProperty("user.home") + "/Library/Application Support/NCALayer";
    }
}
