package com.pelvirio.pelvirio_client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Announcement from the server in two messages. A fixed announcement ("Y") has no close button;
 * the caller closes it after its display time. The texts are applied on every show, since one
 * instance is reused for each announcement.
 */
public class AnnouncementDialog extends Dialog {

	TextView txtFirst, txtSecond;
	Button close;
	/**
	 * Until the setters are called, both texts are empty and the close button shows.
	 */
	String firstMessage = "", secondMessage = "", displayFixed = "N";

	public AnnouncementDialog(Context context) {
		super(context);
	}

	public void setFirstMessage(String m) {
		firstMessage = m;
	}

	public void setSecondMessage(String m) {
		secondMessage = m;
	}

	public void setDisplayFixed(String d) {
		displayFixed = d;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the window rejects feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.announcementdialog);

		txtFirst = (TextView) findViewById(R.id.textViewFirstMessage);
		txtSecond = (TextView) findViewById(R.id.textViewSecondMessage);
		close = (Button) findViewById(R.id.buttonClose);

		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		txtFirst.setText(firstMessage);
		txtSecond.setText(secondMessage);
		// Only exactly "Y" hides the button; any other value, null included, shows it.
		close.setVisibility("Y".equals(displayFixed) ? View.GONE : View.VISIBLE);
	}
}
