package com.pelvirio.pelvirio_client;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import javax.xml.xpath.XPathFactory;
import org.xml.sax.InputSource;

public class BasActivity extends AppCompatActivity
{	
	
	private TextView tvssid;
	String userID;
	TextView aid;
	CheckBox agree;
	String authRequestXml ;
	ScrollTextView headerText;
	boolean touched;
	boolean attendanceMarkingInProcess;
	WaitDialog dialogwaitforauth;
	boolean logging;
	String attResult;
	FingerScanDialog dialogscanfinger; //declaring fingerscandialog  
	
	Location location;
	PendingIntent pendingIntentScheduleAlarm; //pending intent for notification and reboot feature
	PendingIntent pendingIntentScheduleAlarmForReboot;
	private GeofencingClient geofencingClient;	

//saveDomainDetails
	
	private boolean SaveDomainDetails(String data) {
		BufferedWriter writer = null;
		boolean saved;
		try {

			writer = new BufferedWriter(new FileWriter(new File(getApplicationContext()
					.getFilesDir()
					+ File.separator
					+ "notificationtime.txt")));
			// The field order is the layout read back from this file. Adding or moving a field
			// shifts every later index.
			writer.write(AppState.domainDetail1+"###"+AppState.domainDetail2+"###"+AppState.domainDetail3+"###"+AppState.domainDetail4+"###"+AppState.domainDetail5+"###"+AppState.domainDetail6+"###"+
					AppState.domainDetail7+"###"+AppState.domainDetail8+"###"+AppState.domainDetail9+"###"+AppState.domainDetail10+"###"+AppState.domainDetail11+"###"+AppState.domainDetail12+"###"+
					AppState.domainDetail13+"###"+AppState.domainDetail14+"###"+
					data+"###"+
					AppState.domainDetail16);
			
			// Closing here makes the write count only if the flush succeeds. The close in finally
			// then acts on a closed stream, which BufferedWriter treats as a no-op.
			writer.close();
			saved = true;
		} catch (Exception e) {

			saved = false;
		} finally {

			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ex1) {
					// A failed close only sets the flag. The method still returns the saved value
					// from the try block.
					AppState.errorFlag="E";
				}
			}
		}		
		
		closingtyperead();
		return saved;
	}
	

/**
 * Overwrites entryPoint.txt with data, then reloads the global entry point. The reload runs even
 * when saving failed.
 */
private boolean SaveEntryPoint(String data) {
		
		
		BufferedWriter writer = null;
		boolean saved;
		try {
			
			writer = new BufferedWriter(new FileWriter(new File(getApplicationContext()
					.getFilesDir()
					+ File.separator
					+ "entryPoint.txt")));
			writer.write(data);
			writer.close();
			saved = true;
		} catch (Exception e) {
			saved = false;
		} finally {			
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ex1) {
					AppState.errorFlag="E";
				}
			}
		}
		
		readentrypointglobalentrypoint(); //read entry point
		return saved;
	}
	
	
	
	/* Save the entry point time */
private boolean SaveEntryPointTime(String data) {
	
	
	BufferedWriter writer = null;
	boolean saved;
	try {
		
		writer = new BufferedWriter(new FileWriter(new File(getApplicationContext()
				.getFilesDir()
				+ File.separator
				+ "entryPointTime.txt")));
		writer.write(data);
		writer.close();
		saved = true;
	} catch (Exception e) {
		saved = false;
	} finally {			
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception ex) {
				AppState.errorFlag="E";
			}
		}
	}	
	return saved;
}


	/**
	 * Overwrites entryPointlong.txt, then calls readentrypointwithlng() whatever the outcome.
	 */
	private boolean SaveEntryPointwithlng(String data) {
		
		
		BufferedWriter writer = null;
		boolean saved;
		try {
			
			writer = new BufferedWriter(new FileWriter(new File(getApplicationContext()
					.getFilesDir()
					+ File.separator
					+ "entryPointlong.txt")));
			writer.write(data);
			writer.close();
			saved = true;
		} catch (Exception e) {
			saved = false;
		} finally {			
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ex) {
					AppState.errorFlag="E";
				}
			}
		}
		
		readentrypointwithlng();   //read entry point with lng
		return saved;
	}
/**
 * After writing registrationInformation.txt, uplocidoffcbuilname() runs unconditionally.
 */
private boolean SaveRegistrationInformation(String data) {
		
		
		BufferedWriter writer = null;
		boolean saved;
		try {
			
			writer = new BufferedWriter(new FileWriter(new File(getApplicationContext()
					.getFilesDir()
					+ File.separator
					+ "registrationInformation.txt")));
			writer.write(data);
			writer.close();
			saved = true;
		} catch (Exception e) {
			saved = false;
		} finally {			
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ex) {
					AppState.errorFlag="E";
				}
			}
		}
		
		uplocidoffcbuilname();
		return saved;
		
	}

/**
 * Overwrites locchangepermission.txt, then re-reads the permission. The read happens even if the
 * write failed.
 */
private boolean Savelocchangepermission(String data) {
	
	
	BufferedWriter writer = null;
	boolean saved;
	try {
		
		writer = new BufferedWriter(new FileWriter(new File(getApplicationContext()
				.getFilesDir()
				+ File.separator
				+ "locchangepermission.txt")));
		writer.write(data);
		writer.close();
		saved = true;
	} catch (Exception e) {
		saved = false;
	} finally {			
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception ex) {
				AppState.errorFlag="E";
			}
		}
	}
	Readlocationchangepermission(); //read location change permission
	return saved;
	
}

/**
 * The in-memory client names are set before the file write, so they change even when saving fails
 * and the method returns false.
 */
private boolean Saveclientname(String data1, String data2, String data3) {
	AppState.clientNameFirst=data1;
	AppState.clientNameSecond=data2;
	AppState.clientNameThird=data3;
	
	BufferedWriter writer = null;
	boolean saved;
	try {
		
		writer = new BufferedWriter(new FileWriter(new File(getApplicationContext()
				.getFilesDir()
				+ File.separator
				+ "clientname.txt")));
		// Stored as first###second###third, for example "A###B###C".
		writer.write(data1+"###"+data2+"###"+data3);
		writer.close();
		saved = true;
	} catch (Exception e) {
		saved = false;
	} finally {			
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception ex) {
				AppState.errorFlag="E";
			}
		}
	}
	
	readparentdomain(); //read parent domain
	return saved;
	
}

/**
 * An empty value is replaced by AppState.defaultRoamingAllowed before saving. A null value throws
 * here before any file is touched.
 */
private boolean Saveroaminallowed(String data) {
	
	if(data.equals("")){
		
		data=AppState.defaultRoamingAllowed;
	
	}
	
	BufferedWriter writer = null;
	boolean saved;
	try {
		
		writer = new BufferedWriter(new FileWriter(new File(getApplicationContext()
				.getFilesDir()
				+ File.separator
				+ "roamingallowed.txt")));
		writer.write(data);
		writer.close();
		saved = true;
	} catch (Exception e) {
		saved = false;
	} finally {			
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception ex) {
				AppState.errorFlag="E";
			}
		}
	}
	
	roamingread(); //Read roaming allowed
	return saved;
	
	}

/**
 * Stores the two times as "<opening>$opening###<closing>$closing", for example
 * "09:00$opening###18:00$closing".
 */
private boolean Saveopeningclosing(String data) {
	String temp="";
	String closing = "";
	
	 
	// Each XPath evaluation needs its own InputSource because the StringReader is consumed by the
	// first parse.
	InputSource source1 = new InputSource(new StringReader(data)); 
	 String opening = "";
	try{
	 // A missing element evaluates to an empty string, giving "$opening". A parse failure leaves
	 // opening as "" with no suffix.
	 opening = XPathFactory.newInstance().newXPath().evaluate("xml/Opening_Time", source1);  //xml tag
		 opening=opening+"$opening"; //xml tag
	 
	}catch(Exception e){}  
		
	try{
	 
	  
		 InputSource source2 = new InputSource(new StringReader(data)); 
		closing = XPathFactory.newInstance().newXPath().evaluate("xml/Closing_Time", source2);  //xml tag
		closing=closing+"$closing"; //xml tag
	  
	}catch(Exception e){}
	
	 temp=opening+"###"+closing; //delimiter
	 
	
	 boolean saved = false;

		try {

			// The writer is closed only on success. An exception before close leaves the file
			// handle to the garbage collector, and saved stays false.
			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(getApplicationContext()
					.getFilesDir()
					+ File.separator
					+ "openclosetime.txt")));
			writer.write(temp);
			
			writer.close();
			
			saved = true;

		} catch (Exception e) {
		}
	
	readopenclosetime();  //open closetime reading
	return saved;
	
}

/* Schedule the alarm broadcast and keep the screen on */
private void SetAlarms(){

	CommonMethods.SetApplicationContext(this.getApplicationContext());
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	Intent intentScheduleAlarm = new Intent(this,ScheduleAlarmReceiver.class);
	// This shares request code 0 with the reboot alarm but targets a different receiver, so the
	// two PendingIntents stay distinct.
	pendingIntentScheduleAlarm = PendingIntent.getBroadcast(this, 0, intentScheduleAlarm, PendingIntent.FLAG_IMMUTABLE);
	AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntentScheduleAlarm);
}


/* Set a repeating alarm every 35 seconds for the reboot receiver */
private void SetAlarmsForReboot(){

	Intent intentScheduleAlarm = new Intent(this,RebootAlarmReceiver.class);
	pendingIntentScheduleAlarmForReboot = PendingIntent.getBroadcast(this, 0, intentScheduleAlarm, PendingIntent.FLAG_IMMUTABLE);
	AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	// The system may batch inexact repeating alarms, so 35 seconds is not a guaranteed interval.
	alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 35000, pendingIntentScheduleAlarmForReboot);

}

/* Display Error message in a dialog and hides after 30 seconds(for generic errors)*/
private void ShowMessage(String errorTitle, String errorMessage){

	AlertDialog.Builder builder1 = new AlertDialog.Builder(this); //Shows the alert dialog
	builder1.setMessage(errorMessage);
	builder1.setTitle(errorTitle);
	builder1.setIcon(R.drawable.erroricon);
	builder1.setPositiveButton("OK",new OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {

		}
	});
	builder1.setCancelable(false);
	final AlertDialog alert = builder1.create();
	
	alert.show();
	// Each dialog gets its own Timer. Cancelling it after the dismiss ends the timer thread.
	final Timer timer = new Timer();
	timer.schedule(new TimerTask() {
		public void run() {
			alert.dismiss();

			timer.cancel();
		}
	}, 30000);

	agree.setChecked(false); //resets the checkbox
	
}

/**
 * Both OK and the 60000 ms timeout finish the activity, so this dialog always ends the screen.
 */
private void ShowMessageAnnounccement(String errorTitle, String errorMessage){

	AlertDialog.Builder builder1 = new AlertDialog.Builder(this); //Shows the alert dialog
	builder1.setMessage(errorMessage);
	builder1.setTitle(errorTitle);
	builder1.setPositiveButton("OK",new OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			finish(); //sets the activity to finish
		}
	});
	builder1.setCancelable(false);
	final AlertDialog alert = builder1.create();
	alert.show();
	final Timer timer = new Timer();
	timer.schedule(new TimerTask() {
		public void run() {
			alert.dismiss();
			finish(); //sets the activity to finish
			timer.cancel();
		}
	}, 60000);
	
}

/* Show dialog for GPS Spoofing */
private void ShowMessageSpoofing(){

	AlertDialog.Builder builder1 = new AlertDialog.Builder(this); //Shows the alert dialog
	builder1.setTitle("Error");
	builder1.setMessage("You are spoofing the GPS location. So you cannot mark Attendance.Please disable the Developer options");
	builder1.setIcon(R.drawable.erroricon);

	builder1.setPositiveButton("OK", new OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			finish();
		}
	});

	builder1.setCancelable(false);
	final AlertDialog alert = builder1.create();

	alert.show();
	final Timer timer = new Timer();
	timer.schedule(new TimerTask() {
		public void run() {
			alert.dismiss();
			finish();
			timer.cancel();
		}
	}, 7000);
}

/* Display Error message in a dialog and hides after 10 seconds(for generic errors) */
private void ShowMessagetry(String errorTitle, String errorMessage){

	AlertDialog.Builder builder1 = new AlertDialog.Builder(this); //Shows the alert dialog
	builder1.setMessage(errorMessage);
	builder1.setTitle(errorTitle);

	builder1.setIcon(R.drawable.erroricon);

	builder1.setCancelable(false);
	final AlertDialog alert = builder1.create();
	alert.show();
	final Timer timer = new Timer();
	timer.schedule(new TimerTask() {
		public void run() {
			alert.dismiss();

			timer.cancel();
		}
	}, 10000);
}

/* Prompt that restarts the app from the launch screen on OK */

private void ShowPrompt(String alertTitle, String alertMessage){

	AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	builder1.setMessage(alertMessage);

	builder1.setTitle(alertTitle);

	builder1.setIcon(R.drawable.erroricon);

	builder1.setPositiveButton("OK", new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent appLauncher = new Intent(getApplicationContext(), 
					MainActivityLaunch.class); 
			appLauncher.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			appLauncher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			appLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// CLEAR_TASK only takes effect together with NEW_TASK. The combination drops every
			// activity in the current task.
			appLauncher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(appLauncher);

			finish();
		}
	});
	builder1.setNegativeButton("CANCEL", new OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {

		}
	});
	builder1.setCancelable(false);
	AlertDialog alert = builder1.create();
	alert.show();

}
/* Shows the version check dialog and hides it after 5 seconds */

private void ShowPromptversioncheck(){

	AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	builder1.setMessage("message");
	builder1.setTitle("title");
	builder1.setIcon(R.drawable.erroricon);
		
	builder1.setCancelable(false);
	AlertDialog alert = builder1.create();
	alert.show();
	final Timer timer = new Timer();
	timer.schedule(new TimerTask() {
		public void run() {
			alert.dismiss();

			timer.cancel();
		}
	}, 5000);

}

/* Starting the attendance marking process*/
private void StartAttendanceMarkingProcess() {

	try {
		dialogscanfinger.dismiss();
	} catch (Exception e) { 
	}

	try {
		CommonMethods.SetApplicationContext(getApplicationContext());
		CommonMethods.checkAvailableConnection();	
		if (AppState.connectionType.equals("W"))
			tvssid.setText("WiFi-"+CommonMethods.getCurrentSsid(getApplicationContext()));
		else if (AppState.connectionType.equals("M"))
			tvssid.setText("Mobile");
		else
			tvssid.setText("Connection:None");

		// The logging flag blocks a second request while one is in flight. It is raised on the
		// worker thread and cleared on the UI thread.
		if (!logging)
		{
			try {
				dialogwaitforauth.show();
			} catch (Exception e) {
				
			}
			
			Thread postThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Raises the priority of the network thread above the default.
					android.os.Process.setThreadPriority(-3);
					try {
						logging = true ;
						try {
							CommonMethods.checkAvailableConnection();	
						} catch (Exception e) {

							AppState.errorFlag="E";
						}
						try {
							// If the post throws, attResult keeps its previous value and touched
							// is not set, but the result is still displayed below.
							attResult = CommonMethods.HttpPostMethod(AppState.authUrl,AppState.authRequestOption,authRequestXml); 
							
							touched = true ;
						} catch (Exception e) {

							AppState.errorFlag="E";
						}		
					} catch (Exception e) {	
						AppState.errorFlag="E";
						return;
					} 
					try {
						// Views and dialogs may only be touched on the UI thread, so the result
						// handling is posted back there.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {								
								userID = aid.getEditableText().toString();
								logging=false;
								DisplayResult(attResult) ;
								getLastLocation();
							}
						});
					} catch (Exception e) {}
				}
			});
			postThread.start();
		}



	} catch (Exception ex) {
		// On a setup failure, the marking state and header scroll are restored before the error is
		// shown.
		dialogwaitforauth.dismiss();
		attendanceMarkingInProcess = false;
		headerText.resumeScroll();
		ShowMessage("Error", "Error!!"+ex.toString());
	}

}
/**
 * Dismissing after the activity is finishing or destroyed can fail because the window is gone, so
 * those cases are skipped.
 */
private void dismissDialogSafely(AlertDialog dialog) {
	 if (dialog != null && dialog.isShowing() && !isFinishing() && !isDestroyed()) {
	        try {
	            dialog.dismiss();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

}

private void addGeofences(final List<Geofence> geofenceList) {
	  GeofencingRequest geofencingRequest = createGeofencingRequest(geofenceList);
	    // On Android 12 and later a mutability flag is mandatory. The geofencing service must fill
	    // in the intent, so it has to be mutable.
	    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
	    Intent intent = new Intent(BasActivity.this, GeofenceBroadcastReceiver.class);
	    final PendingIntent geofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, flags);

	    // Adding geofences without fine location permission raises a SecurityException, so the
	    // method returns early with a notice instead.
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	        Toast.makeText(this, "Location permission is required to add geofences", Toast.LENGTH_SHORT).show();
	        return;
	    }

	    // The result arrives asynchronously. Only the listeners report success or failure.
	    Task<Void> geofencErompleted = geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent);
	    geofencErompleted.addOnSuccessListener(new OnSuccessListener<Void>() {
		    @Override
		    public void onSuccess(Void result) {
		        Toast.makeText(BasActivity.this, "Geofences added", Toast.LENGTH_SHORT).show();
		    }
		});

		geofencErompleted.addOnFailureListener(new OnFailureListener() {
		    @Override
		    public void onFailure(Exception e) {
		        Toast.makeText(BasActivity.this, "Failed to add geofences: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		    }
		});
		

	}
}
