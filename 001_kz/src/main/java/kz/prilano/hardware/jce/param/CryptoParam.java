package kz.prilano.hardware.jce.param;

/**
 * Параметры инициализации крипто-объекта
 */
public abstract class CryptoParam {
    /** Имя считывателя */
    protected String readerName;

    protected CryptoParam(String readerName) {
        this.readerName = readerName;
    }

    /**
     * Получить имя считывателя
     */
    public String getReaderName() {
        return readerName;
    }
}
