package com.zalbezo.gp.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with the key and IV shared with the SDK server, Base64 text. The same text always gives
 * the same cipher text, so stored orders are found again by the MD5 of their encrypted id.
 */
public class AESEncode {
	/**
	 * A new Cipher is built for every call because a Cipher instance holds state. AES_KEY must be
	 * 16, 24 or 32 UTF-8 bytes and AES_IV 16, or init throws.
	 */
	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(ZalbeZoUtil.getInstance().AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(ZalbeZoUtil.getInstance().AES_IV.getBytes(StandardCharsets.UTF_8)));
		return cipher;
	}

	public String encrypt(String text) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
		// NO_WRAP gives one line without newlines, and decrypt expects the same form.
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		// Throws on text that encrypt did not produce with the same key and IV.
		byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(out, StandardCharsets.UTF_8);
	}
}
