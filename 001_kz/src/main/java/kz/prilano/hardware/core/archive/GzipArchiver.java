/*
 * Decompresses a whole gzip byte array in memory. Non-gzip or damaged input fails with an
 * IOException, and the stream is closed in either case.
 */
package kz.prilano.hardware.core.archive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Распаковка данных gzip (сертификаты на устройстве хранятся сжатыми)
 */
public class GzipArchiver {
    public byte[] ungzip(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
