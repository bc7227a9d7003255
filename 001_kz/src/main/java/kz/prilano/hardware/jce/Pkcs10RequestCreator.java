/*
 * Builds a DER-encoded PKCS#10 certification request whose signature is produced by a CryptoObject
 * device. createPkcs10 first builds the SubjectPublicKeyInfo, whose layout is chosen by
 * privateKey.getAlgId(): codes 1 and 2 are treated as GOST and codes 3 to 8 as RSA. It then
 * DER-encodes the CertificationRequestInfo, hashes it, has the device sign the hash, and assembles
 * the final request. All inputs are fixed in the constructor, and any other algorithm code throws
 * JCEHardwareException.
 */
package kz.prilano.hardware.jce;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import kz.prilano.hardware.asn1.ASN1EncodableVector;
import kz.prilano.hardware.asn1.ASN1Set;
import kz.prilano.hardware.asn1.DERBitString;
import kz.prilano.hardware.asn1.DEREncodable;
import kz.prilano.hardware.asn1.DERInteger;
import kz.prilano.hardware.asn1.DERNull;
import kz.prilano.hardware.asn1.DERObjectIdentifier;
import kz.prilano.hardware.asn1.DEROctetString;
import kz.prilano.hardware.asn1.DERSequence;
import kz.prilano.hardware.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.hardware.asn1.pkcs.CertificationRequest;
import kz.prilano.hardware.asn1.pkcs.CertificationRequestInfo;
import kz.prilano.hardware.asn1.x509.AlgorithmIdentifier;
import kz.prilano.hardware.asn1.x509.SubjectPublicKeyInfo;
import kz.prilano.hardware.asn1.x509.X509Name;
import kz.prilano.hardware.asn1.x509.X509ObjectIdentifiers;
import kz.prilano.hardware.crypto.GOST3411Digest;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.util.UtilCM;

public class Pkcs10RequestCreator {

    private X509Name subject;                   //Владелец
    private JCEPrivateKey privateKey;           //Закрытый ключ
    private JCEPublicKey publicKey;             //Открытый ключ
    private ASN1Set attributes;                 //Аттрибуты
    private CryptoObject cryptoObject;          //Устройство для выработки цифровой подписи
    /**
     * Compared with the GOST_34_310_KEY identifier to decide whether key parameters are emitted
     * and the 16-byte key prefixes are dropped.
     */
    private String publicKeyOid;                //OID алгоритма открытого ключа
    /**
     * Used only as the signature AlgorithmIdentifier, with NULL parameters, whatever hash
     * generateSignature actually computes.
     */
    private String signatureOid;                //OID алгоритма цифровой подписи

    /**
     * @param subject        Владелец открытого ключа
     * @param privateKey     Закрытый ключ
     * @param publicKey      Открытый ключ
     * @param attributes     Аттрибуты подписи
     * @param cryptoObject   Устройства для выработки цифровой подписи
     * @param publicKeyOid   OID алгоритма открытого ключа
     * @param signatureOid   OID алгоритма цифровой подписи
     */

    public Pkcs10RequestCreator(X509Name subject,
                                JCEPrivateKey privateKey,
                                JCEPublicKey publicKey,
                                ASN1Set attributes,
                                CryptoObject cryptoObject,
                                String publicKeyOid,
                                String signatureOid)
    {
        // References are stored without checks, so a null publicKeyOid, publicKey or privateKey
        // only fails later, as a NullPointerException inside createPkcs10.
        this.subject = subject;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.attributes = attributes;
        this.cryptoObject = cryptoObject;
        this.publicKeyOid = publicKeyOid;
        this.signatureOid = signatureOid;
    }

    /**
     * Метод для генерации запроса формата PKCS#10
     * @return PKCS#10 в виде массива байт
     * @throws NoSuchAlgorithmException
     */
    public byte[] createPkcs10() throws NoSuchAlgorithmException {

        //1. Информация об открытом ключе для PKCS#10
        SubjectPublicKeyInfo subjectPublicKeyInfo = generateSubjectPublicKeyInfo();

        //2. Информация для запроса формата PKCS#10
        CertificationRequestInfo certificationRequestInfo = new CertificationRequestInfo(subject, subjectPublicKeyInfo, attributes);

        //3. Создание подписи запроса
        byte[] tbs = certificationRequestInfo.getDEREncoded();
        // Passing false keeps RSA signatures in the byte order the device returns.
        Map map = generateSignature(tbs, false);
        // The casts depend on the exact keys put into the map by generateSignature, and a renamed
        // key yields null here.
        AlgorithmIdentifier algorithmIdentifier = (AlgorithmIdentifier)map.get("algorithmIdentifier");
        DERBitString signature = (DERBitString)map.get("signature");

        //4. Формирование запроса PKCS#10
        CertificationRequest certificationRequest = new CertificationRequest(certificationRequestInfo, algorithmIdentifier, signature);
        return certificationRequest.getDEREncoded();
    }

    /**
     * Метод для генерации информации об открытом ключе для запроса PKCS#10
     * @return Информация об открытом ключе
     */
    private SubjectPublicKeyInfo generateSubjectPublicKeyInfo() {

        // The two prefixes differ only in bytes 4 and 5. Case 1 prepends the first and case 2 the
        // second.
        byte[] publicKeyPrefixSignature = {0x06, 0x02, 0x00, 0x00, 0x3A, (byte) 0xAA, 0x00, 0x00, 0x00, 0x45, 0x43, 0x31, 0x00, 0x02, 0x00, 0x00};
        byte[] publicKeyPrefixKeyExchange = {0x06, 0x02, 0x00, 0x00, 0x45, (byte) 0xA0, 0x00, 0x00, 0x00, 0x45, 0x43, 0x31, 0x00, 0x02, 0x00, 0x00};

        DEREncodable parameters = null;
        byte[] pKey = publicKey.getpKey();

        // For this OID both prefixes become null, so concat returns the reversed key alone. The
        // parameters become a SEQUENCE of the two fixed OIDs below. For any other OID the
        // parameters stay null.
        if (publicKeyOid.equals(KZObjectIndentifiers.GOST_34_310_KEY.getId())) {

            publicKeyPrefixSignature = null;
            publicKeyPrefixKeyExchange = null;

            DERObjectIdentifier parameter1 = new DERObjectIdentifier("1.2.398.3.10.1.1.1.1.1");
            DERObjectIdentifier parameter2 = new DERObjectIdentifier("1.2.398.3.10.1.3.1.1.0");

            ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();

            asn1EncodableVector.add(parameter1);
            asn1EncodableVector.add(parameter2);

            parameters = new DERSequence(asn1EncodableVector);
        }

        switch (privateKey.getAlgId()) {
            //Подписывающий ГОСТ
            case 0x01:

                //Разворачиваем все байты
                pKey = UtilCM.reverseParts(pKey, 0);

                //Приписываем 16 байт, описывающих параметры открытого ключа
                pKey = UtilCM.concat(publicKeyPrefixSignature, pKey);

                break;

            //Шифрующий ГОСТ
            case 0x02:

                //Разворачиваем все байты
                pKey = UtilCM.reverseParts(pKey, 0);

                //Приписываем 16 байт, описывающих параметры открытого ключа
                pKey = UtilCM.concat(publicKeyPrefixKeyExchange, pKey);

                break;

            //RSA
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:

                // The public exponent is always 0x010001 (65537), not taken from the key, and pKey
                // is used as the modulus.
                byte[] publicExp = new byte[]{0x01, 0x00, 0x01};

                ASN1EncodableVector seq1 = new ASN1EncodableVector();
                seq1.add(new DERInteger(pKey));
                seq1.add(new DERInteger(publicExp));

                // pKey is replaced by the DER encoding of SEQUENCE {modulus, exponent}.
                pKey = new DERSequence(seq1).getDEREncoded();

                break;

            default:

                // %d prints the algorithm code in decimal, so 0x0A appears as 10.
                String message = String.format("Unknown algorithm: %d", privateKey.getAlgId());
                throw new JCEHardwareException(message);
        }

        // The OID is taken as given. The parameters are null unless the GOST_34_310_KEY branch
        // ran.
        AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(new DERObjectIdentifier(publicKeyOid), parameters);
        return new SubjectPublicKeyInfo(algorithmIdentifier, pKey);
    }

    /**
     * Returns a map with "algorithmIdentifier" and "signature". The hash form and the
     * post-processing of the signature both depend on the algorithm code checked in each switch.
     */
    private Map generateSignature(byte[] tbs, boolean invertRsaSignature) throws NoSuchAlgorithmException {

        byte[] hash = null;

        switch (privateKey.getAlgId()) {
            //ГОСТ
            case 0x01:
            case 0x02: {

                //Вычисляем хеш
                hash = new byte[32];

                // GOST 34.11 writes a 32-byte digest into hash, and the whole array is then
                // reversed end to end, so byte 0 moves to byte 31. This differs from the
                // half-by-half reversal used for keys and signatures.
                GOST3411Digest gost3411Digest = new GOST3411Digest();
                gost3411Digest.update(tbs, 0, tbs.length);
                gost3411Digest.doFinal(hash, 0);

                //Инвертируем хеш
                hash = UtilCM.inverseCopyByte(hash, 0, hash.length);

                break;
            }

            //RSA
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08: {

                // SHA1 gives a 20-byte digest.
                MessageDigest md = MessageDigest.getInstance("SHA1");

                md.reset();
                hash = md.digest(tbs);// хеш

                // The digest is wrapped as SEQUENCE {AlgorithmIdentifier(SHA1, NULL), OCTET STRING
                // digest}, so the device receives this DER encoding rather than the raw hash.
                ASN1EncodableVector seq2 = new ASN1EncodableVector();
                seq2.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, new DERNull()));
                seq2.add(new DEROctetString(hash));

                hash = new DERSequence(seq2).getDEREncoded();

                break;
            }

            default:

                String message = String.format("Unknown algorithm: %d", privateKey.getAlgId());
                throw new JCEHardwareException(message);
        }

        // The device signs the prepared hash with the private key. The bytes it returns are then
        // adjusted per algorithm below.
        byte[] sign = cryptoObject.signature(privateKey, hash);

        switch (privateKey.getAlgId()) {
            //ГОСТ
            case 0x01:
            case 0x02:

                //Разворачиваем все байты подписи
                sign = UtilCM.reverseParts(sign, 0);

                break;

            //RSA
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:

                // Reverses the whole RSA signature only when requested. createPkcs10 passes false,
                // so there the bytes pass through unchanged.
                if (invertRsaSignature) {

                    //Инвертируем подпись
                    sign = UtilCM.inverseByte(sign);
                }
                break;

            default:
                String message = String.format("Unknown algorithm: %d", privateKey.getAlgId());
                throw new JCEHardwareException(message);
        }

        Map<String, Object> map = new HashMap<String, Object>();

        // The algorithm identifier always carries signatureOid with NULL parameters, for GOST and
        // RSA alike.
        map.put("algorithmIdentifier", new AlgorithmIdentifier(new DERObjectIdentifier(signatureOid), new DERNull()));
        // The signature bytes are wrapped whole as a BIT STRING.
        map.put("signature", new DERBitString(sign));

        return map;
    }
}
