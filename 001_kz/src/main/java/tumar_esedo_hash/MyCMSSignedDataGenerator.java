/*
 * Builds a CMS signature over a digest computed elsewhere: generateWithMd stores the digest and
 * calls the inherited generate, and the overridden messageDigest returns that stored value in
 * place of hashing the content.
 */
package tumar_esedo_hash;

import kz.prilano.hardware.cms.CMSProcessable;
import kz.prilano.hardware.cms.CMSSignedData;
import kz.prilano.hardware.cms.CMSSignedDataGenerator;
import kz.prilano.hardware.jce.JCESignature;

/**
 * Формирование подписи CMS по готовому хэшу: атрибут messageDigest берётся из переданного хэша,
 * содержимое не хэшируется
 */
public class MyCMSSignedDataGenerator extends CMSSignedDataGenerator {
    /**
     * Stays set after generateWithMd, so later generate calls on this instance reuse it; null
     * falls back to normal hashing.
     */
    private byte[] digest;

    public CMSSignedData generateWithMd(String contentType, CMSProcessable content, byte[] digest, boolean encapsulate,
                                        JCESignature signature) throws Exception {
        this.digest = digest;
        return generate(contentType, content, encapsulate, signature);
    }

    @Override
    protected byte[] messageDigest(String digestOid, byte[] data) throws Exception {
        return digest != null ? digest : super.messageDigest(digestOid, data);
    }
}
