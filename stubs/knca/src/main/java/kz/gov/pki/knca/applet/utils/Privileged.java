/*
 * Stand-in for the KNCA applet library (stubs/knca, see README): the applet's privileged actions (file
 * chooser, key file stream, key store load).
 */
package kz.gov.pki.knca.applet.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.swing.JFrame;

import kz.gov.pki.knca.applet.filechooser.gui.FileChooserDialog;

public class Privileged {

    public static FileChooserDialog doConstructFileChooserDialog(final String fileExtension, final String currentDirectory)
            throws PrivilegedActionException {
        return AccessController.doPrivileged(new PrivilegedExceptionAction<FileChooserDialog>() {
            @Override
            public FileChooserDialog run() throws Exception {
                return new FileChooserDialog(new JFrame(), fileExtension, currentDirectory);
            }
        });
    }

    /** A null path gives no stream, so a key store loads empty. */
    public static InputStream inStream(final String path) throws Exception {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>() {
                @Override
                public InputStream run() throws Exception {
                    return path == null ? null : new FileInputStream(path);
                }
            });
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    public static void loadKeyStore(final KeyStore keyStore, final InputStream inputStream, final char[] password) throws Exception {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws Exception {
                    keyStore.load(inputStream, password);
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }
}
