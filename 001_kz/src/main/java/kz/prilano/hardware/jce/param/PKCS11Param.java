/*
 * Carries the reader name, the PKCS#11 library name and the algorithm for a device reached through
 * PKCS#11. The constants are library names meant to be passed as libraryName. Values are stored
 * exactly as given, with no checks.
 */
package kz.prilano.hardware.jce.param;

import kz.prilano.hardware.jce.CryptoObject;

/**
 * Параметры устройства, работающего через библиотеку PKCS#11
 */
public class PKCS11Param extends CryptoParam {
    /** Библиотека JaCarta */
    public static final String JACARTA_PKCS11_LIB_NAME = "jcPKCS11";
    /** Библиотека JavaToken */
    public static final String JAVATOKEN_PKCS11_LIB_NAME = "eTPKCS11";
    /** Библиотека RuToken (RSA) */
    public static final String RUTOKEN_PKCS11_LIB_RSA_NAME = "rtPKCS11";
    /** Библиотека RuToken (ГОСТ) */
    public static final String RUTOKEN_PKCS11_LIB_GOST_NAME = "rtPKCS11ECP";
    /** Библиотека KzToken */
    public static final String KZTOKEN_PKCS11_LIB_NAME = "kzPKCS11";

    /** Имя библиотеки */
    private String libraryName;
    /** Алгоритм */
    private String algorithm;

    public PKCS11Param(String readerName, String libraryName) {
        // The two-argument form defaults the algorithm to CryptoObject.RSA.
        this(readerName, libraryName, CryptoObject.RSA);
    }

    public PKCS11Param(String readerName, String libraryName, String algorithm) {
        super(readerName);
        this.libraryName = libraryName;
        this.algorithm = algorithm;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
