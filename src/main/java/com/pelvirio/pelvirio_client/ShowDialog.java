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

/**
 * Attendance sign-in dialog showing a message, two optional detail lines, a footer and a Base64
 * image.
 */
@SuppressLint("NewApi")
public class ShowDialog extends Dialog {

	TextView t1, t2, t3, t4;
	Button ok;
	ImageView img;
	String param1, param2, param3, param4, param5;
	String remarks, atype;

	public ShowDialog(Context context) {
		super(context);
	}

	// parameter 2 = Image64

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// With saved state nothing is built, so the dialog stays empty.
		if (savedInstanceState == null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_signin);

			t1 = (TextView) findViewById(R.id.textView1);
			t2 = (TextView) findViewById(R.id.textViewssid);
			t3 = (TextView) findViewById(R.id.textView3);
			t4 = (TextView) findViewById(R.id.textView4);
			ok = (Button) findViewById(R.id.buttonAdmin);
			img = (ImageView) findViewById(R.id.image1);

			t1.setText("");
			t2.setText("");
			t3.setText("");
			t4.setText("");
			try {
				t1.setText(param1);
				
				// != compares references, not content; the length check of at least 5 is what
				// hides short values like " : ".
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

				// Unlike the Morpho dialog there is no empty check; an empty or null image string
				// makes decodeByteArray return null or throws, and any exception skips the OK
				// listener.
				byte[] decodedString = Base64.decode(param2, Base64.DEFAULT);
				Bitmap decodedByte = BitmapFactory.decodeByteArray(
						decodedString, 0, decodedString.length);
				img.setImageBitmap(decodedByte);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();
					}
				});
			} catch (Exception e) {
				t1.setText(e.toString());
			}
		}
	}

}
