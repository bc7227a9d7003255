/*
 * Base for hardware token crypto objects: static factories pick a concrete implementation by
 * device name or by scanning attached readers, set devName and algName, and (except the name-only
 * factory) call init with reader and library parameters. Subclasses supply the device operations
 * such as signing, key listing and password handling, and the shared methods here build on them.
 * generateSignature hashes and formats the to-be-signed bytes according to the key algorithm,
 * calls the subclass signature(), and returns the encoded result, while generatePKCS10 hands this
 * object to a request builder. verify and generateTimestampRequest depend on algName, so an object
 * should come from a factory before they are used.
 */
package kz.prilano.hardware.jce;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kz.prilano.hardware.asn1.ASN1EncodableVector;
import kz.prilano.hardware.asn1.ASN1Set;
import kz.prilano.hardware.asn1.DERBitString;
import kz.prilano.hardware.asn1.DERInteger;
import kz.prilano.hardware.asn1.DERNull;
import kz.prilano.hardware.asn1.DERObjectIdentifier;
import kz.prilano.hardware.asn1.DEROctetString;
import kz.prilano.hardware.asn1.DERSequence;
import kz.prilano.hardware.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.hardware.asn1.pkcs.PKCSObjectIdentifiers;
import kz.prilano.hardware.asn1.x509.AlgorithmIdentifier;
import kz.prilano.hardware.asn1.x509.SubjectPublicKeyInfo;
import kz.prilano.hardware.asn1.x509.X509Name;
import kz.prilano.hardware.asn1.x509.X509ObjectIdentifiers;
import kz.prilano.hardware.cms.CMSProcessable;
import kz.prilano.hardware.cms.CMSProcessableByteArray;
import kz.prilano.hardware.cms.CMSProcessableFile;
import kz.prilano.hardware.crypto.DeviceList;
import kz.prilano.hardware.crypto.GOST3411Digest;
import kz.prilano.hardware.crypto.params.DeviceParameter;
import kz.prilano.hardware.crypto.pcsc.PcscGammaObject;
import kz.prilano.hardware.crypto.pcsc.PcscHelper;
import kz.prilano.hardware.crypto.pcsc.jacarta.aladdin.AladdinJaCartaHelper;
import kz.prilano.hardware.crypto.pcsc.jacarta.gamma.GammaJaCartaGammaObject;
import kz.prilano.hardware.crypto.pcsc.javatoken.gamma.GammaJavaTokenGammaObject;
import kz.prilano.hardware.crypto.pcsc.kztoken.KzTokenGammaObject;
import kz.prilano.hardware.crypto.pkcs11.PKCS11Helper;
import kz.prilano.hardware.crypto.software.SignatureVerifier;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.jce.param.CryptoParam;
import kz.prilano.hardware.jce.param.PKCS11Param;
import kz.prilano.hardware.jce.param.PcscParam;
import kz.prilano.hardware.tsp.TSPAlgorithms;
import kz.prilano.hardware.tsp.TimeStampRequest;
import kz.prilano.hardware.tsp.TimeStampRequestGenerator;
import kz.prilano.hardware.util.UtilCM;

/**
 * Абстрактный класс
 *
 */
public abstract class CryptoObject {
    /** Имя устройства */
    protected String devName;
    /**
     * Алгоритм
     */
    protected String algName;
    /** Размер буфера по умолчанию */
    private final int DEFAULT_BUF_SIZE = 32768;

    /** JaCarta */
    public static final String JACARTA = "JaCarta";
    /** ALADDIN_JACARTA */
    public static final String ALADDIN_JACARTA = "AladdinJaCarta";
    /** GAMMA_JACARTA */
    public static final String GAMMA_JACARTA = "GammaJaCarta";
    /** GAMMA_JAVA_TOKEN */
    public static final String GAMMA_JAVA_TOKEN = "JavaToken";
    /** RU_TOKEN */
    public static final String RU_TOKEN = "RuToken";
    /** KZ_TOKEN */
    public static final String KZ_TOKEN = "KzToken";
    /** SAFENET_TOKEN */
    public static final String SAFENET_TOKEN = "SafeNetToken";
    /** JACARTA_TOKEN */
    public static final String JACARTA_TOKEN = "JaCartaToken";

    /** GOST */
    public static final String GOST = "gost";
    /** RSA */
    public static final String RSA = "rsa";

    /**
     * Проверка подписи
     */
    private SignatureVerifier signatureVerifier = null;

    /**
     * Возвращает инстанцию крипто-объекта
     *
     * params - информация об используемом устройстве
     */
    public static CryptoObject getInstance(Map params){
        // Both keys are read from the caller's map; algorithm must be present, since it is
        // compared with equals right away.
        String reader = (String) params.get("reader");
        String algorithm = (String) params.get("algorithm");

        // Only the GOST and RSA values pass; any other value is rejected before any device is
        // queried.
        if((!algorithm.equals(GOST)) && (!algorithm.equals(RSA)))
            throw new JCEHardwareException("Unknown algorithm: " + algorithm);

        CryptoObject cryptoObject = null;

        // A non-blank reader pins the search to that reader; a null or whitespace-only value falls
        // through to auto-detection by algorithm.
        if((reader != null) && (reader.trim().length() != 0)){
            // Lists the attached devices so the entry whose reader name matches exactly can be
            // found.
            List<DeviceParameter> devices = DeviceList.listOfDevices("");
            for(DeviceParameter deviceParameter : devices){
                if(!deviceParameter.getReaderName().equals(reader))
                    continue;

                // The first entry with the requested reader decides the outcome: if it lacks the
                // algorithm or a device name for it, the method throws instead of checking later
                // entries.
                if(algorithm.equals(GOST) && (deviceParameter.isGost()
                        && (deviceParameter.getGostDeviceName() != null))){
                    cryptoObject = getInstance(deviceParameter.getGostDeviceName(), algorithm);
                    // The concrete class decides the parameter type: PC/SC objects need only the
                    // reader, while PKCS#11 objects also need the GOST library name and the GOST
                    // flag.
                    if(PcscHelper.isPcscGammaObject(cryptoObject)){
                        cryptoObject.init(new PcscParam(reader));
                    }else if(PKCS11Helper.isPKCS11Object(cryptoObject)){
                        cryptoObject.init(new PKCS11Param(reader,
                                deviceParameter.getLibraryName(GOST),
                                GOST));
                    }else
                        throw new JCEHardwareException("Unknown crypto object: "
                                + cryptoObject.getClass().getName());
                }else if(algorithm.equals(RSA) && (deviceParameter.isRsa()
                        && (deviceParameter.getRsaDeviceName() != null))){
                    // Under RSA every accepted name yields a PKCS#11 object, so it is initialised
                    // with the reader and the RSA library without a type check.
                    cryptoObject = getInstance(deviceParameter.getRsaDeviceName(), algorithm);
                    cryptoObject.init(new PKCS11Param(reader,
                            deviceParameter.getLibraryName(RSA)));
                }else
                    throw new JCEHardwareException("Cannot create instance of object");

                // Stops at the matching reader, so only one object is created and initialised.
                break;
            }

            // Still null here means no listed device had this reader name.
            if(cryptoObject == null)
                throw new JCEHardwareException("Device with algorithm '"
                        + algorithm + "' was not found");

        }else{
            // Delegates to the single-argument factory, which chooses the reader itself.
            cryptoObject = CryptoObject.getInstance(algorithm);
        }

        return cryptoObject;
    }

    /**
     * Возвращает инстанцию крипто-объекта
     *
     * name - имя объекта
     * alg - алгоритм
     */
    public static CryptoObject getInstance(String name, String alg){
        CryptoObject ret = null;

        // Maps a device name to its implementation for each algorithm; a null or unknown name, or
        // an algorithm other than GOST and RSA, ends in IllegalArgumentException. Unlike the other
        // factories this one never calls init, so the caller must do so before any device
        // operation.
        if(alg.equals(GOST)){
            if((name != null) && name.equals(GAMMA_JACARTA))
                ret = new GammaJaCartaGammaObject();
            else if((name != null) && name.equals(GAMMA_JAVA_TOKEN))
                ret = new GammaJavaTokenGammaObject();
            else if((name != null) && name.equals(ALADDIN_JACARTA))
                ret = AladdinJaCartaHelper.createAladdinJaCartaGammaObject();
            else if((name != null) && name.equals(RU_TOKEN))
                ret = PKCS11Helper.createPKCS11GammaObject();
            else if((name != null) && name.equals(KZ_TOKEN))
                ret = new KzTokenGammaObject();
            else if((name != null) && name.equals(SAFENET_TOKEN))
                ret = PKCS11Helper.createSafeNetGostObject();
            else if((name != null) && name.equals(JACARTA_TOKEN))
                ret = PKCS11Helper.createJaCartaGostObject();
            else
                throw new IllegalArgumentException("Wrong device name \""
                        + name + "\" for algorithm \"" + alg + "\"");
        }else if(alg.equals(RSA)){
            // Under RSA each accepted name leads to the same PKCS#11 factory call; only the stored
            // devName differs.
            if((name != null) && name.equals(JACARTA))
                ret = PKCS11Helper.createPKCS11GammaObject();
            else if((name != null) && name.equals(GAMMA_JAVA_TOKEN))
                ret = PKCS11Helper.createPKCS11GammaObject();
            else if((name != null) && name.equals(RU_TOKEN))
                ret = PKCS11Helper.createPKCS11GammaObject();
            else if((name != null) && name.equals(KZ_TOKEN))
                ret = PKCS11Helper.createPKCS11GammaObject();
            else
                throw new IllegalArgumentException("Wrong device name \""
                        + name + "\" for algorithm \"" + alg + "\"");
        }else
            throw new IllegalArgumentException("Wrong device name \""
                    + name + "\" for algorithm \"" + alg + "\"");

        // Recording name and algorithm lets getDevName, getAlgName, verify and
        // generateTimestampRequest rely on them later.
        ret.devName = name;
        ret.algName = alg;

        return ret;
    }

    /**
     * Возвращает инстанцию крипто-объекта
     *
     * alg - алгоритм
     */
    public static CryptoObject getInstance(String alg){
        CryptoObject ret = null;
        String selectedReader = null;
        String selectedDevice = null;

        // Anything that is not GOST must be RSA; other values throw before devices are queried.
        if(!alg.equals(GOST)){
            if(!alg.equals(RSA))
                throw new IllegalArgumentException("Unknown algorithm: " + alg);

            // The map goes from reader name (key) to device name (value), as the lookup loop below
            // shows.
            Map<String, String> devicesWithReaders = PKCS11Helper.devices();
            String libraryName = null;

            // Device names are tried in a fixed priority order and the first one present wins,
            // each paired with its PKCS#11 library; for example, a map holding both the second and
            // the fourth name selects the second.
            if(devicesWithReaders.containsValue(JACARTA)){
                selectedDevice = JACARTA;
                libraryName = PKCS11Param.JACARTA_PKCS11_LIB_NAME;
            }else if(devicesWithReaders.containsValue(GAMMA_JAVA_TOKEN)){
                selectedDevice = GAMMA_JAVA_TOKEN;
                libraryName = PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME;
            }else if(devicesWithReaders.containsValue(RU_TOKEN)){
                selectedDevice = RU_TOKEN;
                libraryName = PKCS11Param.RUTOKEN_PKCS11_LIB_RSA_NAME;
            }else if(devicesWithReaders.containsValue(KZ_TOKEN)){
                selectedDevice = KZ_TOKEN;
                libraryName = PKCS11Param.KZTOKEN_PKCS11_LIB_NAME;
            }else
                throw new IllegalArgumentException("Device not found");

            // Every RSA device found here is served by the same PKCS#11 implementation.
            ret = PKCS11Helper.createPKCS11GammaObject();

            // Finds the reader that holds the chosen device; if several readers hold the same
            // device name, whichever the map's iteration yields first is used.
            Iterator iter = devicesWithReaders.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();

                if(((String)entry.getValue()).equals(selectedDevice)){
                    selectedReader = (String)entry.getKey();
                    break;
                }
            }

            if(ret != null)
                ret.init(new PKCS11Param(selectedReader, libraryName));
        }else{
            // GOST detection queries PC/SC readers instead, again as a map from reader name to
            // device name.
            Map<String, String> devicesWithReaders = PcscGammaObject.devices();

            // The same first-present-wins order runs over the seven GOST device names, creating
            // the matching implementation as it goes.
            if(devicesWithReaders.containsValue(GAMMA_JACARTA)){
                ret = new GammaJaCartaGammaObject();
                selectedDevice = GAMMA_JACARTA;
            }else if(devicesWithReaders.containsValue(GAMMA_JAVA_TOKEN)){
                ret = new GammaJavaTokenGammaObject();
                selectedDevice = GAMMA_JAVA_TOKEN;
            }else if(devicesWithReaders.containsValue(ALADDIN_JACARTA)){
                ret = AladdinJaCartaHelper.createAladdinJaCartaGammaObject();
                selectedDevice = ALADDIN_JACARTA;
            }else if(devicesWithReaders.containsValue(RU_TOKEN)){
                ret = PKCS11Helper.createPKCS11GammaObject();
                selectedDevice = RU_TOKEN;
            }else if(devicesWithReaders.containsValue(KZ_TOKEN)){
                ret = new KzTokenGammaObject();
                selectedDevice = KZ_TOKEN;
            }else if(devicesWithReaders.containsValue(SAFENET_TOKEN)){
                ret = PKCS11Helper.createSafeNetGostObject();
                selectedDevice = SAFENET_TOKEN;
            }else if(devicesWithReaders.containsValue(JACARTA_TOKEN)){
                ret = PKCS11Helper.createJaCartaGostObject();
                selectedDevice = JACARTA_TOKEN;
            }else
                throw new IllegalArgumentException("Device not found");

            Iterator iter = devicesWithReaders.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();

                if(((String)entry.getValue()).equals(selectedDevice)){
                    selectedReader = (String)entry.getKey();
                    break;
                }
            }

            if(ret != null){
                // PC/SC-based objects need only the reader; PKCS#11-based ones also need a library
                // and the GOST flag.
                if(!PKCS11Helper.isPKCS11Object(ret)){
                    ret.init(new PcscParam(selectedReader));
                }else{
                    String libraryName = null;
                    // The library comes from a second scan of the same map over four names in its
                    // own order, and that scan reassigns selectedDevice, so devName ends up as the
                    // name it found.
                    if(devicesWithReaders.containsValue(RU_TOKEN)){
                        selectedDevice = RU_TOKEN;
                        libraryName = PKCS11Param.RUTOKEN_PKCS11_LIB_GOST_NAME;
                    }else if(devicesWithReaders.containsValue(KZ_TOKEN)){
                        selectedDevice = KZ_TOKEN;
                        libraryName = PKCS11Param.KZTOKEN_PKCS11_LIB_NAME;
                    }else if(devicesWithReaders.containsValue(SAFENET_TOKEN)){
                        selectedDevice = SAFENET_TOKEN;
                        libraryName = PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME;
                    }else if(devicesWithReaders.containsValue(JACARTA_TOKEN)){
                        selectedDevice = JACARTA_TOKEN;
                        libraryName = PKCS11Param.JACARTA_PKCS11_LIB_NAME;
                    }else
                        throw new IllegalArgumentException("Device not found");

                    ret.init(new PKCS11Param(selectedReader,
                            libraryName, GOST));
                }
            }
        }

        // Both fields are set after init, so they hold the detected device name and the requested
        // algorithm.
        ret.devName = selectedDevice;
        ret.algName = alg;
        return ret;
    }

    /**
     * Инициализация объекта
     *
     * param - параметры
     */
    public abstract void init(CryptoParam param);

    /**
     * Создание ключевой пары
     *
     * keyType - тип ключа
     * declaredKey - алиас
     * password - пароль
     */
    public abstract JCEKeyPair createKey(int keyType, String declaredKey, String password);

    /**
     * Подпись данных подписи
     *
     * key - ключ, которым производится подпись
     * hash - хэш от входящего на подпись сообщения
     */
    public abstract byte[] signature(final JCEPrivateKey key, final byte[] hash);

    /**
     * Получить список ключей из контейнера
     *
     * password - пароль
     */
    public abstract Enumeration<JCEKeyPair> getKeyList(String password);

    /**
     * Сохранить сертификат
     *
     * certificate - сертификат
     * key - ключ, для которого записывается сертификат
     */
    public abstract void setCertificate(byte[] certificate, JCEPrivateKey key);

    /**
     * Проверка подписи
     *
     * publicKey - открытый ключ
     * hash - хэш от входящего на подпись сообщения
     * signature - значение подписи
     */
    public boolean verify(final byte[] publicKey, final byte[] hash, final byte[] signature){
        // The verifier is created on first use from algName and reused afterwards, so algName must
        // be set before the first call, and later changes to algName do not replace it.
        if(signatureVerifier == null)
            signatureVerifier = SignatureVerifier.getInstance(this.algName);

        return signatureVerifier.verify(publicKey, hash, signature);
    }

    /**
     * Удаление ключевой пары
     *
     * declaredKey - алиас
     * password - пароль
     */
    public abstract void deleteKey(String declaredKey, String password);

    /**
     * Проверка пароля
     *
     * password - пароль
     */
    public abstract boolean checkPassword(String password);

    /**
     * Изменение пароля
     *
     * oldPassword - старый пароль
     * newPassword - новый пароль
     */
    public abstract void changePassword(String oldPassword, String newPassword);

    /**
     * Проверка лицензии
     */
    public abstract boolean checkLicense();

    /**
     * Сгенерировать запрос на сертификат
     *
     * subject - имя субъекта
     * privateKey - закрытый ключ
     * publicKey - открытая ключ
     * attributes - атрибуты запроса на сертификат
     */
    public byte[] generatePKCS10(X509Name subject, JCEPrivateKey privateKey,
                                 JCEPublicKey publicKey, ASN1Set attributes)
            throws NoSuchAlgorithmException {

        String publicKeyOid = null, signatureOid = null;
        // The numeric algorithm id selects the OIDs: ids 1 and 2 differ only in the public key OID
        // and share one signature OID, ids 3 to 8 share the RSA key OID and the SHA-1 with RSA
        // signature OID, and any other id throws with the id in the message.
        switch (privateKey.getAlgId())
        {
            // ГОСТ
            case 1 :
                publicKeyOid = GammaObjectIndentifiers.gost34310_GammaTech_A.getId();
                signatureOid = GammaObjectIndentifiers.gost34310.getId();
                break;
            // ГОСТ (расширенный)
            case 2 :
                publicKeyOid = GammaObjectIndentifiers.gost34310_GammaTech_A_EX.getId();
                signatureOid = GammaObjectIndentifiers.gost34310.getId();
                break;
            // RSA
            case 3 :
            case 4 :
            case 5 :
            case 6 :
            case 7 :
            case 8 :
                publicKeyOid = PKCSObjectIdentifiers.rsaEncryption.getId();
                signatureOid = PKCSObjectIdentifiers.sha1WithRSAEncryption.getId();
                break;
            default :
                throw new JCEHardwareException(String.format("Unknown algorithm: %d", privateKey.getAlgId()));
        }

        // The builder receives this object together with both OIDs and returns the encoded
        // request.
        Pkcs10RequestCreator pkcs10RequestCreator = new Pkcs10RequestCreator(subject, privateKey,
                publicKey, attributes, this, publicKeyOid, signatureOid);

        return pkcs10RequestCreator.createPkcs10();
    }

    /**
     * Сгенерировать информацию об открытом ключе
     *
     * key - закрытый ключ
     * publicKey - открытая ключ
     */
    public SubjectPublicKeyInfo generateSubjectPublicKeyInfo(JCEPrivateKey key, JCEPublicKey publicKey){
        // Fixed header bytes placed before GOST public key bytes; id 2 overwrites bytes 4 and 5
        // below, which is why a fresh array is built on every call.
        byte[] publicKeyPrefix = new byte[] { 6, 2, 0, 0, 0x3a, (byte)0xaa, 0x0, 0x0, 0x0, 0x45, 0x43, 0x31 , 0x0, 0x2, 0x0, 0x0 };

        // Exponent bytes 01 00 01, i.e. 65537, used for every RSA key; the key's own bytes supply
        // the first INTEGER.
        byte[] publicExp = new byte[]{1, 0, 1};

        // The GOST OID is the default, so an id outside 1 to 8 keeps it, while ids 3 to 8 all
        // select the RSA encryption OID.
        String keyOid = GammaObjectIndentifiers.gost34310_GammaTech_A.getId();
        if(key.getAlgId() == 1)
            keyOid = GammaObjectIndentifiers.gost34310_GammaTech_A.getId();
        else if(key.getAlgId() == 2){
            keyOid = GammaObjectIndentifiers.gost34310_GammaTech_A_EX.getId();
            // For id 2 the header differs from id 1 in these two bytes only.
            publicKeyPrefix[4] = 0x45;
            publicKeyPrefix[5] = -96;
        }else if((key.getAlgId() == 3) ||
                (key.getAlgId() == 6)){
            keyOid = PKCSObjectIdentifiers.rsaEncryption.getId();
        }else if((key.getAlgId() == 4) ||
                (key.getAlgId() == 7)){
            keyOid = PKCSObjectIdentifiers.rsaEncryption.getId();
        }else if((key.getAlgId() == 5) ||
                    (key.getAlgId() == 8)){
            keyOid = PKCSObjectIdentifiers.rsaEncryption.getId();
        }

        byte[] pKey = publicKey.getpKey();
        // The key body is formatted by algorithm name, not by numeric id: ECGOST3410 keys go
        // through reverseParts and get the 16-byte header in front, RSA keys become a DER SEQUENCE
        // of two INTEGERs, and any other name keeps the raw bytes.
        if(key.getAlgorithm().equals("ECGOST3410")){
            pKey = UtilCM.reverseParts(pKey, 0);
            pKey = UtilCM.concat(publicKeyPrefix, pKey);
        }else if(key.getAlgorithm().equals("RSA")){
            ASN1EncodableVector seq1 = new ASN1EncodableVector();
            seq1.add(new DERInteger(pKey));
            seq1.add(new DERInteger(publicExp));

            pKey = (new DERSequence(seq1)).getDEREncoded();
        }

        // The parameters are an explicit DER NULL for GOST and RSA keys alike.
        return new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(
                        new DERObjectIdentifier(keyOid),
                        new DERNull().getDERObject()),
                pKey);
    }

    /**
     * Сгенерировать хэш на данные для генерации подписи
     *
     * tbs - данные, хэш, от которых подписывается (время, открытый ключ, имя подписчика и т.д.)
     * key - закрытый ключ
     * isRsaInverse - инвертировать подпись или нет (для протокола CMS)
     */
    public Map generateSignature(byte[] tbs, JCEPrivateKey key,
                                 boolean isRsaInverse)
                    throws NoSuchAlgorithmException {
        byte[] hash = null;

        // Hashing depends on the key's algorithm name: ECGOST3410 uses the 32-byte GOST 34.11
        // digest, RSA uses SHA-1.
        if(key.getAlgorithm().equals("ECGOST3410")){
            hash = new byte[32];

            // Хэш от данных
            GOST3411Digest gost3411Digest = new GOST3411Digest();
            gost3411Digest.update(tbs, 0, tbs.length);
            // doFinal fills the 32-byte buffer from offset 0, and the result then passes through
            // inverseCopyByte before signing.
            gost3411Digest.doFinal(hash, 0);

            // Инвертирование
            hash = UtilCM.inverseCopyByte(hash, 0, hash.length);
        }else if(key.getAlgorithm().equals("RSA")){
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.reset();
            hash = messageDigest.digest(tbs);

            // The 20-byte SHA-1 digest is wrapped as a DigestInfo, a SEQUENCE of the SHA-1
            // AlgorithmIdentifier with NULL parameters and an OCTET STRING, giving 35 DER bytes,
            // so signature() receives the full block rather than the bare digest.
            ASN1EncodableVector seq2 = new ASN1EncodableVector();
            seq2.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, new DERNull()));
            seq2.add(new DEROctetString(hash));

            hash = (new DERSequence(seq2)).getDEREncoded();
        }

        // The subclass signs the prepared value with the device key; all formatting before and
        // after happens in this method.
        byte[] sign = signature(key, hash);

        // The signature OID defaults to GOST; ECGOST3410 signatures go through reverseParts, and
        // RSA signatures go through inverseByte only when isRsaInverse is set.
        String signOid = GammaObjectIndentifiers.gost34310.getId();
        if(key.getAlgorithm().equals("ECGOST3410")){
            sign = UtilCM.reverseParts(sign, 0);
            signOid = GammaObjectIndentifiers.gost34310.getId();
        }else if(key.getAlgorithm().equals("RSA")){
            if(isRsaInverse)
                sign = UtilCM.inverseByte(sign);

            signOid = PKCSObjectIdentifiers.sha1WithRSAEncryption.getId();
        }

        // Callers read the result under the keys algorithmIdentifier and signature, with the
        // signature wrapped as a BIT STRING.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("algorithmIdentifier",
                new AlgorithmIdentifier(
                        new DERObjectIdentifier(signOid),
                        new DERNull()));
        map.put("signature",
                new DERBitString(sign));

        return map;
    }

    /**
     * Получить размер доступной памяти в контейнере
     */
    public abstract int getFreeMemorySize();

    /**
     * Получить серийный номера смарт-карты
     */
    public abstract String getSerialNumber();

    /**
     * Выработка общего ключа
     */
    public abstract byte[] makeDH(JCEPrivateKey key, byte[] first, byte[] second);

    /**
     * Сформировать запрос на штамп времени
     *
     * contentInfo - информация
     * reqPolicy - политика
     */
    public byte[] generateTimestampRequest(CMSProcessable contentInfo, String reqPolicy)
            throws IOException, NoSuchAlgorithmException{
        byte[] hash = null;
        String tspAlg = null;
        MessageDigest messageDigest = null;

        // The digest follows algName: RSA objects hash with SHA-1 and name it in the request,
        // while every other value uses the GOST 34.11 digest returned by JCEMessageDigest.
        if(this.getAlgName().equals(RSA)){
            tspAlg = TSPAlgorithms.SHA1;
            messageDigest = MessageDigest.getInstance("SHA1");
        }else {
            tspAlg = TSPAlgorithms.GOST3411;
            messageDigest = JCEMessageDigest.getInstance("");
        }

        messageDigest.reset();

        // File content is streamed, byte-array content is hashed in one update, and any other
        // CMSProcessable throws.
        if (contentInfo instanceof CMSProcessableFile) {
            File file = (File) contentInfo.getContent();
            FileInputStream fileInputStream = null;

            try {
                // Reads in 32768-byte chunks; for example, a 70000-byte file can give updates of
                // 32768, 32768 and 4464 bytes, and the loop ends when read returns -1.
                byte[] buf = new byte[DEFAULT_BUF_SIZE];
                fileInputStream = new FileInputStream(file);
                int len = 0;
                while ((len = fileInputStream.read(buf, 0, buf.length)) > 0)
                    messageDigest.update(buf, 0, len);
            } finally {
                // A failure to close is printed and swallowed, so it never replaces the digest
                // result or an earlier exception.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (contentInfo instanceof CMSProcessableByteArray) {
            byte[] text = (byte[]) contentInfo.getContent();
            messageDigest.update(text, 0, text.length);
        } else {
            throw new RuntimeException("Unknown content");
        }

        // One digest covers the whole content; the request carries only this hash, not the data
        // itself.
        hash = messageDigest.digest();

        // Создаем TimeStampRequestGenerator
        TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();

        // A null or blank policy is left out, and one the generator rejects is reported as
        // JCEHardwareException quoting the given text.
        if (reqPolicy != null && reqPolicy.trim().length() > 0) {
            try {
                reqGen.setReqPolicy(reqPolicy);
            } catch (Exception e) {
                throw new JCEHardwareException("Bad request policy: " + reqPolicy);
            }
        }

        // Asks the timestamp authority to include its certificate in the response.
        reqGen.setCertReq(true);

        // The current time in milliseconds serves as the nonce, so two requests made in the same
        // millisecond carry the same nonce.
        TimeStampRequest req = reqGen.generate(tspAlg,
                hash, BigInteger.valueOf(System.currentTimeMillis()));

        return req.getEncoded();
    }

    /**
     * Получить имя объекта
     */
    public String getDevName(){
        return devName;
    }

    /**
     * Получить имя алгоритма
     */
    public String getAlgName(){
        return algName;
    }
}
