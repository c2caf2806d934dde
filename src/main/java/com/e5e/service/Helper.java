/*
 * Hashes the string's UTF-8 bytes with MD5, printing any exception and returning an empty string
 * instead of a digest.
 */
package com.e5e.service;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Helper {
	/* 小写十六进制的 md5 */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			// Signum 1 keeps the digest non-negative, and %032x pads leading zeros so a successful
			// result is 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
