package com.pelvirio.pelvirio_client;

import android.content.Context;

/**
 * Wait dialog shown while a request or an attendance capture is in progress.
 */
public class WaitDialog extends CustomDialog {

	/**
	 * All behaviour comes from CustomDialog; this adds only the type.
	 */
	public WaitDialog(Context context) {
		super(context);
	}
}
