/*
 * Password dialog that reboots through the activity passed to the constructor, which is cast to
 * BasActivity and so must be one. Submit calls Reboot only when the typed text exactly equals
 * Global.clientPassword, then dismisses. A wrong entry leaves everything as it was, and Cancel
 * only closes.
 */
package com.pelvirio.pelvirio_client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class DialogPasswordForReboot extends Dialog {

	EditText etPassword;
	Button btnSubmit, btnCancel;
	String callingActivity;

	public void SetCallingActivity(String activityName) {
        callingActivity = activityName;
    }
	
	Context aContext;
	
	public DialogPasswordForReboot(Context context) {
		super(context);
		aContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This is the same layout as the other password dialogs, so the same view IDs are looked
		// up below.
		setContentView(R.layout.passworddialog);

		etPassword = (EditText) findViewById(R.id.editTextPassword);
		btnSubmit = (Button) findViewById(R.id.buttonPassword);
		btnCancel = (Button) findViewById(R.id.buttonCancelPassword);

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String password = etPassword.getEditableText().toString();
				if (password.equals(Global.clientPassword)) {
					((BasActivity) aContext).Reboot();
					dismiss();
				}
			}
		});
	
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
