package com.pelvirio.pelvirio_client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Progress dialog with one message. setMessageText, setLoadingText and setMessage all set that
 * message, before or while the dialog is shown.
 */
public class CustomDialog extends Dialog {

	TextView txtMessage;
	/**
	 * Shown until one of the setters replaces it.
	 */
	String message = "Please Wait...";

	public CustomDialog(Context context) {
		super(context);
	}

	public void setMessageText(String m) {
		message = m;
		// Before onCreate the view does not exist yet; the text is only stored, and onCreate
		// applies it.
		if (txtMessage != null) {
			txtMessage.setText(message);
		}
	}

	public void setLoadingText(String m) {
		setMessageText(m);
	}

	public void setMessage(String m) {
		setMessageText(m);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customdialog);

		txtMessage = (TextView) findViewById(R.id.textViewMessage);
		txtMessage.setText(message);
	}
}
