/*
 * Dialog with no title bar that shows a single message, which defaults to a prompt to scan
 * biometrics.
 */
package com.pelvirio.pelvirio_client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class ShowCustomDialog extends  Dialog  {
	   
	
		TextView txtMsg, txtMsgBlank;
	    String msg="Please Scan Your Biometrics";
	  
	    
	    public ShowCustomDialog(Context context) {
	        super(context);
	    }
	    
	    /**
	     * The message is copied into the view only in onCreate, so this must be called before the
	     * dialog is first shown; later calls do not change the visible text.
	     */
	    public void SetMessage(String m)
	    {
	    	msg = m;
	    }
	            
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.scanyourfinger);
	        
	        txtMsg = (TextView) findViewById(R.id.textViewScanFingerMessage);
	        txtMsgBlank = (TextView) findViewById(R.id.textViewScanFingerMessage1);
	        
	        txtMsgBlank.setText("");
	        txtMsg.setText(msg);
	    }
}
