package com.pelvirio.pelvirio_client;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * HTTP Basic token for the Authorization header: Base64, with no line break, of "user:password",
 * made on each call from AppState.pempd (user) and AppState.resultPass (password).
 */
public class BasicCredentials {

	public String getEncoded() {
		// A null field becomes the text "null": user "u" with no password gives "u:null".
		String userPassword = AppState.pempd + ":" + AppState.resultPass;
		return Base64.encodeToString(userPassword.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
