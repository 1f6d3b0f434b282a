package com.pelvirio.pelvirio_client;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Result dialog shown after an attendance attempt; it counts the outcome and closes itself after
 * 10 seconds or on tap.
 */
public class DialogAttendance_Morpho extends Dialog {

	TextView t1,t2,t3,t4,t5,t6;
	Button ok;
	ImageView img, atdres;
	String param1, param2, param3, param4, param5, secondaryLine, uidaiLine;
	String remarks,atype;
	
	Context aContext;
	
	public DialogAttendance_Morpho(Context context) {
		super(context);
		this.aContext = context;
	}
	//parameter 2 = Image64
	
	
	public void setParam3(String param3) {
		this.param3 = param3;
	}

	public void setParam4(String param4) {
		this.param4 = param4;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}
	
	public void setParam5(String param5) {
		this.param5 = param5;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public void setSecondaryLine(String secondaryLine) {
		this.secondaryLine = secondaryLine;
	}

	public void setUidaiLine(String uidaiLine) {
		this.uidaiLine = uidaiLine;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.attendanceresponsedialog);

			t1 = (TextView) findViewById(R.id.textView1);
			t2 = (TextView) findViewById(R.id.textViewssid);
			t3 = (TextView) findViewById(R.id.textView3);
			t4 = (TextView) findViewById(R.id.textView4);
			t5 = (TextView) findViewById(R.id.textViewSecondary);
			t6 = (TextView) findViewById(R.id.textViewUidai);
			ok = (Button) findViewById(R.id.buttonAdmin);
			img = (ImageView) findViewById(R.id.image1);
			atdres = (ImageView) findViewById(R.id.imageViewAtdType);

			t1.setText("");
			t2.setText("");
			t3.setText("");
			t4.setText("");
			try {
				t1.setText(param1);
				// The outcome is decided only by whether param1 begins with "error" in any case; a
				// null param1 throws here and the exception text replaces the message.
				if (param1.toLowerCase(Locale.UK).startsWith("Error".toLowerCase(Locale.UK))) {
					ok.setBackgroundResource(R.drawable.custom_button_orange);
					ok.setTextAppearance(aContext, R.style.btnStyleOrange);
					ok.setTextSize(20);
					ok.setText("कृपया पुन: प्रयास करें/Please Try Again");
					atdres.setImageResource(R.drawable.atdfail);
					// Exactly one of the two counters is raised each time the dialog is created
					// with no saved state.
					Global.failedAttendanceCount = Global.failedAttendanceCount + 1;
				}else{
					Global.successfulAttendanceCount = Global.successfulAttendanceCount + 1;
				}

				// The != test compares references, so only that exact literal instance is skipped;
				// the length check is what hides short values like " : ".
				if (param3 != " : " && param3.length() >= 5) {
					t2.setText(param3);
				} else {
					t2.setVisibility(View.GONE);
				}

				if (param4 != " : " && param4.length() >= 5) {
					t3.setText(param4);
				} else {
					t3.setVisibility(View.GONE);
				}

				t4.setText(param5);
				t5.setText(secondaryLine);
				t6.setText(uidaiLine);

				// An empty image string leaves the image view as laid out; a null one throws and
				// ends the remaining setup.
				if(!param2.equals("")){
					byte[] decodedString = Base64.decode(param2, Base64.DEFAULT);
					Bitmap decodedByte = BitmapFactory.decodeByteArray(
							decodedString, 0, decodedString.length);
					img.setImageBitmap(decodedByte);
				}
				
				// The timer runs on its own thread, and cancel inside the task lets that thread
				// end after the single run.
				final Timer t = new Timer();
				t.schedule(new TimerTask() {
					public void run() {
						dismiss(); // when the task active then close the dialog
						t.cancel(); // also stop the timer thread
					}
				}, 10000); // after 10 seconds (10000 milliseconds), the task
							// will be active.

				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();
					}
				});
				
				}catch (Exception e) {
				t1.setText(e.toString());
			}
		}
	}

}
