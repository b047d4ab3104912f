/*
 * Answers whether purchase data matches its signature under a given key. The one static method
 * rejects missing input first, then decodes the key and the signature and verifies the bytes. Each
 * failure is logged and ends in false rather than an exception.
 */
package com.quavorio.lib.iap;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by the store: an RSA signature (SHA1withRSA) over the
 * purchase JSON, verified with the app's base64 X.509 public key.
 */
public class Security {
	private static final String TAG = "IABUtil/Security";

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// TextUtils.isEmpty is true for null as well as for an empty string.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.w(TAG, "Purchase verification failed: missing data.");
			return false;
		}

		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			// Bytes that are not an X.509 key encoding make generatePublic throw, which the
			// GeneralSecurityException handler catches.
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));

			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(key);
			// The UTF-8 bytes of the string are what get verified, so the JSON must arrive exactly
			// as it was signed.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.w(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch (IllegalArgumentException e) {
			// Malformed base64 in either the key or the signature ends here.
			Log.w(TAG, "Base64 decoding failed.");
		} catch (GeneralSecurityException e) {
			Log.w(TAG, "Signature verification failed: " + e.getMessage());
		}
		return false;
	}
}
