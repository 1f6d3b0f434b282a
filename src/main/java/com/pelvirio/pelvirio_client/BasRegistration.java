/*
 * Registers this device for face-authenticated attendance. The user picks an entry point from a
 * list parsed out of the stored registration XML, a face capture request goes to an external
 * capture activity, and its PID response is parsed into fields that createXmlForAuth assembles
 * into an Auth XML. RegisterClientTask posts that XML to the registration service. On a successful
 * reply with all required fields, the Save helpers write each value to its own file under the
 * app's files directory, and then MainActivityLaunch is started. Instance fields carry state
 * between these steps, so onActivityResult must fill the capture fields before createXmlForAuth
 * runs, and loadEntryPointNames must fill entryIds and entryNames before the scan button is used.
 * Without a location fix the flow goes to enableLocationSettings, and declining that prompt
 * finishes the activity.
 */
package com.pelvirio.pelvirio_client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;

import com.google.android.gms.tasks.OnFailureListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BasRegistration extends AppCompatActivity {

	/**
	 * Set from AppState.macAddress or AppState.imei in the scan button handler, depending on
	 * AppState.deviceIdSource; any other source leaves it unchanged.
	 */
	String deviceIdentifier;
	/**
	 * Shown at the start of createXmlForAuth and dismissed in RegisterClientTask.onPostExecute, so
	 * it stays up for the whole network round trip.
	 */
	WaitDialog loadingDialog;  
	Spinner entryPointSpinner;
	/**
	 * Resolved from the spinner selection in the click handler. It stays empty when the selected
	 * name is not found in entryNames, and the success branch of onPostExecute then rejects the
	 * registration.
	 */
	String entryPointId;
	String entryPointName;
	/**
	 * A '#'-terminated list of entry ids appended by loadEntryPointNames, kept parallel to
	 * entryNames so that position i in each refers to the same entry point, e.g. "7#9#" alongside
	 * "Gate A#Gate B#".
	 */
	String entryIds;
	String entryNames;
	/**
	 * sessionKey through deviceCode (hmac, pidData, fingerType, certIdentifier, machineCode,
	 * machineInfo, rdsVersion, rdsId) are filled by onActivityResult from an accepted capture
	 * response and copied into the Auth XML by createXmlForAuth.
	 */
	private String sessionKey;
	private String hmac;
	private String pidData ;
	/**
	 * Created by callcred and cancelled in onDestroy; onDestroy relies on onCreate having already
	 * called callcred.
	 */
	Timer timer;
	/**
	 * The fType attribute of the capture response; createXmlForAuth maps "0" to F and anything
	 * else to I.
	 */
	private String fingerType ;
	private String certIdentifier;
	private String machineCode;
	private String machineInfo="";
	private String rdsVersion;
	private String rdsId;
	private String deviceCode;
	Button scanButton;   
	private Intent captureIntent=null;
	ShowCustomDialog waitDialog;
	/**
	 * The Auth XML built after an accepted capture. RegisterClientTask reads this field on its
	 * background thread, so it must be assigned before execute() is called.
	 */
	String authXml;
	public String dpId;
	/**
	 * The raw response extra returned by the capture activity; it stays an empty string until the
	 * first result arrives.
	 */
	private String pidXml="";
	/**
	 * The srno attribute of the capture device, sent together with dpId as dpId@srno in
	 * bio_device_id.
	 */
	private String deviceSerial="";
	/**
	 * The millisecond timestamp used as the txnId in the most recent PID options request.
	 */
	private long txnTime;

	private SettingsClient settingsClient;
	private LocationSettingsRequest settingsRequest;
	/**
	 * Ends up as Build.VERSION.RELEASE, because onCreate overwrites the SDK_INT value it first
	 * stores; it is sent inside os_info.
	 */
	String osVersion="";
	String softwareVersion="";
	/**
	 * T when the isTablet resource is true, otherwise M; it is appended to os_info after '@'.
	 */
	String formFactor;
	/**
	 * Assigned only here, so createPidOptions and createXmlForAuth always take their else
	 * branches.
	 */
	boolean useAlternateOptions=false;

	/**
	 * Overwrites entryPoint.txt with the given text and returns true only when both the write and
	 * the close succeed. onPostExecute stores the value as id$name, e.g. "7$Gate A".
	 */
	private boolean SaveEntryPoint(String entryPoint){
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;

		try{
			// FileWriter without the append flag truncates the file, so each call replaces the
			// previous content instead of adding to it; every save helper in this class follows
			// the same pattern.
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "entryPoint.txt")));
			bufferedWriter.write(entryPoint);
			// Closing here flushes the buffer before success is reported. The second close in
			// finally is then a no-op, since BufferedWriter ignores repeated closes, and it
			// matters only when write threw first.
			bufferedWriter.close();
			isSuccess = true;

		}

		catch(Exception e)
		{
			// isSuccess stays false
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				// A failed close is recorded in the shared AppState.errorFlag but does not change
				// the value returned.
				AppState.errorFlag = "E";
			}
		}
		return isSuccess;
	}
	/**
	 * Overwrites entryPointTime.txt with the registration time, which onPostExecute formats as
	 * yyyy-MM-dd HH:mm:ss.
	 */
	private boolean SaveEntryPointTime(String time){
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;
		
		try{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "entryPointTime.txt")));
			bufferedWriter.write(time);
			bufferedWriter.close();
			isSuccess = true;

		}

		catch(Exception e)
		{
			// isSuccess stays false
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
		return isSuccess;
	}

	/**
	 * Overwrites entryPointlong.txt. Getentrylist calls it once per grandchild node, so the file
	 * ends up holding only the last and longest accumulated string.
	 */
	private boolean SaveEntryPointwithlng(String entryPoint){
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;

		try{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "entryPointlong.txt")));
			bufferedWriter.write(entryPoint);
			bufferedWriter.close();
			isSuccess = true;

		}

		catch(Exception e)
		{
			// isSuccess stays false
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
		return isSuccess;
	}

	/**
	 * Stores the XML that onPostExecute passes from AppState.registrationInfoXml; its result
	 * decides whether the registration hash is saved.
	 */
	private boolean SaveRegistrationInformation(String xml){
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;

		try{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "registrationInformation.txt")));
			bufferedWriter.write(xml);
			bufferedWriter.close();
			isSuccess = true;

		}

		catch(Exception e)
		{
			// isSuccess stays false
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
		return isSuccess;
	}
	/**
	 * Stores the server's location_change_permitted value. After a successful write it also
	 * refreshes registeredOsName.txt through saveOsName, whose result is ignored.
	 */
	private boolean Savelocchangepermission(String value){
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;

		try{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "locchangepermission.txt")));
			bufferedWriter.write(value);
			bufferedWriter.close();
			isSuccess = true;

			saveOsName();

		}

		catch(Exception e)
		{
			// isSuccess stays false
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
		return isSuccess;
	}
	/**
	 * Stores the server's roaming_allowed value in roamingallowed.txt.
	 */
	private boolean Saveroaminallowed(String value){
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;

		try{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "roamingallowed.txt")));
			bufferedWriter.write(value);
			bufferedWriter.close();
			isSuccess = true;

		}

		catch(Exception e)
		{
			// isSuccess stays false
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
		return isSuccess;
	}


	/**
	 * Shows a non-cancelable alert that closes itself after three seconds. Pressing OK closes it
	 * sooner, because AlertDialog buttons dismiss the dialog even when their listener is empty.
	 */
	private void ShowMessage(String title,String msg){
		AlertDialog.Builder  builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog,int which) 
			{
			}
		});
		builder.setCancelable(false);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// A one-shot Timer does the delayed dismissal and cancels itself afterwards, so its
		// background thread does not stay alive.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
			public void run() {
				alertDialog.dismiss(); // close the dialog
				t.cancel(); // also stop the timer thread
			}
		}, 3000); // after 3 seconds (3000 milliseconds)
	}
	/**
	 * Stores the attendance id in registeredAttid.txt and, after a successful write, refreshes the
	 * OS name file.
	 */
	private boolean saveRegisteredAttId(String attId){
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;

		try{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "registeredAttid.txt")));
			bufferedWriter.write(attId);
			bufferedWriter.close();
			isSuccess = true;
			saveOsName();
		}

		catch(Exception e)
		{
			// isSuccess stays false
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
		return isSuccess;
	}
	

	/**
	 * Writes every notification setting from AppState as a single line in notificationtime.txt and
	 * returns true only if the write completed.
	 */
	private boolean saveNotificationTime(){
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;

		try{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "notificationtime.txt")));
			// The sixteen notification settings, joined by "###" in ActivityNotification.saveSettings's order; readers split by position.
			bufferedWriter.write(AppState.morningStartTime + "###" + AppState.morningEndTime + "###" + AppState.eveningStartTime + "###" + AppState.eveningEndTime + "###" + AppState.mondayEnabled
					+ "###" + AppState.tuesdayEnabled + "###" + AppState.wednesdayEnabled + "###" + AppState.thursdayEnabled + "###" + AppState.fridayEnabled + "###" + AppState.saturdayEnabled + "###" + AppState.sundayEnabled +"###"+ AppState.sipRange +"###"+ AppState.endIpRange+  "###" + AppState.interval+ "###" + AppState.notificationAllowed+ "###" + AppState.ipAllowed);
			bufferedWriter.close();
			isSuccess = true;

		}

		catch(Exception e)
		{
			// isSuccess stays false
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
		return isSuccess;
	}


	/**
	 * Starts the face capture activity through the intent action below, using request code 2; the
	 * PID XML comes back through onActivityResult as the "response" extra. If no installed app
	 * handles the action, startActivityForResult throws and the user is asked to install the
	 * service.
	 */
	private void captureFace(){
		try {
			 
			captureIntent= new Intent("in.gov.uidai.rdservice.face.CAPTURE");
			// The options XML travels in the "request" extra. When building it fails, this is an
			// "ERROR :- ..." string, and that string is still sent.
			String pidOptions =  createPidOptions();
			captureIntent.putExtra("request", pidOptions);
			startActivityForResult(captureIntent, 2);
		} catch (Exception e) {
			showMessageDialogue("Error", "No RD service found.Please install Aadhaar Face RD service ");
		}

	}
	/**
	 * Builds the PidOptions request for one face capture. A DOM is assembled with a PidOptions
	 * root carrying ver and env, an Opts element with capture counts and formats, a Demo element,
	 * and a CustOpts/Param carrying txnId. It is serialized without a declaration and then given a
	 * UTF-8 declaration by hand. Parser and transformer exceptions become a returned string
	 * beginning "ERROR :- " instead of being thrown.
	 */
	private final String createPidOptions() {

		Boolean flag1 = true;
		Boolean flag2 = false;
		String pidOptions = null;

		Calendar currentTime = Calendar.getInstance();
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		String ts = sdf1.format(currentTime.getTime());
		try {
			// XML
			DocumentBuilderFactory docFactory1 = javax.xml.parsers.DocumentBuilderFactory
					.newInstance();

			// Each parser setting is attempted on its own, so one unsupported key does not stop
			// the rest; a failure only sets AppState.errorFlag.
			try{
				docFactory1.setAttribute("http://xml.org/sax/features/external-general-entities", flag2);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}
			try{
				docFactory1.setAttribute("http://xml.org/sax/features/external-parameter-entities", flag2);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}
			try{
				docFactory1.setAttribute("http://apache.org/xml/features/disallow-doctype-decl", flag1);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}
			try{
				docFactory1.setAttribute("http://javax.xml.XMLConstants/feature/secure-processing", flag1);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}
			try{
				docFactory1.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", flag2);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}
			docFactory1.setNamespaceAware(true);
			DocumentBuilder docBuilder1 = docFactory1.newDocumentBuilder();
			Document doc1 = docBuilder1.newDocument();

			doc1.setXmlStandalone(true);

			Element PidOptions = doc1.createElement("PidOptions");
			doc1.appendChild(PidOptions);

			Attr pidVer = doc1.createAttribute("ver");
			pidVer.setValue("1.0");
			PidOptions.setAttributeNode(pidVer);

			Attr pidEnv = doc1.createAttribute("env");
			pidEnv.setValue("P");
			PidOptions.setAttributeNode(pidEnv);

			Element opts = doc1.createElement("Opts");
			PidOptions.appendChild(opts);
			
			Attr fCountAttr, reqAttFaceFType, reqAttFaceIcount,
			reqAttFaceIType, reqAttFaceIformat, pTypeAttr,
			reqAttFacePC, reqAttFacePidVer;
			
			if(useAlternateOptions) {
				fCountAttr = doc1.createAttribute("fCount");
				fCountAttr.setValue("");
			}else {
				fCountAttr = doc1.createAttribute("fCount");
				fCountAttr.setValue("");
			}
			opts.setAttributeNode(fCountAttr);
				
			reqAttFaceFType = doc1.createAttribute("fType");
			reqAttFaceFType.setValue("1");
			opts.setAttributeNode(reqAttFaceFType);

			if(useAlternateOptions) {
				reqAttFaceIcount = doc1.createAttribute("iCount");
				reqAttFaceIcount.setValue("1");
			}else {
				reqAttFaceIcount = doc1.createAttribute("iCount");
				reqAttFaceIcount.setValue("1");
			}
			opts.setAttributeNode(reqAttFaceIcount);
				
			reqAttFaceIType = doc1.createAttribute("iType");
			reqAttFaceIType.setValue("1");
			opts.setAttributeNode(reqAttFaceIType);

			reqAttFacePC = doc1.createAttribute("pCount");
			reqAttFacePC.setValue("1");
			opts.setAttributeNode(reqAttFacePC);			

			pTypeAttr = doc1.createAttribute("pType");
			pTypeAttr.setValue("0");
			opts.setAttributeNode(pTypeAttr);
			
			reqAttFaceIformat = doc1.createAttribute("format");
			reqAttFaceIformat.setValue("0");
			opts.setAttributeNode(reqAttFaceIformat);
			
			reqAttFacePidVer = doc1.createAttribute("pidVer");
			reqAttFacePidVer.setValue("2.0");
			opts.setAttributeNode(reqAttFacePidVer);

			// The variable is reused for the posh attribute. The pidVer node was already attached,
			// so reassigning the variable leaves that attribute in place.
			reqAttFacePidVer = doc1.createAttribute("posh");
			reqAttFacePidVer.setValue("");
			opts.setAttributeNode(reqAttFacePidVer);			

			Element Demo = doc1.createElement("Demo");
			Demo.appendChild(doc1.createTextNode("Demographic Attributes as specified in authentication API"));
			PidOptions.appendChild(Demo);

			Element CustOpts = doc1.createElement("CustOpts");
			PidOptions.appendChild(CustOpts);

			Element Param = doc1.createElement("Param");
			CustOpts.appendChild(Param);
			
			// The current millisecond clock serves both as the txnId sent to the capture service
			// and as the value kept in txnTime, so each request carries a fresh id.
			long timeLong = System.currentTimeMillis();
			txnTime = timeLong;
			String txnIdValue = Long.toString(timeLong);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			sdf.format(timeLong);
			
			Attr ParamName = doc1.createAttribute("name");
			ParamName.setValue("txnId");
			Param.setAttributeNode(ParamName);

			Attr ParamValue = doc1.createAttribute("value");
			ParamValue.setValue(txnIdValue);
			Param.setAttributeNode(ParamValue);

			TransformerFactory transfac = TransformerFactory.newInstance();
			try{
				transfac.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
			}catch (Throwable e){
				AppState.errorFlag = "E";
			}
			try{
				transfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}

			Transformer trans = transfac.newTransformer();
			// The transformer leaves out the declaration, and a fixed declaration text is
			// prepended below instead.
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.STANDALONE, "yes");

			StringWriter sw1 = new StringWriter();
			StreamResult result = new StreamResult(sw1);
			DOMSource source = new DOMSource(doc1);
			trans.transform(source, result);
			String xmlString1 = sw1.getBuffer().toString();
			// Line breaks are removed so the whole request sits on one line after the declaration,
			// and the &lt; and &gt; escapes are turned back into angle brackets.
			pidOptions = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ xmlString1.replaceAll("\n|\r", "");
			pidOptions = pidOptions.replaceAll("&lt;", "<");
			pidOptions = pidOptions.replaceAll("&gt;", ">");

		} catch (ParserConfigurationException e) {
			pidOptions = "ERROR :- " + e.getMessage();
		} catch (TransformerConfigurationException e) {
			pidOptions = "ERROR :- " + e.getMessage();
		} catch (TransformerException e) {
			pidOptions = "ERROR :- " + e.getMessage();
		}

		return pidOptions;
	}

	/**
	 * Called only after the field check in onPostExecute passes. A true result is required before
	 * the registration flag and the remaining files are written.
	 */
	private boolean saveRegistrationHash(String hash){
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;

		try{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "registrationHash.txt")));
			bufferedWriter.write(hash);
			bufferedWriter.close();
			isSuccess = true;

		}

		catch(Exception e)
		{
			// isSuccess stays false
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
		return isSuccess;
	}

	/**
	 * Writes Build.VERSION.RELEASE (for example "13") to registeredOsName.txt. The attendance id,
	 * device name and location-change helpers call it after their own successful writes.
	 */
	private boolean saveOsName(){

		String OSName = "";
		OSName = android.os.Build.VERSION.RELEASE;

		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;

		try{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "registeredOsName.txt")));
			bufferedWriter.write(OSName);
			bufferedWriter.close();
			isSuccess = true;

		}

		catch(Exception e)
		{
			// isSuccess stays false
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
		return isSuccess;
	}
	
	/**
	 * Stores AppState.connectedDeviceName in registeredDeviceName.txt and, after a successful
	 * write, refreshes the OS name file.
	 */
	private boolean saveDeviceName(String deviceName){
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;

		try{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "registeredDeviceName.txt")));

			bufferedWriter.write(deviceName);
			bufferedWriter.close();
			isSuccess = true;
			saveOsName();
		}

		catch(Exception e)
		{
			// isSuccess stays false
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
		return isSuccess;
	}
	/**
	 * Writes the server's geofence reply as one '###'-joined line in this order: lat, long,
	 * geofence flag, distance, device id, local save time, only-self flag, location-change flag,
	 * roaming flag. Because the timestamp is inserted sixth, a reply 12.9, 77.6, Y, 100, D1, Y, N,
	 * N is stored as 12.9###77.6###Y###100###D1###<time>###Y###N###N, and readers must split it by
	 * position.
	 */
	private boolean saveGeoTag(String gpslat, String gpslong,String geofence, String distance,String deviceId, String onlyself,String locchg, String roaming ){
		BufferedWriter bufferedWriter = null;
		boolean isSuccess = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String transactionDate = sdf.format(new Date());
		try{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "registrationgeotag.txt")));
			String delims="###";
			bufferedWriter.write(gpslat + delims + gpslong + delims + geofence+ delims + distance + delims + deviceId + delims + transactionDate  + delims + onlyself  + delims + locchg +  delims + roaming );
			bufferedWriter.close();
			isSuccess = true;

		}

		catch(Exception e)
		{
			// isSuccess stays false
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
		return isSuccess;
	}

	/**
	 * A non-cancelable alert with the error icon that stays open until OK is pressed, unlike
	 * ShowMessage, which closes itself.
	 */
	private void showErrorDialog(String title,String text)
	{
		AlertDialog.Builder  builder = new AlertDialog.Builder(this);
		builder.setMessage(text);
		builder.setTitle(title);
		builder.setIcon(R.drawable.erroricon );
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
			}
		});
		builder.setCancelable(false);
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Walks each entry_point element two levels down. It appends the entry_id, entry_name and
	 * gps_lat text each followed by '#', and the gps_long text followed by ',', so entries are
	 * separated by commas, e.g. "7#Gate A#12.9#77.6,9#Gate B#...". The list receives the running
	 * string after every grandchild node, so its last element holds the full text. onCreate calls
	 * this before entryIds and entryNames are reset.
	 */
	public List<String> Getentrylist(String xml)
	{
		String entryDetails = "";
		List<String> spinnerArray = new ArrayList<String>();

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try{
				dbf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
			}catch (Throwable e){
				AppState.errorFlag = "E";
			}
			try{
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xml));
			Document doc = db.parse(is);
			Element eElement =doc.getDocumentElement();

			// getElementsByTagName searches the whole subtree, so entry_point elements are found
			// at any depth.
			NodeList entryList = eElement.getElementsByTagName("entry_point");

			for(int i=0;i<entryList.getLength();i++){
				Node node1=entryList.item(i);
				NodeList childList=node1.getChildNodes();

				for(int j=0;j<childList.getLength();j++){
					Node ele1 = childList.item(j);
					NodeList childList2 = ele1.getChildNodes();

					for(int k=0;k<childList2.getLength();k++){
						Node childEle=childList2.item(k);

						if(childEle.getNodeName().equals("entry_id")){
							// getLastChild().getTextContent() reads the text of the element's last
							// child. An empty element has no child, so the call throws, and the
							// catch below returns the list built up to that point.
							entryDetails=entryDetails + childEle.getLastChild().getTextContent() + "#";

						}
						if(childEle.getNodeName().equals("entry_name")){
							entryDetails=entryDetails+childEle.getLastChild().getTextContent() + "#";

						}
						if(childEle.getNodeName().equals("gps_lat")){
							entryDetails=entryDetails+childEle.getLastChild().getTextContent() + "#";

						}
						if(childEle.getNodeName().equals("gps_long")){
							entryDetails=entryDetails+childEle.getLastChild().getTextContent() + ",";

						}
						// the accumulated text so far is stored after every child node
						spinnerArray.add(entryDetails);
						SaveEntryPointwithlng(entryDetails);

					}
				}


			}
		}
		catch (Exception e)
		{
			AppState.errorFlag = "E";
		}

		return spinnerArray;
	}

	/**
	 * Builds the spinner contents from AppState.registrationInfoXml: a placeholder first item,
	 * then every entry_name found two levels below an entry_point. As a side effect it appends
	 * each entry_id to entryIds and each name to entryNames, both '#'-terminated; the scan button
	 * handler later splits these to map a selected name back to its id. Both fields must already
	 * be non-null strings, which onCreate ensures by setting them to empty first.
	 */
	public List<String> loadEntryPointNames()
	{
		List<String> spinnerArray = new ArrayList<String>();
		// The placeholder starts with "--", which the scan button handler treats as no selection.
		// It also shifts spinner positions by one relative to entryNames, which is why ids are
		// matched by name and not by index.
		spinnerArray.add("--Select Entry Point--");
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();


			// The same protections are attempted through both setAttribute and setFeature. Each
			// attempt is independent, and a failure only sets the error flag.
			try{
				dbf.setAttribute("http://xml.org/sax/features/external-general-entities", false);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}
			try{
				dbf.setAttribute("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}
			try{
				dbf.setAttribute("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}
			try{
				dbf.setAttribute("http://javax.xml.XMLConstants/feature/secure-processing", true);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}
			try{
				dbf.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}
			try{
				dbf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
			}catch (Throwable e){
				AppState.errorFlag = "E";
			}
			try{
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Throwable e){
				AppState.errorFlag = "E";
			}

			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(AppState.registrationInfoXml));
			Document doc = db.parse(is);
			Element eElement =doc.getDocumentElement();

			NodeList entryList = eElement.getElementsByTagName("entry_point");
			for(int i=0;i<entryList.getLength();i++){
				Node node1=entryList.item(i);
				NodeList childList=node1.getChildNodes();

				for(int j=0;j<childList.getLength();j++){
					Node ele1 = childList.item(j);
					NodeList childList2 = ele1.getChildNodes();
					for(int k=0;k<childList2.getLength();k++){
						Node childEle=childList2.item(k);

						if(childEle.getNodeName().equals("entry_id")){
							String eId=childEle.getLastChild().getTextContent() ;
							// Ids and names are appended in document order, so the two lists stay
							// aligned as long as every entry has both elements.
							entryIds=entryIds+eId + "#";
						}
						if(childEle.getNodeName().equals("entry_name")){
							String eName=childEle.getLastChild().getTextContent() ;
							entryNames=entryNames+eName + "#";

							spinnerArray.add(eName);
						}


					}
				}


			}
		}
		catch (Exception e)
		{
			AppState.errorFlag = "E";
		}

		return spinnerArray;
	}
	
	/**
	 * Refreshes the authorization header immediately and then every 120 seconds. The TimerTask
	 * runs on the Timer's own thread, so it posts cred to a Handler bound to the thread that
	 * called callcred, which is the main thread when called from onCreate.
	 */
	public void callcred() {
        final Handler handler = new Handler();
        timer = new Timer();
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
        timer.schedule(doAsynchronousTask, 0, 120000); //execute every 120000 ms
    }
	
	/**
	 * Rebuilds AppState.authorizationHeader as "Basic " followed by the encoded credentials.
	 * onActivityResult also calls it just before building the Auth XML, so the header is current
	 * for the registration request.
	 */
	public void cred() 		

	{  		
      			
        AppState.authorizationHeader = "Basic " + AppState.credentials.getEncoded();

    }
	
	 /**
	  * Assembles the Auth registration request under an Auth root, one child element per value.
	  * The values come from the capture fields set by onActivityResult, the selected entry point
	  * and AppState. The document is serialized with default transformer settings. As a side
	  * effect it shows loadingDialog, which RegisterClientTask.onPostExecute dismisses. Because
	  * fingerImageType is always F or I, the bio element is always y.
	  */
	 public String createXmlForAuth() {
	    	
		loadingDialog.show();
		String fingerImageType = "";
		
		// fingerType comes from an XPath string evaluation, which yields an empty string rather
		// than null for a missing attribute; anything other than "0" maps to I.
		if(fingerType.equalsIgnoreCase("0")){
			fingerImageType = "F";
		}
		else{
			fingerImageType = "I";
		}
		
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			AppState.errorFlag = "E";
		}
		boolean isFingerAuthentication = false;
		
		if(fingerImageType.equalsIgnoreCase("F") || fingerImageType.equalsIgnoreCase("I")){
			isFingerAuthentication = true;
		}
		else {
			isFingerAuthentication = false;
		}
		
		Document authXml = documentBuilder.newDocument();
		 Element rootElement = authXml.createElement("Auth");
		 authXml.appendChild(rootElement);

		 Attr bioAuth = authXml.createAttribute("bio");
		 Attr bioType = authXml.createAttribute("bt");
		 if(fingerImageType.equalsIgnoreCase("F") || fingerImageType.equalsIgnoreCase("I")){
			 bioType.setValue("FID");
		 }

		 if(useAlternateOptions) {
			 Element uid = authXml.createElement("uid");
			 rootElement.appendChild(uid);
			 uid.appendChild(authXml.createTextNode(AppState.attendanceId));
		 }else {
		 
		 Element uid = authXml.createElement("uid");
		 rootElement.appendChild(uid);
		 uid.appendChild(authXml.createTextNode(AppState.attendanceId));
		 }
		 
		 Element org_id = authXml.createElement("org_id");
		 rootElement.appendChild(org_id);
		 org_id.appendChild(authXml.createTextNode(AppState.orgId));
		 
		 Element bio = authXml.createElement("bio");
		 rootElement.appendChild(bio);
		 bio.appendChild(authXml.createTextNode(isFingerAuthentication ? "y":"n"));
		 
		 Element bt = authXml.createElement("bt");
		 rootElement.appendChild(bt);
		 bt.appendChild(authXml.createTextNode("FID"));
		 
		 Element pi = authXml.createElement("pi");
		 rootElement.appendChild(pi);
		 pi.appendChild(authXml.createTextNode("n"));
		 
		 Element pa = authXml.createElement("pa");
		 rootElement.appendChild(pa);
		 pa.appendChild(authXml.createTextNode("n"));
		 
		 Element pfa = authXml.createElement("pfa");
		 rootElement.appendChild(pfa);
		 pfa.appendChild(authXml.createTextNode("n"));
		 
		 Element pin = authXml.createElement("pin");
		 rootElement.appendChild(pin);
		 pin.appendChild(authXml.createTextNode("n"));

		 Element otp = authXml.createElement("otp");
		 rootElement.appendChild(otp);
		 otp.appendChild(authXml.createTextNode("n"));

		 Element device_id = authXml.createElement("device_id");
		 rootElement.appendChild(device_id);
		 // device_id and udc both come from the registration info XML; udc adds AppState.udcPrefix
		 // in front.
		 device_id.appendChild(authXml.createTextNode(CommonMethods.GetRegistrationDeviceId(AppState.registrationInfoXml)));
		 
		 Element udc = authXml.createElement("udc");
		 rootElement.appendChild(udc);
		 udc.appendChild(authXml.createTextNode(AppState.udcPrefix + CommonMethods.GetRegistrationDeviceId(AppState.registrationInfoXml)));
		 
		 Element device_ip = authXml.createElement("device_ip");
		 rootElement.appendChild(device_ip);
		 // Underscores are removed from the stored local IP before it is sent.
		 device_ip.appendChild(authXml.createTextNode(AppState.localIp.replace("_", "")));
		 
		 Element rdsId1 = authXml.createElement("rdsId");
		 rootElement.appendChild(rdsId1);
		 rdsId1.appendChild(authXml.createTextNode(rdsId));

		 Element rdsVer = authXml.createElement("rdsVer");
		 rootElement.appendChild(rdsVer);
		 rdsVer.appendChild(authXml.createTextNode(rdsVersion));
		 
		 Element dpId1 = authXml.createElement("dpId");
		 rootElement.appendChild(dpId1);
		 dpId1.appendChild(authXml.createTextNode(dpId));
		 
		 Element dc = authXml.createElement("dc");
		 rootElement.appendChild(dc);
		 dc.appendChild(authXml.createTextNode(deviceCode));
		 
		 Element mi = authXml.createElement("mi");
		 rootElement.appendChild(mi);
		 mi.appendChild(authXml.createTextNode(machineInfo));
		 
		 Element mc = authXml.createElement("mc");
		 rootElement.appendChild(mc);
		 mc.appendChild(authXml.createTextNode(machineCode));
		 
		 Element hmacValue = authXml.createElement("hmac");
		 rootElement.appendChild(hmacValue);
		 hmacValue.appendChild(authXml.createTextNode(hmac));
		 
		 Element pidData1 = authXml.createElement("pid_data");
		 rootElement.appendChild(pidData1);
		 pidData1.appendChild(authXml.createTextNode(pidData));
		 
		 Element sessionKeyValue = authXml.createElement("skey");
		 rootElement.appendChild(sessionKeyValue);
		 sessionKeyValue.appendChild(authXml.createTextNode(sessionKey));
		 
		 Element ci1 = authXml.createElement("ci");
		 rootElement.appendChild(ci1);
		 ci1.appendChild(authXml.createTextNode(certIdentifier));
		 
		 Element device_type = authXml.createElement("device_type");
		 rootElement.appendChild(device_type);
		 device_type.appendChild(authXml.createTextNode(AppState.deviceType));
		 
		 Element entry_point_id = authXml.createElement("entry_point_id");
		 rootElement.appendChild(entry_point_id);
		 entry_point_id.appendChild(authXml.createTextNode(entryPointId));
		 
		 // ANDROID_ID is read through CommonMethods.context, which onCreate sets to this activity.
		 String android_id = Settings.Secure.getString(CommonMethods.context.getContentResolver(),Settings.Secure.ANDROID_ID);
		 
		 // An empty MAC, or 02:00:00:00:00:00 (the fixed value recent Android versions report in
		 // place of the real Wi-Fi MAC), is replaced by ANDROID_ID, so device_mac and cpu_id then
		 // carry the same value. The replacement stays in AppState for later use.
		 if(AppState.macAddress.equalsIgnoreCase("") || AppState.macAddress.equals("02:00:00:00:00:00")){
			 AppState.macAddress = android_id;
		 }
		 
		 Element cpu_id = authXml.createElement("cpu_id");
		 rootElement.appendChild(cpu_id);
		 cpu_id.appendChild(authXml.createTextNode(android_id));
		 
		 Element device_mac = authXml.createElement("device_mac");
		 rootElement.appendChild(device_mac);
		 device_mac.appendChild(authXml.createTextNode(AppState.macAddress));

		 if(deviceSerial!="") {
			 deviceCode=deviceSerial;
		 }

		 Element bio_device_id = authXml.createElement("bio_device_id");
		 rootElement.appendChild(bio_device_id);
		 // For example, dpId ABC with serial 123 gives ABC@123; when no serial was reported it
		 // gives ABC@.
		 bio_device_id.appendChild(authXml.createTextNode(dpId + "@" + deviceSerial));

		 Element gps_lat = authXml.createElement("gps_lat");
		 rootElement.appendChild(gps_lat);
		 gps_lat.appendChild(authXml.createTextNode(Double.toString(AppState.latitude)));

		 Element gps_long = authXml.createElement("gps_long");
		 rootElement.appendChild(gps_long);
		 gps_long.appendChild(authXml.createTextNode(Double.toString(AppState.longitude)));

		 Element softwareVersionXml = authXml.createElement("software_version");
		 rootElement.appendChild(softwareVersionXml);
		 softwareVersionXml.appendChild(authXml.createTextNode(softwareVersion));

		 Element osVersionXml = authXml.createElement("os_info");
		 rootElement.appendChild(osVersionXml);
		 // For example, prefix P with release 13 on a phone gives P13@M.
		 osVersionXml.appendChild(authXml.createTextNode(AppState.osInfoPrefix + osVersion + "@"+formFactor));
		 
		 Element destinationdomain = authXml.createElement("parent_domain");
		 destinationdomain.appendChild(authXml.createTextNode(AppState.parentDomain));
		 rootElement.appendChild(destinationdomain);

		 Element destinationchilddomain = authXml.createElement("child_domain");
		 destinationchilddomain.appendChild(authXml.createTextNode(AppState.childDomain));
		 rootElement.appendChild(destinationchilddomain);

		 Element groupid = authXml.createElement("groupid");
		 groupid.appendChild(authXml.createTextNode("2"));
		 rootElement.appendChild(groupid);

		 Element clientValue= authXml.createElement("client_name");
		 clientValue.appendChild(authXml.createTextNode(AppState.clientName));
		 rootElement.appendChild(clientValue);
		 
		 TransformerFactory transformerFactory  = TransformerFactory.newInstance();
		 Transformer transformer = null;
		 
		try {
			transformer = transformerFactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			AppState.errorFlag = "E";
		}
		 DOMSource domSource = new DOMSource(authXml);
		 StringWriter stringWriter = new StringWriter();
		 StreamResult streamResult = new StreamResult(stringWriter);
		 
		 try {
			transformer.transform(domSource , streamResult);
		} catch (TransformerException e) {
			AppState.errorFlag = "E";
		} 

		 // The serialized text includes an XML declaration, because the output properties are left
		 // at their defaults.
		 return stringWriter.getBuffer().toString();
	}

	/**
	 * Asks Play services whether the current settings can satisfy a high-accuracy location
	 * request. If they cannot but can be fixed, the system prompt starts with request code 214 and
	 * its answer arrives in onActivityResult. If the settings cannot be changed, or the check is
	 * cancelled, only AppState.errorFlag is set.
	 */
	protected void enableLocationSettings() {
		LocationSettingsRequest.Builder builder = new
				LocationSettingsRequest.Builder();
		LocationRequest locationRequest = new LocationRequest();

		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		builder.addLocationRequest(locationRequest);
		// setAlwaysShow keeps the prompt from offering a "never" option, so the user is asked
		// every time.
		builder.setAlwaysShow(true);
		this.settingsRequest = builder.build();

		settingsClient = LocationServices.getSettingsClient(this);

		com.google.android.gms.tasks.Task<LocationSettingsResponse> settingsTask = settingsClient.checkLocationSettings(settingsRequest);

		settingsTask.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<LocationSettingsResponse>() {

			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
			}

		});

		settingsTask.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// Failures from checkLocationSettings carry an ApiException, and its status code
				// selects the branch.
				int statusCode = ((ApiException) e).getStatusCode();
				switch (statusCode) {
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						try {
							ResolvableApiException resolvableApiException = ((ResolvableApiException) e);
							resolvableApiException.startResolutionForResult(BasRegistration.this, 214);
						} catch (IntentSender.SendIntentException sendEx) {
							AppState.errorFlag = "E";
						}
						break;
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						AppState.errorFlag = "E";
						break;
					default:
						break;
				}
			}
		});
		settingsTask.addOnCanceledListener(new com.google.android.gms.tasks.OnCanceledListener() {
			@Override
			public void onCanceled() {
				AppState.errorFlag = "E";
			}
		});
	}

	/**
	 * Handles the settings prompt result (214), the GPS check result (516) and the face capture
	 * reply (request 2); the capture branch runs for any request code. The PID XML is first
	 * rejected, with a dialog, if it is empty, starts with ERROR:- or has a positive Resp errCode.
	 * It is then read with XPath, and on acceptance the device and key fields are stored and the
	 * device code is saved. With a non-zero location, the Auth XML is then built and
	 * RegisterClientTask started.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Boolean flag1 = true;
		Boolean flag2 = false;	
		super.onActivityResult(requestCode, resultCode, data);

		// Refusing to turn on location ends registration.
		if (requestCode == 214) {
			switch (resultCode) {
				case RESULT_CANCELED:
					finish();
					break;
				default:
					break;
			}
		}
		if (requestCode == 214) {
			if (resultCode == RESULT_CANCELED) {

				finish();
			}
		}

		// For request 516 the activity closes unless the GPS provider is enabled.
		if (requestCode == 516) {
			LocationManager manager;
			boolean gps_enabled = false;
			manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

			gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(!gps_enabled){
				finish();
			}

		}

			try{
				// For results that come back without an Intent, data is null and this line throws
				// into the final empty catch, so such results end here.
				pidXml = data.getStringExtra("response");

				
					if (pidXml!= null ) {
						if(pidXml.equals("") ||pidXml.isEmpty() ){
							showMessageDialogue("Capture Error ","Error occurred in PID DATA XML");
							return;
						}
						
						// A response beginning with ERROR:- is rejected with an empty message.
						if(pidXml.startsWith("ERROR:-")){
			                showMessageDialogue("Capture Error", "");
							return;
			            }
		            
		            	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						try{
							factory.setAttribute("http://xml.org/sax/features/external-general-entities", flag2);
						}catch (Throwable e){
							AppState.errorFlag = "E";
						}
						try{
							factory.setAttribute("http://xml.org/sax/features/external-parameter-entities", flag2);
						}catch (Throwable e){
							AppState.errorFlag  = "E";
						}
						try{
							factory.setAttribute("http://apache.org/xml/features/disallow-doctype-decl", flag1);
						}catch (Throwable e){
							AppState.errorFlag  = "E";
						}
						try{
							factory.setAttribute("http://javax.xml.XMLConstants/feature/secure-processing", flag1);
						}catch (Throwable e){
							AppState.errorFlag = "E";
						}
						try{
							factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", flag2);
						}catch (Throwable e){
							AppState.errorFlag = "E";
						}
						try{
							factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
						}catch (Throwable e){
							AppState.errorFlag = "E";
						}
						try{
							factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						}catch (Throwable e){
							AppState.errorFlag = "E";
						}
		               DocumentBuilder builder = factory.newDocumentBuilder();
		               Document doc1 = builder.parse(new InputSource(new StringReader(pidXml)));

		               NodeList nodes = doc1.getElementsByTagName("PidData");
		               
		               if (nodes != null) {
		               	    Element pidDataElement = (Element) nodes.item(0);
		               	
		                   NodeList nodes1 = doc1.getElementsByTagName("Resp");
		                   
		                   if (nodes1 != null) {
		                       // When the response has no Resp element, item(0) is null and
		                       // getAttributes throws into the final catch.
		                       Node n = nodes1.item(0);
				               NamedNodeMap nodeAttributes = n.getAttributes();
				               Node errCodeItem = nodeAttributes.getNamedItem("errCode");
				               // A missing errCode counts as 0. For example, errCode 730 with
				               // errInfo "Capture timed out" is shown as "730 - Capture timed out
				               // !" and processing stops. A non-numeric code makes parseInt throw
				               // into the final catch.
				               String errCode = errCodeItem != null ? errCodeItem.getNodeValue() : "0";
				               Node errMsgItem = nodeAttributes.getNamedItem("errInfo");
				               String errMsg = errMsgItem != null ? errMsgItem.getNodeValue() : "";
									int er=Integer.parseInt(errCode);
								if(er>0)
								{
									showMessageDialogue("Capture Error ", errCode + " - " + errMsg + " !");
									return;
								}
				               

		                   }
		                  }				        
				        
					}
					
			    	if(pidXml != null){	    	
		            	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						try{
							factory.setAttribute("http://xml.org/sax/features/external-general-entities", flag2);
						}catch (Throwable e){
							AppState.errorFlag = "E";
						}
						try{
							factory.setAttribute("http://xml.org/sax/features/external-parameter-entities", flag2);
						}catch (Throwable e){
							AppState.errorFlag = "E";
						}
						try{
							factory.setAttribute("http://apache.org/xml/features/disallow-doctype-decl", flag1);
						}catch (Throwable e){
							AppState.errorFlag = "E";
						}
						try{
							factory.setAttribute("http://javax.xml.XMLConstants/feature/secure-processing", flag1);
						}catch (Throwable e){
							AppState.errorFlag = "E";
						}
						try{
							factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", flag2);
						}catch (Throwable e){
							AppState.errorFlag = "E";
						}
						try{
							factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
						}catch (Throwable e){
							AppState.errorFlag = "E";
						}
						try{
							factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						}catch (Throwable e){
							AppState.errorFlag = "E";
						}
		               DocumentBuilder builder = factory.newDocumentBuilder();
		               Document doc1 = builder.parse(new InputSource(new StringReader(pidXml)));
						XPathFactory xPathfactory = XPathFactory.newInstance();
			            XPath xpath = xPathfactory.newXPath();
			            XPathExpression expr = xpath.compile("/PidData/Resp/@errInfo");
			            String respStatus = (String)expr.evaluate(doc1, XPathConstants.STRING);
			            
			            expr = xpath.compile("/PidData/Resp/@errCode");
			            String errorCode = (String)expr.evaluate(doc1, XPathConstants.STRING);

			            // Either a SUCCESS errInfo or a zero errCode is enough to accept the
			            // capture; otherwise errInfo is shown as the error.
			            if(respStatus.equalsIgnoreCase("SUCCESS") || errorCode.equalsIgnoreCase("0")){
			                dpId = (String)xpath.compile("/PidData/DeviceInfo/@dpId").evaluate(doc1, XPathConstants.STRING);
			                // These XPath results become the instance fields that createXmlForAuth
			                // reads; a missing attribute yields an empty string, not null.
			                certIdentifier = (String)xpath.compile("/PidData/Skey/@ci").evaluate(doc1, XPathConstants.STRING);
			                sessionKey = (String)xpath.compile("/PidData/Skey/text()").evaluate(doc1, XPathConstants.STRING);
			                hmac = (String)xpath.compile("/PidData/Hmac/text()").evaluate(doc1, XPathConstants.STRING);
			                pidData = (String)xpath.compile("/PidData/Data/text()").evaluate(doc1, XPathConstants.STRING);
			            	String pidType = (String)xpath.compile("/PidData/Data/@type").evaluate(doc1, XPathConstants.STRING);
			              
			                String errCode = (String)xpath.compile("/PidData/Resp/@errCode").evaluate(doc1, XPathConstants.STRING);
			                

			                fingerType = (String)xpath.compile("/PidData/Resp/@fType").evaluate(doc1, XPathConstants.STRING);
			                rdsId = (String)xpath.compile("/PidData/DeviceInfo/@rdsId").evaluate(doc1, XPathConstants.STRING);
			                rdsVersion = (String)xpath.compile("/PidData/DeviceInfo/@rdsVer").evaluate(doc1, XPathConstants.STRING);
			                deviceCode = (String)xpath.compile("/PidData/DeviceInfo/@dc").evaluate(doc1, XPathConstants.STRING);
			                
			                expr = xpath.compile("/PidData/DeviceInfo/@mc");
				            machineCode= (String)expr.evaluate(doc1, XPathConstants.STRING);
			                
			                expr = xpath.compile("/PidData/DeviceInfo/@mi");
				            machineInfo = (String)expr.evaluate(doc1, XPathConstants.STRING);
				            
				            dpId = (String)xpath.compile("/PidData/DeviceInfo/@dpId").evaluate(doc1, XPathConstants.STRING);
				            
				            deviceSerial = (String)xpath.compile("/PidData/DeviceInfo/@srno").evaluate(doc1, XPathConstants.STRING);
							String certificateExpiry = (String) xpath.compile("/PidData/DeviceInfo/additional_info/Param/@value").evaluate(doc1, XPathConstants.STRING);

							// The device code is written to getdc.txt before the location check,
							// so it is saved even if registration does not go ahead.
							saveDeviceCode(deviceCode);

			    	  GpsLocator gps = new GpsLocator(getApplicationContext());
						// A latitude or longitude of exactly 0 is treated as having no fix. The
						// coordinates checked are those that onCreate or the scan button stored in
						// AppState.
						if(AppState.latitude != 0 && AppState.longitude != 0) {
							cred();
							authXml = createXmlForAuth();

							InputSource inputsource3 = new InputSource(new StringReader(authXml));
							XPathFactory xpathFactory3 = XPathFactory.newInstance();
							XPath xpath3 = xpathFactory3.newXPath();

							// gps_lat is read back out of the built Auth XML with XPath before the
							// request is sent.
							String gpsLatitude = xpath3.evaluate("Auth/gps_lat", inputsource3);

							if (gpsLatitude.equals("")) {
								ShowMessage("Attendance marking is not allowed", "Device is not able to capture GPS location.");
							} else {
								// The task reads the authXml field on a background thread, which
								// is why that field is assigned first.
								new RegisterClientTask().execute();
							}


						}



						else{
						ShowMessage("GPS is not enabled","Please enable Location Services and GPS.");
					}
	
			            }
			            else{	
			            	showMessageDialogue("Capture Error :", respStatus);
	
			            }
							            
		            } 
		    	
				}
			catch(Exception e){

			}
	}

	/**
	 * Sets up the screen. It takes an initial location fix or asks for location settings, starts
	 * the periodic credential refresh, records the version strings and the P device type, and
	 * fills the spinner. The scan button handler checks the device id source and the selection,
	 * maps the chosen name to its id, and then either starts face capture or, without a usable
	 * fix, asks again for location settings.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clientregistrationlayout);  

		// CommonMethods keeps this activity as its context; createXmlForAuth reads ANDROID_ID
		// through it.
		CommonMethods.SetApplicationContext(this);
		// Action bar setup failures are only flagged, so the screen still loads.
		try{
		 getSupportActionBar().setDisplayShowHomeEnabled(true);
		 getSupportActionBar().setLogo(R.drawable.ic_launcher);
		 getSupportActionBar().setDisplayUseLogoEnabled(true);
		}
		catch(Exception e){
			AppState.errorFlag = "E";
		}
		
		GpsLocator gps = new GpsLocator(getApplicationContext());
			if(gps.canGetLocation()){
				AppState.latitude = gps.getLatitude();
				AppState.longitude = gps.getLongitude();

		}
			else{
				enableLocationSettings();

				}
		callcred();
		// osVersion and softwareVersion are each assigned twice; the later values, the release
		// string and appVersion, are the ones kept.
		osVersion= Integer.toString(Build.VERSION.SDK_INT);
		softwareVersion= Float.toString(AppState.appVersion);
		osVersion=android.os.Build.VERSION.RELEASE;

		softwareVersion= Float.toString(AppState.appVersion);
		AppState.deviceType = "P";

		entryPointSpinner = (Spinner)findViewById(R.id.spinnerEntryPoint);
		List<String> list =Getentrylist(AppState.registrationInfoXml);


		formFactor = getResources().getBoolean(R.bool.isTablet) ? "T" : "M";
		scanButton = (Button)findViewById(R.id.buttonScanAdmin);  
		// Reset just before loadEntryPointNames appends to them, so the '#' lists contain only the
		// entries from this load.
		entryIds = "";
		entryNames = "";
		List<String> spinnerArray = new ArrayList<String>();
		spinnerArray = loadEntryPointNames();
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.list_item,spinnerArray);
		adapter.setDropDownViewResource(R.layout.list_item);
		entryPointSpinner.setAdapter(adapter);
		String id = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		id = id + AppState.macAddress + "MT";

		waitDialog = new ShowCustomDialog(BasRegistration.this);
		waitDialog.setCancelable(false);
		loadingDialog = new WaitDialog(BasRegistration.this);
		loadingDialog.setCancelable(false);
		
		scanButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// A deviceIdSource of ERROR blocks registration before the selection is even
					// checked.
					if(AppState.deviceIdSource.equals("ERROR")){
						showErrorDialog("Error", "Unable to detect WIFI MacAddress or IMEI of the device!");
					}
					else{
						if(!entryPointSpinner.getSelectedItem().toString().startsWith("--")){

							switch(AppState.deviceIdSource){
								case "wifi":
									deviceIdentifier = AppState.macAddress;
									break;
								case "imei":
									deviceIdentifier = AppState.imei;	       
									break;
								default:
							}
							// split drops trailing empty strings, so "7#9#" gives two ids. With
							// names Gate A#Gate B# and ids 7#9#, selecting Gate B gives entryIndex
							// 1 and id 9. When names repeat, the last match wins.
							String[] entryIdList = entryIds.split("\\#");
							String[] entryNameList = entryNames.split("\\#");
							entryPointId = "";

							int entryIndex = -1;
							for(int i=0; i<entryNameList.length;i++){

								if(entryNameList[i].equals(entryPointSpinner.getSelectedItem().toString())){
									entryIndex=i;
								}
							}
							// When the name is not found, entryPointId stays empty, and the field
							// check in onPostExecute later fails.
							if(entryIndex>-1){
								entryPointId = entryIdList[entryIndex]; 
							}
							entryPointName = entryPointSpinner.getSelectedItem().toString();
							Thread fetchThread = new Thread(new Runnable() {

								@Override
								public void run() {
									GpsLocator gps = new GpsLocator(getApplicationContext());
									// A latitude of exactly 0 also counts as no fix here, which
									// sends the user back to the location settings prompt.
									if(gps.canGetLocation() && gps.getLatitude() != 0){
										AppState.latitude = gps.getLatitude();
										AppState.longitude = gps.getLongitude();
										captureFace();

									}
									else{		               		     	
										enableLocationSettings();

									}
								} 
							});
							fetchThread.run();
						}
						else{
							showErrorDialog("Error", "Please Select an entry point!");
						}
					}
				}
			});

	}

	/**
	 * Stops the 120-second credential refresh started in onCreate, so no further cred calls are
	 * posted.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	// parses a server response with DOCTYPE declarations and external entities disabled
	private Document parseServerResponse(String xml) throws Exception {
		// The whole reply is parsed in one call; any parse error propagates to onPostExecute's
		// catch, which displays it.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Entity references are left unexpanded in the resulting tree.
		factory.setExpandEntityReferences(false);
		try{
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}catch (Throwable e){
			// feature not supported by this parser
		}
		try{
			factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		}catch (Throwable e){
			// feature not supported by this parser
		}
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Sends authXml to the registration service off the main thread and handles the reply on the
	 * main thread. doInBackground returns whatever CommonMethods.HttpPostMethod gives back.
	 * onPostExecute parses that text, branches on xml/status, and on success saves the returned
	 * settings and hash before relaunching the main screen.
	 */
	private class RegisterClientTask
	extends AsyncTask<String, Void, String> {
	protected void onPreExecute() {

	}
	
	protected String doInBackground(String... params) {
			// The target is AppState.baseUrl plus AppState.registrationService, and the body is
			// the authXml field.
			return CommonMethods.HttpPostMethod(AppState.baseUrl, AppState.registrationService,
					authXml);
		}
	
	protected void onProgressUpdate(Void... parValues) {
	}
	
	protected void onPostExecute(String parResult) {
		
		// The loading dialog from createXmlForAuth is dismissed before parsing, so it closes even
		// when the reply is an error.
		loadingDialog.dismiss();
		
		try {
			
			Document responseDoc = parseServerResponse(parResult);
			XPathFactory xpathFactory = XPathFactory.newInstance();
			XPath xpath = xpathFactory.newXPath();
			// The relative path xml/status is evaluated from the document node, so the reply's
			// root element must be named xml. A missing node gives an empty string, and a status
			// that is neither fail nor success shows nothing at all.
			String status = xpath.evaluate("xml/status", responseDoc);

			if(status.equalsIgnoreCase("fail")){
				
				//1. if status = fail , use err node int the server’s response
				
				responseDoc = parseServerResponse(parResult);
				xpathFactory = XPathFactory.newInstance();
				xpath = xpathFactory.newXPath();
				String err = xpath.evaluate("xml/err", responseDoc);
				showErrorDialog("Client Registration Failed", err);
			
			}
			else if (status.equalsIgnoreCase("success")){

				//2. if status = success , use hash node int the server’s response
				
				responseDoc = parseServerResponse(parResult);
				xpathFactory = XPathFactory.newInstance();
				xpath = xpathFactory.newXPath();
				String hash = xpath.evaluate("xml/hash", responseDoc);
				
				//Additional details For Registration
				Document inputsourceReg = parseServerResponse(parResult);
				XPathFactory xpathFactoryReg = XPathFactory.newInstance();
				XPath xpathReg = xpathFactoryReg.newXPath();
				// Each field is read from a fresh parse of the same reply. Missing elements yield
				// empty strings, and the field check below rejects several of them.
				String gpsLatitude = xpathReg.evaluate("xml/gps_lat", inputsourceReg);
				
				Document inputsourceReg2 = parseServerResponse(parResult);
				XPathFactory xpathFactoryReg2 = XPathFactory.newInstance();
				XPath xpathReg2 = xpathFactoryReg2.newXPath();
				String gpsLongitude = xpathReg2.evaluate("xml/gps_long", inputsourceReg2);
				
				Document inputsourceReg3 = parseServerResponse(parResult);
				XPathFactory xpathFactoryReg3 = XPathFactory.newInstance();
				XPath xpathReg3 = xpathFactoryReg3.newXPath();
				String geofence_enforce = xpathReg3.evaluate("xml/geofence_enforce", inputsourceReg3);
				
				Document inputsourceReg4 = parseServerResponse(parResult);
				XPathFactory xpathFactoryReg4 = XPathFactory.newInstance();
				XPath xpathReg4 = xpathFactoryReg4.newXPath();
				String distance = xpathReg4.evaluate("xml/distance", inputsourceReg4);
				
				Document inputsourceReg5 = parseServerResponse(parResult);
				XPathFactory xpathFactoryReg5 = XPathFactory.newInstance();
				XPath xpathReg15= xpathFactoryReg5.newXPath();
				String deviceId = xpathReg15.evaluate("xml/device_id", inputsourceReg5);
				
				//attendance method
				Document inputsourceReg6 = parseServerResponse(parResult);
				XPathFactory xpathFactoryReg6 = XPathFactory.newInstance();
				XPath xpathReg6 = xpathFactoryReg6.newXPath();
				String onlyselfattnRes = xpathReg6.evaluate("xml/only_self_attendance", inputsourceReg6);
				
				//location change permitted
				Document inputsourceReg7 = parseServerResponse(parResult);
				XPathFactory xpathFactoryReg7 = XPathFactory.newInstance();
				XPath xpathReg7 = xpathFactoryReg7.newXPath();
				String locationchangepermission = xpathReg7.evaluate("xml/location_change_permitted", inputsourceReg7);

				//roaming allowed
				Document inputsourceReg0 = parseServerResponse(parResult);
				XPathFactory xpathFactoryReg0 = XPathFactory.newInstance();
				XPath xpathReg0 = xpathFactoryReg0.newXPath();
				String roamingallowed = xpathReg0.evaluate("xml/roaming_allowed", inputsourceReg0);

				// The geofence values are written before the field check, so they are stored even
				// if registration is rejected below; the return value is not checked.
				saveGeoTag(gpsLatitude,gpsLongitude,geofence_enforce,distance,deviceId,onlyselfattnRes,locationchangepermission,roamingallowed);
				boolean isRegistrationInfoSaved = SaveRegistrationInformation(AppState.registrationInfoXml);

				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				String transactionTime = sdf1.format(new Date());

				boolean isNotificationTimeSaved = saveNotificationTime();

				boolean isHashSaved = false;
				// The same field check guards both saving the hash and the final writes. The
				// attendance id, gpsLatitude, the selected entry point's id and name, deviceId and
				// the three permission flags must all be non-empty; longitude, distance and
				// geofence are not checked.
				if(isRegistrationInfoSaved && !AppState.attendanceId.equals("") && !gpsLatitude.equals("") && !entryPointId.equals("") && !entryPointName.equals("") && !deviceId.equals("") && !onlyselfattnRes.equals("") && !locationchangepermission.equals("") && !roamingallowed.equals("")){
					isHashSaved = saveRegistrationHash(hash);

					if(isHashSaved && !AppState.attendanceId.equals("") && !gpsLatitude.equals("") && !entryPointId.equals("") && !entryPointName.equals("") && !deviceId.equals("") && !onlyselfattnRes.equals("") && !locationchangepermission.equals("") && !roamingallowed.equals("")){
						
						// The registration flag file is written first among the final saves. Each
						// later write reports failure only through its return value or
						// AppState.errorFlag, and none of them stops the sequence.
						saveRegistrationFlag("reg");
						SaveEntryPoint(entryPointId + "$" + entryPointName);
						saveDeviceName(AppState.connectedDeviceName);
						saveRegisteredAttId(AppState.attendanceId);
						Savelocchangepermission(locationchangepermission);
						Saveroaminallowed(roamingallowed);
						SaveEntryPointTime(transactionTime);


						// After a one-second delay, the main launcher screen is started in a fresh
						// task with EXTRA_TEXT "new", which clears this activity and everything
						// below it, and this activity finishes. The timer cancels itself after its
						// single run.
						Timer myTimer = new Timer();
						myTimer.schedule(new TimerTask() {
							public void run() {
								Intent i = new Intent(getApplicationContext(),MainActivityLaunch.class);
								i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								i.putExtra(Intent.EXTRA_TEXT, "new");
								startActivity(i);
								finish();
								myTimer.cancel();
							}
						}, 1000 );

					}
					else{
						showErrorDialog("Error","Client Registration Failed");
					}


				}

				// When the field check fails and the registration info was saved, isHashSaved stays false,
				// so this shows the save-failure message.
				if(!isRegistrationInfoSaved){
					showErrorDialog("Error","Failed to save registration data on client.");
				}
				else if(!isHashSaved){
					showErrorDialog("Error","Failed to save registration data on client .");
				}
					
			}
		} catch (Exception e) {
			// Parse errors and a null reply, which StringReader rejects, end here and are shown
			// through CommonMethods.ShowMessage.
			CommonMethods.ShowMessage("ERROR", e.toString());
		}
	}
	}

	/**
	 * Shows a non-cancelable error alert whose title is rendered from HTML in red. The title is
	 * inserted into the markup as it is, so any markup characters in it are interpreted as HTML.
	 */
	public void showMessageDialogue(String title, String message)
	{
		new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(Html.fromHtml("<font color='#ff0000' size='15sp'>"+title+"</font>"))
				.setIcon(R.drawable.erroricon )
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Overwrites getdc.txt with the capture device's dc value. Only IOException is caught, so
	 * other runtime exceptions reach the caller; here that is onActivityResult's final catch.
	 */
	public void saveDeviceCode(String deviceCode)
	{
		BufferedWriter bufferedWriter = null;

		try
		{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "getdc.txt")));

			bufferedWriter.write(deviceCode);
			bufferedWriter.close();

		}
		catch(IOException ioe)
		{
			AppState.errorFlag = "E";
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
	}

	/**
	 * Writes the given flag (onPostExecute passes "reg") to saveregflag.txt. Only after a
	 * successful write does it set AppState.registrationFlag to "new"; on an IOException the
	 * in-memory flag is left unchanged.
	 */
	public void saveRegistrationFlag(String value)
	{
		BufferedWriter bufferedWriter = null;

		try
		{
			bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "saveregflag.txt")));

			bufferedWriter.write(value);
			bufferedWriter.close();
			AppState.registrationFlag = "new";

		}
		catch(IOException ioe)
		{
			AppState.errorFlag = "E";
		}
		finally
		{
			try
			{
				if (bufferedWriter != null)
					bufferedWriter.close();
			}
			catch (Exception e)
			{
				AppState.errorFlag = "E";
			}
		}
	}


}
