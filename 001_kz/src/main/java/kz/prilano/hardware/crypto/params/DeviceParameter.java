/*
 * Describes a reader and its key carriers: a reader name, whether a GOST and/or RSA carrier is
 * present, and each carrier's name. Callers fill it through the setters, then ask isHaveDevice
 * whether a carrier exists for an algorithm string and call getLibraryName to map a carrier name
 * to a PKCS#11 library-name constant from PKCS11Param. The no-argument getLibraryName picks the
 * branch from the isRsa flag, while the one-argument form picks it from the given algorithm. Both
 * return null for a carrier name they do not recognise.
 */
package kz.prilano.hardware.crypto.params;

import kz.prilano.hardware.jce.param.PKCS11Param;

/**
 * Параметры устройства
 */
public class DeviceParameter {

    /**
     * Название ридера
     */
    private String readerName;

    /**
     * Наличие ключевого носителя ГОСТ
     */
    private boolean isGost = false;

    /**
     * Название ключевого носителя ГОСТ
     */
    private String gostDeviceName;

    /**
     * Наличие ключевого носителя RSA
     */
    private boolean isRsa = false;

    /**
     * Название ключевого носителя RSA
     */
    private String rsaDeviceName;

    /**
     * Получить название ридера
     */
    public String getReaderName() {
        return readerName;
    }

    /**
     * Задать название ридера
     */
    public void setReaderName(String readerName) {
        this.readerName = readerName;
    }

    /**
     * проверка наличия носителя ГОСТ
     */
    public boolean isGost() {
        return isGost;
    }

    /**
     * Задать наличие носителя ГОСТ
     */
    public void setGost(boolean isGost) {
        this.isGost = isGost;
    }

    /**
     * Получить название носителя ГОСТ
     */
    public String getGostDeviceName() {
        return gostDeviceName;
    }

    /**
     * Задать наименование носителя ГОСТ
     */
    public void setGostDeviceName(String gostDeviceName) {
        this.gostDeviceName = gostDeviceName;
    }

    /**
     * Проверка наличие носителя RSA
     */
    public boolean isRsa() {
        return isRsa;
    }

    /**
     * Задать наличие носителя RSA
     */
    public void setRsa(boolean isRsa) {
        this.isRsa = isRsa;
    }

    /**
     * Получить название носителя RSA
     */
    public String getRsaDeviceName() {
        return rsaDeviceName;
    }

    /**
     * Задать наименование носителя RSA
     */
    public void setRsaDeviceName(String rsaDeviceName) {
        this.rsaDeviceName = rsaDeviceName;
    }

    /**
     * Проверить наличие носителя для определенного алгоритма подписи
     */
    public boolean isHaveDevice(String signAlg) {
        // Matching is exact and case-sensitive, so only "gost" or "rsa" can give true; "GOST"
        // gives false, and a null signAlg throws NullPointerException.
        if (signAlg.equals("gost") && this.isGost) {
            return true;
        }
        if (signAlg.equals("rsa") && this.isRsa) {
            return true;
        }
        return false;
    }

    /**
     * получить наименование lib файла по типу носителя
     */
    public String getLibraryName() {
        // Stays null if the carrier name matches none of the four names checked below.
        String libName = null;

        // RSA wins when both flags are set. The GOST name is read only when isRsa is false, so
        // gostDeviceName must then be non-null or equals throws NullPointerException.
        if (this.isRsa) {
            // The same holds for rsaDeviceName when isRsa is true.
            if (rsaDeviceName.equals("JaCarta")) {
                libName = PKCS11Param.JACARTA_PKCS11_LIB_NAME;
            } else if  (rsaDeviceName.equals("JavaToken")) {
                libName = PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME;
            } else if (rsaDeviceName.equals("RuToken")) {
                libName = PKCS11Param.RUTOKEN_PKCS11_LIB_RSA_NAME;
            } else if (rsaDeviceName.equals("KzToken")) {
                libName = PKCS11Param.KZTOKEN_PKCS11_LIB_NAME;
            }
        } else {
            // GOST carrier names differ from the RSA ones: "JaCartaToken" instead of "JaCarta",
            // and "SafeNetToken" maps to the JAVATOKEN library constant.
            if (gostDeviceName.equals("JaCartaToken")) {
                libName = PKCS11Param.JACARTA_PKCS11_LIB_NAME;
            } else if (gostDeviceName.equals("SafeNetToken")) {
                libName = PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME;
            } else if (gostDeviceName.equals("RuToken")) {
                // RuToken has separate GOST and RSA libraries, while JaCarta and KzToken use one
                // library for both algorithms.
                libName = PKCS11Param.RUTOKEN_PKCS11_LIB_GOST_NAME;
            } else if (gostDeviceName.equals("KzToken")) {
                libName = PKCS11Param.KZTOKEN_PKCS11_LIB_NAME;
            }
        }

        return libName;
    }

    /**
     * получить наименование lib файла по типу носителя и алгоритма
     */
    public String getLibraryName(String alg) {
        String libName = null;

        // Any alg other than exactly "rsa" goes to the GOST branch, and the isRsa and isGost flags
        // are ignored. For example, getLibraryName("gost") with gostDeviceName "RuToken" returns
        // the RuToken GOST library even if isGost is false.
        if (alg.equals("rsa")) {
            if (rsaDeviceName.equals("JaCarta")) {
                libName = PKCS11Param.JACARTA_PKCS11_LIB_NAME;
            } else if  (rsaDeviceName.equals("JavaToken")) {
                libName = PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME;
            } else if (rsaDeviceName.equals("RuToken")) {
                libName = PKCS11Param.RUTOKEN_PKCS11_LIB_RSA_NAME;
            } else if (rsaDeviceName.equals("KzToken")) {
                libName = PKCS11Param.KZTOKEN_PKCS11_LIB_NAME;
            }
        } else {
            if (gostDeviceName.equals("JaCartaToken")) {
                libName = PKCS11Param.JACARTA_PKCS11_LIB_NAME;
            } else if (gostDeviceName.equals("SafeNetToken")) {
                libName = PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME;
            } else if (gostDeviceName.equals("RuToken")) {
                libName = PKCS11Param.RUTOKEN_PKCS11_LIB_GOST_NAME;
            } else if (gostDeviceName.equals("KzToken")) {
                libName = PKCS11Param.KZTOKEN_PKCS11_LIB_NAME;
            }
        }

        // Null when the carrier name is not one of the four recognised names.
        return libName;
    }
}
