/*
 * Lets the user pick an entry point for the device's location. On start it posts the device and
 * location identifiers to the server, and the XML reply decides whether the screen keeps its
 * controls hidden, offers to deregister the device, or fills a spinner with entry-point names.
 * Choosing a name and saving sends the matching entry id back; the reply's coordinates are written
 * to a local file with geofence settings from AppState before returning to MainActivityLaunch.
 * Helpers save parts of the replies as text files in the app's files directory and patch a stored
 * registration XML, which readRegistrationInformation must load into registrationXml before either
 * update method runs. Network calls run in AsyncTask subclasses whose onPostExecute methods make
 * the screen changes after the first layout, on the UI thread.
 */
package com.pelvirio.pelvirio_client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActivityLocation extends AppCompatActivity{
	Button saveButton;
	Button backButton;
	Spinner entryPointSpinner;
	/**
	 * Location id read from the list reply's details/loc_id; it is sent back with the chosen entry
	 * id in the update request.
	 */
	String locationId;
	/**
	 * Replaced each time the save button is pressed, so the task callbacks dismiss whichever
	 * dialog is current.
	 */
	WaitDialog waitDialog;
	/**
	 * Set by the save handler from the spinner choice; stays empty when the chosen name has no
	 * matching id, as for the placeholder.
	 */
	String selectedEntryId;
	String selectedEntryName;
	TextView locationTextView;
	
	/**
	 * Parallel '#'-terminated lists appended by parseEntryPoints, so the nth id belongs to the nth
	 * name as long as every item carries both fields. They are never reset, so a second parse
	 * would append the same entries again.
	 */
	String entryIds="";
	String entryNames="";
	/**
	 * Stored registration XML text; stays null until readRegistrationInformation succeeds, and the
	 * update methods parse whatever it holds.
	 */
	String registrationXml;
	/**
	 * Timestamp of the last geotag save, in 24-hour form.
	 */
	String registrationDateTime = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingdevicelocation);

		
		// getSupportActionBar can return null when the theme has no action bar; the resulting
		// exception only sets AppState.errorFlag and the screen still loads.
		try
		{
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setLogo(R.drawable.ic_launcher);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		}catch(Exception ex){                                    	
			AppState.errorFlag="E";
		}
		
		saveButton = (Button)findViewById(R.id.buttonSave);
		backButton = (Button)findViewById(R.id.buttonBack);
		entryPointSpinner = (Spinner)findViewById(R.id.spinnerEntryPoint);
		locationTextView = (TextView)findViewById(R.id.textView15);
		locationTextView.setText(AppState.deviceLocation);
		// Both controls stay hidden until the list reply shows the device may choose an entry
		// point.
		saveButton.setVisibility(View.GONE);
		entryPointSpinner.setVisibility(View.GONE);
		

		// The dialog is not cancelable and the list task's onPostExecute dismisses it, so it
		// blocks input for the whole request.
		waitDialog = new WaitDialog(ActivityLocation.this);
		waitDialog.setCancelable(false);
		waitDialog.setMessageText("एप्लिकेशन को बंद न करें कृपया प्रतीक्षा करें \n Do not Close the application Please Wait ");
		waitDialog.show();
		
		// The request is asynchronous, so the listeners attached by the next call are in place
		// before any reply arrives.
		callgetentrypointlist();
		InitializeComponents();
	}
	
	
	private void InitializeComponents(){

		backButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// NEW_TASK with CLEAR_TASK discards the current task so the launch screen starts
		    	// as the only activity; the extra text is passed along as given.
		    	Intent mainIntent = new Intent(getApplicationContext(), MainActivityLaunch.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mainIntent.putExtra(android.content.Intent.EXTRA_TEXT,"new");
		    	startActivity(mainIntent);
		    }
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {

		    	// A fresh dialog replaces the field; for a real choice the update task dismisses
		    	// it in onPostExecute.
		    	waitDialog = new WaitDialog(ActivityLocation.this);
				waitDialog.setCancelable(false);
				waitDialog.setMessageText("एप्लिकेशन को बंद न करें कृपया प्रतीक्षा करें \n Do not Close the application Please Wait ");
				waitDialog.show();
				
		    	// String.split drops trailing empty strings, so 'a#b#' yields two elements.
		    	// Example: ids '3#5#' and names 'Gate#Lobby#' give [3,5] and [Gate,Lobby];
		    	// choosing Lobby sets selectedEntry to 1 and selectedEntryId to 5.
		    	String[] entryIdArray = entryIds.split("\\#");
		    	String[] entryNameArray = entryNames.split("\\#");
		    	selectedEntryId="";
		    	int selectedEntry=-1;
		    	// The loop does not stop at the first match, so with duplicate names the last
		    	// one's id wins. The placeholder is not in entryNames, so it leaves selectedEntry
		    	// at -1.
		    	for(int i=0;i<entryNameArray.length;i++){
		    		if(entryNameArray[i].equals(entryPointSpinner.getSelectedItem().toString())){
		    			selectedEntry=i;
		    		}
		    	}
		    	if(selectedEntry>-1){
		    		selectedEntryId = entryIdArray[selectedEntry];
		    	}
		    	selectedEntryName = entryPointSpinner.getSelectedItem().toString();

		    	// The placeholder begins with '--'; any name starting that way returns to the
		    	// launch screen without a server request.
		    	if(entryPointSpinner.getSelectedItem().toString().startsWith("--")){

			    	Intent mainIntent = new Intent(getApplicationContext(), MainActivityLaunch.class);
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					mainIntent.putExtra(android.content.Intent.EXTRA_TEXT,"new");
					startActivity(mainIntent);

		    	}else{
		    		callsaveentrypointlist();
		    	}
		    }
		});
	}
	
	/**
	 * Writes the text to entryPoint.txt in the app's files directory, replacing earlier content
	 * because FileWriter is opened without append. Returns false if opening or writing fails;
	 * closing again in finally does nothing harmful since closing a closed BufferedWriter has no
	 * effect. Callers store 'id$name' here.
	 */
	private boolean SaveEntryPoint(String entry) {
	    boolean flag = true;
	    BufferedWriter buf = null;
	    try {
	        buf = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "entryPoint.txt")));
			
	        buf.write(entry);
	        buf.close();
	    } catch (Exception ex) {
	    	flag = false;
	    } finally {
	        try {
	        	if(buf!=null){
	        		buf.close();
	        	}
	        } catch (Exception ex) {
	        	AppState.errorFlag="E";
	        }
	    }
	    return flag;
	}
	/**
	 * Same overwrite pattern as SaveEntryPoint, for entryPointTime.txt; the caller passes a
	 * 'yyyy-MM-dd HH:mm:ss' timestamp taken when the location changed.
	 */
	private boolean SaveEntryPointTime(String entry) {
		boolean flag = true;
		BufferedWriter buf = null;
		try {
			buf = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "entryPointTime.txt")));

			buf.write(entry);
			buf.close();
		} catch (Exception ex) {
			flag = false;
		} finally {
			try {
				if(buf!=null){
					buf.close();
				}
			} catch (Exception ex) {
				AppState.errorFlag="E";
			}
		}
		return flag;
	}

	/**
	 * Same overwrite pattern, for entryPointlong.txt; Getentrylist calls it repeatedly, so the
	 * file ends holding the last accumulated string.
	 */
	private boolean SaveEntryPointwithlng(String entry) {
	    boolean flag = true;
	    BufferedWriter buf = null;
	    try {
	        buf = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "entryPointlong.txt")));
	        buf.write(entry);
	        buf.close();
	        
	    } catch (Exception ex) {
	    	flag = false;
	    } finally {
	        try {
	        	if(buf!=null){
	        		buf.close();
	        	}
	        } catch (Exception ex) {
	        	AppState.errorFlag="E";
	        }
	    }
	    return flag;
	}
	
	/**
	 * Same overwrite pattern, for registrationInformation.txt, the file
	 * readRegistrationInformation loads; the update methods write re-serialized XML here.
	 */
	private boolean SaveRegistrationInformation(String registrationXmlText) {
	    boolean flag = true;
	    BufferedWriter buf = null;
	    try {
	        buf = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "registrationInformation.txt")));
	        buf.write(registrationXmlText);
	        buf.close();
	    } catch (Exception ex) {
	    	flag = false;
	    } finally {
	    	
	        try {
	        	if(buf!=null){
	        		buf.close();
	        	}
	        } catch (Exception ex) {
	        	AppState.errorFlag="E";
	        }
	    }
	    return flag;
	}


	/**
	 * Pressing OK finishes the activity, so each error shown through this method closes the
	 * screen.
	 */
	private void ShowMessage(String header, String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(msg);
		alert.setTitle(header);
		alert.setIcon(R.drawable.erroricon);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		alert.create().show();
	}
	
	/**
	 * Fetches entry points for the current location. doInBackground runs off the UI thread and
	 * only builds and posts the request; onPostExecute runs on the UI thread and acts on the
	 * reply.
	 */
	private class EntryPointListTask extends AsyncTask<String, Void, String> {       
        @Override
        protected void onPreExecute() {	
        	
        }
        @Override
        protected String doInBackground(String... params) {
   	   		
        	String newXmlString = "";
        	
            // The request identifies the device, employee, organisation and the location currently
            // held in AppState.
            newXmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
            newXmlString+="<xml>";
            newXmlString+="<device_id>"+AppState.deviceId+"</device_id>";
   			newXmlString+="<device_type>"+AppState.deviceType+"</device_type>";
            newXmlString+="<emp_id>"+AppState.attendanceId+"</emp_id>";
            newXmlString+="<org_id>"+AppState.orgId+"</org_id>";
            newXmlString+="<loc_id>"+AppState.locId+"</loc_id>";
            newXmlString+="</xml>";
            
            return CommonMethods.changeentrypoint(newXmlString);
            
        }
        
        @SuppressWarnings("deprecation")
		@Override
        protected void onPostExecute(String result) {
        	// Dismissed before any checks so the dialog also closes on failure replies.
        	waitDialog.dismiss();
        	// A reply equal to 'ERROR' is treated as failure and shows the no-entry-point message.
        	if(!result.equals("ERROR"))
    	    {
        				try {
        	        		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	        		DocumentBuilder db = dbf.newDocumentBuilder();
        	        		InputSource is = new InputSource();
        	        		is.setCharacterStream(new StringReader(result));
        	        		Document doc = db.parse(is);
        	        		
        	        		XPath xPath = XPathFactory.newInstance().newXPath();
        	        		// A missing err_code evaluates to an empty string, which falls through
        	        		// to the final else branch like any code other than N or Z.
        	        		String status = (String) xPath.compile("/xml/err_code").evaluate(doc, XPathConstants.STRING);
        	        		
        	        		xPath = XPathFactory.newInstance().newXPath();
        	        		String statusMessage = (String) xPath.compile("/xml/err_msg").evaluate(doc, XPathConstants.STRING);

        	        		// N keeps both controls hidden and shows nothing more; the user can
        	        		// only go back.
        	        		if(status.equals("N")){
        	        			saveButton.setVisibility(View.GONE);
            	        		entryPointSpinner.setVisibility(View.GONE);
        	        		}
        	        		else if(status.equals("Z")){
        	        			// Z: the dialog shows err_msg in red and asks whether to delete
        	        			// this device location point.
        	        			saveButton.setVisibility(View.GONE);
            	        		entryPointSpinner.setVisibility(View.GONE);
            	        		String msg = "";
            	        		msg += "<h4 font color='#ff0000'><font color='#ff0000' >"+statusMessage+"</font></h4>";
            	        		msg+= "<hr/><h5><p>Are you sure you want to delete this device location point</h5>";
            	        		
            	        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityLocation.this);
                    		     
            	        		// set dialog message
            	        		alertDialogBuilder
            	        			.setMessage(Html.fromHtml(msg))
            	        			.setPositiveButton("yes",new DialogInterface.OnClickListener() {
            	        				public void onClick(DialogInterface dialog,int id) {
            	        					// Deregistration runs asynchronously, and the local
            	        					// registrationHash.txt is deleted at once without
            	        					// waiting for its reply.
            	        					deregisterEntryPoint();
            	        					File file = new File(getApplicationContext().getFilesDir() + File.separator + "registrationHash.txt");
                    	        			
                    	        			// File.delete returns false when the file is absent or
                    	        			// cannot be removed; the dialog then closes and the
                    	        			// activity stays on screen.
                    	        			if(file.delete()){
                    	        				Intent myIntent = new Intent(ActivityLocation.this, MainActivityLaunch.class);
	                    	           			finish();
	                    	           		   	startActivity(myIntent);
                    	        			}
            	        				}
            	        			  })
            	        			.setNegativeButton("No",new DialogInterface.OnClickListener() {
            	        				public void onClick(DialogInterface dialog,int id) {
            	        					
            	        					// Starting from the application context, which is not
            	        					// an Activity, requires FLAG_ACTIVITY_NEW_TASK.
            	        					Intent mainIntent = new Intent(ActivityLocation.this, MainActivityLaunch.class);
	            	           				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	           			    getApplicationContext().startActivity(mainIntent);
            	        				}
            	        			});
            	     
            	        			// create alert dialog
            	        			AlertDialog alertDialog = alertDialogBuilder.create();
            	     
            	        			// show it
            	        			alertDialog.show();
                    		     
        	        		}else{
        	        			// Any other status enables entry-point selection.
        	        			saveButton.setVisibility(View.VISIBLE);
        	        			entryPointSpinner.setVisibility(View.VISIBLE);
        	        			xPath = XPathFactory.newInstance().newXPath();
                	        	
                	        	InputSource inputSource = new InputSource(new StringReader(result));
            		        	
            		        	xPath = XPathFactory.newInstance().newXPath();
            		        	// The relative path is evaluated against the document node, so it
            		        	// finds the same element as /xml/details/loc_id; a missing element
            		        	// gives an empty string.
            		        	locationId = xPath.evaluate("xml/details/loc_id", inputSource);
            		        	
            		        		xPath = XPathFactory.newInstance().newXPath();
            		        		// Evaluating a node-set as a string returns the text of the
            		        		// first matching node, so entryId and entryName describe the
            		        		// first item only.
            		        		String entryId = (String) xPath.compile("/xml/entry_point/item/entry_id").evaluate(doc, XPathConstants.STRING);
            		        		
            		        		xPath = XPathFactory.newInstance().newXPath();
            		        		String entryName = (String) xPath.compile("/xml/entry_point/item/entry_name").evaluate(doc, XPathConstants.STRING);
            		        		
            		        		// The whole reply text is saved to locentrypoint.txt.
            		        		sacecurrententrypoint(result);
            		        		SimpleDateFormat  mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            						String currentDateTimeString = mSDF.format(new Date());           						
            		        		// AppState.locId still holds the previously stored location
            		        		// here; Getentrylist overwrites it below, so this comparison
            		        		// must come first. Example: stored 10 and reply 12 save a new
            		        		// time, store the first item as 'id$name' and rewrite loc_id
            		        		// in the registration XML to 12.
            		        		if(!AppState.locId.equals(locationId)){
            		        			SaveEntryPointTime(currentDateTimeString);
            		        		}
            		        		if(!AppState.locId.equals(locationId)){
            		        			
            		        			
             		        			String entryPointSaveText="";
                						entryPointSaveText=entryId+"$"+entryName;
            		        			SaveEntryPoint(entryPointSaveText);
            		        			// registrationXml must be loaded before updateXMLParameter
            		        			// parses it.
            		        			readRegistrationInformation();
            		        			updateXMLParameter(locationId);
            		        		}
            		        		
            		        	
            		        	// Called for its side effects: AppState location and building
            		        	// name, the registration XML and entryPointlong.txt; the spinner
            		        	// list comes from parseEntryPoints instead.
            		        	Getentrylist(result);
            		        	List<String> entryPoints = new ArrayList<String>();
            		        	// The list starts with the placeholder; parsing also fills
            		        	// entryIds and entryNames, which the save handler relies on.
            		        	entryPoints = parseEntryPoints(result);
            		        	
            		        	ArrayAdapter<String> adapter= new ArrayAdapter<String>(ActivityLocation.this, R.layout.list_item, entryPoints);
            	                adapter.setDropDownViewResource(R.layout.list_item);
            	                entryPointSpinner.setAdapter(adapter);
            	               
        	        		}
        	        		
    	        		} catch (Exception ex) {
    	        			// Any exception while parsing or updating lands here, and OK then
    	        			// closes the activity.
    	        			ShowMessage("Error", "There is no Entry Point available for your location. ");
    	        		}
        	}
        	else{
        		ShowMessage("Error", "There is no Entry Point available for your location. ");
        	}
        }
        
        
        @Override
        protected void onProgressUpdate(Void... values) {          
            
        }  

     }
	/**
	 * Two independent steps: the first stores location and office building name from details into
	 * AppState and the registration XML; the second walks entry_point/item fields. A failure in
	 * the first is ignored and the second still runs.
	 */
	public List<String> Getentrylist(String resultXML){
		try {

			InputSource inputSource = new InputSource(new StringReader(resultXML));
			
			// Each evaluate consumes its InputSource's reader, so a new one is built for the
			// second query.
			AppState.locId = XPathFactory.newInstance().newXPath().evaluate("xml/details/loc_id", inputSource);

			inputSource = new InputSource(new StringReader(resultXML));
			AppState.officeBuildingName = XPathFactory.newInstance().newXPath().evaluate("xml/details/office_build_name", inputSource);
			// Loads registrationXml so updateoffcbuildingname patches the current stored copy.
			readRegistrationInformation();
			updateoffcbuildingname(AppState.officeBuildingName);
		}catch(Exception e){

		}

		List<String> entryPoints = new ArrayList<String>();
		try {

			InputSource inputSource = new InputSource(new StringReader(resultXML));
			XPathFactory.newInstance().newXPath().evaluate("xml/details/loc_id", inputSource);

				// Each feature is set in its own try block so a parser that rejects one still gets
				// the others; a rejection only sets AppState.errorFlag.
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Protection against XXE
				try
				{
					dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				}
				catch (Throwable ex)
				{
					AppState.errorFlag="E";
				}
				try
				{
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (Throwable ex)
				{
					AppState.errorFlag="E";
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource(new StringReader(resultXML)));
  
		        Element root = doc.getDocumentElement();
		        // Expected shape is entry_point > item > fields. Whitespace text nodes also appear
		        // as children and match no field name.
		        NodeList rootNodeList = root.getElementsByTagName("entry_point");
		        // accumulates all entry points, one after another, separated by ","
		        String entrypoint ="";
	              
		        // Example: one item with entry_id 7, entry_name Gate, gps_lat 1.5, gps_long 2.5
		        // builds '7#Gate#1.5#2.5,'; further items are appended after the comma.
		        for(int s=0; s<rootNodeList.getLength(); s++){	
		        	
		        	Node firstNode = rootNodeList.item(s);
		            NodeList firstNodeList = firstNode.getChildNodes();
		            for(int a=0; a<firstNodeList.getLength(); a++){	
		            	Node seconNode = firstNodeList.item(a);
		            	NodeList seconNodeList = seconNode.getChildNodes();
			            for(int b=0; b<seconNodeList.getLength(); b++){	

			            	Node fieldNode = seconNodeList.item(b);
		                   

			            	if(fieldNode.getNodeName().equals("entry_id")){	
		                    	// getLastChild is null for an empty element, and getTextContent
		                    	// then throws; the catch below ends the walk and returns what was
		                    	// collected.
		                    	Node node = fieldNode.getLastChild();
		                    	entrypoint=entrypoint+node.getTextContent()+"#";
		                    }
			            	if(fieldNode.getNodeName().equals("entry_name")){	
		                    	Node node = fieldNode.getLastChild();
		                    	entrypoint=entrypoint+node.getTextContent()+"#";
		                    }
		              
			            	if(fieldNode.getNodeName().equals("gps_lat")){	
			            		Node node = fieldNode.getLastChild();
			            		entrypoint=entrypoint+node.getTextContent()+"#";
			            	}
			            	if(fieldNode.getNodeName().equals("gps_long")){	
			            		Node node = fieldNode.getLastChild();
			            		entrypoint=entrypoint+node.getTextContent()+",";
			            	}
			            	// The running string is added and written after every child node, so
			            	// the list holds growing prefixes and the file ends with the full
			            	// string.
			            	entryPoints.add(entrypoint);
			            	SaveEntryPointwithlng(entrypoint);
		            	}
		        	}
		        }
		    
		        
		      
				} catch (Exception ex) {
		        	AppState.errorFlag="E";
		        }
				return entryPoints;
		
	}
	/**
	 * Returns the placeholder followed by each entry_name in document order, and appends ids and
	 * names to the '#' lists. If parsing fails early, the list holds only the placeholder.
	 */
	public List<String> parseEntryPoints(String result){
		List<String> entryPoints = new ArrayList<String>();
		entryPoints.add("--Select Entry Point--");
		
		try {
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Protection against XXE
			try
			{
				// The parser may reject a setting passed as an attribute with an exception; each
				// is wrapped so a rejection only sets the error flag and later settings still
				// apply.
				dbf.setAttribute("http://xml.org/sax/features/external-general-entities", false);
			}
			catch (Throwable ex)
			{
	        	AppState.errorFlag="E";
			}
			try
			{
				dbf.setAttribute("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Throwable ex)
			{
	        	AppState.errorFlag="E";
			}
			try
			{
				dbf.setAttribute("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Throwable ex)
			{
	        	AppState.errorFlag="E";
			}
			try
			{
				dbf.setAttribute(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			}
			catch (Throwable ex)
			{
	        	AppState.errorFlag="E";
			}
			try
			{
				dbf.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Throwable ex)
			{
	        	AppState.errorFlag="E";
			}
			try
			{
			    dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			}
	        catch (Throwable ex)
	        {
	        	AppState.errorFlag="E";
	        }
	        try
	        {
	            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        }
	        catch (Throwable ex)
	        {
	        	AppState.errorFlag="E";
	        }
			DocumentBuilder db = dbf.newDocumentBuilder();
    		
			Document doc = db.parse(new InputSource(new StringReader(result)));
		  
            Element root = doc.getDocumentElement();
            NodeList rootNodeList = root.getElementsByTagName("entry_point");
            
      
	        for(int s=0; s<rootNodeList.getLength(); s++){	
	        	
	        	Node firstNode = rootNodeList.item(s);
	            NodeList firstNodeList = firstNode.getChildNodes();
	            for(int a=0; a<firstNodeList.getLength(); a++){	
	            	Node seconNode = firstNodeList.item(a);
	            	NodeList seconNodeList = seconNode.getChildNodes();
	            	
		            for(int b=0; b<seconNodeList.getLength(); b++){	

		            	Node fieldNode = seconNodeList.item(b);
	                    // Ids and names are appended independently; an item lacking one of them
	                    // shifts the pairing used by the save handler.
	                    if(fieldNode.getNodeName().equals("entry_id")){	
	                    	Node node = fieldNode.getLastChild();
	                    	entryIds = entryIds+node.getTextContent()+"#";
	                    }
	                    if(fieldNode.getNodeName().equals("entry_name")){	
	                    	Node node = fieldNode.getLastChild();
	 
	                    	entryNames = entryNames+node.getTextContent()+"#";
	                    	// The spinner shows names only; the id is recovered later by position
	                    	// in entryNames.
	                    	entryPoints.add(node.getTextContent());
	                    }
		                    
	            	}
	        	}
	        }
	    } catch (Exception ex) {
	    	AppState.errorFlag="E";
	    }
		return entryPoints;
	}
	

	/**
	 * Starts the list request; the reply is handled in EntryPointListTask.onPostExecute.
	 */
	public void callgetentrypointlist(){
		new EntryPointListTask().execute();
	}
	
	
	/**
	 * Sends the chosen entry id and location to the server; a successful reply carries the entry's
	 * coordinates, which are stored locally before returning to the launch screen.
	 */
	private class EntryPointUpdateTask extends AsyncTask<String, Void, String> {       
        @Override
        protected void onPreExecute() {	
        	
        }
        @Override
        protected String doInBackground(String... params) {
   	   		
        	String newXmlString = "";
        	
            newXmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
            newXmlString+="<xml>";
            newXmlString+="<device_id>"+AppState.deviceId+"</device_id>";
   			newXmlString+="<device_type>"+AppState.deviceType+"</device_type>";
            newXmlString+="<emp_id>"+AppState.attendanceId+"</emp_id>";
            newXmlString+="<org_id>"+AppState.orgId+"</org_id>";
            // selectedEntryId is empty when the chosen name had no matching id.
            newXmlString+="<entry_id>"+selectedEntryId+"</entry_id>";
            newXmlString+="<loc_id>"+locationId+"</loc_id>";
            newXmlString+="</xml>";
            
            return CommonMethods.entrypointUpdateStatus(newXmlString);
            
        }
        
        @SuppressWarnings("deprecation")
		@Override
        protected void onPostExecute(String result) {
        	waitDialog.dismiss();
        	// An 'ERROR' reply or any exception, including a missing or non-numeric gps_lat or
        	// gps_long, shows the failure message, and OK closes the activity.
        	if(!result.equals("ERROR"))
    	    {
        				try {
        	        		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	        		DocumentBuilder db = dbf.newDocumentBuilder();
        	        		InputSource is = new InputSource();
        	        		is.setCharacterStream(new StringReader(result));
        	        		Document doc = db.parse(is);
        	        		
        	        		XPath xPath = XPathFactory.newInstance().newXPath();
        	        		String statusMessage = (String) xPath.compile("/xml/status_msg").evaluate(doc, XPathConstants.STRING);

        	        		
        	        		xPath = XPathFactory.newInstance().newXPath();
        	        		
        	        		xPath = XPathFactory.newInstance().newXPath();
        	        		String latitude = (String) xPath.compile("/xml/gps_lat").evaluate(doc, XPathConstants.STRING);
        	        		double lat = Double.parseDouble(latitude);
        	        		xPath = XPathFactory.newInstance().newXPath();
        	        		String longitude = (String) xPath.compile("/xml/gps_long").evaluate(doc, XPathConstants.STRING);
        	        		double lng = Double.parseDouble(longitude);
        	        		// Coordinates from the reply are stored with geofence settings from
        	        		// AppState; a successful write also brings the toast and navigation.
        	        		saveRegistrationGeotag(lat, lng,AppState.registrationHash,Double.toString(AppState.accuracy),AppState.deviceId, AppState.commandType,AppState.batteryStatus);
        	            	
    	        		} catch (Exception ex) {
    	        			ShowMessage("Error", "Entry point could not be updated. ");
    	        		}
        	}
        	else{
        		ShowMessage("Error", "Entry point could not be updated. ");
        	}
        }
        
        
        @Override
        protected void onProgressUpdate(Void... values) {          
            
        }  

    }
	
	/**
	 * Starts the update request for the current selection.
	 */
	public void callsaveentrypointlist(){
		new EntryPointUpdateTask().execute();		
	}
	
	/**
	 * Replaces the text of the first loc_id element in registrationXml and writes the
	 * re-serialized document back to registrationInformation.txt. Needs registrationXml loaded
	 * first; with no loc_id element the file is rewritten with the same content, and a parse
	 * failure only sets AppState.errorFlag.
	 */
	public void updateXMLParameter(String locationId){
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(registrationXml));
			Document doc = dBuilder.parse(is);
			
			NodeList nodeList = doc.getElementsByTagName("loc_id");
			if(nodeList.getLength()>0){
				Element nameElement = (Element)nodeList.item(0);
				nameElement.setTextContent(locationId);
			}
			
			// A default Transformer copies the DOM to text unchanged, so the rest of the stored
			// XML is kept.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    DOMSource source = new DOMSource(doc);
		    StringWriter stringWriter = new StringWriter();
		    StreamResult result = new StreamResult(stringWriter);
		    transformer.transform(source, result);
		    SaveRegistrationInformation(stringWriter.toString());

			
		}catch (Exception ex){
			AppState.errorFlag="E";
		}
	}
	

	/**
	 * Same steps as updateXMLParameter, for the first office_build_name element.
	 */
	public void updateoffcbuildingname(String officeBuildingName){
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(registrationXml));
			Document doc = dBuilder.parse(is);
			
			NodeList nodeList = doc.getElementsByTagName("office_build_name");
			if(nodeList.getLength()>0){
				Element nameElement = (Element)nodeList.item(0);
				nameElement.setTextContent(officeBuildingName);
			}
			
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    DOMSource source = new DOMSource(doc);
		    StringWriter stringWriter = new StringWriter();
		    StreamResult result = new StreamResult(stringWriter);
		    transformer.transform(source, result);
		    SaveRegistrationInformation(stringWriter.toString());

			
		}catch (Exception ex){
			AppState.errorFlag="E";
		}
	}

	/**
	 * Writes nine '###'-separated fields to registrationgeotag.txt: latitude, longitude, geofence
	 * flag, radius, device id, save time and three permission flags from AppState. After a
	 * successful write it shows the success toast, stores the selection as 'id$name' and opens the
	 * launch screen; if the write fails none of these happen and false is returned.
	 */
	private boolean saveRegistrationGeotag(Double currentLatitude, Double currentLongitude,String hash,String strAccuracy,String deviceId, String cmdType,String batterystatus){
		 boolean flag = true;
		 SimpleDateFormat  regsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 // Kept in the field as well as written to the file.
		 registrationDateTime = regsdf.format(new Date());
		 BufferedWriter buf = null;
		 try {
		        buf = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "registrationgeotag.txt")  ));
		        buf.write(currentLatitude+"###"+currentLongitude+"###"+AppState.geofenceEnforce+"###"+AppState.geoRadius+"###"+deviceId+"###"+registrationDateTime+"###"+AppState.geotagOnlySelfAttendance+"###"+AppState.locationChangePermission+"###"+AppState.roamingAllowed);
		        buf.close();

				waitDialog.dismiss();
	           	Toast.makeText(getApplicationContext(), "Entry point updated successfully", Toast.LENGTH_LONG).show();
	           	String entryPointSaveText="";
				entryPointSaveText=selectedEntryId+"$"+selectedEntryName;
				
			    SaveEntryPoint(entryPointSaveText);

	           	openMainActivity();

		    } catch (Exception ex) {
		    	flag = false;
		    } finally {
		        try {
		        	if(buf!=null){
		        		buf.close();
		        	}
		        } catch (Exception ex) {
		        	AppState.errorFlag="E";
		        }
		    }
		 return flag;
		
	}
	
	
	 /**
	  * Uses the application context, so FLAG_ACTIVITY_NEW_TASK is needed for the start to succeed.
	  */
	 public void openMainActivity(){
		 Intent intent = new Intent(ActivityLocation.this, MainActivityLaunch.class);
		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 getApplicationContext().startActivity(intent);
	 }
	
	 /**
	  * Overwrites locentrypoint.txt with the given text; returns false when the write fails.
	  */
	 private boolean sacecurrententrypoint(String entryPointDetails){
		 boolean flag = true;
		 BufferedWriter buf = null;
		 try {
		        buf = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "locentrypoint.txt")  ));
		        buf.write(entryPointDetails);
		        buf.close();

		    } catch (Exception ex) {
		    	flag = false;
		    } finally {
		        try {
		        	if(buf!=null){
		        		buf.close();
		        	}
		        } catch (Exception ex) {
		        	AppState.errorFlag="E";
		        }
		    }
		    return flag;
	 }

	 
	 /**
	  * Tells the server to deregister this device with status Z. The reply changes nothing on
	  * screen, and parse errors are swallowed.
	  */
	 private class DeregisterEntryPointTask extends AsyncTask<String, Void, String> {       
	        @Override
	        protected void onPreExecute() {	
	        
	        }
	        @Override
	        protected String doInBackground(String... params) {
	   	   		
	        	String newXmlString = "";
	        	
	        	SimpleDateFormat  regsdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	   		 	String registrationDateTime = regsdf.format(new Date());
	            newXmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	            newXmlString+="<xml>";
	            newXmlString+="<device_id>"+AppState.deviceId+"</device_id>";
	   			newXmlString+="<device_type>"+AppState.deviceType+"</device_type>";
	            newXmlString+="<emp_id>"+AppState.attendanceId+"</emp_id>";
	            newXmlString+="<status>"+"Z"+"</status>";
	            newXmlString+="</xml>";
	           
	            return CommonMethods.deregisterentrypoint(newXmlString);

	        }
	        
	        @Override
	        protected void onPostExecute(String result) {
	        	if(!result.equals("ERROR"))
	    	    {
	        				try {
	        	        		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        	        		DocumentBuilder db = dbf.newDocumentBuilder();
	        	        		InputSource is = new InputSource();
	        	        		is.setCharacterStream(new StringReader(result));
	        	        		Document doc = db.parse(is);
	        	        		XPath xPath = XPathFactory.newInstance().newXPath();
	        	        		String statusMessage = (String) xPath.compile("/xml/status_msg").evaluate(doc, XPathConstants.STRING);
	        	        		
	        	        		
        					} catch (Exception ex) {
	    	        	
	    	        		}
	        	}

	        }
	        @Override
	        protected void onProgressUpdate(Void... values) {          
	            
	        }  

	    }

	/**
	 * Callers do not wait for the reply.
	 */
	public void deregisterEntryPoint(){
		new DeregisterEntryPointTask().execute();
	}
	/**
	 * Loads registrationInformation.txt into registrationXml one character at a time. A file
	 * longer than 500000 characters throws, and that or a missing file is ignored, leaving
	 * registrationXml with its previous value, null the first time.
	 */
	public void readRegistrationInformation() {

		BufferedReader inputReader = null;
		try {


			inputReader = new BufferedReader(new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "registrationInformation.txt")));

			StringBuffer inputBuffer = new StringBuffer();
			int charPos;
			while ( (charPos = inputReader.read()) != -1) {
				char charRead = (char) charPos;
				if (inputBuffer.length() < 500000) {
					inputBuffer.append(charRead);
				} else {
					throw new Exception("input too long");
				}
			}

			registrationXml = inputBuffer.toString();

			inputReader.close();
		} catch (Exception ex) {
		} finally {
			try {
				if (inputReader != null) {
					inputReader.close();
				}
			} catch (Exception ex) {
				AppState.errorFlag = "E";
			}
		}
	}
	
	
}
