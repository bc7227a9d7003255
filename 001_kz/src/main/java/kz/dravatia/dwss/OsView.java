/*
 * Platform contract: keep the version, build the tray, name the app data folder and show status
 * text.
 */
package kz.dravatia.dwss;

public interface OsView 
{
    public void setVersion(String sVersion);
    public void initSystemTray() throws Exception;
    public String getUserAppDirectory();
    public void setTrayMessage(String sMessage);
    public void setTrayStarted(DoclogServerWS WebHttp, DoclogServerWS WebHttps, int iAgentHttpPort, int iAgentHttpsPort);
}
