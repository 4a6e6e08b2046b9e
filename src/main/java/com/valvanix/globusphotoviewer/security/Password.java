package com.valvanix.globusphotoviewer.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes album passwords. Only the hash is stored, so a password is checked by hashing the typed
 * text again.
 */
public class Password {

	/**
	 * Returns the lower-case hex MD5 of the text's UTF-8 bytes, e.g. "abc" gives
	 * 900150983cd24fb0d6963f7d28e17f72. A null text gives null, which is how a password is removed.
	 */
	public static String md5(String text) {

		if (text == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));

			StringBuilder result = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Two digits per byte, so a leading zero is kept.
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
