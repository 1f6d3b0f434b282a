/*
 * Runs a registration screen. At start it asks for fine-location permission, begins refreshing the
 * Authorization header, and fetches a top-level domain list that fills the first spinner; choosing
 * an entry whose child_exist is "Y" fetches a level-1 list, and in turn a level-2 list. Each parse
 * method appends one '#'-terminated value per matching field to its level's string fields, and the
 * handlers split those strings and look up the chosen app name's index to pick the matching URL,
 * ID length, state code and client data. On submit, the typed ID is checked, domain and client
 * details are saved to private files, and OtpSubmitTask posts an emp_id body; a reply with an
 * org_id and no error opens BasRegistration. The flags isParentfirst, isParent and level, set by
 * spinner callbacks and finished tasks, decide which level's strings a submit reads.
 */
package com.pelvirio.pelvirio_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Registration entry screen. The user picks an attendance domain from up to three cascading
 * spinners (level 0, level 1, level 2), enters an attendance ID, and submits it. The server reply
 * decides whether the flow moves on to BasRegistration. Each level keeps its own set of '#'-joined
 * strings, which are filled by the matching parseLevel*Domains method.
 */
public class ActivityAuthorization extends AppCompatActivity {
	/**
	 * Hidden in onCreate; only the lockImage handler reads it, and that handler accepts exactly 6
	 * characters.
	 */
	EditText etAccessCode;	
	Button getOtpButton;
	String sotp;
	TextView smsmsgs;
	/**
	 * Its character count is turned into a decimal string and compared with requiredIdLength, so
	 * "8" matches an 8-character entry.
	 */
	EditText attendanceIdInput;
	private static final String DATE_FORMAT = "yyyyMMddHHmmss";
    private static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";
	ImageView lockImage;
	/**
	 * attendanceIdString is the level-1 '#'-joined list of attendance_id values; each value is
	 * used as the required ID length for its domain.
	 */
	private static final int PERMISSION_ACCESS_COARSE_LOCATION = 100;String attendanceIdString;
	/**
	 * postOtpXML is built by a click handler just before OtpSubmitTask runs, and doInBackground
	 * reads it; it must be set before execute(). The *1 and *first suffixes mark the level-2 and
	 * level-0 lists.
	 */
	String postOtpXML,attendanceIdString1,attendanceIdStringfirst;
	/**
	 * isParentfirst starts true, so the level-0 branch of the submit handler is taken before any
	 * spinner callback has run.
	 */
	boolean isParent = false;boolean isParentfirst=true;
	/**
	 * Both request codes are matched in onActivityResult: 214 for the location-settings resolution
	 * dialog and 516 for the system location settings screen.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 214;
	private static final int REQUEST_ENABLE_GPS = 516;
	private SettingsClient mSettingsClient;
	private LocationSettingsRequest mLocationSettingsRequest;
	/**
	 * Shows a non-cancelable dialog whose OK button only closes it, and closes it on its own after
	 * 30000 ms if still open.
	 */
	private void ShowMessage(String strTitle, String strMessage)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strMessage);
		builder.setTitle(strTitle);
		builder.setIcon(R.drawable.erroricon);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setCancelable(false);
		final AlertDialog alert=builder.create();
		alert.show();
		// The Timer runs once; cancel() inside the task stops its background thread after that
		// single run.
		final Timer t= new Timer();
	     t.schedule(new TimerTask() {
	     	public void run() {
	            	alert.dismiss();
	            	t.cancel(); 
	            }
	     	}, 30000);
		
	}
		
	/**
	 * Builds an HTTP client that registers only the https scheme on port 443, with a
	 * TlsSocketFactory over an empty default-type KeyStore and strict hostname checking. If any
	 * step throws, it returns a DefaultHttpClient with default settings instead.
	 */
	public static HttpClient createHttpClient(){
	    try{
	        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        // A KeyStore must be loaded before use; loading from null creates an empty one.
	        keyStore.load(null, null);
	 
	        SSLSocketFactory sf = new TlsSocketFactory(keyStore);
	        // STRICT_HOSTNAME_VERIFIER requires the certificate name to match the host, with
	        // wildcards matching only one label.
	        sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
	 
	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("https", sf, 443));
	 
	        // The thread-safe connection manager lets the client be shared across threads; each
	        // OtpSubmitTask still creates its own client.
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	 
	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}
		
	
    /**
     * Level-1 lists, filled by parseLevel1Domains. requiredIdLength is shared by all levels:
     * whichever spinner callback or lock-image branch ran last sets it.
     */
    String appNameString ,webUrlString,apiUrlString,child_existString,state_codeString,requiredIdLength;
    /**
     * Level-2 lists, filled by parseLevel2Domains.
     */
    String appNameString1 ,webUrlString1,apiUrlString1,child_exist1,state_codeString1;
    /**
     * Level-0 lists, filled by parseLevel0Domains.
     */
    String appNameStringfirst ,webUrlStringfirst,apiUrlStringfirst,child_existfirst ,state_codeStringfirst;
    /**
     * parentforchild* holds client_code values, passed as the client_code of the next level's
     * request.
     */
    String parentforchildString,parentforchild,parentforchildfirst;
    String child_domain1,parent_domain1,client_name1, child_domainString,parent_domainString,client_nameString, child_domainfirst,parent_domainfirst,client_namefirst;
    /**
     * parentsrno* holds parent_sno values, passed as parent_sno of the next level's request.
     */
    String parentsrnoString,parentsrnofirst; 
    /**
     * level stays "false" until the first domain task finishes; after that it holds "0", "1" or
     * "2", from the task that finished last.
     */
    String level= "false";Spinner spinnerURL,spinnerURLfirst,spinnerURL1,spinnerURL0;
	/**
	 * Shown while OtpSubmitTask runs and dismissed in its onPostExecute.
	 */
	WaitDialog dialogwaitforauth;
	/**
	 * Shown in onCreate during the level-0 fetch; dismissed by the level-0 and level-1 tasks when
	 * their reply is not "Error".
	 */
	LoadingDialog customDialog;
	
	/**
	 * Overwrites registrationDomain.txt in the app's files directory with the four values joined
	 * by "###", e.g. "w###a###10###S". It returns false if creating or writing the file throws,
	 * and then the submit handlers show "Unable to save Domain Data".
	 */
	private boolean SaveDomainDetails(String sWebUrl, String sApiUrl, String sAttendanceId, String sStateCode) {
		
		File saverequestFile;
		boolean bSaved = false;
		BufferedWriter writetofile = null;
		try {
				String sFileName="registrationDomain.txt";
				saverequestFile = new File(getApplicationContext().getFilesDir() + File.separator + sFileName);
				writetofile = new BufferedWriter(new FileWriter(saverequestFile));				
				writetofile.write(sWebUrl+"###"+sApiUrl+"###"+sAttendanceId+"###"+sStateCode);
				// Closed here so the data is flushed before success is reported; the second close
				// in finally then has no effect on a closed stream.
				writetofile.close();
				bSaved = true;
			}
		 catch (Exception e) {
			bSaved = false;
		} finally {
			if(writetofile != null)
			{
				try {
					writetofile.close();
				} catch (Exception e) {
					// A failed close only sets the shared error flag; the returned result is not
					// changed.
					AppState.errorFlag = "E";
				}
			}
		}
		return bSaved;
	}

	/**
	 * The AppState fields are set before the file is written, so memory holds the new client data
	 * even if the write fails. The file holds the three values joined by "###".
	 */
	private boolean Saveclientname(String sparent_domain, String schild_domain, String sclient_name) {
		AppState.parentDomain = sparent_domain;
		AppState.childDomain = schild_domain;
		AppState.clientName = sclient_name;
		File saverequestFile;
		boolean bSaved = false;
		BufferedWriter writetofile = null;
		try {
				String sFileName="clientname.txt";
				saverequestFile = new File(getApplicationContext().getFilesDir() + File.separator + sFileName);
				writetofile = new BufferedWriter(new FileWriter(saverequestFile));				
				writetofile.write(sparent_domain+"###"+schild_domain+"###"+sclient_name);
				writetofile.close();
				bSaved = true;
			}
		 catch (Exception e) {
			bSaved = false;
		} finally {
			if(writetofile != null)
			{
				try {
					writetofile.close();
				} catch (Exception e) {
					AppState.errorFlag = "E";
				}
			}
		}
		return bSaved;
	}

	/**
	 * Opens the system location settings; onActivityResult finishes the activity if the GPS
	 * provider is still off on return.
	 */
	private void openGpsEnableSetting() {
		startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), REQUEST_ENABLE_GPS);
	}

	/**
	 * Fetches the top-level domain list, fills the first spinner, and on selection may start a
	 * Level1DomainTask.
	 */
	private class Level0DomainTask extends AsyncTask<String, Void, String> {
		
			protected String doInBackground(String... params) {
				
				// The request body is fixed; this task takes no parameters.
				return CommonMethods.HttpPostMethod( "https://service.example", "/apiface/fetch/level0","<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xml>\n<client_code>Level0</client_code>\n<msg>Domain List for Level 0</msg>\n<device_type>P</device_type>\n<os_info>AP</os_info>\n</xml>");
			}
			@Override
			protected void onProgressUpdate(Void... values) {
			}
			@Override
			protected void onPostExecute(String result) {
			
				// Set before checking the reply, so a failed fetch still routes the submit handler
				// to the level-0 branch.
				level ="0";
				
				// Any reply other than "Error" is parsed; "Error" schedules a retry instead.
				if(result!="Error")
				{
					customDialog.dismiss();
					
					try {		                
		                List<String> values = new ArrayList<String>();
		               // parseLevel0Domains appends to the *first strings as a side effect. The
		               // spinner items and the '#'-joined strings line up only because each is
		               // filled once per app_name.
		               values=parseLevel0Domains(result);
		                // The adapter list starts with the "--Select..." placeholder, so spinner
		                // position k maps to parsed entry k-1.
		                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ActivityAuthorization.this, R.layout.list_item, values);
		                dataAdapter.setDropDownViewResource(R.layout.list_item);
		                spinnerURLfirst.setAdapter(dataAdapter);
		                 // Runs whenever the first spinner's selection changes, including the
		                 // initial selection of the placeholder when the adapter is set.
		                 spinnerURLfirst.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		                	 
		                     public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		                    	 // Only this listener sets positionDropdown; every submit branch
		                    	 // refuses when it is 0, the placeholder position.
		                    	 positionDropdown = position ;
		                    	 String[] arr;		                    	 
		                    	 // Splitting the '#'-terminated strings gives one element per
		                    	 // parsed entry; the trailing '#' yields no empty element because
		                    	 // split drops trailing empty strings.
		                    	 arr=appNameStringfirst.split("\\#");
		                    	 String[] arr1;		
		                    	 arr1=webUrlStringfirst.split("\\#");
		                    	 String[] arrchild,arr2a,arrparentforchild,arrparentsrno,att;
		                    	 arrchild=child_existfirst.split("\\#");
		                    	 arr2a=apiUrlStringfirst.split("\\#");
		                    	 arrparentforchild=parentforchildfirst.split("\\#");
		                    	 arrparentsrno=parentsrnofirst.split("\\#");
		                    	 att=attendanceIdStringfirst.split("\\#");
		                    	 // The loop keeps the last index whose name equals the selected
		                    	 // text, so with duplicate names the last entry wins. The
		                    	 // placeholder matches nothing and leaves index at -1.
		                    	 int index=-1;
		                    	 for (int i=0;i<arr.length;i++)
		                    	 {
		                    		 
		                    		 if (arr[i].equals(spinnerURLfirst.getSelectedItem().toString()))
		                    			 index=i;
		                    	 }
		                    	 // Reset to true for each selection and cleared only when a real
		                    	 // entry is found, so the placeholder keeps the level-0 route.
		                    	 isParentfirst=true;
		                    	 if (index>-1)
		                    	 {
		                    		 // This entry's attendance_id becomes the required ID length
		                    		 // checked on submit.
		                    		 requiredIdLength=att[index];
		                    		 isParentfirst=false;
		                    		 String arr3=arrchild[index];
		                    		 String arr4=arrparentforchild[index];
		                    		 // "Y" means the domain has children: the level-1 spinner is
		                    		 // shown, the level-2 spinner hidden, and the children are
		                    		 // fetched using this entry's client_code, app_name and
		                    		 // parent_sno.
		                    		 if (arr3.equals("Y"))
		                    		 {
		                    			 spinnerURLfirst.setVisibility(View.VISIBLE);
		                    			 spinnerURL.setVisibility(View.VISIBLE);
		                    			 spinnerURL1.setVisibility(View.GONE);
		                    				new Level1DomainTask().execute(arrparentforchild[index],arr[index],arrparentsrno[index]);
		                    				isParent = false;
		                    			}
		                    			else
		                    			{
		                    				
		                    				// Without children, submit stays on the level-0 route
		                    				// and the lower spinners are hidden.
		                    				isParentfirst = true;
		                    				spinnerURL.setVisibility(View.GONE);
		                    				spinnerURL1.setVisibility(View.GONE);
		                    			}
		                    	 }
		                    	 else
		                    	 {
		                    		 isParent = false;
		                    		 spinnerURL.setVisibility(View.GONE);
		                    	 }
		                    	 	                    	 
		                     }

		                     public void onNothingSelected(AdapterView<?> arg0) {
		                    	 isParent = false;
		                     }
		                });
		                
		            } catch (Exception e) {
		            	// A parse or adapter failure is reported and leaves the spinner without a
		            	// selection listener.
		            	CommonMethods.ShowMessage("Error", "Unable To Understand Domain Data. Details--"+e.toString());
					}
		    			
				}
		    	else
		    	{
					// retry the domain list after a pause
					Timer retryTimer=new Timer();
				    // The retry runs 27000 ms later on the Timer's thread; the timer cancels
				    // itself after its single run, and a failing retry schedules another.
				    retryTimer.schedule(new TimerTask(){
				 		public void run() {
				 			new Level0DomainTask().execute();
				 			retryTimer.cancel();
				    	}
				    }, 27000);
		    		
		    	}

			}

			@Override
			protected void onPreExecute() {
			}
		}
		
		
		/**
		 * Fetches child domains of a level-0 entry. params are client_code, app_name and
		 * parent_sno, in that order; args keeps them so a failed fetch can be repeated with the
		 * same inputs.
		 */
		private class Level1DomainTask extends AsyncTask<String, Void, String> {
		String[] args;
		protected String doInBackground(String... params) {

				args = params;
				String clientCode = params[0];
				// Only "&" in app_name is escaped to "&amp;" before being put in the XML body;
				// client_code and parent_sno are inserted as they are.
				return CommonMethods.HttpPostMethod( "https://service.example", "/apiface/fetch/level1",
						"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
						+ "<xml>\n"
						+ "<app_name>"+params[1].replace("&", "&amp;")+"</app_name>\n"
						+ "<client_code>"+clientCode+"</client_code>\n"
						+ "<parent_sno>"+params[2]+"</parent_sno>\n"
						+ "<device_type>P</device_type>\n"
						+ "<os_info>AP</os_info>\n"
						+ "</xml>");
			}
			@Override
			protected void onProgressUpdate(Void... values) {
			}
			@Override
			protected void onPostExecute(String result) {
			
				// Set on every completion, so after this point the submit handler prefers the
				// level-1 branch unless isParentfirst is true.
				level ="1";
				
                 // Newlines are removed before the parse. parseLevel1Domains does not do this itself.
                 result =result.replace("\n", "");
                 // Shown before the reply is checked, so the level-1 spinner appears even while a
                 // failed fetch is retried.
                 spinnerURL.setVisibility(View.VISIBLE);
				if(result!="Error")
				{
					customDialog.dismiss();
					
					try {		                
		                List<String> values = new ArrayList<String>();
		               // The level-1 strings are not cleared before this append, so a second fetch
		               // adds its entries after the first; the last-match name search then finds
		               // the newest block, and all fields stay aligned as long as each entry
		               // supplies every field.
		               values=parseLevel1Domains(result);
		                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ActivityAuthorization.this, R.layout.list_item, values);
		                dataAdapter.setDropDownViewResource(R.layout.list_item);
		                spinnerURL.setAdapter(dataAdapter);
		                spinnerURL.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		                	 
		                     // Each change of the level-1 spinner re-splits the level-1 strings
		                     // and looks up the selected name.
		                     public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		                    	 String[] arr;		                    	 
		                    	 arr=appNameString.split("\\#");
		                    	 String[] arr1;		
		                    	 arr1=webUrlString.split("\\#");
		                    	 String[] arrchild,arr2a,arrparentforchild,arrparentsrno,att;
		                    	 arrchild=child_existString.split("\\#");
		                    	 arr2a=apiUrlString.split("\\#");
		                    	 arrparentforchild=parentforchildString.split("\\#");
		                    	 arrparentsrno=parentsrnoString.split("\\#");
		                    	 att=attendanceIdString.split("\\#");
		                    	 int index=-1;
		                    	 for (int i=0;i<arr.length;i++)
		                    	 {
		                    		 
		                    		 if (arr[i].equals(spinnerURL.getSelectedItem().toString()))
		                    			 index=i;
		                    	 }
		                    	 // True routes submit to level 1; it is cleared below when a
		                    	 // level-2 fetch is started, so submit then uses the level-2
		                    	 // lists.
		                    	 isParent = true;
		                    	 if (index>-1)
		                    	 {
		                    		 requiredIdLength=att[index]; 
		                    		 String arr3=arrchild[index];
		                    		 String arr4=arrparentforchild[index];
		                    		 if (arr3.equals("Y"))
		                    		 {
		                    			 spinnerURL.setVisibility(View.VISIBLE);
		                    			 spinnerURL1.setVisibility(View.VISIBLE);
		                    				// Starts the level-2 fetch with this entry's
		                    				// client_code, app_name and parent_sno; the level-2
		                    				// spinner shows once it returns.
		                    				new Level2DomainTask().execute(arrparentforchild[index],arr[index],arrparentsrno[index]);
		                    				isParent=false;
		                    			}
		                    			else
		                    			{
		                    				
		                    				// Without children the level-1 entry itself is
		                    				// submitted, and the level-2 spinner is hidden.
		                    				isParent = true;
		                    				spinnerURL1.setVisibility(View.GONE);
		                    			}
		                    	 }
		                    	 else
		                    	 {
		                    		 // The placeholder or an unknown name clears isParent, which
		                    		 // sends the lock-image handler to its level-2 branch.
		                    		 isParent = false;
		                    	 }
		                    	 	                    	 
		                     }

		                     public void onNothingSelected(AdapterView<?> arg0) {
		                    	 isParent = false;
		                     }
		                });
		                
		            } catch (Exception e) {
		            	CommonMethods.ShowMessage("Error", "Unable To Understand Domain Data. Details--"+e.toString());
					}
		    			
				}
		    	else
		    	{
		    		// Unlike level 0, the retry starts at once, without a delay, using the saved
		    		// arguments.
		    		new Level1DomainTask().execute(args);
		    	}

			}

			@Override
			protected void onPreExecute() {
			}
		}
	
		/**
		 * Fetches grandchild domains; the parameter order matches Level1DomainTask, but app_name
		 * is not escaped and device_type is "T".
		 */
		private class Level2DomainTask extends AsyncTask<String, Void, String> {
			
			protected String doInBackground(String... params) {

					String clientCode = params[0];
					return CommonMethods.HttpPostMethod( "https://service.example", "/apiface/fetch/level2",
							"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
									+ "<xml>\n"
									+ "<app_name>"+params[1]+"</app_name>\n"
									+ "<client_code>"+clientCode+"</client_code>\n"
									+ "<parent_sno>"+params[2]+"</parent_sno>\n"
									+ "<device_type>T</device_type>\n"
									+ "<os_info>AP</os_info>\n"
									+ "</xml>");
				}
				@Override
				protected void onProgressUpdate(Void... values) {
				}
				@Override
				protected void onPostExecute(String result) {
				
					// level "2" is the value the submit handler's first two branch tests don't
					// match, leaving the final branch for level 2.
					level ="2";
					
	                 // Newlines are removed here as well, before parseLevel2Domains parses the response.
	                 result =result.replace("\n", "");
	                 spinnerURL1.setVisibility(View.VISIBLE);
					// This task dismisses no dialog, and a failed reply is not retried; parse
					// errors only set the shared error flag.
					if(result!="Error")
					{
						try {		                
			                List<String> values = new ArrayList<String>();
			               values=parseLevel2Domains(result);
			                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ActivityAuthorization.this, R.layout.list_item, values);
			                dataAdapter.setDropDownViewResource(R.layout.list_item);
			                spinnerURL1.setAdapter(dataAdapter);
			                spinnerURL1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			                	 
			                     public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			                    	 String[] arr;		                    	 
			                    	 // Same last-match lookup as the other levels, against the
			                    	 // level-2 strings.
			                    	 arr=appNameString1.split("\\#");
			                    	 String[] arr1;		
			                    	 String[] arrchild,arr2a,att;
			                    	 arrchild=child_exist1.split("\\#");
			                    	 att=attendanceIdString1.split("\\#");
			                    	 arr1=webUrlString1.split("\\#");
			                    	 arr2a=apiUrlString1.split("\\#");
			                    	 // parentdomsrno is split from the level-1 parentsrnoString.
			                    	 String[] parentdom1=parent_domain1.split("\\#");
			                    	 String[] parentdomsrno=parentsrnoString.split("\\#");
			                    	 int index=-1;
			                    	 for (int i=0;i<arr.length;i++)
			                    	 {
			                    		 
			                    		 if (arr[i].equals(spinnerURL1.getSelectedItem().toString()))
			                    			 index=i;
			                    	 }
			             
			                    	 
			                    	 // A level-2 entry with children only keeps both spinners
			                    	 // visible; no deeper fetch exists, and any other entry clears
			                    	 // isParent.
			                    	 if (index>-1)
			                    	 {
			                    		 String arr3=arrchild[index];
			                    		 // The selected level-2 entry's attendance_id becomes the
			                    		 // required ID length.
			                    		 requiredIdLength=att[index];
			                    		 if (arr3.equals("Y"))
			                    		 {
			                    			spinnerURL1.setVisibility(View.VISIBLE);
			                    			 spinnerURL.setVisibility(View.VISIBLE);
			                    			}
			                    			else
			                    			{
			                    				isParent = false;
			                    			}
			                    	 }
			             
			                     }

			                     @Override
			                     public void onNothingSelected(AdapterView<?> arg0) {
			                     }
			                });
			                
			            } catch (Exception e) {
			            	AppState.errorFlag = "E";
						}
			    			
					}

				}

				@Override
				protected void onPreExecute() {
				}
			}
		
		/**
		 * Posts postOtpXML to AppState.baseUrl plus AppState.otpPath and, on success, hands the
		 * reply to the next screen.
		 */
		private class OtpSubmitTask extends AsyncTask<String, Void, String> {
			
			protected String doInBackground(String... params) {
				
				String result = "";
				// Refreshes the Authorization header just before the request so it does not wait
				// for the two-minute timer.
				cred();
				
				try {
					String urlstring = AppState.baseUrl+AppState.otpPath;
					HttpClient httpClient = createHttpClient();
					HttpPost httpPost = new HttpPost(urlstring);
					// The body is whatever the triggering click handler last stored in postOtpXML.
					StringEntity se = new StringEntity(postOtpXML);
					httpPost.setHeader("Authorization",AppState.authorizationHeader);
				    se.setContentType("application/xml; charset=utf-8");
				    // The content type header is set on the entity, and the same value is also
				    // passed as its content-encoding header.
				    se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/xml; charset=utf-8"));
				    httpPost.setEntity(se);
				    HttpResponse httpResponse = httpClient.execute(httpPost);
					   HttpEntity resultEntity = httpResponse.getEntity();
					   result = EntityUtils.toString(resultEntity);
					   // Trimming keeps leading whitespace from breaking the "ERROR" prefix test
					   // and the XML parse.
					   result = result.trim();
				} catch (Exception ex) {
					// Exceptions become text starting with "ERROR", the prefix onPostExecute
					// tests; a server reply starting with "ERROR" is treated the same way.
					result = "ERROR" + ex;
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// The wait dialog is closed before any outcome is shown.
				dialogwaitforauth.dismiss();
				if (result.startsWith("ERROR")) {
					lockImage.setImageResource(R.drawable.otpimage);
					showErrorDialog("Client Registration Failed", "Error in communication with the server.");
				} else {
					try {
						// An InputSource is used up by one evaluate call, so a new one is built
						// for each XPath query.
						InputSource oInputSource = new InputSource(new StringReader(result));
						XPath oErroEvaluater = XPathFactory.newInstance()
								.newXPath();
						// "xml/error" is resolved from the document node, so it reads the error
						// child of an xml root; a missing element yields "".
						String sError = oErroEvaluater.evaluate("xml/error",
								oInputSource);
						try{
							oInputSource = new InputSource(new StringReader(result));
							XPath oOrgIdEvaluater = XPathFactory.newInstance()
									.newXPath();
							// If this lookup throws, AppState.orgId keeps whatever value it had
							// before.
							AppState.orgId = oOrgIdEvaluater.evaluate("xml/details/org_id", oInputSource);
						}catch(Exception ex)
						{
							
						}
						
						// Checks run in order: any error text fails; otherwise a non-empty org_id
						// succeeds; otherwise a generic failure is shown.
						if (!sError.equals("")) {
							lockImage.setImageResource(R.drawable.otpimage);
							showErrorDialog("Client Registration Failed", sError);
						} else if (!AppState.orgId.equals("")) {
							
							// The full reply is kept in AppState and also written to
							// locentrypoint.txt before the screen changes.
							AppState.registrationInfoXml = result;
							// activate current entry point record
							sacecurrententrypoint(result);
							// hand over to the registration screen and close this one
							Intent intent = new Intent(getApplicationContext(),
									BasRegistration.class);
							// CLEAR_TASK with NEW_TASK clears the existing task, so Back after
							// registration does not return to this screen.
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
						} else {
							lockImage.setImageResource(R.drawable.otpimage);
							showErrorDialog("Client Registration Failed",
									"Please try again");
						}
					} catch (Exception ex) {
						lockImage.setImageResource(R.drawable.otpimage);
						showErrorDialog("Client Registration Failed",
								"Error in parsing server response");
					}
				}

			}

			@Override
			protected void onProgressUpdate(Void... values) {
			}

			@Override
			protected void onPreExecute() {
			}
		}
	    /**
	     * Overwrites locentrypoint.txt with the full server reply; it returns false on a write
	     * failure, which the caller does not check.
	     */
	    private boolean sacecurrententrypoint(String sContents) {
			File saverequestFile;
			boolean bSaved = false;
			BufferedWriter writetofile = null;
			try {
				String sFileName = "locentrypoint.txt";
				saverequestFile = new File(getApplicationContext().getFilesDir()
						+ File.separator + sFileName);
				writetofile = new BufferedWriter(new FileWriter(saverequestFile));
				writetofile.write(sContents);
				writetofile.close();
				bSaved = true;
			} catch (Exception e) {
				bSaved = false;
			} finally {
				if (writetofile != null) {
					try {
						writetofile.close();
					} catch (Exception e) {
						AppState.errorFlag = "E";
					}
				}
			}
			return bSaved;

		}

	  /**
	   * Same non-cancelable dialog as ShowMessage, but it stays open until OK is pressed.
	   */
	  private void showErrorDialog(String strTitle, String strMessage)
	  {
	      	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      	builder.setMessage(strMessage);
	      	builder.setTitle(strTitle);
	      	builder.setIcon(R.drawable.erroricon);
	      	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	      	builder.setCancelable(false);
	      	final AlertDialog alert=builder.create();
	      	alert.show();
	      	
	   }
	  /**
	   * Spinner position last chosen on the level-0 spinner; 0 is the placeholder.
	   */
	  int positionDropdown;
		/**
		 * Parses a level-1 reply into the spinner list: the placeholder first, then each app_name
		 * in document order. For every api_list element it reads the grandchildren and appends
		 * each known field's text plus '#' to the level-1 strings. A parse failure sets the error
		 * flag and returns whatever was collected before it.
		 */
		public List<String> parseLevel1Domains(String sXML) { 
		
			Boolean bTrue = true;
			Boolean bFalse = false;
			List<String> values = new ArrayList<String>();
			values.add("--Select Attendance Domain--");
		    
			try
			{
				 DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				 try
				 {
					 // Each parser option is set in its own try, so one the factory rejects does
					 // not stop the rest; a rejection only sets the error flag.
					 domFactory.setAttribute( "http://xml.org/sax/features/external-general-entities", bFalse);
				 }
				 catch(Throwable tx)
				 {
					 AppState.errorFlag = "E"; 
				 }
				 try
				 {
					 domFactory.setAttribute( "http://xml.org/sax/features/external-parameter-entities", bFalse);
				 }
				 catch(Throwable tx)
				 {
					 AppState.errorFlag = "E"; 
				 }
				 try
				 {
					 domFactory.setAttribute( "http://apache.org/xml/features/disallow-doctype-decl", bTrue);
				 }
				 catch(Throwable tx)
				 {
					 AppState.errorFlag = "E";  
				 }
				 try
				 {
					 domFactory.setAttribute( "http://javax.xml.XMLConstants/feature/secure-processing", bTrue);
				 }
				 catch(Throwable tx)
				 {
					 AppState.errorFlag = "E";  
				 }
				 try
				 {
					 domFactory.setAttribute( "http://apache.org/xml/features/nonvalidating/load-external-dtd", bFalse); 
				 }
				 catch(Throwable tx)
				 {
					 AppState.errorFlag = "E";  
				 }
			     try
			     {
					 // The same two options are set again with setFeature, which some factories
					 // support where setAttribute is refused.
					 domFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			     }
			     catch(Throwable tx)
			     {
			    	 AppState.errorFlag = "E";
			     }
			     try
			     {
			         domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
			     }
			     catch(Throwable tx)
			     {
			    	 AppState.errorFlag = "E";
			     }
			    
			    DocumentBuilder builder = domFactory.newDocumentBuilder();
			    InputSource oInputSource = new InputSource(new StringReader(sXML));
	
			    Document doc = builder.parse(oInputSource);
			    Element rootElement = doc.getDocumentElement();
			    
			    // getElementsByTagName matches api_list elements at any depth below the root.
			    NodeList apilist = rootElement.getElementsByTagName("api_list");
			 
			    for(int apiCounter = 0; apiCounter < apilist.getLength(); apiCounter ++)
			    {
				     // Walks api_list children and then their children, e.g.
				     // <api_list><item><app_name>A</app_name></item></api_list>; whitespace text
				     // nodes have no children, so the inner loop skips them.
				     NodeList node = apilist.item(apiCounter).getChildNodes();
				     int nCount;
				     for(int nCon = 0; nCon < node.getLength(); nCon ++)
				     {
				    	 	nCount = 0;
				    	 	NodeList nodechild = node.item(nCon).getChildNodes();
				    	 	while (nCount < nodechild.getLength())
				    	 	{
					    		Node n = nodechild.item(nCount);
					    		 if ( n.getNodeName().equals("app_name"))  //check if it's the node you want...
					    		 {
					    			 	// app_name has no inner try: an empty element makes
					    			 	// getLastChild() return null, and the exception ends the
					    			 	// whole parse through the outer catch.
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	appNameString = appNameString +sAppName+"#";
					    			 	values.add(sAppName);
					    			} 
					    		 try
					    		 {
						    		 if ( n.getNodeName().equals("web_url"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	webUrlString = webUrlString +sAppName+"#";
						    			} 
					    		 }
					    		 catch(Exception ex)
					    		 {
					    			 // A web_url that cannot be read adds "web#", so later web_url
					    			 // entries keep the same index as their app_name.
					    			 webUrlString = webUrlString +"web#"; 
					    		 }
					    		 try
					    		 {
						    		 if ( n.getNodeName().equals("api_url"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	apiUrlString = apiUrlString +sAppName+"#";
						    			} 
					    		 }
					    		 catch(Exception ex)
					    		 {
					    			 // "api#" plays the same position-keeping role for api_url.
					    			 apiUrlString = apiUrlString +"api#"; 
					    		 }
					    		 if ( n.getNodeName().equals("attendance_id"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	
					    			 	// Stored as text; the submit handler compares it with the
					    			 	// typed ID's length in string form.
					    			 	attendanceIdString = attendanceIdString +sAppName+"#";
					    			} 
					    		 if ( n.getNodeName().equals("state_code"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	state_codeString = state_codeString +sAppName+"#";
					    			} 
					    		 if ( n.getNodeName().equals("child_exist"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	child_existString = child_existString +sAppName+"#";
					    			} 
					    		 if ( n.getNodeName().equals("parent_sno"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	parentsrnoString = parentsrnoString +sAppName+"#";
					    			} 
					    		 if (n.getNodeName().equals("client_code"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	// client_code values are stored as the client_code sent
					    			 	// with the level-2 request.
					    			 	parentforchildString = parentforchildString +sAppName+"#";
					    			} 
					    		 try
					    		 {
						    		 if (n.getNodeName().equals("parent_domain"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	parent_domainString = parent_domainString +sAppName+"#";
						    			} 
					    		 }
					    		 catch(Exception ex)
					    		 {
					    			 // The parent_domain, child_domain and client_name fallbacks
					    			 // likewise keep one entry per domain for Saveclientname's
					    			 // index lookup.
					    			 parent_domainString = parent_domainString +"parent_domain#"; 
					    		 }
					    		 try
					    		 {
						    		 if (n.getNodeName().equals("child_domain"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	child_domainString = child_domainString +sAppName+"#";
						    			} 
					    		 }
					    		 catch(Exception ex)
					    		 {
					    			 child_domainString = child_domainString +"child_domain#"; 
					    		 }
					    		 try
					    		 {
					    			 if (n.getNodeName().equals("client_name"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	client_nameString = client_nameString +sAppName+"#";
						    			}
					    		 }
					    		 catch(Exception ex)
					    		 {
					    			 client_nameString = client_nameString +"client_name#";  
					    		 }
					    		 nCount = nCount + 1;
					    	 }
				     }
			    }
			}
			catch(Exception ex)
			{
				AppState.errorFlag = "E";
			}
			return values;
	         
			}
		
		/**
		 * Parses a level-2 reply the same way into the level-2 strings, but with fewer parser
		 * options, and without parent_sno or client_code. Only parent_domain, child_domain and
		 * client_name get fallback entries; a failure elsewhere ends the parse, sets the error
		 * flag and returns what was collected.
		 */
		public List<String> parseLevel2Domains(String sXML) { 
			
			List<String> values = new ArrayList<String>();
			values.add("--Select Attendance Domain--");
		    
			try
			{
				 DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			     try
			     {
					 domFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			     }
			     catch(Throwable tx)
			     {
			    	 AppState.errorFlag = "E";
			     }
			     try
			     {
			         domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
			     }
			     catch(Throwable tx)
			     {
			    	 AppState.errorFlag = "E";
			     }
			    
			    DocumentBuilder builder = domFactory.newDocumentBuilder();
			    InputSource oInputSource = new InputSource(new StringReader(sXML));
	
			    Document doc = builder.parse(oInputSource);
			    Element rootElement = doc.getDocumentElement();
			    
			    NodeList apilist = rootElement.getElementsByTagName("api_list");
			 
			    for(int apiCounter = 0; apiCounter < apilist.getLength(); apiCounter ++)
			    {
				     NodeList node = apilist.item(apiCounter).getChildNodes();
				     int nCount;
				     for(int nCon = 0; nCon < node.getLength(); nCon ++)
				     {
				    	 	nCount = 0;
				    	 	NodeList nodechild = node.item(nCon).getChildNodes();
				    	 	while (nCount < nodechild.getLength())
				    	 	{
					    		Node n = nodechild.item(nCount);
					    		 if ( n.getNodeName().equals("app_name"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	// Each app_name both becomes a spinner item and extends
					    			 	// appNameString1, keeping spinner position k aligned with
					    			 	// split index k-1.
					    			 	appNameString1 = appNameString1 +sAppName+"#";
					    			 	values.add(sAppName);
					    			} 
					    		 if ( n.getNodeName().equals("web_url"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	webUrlString1 = webUrlString1 +sAppName+"#";
					    			} 
					    		 if ( n.getNodeName().equals("api_url"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	apiUrlString1 = apiUrlString1 +sAppName+"#";
					    			} 
					    		 if ( n.getNodeName().equals("child_exist"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	child_exist1 = child_exist1 +sAppName+"#";
					    			} 
					    		 if ( n.getNodeName().equals("attendance_id"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	attendanceIdString1 = attendanceIdString1 +sAppName+"#";
					    			} 
					    		 if ( n.getNodeName().equals("state_code"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	state_codeString1 = state_codeString1 +sAppName+"#";
					    			} 
					    		 try
					    		 {
						    		 if ( n.getNodeName().equals("parent_domain"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	parent_domain1 = parent_domain1 +sAppName+"#";
						    			}
					    		 }
					    		 catch(Exception ex)
					    		 {
					    			 parent_domain1 = parent_domain1 +"parent_domain#"; 
					    		 }
					    		 try
					    		 {
						    		 if ( n.getNodeName().equals("child_domain"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	child_domain1 = child_domain1 +sAppName+"#";
						    			}
					    		 }
					    		 catch(Exception ex)
					    		 {
					    			 child_domain1 = child_domain1 +"child_domain#"; 
					    		 }
					    		 try
					    		 {
					    			 if ( n.getNodeName().equals("client_name"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	client_name1 = client_name1 +sAppName+"#";
						    			}
					    		 }
					    		 catch(Exception ex)
					    		 {
					    			 client_name1 = client_name1 +"client_name#"; 
					    		 }
					    		 nCount = nCount + 1;
					    	 }
				     }
			    }
			}
			catch(Exception ex)
			{
				AppState.errorFlag = "E";
			}
			return values;
	         
			}
		
		/**
		 * Parses the level-0 reply into the level-0 strings and the spinner list, with the same
		 * parser options as the level-1 parser.
		 */
		public List<String> parseLevel0Domains(String sXML) { 
			
			
			Boolean bTrue = true;
			Boolean bFalse = false;
			 // This parser removes newlines itself, so Level0DomainTask passes the raw reply,
			 // while the other two tasks strip newlines before calling their parsers.
			 sXML = sXML.replace("\n", "");
			List<String> values = new ArrayList<String>();
			values.add("--Select Attendance Domain--");
		    
			try
			{
				 DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				 try
				 {
					 domFactory.setAttribute( "http://xml.org/sax/features/external-general-entities", bFalse);
				 }
				 catch(Throwable tx)
				 {
					 AppState.errorFlag = "E";  
				 }
				 try
				 {
					 domFactory.setAttribute( "http://xml.org/sax/features/external-parameter-entities", bFalse);
				 }
				 catch(Throwable tx)
				 {
					 AppState.errorFlag = "E";  
				 }
				 try
				 {
					 domFactory.setAttribute( "http://apache.org/xml/features/disallow-doctype-decl", bTrue);
				 }
				 catch(Throwable tx)
				 {
					 AppState.errorFlag = "E";  
				 }
				 try
				 {
					 domFactory.setAttribute( "http://javax.xml.XMLConstants/feature/secure-processing", bTrue);
				 }
				 catch(Throwable tx)
				 {
					 AppState.errorFlag = "E";  
				 }
				 try
				 {
					 domFactory.setAttribute( "http://apache.org/xml/features/nonvalidating/load-external-dtd", bFalse); 
				 }
				 catch(Throwable tx)
				 {
					 AppState.errorFlag = "E";  
				 }
			     try
			     {
					 domFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			     }
			     catch(Throwable tx)
			     {
			    	 AppState.errorFlag = "E";
			     }
			     try
			     {
			         domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
			     }
			     catch(Throwable tx)
			     {
			    	 AppState.errorFlag = "E";
			     }
			    
			    DocumentBuilder builder = domFactory.newDocumentBuilder();
			    InputSource oInputSource = new InputSource(new StringReader(sXML));
	
			    Document doc = builder.parse(oInputSource);
			    Element rootElement = doc.getDocumentElement();
			    
			    NodeList apilist = rootElement.getElementsByTagName("api_list");
			 
			    for(int apiCounter = 0; apiCounter < apilist.getLength(); apiCounter ++)
			    {
				     NodeList node = apilist.item(apiCounter).getChildNodes();
				     int nCount;
				     for(int nCon = 0; nCon < node.getLength(); nCon ++)
				     {
				    	 	nCount = 0;
				    	 	NodeList nodechild = node.item(nCon).getChildNodes();
				    	 	while (nCount < nodechild.getLength())
				    	 	{
					    		Node n = nodechild.item(nCount);
					    		 if ( n.getNodeName().equals("app_name"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	appNameStringfirst = appNameStringfirst +sAppName+"#";
					    			 	values.add(sAppName);
					    			} 
					    		 try
					    		 {
						    		 // These catch blocks append nothing, unlike the level-1
						    		 // parser's fallback entries.
						    		 if ( n.getNodeName().equals("web_url"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	webUrlStringfirst = webUrlStringfirst +sAppName+"#";
						    			} 
					    		 }
					    		 catch(Exception ex)
					    		 {
					    		 }
					    		 try
					    		 {
						    		 if ( n.getNodeName().equals("api_url"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	apiUrlStringfirst = apiUrlStringfirst +sAppName+"#";
						    			} 
					    		 }
					    		 catch(Exception ex)
					    		 {
					    		 }
					    		 try
					    		 {
						    		 if ( n.getNodeName().equals("state_code"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	state_codeStringfirst = state_codeStringfirst +sAppName+"#";
						    			} 
					    		 }
					    		 catch(Exception ex)
					    		 {
					    		 }
					    		 // attendance_id has no try here, so an empty element ends the
					    		 // parse through the outer catch.
					    		 if ( n.getNodeName().equals("attendance_id"))  //check if it's the node you want...
					    		 {
					    			 	String sAppName = n.getLastChild().getTextContent();
					    			 	attendanceIdStringfirst = attendanceIdStringfirst +sAppName+"#";
					    			} 
					    		 try
					    		 {
						    		 if ( n.getNodeName().equals("child_exist"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	child_existfirst = child_existfirst +sAppName+"#";
						    			} 
					    		 }
					    		 catch(Exception ex)
					    		 {
					    		 }
					    		 try
					    		 {
						    		 if (n.getNodeName().equals("client_code"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	parentforchildfirst = parentforchildfirst +sAppName+"#";
						    			}
					    		 }
					    		 catch(Exception ex)
					    		 {
					    		 }
					    		 try
					    		 {
						    		 if (n.getNodeName().equals("parent_sno"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	parentsrnofirst = parentsrnofirst +sAppName+"#";
						    			} 
					    		 }
					    		 catch(Exception ex)
					    		 {
					    		 }
					    		 try
					    		 {
						    		 if (n.getNodeName().equals("parent_domain"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	parent_domainfirst = parent_domainfirst +sAppName+"#";
						    			}
					    		 }
					    		 catch(Exception ex)
					    		 {
					    		 }
					    		 try
					    		 {
						    		 if (n.getNodeName().equals("child_domain"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	child_domainfirst = child_domainfirst +sAppName+"#";
						    			} 
					    		 }
					    		 catch(Exception ex)
					    		 {
					    		 }
					    		 try
					    		 {
						    		 if (n.getNodeName().equals("client_name"))  //check if it's the node you want...
						    		 {
						    			 	String sAppName = n.getLastChild().getTextContent();
						    			 	client_namefirst = client_namefirst +sAppName+"#";
						    			}
					    		 }
					    		 catch(Exception ex)
					    		 {
					    		 }
					    		 nCount = nCount + 1;
					    	 }
				     }
			    }
			}
			catch(Exception ex)
			{
				AppState.errorFlag = "E";
			}
			return values;
	         
			}
		

		/**
		 * The Handler is built on the calling thread, the UI thread when called from onCreate, so
		 * cred() runs there. It runs at once (delay 0) and then every 120000 ms; the Timer is
		 * never cancelled in this class.
		 */
		public void callcred()
		{
			// refresh the authorization header every two minutes
			final Handler handler = new Handler();
		    final Timer timer = new Timer();
		    TimerTask doAsynchronousTask = new TimerTask() {       
		        @Override
		        public void run() {
		            handler.post(new Runnable() {
		                public void run() {       
		                                cred();
		                }
		            });
		        }
		    };
		    timer.schedule(doAsynchronousTask, 0, 120000);
			
		}

		public void cred()
		{
			// The header is "Basic " followed by the credentials' encoded form, and is read by
			// OtpSubmitTask.
			AppState.authorizationHeader = "Basic "+AppState.credentials.getEncoded();
		}
		
	
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.accesscodelayout);

	        try
	    	{
		        // Action bar setup is wrapped because getSupportActionBar() can return null under
		        // a no-action-bar theme; a failure only sets the error flag.
		        getSupportActionBar().setDisplayShowHomeEnabled(true);
				getSupportActionBar().setLogo(R.drawable.ic_launcher);
		        getSupportActionBar().setDisplayUseLogoEnabled(true);
	    	}
	    	catch(Exception ex)
	    	{
	    		AppState.errorFlag = "E";
	    	}
			// Both branches request the same permission with request code 1;
			// onRequestPermissionsResult then starts the location-settings check or closes the
			// screen.
			if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

					String[] LocationPermission = {
							android.Manifest.permission.ACCESS_FINE_LOCATION};
					ActivityCompat.requestPermissions(this, LocationPermission, 1);

				} else {
					String[] LocationPermission = {
							android.Manifest.permission.ACCESS_FINE_LOCATION};
					ActivityCompat.requestPermissions(this, LocationPermission, 1);
				}
			}
	        
	        lockImage = (ImageView) findViewById(R.id.imageViewLock);
	        etAccessCode = (EditText) findViewById(R.id.editTextAccessCode);
	        spinnerURLfirst =(Spinner) findViewById(R.id.spinnerURLfirst);
	        spinnerURL = (Spinner) findViewById(R.id.spinnerURL);
	        spinnerURL1 = (Spinner) findViewById(R.id.spinnerURL1);
	        getOtpButton = (Button) findViewById(R.id.gotp);
	        attendanceIdInput=(EditText) findViewById(R.id.attid);
	        smsmsgs = (TextView) findViewById(R.id.smsmsg);
	        // Started before any request, so the Authorization header exists by the time
	        // OtpSubmitTask can run.
	        callcred();
	        
	        // Every '#'-list must start as "" before the first fetch, since the parsers
	        // concatenate onto these fields and a null field would add the text "null" to the
	        // first entry.
	        parentforchildString=parentforchild=appNameString = webUrlString = apiUrlString =attendanceIdString=state_codeString = 
	        		parentforchild = child_existString  =parent_domainString=child_domainString=client_nameString=parentsrnoString =""; 
	        parentforchildfirst=appNameStringfirst =webUrlStringfirst= apiUrlStringfirst =attendanceIdStringfirst= state_codeStringfirst = 
	        		parentforchildfirst = child_existfirst =parentsrnofirst= parent_domainfirst=child_domainfirst=client_namefirst="";
	        client_name1=child_domain1 =parent_domain1="";
	        appNameString1 = webUrlString1 = apiUrlString1 = attendanceIdString1 = state_codeString1 = child_exist1 = "";
	        dialogwaitforauth = new WaitDialog(this);
	        dialogwaitforauth.setCancelable(false);
	        customDialog=new LoadingDialog(this);
	        customDialog.setCancelable(false);
	        
	        // The loading message is shown in Hindi and English; it stays up until a level-0 or
	        // level-1 reply other than "Error" arrives.
	        customDialog.setMessage("डोमेन डेटा लाया जा रहा है...कृपया प्रतीक्षा करें \n Fetching Domain Data...Please Wait");
	    	customDialog.show();
		       new Level0DomainTask().execute();
	                getOtpButton.setOnClickListener(new View.OnClickListener() {
	                	
		                public void onClick(View v) {
		                	// Example: the selected domain's attendance_id is "8" and the user
		                	// typed 8 characters, so "8" equals "8" and submission goes ahead; any
		                	// other length stops here.
		                	String typedIdLength = Integer.toString(attendanceIdInput.length());
		                	// Level 0 is used while isParentfirst is true or the last finished
		                	// task was level 0; level 1 when isParent is true or the last finished
		                	// task was level 1; otherwise level 2.
		                	if(isParentfirst || level.equals("0"))
		                    {
		                		// first level domain
		                		if(spinnerURLfirst.getSelectedItem().toString().startsWith("--"))
				                 {
				                	 showErrorDialog("Error", "Please Select a Domain!");
				                	 return;
				                 }
			                	if(!typedIdLength.equals(requiredIdLength))
			                	{
			                		showErrorDialog("Invalid Attendance ID", "Attendance ID should be "+requiredIdLength+" characters long.");
				                    return;
			                	}
			                	// Starts the asynchronous location-settings check; submission does
			                	// not wait for its result.
			                	ActivityAuthorization.this.enableLocationSettings();
			                	AppState.attendanceId=attendanceIdInput.getEditableText().toString();
		                       final String[] apiUrls,appNames,webUrls,attendanceIds,stateCodes,arrclientname;
		                       final String[] arrparent_domain1,arrchild_domain1;
		                       appNames=appNameStringfirst.split("\\#");
		                       webUrls=webUrlStringfirst.split("\\#");
		                       apiUrls=apiUrlStringfirst.split("\\#");
		                       attendanceIds=attendanceIdStringfirst.split("\\#");
		                       stateCodes=state_codeStringfirst.split("\\#");
		                       String applabelfirst=spinnerURLfirst.getSelectedItem().toString();
		                       arrparent_domain1=parent_domainfirst.split("\\#");
		                       arrchild_domain1=child_domainfirst.split("\\#");
		                       arrclientname=client_namefirst.split("\\#");
		                       // Last-match lookup of the selected name in the level-0 names; no
		                       // match skips the rest silently.
		                       int iindexnew=-1;
		                       for (int ik=0;ik<appNames.length;ik++)
					                    	 {
					                    		 
					                    		 if (appNames[ik].equals(applabelfirst))
					                    			 iindexnew=ik;
					                    	 }
		                    		if(iindexnew>-1)
		                    		{
		                    			String webUrl = webUrls[iindexnew];
				                        String apiUrl = apiUrls[iindexnew];
				                        String attendanceId = attendanceIds[iindexnew];
				                        // The state code is stored both in AppState and in the
				                        // saved domain file.
				                        String stateCode = AppState.stateCode = stateCodes[iindexnew];
						                if (SaveDomainDetails(webUrl, apiUrl, attendanceId, stateCode))
						                {
						                	Saveclientname(arrparent_domain1[iindexnew],arrchild_domain1[iindexnew],arrclientname[iindexnew]);
						                	// The request body carries only the emp_id; the
						                	// access-code variant is built by the lockImage
						                	// handler.
						                	postOtpXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xml><emp_id>"
					                		+AppState.attendanceId+"</emp_id></xml>";
					                	lockImage.setImageResource(R.drawable.otpimage);
					            		// OtpSubmitTask posts to this base URL plus
					            		// AppState.otpPath.
					            		AppState.baseUrl = apiUrl+AppState.urlSuffix;
					            		// This guard reads the level-0 spinner position even in
					            		// the level-1 and level-2 branches.
					            		if (positionDropdown!=0)
							                {
							                if (!AppState.attendanceId.equals(""))
							                {
								                	dialogwaitforauth.show();
								                	new OtpSubmitTask().execute();
							                }
							                else
							                {
							                	showErrorDialog("ERROR", "Please enter attendance ID ");
												return;
							                }
							                }
							                else
							            	{
							                	showErrorDialog("ERROR", "Please select Domain " + AppState.baseUrl);
												return;
							            	}
						                }
						                else
						                {
						                	showErrorDialog("ERROR", "Unable to save Domain Data");
											return;
						                }
		                    		}
		                    }
		                	else if (isParent || level.equals("1"))
		                	{
		                		 // Level-1 branch: the same checks and steps, using the level-1
		                		 // spinner and strings.
		                		 if(spinnerURL.getSelectedItem().toString().startsWith("--"))
				                 {
				                	 showErrorDialog("Error", "Please Select a Domain!");
				                	 return;
				                 }
		                		 if(!typedIdLength.equals(requiredIdLength))
		                		 {
		                			showErrorDialog("Invalid Attendance ID", "Attendance ID should be "+requiredIdLength+" characters long.");
				                    return; 
		                		 }
			                	String[] apiUrls,appNames,webUrls,attendanceIds,stateCodes;
			                	String[] arrparent_domain,arrchild_domain,arrclient_name;
			                	ActivityAuthorization.this.enableLocationSettings();
				                AppState.attendanceId=attendanceIdInput.getEditableText().toString();
		                       appNames=appNameString.split("\\#");
		                       webUrls=webUrlString.split("\\#");
		                       apiUrls=apiUrlString.split("\\#");
		                       attendanceIds=attendanceIdString.split("\\#");
		                       stateCodes=state_codeString.split("\\#");
		                       String applabel=spinnerURL.getSelectedItem().toString();
		                       arrparent_domain=parent_domainString.split("\\#");
		                       arrchild_domain=child_domainString.split("\\#");
		                       arrclient_name=client_nameString.split("\\#");
		                       int iindex=-1;
		                       for (int i=0;i<appNames.length;i++)
		                    	 {
		                    		 
		                    		 if (appNames[i].equals(applabel))
		                    			 iindex=i;
		                    	 }
		                    		if(iindex>-1)
		                    		{
		                    			String webUrl = webUrls[iindex];
				                        String apiUrl = apiUrls[iindex];
				                        String attendanceId = attendanceIds[iindex];
				                        // AppState.stateCode takes the selected level-1 entry's
				                        // value.
				                        String stateCode = AppState.stateCode = stateCodes[iindex];
						                if (SaveDomainDetails(webUrl, apiUrl, attendanceId, stateCode))
						                {
						                	Saveclientname(arrparent_domain[iindex],arrchild_domain[iindex],arrclient_name[iindex]);
						                	postOtpXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xml><emp_id>"
					                		+AppState.attendanceId+"</emp_id></xml>";
					                	lockImage.setImageResource(R.drawable.otpimage);
					            		AppState.baseUrl = apiUrl+AppState.urlSuffix;
					            		if (positionDropdown!=0)
							                {
							                if (!AppState.attendanceId.equals(""))
							                {
								                	dialogwaitforauth.show();
								                	new OtpSubmitTask().execute();
							                }
							                else
							                {
							                	showErrorDialog("ERROR", "Please enter attendance ID ");
												return;
							                }
							                }
							                else
							            	{
							                	showErrorDialog("ERROR", "Please select Domain " + AppState.baseUrl);
												return;
							            	}
						                }
						                else
						                {
						                	showErrorDialog("ERROR", "Unable to save Domain Data");
											return;
						                }
		                    		}
		                	}
		                	else
		                	{
		                		// child domain (level 2)
		                		if(spinnerURL1.getSelectedItem().toString().startsWith("--"))
				                 {
				                	 showErrorDialog("Error", "Please Select a Domain!");
				                	 return;
				                 }
		                		if(!typedIdLength.equals(requiredIdLength))
		                		{
		                			showErrorDialog("Invalid Attendance ID", "Attendance ID should be "+requiredIdLength+" characters long.");
				                    return;
		                		}
		                		ActivityAuthorization.this.enableLocationSettings();
				                AppState.attendanceId=attendanceIdInput.getEditableText().toString();
		                       final String[] apiUrls,appNames,webUrls,attendanceIds,stateCodes,arrclientname;
		                       final String[] arrparent_domain1,arrchild_domain1;
		                       appNames=appNameString1.split("\\#");
		                       webUrls=webUrlString1.split("\\#");
		                       apiUrls=apiUrlString1.split("\\#");
		                       attendanceIds=attendanceIdString1.split("\\#");
		                       stateCodes=state_codeString1.split("\\#");
		                       final String applabel1=spinnerURL1.getSelectedItem().toString();
		                       arrparent_domain1=parent_domain1.split("\\#");
		                       arrchild_domain1=child_domain1.split("\\#");
		                       arrclientname=client_name1.split("\\#");
		                       int iindexnew1=-1;
		                       for (int ik1=0;ik1<appNames.length;ik1++)
					                    	 {
					                    		 
					                    		 if (appNames[ik1].equals(applabel1))
					                    			 iindexnew1=ik1;
					                    	 }
		                    		if(iindexnew1>-1)
		                    		{
		                    			String webUrl = webUrls[iindexnew1];
				                        String apiUrl = apiUrls[iindexnew1];
				                        String attendanceId = attendanceIds[iindexnew1];
				                        String stateCode = AppState.stateCode = stateCodes[iindexnew1];
						                if (SaveDomainDetails(webUrl, apiUrl, attendanceId, stateCode))
						                {
						                	// Client data comes from the level-2 lists, at the
						                	// same index as the selected name.
						                	Saveclientname(arrparent_domain1[iindexnew1],arrchild_domain1[iindexnew1],arrclientname[iindexnew1]);
						                	postOtpXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xml><emp_id>"
					                		+AppState.attendanceId+"</emp_id></xml>";
					                	lockImage.setImageResource(R.drawable.otpimage);
					            		AppState.baseUrl = apiUrl+AppState.urlSuffix;
					            		if (positionDropdown!=0)
							                {
							                if (!AppState.attendanceId.equals(""))
							                {
								                	dialogwaitforauth.show();
								                	new OtpSubmitTask().execute();
							                }
							                else
							                {
							                	showErrorDialog("ERROR", "Please enter attendance ID ");
												return;
							                }
							                }
							                else
							            	{
							                	showErrorDialog("ERROR", "Please select Domain " + AppState.baseUrl);
												return;
							            	}
						                }
						                else
						                {
						                	showErrorDialog("ERROR", "Unable to save Domain Data");
											return;
						                }
		                    		}
		                	}
		                    }
		                });
	               
			// Both views are hidden here, while the click handler below is still attached to the
			// lock image.
			lockImage.setVisibility(View.GONE);
			etAccessCode.setVisibility(View.GONE);
			// Submits a 6-character access code together with the emp_id. Routing differs from the
			// submit button: isParentfirst selects level 0, otherwise a false isParent selects
			// level 2, and the rest use level 1. AppState.attendanceId is not set here; the value
			// stored by the last submit-button press is sent.
			lockImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String appNames[] = null, webUrls[] = null, apiUrls[] = null, arrStateCode[] = null, attendanceIds[] = null;
					String arrparent_domain[] = null, arrchild_domain[] = null, arrclient_name[] = null;

					final String accesscode = etAccessCode.getEditableText().toString();
					if (isParentfirst)
					{
						if (spinnerURLfirst.getSelectedItem().toString().startsWith("--")) {
							showErrorDialog("Error", "Please Select a Domain!");
							return;
						} else {
							// Exactly 6 characters are required; any other length shows "Invalid
							// Access Code".
							if (accesscode.length() == 6) {
								appNames = appNameStringfirst.split("\\#");
								webUrls = webUrlStringfirst.split("\\#");
								apiUrls = apiUrlStringfirst.split("\\#");
								attendanceIds = attendanceIdStringfirst.split("\\#");
								arrStateCode = state_codeStringfirst.split("\\#");
								arrparent_domain = parent_domainfirst.split("\\#");
								arrchild_domain = child_domainfirst.split("\\#");
								arrclient_name = client_namefirst.split("\\#");
								int iindexa = -1;
								for (int ia = 0; ia < appNames.length; ia++) {

									if (appNames[ia].equals(spinnerURLfirst.getSelectedItem().toString()))
										iindexa = ia;
								}
								// A name not found in the lists silently does nothing.
								if (iindexa > -1) {

									String webUrl = webUrls[iindexa];
									String apiUrl = apiUrls[iindexa];
									String attendanceId = attendanceIds[iindexa];
									AppState.stateCode = arrStateCode[iindexa];
									AppState.accessCode = accesscode;
									// In this branch the required length is overwritten with the
									// selected domain's attendance_id.
									requiredIdLength = attendanceId;
									if (SaveDomainDetails(webUrl, apiUrl, attendanceId, AppState.stateCode)) {
										Saveclientname(arrparent_domain[iindexa],arrchild_domain[iindexa],arrclient_name[iindexa]);
										dialogwaitforauth.show();
										
	
										// The body adds an otp element before emp_id; the access
										// code and attendance ID are inserted without XML
										// escaping.
										postOtpXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xml><otp>"
												+ accesscode
												+ "</otp><emp_id>"
												+ AppState.attendanceId
												+ "</emp_id></xml>";
										// The unlocked image is shown as soon as the request
										// starts, and OtpSubmitTask resets it on any failure.
										lockImage.setImageResource(R.drawable.unlock);
										AppState.baseUrl = apiUrl + AppState.urlSuffix;
	
										new OtpSubmitTask().execute();
									} else {
										showErrorDialog("ERROR", "Unable to save Domain Data");
									}
								}
	
							} else {
								showErrorDialog("Invalid Access Code", "Acess Code should be 6 characters long.");
								return;
							}
						}
	
					} else if (!isParent) {
						if (spinnerURL1.getSelectedItem().toString().startsWith("--")) {
							showErrorDialog("Error", "Please Select a Domain!");
							return;
						} else {
							if (accesscode.length() == 6) {
								appNames = appNameString1.split("\\#");
								webUrls = webUrlString1.split("\\#");
								apiUrls = apiUrlString1.split("\\#");
								attendanceIds = attendanceIdString1.split("\\#");
								arrStateCode = state_codeString1.split("\\#");
								arrparent_domain = parent_domain1.split("\\#");
								arrchild_domain = child_domain1.split("\\#");
								arrclient_name = client_name1.split("\\#");
								AppState.accessCode = accesscode;
								int iindex = -1;
								for (int i = 0; i < appNames.length; i++) {
									if (appNames[i].equals(spinnerURL1.getSelectedItem().toString()))
										iindex = i;
								}
								if (iindex > -1) {
	
									String webUrl = webUrls[iindex];
									String apiUrl = apiUrls[iindex];
									String attendanceId = attendanceIds[iindex];
									String stateCode = AppState.stateCode = arrStateCode[iindex];
									if (SaveDomainDetails(webUrl, apiUrl, attendanceId, stateCode)) {
										Saveclientname(arrparent_domain[iindex],arrchild_domain[iindex],arrclient_name[iindex]);
										dialogwaitforauth.show();
	
										postOtpXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xml><otp>"
												+ accesscode
												+ "</otp><emp_id>"
												+ AppState.attendanceId
												+ "</emp_id></xml>";
										lockImage.setImageResource(R.drawable.unlock);
										AppState.baseUrl = apiUrl + AppState.urlSuffix;
										new OtpSubmitTask().execute();
									} else {
										showErrorDialog("ERROR", "Unable to save Domain Data");
									}
								}
	
							} else {
								showErrorDialog("Invalid Access Code", "Acess Code should be 6 characters long...s..");
								return;
							}
						}
					} else {
						if (spinnerURL.getSelectedItem().toString().startsWith("--")) {
							showErrorDialog("Error", "Please Select a Domain!");
							return;
						} else {
							if (accesscode.length() == 6) {
								appNames = appNameString.split("\\#");
								webUrls = webUrlString.split("\\#");
								apiUrls = apiUrlString.split("\\#");
								attendanceIds = attendanceIdString.split("\\#");
								arrStateCode = state_codeString.split("\\#");
								arrparent_domain = parent_domainString.split("\\#");
								arrchild_domain = child_domainString.split("\\#");
								arrclient_name = client_nameString.split("\\#");
								AppState.accessCode = accesscode;
								int iindex = -1;
								for (int i = 0; i < appNames.length; i++) {
									if (appNames[i].equals(spinnerURL.getSelectedItem().toString()))
										iindex = i;
								}
								if (iindex > -1) {
	
									String webUrl = webUrls[iindex];
									String apiUrl = apiUrls[iindex];
									String attendanceId = attendanceIds[iindex];
									String stateCode = AppState.stateCode = arrStateCode[iindex];
									if (SaveDomainDetails(webUrl, apiUrl, attendanceId, stateCode)) {
										Saveclientname(arrparent_domain[iindex],arrchild_domain[iindex],arrclient_name[iindex]);
										dialogwaitforauth.show();
	
										postOtpXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xml><otp>"
												+ accesscode
												+ "</otp><emp_id>"
												+ AppState.attendanceId
												+ "</emp_id></xml>";
										lockImage.setImageResource(R.drawable.unlock);
										AppState.baseUrl = apiUrl + AppState.urlSuffix;
										new OtpSubmitTask().execute();
									} else {
										showErrorDialog("ERROR", "Unable to save Domain Data");
									}
								}
	
							} else {
								showErrorDialog("Invalid Access Code", "Acess Code should be 6 characters long.");
								return;
							}
						}
					}
				}
			});
	    }
	 
	 /**************************************   GPS UTILS  ****************************************/
	
	protected void enableLocationSettings() {
		// Asks Play services whether the current settings allow high-accuracy location;
		// setAlwaysShow(true) makes the resolution dialog appear even when location has been
		// turned off before.
		mSettingsClient = LocationServices.getSettingsClient(this);
	
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
	
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	
		builder.addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);
		mLocationSettingsRequest = builder.build();
	
		Task<LocationSettingsResponse> task = mSettingsClient.checkLocationSettings(mLocationSettingsRequest);
		task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
	
			}
		});
	
		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// The failure is cast to ApiException to read its status code; only
				// RESOLUTION_REQUIRED is handled, and other codes are ignored.
				int statusCode = ((ApiException) e).getStatusCode();
				switch (statusCode) {
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						// Location settings are not satisfied, but this can be fixed
						// by showing the user a dialog.
						try {
							// Show the dialog by calling startResolutionForResult(),
							// and check the result in onActivityResult().
							ResolvableApiException rae = (ResolvableApiException) e;
							// Shows the system dialog; the user's answer comes back in
							// onActivityResult with request code 214.
							rae.startResolutionForResult(ActivityAuthorization.this, REQUEST_CHECK_SETTINGS);
						} catch (IntentSender.SendIntentException sie) {
							AppState.errorFlag = "E";
						}
						break;
				}
			}
		});
		task.addOnCanceledListener(new OnCanceledListener() {
			@Override
			public void onCanceled() {
			}
		});
	
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		// Check for the integer request code originally supplied to startResolutionForResult().
		if (requestCode == REQUEST_CHECK_SETTINGS) {
			switch (resultCode) {
				case Activity.RESULT_CANCELED:
					finish();
					break;
				default:
					break;
			}
		}
		if (requestCode == REQUEST_ENABLE_GPS) {
			LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean isGpsProviderEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!isGpsProviderEnabled) {
				finish();
			}
		}
	}
	
	   @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		                    // Permission is checked again after the grant before the
		                    // location-settings request is started.
		                    if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
		                        enableLocationSettings();
		                    }
	            } else {
	            	// finish() runs first, and the toast is still shown because it belongs to the
	            	// application's display and not to the closing activity.
	            	finish();
	                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
	            }
	            return;
	        }
	    }
	}
	
}
