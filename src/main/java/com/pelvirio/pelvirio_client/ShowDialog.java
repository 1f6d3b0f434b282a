/*
 * Shows a sign-in result. Callers set the status, open and close times, response time and a Base64
 * photo through the setters, and onCreate puts them into the layout once. Time lines too short to
 * hold a value are hidden, and the OK button dismisses the dialog. Any exception during setup
 * replaces the status text with the exception's string form.
 */
package com.pelvirio.pelvirio_client;

import android.annotation.SuppressLint;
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

@SuppressLint("NewApi")
public class ShowDialog extends Dialog {

	TextView txtStatus, txtOpenTime, txtCloseTime, txtResponseTime;
	Button ok;
	ImageView imgPhoto;
	String statusLine, photoBase64, openTimeLine, closeTimeLine, responseTimeLine;
	String remarks, atype;

	public ShowDialog(Context context) {
		super(context);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only a fresh create builds the views; when there is saved state the dialog stays empty.
		if (savedInstanceState == null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_signin);

			txtStatus = (TextView) findViewById(R.id.textView1);
			txtOpenTime = (TextView) findViewById(R.id.textViewssid);
			txtCloseTime = (TextView) findViewById(R.id.textView3);
			txtResponseTime = (TextView) findViewById(R.id.textView4);
			ok = (Button) findViewById(R.id.buttonAdmin);
			imgPhoto = (ImageView) findViewById(R.id.image1);

			txtStatus.setText("");
			txtOpenTime.setText("");
			txtCloseTime.setText("");
			txtResponseTime.setText("");
			try {
				txtStatus.setText(statusLine);
				
				// A value shorter than five characters, such as " : ", hides its row, and a null
				// value throws into the catch below.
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

				// Unlike the attendance dialog, the photo is decoded without an empty check. An
				// empty string gives no bitmap and clears the image, while null or invalid Base64
				// throws.
				byte[] photoBytes = Base64.decode(photoBase64, Base64.DEFAULT);
				Bitmap photo = BitmapFactory.decodeByteArray(
						photoBytes, 0, photoBytes.length);
				imgPhoto.setImageBitmap(photo);
				// The listener is set after the photo decode, so an exception above leaves the OK
				// button without a click handler.
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();
					}
				});
			} catch (Exception e) {
				txtStatus.setText(e.toString());
			}
		}
	}

}
