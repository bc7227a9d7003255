package kz.prilano.hardware.crypto;

/**
 * Хэш ГОСТ 34.311-95 (вычисляется дайджестом ГОСТ 34.11 библиотеки)
 */
public class GOST3411Digest extends kz.prilano.hardware.crypto.digests.GOST3411Digest {
}
