package kz.prilano.hardware.asn1.cryptopro;

import kz.prilano.hardware.asn1.DERObjectIdentifier;

/**
 * Идентификаторы алгоритмов ГОСТ устройств Gamma
 */
public interface GammaObjectIndentifiers {
    /** Ветка алгоритмов Gamma (та же, что у атрибутов ESEDO 1.3.6.1.4.1.6801) */
    String gamma = "1.3.6.1.4.1.6801.1";

    /** Хэш ГОСТ 34.311-95 */
    DERObjectIdentifier gost34311 = KZObjectIndentifiers.GOST_34_311_95;

    /** Подпись ГОСТ 34.310 с хэшем ГОСТ 34.311 */
    DERObjectIdentifier gost34310 = new DERObjectIdentifier(gamma + ".2");

    /** Открытый ключ ГОСТ 34.310 (подпись) */
    DERObjectIdentifier gost34310_GammaTech_A = new DERObjectIdentifier(gamma + ".5.1");

    /** Открытый ключ ГОСТ 34.310 (обмен ключами) */
    DERObjectIdentifier gost34310_GammaTech_A_EX = new DERObjectIdentifier(gamma + ".5.2");
}
