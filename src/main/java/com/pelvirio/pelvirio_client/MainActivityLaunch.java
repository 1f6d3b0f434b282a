/*
 * Start-up activity that gathers device, location and credential data into the static AppState
 * fields, then decides which screen comes next. onCreate runs in a fixed order: credentials,
 * network check, open and close times, location, GPS prompt, MAC address, root check and biometric
 * device check. It treats the device as registered only if registrationHash.txt can be read. An
 * unregistered device goes to ActivityAuthorization. A registered device with a ready biometric
 * device first loads many setting files from the app's files directory into AppState, writing
 * defaults where some are missing, then opens BasActivity. Failures are mostly recorded by setting
 * AppState.errorFlag to "E", not thrown.
 */
package com.pelvirio.pelvirio_client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

public class MainActivityLaunch extends Activity {
    /**
     * Must be assigned in onCreate before requestLocationUpdates runs, because that method uses it
     * to register locationCallback.
     */
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Receives fused-provider updates and keeps the newest fix in AppState.latitude and longitude,
     * so other code reads the latest position from the shared state instead of from this activity.
     * These are separate from AppState.gpsLatitude and gpsLongitude, which onCreate fills from
     * GpsLocator.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // getLastLocation gives the newest location in the batch; a null result is skipped, so
            // the previous coordinates in AppState stay as they were.
            Location location = locationResult.getLastLocation();
            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                AppState.latitude = lat;
                AppState.longitude = lng;
            }
        }
    };
    /**
     * Reports whether the device counts as registered. It returns true when registrationHash.txt
     * exists, can be read, and holds fewer than 500 characters; the contents are not compared with
     * anything. A missing file, a read error or a longer file all give false, and onCreate then
     * takes the unregistered path.
     */
    private boolean checkRegistrationHash(){
        boolean actioncompleted = false;
        FileReader fileReader=null;
        BufferedReader reader=null;
        try {
            // Any exception here, for example FileNotFoundException on a first run, goes to the
            // catch and makes the method return false.
            fileReader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "registrationHash.txt"));
            reader = new BufferedReader(fileReader);
            StringBuffer sb = new StringBuffer();
            int ch ;
            while((ch = reader.read()) != -1){
                char c = (char)ch;
                // A 500-character cap: the 501st character throws, so an oversized file is treated
                // like a missing one.
                if (sb.length() < 500) {
                    sb.append(c);
                } else {
                    throw new Exception("input too long");
                }

            }

            // The return value of parseBoolean is not stored, and parseBoolean does not throw on
            // text that is not "true", so the file's contents do not change the result.
            Boolean.parseBoolean(sb.toString());
            actioncompleted =true;
            reader.close();
        }
        catch (Exception e){
            actioncompleted = false;
        }
        return  actioncompleted;
    }

    /**
     * Reads the device name saved by saveRegisteredDeviceName. onCreate compares the result with
     * the empty string to decide whether to take the name from the connected biometric device and
     * save it.
     */
    private String getRegisteredDeviceName(){
        String registeredDeviceName="";
        // CommonMethods needs its context set before GetFileSettingData is called, so this order
        // must be kept.
        CommonMethods.SetApplicationContext(getApplicationContext());
        registeredDeviceName =  CommonMethods.GetFileSettingData("registeredDeviceName.txt");
        return registeredDeviceName;
    }

    /**
     * Writes the current Android release string, for example "13", to registeredOsName.txt,
     * replacing any earlier content because FileWriter truncates the file. It returns true on
     * success. onCreate calls it only when that file cannot be read, so the stored value records
     * the OS release at the time of first use.
     */
    private boolean saveRegisteredOsName(){
        String RegisteredOsName = Build.VERSION.RELEASE ;
        BufferedWriter bw=null;
        boolean actioncompleted =false;
        try {
            // The file lives in getFilesDir, the app-private directory that every other file in
            // this class uses.
            bw=new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir()+File.separator+"registeredOsName.txt")));
            bw.write(RegisteredOsName);
            bw.close();
            actioncompleted =true;
        } catch (Exception e) {
            actioncompleted =false;
        }
        return actioncompleted;
    }
    /**
     * Saves the given name to registeredDeviceName.txt, overwriting it, and returns true if the
     * write and close succeed. getRegisteredDeviceName later reads the same file through
     * CommonMethods.
     */
    private boolean saveRegisteredDeviceName(String deviceName){
        String RegisteredDeviceName = deviceName ;
        BufferedWriter bw=null;
        boolean actioncompleted =false;
        try {
            bw=new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir()+File.separator+"registeredDeviceName.txt")));
            bw.write(RegisteredDeviceName);
            bw.close();
            actioncompleted =true;
        } catch (Exception e) {
            actioncompleted =false;


        }
        finally {
            // Closing a BufferedWriter that is already closed has no effect, so the second close
            // after a successful write does no harm; it only matters when the write threw before
            // the first close.
            if(bw!=null){
                try{
                    bw.close();
                }
                catch (Exception e){}
            }
        }
        return actioncompleted;
    }
    /**
     * Shows a modal error that the user cannot dismiss by tapping outside. OK restarts start-up
     * from scratch; CANCEL only closes the dialog and leaves this activity on screen, having
     * already returned from onCreate.
     */
    private void showErrorDialog(String titleData,String messageData){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the message shown in the dialog
        builder.setMessage(messageData);

        // Set Alert Title
        builder.setTitle(titleData);

        // R.drawable.erroricon must exist in the app resources, or the reference will not compile.
        builder.setIcon(R.drawable.erroricon);
        // Set the positive button; it restarts this activity
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Relaunches this same activity so every check in onCreate runs again, for example
                // after the user reconnects the biometric device.
                Intent myIntent = new Intent(getApplicationContext(), MainActivityLaunch.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NEW_TASK with CLEAR_TASK removes the current task's activities before the new
                // instance starts, and finish() ends this one, so only the fresh instance remains.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
                finish();
            }
        });


        // Set the negative button; it only closes the dialog
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

            // The empty handler is enough, since a button click already dismisses an AlertDialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Prevent to close the dialog box when user click on the screen area.
        builder.setCancelable(false);
        // Create the Alert dialog
        AlertDialog alertDialog = builder.create();
        // Show the Alert Dialog box
        alertDialog.show();
    }

    /**
     * Starts high-accuracy fused location updates that feed locationCallback. If fine-location
     * permission is not granted yet, it only asks for it, using request code 1, and returns
     * without registering, so no updates arrive from this call.
     */
    private void requestLocationUpdates() {
        // The permission check is done at call time; granting permission later does not by itself
        // start updates through this method.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request permission
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                    1
            );
            // Returning here matters: requestLocationUpdates on the client would throw a
            // SecurityException without the permission.
            return;
        }

        // Location request options
        LocationRequest locationRequest = LocationRequest.create();
        // PRIORITY_HIGH_ACCURACY asks for the most precise fix the provider can give, usually
        // through GPS.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Both intervals are in milliseconds, so updates are requested about once per second and
        // are not delivered faster than that.
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);

        // A null Looper makes the fused client deliver callbacks on the calling thread's looper,
        // here the main thread, since onCreate calls this method.
        fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                null
        );
    }
    /**
     * Loads the morning and evening open and close times into AppState from openclosetime.txt. The
     * expected format is "start$end###start$end", for example "09:00$12:00###14:00$18:00", which
     * gives morningStart "09:00", morningEnd "12:00", eveningStart "14:00" and eveningEnd "18:00".
     * Any failure sets AppState.errorFlag to "E"; fields assigned before the failure keep their
     * new values.
     */
    public void loadOpenCloseTime() {
        // Makes the system rebuild the options menu on its next display.
        this.invalidateOptionsMenu();
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(new File(this.getApplicationContext().getFilesDir() + File.separator + "openclosetime.txt"));
            BufferedReader reader = new BufferedReader(fileReader);
            int ch1;

            StringBuffer sb2 = new StringBuffer();
            while ((ch1 = reader.read()) != -1) {
                char c = (char) ch1;
                // The read stops with an exception past 500000 characters, which the catch turns
                // into the error flag.
                if (sb2.length() < 500000) {
                    sb2.append(c);
                } else {
                    throw new Exception("input too long");
                }
            }
            String timeData = sb2.toString();
            // The regex "\\###" matches the literal "###", so "a$b###c$d" splits into "a$b" and
            // "c$d". With no "###" present there is one part, and reading index 1 throws.
            String[] timeDatasep = timeData.split("\\###");
            String morningData =  timeDatasep[0];
            String eveningData =  timeDatasep[1];
            // "\\$" escapes the regex end-of-line anchor, so this splits on the literal dollar
            // sign.
            String[] morningDatasep=  morningData.split("\\$");
            AppState.morningStart =morningDatasep[0];
            AppState.morningEnd =morningDatasep[1];
            String[] eveningDatasep=  eveningData.split("\\$");
            // eveningEnd is set before eveningStart; with a single evening value, index 1 throws
            // first and neither field changes.
            AppState.eveningEnd =eveningDatasep[1];
            AppState.eveningStart =eveningDatasep[0];
        }
        catch (Exception e) {
            // Only the shared error flag records the failure; onCreate continues normally after
            // this method returns.
            AppState.errorFlag="E";}
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: AppState fields read by later steps, such as
        // registeredDeviceName and the credential parts, are filled first.
        super.onCreate(savedInstanceState);

        // May be the empty string; the device-status step further down replaces it with the
        // connected device's name in that case.
        AppState.registeredDeviceName =getRegisteredDeviceName();
        UdActivity ud = new UdActivity();

        // The unpacked string must contain at least two "##" separators, giving three parts that
        // fill pempd, sempd and cempd in order; fewer parts make an index throw here, and no catch
        // surrounds it.
        String[] unpackedParts = ud.dataupk("").split("##");
        AppState.pempd =unpackedParts[0];
        AppState.sempd =unpackedParts[1];
        AppState.cempd =unpackedParts[2];





        MainActivity mainActivity = new MainActivity();
        // The auth data is split on underscores and only the second part is kept, so "a_b" gives
        // resultPass "b". At least one underscore is required or the index throws.
        String authDataValue = mainActivity.gauthdata();
        String[] authDataParts = authDataValue.split("_");



        AppState.resultPass =authDataParts[1];
        // credentials must already be set by the time onCreate runs. Its encoded form is prefixed
        // with "Basic " to build the HTTP Authorization header value.
        AppState.authorizationHeader = "Basic " + AppState.credentials.getEncoded();
        // Sets the context CommonMethods needs before checkAvailableConnection runs.
        CommonMethods.SetApplicationContext(this.getApplicationContext());
        CommonMethods.checkAvailableConnection();
        // Runs before the location and device checks; its failure only sets errorFlag and start-up
        // continues.
        loadOpenCloseTime();
        try{

            // The client must exist before requestLocationUpdates uses it; an exception from
            // either call is recorded only in errorFlag.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            requestLocationUpdates();

        }
        catch ( Exception e){
            AppState.errorFlag="E";
        }
        // GpsLocator is separate from the fused client and fills gpsLatitude and gpsLongitude
        // once, here, if GPS is on.
        GpsLocator locator = new GpsLocator(this.getApplicationContext());
        // Check if GPS is enabled
        if (locator.isGpsEnabled()) {
             // These one-time values come from the locator; the fused callback updates
             // AppState.latitude and longitude instead.
             AppState.gpsLatitude=locator.getLatitude();
             AppState.gpsLongitude=locator.getLongitude();
        } else {
            // If GPS not enabled, then ask user to switch on
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog is shown without waiting, so onCreate continues at once and may start
            // another activity and finish while it is up.
            builder.setTitle("GPS Settings");
            builder.setMessage("GPS is not enabled. Do you want to go to settings menu?");
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Settings opens the system location settings screen; Cancel only closes the dialog,
            // and no coordinates are stored in that case.
            builder.show();
        }

        // deviceIdSource is set to "wifi" whenever GetWiFiMac returns without throwing; "ERROR"
        // makes BasRegistration refuse registration.
        try {
            AppState.macAddress = CommonMethods.GetWiFiMac();
            AppState.deviceIdSource = "wifi";
        }
        catch(Exception e)
        {
            AppState.macAddress="ERROR";
            AppState.deviceIdSource = "ERROR";
        }
        // On a rooted device start-up ends here: the activity finishes and starts no other.
        if (RootChecker.isRooted()) {
            Toast.makeText(getApplicationContext(), "This Device is rooted!", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        // checkDevices is called before any getter or deviceNotReady is read, so those values
        // reflect the device currently connected.
        DeviceStatusChecker currentDeviceStatus = new DeviceStatusChecker(this);
        currentDeviceStatus.checkDevices();
        // On a first run, or whenever the stored name is empty, the name of the connected
        // biometric device becomes the registered one and is saved for later starts.
        if (AppState.registeredDeviceName.equals("")){
            AppState.registeredDeviceName=currentDeviceStatus.getDeviceName();
            saveRegisteredDeviceName(currentDeviceStatus.getDeviceName());
        }
        // Unregistered path: the device leaves through ActivityAuthorization unless more than one
        // biometric device is connected.
        if (!checkRegistrationHash()) {
            // device is not registered yet
            if (!currentDeviceStatus.deviceNotReady) {
                // With the biometric device ready, its name and details are passed on through
                // AppState before authorization starts.
                AppState.connectedDeviceName=currentDeviceStatus.getDeviceName();
                AppState.connectedDeviceDetails=currentDeviceStatus.getDeviceDetails();
                Intent secondActivityIntent = new Intent(this.getApplicationContext(), ActivityAuthorization.class);
                secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(secondActivityIntent);
                finish();
            }
            else{
                // refuse to continue while more than one device is connected
                if (currentDeviceStatus.getDeviceCount()>1){
                    // Returning leaves this activity showing the dialog; its OK button restarts
                    // start-up so the device count is checked again.
                    showErrorDialog("Multiple Biometric Device  Found","Please connect only one supported biometric device and press OK");
                    return;
                }
                else{
                    // This branch is taken when the device is not ready but at most one is
                    // counted, and authorization still starts, the same way as in the ready case.
                    AppState.connectedDeviceName=currentDeviceStatus.getDeviceName();
                    AppState.connectedDeviceDetails=currentDeviceStatus.getDeviceDetails();
                    Intent secondActivityIntent = new Intent(this.getApplicationContext(), ActivityAuthorization.class);
                    secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(secondActivityIntent);
                    finish();
                }

            }

        }
        else{
            // check for the same device or not
            if (currentDeviceStatus.deviceNotReady) {
                // A registered device whose biometric device is missing stops here; the message
                // names the stored device, and OK reruns every check.
                showErrorDialog("Biometric Device Not Found","Please connect " +AppState.registeredDeviceName+ " biometric device and press OK");
                return;
            }
            else{
                // Registered path with a ready device: each block below reads one settings file
                // into AppState, and a missing or unreadable file usually gives a fixed fallback
                // instead of stopping start-up.
                AppState.connectedDeviceDetails=currentDeviceStatus.getDeviceDetails();
                FileReader fr=null;
                BufferedReader br=null;
                // Holds the registration XML; the sentinel "NOTHING" on failure is checked only
                // after all the other files have been read.
                String readRegisterData="";
                try{
                    // Each block opens a new FileReader and BufferedReader and reassigns fr and
                    // br, so the finally blocks close whichever reader was opened last.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"registrationInformation.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    // Every file here is read one character at a time, with the platform default
                    // charset, and more than 500000 characters throws, which is handled like a
                    // missing file.
                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    readRegisterData=stringBuffer.toString();
                    br.close();
                }
                catch(Exception e1){
                    // File content that is exactly "NOTHING" cannot be told apart from a failed
                    // read, and both stop the launch of BasActivity later.
                    readRegisterData="NOTHING";


                }
                finally{
                    // Closes the underlying FileReader; a failure to close only sets errorFlag.
                    if(br!=null){
                        try{
                            fr.close();

                        }
                        catch(Exception e){
                            AppState.errorFlag="E";
                        }
                    }
                }
                try{
                    // clientname.txt holds three names joined by "###"; for example "A###B###C"
                    // gives primary "A", secondary "B" and tertiary "C".
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"clientname.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    String dataRes=stringBuffer.toString();
                    // All three index lookups happen before any assignment, so with fewer than
                    // three parts no AppState name changes and the catch blanks all three.
                    String[] resDataSep=  dataRes.split("\\###");
                    String resData1 =  resDataSep[0];
                    String resData2 =  resDataSep[1];
                    String resData3 =  resDataSep[2];
                    AppState.clientNamePrimary =resData1;
                    AppState.clientNameSecondary =resData2;
                    AppState.clientNameTertiary =resData3;

                    br.close();
                }
                catch(Exception e1){
                    // Any failure leaves all three client names empty, never a mix of old and new
                    // values.
                    AppState.clientNamePrimary="";
                    AppState.clientNameSecondary="";
                    AppState.clientNameTertiary="";
                }
                try{
                    // The whole file text, without any trimming, becomes locationEntryPoint; a
                    // failure gives the empty string.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"locentrypoint.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    AppState.locationEntryPoint=stringBuffer.toString();
                }
                catch(Exception e1){
                    // The close failure below also resets locationEntryPoint, so a value read
                    // successfully can still end up empty.
                    AppState.locationEntryPoint="";
                }
                finally{
                    if(br!=null){
                        try{
                            fr.close();

                        }
                        catch(Exception e){
                            AppState.locationEntryPoint="";
                        }
                    }
                }
                try{
                    // parseBoolean returns true only for "true" in any letter case; any other
                    // content, including a trailing newline, gives false.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"rfid.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    // If the file cannot be read, rfidEnabled keeps whatever value AppState
                    // already held.
                    AppState.rfidEnabled = Boolean.parseBoolean(stringBuffer.toString());
                }

                catch(Exception e1){

                }
                finally{
                    if(br!=null){
                        try{
                            fr.close();

                        }
                        catch(Exception e){

                        }
                    }
                }

                try{
                    // The raw text becomes deviceStatus; a failed read falls back to "I".
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"devicestatus.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    AppState.deviceStatus=stringBuffer.toString();
                }
                catch(Exception e1){
                    AppState.deviceStatus="I";
                }
                finally{
                    if(br!=null){
                        try{
                            fr.close();

                        }
                        catch(Exception e){
                            AppState.errorFlag="E";
                        }
                    }
                }

                try{
                    // getdc.txt is stored verbatim in dcValue, with the empty string on failure.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"getdc.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    AppState.dcValue=stringBuffer.toString();
                }
                catch(Exception e1){
                    AppState.dcValue="";
                }
                finally{
                    if(br!=null){
                        try{
                            fr.close();

                        }
                        catch(Exception e){


                        }
                    }
                }
                try{
                    // On failure saveRegFlag is left unchanged, unlike most other fields here.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"saveregflag.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    // Stored as the raw text, without parsing.
                    AppState.saveRegFlag = stringBuffer.toString();
                }
                catch(Exception e1){

                }
                finally{
                    if(br!=null){
                        try{
                            fr.close();

                        }
                        catch(Exception e){
                        }
                    }
                }
                try{
                    // If the file is missing, the fallback below records the current release for
                    // future starts, while registeredOsName stays empty for this run.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"registeredOsName.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    AppState.registeredOsName = stringBuffer.toString();
                }
                catch(Exception e1){
                    // The empty value here and the file written by saveRegisteredOsName differ
                    // until the next start, when the file is read back.
                    AppState.registeredOsName = "";
                    saveRegisteredOsName();
                }
                try{
                    // registrationDomain.txt holds four "###"-separated fields: web URL, API URL,
                    // ID length and state code, for example "w###a###8###s".
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"registrationDomain.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    String dataR=stringBuffer.toString();
                    // Fewer than four parts make an index throw before anything is assigned, and
                    // the empty catch leaves every domain field unchanged.
                    String[] domainParts=  dataR.split("\\###");
                    String webUrl =  domainParts[0];
                    String apiUrl =  domainParts[1];
                    String attendanceIdLength =  domainParts[2];
                    String stateCode =  domainParts[3];
                    // baseUrl is the API URL with AppState.urlSuffix added, for example "a" plus
                    // suffix; it is set before the ID length is parsed, so a non-numeric length
                    // still leaves baseUrl updated.
                    AppState.baseUrl = apiUrl + AppState.urlSuffix;
                    // idLength must be a decimal integer; "8" gives 8, while "eight" throws and
                    // skips the three assignments that follow.
                    AppState.idLength =Integer.parseInt(attendanceIdLength);
                    AppState.domainName =webUrl;
                    AppState.domainUrl =apiUrl;
                    AppState.domainValue =stateCode;
                    br.close();
                }
                catch(Exception e1){

                }
                // Built whether or not the domain file was read, so it then uses whatever
                // domainName AppState already held. With domainName "x", appVersion "1.2" and
                // versionCode 5 it reads "x      App Version: 1.2@5".
                AppState.deviceDescription=AppState.domainName+"      App Version: "+ AppState.appVersion+
                        "@"+String.valueOf(AppState.versionCode);
                try{
                    // registrationgeotag.txt needs seven "###"-separated fields: latitude,
                    // longitude, geofence flag, radius, device ID, configuration time and
                    // self-attendance flag.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"registrationgeotag.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    String dataR=stringBuffer.toString();
                    // All seven lookups come before any assignment, so a short file changes
                    // nothing; a bad number changes only the fields assigned before it.
                    String[] geotagParts=  dataR.split("\\###");
                    String latitude =  geotagParts[0];
                    String longitude =  geotagParts[1];
                    String geofenceEnforce =  geotagParts[2];
                    String distance =  geotagParts[3];
                    String deviceId =  geotagParts[4];
                    String configDatetime =  geotagParts[5];
                    String onlySelfAttendance =  geotagParts[6];
                    // For example "12.5###77.1###Y###100###D1###t###N" sets latitude 12.5,
                    // longitude 77.1 and radius 100.0, and the text fields verbatim.
                    AppState.geotagLatitude =Double.parseDouble(latitude);
                    AppState.geotagLongitude =Double.parseDouble(longitude);
                    AppState.geofenceEnforce =geofenceEnforce;
                    AppState.geoRadius =Double.parseDouble(distance);
                    AppState.geoDeviceId = deviceId;
                    AppState.clientConfigDatetime =configDatetime;
                    AppState.geotagOnlySelfAttendance =onlySelfAttendance;
                    br.close();
                }
                catch(Exception e1){

                }
                try{
                    // notificationtime.txt needs sixteen "###"-separated fields: four "HH:MM"
                    // times, seven day flags from Monday to Sunday, then start IP, end IP,
                    // interval, notification permission and IP permission.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"notificationtime.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    String dataR1=stringBuffer.toString();
                    // Unlike the geotag block, fields are assigned as they are read, so a short
                    // file keeps the values set before the missing index.
                    String[] resnotifiSep=  dataR1.split("\\###");
                    AppState.morningStartTime =  resnotifiSep[0];
                    AppState.morningEndTime =  resnotifiSep[1];
                    AppState.eveningStartTime =  resnotifiSep[2];
                    AppState.eveningEndTime =  resnotifiSep[3];
                    // Each time is split on ":"; "08:30" gives hour "08" and minute "30", kept as
                    // strings, so leading zeros remain.
                    String[] time1sep = AppState.morningStartTime.split("\\:");
                    String[] time2sep = AppState.morningEndTime.split("\\:");
                    String[] time3sep = AppState.eveningStartTime.split("\\:");
                    String[] time4sep = AppState.eveningEndTime.split("\\:");
                    // A time with no colon makes the minute lookup throw, leaving later fields,
                    // including the day flags, unchanged.
                    AppState.morningStartHour =time1sep[0];
                    AppState.morningStartMinute =time1sep[1];
                    AppState.morningEndHour =time2sep[0];
                    AppState.morningEndMinute =time2sep[1];
                    AppState.eveningStartHour =time3sep[0];
                    AppState.eveningStartMinute =time3sep[1];
                    AppState.eveningEndHour =time4sep[0];
                    AppState.eveningEndMinute =time4sep[1];
                    // Each day flag is true only for the text "true" in any case; anything else
                    // turns that day off without an error.
                    AppState.mondayEnabled = Boolean.parseBoolean(resnotifiSep[4]);
                    AppState.tuesdayEnabled = Boolean.parseBoolean(resnotifiSep[5]);
                    AppState.wednesdayEnabled = Boolean.parseBoolean(resnotifiSep[6]);
                    AppState.thursdayEnabled = Boolean.parseBoolean(resnotifiSep[7]);
                    AppState.fridayEnabled = Boolean.parseBoolean(resnotifiSep[8]);
                    AppState.saturdayEnabled = Boolean.parseBoolean(resnotifiSep[9]);
                    AppState.sundayEnabled = Boolean.parseBoolean(resnotifiSep[10]);
                    // These five values are stored as raw strings, without checking them.
                    AppState.sipRange = resnotifiSep[11];
                    AppState.endIpRange = resnotifiSep[12];
                    AppState.interval = resnotifiSep[13];
                    AppState.notificationAllowed = resnotifiSep[14];
                    AppState.ipAllowed = resnotifiSep[15];
                    // Each day name is the English day name when that day is enabled and the empty
                    // string otherwise, so code that uses them can join names without checking the
                    // flags again.
                    if (AppState.mondayEnabled){
                        AppState.mondayName ="Monday";
                    }
                    else {
                        AppState.mondayName ="";
                    }
                    if (AppState.tuesdayEnabled){
                        AppState.tuesdayName ="Tuesday";
                    }
                    else {
                        AppState.tuesdayName ="";
                    }
                    if (AppState.wednesdayEnabled){
                        AppState.wednesdayName ="Wednesday";
                    }
                    else {
                        AppState.wednesdayName ="";
                    }
                    if (AppState.thursdayEnabled){
                        AppState.thursdayName ="Thursday";
                    }
                    else {
                        AppState.thursdayName ="";
                    }
                    if (AppState.fridayEnabled){
                        AppState.fridayName ="Friday";
                    }
                    else {
                        AppState.fridayName ="";
                    }
                    if (AppState.saturdayEnabled){
                        AppState.saturdayName ="Saturday";
                    }
                    else {
                        AppState.saturdayName ="";
                    }
                    if (AppState.sundayEnabled){
                        AppState.sundayName ="Sunday";
                    }
                    else {
                        AppState.sundayName ="";
                    }
                }
                catch(Exception e1){

                }
                try{
                    // Reads the same file checkRegistrationHash tested and keeps its text;
                    // "NOTHING" is the fallback if it cannot be read now.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"registrationHash.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    AppState.registrationHash=stringBuffer.toString();

                    br.close();
                }
                catch(Exception e1){
                    AppState.registrationHash="NOTHING";
                }
                try{
                    // entryPoint.txt holds "code$location", for example "E1$Gate" giving
                    // entryPointCode "E1" and deviceLocation "Gate"; deviceLocation later goes
                    // into deviceDescription.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"entryPoint.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    String datab=stringBuffer.toString();
                    // With no "$" present, entryPointCode is set before the index for
                    // deviceLocation throws, so only the location keeps its old value.
                    String[] entryPointParts=datab.split("\\$");
                    AppState.entryPointCode=entryPointParts[0];
                    AppState.deviceLocation=entryPointParts[1];
                    br.close();
                }

                catch(Exception e1){
                    AppState.registrationHash="NOTHING";
                }
                try{
                    // The whole text is stored as entryPointDatetime, with the empty string if the
                    // file cannot be read.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"entryPointTime.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    AppState.entryPointDatetime=stringBuffer.toString();

                    br.close();
                }

                catch(Exception e1){
                    AppState.entryPointDatetime="";
                }
                try{
                    // A missing or unreadable file gives irisSerial the fallback "IRIS".
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"irisSerial.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    AppState.irisSerial=stringBuffer.toString();
                    br.close();
                }

                catch(Exception e1){
                    AppState.irisSerial="IRIS";
                }
                finally{
                    if(br!=null){
                        try{
                            fr.close();

                        }
                        catch(Exception e){

                        }
                    }
                }
                // edited tracks whether a file was read successfully; where it stays false, the
                // block after it writes a default file and sets the matching AppState field.
                boolean edited=false;
                try{
                    // An empty tabletMake.txt still counts as read, so it is not rewritten and
                    // tabletMake becomes the empty string.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"tabletMake.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    AppState.tabletMake=stringBuffer.toString();
                    edited=true;
                }

                catch(Exception e1){

                }
                // Writes "new" both to the file and to AppState, so the next start reads the same
                // value; a write failure sets errorFlag and leaves tabletMake unchanged.
                if (!edited) {
                    BufferedWriter bw=null;
                    try {
                        bw=new BufferedWriter(new FileWriter(new File(this.getApplicationContext().getFilesDir()+File.separator+"tabletMake.txt")));
                        bw.write("new");
                        bw.close();
                        edited=true;
                        AppState.tabletMake="new";
                    } catch (IOException e) {
                        AppState.errorFlag="E";

                    }
                    finally{
                        if(bw!=null){
                            try{
                                bw.close();
                            }
                            catch(Exception e){
                                AppState.errorFlag="E";
                            }
                        }
                    }
                }
                // Reset so that the earlier tabletMake result cannot affect the networkSwitch
                // default.
                edited =false;
                try{
                    // networkSwitch.txt holds two booleans joined by "$", for example
                    // "true$false".
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"networkSwitch.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    String rawData=stringBuffer.toString();
                    // An empty or one-value file gives a single part; reading index 1 throws and
                    // the default is written, although networkSwitch was already set from the
                    // first part.
                    String[] rawDataParse=rawData.split("\\$");
                    AppState.networkSwitch=Boolean.parseBoolean(rawDataParse[0]);
                    AppState.networkExp=Boolean.parseBoolean(rawDataParse[1]);
                    edited=true;
                }

                catch(Exception e1){
                    edited=false;

                }
                finally{
                    if(br!=null){
                        try{
                            fr.close();

                        }
                        catch(Exception e){
                            AppState.errorFlag="E";
                        }
                    }
                }
                // The default "false$false" turns both network options off, in the file and in
                // AppState.
                if (!edited) {
                    BufferedWriter bw=null;
                    try {
                        bw=new BufferedWriter(new FileWriter(new File(this.getApplicationContext().getFilesDir()+File.separator+"networkSwitch.txt")));
                        bw.write("false$false");
                        bw.close();
                        edited=true;
                        AppState.networkSwitch =false;
                        AppState.networkExp =false;
                    } catch (IOException e) {
                        AppState.errorFlag="E";

                    }
                    finally{
                        if(bw!=null){
                            try{
                                bw.close();
                            }
                            catch(Exception e){
                            }
                        }
                    }
                }
                // Reset again so the reboot-time default depends only on this read.
                edited=false;
                try{
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"rebootTime.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    // rebootTime.txt holds "hour:minute" as integers; "3:15" gives rebootHour 3
                    // and rebootMinute 15.
                    String[] rebootTimeParts=stringBuffer.toString().split("\\:");
                    AppState.rebootHour =Integer.parseInt(rebootTimeParts[0]);
                    AppState.rebootMinute =Integer.parseInt(rebootTimeParts[1]);
                    edited=true;
                }

                catch(Exception e1){
                    edited=false;
                }
                // The default "0:1" means hour 0 and minute 1, written both to the file and to
                // AppState.
                if (!edited) {
                    BufferedWriter bw=null;
                    try {
                        bw=new BufferedWriter(new FileWriter(new File(this.getApplicationContext().getFilesDir()+File.separator+"rebootTime.txt")));
                        bw.write("0:1");
                        bw.close();
                        edited=true;
                        AppState.rebootHour =0;
                        AppState.rebootMinute =1;
                    } catch (IOException e) {
                        AppState.errorFlag="E";

                    }
                    finally{
                        if(bw!=null){
                            try{
                                bw.close();
                            }
                            catch(Exception e){
                            }
                        }
                    }
                }
                // This read sets edited again, and the reads that follow can only clear it, so the
                // useReboot default depends on all six reads from here on.
                try{
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"registeredAttid.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    AppState.registeredAttId=stringBuffer.toString();
                    // A missing registeredAttid.txt leaves registeredAttId unchanged and clears
                    // edited.
                    edited=true;
                }

                catch(Exception e1){
                    edited=false;
                }
                // the following reads only clear the flag on failure
                try{
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"roamingallowed.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    // The same raw text is copied into geofencingPolicy, so the two fields always
                    // match after a successful read.
                    AppState.roamingAllowed=stringBuffer.toString();
                    AppState.geofencingPolicy=AppState.roamingAllowed;
                }

                catch(Exception e1){
                    edited=false;
                }

                try{
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"usenotification.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    // Content other than "true" in any case turns morning notifications off; only
                    // a read failure gives the true fallback below.
                    AppState.morningNotificationEnabled=Boolean.parseBoolean(stringBuffer.toString());
                }

                catch(Exception e1){
                    // When either notification file is missing, morningNotificationEnabled and
                    // eveningNotificationEnabled default to true, unlike the other boolean flags,
                    // which default to false.
                    AppState.morningNotificationEnabled=true;
                    edited=false;
                }

                try{
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"evngnotification.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    AppState.eveningNotificationEnabled=Boolean.parseBoolean(stringBuffer.toString());
                }

                catch(Exception e1){
                    AppState.eveningNotificationEnabled=true;
                    edited=false;
                }

                try{
                    // The raw text is kept as locationChangePermission; on failure the field keeps
                    // its previous value.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"locchangepermission.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    AppState.locationChangePermission=stringBuffer.toString();
                }

                catch(Exception e1){
                    edited=false;
                }

                try{
                    // useReboot.txt is parsed like the other boolean files, so "TRUE" gives true
                    // and "yes" gives false.
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"useReboot.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    AppState.useReboot=Boolean.parseBoolean(stringBuffer.toString());
                }

                catch(Exception e1){
                    edited=false;
                }
                // edited is false here if any read from registeredAttid.txt down to useReboot.txt
                // failed, so "true" can be written to useReboot.txt and set in AppState even when
                // useReboot.txt itself was read.
                if (!edited) {
                    BufferedWriter bw=null;
                    try {
                        bw=new BufferedWriter(new FileWriter(new File(this.getApplicationContext().getFilesDir()+File.separator+"useReboot.txt")));
                        bw.write("true");
                        bw.close();
                        edited=true;
                        AppState.useReboot =true;

                    } catch (IOException e) {
                        AppState.errorFlag="E";

                    }
                    finally{
                        if(bw!=null){
                            try{
                                bw.close();
                            }
                            catch(Exception e){
                            }
                        }
                    }
                }


                // Reset so the reboot-frequency default depends only on its own read.
                edited=false;
                // rebootfrequency

                try{
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"rebootFrequency.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    // Must be a decimal integer; "12" gives 12, while empty or non-numeric text
                    // throws and brings in the default.
                    AppState.rebootFrequency =Integer.parseInt(stringBuffer.toString());
                    edited=true;
                }
                catch(Exception e1){
                    edited=false;
                }
                // The default frequency is 24, written as text and set in AppState.
                if (!edited) {
                    BufferedWriter bw=null;
                    try {
                        bw=new BufferedWriter(new FileWriter(new File(this.getApplicationContext().getFilesDir()+File.separator+"rebootFrequency.txt")));
                        bw.write("24");
                        bw.close();
                        edited=true;
                        AppState.rebootFrequency=24;
                    } catch (IOException e) {
                        AppState.errorFlag="E";

                    }
                    finally{
                        if(bw!=null){
                            try{
                                bw.close();
                            }
                            catch(Exception e){
                            }
                        }
                    }
                }
                // Reset before the orientation read, the last setting file with a default.
                edited=false;
                try{
                    fr=new FileReader(new File(this.getApplicationContext().getFilesDir()+File.separator+"orientation.txt"));
                    br=new BufferedReader(fr);
                    int currentChar;
                    StringBuffer stringBuffer=new StringBuffer();

                    while((currentChar=br.read())!=-1) {
                        char ch=(char)currentChar;
                        if(stringBuffer.length()<500000)
                        {
                            stringBuffer.append(ch);
                        }

                        else{
                            throw new Exception("input too long");
                        }
                    }
                    // Stored without validation; any readable text, even an empty one, counts as
                    // read.
                    AppState.orientation =stringBuffer.toString();
                    edited=true;
                }
                catch(Exception e1){
                    edited=false;
                }
                finally{
                    if(br!=null){
                        try{
                            fr.close();

                        }
                        catch(Exception e){
                        }
                    }
                }
                // "P" is written and used when orientation.txt cannot be read.
                if (!edited) {
                    BufferedWriter bw=null;
                    try {
                        bw=new BufferedWriter(new FileWriter(new File(this.getApplicationContext().getFilesDir()+File.separator+"orientation.txt")));
                        bw.write("P");
                        bw.close();
                        edited=true;
                        AppState.orientation="P";
                    } catch (IOException e) {
                        AppState.errorFlag="E";

                    }
                    finally{
                        if(bw!=null){
                            try{
                                bw.close();
                            }
                            catch(Exception e){
                            }
                        }
                    }
                }

                // Without registration XML the method ends with errorFlag set and no next
                // activity, leaving this one open, but only after all the settings above were
                // loaded.
                if (readRegisterData.equals("NOTHING")) {
                    AppState.errorFlag ="E";
                    return;
                }

                try{
                    // XPath evaluates each path from the document root, so "xml/details/device_id"
                    // needs a root element named xml; a missing node gives the empty string, while
                    // XML that does not parse throws into the catch below.
                    InputSource XMLsource=new InputSource(new StringReader(readRegisterData));
                    AppState.deviceId =XPathFactory.newInstance().newXPath().evaluate("xml/details/device_id",XMLsource);
                    AppState.deviceId =AppState.geoDeviceId;
                    // A new InputSource is built for each query because the StringReader behind
                    // the previous one has already been read to the end.
                    XMLsource=new InputSource(new StringReader(readRegisterData));
                    AppState.orgId =XPathFactory.newInstance().newXPath().evaluate("xml/details/org_id",XMLsource);
                    XMLsource=new InputSource(new StringReader(readRegisterData));
                    AppState.locId =XPathFactory.newInstance().newXPath().evaluate("xml/details/loc_id",XMLsource);
                    XMLsource=new InputSource(new StringReader(readRegisterData));
                    AppState.orgName =XPathFactory.newInstance().newXPath().evaluate("xml/details/org_name",XMLsource);

                    XMLsource=new InputSource(new StringReader(readRegisterData));
                    AppState.buildingName =XPathFactory.newInstance().newXPath().evaluate("xml/details/office_build_name",XMLsource);

                    // deviceDescription was started once registrationDomain.txt was read as "domain App
                    // Version: v@code"; these appends add organization, building, location and ID.
                    // If any XPath call throws, the appends that follow it are skipped and the
                    // description stays partial.
                    AppState.deviceDescription+=", Organization: "+AppState.orgName;
                    AppState.deviceDescription+=", Building: "+AppState.buildingName;
                    AppState.deviceDescription+=", Device Location: "+AppState.deviceLocation;
                    // The appended Device ID comes from AppState.deviceId as it stands at this
                    // point.
                    AppState.deviceDescription+=", Device ID: "+AppState.deviceId;
                }
                catch (Exception e){

                }

                // Reached whether or not the XML queries succeeded, so BasActivity starts even
                // with partly filled registration fields.
                Intent secondActivityIntent=new Intent(this.getApplicationContext(),BasActivity.class);
                secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                secondActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(secondActivityIntent);
                finish();

            }

        }

    }

}
