/*
 * Password prompt that minimizes its host activity. When the typed text exactly equals
 * Global.clientPassword, it calls MinimizeActivity on the hosting activity, which must be a
 * BasActivity, and then closes. A wrong entry leaves the dialog open with the text still in place,
 * and Cancel just closes it.
 */
package com.pelvirio.pelvirio_client;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class DialogMinimize extends DialogFragment  {
    
	EditText etPassword;
	Button btnSubmit, btnCancel;
	String callingActivity;
	
	public void SetCallingActivity(String activityName) {
        callingActivity = activityName;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The no-title feature has to be requested on the fragment's dialog window before the
		// inflated content is attached to it.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.minimizedialog, container, false);
		
		etPassword = (EditText) view.findViewById(R.id.editTextPassword);
		btnSubmit = (Button) view.findViewById(R.id.buttonPassword);
		btnCancel = (Button) view.findViewById(R.id.buttonCancelPassword);

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String password = etPassword.getEditableText().toString();
				if (password.equals(Global.clientPassword)) {
					((BasActivity) getActivity()).MinimizeActivity();
					dismiss();
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}
}
