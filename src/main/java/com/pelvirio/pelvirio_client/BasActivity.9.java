package com.pelvirio.pelvirio_client;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BasActivity extends AppCompatActivity {
    public static String pidDataXML = "";
    CheckBox agree;
    TextView deviceStatus;
    TextView aid;
    Button b2;
    LinearLayout fullhomelayout;
    ScrollTextView headerText;
    LinearLayout llstatus;
    PendingIntent pendingIntentScheduleAlarm;
    int resetcount;
    int backspacecount;
    int restartcount;
    int networkFailCount;
    AnnouncementDialog DialogAnnouncementda;

    boolean useSleepWakeFeature;
    private PowerManager.WakeLock mWakeLock;
    FusedLocationProviderClient mFusedLocationClient;
    private FusedLocationProviderClient fusedLocationClient;
    private String fType;
    private String Data;
    private String Datatype;
    private String Skey;
    private String Hmac;
    private String ci;
    TermConditionDialog dialogTermCondition;
    ThumbDownDialog dialogThumbdown;
    private GeofencingClient geofencingClient;
    private LocationSettingsRequest mLocationSettingsRequest;
    private SettingsClient mSettingsClient;
    private LocationListener locationListener;
    private LocationManager locationManager;
    Location location;
    String k;
    String devicetypeos;
    private TextView tvstrength;
    public String dpid = "";
    String RdErrorcodes = "";
    String mindistance = "0.00";
    String entrynameg = "";

    protected void enableLocationSettings() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(100);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();

        mSettingsClient = LocationServices.getSettingsClient(BasActivity.this);
        SettingsClient settingsClient = mSettingsClient;

        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(mLocationSettingsRequest);
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the
                            // result in onActivityResult().
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(BasActivity.this, 214);
                        } catch (IntentSender.SendIntentException sie) {
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        AppState.errorStatus = "E";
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

    public void errlogwrt(String M,String N,String O,String P){
        SimpleDateFormat simpleDateF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateAndTime = simpleDateF.format(new Date());
        String data =currentDateAndTime+","+M+","+N+","+O+","+P;
        File Dir = new File(getApplicationContext().getFilesDir() + File.separator + "registererrlog.txt");
        if (!Dir.exists()) {
            try {
                Dir.createNewFile();
            } catch (IOException e) {
            }
        }
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(Dir,true));
            writer.append(data);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
        }
    }
    public boolean getDistanceMeters(double lat1, double lng1, double radius) {

        List<Location> locations = new ArrayList<>();

        getLastLocation();
        Location startPoint=new Location("locationA");

        AppState.entryPoints.replaceAll("\\s+","");
        String[] separated = AppState.entryPoints.split(",");

        String result=findShortestDistance(AppState.currentLatitude,AppState.currentLongitude,separated,AppState.radius);

        String[] separate = result.split("#");
        String Mindistance=separate[0];
        AppState.entryPointId=separate[1];
        entrynameg=separate[2];

        mindistance=String.valueOf(Mindistance);

        if(Float.parseFloat(Mindistance)< AppState.radius){

            return true;
        }else{

            return false;
        }
    }

    public void getlatlongradius() {
        try {
            File capturgeotag = new File(getApplicationContext().getFilesDir() + File.separator + "registrationgeotag.txt");
            FileReader fileReader = new FileReader(capturgeotag);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuffer stringBuffer = new StringBuffer();
            int ar;
            while ((ar = bufferedReader.read()) != -1) {
                char ch = (char) ar;
                if (stringBuffer.length() >= 500000) {
                    throw new Exception("input too long");
                }
                stringBuffer.append(ch);
            }
            String[] parts =(stringBuffer.toString()).split("\\###");
            String slata =parts[0];
            String slngm =parts[1];
            String ssmahr =parts[2];
            String radius =parts[3];
            String yearid =parts[4];
            String isroaming =parts[5];
            String keyid =parts[6];

            AppState.geotagLatitude = Double.parseDouble(slata);
            AppState.geotagLongitude = Double.parseDouble(slngm);
            AppState.roamingStatus = ssmahr;
            AppState.radius = Double.parseDouble( radius);
            AppState.yearId = yearid;
            AppState.roamingType = isroaming;
            AppState.keyId = keyid;
            roamingread();
            AppState.roamingStatus= AppState.roamingFlag.equals("Y") ? "N":"Y";

            bufferedReader.close();
        } catch (Exception e) {
            AppState.errorStatus = "E";
        }
    }

    public final  boolean isInternetOn() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isMockSettingsON() {
        // returns true if developer options are enabled or mock location was already detected.
        if (Settings.Secure.getInt(getContentResolver(), "development_settings_enabled", 0) == 1 || AppState.mockLocationDetected) {
            spoofing=true;
            return true;
        } else
        {
            spoofing=false;
            return false;
        }

    }

    public void locationstatus(){
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if(isLocationEnabled()){
                            connectionLoc.setImageResource(R.drawable.loc_on);
                        }else{
                            connectionLoc.setImageResource(R.drawable.loc_off);
                        }
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 0, 10000);
    }

    private class GpsLocationListener implements LocationListener {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {

        }
        @Override
        public void onLocationChanged(Location location) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            AppState.currentLatitude=latitude;
            AppState.currentLongitude=longitude;
            stopLocationUpdates();
        }

    }
    private ImageView connectionLoc;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==100){
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);

        }
        if (requestCode==214) {
            if (resultCode == Activity.RESULT_OK) {
                agree.setChecked(false);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                agree.setChecked(false);
                AppState.errorStatus = "E";
                openGpsEnableSetting();

            }
        }else if (requestCode==516) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(!statusOfGPS) {
                openGpsEnableSetting();
            }
        }
        try {
            pidDataXML = data.getStringExtra("response");
            if (pidDataXML != null) {
                if (pidDataXML.equals("") || pidDataXML.isEmpty()==true){
                    showMessageDialogue("Error:", "Error occurred in PID DATA XML");
                    return;
                } else if(pidDataXML.startsWith("ERROR:-")==false){
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder = factory.newDocumentBuilder();
                    Document document = docBuilder.parse(new InputSource(new StringReader(pidDataXML)));

                    String errmsg1 = "";
                    String errcode1 = null;
                    NodeList nodelist1 = document.getElementsByTagName("PidData");
                    if (nodelist1 != null) {
                        Element element1 = (Element) nodelist1.item(0);
                        NamedNodeMap attributes1;
                        NodeList nodelist = document.getElementsByTagName("Resp");
                        if (nodelist != null) {
                            attributes1 = nodelist.item(0).getAttributes();
                            for (int i = 0, len = attributes1.getLength(); i < len; i++) {
                                Node item = attributes1.item(i);
                                if ("errInfo".equals(item.getNodeName())) {
                                    errmsg1 = item.getNodeValue();
                                }
                                if ("errCode".equals(item.getNodeName())) {
                                    errcode1 = item.getNodeValue();
                                }
                            }

                            if (errcode1 != null) {
                                RdErrorcodes=errcode1;
                            }
                            errcode1 = errcode1 == null ? "0" : errcode1;

                            if (Integer.parseInt(errcode1) > 0) {

                                ShowMessage("Capture Error ", errcode1+" - "+errmsg1+" !");
                                headerText.startScroll();
                                userIDForLogTrace=aid.getEditableText().toString();
                                if(AppState.keyId.equals("N")){
                                }
                                ErrorCallTimestamp();

                                return;
                            }
                        }
                    }
                } else {
                    return;
                }
            }
            if (pidDataXML==null)return;

            String errcode = "";

            String pidXml = pidDataXML;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            Document document = docBuilder.parse(new InputSource(new StringReader(pidXml)));
            XPath xPath = XPathFactory.newInstance().newXPath();
            String errinfo = (String) xPath.compile("/PidData/Resp/@errInfo").evaluate(document, XPathConstants.STRING);
            errcode = (String) xPath.compile("/PidData/Resp/@errCode").evaluate(document, XPathConstants.STRING);
            if (!errinfo.equalsIgnoreCase("SUCCESS") && !errcode.equalsIgnoreCase("0")) {
                showMessageDialogue("Capture Error:", errinfo);
                return;
            } else {
                dpid = (String) xPath.compile("/PidData/DeviceInfo/@dpId").evaluate(document, XPathConstants.STRING);
                ci = (String) xPath.compile("/PidData/Skey/@ci").evaluate(document, XPathConstants.STRING);
                Skey = (String) xPath.compile("/PidData/Skey/text()").evaluate(document, XPathConstants.STRING);
                Hmac = (String) xPath.compile("/PidData/Hmac/text()").evaluate(document, XPathConstants.STRING);
                Data = (String) xPath.compile("/PidData/Data/text()").evaluate(document, XPathConstants.STRING);
                Datatype = (String) xPath.compile("/PidData/Data/@type").evaluate(document, XPathConstants.STRING);
                errcode = (String) xPath.compile("/PidData/Resp/@errCode").evaluate(document, XPathConstants.STRING);
                fType = (String) xPath.compile("/PidData/Resp/@fType").evaluate(document, XPathConstants.STRING);

                rdsId = (String) xPath.compile("/PidData/DeviceInfo/@rdsId").evaluate(document, XPathConstants.STRING);
                rdsVer = (String) xPath.compile("/PidData/DeviceInfo/@rdsVer").evaluate(document, XPathConstants.STRING);
                dc = (String) xPath.compile("/PidData/DeviceInfo/@dc").evaluate(document, XPathConstants.STRING);
                mc = (String) xPath.compile("/PidData/DeviceInfo/@mc").evaluate(document, XPathConstants.STRING);
                mi = (String) xPath.compile("/PidData/DeviceInfo/@mi").evaluate(document, XPathConstants.STRING);
                deviceModel = (String) xPath.compile("/PidData/DeviceInfo/@mi").evaluate(document, XPathConstants.STRING);
                String dpid = (String) xPath.compile("/PidData/DeviceInfo/@dpId").evaluate(document, XPathConstants.STRING);
                serialNumber = (String) xPath.compile("/PidData/DeviceInfo/@srno").evaluate(document, XPathConstants.STRING);
                bioSerialNumber = (String) xPath.compile("/PidData/DeviceInfo/additional_info/Param/@value").evaluate(document, XPathConstants.STRING);

                if(AppState.currentLatitude==0.0 ||AppState.currentLongitude==0.0){
                    showMessageDialogueCaptureGps("Error","Request Time Out Please try Again!");
                    if(AppState.keyId.equals("N")){
                    }
                    return;
                }
                cred();

                authRequestXml=createXmlForAuth();

                if(authRequestXml.equals("Error")){
                    showMessageDialogueCaptureGps("Error", "Please try again!");
                    if(AppState.levelDetails.equals("")){
                        callleveldetails();
                    }
                    return;
                }
            }
        } catch (Exception ex) {
            AppState.errorStatus = "E";
            return;
        }

        try {
                InputSource inputSource = new InputSource(new StringReader(authRequestXml));
                XPath xPath = XPathFactory.newInstance().newXPath();
                String ap=xPath.evaluate("Auth/gps_lat", inputSource);
                if(!ap.equals("")){
                    StartAttendanceMarkingProcess();
                }else{
                    showMessageDialogueCaptureGps("Error", "Request Time Out Please try Again!");
                }

        } catch (Exception e) {

        }
    }


    String appcurrenttime,userIDForLogTrace, authRequestXml;

    private String rdsId;

    private String rdsVer;

    private String dc;

    private String mc;

    private String mi;

    private String deviceModel = "";

    private String bioSerialNumber;

    private String serialNumber = "";



    boolean spoofing=false;

    @Override
    public void onBackPressed() {
        if (AppState.backgroundMode.equals("No")) {
            super.onBackPressed();
            finishAffinity();
            System.exit(0);
        }
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        dialogTermCondition=new TermConditionDialog(this);
        dialogThumbdown=new ThumbDownDialog(this);
        DialogAnnouncementda=new AnnouncementDialog(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        requestLocationUpdates();

        try {
            getSupportActionBar().s(true);
            getSupportActionBar().u(R.drawable.ic_launcher);
            getSupportActionBar().t(true);
        } catch (Exception e) {
            AppState.errorStatus = "E";
        }
        cred();

        Getentrylist(AppState.domainKey);

        devicetypeos = getResources().getBoolean(R.bool.isTablet)
                ? "T" : "M";

        if(AppState.orientation.equalsIgnoreCase("P")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if(AppState.orientation.equalsIgnoreCase("L")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.mantraactivity);
        AppState.screenMode = "P";

        SimpleDateFormat  simpleDateFormat1 =  new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
        appcurrenttime = simpleDateFormat1.format(new Date());

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (shouldProvideRationale) {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            } else {
                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the request
                // previously and checked "Never ask again".
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);

            }
        }
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        locationListener = new GpsLocationListener();
        geofencingClient = LocationServices.getGeofencingClient(this);
        NotificationManager notificationManager = (NotificationManager) CommonMethods.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        if (AppState.backgroundMode.equals("Yes")) {
            AlarmScheduler.scheduleNightAlarm(getApplicationContext());
            AlarmScheduler.scheduleMidnightAlarm(getApplicationContext());
        }else{
            Intent serviceIntent = new Intent(this, LocationService.class);
            stopService(serviceIntent);
        }
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(BasActivity.this);
        getLastLocation();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        simpleDateFormat.format(new Date());
        setTitle(AppState.appTitle);
        deviceStatus = (TextView)findViewById(R.id.textViewScanUp);
        llstatus=findViewById(R.id.statusLayout);
        fullhomelayout=findViewById(R.id.fullhomelayout);
        fullhomelayout.setVisibility(View.GONE);
        readentrypointwithlng();
        InitializeComponents();
        Settings.Secure.getString(CommonMethods.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        resetcount = 0;
        backspacecount = 0;
        restartcount = 0;
        networkFailCount =0;

        useSleepWakeFeature = CheckForSleep_n_Wake();
        if (useSleepWakeFeature) {

            tvstrength.setText("S");
            registerReceiver(broadcastReceiverScheduleAlarm, new IntentFilter("ScheduleAlarm"));
            registerReceiver(broadcastReceiverSleep, new IntentFilter("SleepCalled"));
            CheckFiles();
            SetAlarms();

        } else {

            tvstrength.setText("");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Intent intent = new Intent(getApplicationContext(), ScheduleAlarmReceiver.class);
            pendingIntentScheduleAlarm = PendingIntent.getBroadcast(getApplicationContext(),
                    0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntentScheduleAlarm);
        }

        if (AppState.rebootAlarmEnabled == true) {
            try {
                registerReceiver(broadcastReceiverScheduleAlarmForReboot, new IntentFilter("ScheduleAlarmReboot"));
                SetAlarmsForReboot();
            } catch (Exception e) {
            }
        }

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        mWakeLock.acquire();
    }


}
