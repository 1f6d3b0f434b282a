package com.pelvirio.pelvirio_client;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BasActivity extends AppCompatActivity
{
    TimerTask timerTask;
    String versioncheck_dialog="N";
    String uplocorg;

    boolean touched;
    IntentFilter acConnect;
    IntentFilter acDisconnect;
    private PowerManager.WakeLock mWakeLock;


    private LocationManager locationManager;
    private LocationListener locationListener;
    PendingIntent pendingIntentScheduleAlarm;

    String appKey;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setting_menu, menu);

        // Under policy "I" or "N", item 0 (other location) is shown grey. Under "Y" or "N", item 3
        // (NICNET WIFI) is shown grey. These indexes depend on the item order in setting_menu.
        if (AppState.geofencingPolicy.equals("I") || AppState.geofencingPolicy.equals("N")) {
            MenuItem item = menu.getItem(0);
            SpannableString s = new SpannableString("Attendance from other location");
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#bdbdbd")), 0, s.length(), 0);
            item.setTitle(s);
        }
        if (AppState.geofencingPolicy.equals("Y") || AppState.geofencingPolicy.equals("N")) {
            MenuItem item = menu.getItem(3);
            SpannableString s = new SpannableString("NICNET WIFI");
            s.setSpan(new ForegroundColorSpan(Color.parseColor("#bdbdbd")), 0, s.length(), 0);
            item.setTitle(s);
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onDestroy() {

        super.onDestroy();


        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        // These receivers may already have been unregistered in onPause, and unregistering twice
        // throws, so the exception is ignored.
        try{unregisterReceiver(acConnectReceiver);
            unregisterReceiver(acDisconnectReceiver);}catch (Exception ex){}

        try{unregisterReceiver( broadcastReceiverSleep);
            unregisterReceiver( broadcastReceiverScheduleAlarm);}catch (Exception ex){}

                timerTask.cancel();

    }
    private final BroadcastReceiver acConnectReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action=intent.getAction();
            if(action.equalsIgnoreCase("android.intent.action.ACTION_POWER_CONNECTED"))
            {
            }
        }
    };

    private final BroadcastReceiver acDisconnectReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if(action.equalsIgnoreCase("android.intent.action.ACTION_POWER_DISCONNECTED"))
            {
            }
        }
    };
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // cred() runs before every menu action, whichever item was chosen.
        cred();
        switch (item.getItemId()) {

            case R.id.updater:
                // The flag is set before the check starts so that the version check knows the user
                // asked for it from the menu.
                versioncheck_dialog="Y";
                callAsynchronousVersionCheck();
                return true;
            case R.id.reregister:
                    callreregister();
                return true;

            case R.id.changelocation:
                if(AppState.changeLocationAllowed.equals("N"))
                {
                    showMessageDialogue("Error", "You don't have permission to change location of this device ");
                }
                else {

                    changedevicelocation();
                }

                return true;

            case R.id.roaming:

                    // Roaming is allowed only under policy "Y" or "B". IP fencing below is allowed
                    // only under "I" or "B", so "B" permits both modes and "N" permits neither.
                    if (AppState.geofencingPolicy.equals("Y") || AppState.geofencingPolicy.equals("B"))
                    {
                        AppState.attendanceMode = "Y";
                        Toast.makeText(getApplicationContext(), "You have selected Roaming", Toast.LENGTH_LONG).show();
                    }
                    else
                        showMessageDialogue("Error","Your Organization has not allowed attendance mark from other location .Please update Geofencing policy");
                return true;


            case R.id.ipfencing:
                    if(AppState.geofencingPolicy.equals("I") || AppState.geofencingPolicy.equals("B"))
                    {

                            AppState.attendanceMode="IP";
                        Toast.makeText(getApplicationContext(), "You have selected IP fencing", Toast.LENGTH_LONG).show();

                    } else {

                        showMessageDialogue("Error","Your Organization has not allowed attendance mark from nicnet wifi .Please update Geofencing policy");
                }

                return true;
            case R.id.action_attendance_count:
                AttendanceCountDialog attendanceCountDialog=new AttendanceCountDialog(this);
                attendanceCountDialog.show();

                return true;
            case R.id.geofancing:


                callAsynchronousGeofancing();

                return true;

            case R.id.notification:

                changenotification();

                return true;

        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Undoes what onResume registered. The reboot receiver is unregistered only when
     * rebootAlarmsEnabled is set, matching the condition used to register it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver(acConnectReceiver);
        unregisterReceiver(acDisconnectReceiver);


        unregisterReceiver( broadcastReceiverSleep);
        unregisterReceiver( broadcastReceiverScheduleAlarm);
        if(AppState.rebootAlarmsEnabled)
        {
            unregisterReceiver( broadcastReceiverScheduleAlarmForReboot);
        }
        // An intent with the same target class and request code 0 matches the one used to schedule
        // the alarm, which lets cancel remove it.
        Intent in = new Intent(getApplicationContext(), ScheduleAlarmReceiver.class);
        pendingIntentScheduleAlarm = PendingIntent.getBroadcast(getApplicationContext(), 0, in, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManagerScheduleAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManagerScheduleAlarm.cancel(pendingIntentScheduleAlarm);
        // The wake lock is taken in onResume; the release is wrapped in a try because it may
        // already be released or may never have been acquired.
        try{mWakeLock.release();}catch(Exception ex){}

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is for location permission. A denial shows the messages below and then
        // closes the activity.
        if (requestCode==1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {

                Toast.makeText(this, "Location permission is required to add geofences", Toast.LENGTH_SHORT).show();
            }
        }
        String version = Build.VERSION.RELEASE;
        Integer.parseInt(version);
            if (requestCode == 1) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, start location updates
                    requestLocationUpdates();
                } else {
                    // Permission denied, handle accordingly

                    Toast.makeText(this, "Location permission denied", Toast.LENGTH_SHORT).show();
                }
            }
            // Request code 100 starts location updates only when permission is granted and does
            // nothing when it is denied.
            if (requestCode == 100)
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startLocationUpdates();
                }
            }

        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();
                }
            }
            else{
                finish();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerReceiver(acConnectReceiver,acConnect);
        registerReceiver(acDisconnectReceiver,acDisconnect);
        try{
            registerReceiver(broadcastReceiverSleep,new IntentFilter("SleepCalled"));
        }catch (Exception ex)
        {

        }
        try{
            registerReceiver(broadcastReceiverScheduleAlarm,new IntentFilter("ScheduleAlarm"));
        }catch (Exception ex)
        {

        }
        // The reboot receiver and its alarms are set up only when reboot alarms are enabled;
        // onPause uses the same condition for teardown.
        if(AppState.rebootAlarmsEnabled)
        {
            try{
                registerReceiver(broadcastReceiverScheduleAlarmForReboot,new IntentFilter("ScheduleAlarmReboot"));
                SetAlarmsForReboot();
            }catch (Exception ex)
            {

            }
        }
        // The running timer task is cancelled before callAsynchronousTimer starts a new one, so
        // that only one timer is active.
        timerTask.cancel();

        callAsynchronousTimer();

        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the activity is in the foreground, and
        // onPause releases it.
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();

    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Records that the user has touched the screen. Setting the window attributes back to
        // themselves has no visible change of its own.
        touched = true;
        WindowManager.LayoutParams params = null;
        params = getWindow().getAttributes();
        getWindow().setAttributes(params);
        return super.onTouchEvent(event);
    }

    public void readparentdomain() {
        try {
            String fileName = "clientname.txt";

            StringBuffer fileContent = new StringBuffer();

            FileReader fileReader = null;
            fileReader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + fileName));
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            int ch;
            while ((ch = bufferedReader.read()) != -1) {
                // Reading stops with an exception once 500000 characters have been buffered, so an
                // oversized file is treated like an unreadable one and no field is updated.
                if (fileContent.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContent.append((char) ch);
            }
            String seperator = "###";
            // The file is expected to hold three names joined by "###". With fewer than three
            // parts, the index access throws and the catch below leaves the earlier client names
            // unchanged.
            String[] parts = fileContent.toString().split(seperator);
            String part1 = parts[0];
            String part2 = parts[1];
            String part3 = parts[2];
            AppState.clientNameFirst = part1;
            AppState.clientNameSecond = part2;
            AppState.clientNameThird = part3;



            bufferedReader.close();
        } catch (Exception e) {


        }

    }
    public void readentrypointglobalentrypoint() {
        try {
            String fileName = "entryPoint.txt";

            StringBuffer fileContent = new StringBuffer();

            FileReader fileReader = null;
            fileReader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + fileName));
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            int ch;
            while ((ch = bufferedReader.read()) != -1) {
                if (fileContent.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContent.append((char) ch);
            }
            String entryPoint=fileContent.toString();


            // The "$" is escaped because split takes a regular expression in which a bare "$"
            // means end of input; "a$b" splits into "a" for the entry point and "b" for the global
            // entry point.
            String seperator = "\\$";
            String[] parts = fileContent.toString().split(seperator);
            String part1 = parts[0];
            String part2 = parts[1];
            AppState.entryPoint = part1;
            AppState.globalEntryPoint = part2;
            bufferedReader.close();
        } catch (Exception e) {

            // Any failure here, whether the file is missing, holds no "$" or is over the length
            // limit, marks the entry point status as "NOTHING" so callers can tell that no entry
            // point was loaded.
            AppState.entryPointStatus ="NOTHING";
        }

    }
    public void readentrypointwithlng() {
        try {
            String fileName = "entryPointlong.txt";

            StringBuffer fileContent = new StringBuffer();

            FileReader fileReader = null;
            fileReader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + fileName));
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            int ch;
            while ((ch = bufferedReader.read()) != -1) {
                if (fileContent.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContent.append((char) ch);
            }
            AppState.entryPointLong = fileContent.toString();

        } catch (Exception e) {

        }

    }
    public void readopenclosetime() {

        // The menu is rebuilt so that its items reflect the state read from the files.
        invalidateOptionsMenu();
        try {
            String fileName = "openclosetime.txt";

            StringBuffer fileContent = new StringBuffer();

            FileReader fileReader = null;
            fileReader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + fileName));
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            int ch;
            while ((ch = bufferedReader.read()) != -1) {
                if (fileContent.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContent.append((char) ch);
            }
            // The pattern "\\###" is a regular expression in which the escaped "#" matches a
            // literal "#", so this splits on "###" just as readparentdomain does; an input of
            // "09:00###18:00" gives an open time of "09:00" and a close time of "18:00".
            String seperator = "\\###";
            String[] parts = fileContent.toString().split(seperator);
             String part1 = parts[0];
            String part2 = parts[1];
            AppState.openTime = part1;
            AppState.closeTime = part2;

        } catch (Exception e) {

        }

    }
    public void readsessiondata() {

        FileReader fileReader = null;
        try {

            String fileName = "sessiondatafinal.txt";
            fileReader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + fileName));
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            // Lines are read and discarded
            String line;
            // Each line is read and discarded, so the only effect of this method is setting
            // errorFlag to "E" when an IO error occurs.
            while ((line = bufferedReader.readLine()) != null)
            {
            }
            bufferedReader.close();
        } catch (IOException e){AppState.errorFlag="E"; }
        finally{
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    AppState.errorFlag="E";
                }
            }
        }

    }

    public void sessiondata(String d , String p ,String l, String permit)
    {

        String ekdin;
        String beforesplit;
        // An empty p means no time was supplied, so the current local time is used. In either
        // branch, ekdin is the text before the first "-" in permit; for "2024-01-05" that is
        // "2024".
        if(p.equals("")) {
            p = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            beforesplit=permit;
             ekdin = beforesplit.split("-")[0];
        }
        else {
            ekdin=    permit.split("-")[0];
        }
        // Data to write to the file

        String tempde = p+"##"+d+"##"+p+"##"+l+"##" + ekdin;

        File file = new File(getApplicationContext().getFilesDir() + File.separator + "sessiondatafinal.txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }

        try {
            // Opening the writer with true appends to the file instead of replacing earlier
            // sessions.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            String data = tempde+",";
            writer.append(data);
            writer.newLine();

            // Close the file
            writer.close();

        } catch (IOException e) {
        }

        // The file is capped at 20 lines by dropping the first line once it grows past that.
        // Because each call appends one line, the newest 20 sessions are the ones kept.
        if(countLinesInFile("sessiondatafinal.txt")>20)
        {deleteLineFromFile("sessiondatafinal.txt",0);}

    }
    public void saveflagregister()
    {

        AppState.registerFlag ="F";
        String fileName = "saveregflag.txt";

        try{
            // The stored flag is "false" only when registerFlagValue yields an empty string and
            // "true" otherwise; the file is overwritten on every call.
            BufferedWriter bufferedWriter = new BufferedWriter( new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + fileName)));            String updatedContent = AppState.registerFlagValue.toString() == "" ? "false" : "true";

            bufferedWriter.write("" + updatedContent);

            bufferedWriter.close();



        } catch (IOException e) {AppState.errorFlag="E"; }

    }
    public void saveflagregisterT()
    {

        String fileName = "saveregflag.txt";

        try{
            BufferedWriter bufferedWriter = new BufferedWriter( new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + fileName)));
            // Overwrites the same flag file with "old", replacing whatever saveflagregister wrote.
            String updatedContent="old";

            bufferedWriter.write("" + updatedContent);

            bufferedWriter.close();



        } catch (IOException e) {AppState.errorFlag="E"; }

    }
    public void setdevicestatus(String sttausdd)
    {
        String filename;
        // An empty status leaves the file and deviceStatusState untouched, so the last saved
        // status is kept.
        if(!sttausdd.equals("")) {
            filename = "devicestatus.txt";

            try {
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + filename)));
                String updatedContent = sttausdd;

                bufferedWriter.write("" + updatedContent);

                bufferedWriter.close();
                AppState.deviceStatusState="new";
            } catch (IOException e) {
                AppState.errorFlag="E";
            }
        }

    }

    public void showMessageDialogue(String title, String message) {
        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(Html.fromHtml("<font color='#ff0000' size='15sp'>" + title + "</font>"))
                .setIcon(R.drawable.erroricon).setTitle("Message").setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();


                    }
                }).show();

    }
    public void showMessageDialogueCaptureGps(String title, String message) {
        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(Html.fromHtml("<font color='#ff0000' size='15sp'>" + title + "</font>"))
                .setIcon(R.drawable.erroricon).setTitle(title).setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                    }
                }).show();

    }
    /**
     * Rewrites only the first loc_id element of the registration XML that uplocidoffcbuilname
     * loaded into uplocorg, so that method must run first. If no such element exists, the document
     * is saved back unchanged.
     */
    public void updateXMLParameter(String newLocID) {
        try {
            // Parse the input string into a Document object
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(uplocorg)));

            // Find the loc_id element and update its value
            NodeList locIdList = doc.getElementsByTagName("loc_id");
            if (locIdList.getLength() > 0) {
                Element locIdElement = (Element) locIdList.item(0);
                locIdElement.setTextContent(newLocID);
            }

            // Use Transformer to write the modified Document back out as a string
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);
            String updatedXml = writer.toString();
           SaveRegistrationInformation(updatedXml);
        } catch (Exception e) {

            AppState.errorFlag="E";
        }
    }
    /**
     * Works the same way as updateXMLParameter but targets the first office_build_name element; it
     * also needs uplocorg to be loaded beforehand.
     */
    public void updateoffcbuildingname(String newofcbuildname)
    {
        try {
            // Parse the input string into a Document object
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(uplocorg)));

            // Find the office_build_name element and update its value
            NodeList locIdList = doc.getElementsByTagName("office_build_name");
            if (locIdList.getLength() > 0) {
                Element locIdElement = (Element) locIdList.item(0);
                locIdElement.setTextContent(newofcbuildname);
            }

            // Use Transformer to write the modified Document back out as a string
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);
            String updatedXml = writer.toString();
            SaveRegistrationInformation(updatedXml);
        } catch (Exception e) {

            AppState.errorFlag="E";
        }
    }
    /**
     * Loads the registration XML into uplocorg for the two update methods above. If reading fails,
     * uplocorg keeps its previous value.
     */
    public void uplocidoffcbuilname() {
        FileReader fileReader = null;
        try {
            String fileName = "registrationInformation.txt";
            fileReader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + fileName));
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuffer fileContent = new StringBuffer();
            int ch;
            while ((ch = bufferedReader.read()) != -1) {
                if (fileContent.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContent.append((char) ch);
            }
            uplocorg = fileContent.toString();
            bufferedReader.close();
        } catch (Exception e) {

        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception e) {
                    AppState.errorFlag="E";
                }
            }
        }
    }
    public void roamingread() {

        // The menu is rebuilt because onCreateOptionsMenu greys out items according to
        // geofencingPolicy, which this method may change.
        invalidateOptionsMenu();
        try {
            String fileName = "roamingallowed.txt";

            StringBuffer fileContent = new StringBuffer();

            FileReader fileReader = null;
            fileReader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + fileName));
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            int ch;
            while ((ch = bufferedReader.read()) != -1) {
                if (fileContent.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContent.append((char) ch);
            }
            // The whole file content becomes the geofencing policy. The menu and option handlers
            // compare it exactly with "Y", "I", "B" and "N", so stray whitespace would match none
            // of them.
            AppState.geofencingPolicy = fileContent.toString();

        } catch (Exception e) {

        }

    }
}
