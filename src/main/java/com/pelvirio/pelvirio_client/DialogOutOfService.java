package com.pelvirio.pelvirio_client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Out-of-service screen that can be closed only with the client password.
 */
public class DialogOutOfService extends Dialog {

	public DialogOutOfService(Context context) {
		super(context);

	}

	ImageView close;
	EditText password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_outofservice);

		close = (ImageView) findViewById(R.id.imageViewClose);
		password = (EditText) findViewById(R.id.editTextPassword);

		password.setVisibility(View.GONE);
		count = 0;
		
		// first tap reveals the password field, later taps check the password
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (count == 0) {
					count += 1;
					password.setVisibility(View.VISIBLE);
				} else {
					String enteredPassword = password.getEditableText().toString();
					if (enteredPassword.equals(Global.clientPassword)) {
						dismiss();
						count = 0;
					}
				}
			}
		});
	}

	/**
	 * Static; a new dialog, which hides the password field, and a correct password reset it.
	 */
	static int count = 0;
}
