package com.pelvirio.pelvirio_client;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.zxing.integration.android.IntentIntegrator;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimerTask;

public class BasActivity extends AppCompatActivity {

    String myTime, sTime, oTime, cTime, cstTime,ostTime,appcurrenttime, Pingtimecal,logTraceTime,AttmyTime,lastPingTime;
    Date r1, r2, r4, d1, d2, LC;
    int backspacecount;
    String child;
    int restartcount;
    int resetcount;
    Handler handlerat,handlersto;


    private String fType;
    private String Skey;
    private String Hmac;
    private String Data;
    private String Datatype;
    public static String roaming = "", roamingloc = "";
    Location location;
    private FusedLocationProviderClient fusedLocationClient;
    private GeofencingClient geofencingClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private SettingsClient mSettingsClient;

    private LocationManager locationManager;
    private LocationListener locationListener;


    private static final int REQUEST_CHECK_SETTINGS = 214;


    CheckBox agree;
    TextView aid;
    Button bck;
    Button b0, b1, b2, b3, b4, b5, b6, b7, b8, b9;

    int flag;
    private ImageView batteryImage, NetworkImage, connectionLoc, connectionImage;
    private TextView startatt, tvcharge, tvinternet, tvstrength, tvssid;
    boolean isConnected;
    IntentFilter acConnect,acDisconnect,acfaceConnect;

    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 100;
    private static final int REQUEST_CODE_PERMISSION = 1000;
    String[] txt = new String[]{"", "", "", ""};

    private TextView returnedText, txtBarcodeValue, returnedError;

    private Intent intentCapture, intentInfo;
    Button reset;

    private String dc, mc, ci, mi, serialNumber = "", deviceModel = "";
    public String dpid = "";
    String photoString, res, fpserial;
    private static final String DATE_FORMAT = "yyyyMMddHHmmss"; // Date format
    private static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding"; // AES encryption algorithm
    boolean fp = false, iris = false;
    String webUrlString, attendanceIdString, atdType, authRequestXml, entryPointName, entrypointID, apiUrlString,roaming_allowed,uplocorg;
    private String rdsId, rdsVer, bioSerialNumber;
    public static String pidDataXML = "";
    String attResult;
    String appNameString;
    TextView latitudeTextView;
    TextView longitTextView;
    public static UsbManager mManager;
    TextView mScannerInfo;
    public static final String ACTION_USB_PERMISSION = "com.aadhar.commonapi.USB_PERMISSION";

    PendingIntent pendingIntentScheduleAlarm, pendingIntentScheduleAlarmForReboot;

    FusedLocationProviderClient mFusedLocationClient;
    private String LOG_TAG = "VoiceRecognitionActivity";

    private IntentIntegrator intentIntegrator;
    ResultDialog sd;
    FingerScanDialog dialogscanfinger;
    CustomDialog customDialog;
    ThumbDownDialog dialogThumbdown;
    WaitDialog dialogwaitforauth;
    TermConditionDialog dialogTermCondition;
    OutOfServiceDialog outOfServiceDialog;
    TimerTask timerTask,timerVersionCheck,doAsynchronousTask,timerSingleVersionCheck;
    public static String DeviceInfoXml = "";
    int sleepHour,sleepMinute,wakeHour,wakeMinute;
    boolean isActive;
    AnnouncementDialog DialogAnnouncementda;

    Date cdate = new Date();
    boolean pingstatus=false;
    String last_server_check = "0", next_ping_counter = "";
    String update_flag = "N";
    TextView digitalClock, condition, deviceStatus;
    private final Handler handler = new Handler();
    String pingresponse ="start", messageOnPing, pingagain="PASS";
    boolean touched, disgeo =false,spoofing=false;
    private HashMap<String, Integer> userAttempts = new HashMap<>();

    boolean scanpressed, scanfinger, scannedAttached;
    boolean attendanceMarkingInProcess;
    boolean done;
    String lastAttendanceTime;
    private static final int BLOCK_THRESHOLD = 3;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 1;
    private static final int REQUEST_ENABLE_GPS = 516, REQUEST_LOCATION_PERMISSION =  1;


    int networkFailCount;
    boolean checkconnectivity;
    double timeinSecs,CapturetimeinSecs,attendancetimeinSecs;
    ScrollTextView headerText;
    LinearLayout llstatus;
    LinearLayout fullhomelayout;
    boolean logging;
    boolean newLayout;
    boolean wifiOn, screenon;
    boolean useSleepWakeFeature;
    boolean isInBackground = true;

    String fPing = "", webURL = "";
    String RdErrorcodes = "", remarks = "", fPingGeo = "";
    String Domainexist = "";

    String entrynameg = "";

    String mindistance = "0.00";
    String currentDatetimeentrypoint = "";
    String currentDatetimeGeoconfig = "";
    int PERMISSION_ID = 44;
    private Intent recognizerIntent;
    private PowerManager.WakeLock mWakeLock;
    String currentdatep,versioncheck_dialog="N";
    String parent_domain;
    String requeseStringlog;
    TextToSpeech t1;
    String serverdate, serverMsg;
    String mindistanceshow = "";

    String aidForAttendance, aidtext, base64Signature, date2, devicetypeos, locid, macAddress, userID, k;
    TextView txtAttendanceIDMessage;
    private long txnId;
    int randvalue;
    int AC = 0, MT = 0;
    int dbcounterupdater = 1;


    private final BroadcastReceiver acConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both power receivers take no action. They only match the broadcast action.
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)) {
                // nothing is done when power is connected
            }
        }
    };

    private final BroadcastReceiver acDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED)) {
                // nothing is done when power is disconnected
            }
        }
    };


    private TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            done = false;
            // Nothing happens until the typed ID reaches exactly Globals.attendanceIdLength
            // characters.
            if (aid.length() == Globals.attendanceIdLength) {
                scanfinger = false;
                // Attempts are counted per attendance ID in memory, so they are lost when the
                // activity is recreated. With BLOCK_THRESHOLD at 3, the first three full-length
                // entries of an ID pass (counts 0, 1, 2). The fourth is blocked, and its count is
                // removed so the next entry starts again at 0.
                int attempts = userAttempts.getOrDefault(aid.getEditableText().toString().toString(), 0);

                if (attempts >= BLOCK_THRESHOLD) {
                    ShowMessagetry("Please wait ", "Try again in 10 seconds.");
                    scanfinger = true;
                    // Unticking agreement here makes the next entry take the delayed agreement
                    // path instead of capture.
                    agree.setChecked(false);

                    userAttempts.remove(aid.getEditableText().toString().toString());

                } else {
                    userAttempts.put(aid.getEditableText().toString().toString(), attempts + 1);
                    scanfinger = false;
                }

                // Requesting the permission only starts the prompt. The location check below runs
                // immediately, without waiting for the user's answer.
                if (ContextCompat.checkSelfPermission(BasActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(BasActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions(BasActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    } else {
                        // No explanation needed; request the permission
                        ActivityCompat.requestPermissions(BasActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

                    }
                }
                // gps condition
                if (isLocationEnabled()) {
                    getLastLocation();

                    // scanCount goes up on every full-length entry while location is enabled,
                    // including entries blocked by the attempt limit.
                    Globals.scanCount = Globals.scanCount + 1;
                    if (!scanfinger) {

                        try {

                            aidForAttendance = aid.getEditableText().toString();
                            scanpressed = false;
                            scanpressed = true;
                            touched = true;
                            WindowManager.LayoutParams lp =
                                    getWindow().getAttributes();
                            getWindow().setAttributes(lp);

                            // An inactive device clears the typed ID and returns before
                            // attendanceMarkingInProcess is set.
                            if (!isActive) {
                                if (!isActive) {
                                    ShowMessage("ERROR", "Device ID: " + Globals.deviceId + " Status: '" + Globals.deviceStatus + "' is not allowed to mark attendance. Please contact Nodal officer.");
                                    aid.setText("");
                                }

                                return;
                            }
                            attendanceMarkingInProcess = true;

                            new File(getApplicationContext().getFilesDir() + File.separator + aidForAttendance + ".txt");

                            if (agree.isChecked()) {

                                if (!agree.isChecked()) {
                                    agree.setChecked(false);
                                }
                                // Calling run() on a Thread object runs the body on the current
                                // thread, here the UI thread, so capture starts before this method
                                // returns.
                                new Thread(new Runnable() {

                                    public void run() {
                                        getlatlongradius();
                                        // In self-only mode ("Y"), only Globals.selfAttendanceId
                                        // may capture, and r1 records the start time. Any value
                                        // other than "Y" or "N" also ends in the error message.
                                        if (Globals.selfAttendanceOnly.equals("Y") && Globals.selfAttendanceId.equals(aidForAttendance)) {
                                            captureFinger();
                                            r1 = new Date();
                                        } else if (Globals.selfAttendanceOnly.equals("N")) {
                                            captureFinger();
                                        } else {
                                            ShowMessage("ERROR", "Only self Attendance marking allowed on this device.");
                                            aid.setText("");
                                        }
                                    }
                                }).run();


                                return;
                            }

                            try {

                                // Without the agreement tick, a dialog is chosen after 2 seconds
                                // on the main looper. Other IDs get the agreement checkbox. The
                                // self ID gets it only when txt[0] equals txt[1], ignoring case.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!Globals.selfAttendanceId.equals(aidForAttendance)) {
                                            agreeCheckbox();
                                        } else if (txt[0].equalsIgnoreCase(txt[1])) {
                                            agreeCheckboxid();
                                        }
                                    }
                                }, 2000); // 2 seconds

                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                            ShowMessage("Error 5", "Please try again");
                        }
                    }
                } else {
                    // GPS is not enabled, prompt the user to enable it
                    checkAndPromptGPS();
                }
            } else if (aid.length() == Globals.attendanceIdLength) {

                ShowMessage("Please wait", "Biometric Device Initialization Error");
                if (Globals.selfAttendanceOnly.equals("N")) {
                    aid.setText("");
                }

            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    String userIDForLogTrace;


    BroadcastReceiver broadcastReceiverScheduleAlarmForReboot = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The reboot check reads the clock from Globals.currentDateTime, not from the system
            // clock, so it depends on that value being kept current.
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(Globals.currentDateTime);

            int dayHour = calendar.get(Calendar.HOUR_OF_DAY);
            int dayMinute = calendar.get(Calendar.MINUTE);

            // The reboot hours are spread evenly over the day, starting at the first reboot hour
            int hourMatched = 0;
            // The reboot hours are spaced 24 / rebootsPerDay apart using integer division. With 4
            // reboots and a first hour of 2 the gap is 6, giving hours 2, 8, 14 and 20. With 5
            // reboots the gap is 4. A rebootsPerDay of 0 throws ArithmeticException.
            int diff = 24 / Globals.rebootsPerDay;
            int rebootHour = Globals.firstRebootHour;
            // The loop runs rebootsPerDay + 1 times. For 4 reboots at a gap of 6 from hour 2, the
            // last pass gives 26, which wraps back to 2, so no new hour is added.
            for (int i = 0; i <= Globals.rebootsPerDay; i++) {
                rebootHour = Globals.firstRebootHour + (diff * i);

                // A single subtraction of 24 keeps the hour in 0..23 only while firstRebootHour +
                // diff * i stays below 48.
                if (rebootHour > 23) {
                    rebootHour = rebootHour - 24;
                }
                if (rebootHour == dayHour) {
                    hourMatched = 1;
                    break;
                }
            }

            // This is the time in milliseconds since Globals.appStartTime.
            long diff1 = Globals.currentDateTime.getTime() - Globals.appStartTime.getTime();
            // The % 60 keeps only the minutes within the current hour of uptime. For example, 95
            // minutes since start gives 35 here and 20 minutes gives 20, so the result is always
            // between 0 and 59.
            long diffMinutes = diff1 / (60 * 1000) % 60;

            // A reboot needs all four conditions together: a matching reboot hour, the exact
            // reboot minute, more than 9 reboot checks, and a minute-of-uptime value of at least
            // 30.
            if (hourMatched == 1 && dayMinute == Globals.rebootMinute && Globals.rebootCheckCount > 9 && diffMinutes >= 30) {
                Reboot();
            }
        }
    };

    BroadcastReceiver broadcastReceiverSleep = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            // Clearing these window flags allows the screen to turn off and the keyguard to return
            // once the activity is gone.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Toast.makeText(getApplicationContext(), "Going to Sleep.....", Toast.LENGTH_LONG).show();
            // This rebuilds the schedule PendingIntent with the same class and request code so
            // that AlarmManager.cancel matches the alarm already set.
            Intent intentScheduleAlarm = new Intent(getApplicationContext(), ScheduleAlarmReceiver.class);
            pendingIntentScheduleAlarm = PendingIntent.getBroadcast(getApplicationContext(), 0, intentScheduleAlarm, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManagerScheduleAlarm = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManagerScheduleAlarm.cancel(pendingIntentScheduleAlarm);


            // The activity is closed after the schedule alarm is cancelled, so no further sleep
            // checks run until the alarm is set again.
            finish();


        }
    };

    BroadcastReceiver broadcastReceiverScheduleAlarm = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Date date = new Date();
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(date);

            int dayHour = calendar.get(Calendar.HOUR_OF_DAY);
            int dayMinute = calendar.get(Calendar.MINUTE);
            int dayYrInt = calendar.get(Calendar.YEAR);
            int dayMonthInt = calendar.get(Calendar.MONTH);


            CommonMethods.SetApplicationContext(getApplicationContext());
            String calledWake = CommonMethods.GetFileData(getApplicationContext().getFilesDir() + File.separator + "calledWake.txt");
            String calledSleep = CommonMethods.GetFileData(getApplicationContext().getFilesDir() + File.separator + "calledSleep.txt");

            String lastSleepVal = CommonMethods.GetFileData(getApplicationContext().getFilesDir() + File.separator + "lastSleepCalled.txt");
            // The record has the form year:month:date:hour:minute, as written further down in this
            // receiver. The month is Calendar.MONTH, which counts from 0. Field 2 (the date) is
            // not read. If the file has fewer than 5 fields, indexing fails; a non-numeric field
            // makes parseInt throw NumberFormatException.
            String[] lastSleepArr = lastSleepVal.split("\\:");
            int lastCallSleepYrInt = Integer.parseInt(lastSleepArr[0]);
            int lastCallSleepMonthInt = Integer.parseInt(lastSleepArr[1]);
            int lastCallSleepHour = Integer.parseInt(lastSleepArr[3]);
            int lastCallSleeMinute = Integer.parseInt(lastSleepArr[4]);

            // Sleep starts only at the exact sleep hour and minute, and only when the year and
            // month match the last recorded sleep. It is also skipped when the recorded
            // hour:minute is the current one. This matters because the alarm re-arms every 30
            // seconds and so can land twice in the same minute.
            if (dayHour == sleepHour && dayMinute == sleepMinute && dayYrInt == lastCallSleepYrInt && dayMonthInt == lastCallSleepMonthInt
                    && (dayHour != lastCallSleepHour || (dayHour == lastCallSleepHour && dayMinute != lastCallSleeMinute) || (dayHour != lastCallSleepHour && dayMinute != lastCallSleeMinute))) {
                try {
                    // calledSleep.txt is set to "true" here. The else branch resets it to "false"
                    // on every pass that does not go to sleep.
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "calledSleep.txt")));
                    String content = "true";
                    bw.write(content);
                    bw.close();
                } catch (IOException e) {
                    Globals.fileErrorStatus = "E";
                }
                // The time is read again after the file write so that the stored record reflects
                // the moment the sleep was taken.
                date = new Date();
                calendar = GregorianCalendar.getInstance();
                calendar.setTime(date);

                dayHour = calendar.get(Calendar.HOUR_OF_DAY);
                dayMinute = calendar.get(Calendar.MINUTE);
                dayYrInt = calendar.get(Calendar.YEAR);
                dayMonthInt = calendar.get(Calendar.MONTH);
                int dayDate = calendar.get(Calendar.DATE);

                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "lastSleepCalled.txt")));
                    // This uses the same colon-separated layout that the parse above expects. The
                    // month stays zero-based to match Calendar.MONTH on the next read.
                    String content = dayYrInt + ":" + dayMonthInt + ":" + dayDate + ":" + dayHour + ":" + dayMinute;
                    bw.write(content);
                    bw.close();
                } catch (IOException e) {
                    Globals.fileErrorStatus = "E";
                }
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "sleepCheck.txt")));
                    String content = "true";
                    bw.write(content);
                    bw.close();
                } catch (IOException e) {
                    Globals.fileErrorStatus = "E";
                }
                Intent intentSleep = new Intent(getApplicationContext(), SleepReceiver.class);
                PendingIntent pendingIntentSleep = PendingIntent.getBroadcast(getApplicationContext(), 0, intentSleep, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManagerSleep = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
                // An RTC alarm set for the current time fires as soon as possible. It does not
                // wake the device if it is asleep.
                alarmManagerSleep.set(android.app.AlarmManager.RTC, System.currentTimeMillis(), pendingIntentSleep);

            } else {
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "calledWake.txt")));
                    String content = "false";
                    bw.write(content);
                    bw.close();
                } catch (IOException e) {
                    Globals.fileErrorStatus = "E";
                }
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "calledSleep.txt")));
                    String content = "false";
                    bw.write(content);
                    bw.close();
                } catch (IOException e) {
                    Globals.fileErrorStatus = "E";
                }
                // Request code 0 with the same receiver class builds a PendingIntent that matches
                // the one cancelled in the sleep receiver. That match is what lets the cancel stop
                // this loop.
                Intent intentScheduleAlarm = new Intent(getApplicationContext(), ScheduleAlarmReceiver.class);
                pendingIntentScheduleAlarm = PendingIntent.getBroadcast(getApplicationContext(), 0, intentScheduleAlarm, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManagerScheduleAlarm = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
                // The check re-arms itself 30 seconds later, so each minute is normally checked
                // about twice.
                alarmManagerScheduleAlarm.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 30000, pendingIntentScheduleAlarm);

            }

        }
    };


}
