package kz.prilano.hardware.util;

import java.math.BigInteger;

/**
 * Представление полей сертификата
 */
public class CertificateFieldsResolver {
    /** Серийный номер в шестнадцатеричном виде */
    public static final int SERIAL_HEX = 0;
    /** Серийный номер в десятичном виде */
    public static final int SERIAL_DECIMAL = 1;

    /**
     * Серийный номер сертификата
     *
     * serialNumber - серийный номер
     * type - SERIAL_HEX или SERIAL_DECIMAL
     */
    public Object getSerialNumber(BigInteger serialNumber, int type) {
        if (type == SERIAL_HEX) {
            return UtilCM.array2hex(serialNumber.toByteArray());
        }
        return serialNumber.toString();
    }
}
