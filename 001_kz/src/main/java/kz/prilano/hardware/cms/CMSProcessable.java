package kz.prilano.hardware.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Подписываемое содержимое
 */
public interface CMSProcessable {
    /**
     * Записать содержимое в поток
     */
    void write(OutputStream out) throws IOException;

    /**
     * Содержимое (byte[] или File)
     */
    Object getContent();
}
