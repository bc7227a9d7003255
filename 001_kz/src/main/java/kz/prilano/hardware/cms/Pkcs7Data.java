/*
 * Wraps a PKCS#7 blob for signature verification and content extraction. Constructors parse the
 * blob and can attach detached content from a file or a byte array. verify uses that content when
 * present and otherwise falls back to the embedded data, checking each signer against a
 * certificate found inside the blob.
 */
package kz.prilano.hardware.cms;

import java.io.File;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Collection;

import kz.prilano.hardware.crypto.RuntimeCryptoException;

/**
 * PKCS#7: проверка подписей и извлечение данных
 */
public class Pkcs7Data {
    private CMSSignedData signedData;
    /** Содержимое для отделенной подписи */
    private CMSProcessable detachedContent;

    public Pkcs7Data(byte[] pkcs7) throws Exception {
        this.signedData = new CMSSignedData(pkcs7);
    }

    public Pkcs7Data(byte[] pkcs7, File file) throws Exception {
        this(pkcs7);
        this.detachedContent = new CMSProcessableFile(file);
    }

    public Pkcs7Data(byte[] pkcs7, byte[] data) throws Exception {
        this(pkcs7);
        this.detachedContent = new CMSProcessableByteArray(data);
    }

    /**
     * Проверка всех подписей сертификатами из PKCS#7
     */
    public boolean verify() throws Exception {
        CMSProcessable content = detachedContent;
        if (content == null) {
            // getData throws when nothing is embedded, so a detached blob without supplied content
            // fails here.
            content = new CMSProcessableByteArray(getData());
        }
        CertStore store = signedData.getCertificatesAndCRLs("Collection", null);
        Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
        // A blob with no signers counts as not verified rather than trivially valid.
        if (signers.isEmpty()) {
            return false;
        }
        for (SignerInformation signer : signers) {
            // Certificates are matched by issuer and serial number, and only the first match is
            // used.
            Collection certificates = store.getCertificates(signer.getSID());
            if (certificates.isEmpty()) {
                throw new RuntimeCryptoException("Signer certificate was not found");
            }
            // Every signer must pass. The first failure returns false.
            if (!signer.verify((X509Certificate) certificates.iterator().next(), content)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Подписанные данные (для подписи с вложенными данными)
     */
    public byte[] getData() {
        byte[] data = signedData.getSignedContentBytes();
        if (data == null) {
            throw new RuntimeCryptoException("PKCS#7 has no attached data");
        }
        return data;
    }
}
