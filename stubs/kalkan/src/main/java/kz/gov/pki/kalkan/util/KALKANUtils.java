/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): the key id of a public key, the hex SHA-1 of its key
 * bits as a subject key identifier carries it.
 */
package kz.gov.pki.kalkan.util;

import java.security.PublicKey;

import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

public class KALKANUtils
{
    public static String getKeyIdFromPK(PublicKey publicKey) throws Exception
    {
        return new String(Hex.encode(new SubjectKeyIdentifierStructure(publicKey).getKeyIdentifier()));
    }
}
