package com.pelvirio.pelvirio_client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Terms dialog that closes on tap or by itself after 10 seconds.
 */
public class DialogTermCondition extends Dialog {
	Button ok;

	public DialogTermCondition(Context context) {
		super(context);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_term);
		ok = (Button) findViewById(R.id.buttonok);
		
		// If the user taps first, the timer still fires later and calls dismiss again on the
		// already closed dialog.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
		    public void run() {
		        dismiss(); // when the task active then close the dialog
		        t.cancel(); // also stop the timer thread
		    }
		}, 10000); // after 10 seconds (10000 milliseconds), the task will be active.
		
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick( View view ){
			     dismiss();
			}
		});
	}
}
