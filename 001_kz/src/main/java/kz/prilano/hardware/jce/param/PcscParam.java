package kz.prilano.hardware.jce.param;

/**
 * Параметры устройства, работающего через PC/SC
 */
public class PcscParam extends CryptoParam {
    public PcscParam(String readerName) {
        super(readerName);
    }
}
