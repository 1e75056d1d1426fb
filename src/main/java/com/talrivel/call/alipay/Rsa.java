/*
 * Signs a string with SHA1withRSA using a private key given as Base64-encoded PKCS8, and returns
 * the signature as Base64 text.
 */
package com.talrivel.call.alipay;

import android.util.Base64;

import com.talrivel.call.utils.Log;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA签名
 */
public class Rsa {

	/**
	 * Signs the UTF-8 bytes of content with SHA1withRSA.
	 * @param privateKey PKCS8 private key in Base64
	 * @return the signature in Base64, or null when signing fails
	 */
	public static String sign(String content, String privateKey) {
		try {
			// A key that is not valid Base64 or not PKCS8 throws here and the method returns null,
			// so callers must check the result for null.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the Base64 signature on one line with no newlines in it.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(Rsa.class, e);
		}
		return null;
	}
}
