/*
 * Downloads a URL's content inside a privileged block, reads it fully into memory, optionally
 * checks its byte count against an expected size, and returns the Base64-decoded bytes. Every
 * failure returns an empty array and sets a message that getLastError exposes. That message is
 * never cleared on success.
 */
package utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import kz.gov.pki.kalkan.util.encoders.Base64;

import org.apache.log4j.Logger;

public class DownloadHelper {

	private static Logger log = Logger.getLogger(DownloadHelper.class.getName());
	private String lastError = "";

	@SuppressWarnings("unchecked")
	public byte[] downloadUrl(final String sUrl, final String sSize) {
		// doPrivileged checks the network access against this class's own permissions rather than
		// those of its callers.
		return (byte[]) AccessController.doPrivileged(new PrivilegedAction() {

			@Override
			public byte[] run() {
				try {
					log.info("Start downloadUrl");

					InputStream in = new BufferedInputStream(new URL(sUrl)
							.openStream());
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int n = 0;
					while (-1 != (n = in.read(buf))) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
					log.info("End downloadSize " + out.size() + "KB");
					log.info("Nead downloadSize " + sSize + "KB");
					// a negative expected size skips the length check
					if (Integer.parseInt(sSize) > -1) {
						// The check counts the raw Base64 text before decoding, so sSize "12"
						// accepts only a 12-byte download, which decodes to 9 bytes.
						if (out.size() != Integer.parseInt(sSize)) {
							lastError = "Страка для подписи повреждена";
							return new byte[0];
						}
					}
					return Base64.decode(out.toByteArray());
				} catch (MalformedURLException ex) {
					ex.printStackTrace();
					log.error("MalformedURLException", ex);
				} catch (IOException ex) {
					ex.printStackTrace();
					log.error("IOException", ex);
				}
				// Reached only after one of the two catches runs.
				lastError = "Ошибка загрузки строки для подписи";
				log.error("Fail downloadUrl");
				return new byte[0];
			}
		});
	}

	/**
	 * Returns "" until a download has failed.
	 */
	public String getLastError() {
		return lastError;
	}
}
