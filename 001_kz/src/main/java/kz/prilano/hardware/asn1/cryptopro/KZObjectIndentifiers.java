package kz.prilano.hardware.asn1.cryptopro;

import kz.prilano.hardware.asn1.DERObjectIdentifier;

/**
 * Идентификаторы алгоритмов ГОСТ Республики Казахстан
 */
public interface KZObjectIndentifiers {
    /** Хэш ГОСТ 34.311-95 */
    DERObjectIdentifier GOST_34_311_95 = new DERObjectIdentifier("1.2.398.3.10.1.3.1");

    /** Открытый ключ ГОСТ 34.310-2004 */
    DERObjectIdentifier GOST_34_310_KEY = new DERObjectIdentifier("1.2.398.3.10.1.1.1.1");

    /** Подпись ГОСТ 34.310-2004 с хэшем ГОСТ 34.311-95 */
    DERObjectIdentifier GOST_34_310_SIGNATURE = new DERObjectIdentifier("1.2.398.3.10.1.1.1.2");
}
