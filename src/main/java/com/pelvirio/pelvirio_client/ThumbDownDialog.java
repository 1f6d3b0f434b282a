package com.pelvirio.pelvirio_client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * No-internet overlay; the attendance screen shows it while there is no connection and cancels it
 * when the connection returns.
 */
public class ThumbDownDialog extends Dialog {

	public ThumbDownDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.thumbdowndialog);
	}
}
