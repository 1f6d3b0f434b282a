/*
 * Shows the result of one attendance attempt in a dialog with no title bar. Callers fill the text
 * lines and the photo through the setters before the dialog is first shown, and onCreate reads
 * them once to fill the layout. A status starting with "error" restyles the button and result
 * image as a failure and increments the shared failure counter in Global; any other status
 * increments the success counter. The dialog closes itself after ten seconds, or earlier when the
 * button is pressed.
 */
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

public class DialogAttendance_Morpho extends Dialog {

	TextView txtStatus,txtOpenTime,txtCloseTime,txtResponseTime,txtSecondary,txtUidai;
	Button ok;
	ImageView imgPhoto, imgResult;
	/**
	 * The setters write these fields and only onCreate reads them, so a value set after the dialog
	 * is first created never reaches the screen.
	 */
	String statusLine, photoBase64, openTimeLine, closeTimeLine, responseTimeLine, secondaryLine, uidaiLine;
	String remarks,atype;
	
	Context aContext;
	
	public DialogAttendance_Morpho(Context context) {
		super(context);
		this.aContext = context;
	}
	
	
	public void setOpenTimeLine(String openTimeLine) {
		this.openTimeLine = openTimeLine;
	}

	public void setCloseTimeLine(String closeTimeLine) {
		this.closeTimeLine = closeTimeLine;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setStatusLine(String statusLine) {
		this.statusLine = statusLine;
	}
	
	public void setResponseTimeLine(String responseTimeLine) {
		this.responseTimeLine = responseTimeLine;
	}

	public void setPhoto(String photoBase64) {
		this.photoBase64 = photoBase64;
	}

	public void setSecondaryLine(String secondaryLine) {
		this.secondaryLine = secondaryLine;
	}

	public void setUidaiLine(String uidaiLine) {
		this.uidaiLine = uidaiLine;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The views are built only on a fresh create; when there is saved state the dialog is left
		// empty.
		if (savedInstanceState == null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.attendanceresponsedialog);

			txtStatus = (TextView) findViewById(R.id.textView1);
			txtOpenTime = (TextView) findViewById(R.id.textViewssid);
			txtCloseTime = (TextView) findViewById(R.id.textView3);
			txtResponseTime = (TextView) findViewById(R.id.textView4);
			txtSecondary = (TextView) findViewById(R.id.textViewSecondary);
			txtUidai = (TextView) findViewById(R.id.textViewUidai);
			ok = (Button) findViewById(R.id.buttonAdmin);
			imgPhoto = (ImageView) findViewById(R.id.image1);
			imgResult = (ImageView) findViewById(R.id.imageViewAtdType);

			txtStatus.setText("");
			txtOpenTime.setText("");
			txtCloseTime.setText("");
			txtResponseTime.setText("");
			try {
				txtStatus.setText(statusLine);
				// The outcome is decided only by whether statusLine begins with "error" in any case; a
				// null statusLine throws here and the exception text replaces the message.
				if (statusLine.toLowerCase(Locale.UK).startsWith("Error".toLowerCase(Locale.UK))) {
					ok.setBackgroundResource(R.drawable.custom_button_orange);
					ok.setTextAppearance(aContext, R.style.btnStyleOrange);
					ok.setTextSize(20);
					ok.setText("कृपया पुन: प्रयास करें/Please Try Again");
					imgResult.setImageResource(R.drawable.atdfail);
					// The counters change before the rest of the setup, so an exception later on,
					// such as from a null photo, still leaves this attempt counted. A null status
					// throws before either counter changes.
					Global.failedAttendanceCount = Global.failedAttendanceCount + 1;
				}else{
					Global.successfulAttendanceCount = Global.successfulAttendanceCount + 1;
				}

				// Any line shorter than five characters, such as " : ", hides its row. A null line
				// throws here and ends the setup.
				if (openTimeLine != " : " && openTimeLine.length() >= 5) {
					txtOpenTime.setText(openTimeLine);
				} else {
					txtOpenTime.setVisibility(View.GONE);
				}

				if (closeTimeLine != " : " && closeTimeLine.length() >= 5) {
					txtCloseTime.setText(closeTimeLine);
				} else {
					txtCloseTime.setVisibility(View.GONE);
				}

				txtResponseTime.setText(responseTimeLine);
				txtSecondary.setText(secondaryLine);
				txtUidai.setText(uidaiLine);

				// An empty string skips the photo. A null string throws here, and a string that is
				// not valid Base64 makes the decode throw.
				if(!photoBase64.equals("")){
					byte[] photoBytes = Base64.decode(photoBase64, Base64.DEFAULT);
					Bitmap photo = BitmapFactory.decodeByteArray(
							photoBytes, 0, photoBytes.length);
					imgPhoto.setImageBitmap(photo);
				}
				
				// The timer and the button listener are set up last, so any exception above leaves
				// the dialog with neither the auto-close nor a working button.
				final Timer t = new Timer();
				t.schedule(new TimerTask() {
					public void run() {
						dismiss(); // when the task active then close the dialog
						// Cancelling after the single run lets the timer's thread end instead of
						// staying alive and idle.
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
				txtStatus.setText(e.toString());
			}
		}
	}

}
