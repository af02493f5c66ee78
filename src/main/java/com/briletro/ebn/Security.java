/*
 * Keeps one process-wide AES key, set from Base64 text, and turns strings into Base64 of the IV
 * followed by the cipher text, and back; a fresh random IV each call makes equal inputs encrypt
 * differently.
 */
package com.briletro.ebn;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding for API requests with the key of the /beacons answer:
 * a random 16-byte IV before the cipher text, all in Base64.
 */
class Security {
	private static Security instance;
	private SecretKeySpec key;

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	static synchronized Security getInstance() {
		if (instance == null) {
			instance = new Security();
		}

		return instance;
	}

	void setKey(String key) {
		this.key = new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
	}

	/**
	 * False until setKey; encrypt or decrypt before that fails in cipher.init.
	 */
	boolean isReady() {
		return this.key != null;
	}

	String encrypt(String data) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(iv));
		byte[] text = cipher.doFinal(data.getBytes("UTF-8"));
		return Base64.encodeToString(ByteBuffer.allocate(16 + text.length).put(iv).put(text).array(), Base64.NO_WRAP);
	}

	String decrypt(String data) throws Exception {
		byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(bytes, 0, 16));
		// The first 16 decoded bytes are the IV and the rest is the cipher text.
		return new String(cipher.doFinal(bytes, 16, bytes.length - 16), "UTF-8");
	}
}
