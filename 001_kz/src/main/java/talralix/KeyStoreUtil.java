package talralix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import kz.gov.pki.kalkan.asn1.ASN1Set;
import kz.gov.pki.kalkan.asn1.DERSet;
import kz.gov.pki.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.SubjectKeyIdentifier;
import kz.gov.pki.kalkan.asn1.x509.X509Extensions;
import kz.gov.pki.kalkan.asn1.x509.X509ExtensionsGenerator;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.pcsc.TokenDispatcher;
import kz.gov.pki.kalkan.pcsc.generators.AKAlgorithmParameterSpec;
import kz.gov.pki.kalkan.pcsc.tokens.AKToken;
import kz.gov.pki.kalkan.util.KALKANUtils;
import kz.gov.pki.kalkan.util.encoders.Hex;
import kz.gov.pki.kalkan.util.io.Streams;
import kz.gov.pki.kalkan.x509.X509Attribute;
import kz.gov.pki.knca.applet.utils.Privileged;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.CSRUtil;
import kz.gov.pki.provider.utils.PKIXUtil;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KeyStoreEntry;
import kz.gov.pki.reference.PublicPartInfo;

/**
 * Содержит методы-утилиты для работы с KeyStore'ом.
 * 
 */
public class KeyStoreUtil {
    // имя файла с системными корневыми сертификатами
    private static final String CA_CERTS_STORE = "/cacerts.jks";
    /**
     * Reader-name prefix used to keep these readers out of the slot lists of the other token
     * types.
     */
    private static final String KZTKN_PREFIX = "DigiFlow LLP. KAZTOKEN";

    private static final String P12_EXTENSION = "p12";
    private static final String JKS_EXTENSION = "jks";
    private static final String DOT = ".";

    /**
     * Lazily filled cache of the bundled CA certificates; null until the first successful load.
     */
    private static List<X509Certificate> defaultCACerts;

    /**
     * Загружает перечень номеров смарт-карт, которые
     * на момент вызова данного метода находятся в состоянии готовности.
     * 
     * @param specifiedStorage тип носителя
     * @return список смарт-карт, которые на момент вызова данного метода находятся в состоянии готовности
     * @throws ProviderUtilException
     */
    public static List<String> loadSlotList(Storage specifiedStorage) throws Exception {
        // Only token storages can be enumerated; file storages throw before any reader is touched.
        if (!specifiedStorage.isToken()) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION);
        }
        List<String> slotList = new ArrayList<String>();
        TerminalFactory factory = TerminalFactory.getDefault();
        List<CardTerminal> lReaders = factory.terminals().list();
        for (CardTerminal terminal : lReaders) {
            String tName = terminal.getName();
            System.out.println(tName + " = isPresent = " + terminal.isCardPresent());
            // Readers without an inserted card are ignored. If no card is present at all, the
            // result is an empty list even for storages that would otherwise throw below.
            if (terminal.isCardPresent()) {
                switch (specifiedStorage) {
                case AKEY:
                case KAZTOKEN: {
                    if (isSpecifiedToken(tName, specifiedStorage)) {
                        slotList.add(tName);
                    }
                    break;
                }
                case KZIDCARD: {
                    // Readers whose name starts with the KAZTOKEN prefix are never offered for
                    // this storage type.
                    if (!tName.startsWith(KZTKN_PREFIX)) {
                        if (isSpecifiedToken(tName, specifiedStorage)) {
                            // A slot is accepted only if an IIN can be read from it through
                            // getPublicPartInfo.
                            if (getPublicPartInfo(specifiedStorage, tName, PublicPartInfo.IIN) != null) {
                                slotList.add(tName);
                            }
                        }
                    }
                    break;
                }
                case ETOKEN_72K:
                case ETOKEN_5110:
                case JACARTA: {
                    if (!tName.startsWith(KZTKN_PREFIX)) {
                        if (isSpecifiedToken(tName, specifiedStorage)) {
                            System.out.println("tName = " + tName);
                            slotList.add(tName);
                        }
                    }
                    break;
                }
                case JKS: {
                	if (!tName.startsWith(KZTKN_PREFIX)) {
                        if (isSpecifiedToken(tName, specifiedStorage)) {
                            slotList.add(tName);
                        }
                	}
                	break;
                }
                case PKCS12: {
                	if (!tName.startsWith(KZTKN_PREFIX)) {
                        if (isSpecifiedToken(tName, specifiedStorage)) {
                            slotList.add(tName);
                        }
                	}
                    break;
                }
                // A storage type with no case here throws as soon as any reader has a card
                // present.
                default:
                    throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE, "Smartcard type is unknown!");
                }
            }
        }
        return slotList;
    }

    /**
     * Загружает специфическую с точки зрения удостоверения личности информацию о владельце.
     * 
     * @param info тип информации
     * @return содержимое информации о владельце
     * @throws Exception
     */
    public static String getPublicPartInfo(Storage storage, String tName, PublicPartInfo info) throws Exception {
        // Only KZIDCARD is accepted here; any other storage throws before a token is opened.
        if (!storage.equals(Storage.KZIDCARD)) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION);
        }
        // The token is opened without a password to read the public identity data. It is then
        // released through removeToken so the dispatcher does not keep it.
        AKToken token = TokenDispatcher.INSTANCE.instantiateToken(Storage.KZIDCARD.getName(), tName, null);
        try {
            return token.getPublicPartInfo(info.name());
        } finally {
            TokenDispatcher.INSTANCE.removeToken(token);
        }
    }

    /**
     * Возвращает новый экземпляр KeyStore'а.
     * 
     * @param storage тип носителя ключей
     * @param container путь к файлу на носителе или пустое значение для токен-устройств
     * @param password пароль для доступа к ключам
     * @return экземпляр KeyStore'а
     * @throws Exception
     */
    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(storage.getName(), provider.getName());
        InputStream inputStream = null;
        if (storage.isToken()) {
            // For tokens the container string itself is handed to the provider as the stream
            // content, not opened as a file.
            inputStream = Streams.fromString(container);
        } else {
            inputStream = Privileged.inStream(container);
        }
        try {
            Privileged.loadKeyStore(keyStore, inputStream, password);
        } finally {
            // Only file streams are closed here, also when loading fails; the token stream is
            // built from a string, and a new file key store (no container) has none.
            if (!storage.isToken() && inputStream != null) {
                inputStream.close();
            }
        }
        return keyStore;
    }

    /**
     * Возвращает перечень сертификатов с соответствующим приватным ключом, находящихся в KeyStore'е.
     * 
     * @param storage тип носителя ключей
     * @param container путь к файлу на носителе или пустое значение для токен-устройств
     * @param password пароль для доступа к ключам
     * @param provider провайдер
     * @return перечень сертификатов с соответствующим приватным ключом, находящихся в KeyStore'е
     * @throws Exception
     */
    @Deprecated
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container, char[] password, Provider provider) throws Exception {
        KeyStore keyStore = getKeyStore(storage, container, password, provider);
        Map<String, KeyStoreEntry> result = new HashMap<String, KeyStoreEntry>();
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            // Deprecated variant: it takes the algorithm from the certificate when present, and
            // otherwise from the private key.
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            if (cert != null) {
                result.put(alias, new KeyStoreEntry(alias, cert.getPublicKey().getAlgorithm(), cert));
            } else {
                try {
                    result.put(alias, new KeyStoreEntry(alias, keyStore.getKey(alias, password).getAlgorithm(), null));
                } catch (UnrecoverableKeyException e) {
                    // Only the INVALID_PRIVKEY failure is tolerated; it becomes an "UNKNOWN" entry
                    // without a certificate.
                    if (e.getMessage().contains(PCSCCode.INVALID_PRIVKEY.toString())) {
                        result.put(alias, new KeyStoreEntry(alias, "UNKNOWN", null));
                    } else {
                        throw e;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Возвращает перечень сертификатов с соответствующим приватным ключом, находящихся в KeyStore'е.
     * If requiredKNCACertificateType is NULL, all entries will be returned
     * @param storage тип носителя ключей
     * @param container путь к файлу на носителе или пустое значение для токен-устройств
     * @param requiredKNCACertificateType тип сертификата
     * @param password пароль для доступа к ключам
     * @return перечень сертификатов с соответствующим приватным ключом, находящихся в KeyStore'е
     * @throws Exception
     */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage, String container, KNCACertificateType requiredKNCACertificateType,
            char[] password, Provider provider) throws Exception {
        KeyStore keyStore = getKeyStore(storage, container, password, provider);
        return getKeyStoreEntries(keyStore, password, requiredKNCACertificateType);
    }

    /**
     * Возвращает перечень сертификатов с соответствующим приватным ключом, находящихся в KeyStore'е.
     * If requiredKNCACertificateType is NULL, all entries will be returned
     * @param keyStore KeyStore
     * @param password пароль для доступа к ключам
     * @param requiredKNCACertificateType тип сертификата
     * @return перечень сертификатов с соответствующим приватным ключом, находящихся в KeyStore'е
     * @throws Exception
     */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(KeyStore keyStore, char[] password, KNCACertificateType requiredKNCACertificateType) throws Exception {
        Map<String, KeyStoreEntry> result = new HashMap<String, KeyStoreEntry>();
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            // A null type lists every alias with its private key's algorithm, and the certificate
            // may be null. A key the token reports as INVALID_PRIVKEY is listed as "UNKNOWN"
            // without a certificate; other unrecoverable keys propagate.
            if (requiredKNCACertificateType == null) {
                try {
                    result.put(alias, new KeyStoreEntry(alias, keyStore.getKey(alias, password).getAlgorithm(), cert));
                } catch (UnrecoverableKeyException e) {
                    if (e.getMessage().contains(PCSCCode.INVALID_PRIVKEY.toString())) {
                        result.put(alias, new KeyStoreEntry(alias, "UNKNOWN", null));
                    } else {
                        throw e;
                    }
                }
            } else {
                // With a type given, only aliases that have a certificate of that KNCA type are
                // returned. Certificates whose type cannot be determined are skipped rather than
                // failing the whole listing.
                if (cert != null) {
                    try {
                        Set<KNCACertificateType> types = X509Util.getKNCACertificateType(cert);
                        if (types != null && types.contains(requiredKNCACertificateType)) {
                            result.put(alias, new KeyStoreEntry(alias, cert.getPublicKey().getAlgorithm(), cert));
                        }
                    } catch (ProviderUtilException e) {
                        if (!e.getCode().equals(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE)) {
                            throw e;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Возвращает перечень сертификатов с соответствующим приватным ключом, находящихся в KeyStore'е.
     * All entries will be returned
     * @param keyStore KeyStore
     * @param password пароль для доступа к ключам
     * @return перечень сертификатов с соответствующим приватным ключом, находящихся в KeyStore'е
     * @throws Exception
     */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(KeyStore keyStore, char[] password) throws Exception {
        return getKeyStoreEntries(keyStore, password, null);
    }

    /**
     * Возвращает подписывающую сущность с полной цепочкой сертификата.
     * @param keyStore KeyStore
     * @param alias алиаc приватного ключа
     * @param password пароль приватного ключа
     * @param caCerts список сертификатов УЦ
     * @return подписывающую сущность с полной цепочкой сертификата
     * @throws UnrecoverableKeyException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws ProviderUtilException
     */
    public static SigningEntity getSigningEntityChained(KeyStore keyStore, String alias, char[] password,
            List<X509Certificate> caCerts) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ProviderUtilException {
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
        List<X509Certificate> certChain = null;
        if (caCerts != null) {
            // allowExpired lets a chain be built even when some certificates in it have expired.
            // validate() throws if no chain can be built from caCerts.
            PKIXUtil pkixUtil = new PKIXUtil(cert, caCerts).allowExpired();
            pkixUtil.validate();
            certChain = pkixUtil.getCertificateChain();
        } else {
            // With no CA list, the chain holds only the end-entity certificate.
            certChain = new ArrayList<X509Certificate>();
            certChain.add(cert);
        }
        return new SigningEntity(key, certChain);
    }

    /**
     * Возвращает подписывающую сущность БЕЗ полной цепочки сертификата.
     * @param keyStore KeyStore
     * @param alias алиаc приватного ключа
     * @param password пароль приватного ключа
     * @return подписывающую сущность БЕЗ полной цепочки сертификата
     * @throws UnrecoverableKeyException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws ProviderUtilException
     */
    public static SigningEntity getSigningEntity(KeyStore keyStore, String alias, char[] password)
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ProviderUtilException {
        return getSigningEntityChained(keyStore, alias, password, null);
    }

    /**
     * Возвращает подписывающую сущность с полной цепочкой сертификата, используя
     * список доверенных УЦ системных сертификатов.
     * @param keyStore KeyStore
     * @param alias алиаc приватного ключа
     * @param password пароль приватного ключа
     * @return подписывающую сущность с полной цепочкой сертификата
     * @throws UnrecoverableKeyException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws ProviderUtilException
     */
    public static SigningEntity getSigningEntityDefaultChained(KeyStore keyStore, String alias, char[] password)
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, ProviderUtilException {
        // getDefaultCACerts returns null when the bundled store could not be read. In that case
        // the result silently falls back to a one-certificate chain.
        return getSigningEntityChained(keyStore, alias, password, getDefaultCACerts());
    }

    /**
     * Генерирует пару ключей с указанием алгоритма, размера ключа и данных субъекта
     * и возвращает PKCS#10.
     * 
     * @param storage тип носителя
     * @param container путь к файлу на носителе или токен-устройству
     * @param alias алиас
     * @param password пароль на ключи
     * @param signatureAlgorithmId идентификатор алгоритма подписи
     * @param keyLength длина ключа
     * @param subjectDN данные DN
     * @param provider провайдер
     * @return PKCS#10
     * @throws Exception
     */
    public static String genKeyPairAndGetCSR(Storage storage, String container,
            String alias, char[] password, String signatureAlgorithmId,
            int keyLength, X509Name subjectDN, X509ExtensionsGenerator extensionsGenerator, Provider provider) throws Exception {
        if (!validateSignatureAlgorithmId(signatureAlgorithmId)) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_ALGORITHM);
        }
        String csr = null;
        // для токенов keyId генерируется заранее, для файловых носителей - по открытому ключу
        String keyId = null;
        if (storage.isToken()) {
            // A token key id is 12 random bytes, hex-encoded to 24 characters. It is fixed before
            // generation because the token needs the alias at key creation.
            keyId = genKeyId();
            if (storage.equals(Storage.KZIDCARD)) {
                if (alias == null || alias.isEmpty()) {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.KZIDCARD_EMPTY_ALIAS, "\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd.");
                }
                validateKZIDCARDOwner(container, subjectDN);
                // On an ID card the caller's alias becomes a prefix. For example, "sign" plus the
                // 24-character id gives a 28-character alias.
                alias = alias + keyId;
            } else {
                // для остальных токенов алиасом служит keyId
                alias = keyId;
            }
        }
        // File storages get a null container here, so a new empty keystore is loaded rather than
        // an existing file. Tokens load the device named by the container.
        KeyStore keyStore = getKeyStore(storage, !storage.isToken() ? null : container, password, provider);
        KeyPairGenerator keyPairGenerator = getKeyPairGenerator(storage, container, alias, signatureAlgorithmId, keyLength, provider);
        KeyPair keyPair = keyPairGenerator.genKeyPair();
        if (!storage.isToken()) {
            if (keyId == null) {
                // File keys have no pre-generated id, so the id is derived from the generated
                // public key. This is also the alias for the key entry.
                keyId = KALKANUtils.getKeyIdFromPK(keyPair.getPublic());
            }
        	// The entry's chain holds a single null certificate because no certificate exists
        	// until the CSR is answered.
        	keyStore.setKeyEntry(keyId, keyPair.getPrivate(), password, new Certificate[] {null});
        }
        if (extensionsGenerator == null) {
            extensionsGenerator = new X509ExtensionsGenerator();
        }
        // The key id is decoded from hex into the SubjectKeyIdentifier, so it must be a hex
        // string. The generator passed in by the caller is modified here, so reusing it across
        // calls adds this extension again each time.
        extensionsGenerator.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifier(Hex.decode(keyId)).getDEREncoded());
        // The extensions go into the CSR as a PKCS#9 extensionRequest attribute.
        ASN1Set extensionSet = new DERSet(new X509Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest.getId(), extensionsGenerator.generate()));
        csr = CSRUtil.genPKCS10CertificationRequest(signatureAlgorithmId,
                subjectDN, keyPair.getPublic(), extensionSet, keyPair.getPrivate());
        store(getKeyStoreAbsoluteFileName(storage.name(), container, signatureAlgorithmId, keyId), keyStore, password);
        return csr;
    }

    /**
     * Добавляет сертификат X509 в KeyStore.
     * 
     * @param storage тип устройства с ключевой парой
     * @param container путь к файлу на носителе или пустое значение для токен-устройств
     * @param password пароль для доступа к хранилищу ключей
     * @param x509Certificate сертификат
     * @param provider провайдер
     * @return путь к файлу на файловой системе или на носителе с информацией о сохраненном сертификате
     * @throws Exception
     */
    public static String setX509Certificate(Storage storage, String container,
            char[] password, X509Certificate x509Certificate, Provider provider) throws Exception {
        boolean needsToBeRenamed = false;
        String result = null;
        String alias = X509Util.getKeyId(x509Certificate);
        if (!storage.isToken()) {
        	// File storages look in the container directory for the keystore file that already
        	// holds the key with this id, which is the certificate's key id.
        	result = getSuitableKeySoreFilePath(storage, container, alias, password, provider);
            Set<KNCACertificateType> types = null;
            try {
                types = X509Util.getKNCACertificateType(x509Certificate);
            } catch (ProviderUtilException e) {
                if (!e.getCode().equals(ProviderUtilExceptionCode.UNKNOWN_KNCA_CERTIFICATE_TYPE)) {
                    throw e;
                }
            }
            // A certificate whose type is unknown is still stored, but it is never marked for
            // renaming.
            if (types != null && types.contains(KNCACertificateType.AUTHENTICATION)) {
                needsToBeRenamed = true;
            }
        } else {
            result = container;
        }
        KeyStore keyStore = getKeyStore(storage, result, password, provider);
        // The certificate is stored under the key id, so it lands beside the key generated
        // with that id.
        keyStore.setCertificateEntry(alias, x509Certificate);
        store(result, keyStore, password);
        // Автоматически переименовываем в AUTH_ в случае аутентификационного сертификата
        if (needsToBeRenamed) {
            // Authentication certificates get their file renamed with an AUTH_ prefix after
            // saving. The returned path is the renamed one.
            String newName = getAUTHFilePath(result);
            new File(result).renameTo(new File(newName));
            result = newName;
        }
        return result;
    }

    /**
     * Меняет пароль для хранилища ключей.
     * 
     * @param storage тип устройства с ключевой парой
     * @param container путь к файлу на носителе или пустое значение для токен-устройств
     * @param oldPassword старый пароль
     * @param newPassword новый пароль
     * @param provider провайдер
     * @throws Exception
     */
    public static void changePassword(Storage storage, String container,
            char[] oldPassword, char[] newPassword, Provider provider) throws Exception {
        // The new password is checked before anything is loaded, so a bad pattern leaves the store
        // untouched.
        validatePasswordPattern(storage, String.valueOf(newPassword));
        KeyStore keyStore = getKeyStore(storage, container, oldPassword, provider);
        if (storage.isToken()) {
        	// On tokens, storing with a null stream applies the new password on the device itself.
        	keyStore.store(null, newPassword);
        } else /** не токен */{
        	// The file is read a second time with a null type, so every alias is listed. A file
        	// with no entries is refused.
        	Map<String, KeyStoreEntry> aliasCertMap = getKeyStoreEntries(storage, container, null, oldPassword, provider);
            if (aliasCertMap == null || aliasCertMap.isEmpty()) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.CHANGE_PASSWORD_CONSTRAINT, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd.");
            }
            for (Iterator<String> it = aliasCertMap.keySet().iterator(); it.hasNext();) {
                if (aliasCertMap.get(it.next()) == null) {
                    throw new ProviderUtilException(ProviderUtilExceptionCode.CHANGE_PASSWORD_CONSTRAINT, "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd.");
                }
            }
            // The loaded keystore is saved under the new password to the same container path.
            store(container, keyStore, newPassword);
        }
        keyStore = null;
    }

    /**
     * Удаляет ключи из хранилища ключей. "null" передается в качестве пароля, если storage является токен-устройством.
     * 
     * @param storage тип устройства с ключевой парой
     * @param container путь к файлу на носителе или пустое значение для токен-устройств
     * @param password пароль доступа к хранилищу ключей
     * @param alias алиас
     * @param provider провайдер
     * @throws Exception
     */
    public static void deleteEntry(Storage storage, String container, char[] password, String alias, Provider provider) throws Exception {
        KeyStore keyStore = getKeyStore(storage, container, password, provider);
        if (storage.isToken()) {
            // Deletion is supported for tokens only. store(null, null) commits the removal on the
            // device, and file storages always throw.
            keyStore.deleteEntry(alias);
            keyStore.store(null, null);
            return;
        }
        throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION);
    }

    /**
     * Проверяет, является ли смарт-карта токеном указанного типа носителя.
     * 
     * @param tName имя смарт-карты
     * @return true, если имя смарт-карты принадлежит токену
     */
    private static boolean isSpecifiedToken(String tName, Storage storage) {
        try {
            // A token is matched by trying to open it as the given storage type. Any failure means
            // the reader is not that kind of token.
            AKToken at = TokenDispatcher.INSTANCE.instantiateToken(storage.getName(), tName, null);
            System.out.println("tokenid: " + at.getTokenId());
            // The probe token is released so later opens of the same reader start fresh.
            TokenDispatcher.INSTANCE.removeToken(at);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Ничего не выполняет.
     * @param keyStore KeyStore
     * @param password пароль для доступа к ключам
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws CertificateException
     */
    private static void loadKeyStore(Storage storage, String container, KeyStore keyStore, char[] password) throws NoSuchAlgorithmException, IOException, CertificateException {
    }

    /**
     * Сохраняет хранилище ключей: в файл container или, для токена, на само устройство.
     * @param container путь к файлу хранилища ключей
     * @param keyStore KeyStore
     * @param password пароль для доступа к ключам
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws CertificateException
     * @throws KeyStoreException
     */
    private static void store(String container, KeyStore keyStore, char[] password) throws NoSuchAlgorithmException, IOException, CertificateException, KeyStoreException {
        Storage storage = Storage.get(keyStore.getType());
        if (storage != null && storage.isToken()) {
            keyStore.store(null, password);
            return;
        }
        OutputStream outputStream = new FileOutputStream(container);
        try {
            keyStore.store(outputStream, password);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Возвращает генератор ключей.
     * 
     * @param storage тип устройства с ключевой парой
     * @param container путь к файлу на носителе или токен-устройству
     * @param alias алиас
     * @param signatureAlgorithmId идентификатор алгоритма подписи
     * @param keyLength длина ключа
     * @param provider провайдер
     * @return генератор ключей
     * @throws Exception
     */
    private static KeyPairGenerator getKeyPairGenerator(Storage storage,
            String container, String alias, String signatureAlgorithmId,
            int keyLength, Provider provider) throws Exception {
        // The algorithm OID doubles as the KeyPairGenerator algorithm name in the given provider.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(signatureAlgorithmId, provider.getName());
        if (storage.isToken()) {
            // Token keys are created on the device under the given container and alias. keyLength
            // is applied through setKeyLength after the spec is built.
            AKAlgorithmParameterSpec spec = new AKAlgorithmParameterSpec(container, alias, 2048);
            spec.setKeyLength(keyLength);
            keyPairGenerator.initialize(spec);
        } else /** не токен */{
            if (signatureAlgorithmId.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
                // RSA uses keyLength; the GOST branches below ignore it.
                keyPairGenerator.initialize(keyLength);
            } else if (signatureAlgorithmId.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
                keyPairGenerator.initialize(keyLength);
            } else if (signatureAlgorithmId.equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId())) {
                // A null spec leaves the provider's default parameters in place for this GOST
                // variant.
                keyPairGenerator.initialize(null);
            } else if (signatureAlgorithmId.equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
                // The KNCA GOST key uses this named parameter set regardless of keyLength.
                keyPairGenerator.initialize(new ECGenParameterSpec("Gost34310-2004-PKIGOVKZ-A"));
            } else {
                throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_ALGORITHM);
            }
        }
        return keyPairGenerator;
    }

    /**
     * Возвращает имя файла хранилища ключей, основываясь на алгоритме подписи.
     * 
     * @param storageName имя устройства с ключевой парой
     * @param container путь к файлу на носителе
     * @param signatureAlgorithmId идентификатор алгоритма подписи
     * @param keyId идентификатор ключа
     * @return имя файла хранилища ключей
     * @throws ProviderUtilException
     */
    private static String getKeyStoreAbsoluteFileName(String storageName, String container, String signatureAlgorithmId, String keyId) throws ProviderUtilException {
        String keyStoreAbsoluteFileName = "";
        if (signatureAlgorithmId.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
            // The file name prefix is taken from the algorithm, and unknown OIDs throw before any
            // path is built.
            keyStoreAbsoluteFileName = "RSA_";
        } else if (signatureAlgorithmId.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
            keyStoreAbsoluteFileName = "RSA256_";
        } else if (signatureAlgorithmId.equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId())) {
            keyStoreAbsoluteFileName = "GOSTGT_";
        } else if (signatureAlgorithmId.equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
            keyStoreAbsoluteFileName = "GOSTKNCA_";
        } else {
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_ALGORITHM);
        }
        keyStoreAbsoluteFileName += keyId;
        // The check is true only when the container does not already end with the separator. With
        // "/": "/keys" gives 0 < 4, so "/keys/GOSTKNCA_ab12" is built. "/keys/" gives 5 < 5, which
        // is false, so the separator is not doubled.
        if (container.lastIndexOf(System.getProperty("file.separator")) < container.length() - System.getProperty("file.separator").length()) {
            keyStoreAbsoluteFileName = container + System.getProperty("file.separator") + keyStoreAbsoluteFileName;
        } else {
            keyStoreAbsoluteFileName = container + keyStoreAbsoluteFileName;
        }
        // The ".p12" extension is used only when storageName equals Storage.PKCS12.getName(); any
        // other name gets ".jks".
        if (storageName.equals(Storage.PKCS12.getName())) {
            keyStoreAbsoluteFileName += DOT + P12_EXTENSION;
        } else {
            keyStoreAbsoluteFileName += DOT + JKS_EXTENSION;
        }
        return keyStoreAbsoluteFileName;
    }

    /**
     * Возвращает идентификатор ключа.
     * 
     * @return идентификатор ключа
     */
    private static String genKeyId() {
        SecureRandom sr = new SecureRandom();
        byte[] rnd = new byte[12];
        sr.nextBytes(rnd);
        return Hex.encodeStr(rnd);
    }

    /**
     * Проверяет имени алгоритма подписи.
     * 
     * @param signatureAlgorithmId идентификатор алгоритма подписи
     * @return true, если имя алгоритма подписи входит в список поддерживаемых
     */
    private static boolean validateSignatureAlgorithmId(String signatureAlgorithmId) {
        List<String> signatureAlgorithmIds = new ArrayList<String>();
        signatureAlgorithmIds.add(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId());
        signatureAlgorithmIds.add(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId());
        signatureAlgorithmIds.add(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId());
        signatureAlgorithmIds.add(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId());
        return signatureAlgorithmIds.contains(signatureAlgorithmId);
    }

    /**
     * Проверяет соответствие между данными Владельца и данными Заявителя для удостоверения личности РК.
     * 
     * @param container путь к файлу на носителе или токен-устройству
     * @param subjectDN данные субъекта
     * @throws Exception
     */
    private static void validateKZIDCARDOwner(String container, X509Name subjectDN) throws Exception {
        String ownerIin = getPublicPartInfo(Storage.KZIDCARD, container, PublicPartInfo.IIN).toUpperCase();
        String ownerLastName = getPublicPartInfo(Storage.KZIDCARD, container, PublicPartInfo.LASTNAME).toUpperCase();
        String ownerFirstName = getPublicPartInfo(Storage.KZIDCARD, container, PublicPartInfo.FIRSTNAME).toUpperCase();
        String ownerMiddleName = getPublicPartInfo(Storage.KZIDCARD, container, PublicPartInfo.MIDDLENAME).toUpperCase();

        // The first three characters of SERIALNUMBER are dropped before comparing with the card.
        // For example, "IIN" followed by 12 digits leaves just the 12 digits.
        String subjectIin = X509Util.getRdn(subjectDN, X509Name.SERIALNUMBER, 0);
        subjectIin = subjectIin != null ? subjectIin.substring(3) : null;
        String subjectCommonName = X509Util.getRdn(subjectDN, X509Name.CN, 0);
        String subjectLastName = X509Util.getRdn(subjectDN, X509Name.SURNAME, 0);
        // The first name is CN with the first occurrence of SURNAME removed, then trimmed. For
        // example, CN "IVANOV IVAN" with SURNAME "IVANOV" gives "IVAN". Pattern.quote keeps regex
        // characters in the surname literal.
        String subjectFirstName = (subjectCommonName != null && subjectLastName != null) ? subjectCommonName.replaceFirst(Pattern.quote(subjectLastName), "").trim() : null;
        // An empty remainder, such as when CN equals the surname, counts as no first name, so the
        // first-name check is skipped.
        if (subjectFirstName != null && subjectFirstName.isEmpty()) {
            subjectFirstName = null;
        }
        String subjectMiddleName = X509Util.getRdn(subjectDN, X509Name.G, 0);
        // The IIN must always match. Surname, first name and middle name are compared only when
        // the DN carries them. Card values are upper-cased but DN values are not, so a DN value in
        // lower case never matches.
        if (subjectIin == null || !subjectIin.equals(ownerIin)) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE, "ИИН владельца удостоверения личности и ИИН заявителя не совпадают");
        }
        if (subjectLastName != null) {
            if (ownerLastName == null || !subjectLastName.equals(ownerLastName)) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE, "Фамилия владельца удостоверения личности и фамилия заявителя не совпадают");
            }
        }
        if (subjectFirstName != null) {
            if (ownerFirstName == null || !subjectFirstName.equals(ownerFirstName)) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE, "Имя владельца удостоверения личности и имя заявителя не совпадают");
            }
        }
        if (subjectMiddleName != null) {
            if (ownerMiddleName == null || !subjectMiddleName.equals(ownerMiddleName)) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.INCORRECT_SUBJECTDN_VALUE, "Отчество владельца удостоверения личности и отчество заявителя не совпадают");
            }
        }
    }

    /**
     * Проверяет паттерн пароля.
     * 
     * @param storage тип носителя
     * @param newPassword пароль
     * @throws ProviderUtilException если пароль не соответствует техническим требованиям
     */
    private static void validatePasswordPattern(Storage storage, String newPassword) throws ProviderUtilException {
        if (newPassword == null || newPassword.isEmpty()) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_PASSWORD_PATTERN, "Пустой пароль не допускается.");
        }

        int maxLength;
        switch (storage) {
        case AKEY:
        case JACARTA:
        case PKCS12:
            maxLength = 32;
            break;
        case JKS:
            // JKS passwords are limited to 10 characters; all other listed storages allow 32.
            maxLength = 10;
            break;
        case KAZTOKEN:
        case KZIDCARD:
            maxLength = 32;
            break;
        default:
            // Storages not listed here, including ETOKEN_72K, cannot have their password changed.
            throw new ProviderUtilException(ProviderUtilExceptionCode.UNKNOWN_STORAGE_FOR_THE_CURRENT_OPERATION, "невозможно сменить пароль для указанного носителя ключей.");
        }
        Matcher matcher = null;
        if (storage == Storage.PKCS12) {
            // PKCS12 requires 6 to 32 characters from the allowed set, with at least one digit and
            // one Latin letter. So "abc123" passes, while "abcdef" and "12345" fail.
            matcher = Pattern.compile("^(?=.*\\d)(?=.*[a-zA-Z])[0-9a-z.?A-Z#$^+=!*()@%&_-]{6,32}$").matcher(newPassword);
        } else {
            // Other storages check only the character set. Length is limited by maxLength below,
            // and empty input was already rejected.
            matcher = Pattern.compile("[0-9a-z.?A-Z#$^+=!*()@%&_-]*$").matcher(newPassword);
        }
        if (newPassword.length() > maxLength || !matcher.matches()) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_PASSWORD_PATTERN, "Пароль должен содержать латинские буквы, а также цифры. Максимальная длина для указанного носителяключей - " + maxLength + " символов.");
        }
    }

    /**
     * Подбирает файл хранилища ключа по заданным параметрам. Возвращает абсолютный путь.
     * 
     * @param storage тип носителя
     * @param container путь к контейнеру ключей
     * @param alias алиас
     * @param password пароль от файла хранилища ключей
     * @param provider провайдер
     * @return абсолютный путь к файлу
     * @throws ProviderUtilException
     */
    private static String getSuitableKeySoreFilePath(Storage storage, String container, String alias, char[] password, Provider provider) throws Exception {
        if (container != null) {
            // listFiles is null when the container is not a readable directory, which ends in
            // KEYSTORE_FILE_NOT_FOUND.
            File[] listFile = new File(container).listFiles();
            if (listFile != null) {
                for (File f : listFile) {
                    String fileName = f.getName();
                    String extension = "";
                    int dotLastIndex = fileName.lastIndexOf('.');
                    // A leading dot does not count, so ".jks" has no extension and is skipped. The
                    // extension match ignores case.
                    if (dotLastIndex > 0) {
                        extension = fileName.substring(dotLastIndex + 1);
                    }

                    if (extension.equalsIgnoreCase(P12_EXTENSION) || extension.equalsIgnoreCase(JKS_EXTENSION)) {
                        KeyStore keyStore = null;
                        try {
                            keyStore = getKeyStore(storage, f.getAbsolutePath(), password, provider);
                        } catch (ProviderUtilException e) {
                            if (!e.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                            }
                        } catch (Exception e) {
                        }
                        // The first file in listing order that opens with this password and
                        // contains the alias is chosen.
                        if (keyStore != null && keyStore.containsAlias(alias)) {
                            return f.getAbsolutePath();
                        }
                    }
                }
            }
        }
        throw new ProviderUtilException(ProviderUtilExceptionCode.KEYSTORE_FILE_NOT_FOUND, "По указанному пути \"" + container
                + "\" отсутствует файл, предназначенный для хранения ключей с алиасом - " + alias + ".");
    }

    /**
     * Возвращает путь к файлу хранилища ключей с префиксом AUTH_.
     * 
     * @param container путь к файлу хранилища ключей
     * @return путь к файлу с префиксом AUTH_
     */
    private static String getAUTHFilePath(String container) {
        File f = new File(container);
        // An existing "AUTH_" or "auth_" prefix is kept as is, so a file is never prefixed twice.
        if (f.getName().startsWith("AUTH_") || f.getName().startsWith("auth_")) {
            return f.getAbsolutePath();
        } else {
            // For example, "/keys/RSA_ab12.jks" becomes "/keys/AUTH_RSA_ab12.jks" in the same
            // directory.
            return f.getParent() + File.separator + "AUTH_" + f.getName();
        }
    }

    /**
     * Возвращает список системных сертификатов
     * @return список системных сертификатов
     */
	public static List<X509Certificate> getDefaultCACerts() {
		// The CA list is loaded once and cached as an unmodifiable list. If loading fails, it
		// stays null and is retried on the next call.
		if (defaultCACerts == null) {
			try {
				List<X509Certificate> caCerts = new ArrayList<X509Certificate>();
				// The store is always read with the KALKAN provider, whatever provider the other
				// methods receive.
				KeyStore keyStore = KeyStore.getInstance("JKS", "KALKAN");
				// The resource path is absolute, so cacerts.jks is looked up at the classpath
				// root.
				try (InputStream caCertsStream = PKIXUtil.class.getResourceAsStream(CA_CERTS_STORE)) {
					keyStore.load(caCertsStream, "knca".toCharArray());
				}
				Enumeration<String> aliases = keyStore.aliases();
				while (aliases.hasMoreElements()) {
					caCerts.add((X509Certificate) keyStore.getCertificate(aliases.nextElement()));
				}
				defaultCACerts = Collections.unmodifiableList(caCerts);
			} catch (Exception e) {
				System.err.println("Could not fetch CA certificates!");
			}
		}
		return defaultCACerts;
	}
}
