/*
 * Computes the SHA-1 of a file's whole content by streaming it through a DigestInputStream into a
 * discarding sink. The result is returned as lowercase hex, and I/O or algorithm failures become a
 * RuntimeException.
 */
package es.um.redes.nanoFiles.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class FileDigest {
	/**
	 * Calcula el hash SHA-1 del fichero
	 * @param path
	 * @return el hash como 40 caracteres hexadecimales en minúscula
	 */
	public static String computeFileChecksumString(String path) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			try (InputStream in = new DigestInputStream(new FileInputStream(path), md)) {
				// Reading to the end is what feeds every byte to md; the bytes themselves are
				// thrown away.
				in.transferTo(OutputStream.nullOutputStream());
			}
			return HexFormat.of().formatHex(md.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new RuntimeException("Cannot compute the hash of " + path, e);
		}
	}
}
