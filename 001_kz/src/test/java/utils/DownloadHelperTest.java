/*
 * Checks DownloadHelper against a local server. A matching size or -1 must yield the original
 * bytes, while a wrong size or an unreachable address must yield an empty array and a particular
 * last-error message.
 */
package utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DownloadHelperTest {

    @Test
    void downloadsDataOfTheExpectedSize() throws Exception {
        byte[] data = "документ".getBytes("UTF-8");
        String url = DataServer.serve(data);
        assertArrayEquals(data, new DownloadHelper().downloadUrl(url, DataServer.size(data)));
        assertArrayEquals(data, new DownloadHelper().downloadUrl(url, "-1"));
        // Each failing case uses a fresh helper, so the error read belongs to that call alone.
        DownloadHelper damaged = new DownloadHelper();
        assertEquals(0, damaged.downloadUrl(url, "5").length);
        assertEquals("Страка для подписи повреждена", damaged.getLastError());
        DownloadHelper missing = new DownloadHelper();
        assertEquals(0, missing.downloadUrl("http://localhost:1/none", "-1").length);
        assertEquals("Ошибка загрузки строки для подписи", missing.getLastError());
    }
}
