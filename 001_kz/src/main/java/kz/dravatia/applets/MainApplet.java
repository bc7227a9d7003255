/*
 * Overrides the KNCA applet's file chooser so the process is brought to the front before the
 * dialog and the applet asks for focus after it, and the selected path is returned wrapped in a
 * ResultWrapper.
 */
package kz.dravatia.applets;

import java.security.PrivilegedActionException;

import kz.gov.pki.knca.applet.ResultWrapper;
import kz.gov.pki.knca.applet.exception.AECodes;
import kz.gov.pki.knca.applet.filechooser.gui.FileChooserDialog;
import kz.gov.pki.knca.applet.utils.Privileged;

import org.apache.log4j.Logger;

public class MainApplet extends kz.gov.pki.knca.applet.MainApplet {

    private static Logger log = Logger.getLogger(MainApplet.class.getName());


    public MainApplet() {}
    
    @Override
    public ResultWrapper showFileChooser(String fileExtension, String currentDirectory) {
        ResultWrapper rw;
        try {
            // The macOS activation runs first so the chooser is not opened behind other
            // applications.
            MacUtil.BringSelfToFocus();
            FileChooserDialog fileChooserDialog = Privileged.doConstructFileChooserDialog(
                fileExtension, currentDirectory);
            System.out.println("2");
            requestFocusInWindow();
            rw = new ResultWrapper();
            rw.setResult(fileChooserDialog.getSelectedFilePath());
        } catch (PrivilegedActionException e) {
            // Only PrivilegedActionException becomes the error code; other exceptions propagate.
            rw = new ResultWrapper(AECodes.PRIVILEGED_ACTION_EXCEPTION.toString());
            log.error(null,e);
        }
        return rw;
    }
    
}
