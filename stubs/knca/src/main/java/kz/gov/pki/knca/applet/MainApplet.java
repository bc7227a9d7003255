/*
 * Stand-in for the KNCA applet library (stubs/knca, see README): the applet that the KNCA pages call. It
 * chooses a key store (a reader for a token, a file otherwise), lists its keys and reads their certificates
 * through talralix.KeyStoreUtil with the Kalkan provider, which it registers.
 */
package kz.gov.pki.knca.applet;

import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.swing.JApplet;

import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.knca.applet.exception.AECodes;
import kz.gov.pki.knca.applet.filechooser.gui.FileChooserDialog;
import kz.gov.pki.knca.applet.tokenchooser.gui.TokenChooserDialog;
import kz.gov.pki.knca.applet.utils.Privileged;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KeyStoreEntry;

import org.apache.log4j.Logger;

import talralix.KeyStoreUtil;
import talralix.Storage;

public class MainApplet extends JApplet {

    private static Logger log = Logger.getLogger(MainApplet.class.getName());

    public MainApplet() {
        if (Security.getProvider(KalkanProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new KalkanProvider());
        }
    }

    public ResultWrapper browseKeyStore(String storageName, String fileExtension, String currentDirectory) {
        Storage storage = Storage.get(storageName);
        if (storage == null) {
            return new ResultWrapper(AECodes.UNKNOWN_STORAGE.toString());
        }
        if (storage.isToken()) {
            TokenChooserDialog tokenChooserDialog = new TokenChooserDialog(storage);
            // The dialog is modal, so setVisible blocks until OK is pressed or the window is
            // closed, and the choice is read only after that.
            tokenChooserDialog.setVisible(true);
            ResultWrapper rw = tokenChooserDialog.getSelectedStorage();
            tokenChooserDialog.dispose();
            return rw;
        }
        return showFileChooser(fileExtension, currentDirectory);
    }

    public ResultWrapper showFileChooser(String fileExtension, String currentDirectory) {
        try {
            FileChooserDialog fileChooserDialog = Privileged.doConstructFileChooserDialog(fileExtension, currentDirectory);
            ResultWrapper rw = new ResultWrapper();
            rw.setResult(fileChooserDialog.getSelectedFilePath());
            fileChooserDialog.dispose();
            return rw;
        } catch (PrivilegedActionException e) {
            log.error(null, e);
            return new ResultWrapper(AECodes.PRIVILEGED_ACTION_EXCEPTION.toString());
        }
    }

    /**
     * One line per key of the given certificate type (all keys with a certificate for an empty type):
     * algorithm|owner's common name|certificate serial number|alias.
     */
    public ResultWrapper getKeys(String storageName, String storagePath, String password, String certificateType) {
        Storage storage = Storage.get(storageName);
        if (storage == null) {
            return new ResultWrapper(AECodes.UNKNOWN_STORAGE.toString());
        }
        KNCACertificateType type = null;
        try {
            if (certificateType != null && !certificateType.isEmpty()) {
                type = KNCACertificateType.valueOf(certificateType);
            }
        } catch (IllegalArgumentException e) {
            return new ResultWrapper(AECodes.UNKNOWN_CERTIFICATE_TYPE.toString());
        }
        try {
            KalkanProvider provider = new KalkanProvider();
            // A null password fails here and comes back as LOAD_KEYSTORE_ERROR, like every
            // exception in this block, a subject without a CN included.
            KeyStore keyStore = KeyStoreUtil.getKeyStore(storage, storagePath, password.toCharArray(), provider);
            Map<String, KeyStoreEntry> entries = KeyStoreUtil.getKeyStoreEntries(keyStore, password.toCharArray(), type);
            StringBuilder sb = new StringBuilder();
            for (KeyStoreEntry entry : entries.values()) {
                X509Certificate cert = entry.getCertificate();
                if (cert == null) {
                    continue;
                }
                String cn = (String) new X509Name(cert.getSubjectX500Principal().getName()).getValues(X509Name.CN).get(0);
                sb.append(sb.length() == 0 ? "" : "\n").append(entry.getAlgorithm()).append('|').append(cn).append('|')
                        .append(cert.getSerialNumber().toString(16)).append('|').append(entry.getAlias());
            }
            if (sb.length() == 0) {
                return new ResultWrapper(AECodes.EMPTY_KEY_LIST.toString());
            }
            ResultWrapper rw = new ResultWrapper();
            rw.setResult(sb.toString());
            return rw;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ResultWrapper(AECodes.LOAD_KEYSTORE_ERROR.toString());
        }
    }

    public ResultWrapper getSubjectDN(String storageName, String storagePath, String alias, String password) {
        Storage storage = Storage.get(storageName);
        if (storage == null) {
            return new ResultWrapper(AECodes.UNKNOWN_STORAGE.toString());
        }
        try {
            KeyStore keyStore = KeyStoreUtil.getKeyStore(storage, storagePath, password.toCharArray(), new KalkanProvider());
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            // An unknown alias or a key with no certificate gives EMPTY_KEY_LIST, not an error of
            // its own.
            if (cert == null) {
                return new ResultWrapper(AECodes.EMPTY_KEY_LIST.toString());
            }
            ResultWrapper rw = new ResultWrapper();
            rw.setResult(cert.getSubjectDN().getName());
            return rw;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ResultWrapper(AECodes.LOAD_KEYSTORE_ERROR.toString());
        }
    }
}
