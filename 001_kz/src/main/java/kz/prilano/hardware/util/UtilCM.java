package kz.prilano.hardware.util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import kz.prilano.hardware.asn1.ASN1InputStream;
import kz.prilano.hardware.asn1.DERSequence;
import kz.prilano.hardware.asn1.x509.BasicConstraints;
import kz.prilano.hardware.asn1.x509.X509CertificateStructure;
import kz.prilano.hardware.asn1.x509.X509Extension;
import kz.prilano.hardware.asn1.x509.X509Extensions;
import kz.prilano.hardware.cms.CMSSignedData;
import kz.prilano.hardware.crypto.GOST3411Digest;

/**
 * Вспомогательные функции общего назначения
 */
public class UtilCM {
    /**
     * Набор допустимых hex-символов
     */
    public final static String hexChars = "0123456789ABCDEF";

    /**
     * Порядок байт Little Endian
     */
    public static final int SUN_CPU_ENDIAN_LITTLE = 0;

    /**
     * Порядок байт Big Endian
     */
    public static final int SUN_CPU_ENDIAN_BIG = 1;

    /**
     * Архитектура машины по умолчанию
     */
    public static final int SUN_CPU_ENDIAN = UtilCM.calculateEndian();

    /**
     * Максимальная длина массива байт, перекодировываемого в Base32
     */
    private static final int MAX_BASE32_SIZE = 100;

    /**
     * Получение шестнадцатеричного представления байта
     * (последние 8 бит int параметра)
     *
     * @param val -- параметр для которого хочется получить hex-представление
     * @return hex-представление
     */
    public static String toHexByte(int val) {
        // Only the low 8 bits of val are used. For example, 0x1AB gives "AB" and -1 gives "FF".
        return "" + hexChars.charAt(((val >> 4) & 0x0f)) + hexChars.charAt((val & 0x0f));
    }


    /**
     * Перевод массива байт b в unsigned hex строку
     *
     * @param b массив байт
     * @return unsigned шестнадцатеричная стока
     */
    public String getHexString(byte[] b) {
        // Adding 0x100 forces three hex digits, so substring(1) keeps the leading zero: 0x05
        // becomes "105", then "05". Letters come out lower case, unlike array2hex.
        String result = "";
        for (int i = 0; i < b.length; i++) {
            result +=
                    Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }


    /**
     * <PRE>
     * Функция для перевода из hex-записи в массив байт
     *
     * <p/>
     * hex.............строка в hex-записи
     * <p/>
     * возвращает массив байт
     * </PRE>
     */
    public static byte[] hex2array(String hex) {
        // Needs an even-length string; an odd length throws. Upper and lower case digits both
        // work. Non-hex characters are not rejected: Character.digit returns -1 for them, so "0G"
        // gives byte 0xFF.
        int hexLength = hex.length();
        byte[] data = new byte[hexLength / 2];
        for (int i = 0; i < hexLength; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * <PRE>
     * Перекодирование из массива байт в hex-строку
     *
     * <p/>
     * value.........массив байт для перекодирования
     * <p/>
     * возвращает строку в hex-кодинге
     * </PRE>
     */
    public static String array2hex(byte[] value) {
        // Upper-case output, two characters per byte. An empty array gives "".
        String ret = "";
        for (int i = 0; i < value.length; i++) {
            ret = ret + toHexByte(value[i]);
        }
        return ret;
    }

    /**
     * <PRE>
     * Перекодирование из массива байт в hex-строку
     *
     * <p/>
     * value.........массив байт для перекодирования
     * size..........количество байт в массиве, которое надо перекодировать
     * <p/>
     * возвращает строку в hex-кодинге
     * </PRE>
     */
    public static String array2hex(byte[] value, int size) {
        return array2hex(value, 0, size);
    }

    /**
     * <PRE>
     * Перекодирование из массива байт в hex-строку
     *
     * <p/>
     * value.........массив байт для перекодирования
     * offset........смещение от начала массива
     * size..........количество байт в массиве, которое надо перекодировать
     * <p/>
     * возвращает строку в hex-кодинге
     * </PRE>
     */
    public static String array2hex(byte[] value, int offset, int size) {
        // Reads value[offset] through value[offset + size - 1]. A size of 0 gives "".
        String ret = "";
        for (int i = offset; i < offset + size; i++) {
            ret = ret + toHexByte(value[i]);
        }
        return ret;
    }

    /**
     * <PRE>
     * ПРЕОБРАЗОВАНИЕ массива байт в short
     *
     * <p/>
     * x..............массив байт, из которого преобразуем в целое
     * offset.........смещение от начала массива, с которого начинаем преобразовывать
     * type...........порядок байт (SUN_CPU_ENDIAN_LITTLE или SUN_CPU_ENDIAN_BIG)
     * <p/>
     * возвращает преобразованный short
     * </PRE>
     */
    public static short byteToShort(byte[] x, int offset, int type) {
        // Bytes {0x34, 0x12} give 0x1234 for LITTLE and 0x3412 for BIG. Two bytes must be
        // available from offset.
        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE: {
                return (short) ((x[offset++] & 0xFF) | ((x[offset++] & 0xFF) << 8));
            }
            case SUN_CPU_ENDIAN_BIG: {
                return (short) (((x[offset++] & 0xFF) << 8) | (x[offset++] & 0xFF));
            }
            default: {
                throw new IllegalArgumentException("Illegal type: " + type);
            }
        }
    }

    /**
     * <PRE>
     * ПРЕОБРАЗОВАНИЕ массива байт в integer
     *
     * <p/>
     * x..............массив байт, из которого преобразуем в целое
     * offset.........смещение от начала массива, с которого начинаем преобразовывать
     * <p/>
     * возвращает преобразованный integer
     * </PRE>
     *
     * @deprecated
     */
    @Deprecated
    public static int byteToInt(byte[] x, int offset) {
        // Uses the byte order from SUN_CPU_ENDIAN, so the result depends on the JVM's
        // sun.cpu.endian property.
        return byteToInt(x, offset, SUN_CPU_ENDIAN);
    }

    /**
     * <PRE>
     * ПРЕОБРАЗОВАНИЕ массива байт в integer
     *
     * <p/>
     * x..............массив байт, из которого преобразуем в целое
     * offset.........смещение от начала массива, с которого начинаем преобразовывать
     * type...........порядок байт (SUN_CPU_ENDIAN_LITTLE или SUN_CPU_ENDIAN_BIG)
     * <p/>
     * возвращает преобразованный integer
     * </PRE>
     */
    public static int byteToInt(byte[] x, int offset, int type) {
        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE: {
                // The top byte needs no 0xFF mask, because shifting it by 24 pushes its
                // sign-extension bits out. Example: {0x78, 0x56, 0x34, 0x12} with LITTLE gives
                // 0x12345678.
                return (x[offset++] & 0xFF) | ((x[offset++] & 0xFF) << 8) | ((x[offset++] & 0xFF) << 16) | (x[offset++] << 24);
            }
            case SUN_CPU_ENDIAN_BIG: {
                return (x[offset++] << 24) | ((x[offset++] & 0xFF) << 16) | ((x[offset++] & 0xFF) << 8) | (x[offset++] & 0xFF);
            }
            default: {
                throw new IllegalArgumentException("Illegal type: " + type);
            }
        }
    }

    /**
     * <PRE>
     * ПРЕОБРАЗОВАНИЕ массива байт в long
     *
     * <p/>
     * x..............массив байт, из которого преобразуем в целое
     * offset.........смещение от начала массива, с которого начинаем преобразовывать
     * type...........порядок байт (SUN_CPU_ENDIAN_LITTLE или SUN_CPU_ENDIAN_BIG)
     * <p/>
     * возвращает преобразованный long
     * </PRE>
     */
    public static long byteToLong(byte[] x, int offset, int type) {
        // Reads 8 bytes from offset. Masking each byte keeps sign extension from setting higher
        // bits.
        long result = 0;

        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE: {
                long tmp = 0;

                for (int i = 0; i < 8; i++) {
                    tmp = x[offset++];
                    result |= (tmp & 0xFFL) << (i * 8);
                }
                break;
            }
            case SUN_CPU_ENDIAN_BIG: {
                long tmp = 0;

                for (int i = 7; i >= 0; i--) {
                    tmp = x[offset++];
                    result |= (tmp & 0xFF) << (i * 8);
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Illegal type: " + type);
            }
        }
        return result;
    }

    /**
     * <PRE>
     * ПРЕОБРАЗОВАНИЕ integer в массив байт
     *
     * <p/>
     * x..............число, что перегоняем в байты
     * <p/>
     * возвращает преобразованное целое в массиве байт
     * </PRE>
     *
     * @deprecated
     */
    @Deprecated
    public static byte[] intToByte(int x) {
        return intToByte(x, SUN_CPU_ENDIAN);
    }

    /**
     * <PRE>
     * ПРЕОБРАЗОВАНИЕ short в массив байт
     *
     * <p/>
     * x..............число, что перегоняем в байты
     * type...........порядок байт (SUN_CPU_ENDIAN_LITTLE или SUN_CPU_ENDIAN_BIG)
     * <p/>
     * возвращает преобразованное целое в массиве байт
     * </PRE>
     */
    public static byte[] shortToByte(short x, int type) {
        // Inverse of byteToShort when the same type is used.
        byte[] out = new byte[2];

        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE: {
                out[0] = (byte) (x);
                out[1] = (byte) (x >>> 8);
                break;
            }

            case SUN_CPU_ENDIAN_BIG: {
                out[0] = (byte) (x >>> 8);
                out[1] = (byte) (x);
                break;
            }

            default: {
                throw new IllegalArgumentException("Illegal type: " + type);
            }
        }
        return out;
    }

    /**
     * <PRE>
     * ПРЕОБРАЗОВАНИЕ integer в массив байт
     *
     * <p/>
     * x..............число, что перегоняем в байты
     * type...........порядок байт (SUN_CPU_ENDIAN_LITTLE или SUN_CPU_ENDIAN_BIG)
     * <p/>
     * возвращает преобразованное целое в массиве байт
     * </PRE>
     */
    public static byte[] intToByte(int x, int type) {
        // Inverse of byteToInt for the same type. For example, 0x12345678 with LITTLE gives {0x78,
        // 0x56, 0x34, 0x12}.
        byte[] out = new byte[4];

        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE: {
                out[0] = (byte) (x);
                out[1] = (byte) (x >>> 8);
                out[2] = (byte) (x >>> 16);
                out[3] = (byte) (x >>> 24);
                break;
            }

            case SUN_CPU_ENDIAN_BIG: {
                out[0] = (byte) (x >>> 24);
                out[1] = (byte) (x >>> 16);
                out[2] = (byte) (x >>> 8);
                out[3] = (byte) (x);
                break;
            }

            default: {
                throw new IllegalArgumentException("Illegal type: " + type);
            }
        }
        return out;
    }

    /**
     * <PRE>
     * ПРЕОБРАЗОВАНИЕ long в массив байт
     *
     * <p/>
     * x..............число, что перегоняем в байты
     * type...........порядок байт (SUN_CPU_ENDIAN_LITTLE или SUN_CPU_ENDIAN_BIG)
     * <p/>
     * возвращает преобразованное целое в массиве байт
     * </PRE>
     */
    public static byte[] longToByte(long x, int type) {
        byte[] out = new byte[8];

        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE: {
                out[0] = (byte) (x);
                out[1] = (byte) (x >>> 8);
                out[2] = (byte) (x >>> 16);
                out[3] = (byte) (x >>> 24);
                out[4] = (byte) (x >>> 32);
                out[5] = (byte) (x >>> 40);
                out[6] = (byte) (x >>> 48);
                out[7] = (byte) (x >>> 56);
                break;
            }
            case SUN_CPU_ENDIAN_BIG: {
                out[0] = (byte) (x >>> 56);
                out[1] = (byte) (x >>> 48);
                out[2] = (byte) (x >>> 40);
                out[3] = (byte) (x >>> 32);
                out[4] = (byte) (x >>> 24);
                out[5] = (byte) (x >>> 16);
                out[6] = (byte) (x >>> 8);
                out[7] = (byte) (x);
                break;
            }

            default: {
                throw new IllegalArgumentException("Illegal type: " + type);
            }
        }
        return out;
    }

    /**
     * <PRE>
     * КОПИРОВАНИЕ массива байт
     *
     * <p/>
     * x..............массив байт, из которого необходимо скопировать часть массива
     * offset.........смещение от начала массива, с которого начинаем массив для копирования
     * size...........размер массива, который хотим скопировать
     * <p/>
     * возвращает преобразованный массив
     * </PRE>
     */
    public static byte[] copyByte(byte[] x, int offset, int size) {
        // Always returns a new array. It throws if offset + size runs past the end of x.
        byte[] out = new byte[size];
        System.arraycopy(x, offset, out, 0, size);
        return out;
    }

    /**
     * <PRE>
     * КОПИРОВАНИЕ МАССИВА БАЙТ С ИНВЕРСИЕЙ
     *
     * <p/>
     * x..............массив байт, из которого необходимо скопировать часть массива
     * offset.........смещение от начала массива, с которого начинаем массив для копирования
     * size...........размер массива, который хотим скопировать
     * <p/>
     * возвращает преобразованный массив
     * </PRE>
     */
    public static byte[] inverseCopyByte(byte[] x, int offset, int size) {
        // out[0] takes x[offset + size - 1], so {1, 2, 3} becomes {3, 2, 1}. x itself is left
        // unchanged.
        byte[] out = new byte[size];

        for (int i = 0; i < size; i++) {
            out[size - i - 1] = x[offset + i];
        }

        return out;
    }

    /**
     * <PRE>
     * ИНВЕРСИЯ МАССИВА БАЙТ
     *
     * <p/>
     * x..............массив байт для обработки
     * <p/>
     * возвращает преобразованный массив
     * </PRE>
     */
    public static byte[] inverseByte(byte x[]) {
        return inverseCopyByte(x, 0, x.length);
    }

    /**
     * <PRE>
     * КОПИРОВАНИЕ массива байт
     *
     * <p/>
     * x..............массив байт, из которого необходимо скопировать часть массива
     * offset.........смещение от начала массива, с которого начинаем массив для копирования
     * size...........размер массива, который хотим скопировать
     * type...........порядок байт (SUN_CPU_ENDIAN_LITTLE - с инверсией, SUN_CPU_ENDIAN_BIG - без)
     * <p/>
     * возвращает преобразованный массив
     * </PRE>
     */
    public static byte[] copyByte(byte[] x, int offset, int size, int type) {
        // LITTLE means a reversed copy and BIG means a plain copy.
        switch (type) {
            case SUN_CPU_ENDIAN_LITTLE: {
                return inverseCopyByte(x, offset, size);
            }
            case SUN_CPU_ENDIAN_BIG: {
                return copyByte(x, offset, size);
            }

            default: {
                throw new IllegalArgumentException("Illegal type: " + type);
            }
        }
    }

    /**
     * <PRE>
     * ОБЪЕДИНЕНИЕ МАССИВОВ
     *
     * <p/>
     * A...............первый массив байт
     * B...............второй массив байт
     * <p/>
     * возвращает массив, в котором B дописан к A
     * </PRE>
     */
    public static byte[] concat(byte[] A, byte[] B) {

        // A null argument counts as empty. When only one argument is null, the other array is
        // returned itself, not a copy, so later writes to it show up in the result.
        if (A == null && B == null) {
            return null;
        }

        if (A == null) {
            return B;
        }

        if (B == null) {
            return A;
        }

        byte[] C = new byte[A.length + B.length];

        System.arraycopy(A, 0, C, 0, A.length);
        System.arraycopy(B, 0, C, A.length, B.length);

        return C;
    }

    /**
     * <PRE>
     * ОПРЕДЕЛЕНИЕ ENDIAN платформы
     *
     * <p/>
     * возвращает константу UtilCM.SUN_CPU_ENDIAN_LITTLE
     * или UtilCM.SUN_CPU_ENDIAN_BIG
     * </PRE>
     */
    public static int calculateEndian() {
        // Evaluated once when the class initializes, into SUN_CPU_ENDIAN. A missing property, an
        // unknown value or any exception reading it falls back to LITTLE.
        String result = null;
        try {
            result = System.getProperty("sun.cpu.endian");
            if (result == null) {
                return SUN_CPU_ENDIAN_LITTLE;
            }
            if (result.trim().toUpperCase().equals("LITTLE")) {
                return SUN_CPU_ENDIAN_LITTLE;
            }
            if (result.trim().toUpperCase().equals("BIG")) {
                return SUN_CPU_ENDIAN_BIG;
            }

            return SUN_CPU_ENDIAN_LITTLE;
        } catch (Throwable t) {
            return SUN_CPU_ENDIAN_LITTLE;
        }
    }

    /**
     * <PRE>
     * ПРЕВРАЩЕНИЕ МАССИВА ЭЛЕМЕНТОВ В ЭНУМЕРАТОР
     *
     * <p/>
     * obj - при вызове функции содержит ссылку на массив, который превращается в объект перечисления
     * <p/>
     * возвращает Enumeration
     * </PRE>
     */
    public static Enumeration makeEnumeration(final Object obj) {
        // obj must be a non-null array. The size is fixed when the enumeration is created, and
        // primitive elements come back boxed by Array.get. Calling nextElement past the end throws
        // from Array.get.
        Class type = obj.getClass();

        if (!type.isArray()) {
            throw new IllegalArgumentException(obj.getClass().toString());
        }

        return new Enumeration() {
            int size = Array.getLength(obj);
            int cursor = 0;

            public boolean hasMoreElements() {
                return cursor < size;
            }

            public Object nextElement() {
                return Array.get(obj, cursor++);
            }
        };
    }

    /**
     * <PRE>
     * ФУНКЦИЯ для создания идентификационного ключа
     * (MD5 от текущего времени)
     * </PRE>
     */
    public static byte[] makeIDKey() throws NoSuchAlgorithmException {
        // The input is Date.toString, which has one-second resolution. Calls within the same
        // second in the same time zone return the same key.
        java.util.Calendar calendar = Calendar.getInstance();
        MessageDigest md = MessageDigest.getInstance("MD5");

        md.reset();
        return md.digest(calendar.getTime().toString().getBytes());
    }

    /**
     * <PRE>
     * ФУНКЦИЯ разворачивает порядок байт в каждой половине массива
     * </PRE>
     */
    public static byte[] reverseParts(byte[] data, int offset) {

        // Splits the bytes after offset into two halves of (length - offset) / 2 and reverses each
        // half. Bytes before offset are dropped, and an odd remainder drops the last byte. For
        // example, {1,2,3,4} gives {2,1,4,3}, and {1,2,3,4,5} also gives {2,1,4,3}.
        byte[] firstPart = inverseCopyByte(data, offset, (data.length - offset) / 2);
        byte[] secondPart = inverseCopyByte(data, offset + (data.length - offset) / 2, (data.length - offset) / 2);

        return concat(firstPart, secondPart);
    }

    /**
     * Same split and the same rules for offset and odd length, but the halves change places:
     * {1,2,3,4} gives {3,4,1,2}.
     */
    public static byte[] swapParts(byte[] data, int offset) {

        byte[] firstPart = copyByte(data, offset, (data.length - offset) / 2);
        byte[] secondPart = copyByte(data, offset + (data.length - offset) / 2, (data.length - offset) / 2);

        return concat(secondPart, firstPart);
    }

    /**
     * Возвращает тело сертификата в формате DER из PKCS#7
     *
     * @param blob PKCS#7 или DER сертификат
     * @return DER сертификат из PKCS#7
     */
    public static byte[] getCertificateBlob(byte[] blob) {

        // First tries CMS SignedData and takes the first certificate the store's iterator returns.
        // Any failure, or a store with no certificates, leads to the single-DER attempt below. If
        // both attempts fail, the result is null.
        byte[] ret = null;

        try {
            CMSSignedData signedData = new CMSSignedData(blob);

            CertStore store1 = signedData.getCertificatesAndCRLs("Collection", null);

            Collection crtColl = store1.getCertificates(new X509CertSelector());

            Iterator itcert = crtColl.iterator();
            if (itcert.hasNext()) {

                X509Certificate ccer = (X509Certificate) itcert.next();
                ret = ccer.getEncoded();
            }
        } catch (Exception e) {
            //ошибка вычитывания PKCS#7 - может это DER ?
            ret = null;
        }

        ASN1InputStream in = null;

        try {

            if (ret == null) {

                //пробуем прочитать DER
                in = new ASN1InputStream(blob);
                // Only the first ASN.1 object is read. The method returns getEncoded() of the
                // parsed structure, not blob itself.
                DERSequence crtBlob = (DERSequence) in.readObject();
                X509CertificateStructure x509CertificateStructure = new X509CertificateStructure(crtBlob);

                ret = x509CertificateStructure.getEncoded();
            }
        } catch (Exception e) {
            //если сюда попали, то это ни какой не сертификат
            ret = null;
        } finally {

            if (in != null) {

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Определение типа сертификата в формате DER
     * 3 - корневой сертификат
     * 2 - промежуточный сертификат
     * 1 - пользовательский сертификат
     * 0 - не сертификат
     *
     * @param blob DER сертификат
     * @return тип сертификата
     */
    public static int getCertificateType(byte[] blob) {

        // Returns 1 when BasicConstraints is absent or not CA, 3 when it is CA and the issuer
        // equals the subject, and 2 for any other CA. Any parse failure gives 0, and so does a
        // certificate with no extensions at all (getExtensions() is then null).
        int ret = 0;
        ASN1InputStream in = null;

        try {

            //пробуем прочитать DER
            in = new ASN1InputStream(blob);
            DERSequence crtBlob = (DERSequence) in.readObject();
            X509CertificateStructure x509CertificateStructure = new X509CertificateStructure(crtBlob);

            X509Extension basicConstr = x509CertificateStructure.getTBSCertificate().getExtensions().getExtension(X509Extensions.BasicConstraints);

            if (basicConstr != null) {

                BasicConstraints basicConstraints = new BasicConstraints(
                        (DERSequence) new ASN1InputStream(basicConstr.getValue().getOctets()).readObject()
                );

                if (basicConstraints.isCA()) {

                    // A root is identified only by the issuer name matching the subject name; no
                    // signature is checked.
                    if (x509CertificateStructure.getIssuer().equals(x509CertificateStructure.getSubject())) {

                        ret = 3; // корневой
                    } else {

                        ret = 2; // промежуточный
                    }
                } else {

                    ret = 1; // пользовательский
                }
            } else {

                ret = 1; // пользовательский
            }
        } catch (Exception e) {

            //если сюда попали, то это ни какой не сертификат
            ret = 0;
        } finally {

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Вычисление CRC-а
     *
     * @param data данные
     * @return контрольная сумма
     */
    public static int calcCRC(byte[] data) {

        // The table for reflected polynomial 0xEDB88320 is rebuilt on every call. The register
        // starts at 0 and is XORed with 0xFFFFFFFF only at the end. Results therefore differ from
        // java.util.zip.CRC32: empty input returns -1 here but 0 there.
        int[] crc_table = new int[256];
        int crc;
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int j = 0; j < 8; j++) {
                long p = c & 1;
                c = (c >> 1) ^ (p != 0 ? 0xEDB88320L : 0L);
            }
            crc_table[i] = (int) c;
        }
        crc = 0;
        for (byte b : data) {
            // The sign extension from (int) b is removed by the & 0xFF on the index.
            crc = crc_table[(crc ^ (int) b) & 0xFF] ^ (crc >>> 8);
        }
        crc ^= 0xffffffff;
        return crc;
    }

    /**
     * Вычисление хеша ГОСТ
     *
     * @param data данные
     * @return хеш
     */
    public static byte[] getGostHash(byte[] data) {

        // Same GOST digest as the PKCS#10 GOST path, but without the byte reversal.
        byte[] ret = new byte[32];

        GOST3411Digest gost3411Digest = new GOST3411Digest();

        gost3411Digest.reset();
        gost3411Digest.update(data, 0, data.length);
        gost3411Digest.doFinal(ret, 0);

        return ret;
    }

    /**
     * Uses the first 20 bytes, so a shorter hash throws. 20 bytes make 160 bits, which gives 32
     * characters.
     */
    public static String hash2Ref(byte[] hash) {

        return bin2base32(hash, 0, 20);
    }

    public static String bin2base32(byte[] bin, int offset, int size) {

        // size must not exceed 100. size * 8 / 5 truncates, so bits that do not fill a 5-bit group
        // are dropped: size 3 has 24 bits, gives 4 characters and loses the last 4 bits.
        if (size > MAX_BASE32_SIZE)
            throw new RuntimeException("Max size is " + MAX_BASE32_SIZE);

        char[] base32 = new char[size * 8 / 5];
        byte[] bp = new byte[2];
        byte[] a = new byte[size * 8];
        int i;
        // 32 symbols: the digits and the letters without I, L, O and Q.
        String alf = "0123456789ABCDEFGHJKMNPRSTUVWXYZ";

        // раскладываем байты на биты, старший бит первым
        for (i = 0; i < size; i++) {
            int j = 0;
            int t = 0x80;

            while (j < 8) {

                bp[1] = 0;
                bp[0] = bin[i + offset];

                // bp holds the byte low first, so q1 is the byte value 0..255 whatever the JVM's
                // byte order, tested from bit 0x80 down to 0x01.
                int q1 = UtilCM.byteToShort(bp, 0, UtilCM.SUN_CPU_ENDIAN_LITTLE);

                if ((q1 & t) != 0) {

                    a[i * 8 + j] = 1;
                } else {

                    a[i * 8 + j] = 0;
                }
                j++;
                t = t >>> 1;
            }
        }

        // каждые 5 бит - один символ алфавита
        for (i = 0; i < (size * 8) / 5; i++) {

            // Each group of five bits, high bit first, indexes alf. For example, a first byte of
            // 0xF8 starts with 11111, which is index 31, 'Z'.
            base32[i] = alf.charAt(
                    (a[i * 5] << 4) |
                            (a[i * 5 + 1] << 3) |
                            (a[i * 5 + 2] << 2) |
                            (a[i * 5 + 3] << 1) |
                            (a[i * 5 + 4])
            );
        }

        return new String(base32);
    }
}
