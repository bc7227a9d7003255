/*
 * Chooses the platform class by the prefix of the OS name Util reports; any other name gives null.
 */
package kz.dravatia.dwss;

public class OsFactory {
    public static OsView init()
    {
        Util oUtil = new Util();
     String sOs = oUtil.getOs();
     System.out.println("Os="+sOs);
     if(sOs.startsWith("Windows"))
         return new OsWindows();
     else if(sOs.startsWith("Mac"))
         return new OsMac();
     else if(sOs.startsWith("Linux"))
         return new OsLinux();
     return null;
    }
}
