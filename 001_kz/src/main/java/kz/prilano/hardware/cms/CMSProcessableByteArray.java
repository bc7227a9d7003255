/*
 * Wraps a byte array as signable content. The array reference is kept, not copied, and write sends
 * it whole in one call, so later changes to the array change what is written.
 */
package kz.prilano.hardware.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Подписываемое содержимое - массив байт
 */
public class CMSProcessableByteArray implements CMSProcessable {
    private byte[] bytes;

    public CMSProcessableByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public void write(OutputStream out) throws IOException {
        out.write(bytes);
    }

    public Object getContent() {
        return bytes;
    }
}
