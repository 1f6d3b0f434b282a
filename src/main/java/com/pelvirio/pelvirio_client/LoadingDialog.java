package com.pelvirio.pelvirio_client;

import android.content.Context;

/**
 * Loading dialog shown while data is fetched from the server.
 */
public class LoadingDialog extends CustomDialog {

	/**
	 * All behaviour comes from CustomDialog; this adds only the type.
	 */
	public LoadingDialog(Context context) {
		super(context);
	}
}
