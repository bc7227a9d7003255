/*
 * Supplies a file as signable content: write streams it in 32 KB chunks, and getContent returns
 * the File itself.
 */
package kz.prilano.hardware.cms;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Подписываемое содержимое - файл
 */
public class CMSProcessableFile implements CMSProcessable {
    private File file;

    public CMSProcessableFile(File file) {
        this.file = file;
    }

    public void write(OutputStream out) throws IOException {
        // The file is reopened on each call, so the content can be written more than once.
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[32768];
            int len;
            // read returns -1 at end of file and, with a non-empty buffer, never returns 0, so the
            // loop ends only at the end of the file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // Closing in finally frees the file even when writing fails.
            in.close();
        }
    }

    public Object getContent() {
        return file;
    }
}
