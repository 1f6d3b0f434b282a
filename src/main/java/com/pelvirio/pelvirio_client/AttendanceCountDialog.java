package com.pelvirio.pelvirio_client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the attendance counters kept in Global since the app started. Global.totalAttendanceCount
 * is never raised, so the total shown is the sum of the other two.
 */
public class AttendanceCountDialog extends Dialog {

	TextView txtCount;
	Button ok;

	public AttendanceCountDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.attendancecountdialog);

		txtCount = (TextView) findViewById(R.id.textViewCount);
		ok = (Button) findViewById(R.id.buttonok);

		// Computed once in onCreate, so a reused instance keeps the counts from its first show.
		// Example: 5 successful and 2 failed give Total: 7.
		txtCount.setText("Total: " + (Global.successfulAttendanceCount + Global.failedAttendanceCount)
				+ "\nSuccessful: " + Global.successfulAttendanceCount
				+ "\nFailed: " + Global.failedAttendanceCount);

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
	}
}
