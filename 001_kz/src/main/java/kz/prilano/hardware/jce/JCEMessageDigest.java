package kz.prilano.hardware.jce;

import java.security.MessageDigest;

/**
 * Абстрактный класс для вычисления хэш-суммы
 *
 */
public abstract class JCEMessageDigest extends MessageDigest {
    /**
     * protected конструктор
     *
     * @param algorithm - алгоритм
     */
    protected JCEMessageDigest(String algorithm){
        super(algorithm);
    }

    /**
     * Возвращает инстанцию хэша
     *
     * name - имя устройства
     * alg - алгоритм
     */
    public static MessageDigest getInstance(String name, String alg){
        return new JCEGOST3411Digest("");
    }

    /**
     * Возвращает инстанцию хэша
     *
     * name - имя
     */
    public static MessageDigest getInstance(String name){
        return new JCEGOST3411Digest("");
    }

    /**
     * Вычисления хэша
     */
    public byte[] digest() {
        byte[] ret = new byte[32];

        doFinal(ret, 0);

        return ret;
    }

    /**
     * Вычисления хэша
     *
     * @param data - данные
     */
    public byte[] digest(byte[] data) {
        byte[] ret = new byte[32];

        update(data, 0, data.length);

        doFinal(ret, 0);

        return ret;
    }

    /**
     * update хэша
     *
     * input - данные
     * offset - смещение
     * len - длина данных
     */
    abstract public void update(byte[] input, int offset, int len);

    /**
     * update хэша
     *
     * input - данные
     */
    abstract public void update(byte input);

    /**
     * Закрыть хэш
     *
     * output - выходные данные
     * outOff - смещение
     */
    abstract public int doFinal(byte[] output, int outOff);

    /**
     * Сбросить хэш
     */
    abstract public void reset();
}
