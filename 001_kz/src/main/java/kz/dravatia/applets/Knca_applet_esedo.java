/*
 * Extends the KNCA applet base class. It selects a key store either through a token chooser or a
 * file chooser, and it keeps a static busy flag so that only one selection dialog runs at a time.
 * The signing password is asked for only once, because it is cached in the AuthModel singleton and
 * passed to setPassword. Both the constructor and init call clearTerminal, and browseKeyStore
 * calls it again before the token dialog, so the smart-card terminal list is rebuilt from a fresh
 * PC/SC context before tokens are listed.
 */
package kz.dravatia.applets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import kz.dravatia.dwss.AuthModel;
import kz.dravatia.dwss.FileChooserDialog;
import kz.gov.pki.knca.applet.ResultWrapper;
import kz.gov.pki.knca.applet.exception.AECodes;
import kz.gov.pki.knca.applet.tokenchooser.gui.TokenChooserDialog;

import org.apache.log4j.Logger;

import talralix.Storage;

public class Knca_applet_esedo extends knca_applet_esedo.Knca_applet_esedo{

    /**
     * The logger name comes from MainApplet, so this class's entries appear under that logger.
     */
    private static Logger log = Logger.getLogger(MainApplet.class.getName());

    /**
     * Static, so it is shared by every instance. It is true while browseKeyStore has a dialog
     * open, and it is cleared before each later return in that method.
     */
    private static boolean isShow = false;
    
    public Knca_applet_esedo() {
        clearTerminal();
    }

    @Override
    public void init() {
        super.init();
        clearTerminal();
    }
    
    /**
     * Builds the chooser inside doPrivileged with a new JFrame as its owner, then reads the chosen
     * path. Only PrivilegedActionException is turned into an error result; any other exception
     * propagates to the caller.
     */
    @Override
    public ResultWrapper showFileChooser( final String fileExtension, final String currentDirectory) {
        ResultWrapper rw;
        try {
            FileChooserDialog fileChooserDialog = ((FileChooserDialog)
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
                    public FileChooserDialog run() throws Exception {
                        return new FileChooserDialog(new JFrame(), fileExtension, currentDirectory);
                    }
                }));
            rw = new ResultWrapper();
            rw.setResult(fileChooserDialog.getSelectedFilePath());
            fileChooserDialog.dispose();
            // Disposes the owner frame as well as the dialog, because each call creates its own
            // JFrame.
            fileChooserDialog.getOwner().dispose();
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
            rw = new ResultWrapper(AECodes.PRIVILEGED_ACTION_EXCEPTION.toString());
            log.error(null,e);
        }
        return rw;
    }
    
    /**
     * The storage name picks the branch: a token storage opens TokenChooserDialog and any other
     * storage opens the file chooser. A call made while another dialog is open returns the COMMON
     * error code at once.
     */
    @Override
    public ResultWrapper browseKeyStore(String storageName, final String fileExtension, final String currentDirectory) {
        
        System.out.println(isShow?"true":"false");
        if(isShow){
            return new ResultWrapper(AECodes.COMMON.toString());
        }
        
        isShow = true;
        requestFocusInWindow();

        // The prompt appears only while the cached password is empty; once a password has been
        // entered, later calls skip straight to the storage lookup.
        if(AuthModel.getInstance().getPass().equals("")){
            final Box box = Box.createHorizontalBox();
            JLabel label = new JLabel("Пароль для ЭЦП: ");
            box.add(label);
            JPasswordField passwordField = new JPasswordField(24);
            box.add(passwordField);

            final JOptionPane optionPane = new JOptionPane("Введите пароль");
            JDialog dialog = null;
            optionPane.setMessage(box);
            optionPane.setIcon(null);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            dialog = optionPane.createDialog("Пароль для ЭЦП");
            dialog.setAlwaysOnTop(true);
            // Dialogs from JOptionPane.createDialog are modal, so this call blocks until the user
            // closes the prompt, and the field is read afterwards.
            dialog.setVisible(true);
            dialog.dispose();

            final String password = new String(passwordField.getPassword());
            // An empty entry, including a cancelled prompt, clears the busy flag and returns an
            // empty result instead of an error code.
            if (password.length() >= 1) {
                setPassword(password);
                AuthModel.getInstance().setPass(password);
            }else{
                isShow = false;
                ResultWrapper rw = new ResultWrapper();
                rw.setResult("");
                return rw;
            }
        }

        Storage storage;
        try {
            storage = getStorage(storageName);
        }
        catch (Exception e) {
            // If the storage name is unknown, the busy flag is cleared and the UNKNOWN_STORAGE
            // code is returned.
            isShow = false;
            Logger.getLogger(Knca_applet_esedo.class.getName()).error(e.getMessage(), e);
            return new ResultWrapper(AECodes.UNKNOWN_STORAGE.toString());
        }
        
        if (storage.isToken()) {
            isShow = true;
            // Resets PC/SC state so the token dialog lists the readers that are connected now.
            clearTerminal();
            TokenChooserDialog tokenChooserDialog = new TokenChooserDialog(storage);
            tokenChooserDialog.setVisible(true);
            tokenChooserDialog.setAlwaysOnTop(true);
            tokenChooserDialog.setFocusableWindowState(true);
            
            ResultWrapper rw = tokenChooserDialog.getSelectedStorage();
            isShow = false;
            return rw;
        } else {
            isShow = true;
            ResultWrapper rw = showFileChooser(fileExtension, currentDirectory);
            isShow = false;
            return rw;
        }
    }
    
    // Re-establishes the PC/SC context via reflection and drops the cached terminal map
    public void clearTerminal(){
        System.out.println("clearTerminal");
        try {
            Class pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
            Field contextId = pcscterminal.getDeclaredField("contextId");
            contextId.setAccessible(true);

            // When contextId is zero, no context is re-established and the terminal map is left as
            // it is.
            if (contextId.getLong(pcscterminal) != 0L) {

                Class pcsc = Class.forName("sun.security.smartcardio.PCSC");
                Method SCardEstablishContext = pcsc.getDeclaredMethod(
                        "SCardEstablishContext", new Class[] { Integer.TYPE });
                SCardEstablishContext.setAccessible(true);

                Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
                SCARD_SCOPE_USER.setAccessible(true);

                // SCardEstablishContext is called with the user scope; the new handle it returns
                // replaces the old one in contextId.
                long newId = ((Long) SCardEstablishContext.invoke(pcsc, new Object[] { Integer
                        .valueOf(SCARD_SCOPE_USER.getInt(pcsc)) }))
                        .longValue();
                contextId.setLong(pcscterminal, newId);

                TerminalFactory factory = TerminalFactory.getDefault();
                CardTerminals terminals =  factory.terminals();
                
                Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
                fieldTerminals.setAccessible(true);
                  
                Class classMap = Class.forName("java.util.Map");
                Method clearMap = classMap.getDeclaredMethod("clear");
                // Map.clear is invoked on the terminals field read from the default factory's
                // CardTerminals, so the cached terminals are looked up again.
                clearMap.invoke(fieldTerminals.get(terminals));
            }
        } catch (Exception ex) {
            // All reflection failures are logged and swallowed, so constructing the object never
            // fails here.
            ex.printStackTrace();
            log.error(null, ex);
        }
    }
    
    /**
     * Converts a null from Storage.get into an exception carrying the UNKNOWN_STORAGE code, which
     * browseKeyStore catches.
     */
    private Storage getStorage(String storageName) throws Exception {
        Storage storage = Storage.get(storageName);
        if (storage == null) {
            System.err.println("Unknown storage name : " + storageName);
            throw new Exception(AECodes.UNKNOWN_STORAGE.toString());
        }
        return storage;
    }
}
