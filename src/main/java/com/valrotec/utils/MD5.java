/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, hashing its UTF-8 bytes.
 */
package com.valrotec.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 小写十六进制
 */
public class MD5 {

	public static String getMD5(String str) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] bytes;
		try {
			bytes = md.digest(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			bytes = md.digest(str.getBytes());
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff"
			// and every byte gives exactly two digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
