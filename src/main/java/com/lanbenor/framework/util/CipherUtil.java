/*
 * Static helpers for MD5, Base64, hex, DES and AES conversions on byte arrays. The MD5, DES and
 * hex methods catch every failure and return null. The AES methods catch only
 * GeneralSecurityException, and the Base64 methods catch nothing. decAES(String, byte[]) chains
 * Base64 decoding, AES/ECB decryption and removal of trailing 0x10 bytes.
 */
package com.lanbenor.framework.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {
	/**
	 * Hashes the UTF-8 bytes into a 16-byte digest; null input gives null. Passing it to toHex
	 * gives a 32-character uppercase string.
	 */
	public static byte[] toMD5(String input) {
		byte[] output = null;
		try {
			if (input != null) {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(input.getBytes("UTF-8"));
				output = md5.digest();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return output;
	}
	
	/**
	 * Null or empty input gives "" rather than null. NO_WRAP is the default, so there are no line
	 * breaks; an optional first flag replaces it.
	 */
	public static String toBase64(byte[] input, int...flags) {
		String base64 = "";
		if (input != null && input.length != 0) {
			int flag = Base64.NO_WRAP;
			if (flags.length > 0) {
				flag = flags[0];
			}
			base64 = Base64.encodeToString(input, flag);
		}
		return base64;
	}
	
	/**
	 * Null or empty input gives null. Malformed text makes Base64.decode throw
	 * IllegalArgumentException, which is not caught here.
	 */
	public static byte[] fromBase64(String base64, int...flags) {
		byte[] output = null;
		if (base64 != null && base64.length() != 0) {
			int flag = Base64.NO_WRAP;
			if (flags.length > 0) {
				flag = flags[0];
			}
			output = Base64.decode(base64, flag);
		}
		return output;
	}
	
	/**
	 * Returns null unless the password is exactly 8 characters; DESKeySpec uses the first 8 bytes
	 * of its platform-charset encoding. Mode and padding are the provider's defaults for "DES", so
	 * fromDES must run where those defaults match.
	 */
	public static byte[] toDES(byte[] input, String password) {
		byte[] output = null;
		try {
			if (input != null && password != null && password.length() == 8) {
				KeySpec keySpec = new DESKeySpec(password.getBytes());
				SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
				SecretKey key = secretKeyFactory.generateSecret(keySpec);
				Cipher cipher = Cipher.getInstance("DES");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				output = cipher.doFinal(input);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return output;
	}
	
	public static byte[] fromDES(byte[] input, String password) {
		byte[] output = null;
		try {
			// DES works in 8-byte blocks, so an empty input or one whose length is not a multiple
			// of 8 returns null without touching the cipher.
			if (input != null && input.length != 0 && input.length % 8 == 0 && password != null && password.length() == 8) {
				KeySpec keySpec = new DESKeySpec(password.getBytes());
				SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
				SecretKey key = secretKeyFactory.generateSecret(keySpec);
				Cipher cipher = Cipher.getInstance("DES");
				cipher.init(Cipher.DECRYPT_MODE, key);
				output = cipher.doFinal(input);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return output;
	}
	
	/**
	 * Writes each byte as two uppercase hex digits, e.g. {0x0A, (byte) 0xFF} gives "0AFF". Null or
	 * empty input gives "".
	 */
	public static String toHex(byte[] input) {
		if (input == null || input.length == 0) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < input.length; i++) {
			builder.append(ToHex(input[i]));
		}
		return builder.toString();
	}
	
	public static String ToHex(byte digest) {
	    // Masking with 0xFF maps a negative byte to 0-255, e.g. (byte) -1 becomes 255 and then
	    // "ff". One-digit results are padded, so 10 becomes "a", then "0a", then "0A".
	    String str = Integer.toHexString(digest & 0XFF);
	    if (str.length() == 1) {
	        str = '0' + str;
	    }
	    return str.toUpperCase();
	}
	
	/**
	 * Odd length gives null, and an empty string gives an empty array. A pair that is not hex
	 * makes parseInt throw, and the catch turns that into null. Either case is accepted: "0aFF"
	 * gives {10, -1}.
	 */
	public static byte[] fromHex(String hex) {
		byte out[] = null;
		try {
			if (hex != null && hex.length() % 2 == 0) {
				out = new byte[hex.length() / 2];
				for (int i = 0, j = 0; i < hex.length(); i += 2, j++) {
					out[j] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
				}
			}
		} catch (Throwable e) {
			out = null;
		}
		return out;
	}
	
	/**
	 * A null transformation means AES/ECB/PKCS5Padding. A key that is not a valid AES length makes
	 * init throw InvalidKeyException, which gives null. A null or empty keyBytes throws from
	 * SecretKeySpec, outside the try.
	 */
	public static byte[] toAES(byte[] contentBytes, byte[] keyBytes, String transformation) {
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		String ts = transformation != null ? transformation : "AES/ECB/PKCS5Padding";
		try {
			Cipher cipher = Cipher.getInstance(ts);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(contentBytes);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The IV is passed only when given; CBC transformations need it to decrypt, and decrypting
	 * without one falls back to the plain init.
	 */
	public static byte[] fromAES(byte[] contentBytes, byte[] keyBytes, byte[] IV, String transformation) {
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		IvParameterSpec iv = null;
		if (IV != null) {
			iv = new IvParameterSpec(IV);
		}
		try {
			Cipher cipher = Cipher.getInstance(transformation != null ? transformation : "AES/ECB/PKCS5Padding");
			if (iv != null) {
				cipher.init(Cipher.DECRYPT_MODE, key, iv);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key);
			}
			return cipher.doFinal(contentBytes);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] encAES(byte[] contentBytes, byte[] keyBytes) {
		return toAES(contentBytes, keyBytes, "AES/ECB/PKCS5Padding");
	}
	
	/**
	 * Parameters come in the order iv, key, content, unlike the other AES methods; decryption is
	 * fixed to CBC with an IV.
	 */
	public static byte[] decAES(byte[] iv, byte[] keyBytes,
			byte[] contentBytes) {
		return fromAES(contentBytes, keyBytes, iv, "AES/CBC/PKCS7Padding");
	}

	public static String decAES(String content, byte[] key) {
    	// The content is Base64-decoded with the CRLF flag and decrypted in ECB mode with no IV.
    	byte[] bytes = fromAES(Base64.decode(content, Base64.CRLF), key, null, "AES/ECB/PKCS5Padding");
    	if (bytes != null) {
    		// strip trailing 0x10 bytes
    		int i = bytes.length - 1;
    		for (; i >= 0; i--) {
    			if (bytes[i] != 0x10) {
    				break;
    			}
    		}
    		// i stops on the last byte that is not 0x10. Example: 5 bytes ending in two 0x10 bytes
    		// give i = 2 and a 3-byte string; all-0x10 input gives i = -1 and "". Bytes are
    		// decoded with the platform default charset.
    		return new String(bytes, 0, i+1);
    	} else {
    		return null;
    	}
	}
}
