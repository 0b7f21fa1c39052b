package booking.model.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {

	/**
	 * One-way SHA-256 digest of the text, as 64 hex digits (safe in a URL path)
	 */
	public static String encryptPassword(final String text)
			throws NoSuchAlgorithmException {
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest(
				text.getBytes(StandardCharsets.UTF_8));
		// Signum 1 keeps the number positive, and %064x pads leading zeros, so a digest starting
		// with a zero byte still gives 64 digits.
		return String.format("%064x", new BigInteger(1, digest));
	}
}
