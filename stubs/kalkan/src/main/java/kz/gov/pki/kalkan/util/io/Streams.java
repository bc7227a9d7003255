/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): Kalkan's Streams.fromString, which hands a token's
 * reader name to a token key store as its load stream (BouncyCastle's own Streams is relocated to BCStreams).
 */
package kz.gov.pki.kalkan.util.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Streams
{
    public static InputStream fromString(String s)
    {
        return new ByteArrayInputStream(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8));
    }
}
