package talralix;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import kz.gov.pki.kalkan.asn1.DERObjectIdentifier;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.cms.Attribute;
import kz.gov.pki.kalkan.asn1.cms.AttributeTable;
import kz.gov.pki.kalkan.asn1.cms.CMSAttributes;
import kz.gov.pki.kalkan.asn1.ess.ESSCertIDv2;
import kz.gov.pki.kalkan.asn1.ess.SigningCertificateV2;
import kz.gov.pki.kalkan.asn1.nist.NISTObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.AlgorithmIdentifier;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.pki.provider.utils.model.SigningEntity;

/**
 * Содержит методы-утилиты для создания CMS-подписей.
 */
public class CMSUtil {

    /**
     * Создает подпись CAdES-BES: CMS, подписанные атрибуты которой несут сертификат подписавшего
     * (signingCertificateV2).
     *
     * @param keyStore хранилище ключей
     * @param alias алиас ключа
     * @param password пароль ключа
     * @param data подписываемые данные; null, если дайджест данных передан атрибутом messageDigest
     * @param encapsulate true, если данные вкладываются в подпись
     * @param caCerts сертификаты УЦ для цепочки сертификата или null (в подписи только сертификат подписавшего)
     * @param signedAttributes дополнительные подписанные атрибуты или null
     * @param unsignedAttributes неподписанные атрибуты или null
     * @param provider провайдер
     * @return подпись
     * @throws Exception
     */
    public static CMSSignedData createCAdES(KeyStore keyStore, String alias, char[] password, byte[] data, boolean encapsulate,
            java.util.List<X509Certificate> caCerts, AttributeTable signedAttributes, AttributeTable unsignedAttributes,
            Provider provider) throws Exception {
        SigningEntity signingEntity = caCerts == null ? KeyStoreUtil.getSigningEntity(keyStore, alias, password)
                : KeyStoreUtil.getSigningEntityChained(keyStore, alias, password, caCerts);
        PrivateKey key = signingEntity.getKey();
        X509Certificate cert = signingEntity.getCertificate();
        if (key == null || cert == null) {
            throw new Exception("В хранилище нет ключа с сертификатом для алиаса " + alias);
        }
        Hashtable attributes = signedAttributes == null ? new Hashtable() : signedAttributes.toHashtable();
        byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        attributes.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2[] {
                    new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), certHash) }))));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSigner(key, cert, getDigestOID(key, cert), new AttributeTable(attributes), unsignedAttributes);
        gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(signingEntity.getCertificateChain()), provider));
        // тип содержимого - из атрибута contentType, если он задан (подпись ЕСЭДО), иначе data
        Attribute contentType = (Attribute) attributes.get(CMSAttributes.contentType);
        String eContentType = contentType == null ? CMSSignedDataGenerator.DATA
                : ((DERObjectIdentifier) contentType.getAttrValues().getObjectAt(0)).getId();
        return gen.generate(eContentType, data == null ? null : new CMSProcessableByteArray(data), encapsulate, provider);
    }

    /**
     * Возвращает идентификатор алгоритма дайджеста для ключа: ГОСТ 34.311-95 для ключей ГОСТ, для RSA - SHA-1
     * или SHA-256, как в подписи сертификата.
     */
    public static String getDigestOID(PrivateKey key, X509Certificate cert) {
        if (key.getAlgorithm().equals("RSA")) {
            return cert.getSigAlgOID().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())
                    ? CMSSignedDataGenerator.DIGEST_SHA1 : CMSSignedDataGenerator.DIGEST_SHA256;
        }
        return CMSSignedDataGenerator.DIGEST_GOST34311_95;
    }
}
