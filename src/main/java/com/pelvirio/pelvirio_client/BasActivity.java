/*
 * Runs the attendance screen: keypad presses build an ID in aid, and once it reaches
 * AppState.idLength characters the text watcher checks location and consent before captureFace
 * asks an external face-capture service for PidData. onActivityResult reads that reply,
 * createXmlForAuth turns it into an Auth request, StartAttendanceMarkingProcess posts it on a
 * worker thread, and DisplayResult parses the answer into a result dialog. AsyncTask subclasses
 * exchange status, ping, geofence, entry-point, config, version and deregistration messages with
 * the server, while timers and alarm broadcasts drive the clock, status icons, sleep and reboot.
 * State is shared through instance fields, static AppState fields and small text files in the
 * app's files directory.
 */
package com.pelvirio.pelvirio_client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.zxing.integration.android.IntentIntegrator;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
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

/**
 * Activity that keeps its sleep and wake times in small text files under the app's files directory
 * and pushes location fixes into AppState.
 *
 * The activity drives the attendance screen: keypad ID entry, fingerprint capture, power and
 * network status, and periodic background jobs. All of its state is set in InitializeComponents.
 */
public class BasActivity extends AppCompatActivity {

    //-----variable and listener declaration code-----
    String myTime, sTime, oTime, cTime, cstTime,ostTime,appcurrenttime, Pingtimecal,logTraceTime,AttmyTime,lastPingTime;
    /**
     * captureStartDate and captureEndDate bound the capture step and are formatted into the log
     * trace by ErrorCallTimestamp; markingStartDate is stamped by captureFace and markingEndDate
     * by createXmlForAuth and DisplayResult, so their difference is the time from the start of
     * capture to the moment it is measured.
     */
    Date captureStartDate, captureEndDate, r4, markingStartDate, markingEndDate, LC;
    /**
     * Counts backspace presses in a row. Any digit press or a successful reset sets it back to 0,
     * and at 10 the backspace handler toggles WiFi and starts counting again.
     */
    int backspacecount;
    String child;
    /**
     * Set to 0 in onCreate; no other code here reads or changes it.
     */
    int restartcount;
    //----Button click tracker---------
    int resetcount;
    Handler handlerat,handlersto;


    /**
     * These five values are copied from the PidData reply in onActivityResult (the Resp fType, the
     * Skey text, the Hmac text, the Data text and its type attribute) and createXmlForAuth places
     * Skey, Hmac and Data into the Auth request, so they must be filled before that call.
     */
    private String fType;
    private String Skey;
    private String Hmac;
    private String Data;
    private String Datatype;
    public static String roaming = "", roamingloc = "";
    Location location;
    /**
     * Created in onCreate before the first requestLocationUpdates call, which dereferences it;
     * moving that call earlier than the assignment would throw a NullPointerException.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private GeofencingClient geofencingClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private SettingsClient mSettingsClient;

    /**
     * The platform location manager and GpsLocationListener are a second location source next to
     * the fused client. startLocationUpdates registers the listener, and the listener removes
     * itself after its first fix.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;


    /**
     * Request code for the system dialog that enableLocationSettings opens; onActivityResult
     * matches it to uncheck consent or fall back to the GPS settings screen.
     */
    private static final int REQUEST_CHECK_SETTINGS = 214;


    /**
     * The consent checkbox. ShowMessage unchecks it, so any error dialog shown through that method
     * also withdraws consent and the user must tick it again.
     */
    CheckBox agree;
    //-----------ID Input--------------------
    TextView aid;
    Button bck;
    //-------Declaration of Buttons---------------
    Button b0, b1, b2, b3, b4, b5, b6, b7, b8, b9;

    int flag;
    private ImageView batteryImage, NetworkImage, connectionLoc, connectionImage;
    private TextView startatt, tvcharge, tvinternet, tvstrength, tvssid;
    //----------Connection Status---------
    boolean isConnected;
    /**
     * Kept as fields so onResume can register the same receivers again with the same filters.
     */
    IntentFilter acConnect,acDisconnect,acfaceConnect;

    /**
     * PERMISSION_REQUEST_CODE and LOCATION_PERMISSION_REQUEST_CODE share the value 100, and
     * onRequestPermissionsResult answers a result with code 100 by starting platform location
     * updates.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 100;
    private static final int REQUEST_CODE_PERMISSION = 1000;
    /**
     * The delayed consent check in the text watcher compares the first two entries, ignoring case,
     * to decide whether agreeCheckboxid runs when the typed ID matches AppState.attendanceId.
     */
    String[] txt = new String[]{"", "", "", ""};

    private TextView returnedText, txtBarcodeValue, returnedError;

    private Intent intentCapture, intentInfo;
    Button reset;

    /**
     * Device details from the PidData DeviceInfo element. dc, mc, ci and deviceModel go into the
     * Auth request; serialNumber holds the srno attribute.
     */
    private String dc, mc, ci, mi, serialNumber = "", deviceModel = "";
    /**
     * The dpId attribute from the latest PidData. It is also sent in the server status request as
     * the first half of bio_device_id.
     */
    public String dpid = "";
    String photoString, res, fpserial;
    private static final String DATE_FORMAT = "yyyyMMddHHmmss"; // Date format
    private static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding"; // AES encryption algorithm
    boolean fp = false, iris = false;
    /**
     * authRequestXml is built by createXmlForAuth and posted by StartAttendanceMarkingProcess;
     * entrypointID and entryPointName come from EntryPointChangeTask and are sent by
     * SaveEntryPointListTask; roaming_allowed is set by GeofencePolicyTask and saved by
     * saveLatLongGeoDis; registrationInfoXml is loaded by readRegistrationInformation.
     */
    String webUrlString, attendanceIdString, atdType, authRequestXml, entryPointName, entrypointID, apiUrlString,roaming_allowed,registrationInfoXml;
    /**
     * rdsId and rdsVer come from the PidData DeviceInfo attributes and go into the Auth request;
     * bioSerialNumber comes from the first additional_info Param value and forms the second half
     * of bio_device_id.
     */
    private String rdsId, rdsVer, bioSerialNumber;
    /**
     * The latest raw reply from the capture service, read from the "response" extra in
     * onActivityResult.
     */
    public static String pidDataXML = "";
    /**
     * Written by the worker thread in StartAttendanceMarkingProcess and read on the UI thread in
     * DisplayResult, which runs only after the worker's post returns.
     */
    String attResult;
    String appNameString;
    TextView latitudeTextView;
    TextView longitTextView;
    /**
     * Obtained in InitializeComponents; static so other classes can read it without a reference to
     * this activity.
     */
    public static UsbManager mManager;
    TextView mScannerInfo;
    public static final String ACTION_USB_PERMISSION = "com.aadhar.commonapi.USB_PERMISSION";

    //pending intent for notification and reboot feature
    PendingIntent pendingIntentScheduleAlarm, pendingIntentScheduleAlarmForReboot;

    FusedLocationProviderClient mFusedLocationClient;
    private String LOG_TAG = "VoiceRecognitionActivity";

    private IntentIntegrator intentIntegrator;
    /**
     * A new result dialog is built on each DisplayResult call. When the reply asks for a geofence
     * update, showing it is deferred and GeofencePolicyTask shows this reference when it finishes.
     */
    DialogAttendance_Morpho resultDialog;
    //declaring fingerscandialog
    ShowCustomDialog dialogscanfinger;
    /**
     * One reference shared by several tasks and dialogs. Each new wait or loading dialog replaces
     * it, so a task that dismisses customDialog when it ends closes whichever dialog is current at
     * that moment.
     */
    CustomDialog customDialog;
    /**
     * Shown, not cancellable, by the two-second connectivity poll while no network is connected,
     * and cancelled by the same poll once one is.
     */
    ThumbDownDialog dialogThumbdown;
    /**
     * Shown while an Auth request is in flight and dismissed by DisplayResult or the error path of
     * StartAttendanceMarkingProcess.
     */
    WaitDialog dialogwaitforauth;
    //-----------Condition and Term-----------
    DialogTermCondition dialogTermCondition;
    DialogOutOfService outOfServiceDialog;
    /**
     * timerTask is the one-second clock task and is cancelled before a new one starts in onResume,
     * and before leaving the screen; timerVersionCheck is the latest connectivity polling task,
     * which DisplayResult cancels and recreates.
     */
    TimerTask timerTask,timerVersionCheck,doAsynchronousTask,timerSingleVersionCheck;
    public static String DeviceInfoXml = "";
    /**
     * Loaded by CheckFiles from sleepTime.txt and wakeTime.txt, defaulting to 22:00 and 7:00. The
     * ScheduleAlarm receiver compares the current hour and minute to sleepHour and sleepMinute.
     */
    int sleepHour,sleepMinute,wakeHour,wakeMinute;
    boolean isActive;
    AnnouncementDialog announcementDialog;

    Date cdate = new Date();
    /**
     * Whether the ping loop may send a ping. The first force_ping flag sets it: "Y" makes it true
     * and starts a ping, "N" makes it false.
     */
    boolean pingstatus=false;
    /**
     * last_server_check is the server's time from the last ping reply; next_ping_counter is its
     * "min,max" range of five-minute steps to the next ping.
     */
    String last_server_check = "0", next_ping_counter = "";
    /**
     * "Y" when this software version has no clstatus marker file yet or when AppState.osVersion
     * differs from the running OS release; it is sent as update_flag in the server status request.
     */
    String update_flag = "N";
    //------------Digital Clock------------
    TextView digitalClock, condition, deviceStatus;
    /**
     * Used only by callAsynchronousPingCheck for its repeating check, so
     * removeCallbacksAndMessages on it stops that loop without touching other handlers.
     */
    private final Handler handler = new Handler();
    /**
     * pingresponse is "start" while a ping may be sent, set to "end" when the ping check fires one
     * or a ping fails, and back to "start" after a successful reply. messageOnPing holds the WiFi
     * MAC read at start.
     */
    String pingresponse ="start", messageOnPing, pingagain="PASS";
    //-------Detect Touch on Screen-----------
    boolean touched, disgeo =false,spoofing=false;
    /**
     * Per-ID count of how many times that ID reached full length; see the text watcher for how it
     * blocks and releases an ID.
     */
    private HashMap<String, Integer> userAttempts = new HashMap<>();

    //Scanner Status
    boolean scanpressed, scanfinger, scannedAttached;
    /**
     * True from the start of a capture until DisplayResult handles the reply; the ping tasks do
     * not restart the header scroll while it is true.
     */
    boolean attendanceMarkingInProcess;
    boolean done;
    /**
     * Header fragment rebuilt by DisplayResult after each parsed reply; lastPingTime is rebuilt by
     * the ping tasks.
     */
    String lastAttendanceTime;
    private static final int BLOCK_THRESHOLD = 3;
    /**
     * These request codes all equal 1, so onRequestPermissionsResult cannot tell them apart and
     * every result with code 1 runs all three of its fine-location branches. REQUEST_ENABLE_GPS
     * (516) is the code for the location settings screen.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 1;
    private static final int REQUEST_ENABLE_GPS = 516, REQUEST_LOCATION_PERMISSION =  1;


    /**
     * Counts "Error" replies to the Auth request. The network switch runs only when it equals
     * exactly 3, and a parsed reply sets it back to 0.
     */
    int networkFailCount;
    boolean checkconnectivity;
    /**
     * timeinSecs is the measured time in seconds shown and sent as auth_response; the other two go
     * into the log trace built by ErrorCallTimestamp.
     */
    double timeinSecs,CapturetimeinSecs,attendancetimeinSecs;
    ScrollTextView headerText;
    LinearLayout llstatus;
    LinearLayout fullhomelayout;
    /**
     * Raised while an Auth request is in flight so StartAttendanceMarkingProcess ignores a second
     * call.
     */
    boolean logging;
    boolean newLayout;
    //------Current Screen ON or OFF--------
    boolean wifiOn, screenon;
    /**
     * Result of CheckForSleep_n_Wake, read once in onCreate.
     */
    boolean useSleepWakeFeature;
    boolean isInBackground = true;

    /**
     * fPing holds the whole force_ping text from the last parsed reply, with "P,N,N" as the reset
     * value. fPingGeo becomes "G" when its third flag is "Y", which holds back the result dialog
     * until the geofence update finishes.
     */
    String fPing = "", webURL = "";
    /**
     * RdErrorcodes keeps the last errCode from the capture service and is written as
     * capture_status in the log trace; remarks keeps the remarks field of the last reply.
     */
    String RdErrorcodes = "", remarks = "", fPingGeo = "";
    String Domainexist = "";

    String entrynameg = "";

    /**
     * Distance in meters to the chosen entry point as text, set by isWithinEntryPointRadius.
     * captureFace splits it on "." and shows two decimal digits, so the default "0.00" keeps that
     * split valid before any distance is known.
     */
    String mindistance = "0.00";
    String currentDatetimeentrypoint = "";
    /**
     * Time of the last registrationgeotag.txt write by saveLatLongGeoDis, in yyyy-MM-dd HH:mm:ss;
     * GeofancingUpdateTask reports it as client_config_datetime.
     */
    String currentDatetimeGeoconfig = "";
    int PERMISSION_ID = 44;
    private Intent recognizerIntent;
    /**
     * Partial wake lock acquired in onCreate, released and acquired again in onResume, released in
     * onPause.
     */
    private PowerManager.WakeLock mWakeLock;
    String currentdatep,versioncheck_dialog="N";
    String parent_domain;
    String requeseStringlog;
    TextToSpeech t1;
    /**
     * serverdate is the time the next ping is due, in yyyy-M-dd HH:mm:ss; serverMsg is the status
     * message from the server status reply shown in the header.
     */
    String serverdate, serverMsg;
    String mindistanceshow = "";

    /**
     * aidForAttendance is the ID captured when the field reached full length; DisplayResult names
     * an empty marker file after it. userID is read from the field when a reply arrives.
     */
    String aidForAttendance, aidtext, base64Signature, date2, devicetypeos, locid, macAddress, userID, k;
    //------Message on the Screen-----------
    TextView txtAttendanceIDMessage;
    /**
     * Set by createPidOptions to the current time in milliseconds, sent as the txnId parameter of
     * the capture request and reused by ErrorCallTimestamp so a failed capture log carries the
     * same number.
     */
    private long txnId;
    /**
     * Minutes until the next ping, chosen by PingTask; callAsynchronousPingCheck adds it to myTime
     * to get the due time.
     */
    int randvalue;
    /**
     * attendanceCount counts parsed replies. While it is at most maxAttendanceForPing (from the
     * server status reply), each reply's time replaces myTime, which moves the next ping due time.
     */
    int attendanceCount = 0, maxAttendanceForPing = 0;
    /**
     * Sent as db_counter_update in every ping. It grows by one after each successful ping reply
     * and returns to 1 when the server answers 0.
     */
    int dbcounterupdater = 1;


    /**
     * Registered in InitializeComponents and again in each onResume; onPause and onDestroy
     * unregister it, onDestroy ignoring any error.
     */
    private final BroadcastReceiver acConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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


    /**
     * Runs on every change to aid, including setText from the keypad buttons and clearing the
     * field; almost all of its work happens only when the text length equals AppState.idLength.
     */
    private TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Cleared on every change; nothing in this activity reads it back.
            done = false;
            // Nothing happens until the typed ID reaches exactly AppState.idLength
            // characters.
            if (aid.length() == AppState.idLength) {
                scanfinger = false;
                // Example for one ID with BLOCK_THRESHOLD 3: the first three completions store 1,
                // 2 and 3; the fourth reads 3, is blocked and the entry is removed; the fifth
                // starts over at 1.
                int attempts = userAttempts.getOrDefault(aid.getEditableText().toString().toString(), 0);

                // A blocked ID shows a 10-second message without a button, sets scanfinger so
                // capture is skipped below and unchecks consent. Removing the entry is what lets
                // the next attempt through.
                if (attempts >= BLOCK_THRESHOLD) {
                    ShowMessagetry("Please wait ", "Try again in 10 seconds.");
                    scanfinger = true;
                    agree.setChecked(false);

                    userAttempts.remove(aid.getEditableText().toString().toString());

                } else {
                    userAttempts.put(aid.getEditableText().toString().toString(), attempts + 1);
                    scanfinger = false;
                }

                // The permission request is asynchronous, so this method does not wait for the
                // answer and goes on to check location services at once.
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
                    // This only starts fused location updates; the coordinates arrive later
                    // through locationCallback, so a later step may still read the previous fix.
                    getLastLocation();

                    // Counted whenever location is on at full length, including attempts that the
                    // block above stops.
                    AppState.scanCount = AppState.scanCount + 1;
                    if (!scanfinger) {

                        try {

                            // The ID is copied here because the field may be cleared or changed
                            // before the reply comes back.
                            aidForAttendance = aid.getEditableText().toString();
                            scanpressed = false;
                            scanpressed = true;
                            touched = true;
                            WindowManager.LayoutParams lp =
                                    getWindow().getAttributes();
                            getWindow().setAttributes(lp);

                            // An inactive device shows the error, clears the field and leaves
                            // before attendanceMarkingInProcess is set, so the header scroll is
                            // not held.
                            if (!isActive) {
                                if (!isActive) {
                                    ShowMessage("ERROR", "Device ID: " + AppState.deviceId + " Status: '" + AppState.deviceStatus + "' is not allowed to mark attendance. Please contact Nodal officer.");
                                    aid.setText("");
                                }

                                return;
                            }
                            attendanceMarkingInProcess = true;

                            new File(getApplicationContext().getFilesDir() + File.separator + aidForAttendance + ".txt");

                            // With consent already ticked capture starts now; otherwise the
                            // delayed prompt below asks for consent.
                            if (agree.isChecked()) {

                                if (!agree.isChecked()) {
                                    agree.setChecked(false);
                                }
                                new Thread(new Runnable() {

                                    public void run() {
                                        getlatlongradius();
                                        // In self-only mode ("Y"), only AppState.registeredAttId
                                        // may capture, and captureStartDate records the start time. Any value
                                        // other than "Y" or "N" also ends in the error message.
                                        if (AppState.onlySelfAttendance.equals("Y") && AppState.registeredAttId.equals(aidForAttendance)) {
                                            captureFace();
                                            captureStartDate = new Date();
                                        } else if (AppState.onlySelfAttendance.equals("N")) {
                                            captureFace();
                                        } else {
                                            ShowMessage("ERROR", "Only self Attendance marking allowed on this device.");
                                            aid.setText("");
                                        }
                                    }
                                }).run();


                                // Returning here skips the delayed consent prompt, which is only
                                // for the unticked case.
                                return;
                            }

                            try {

                                // After 2 seconds on the main thread: if the typed ID differs from
                                // AppState.attendanceId, agreeCheckbox re-enables the keypad and
                                // asks for consent; if it matches, agreeCheckboxid does the same
                                // only when txt[0] equals txt[1] ignoring case.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!AppState.attendanceId.equals(aidForAttendance)) {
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
            } else if (aid.length() == AppState.idLength) {

                ShowMessage("Please wait", "Biometric Device Initialization Error");
                if (AppState.onlySelfAttendance.equals("N")) {
                    aid.setText("");
                }

            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    String userIDForLogTrace;


    /**
     * Runs for each "ScheduleAlarmReboot" broadcast while registered; the reboot alarm is set by
     * SetAlarmsForReboot with a 35-second period.
     */
    BroadcastReceiver broadcastReceiverScheduleAlarmForReboot = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The reboot check reads the clock from AppState.currentDate, not from the system
            // clock, so it depends on that value being kept current.
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(AppState.currentDate);

            int dayHour = calendar.get(Calendar.HOUR_OF_DAY);
            int dayMinute = calendar.get(Calendar.MINUTE);

            // The reboot hours are spread evenly over the day, starting at the first reboot hour
            int hourMatched = 0;
            // Example: rebootHour 2 and rebootFrequency 3 give diff 8 and candidate hours 2, 10,
            // 18 and 26, which wraps to 2; the loop runs rebootFrequency + 1 times, so the last
            // candidate repeats the first. A rebootFrequency of 0 would throw ArithmeticException
            // here.
            int diff = 24 / AppState.rebootFrequency;
            int rebootHour = AppState.rebootHour;
            for (int i = 0; i <= AppState.rebootFrequency; i++) {
                rebootHour = AppState.rebootHour + (diff * i);

                if (rebootHour > 23) {
                    rebootHour = rebootHour - 24;
                }
                if (rebootHour == dayHour) {
                    hourMatched = 1;
                    break;
                }
            }

            // This is the time in milliseconds since AppState.startTime.
            long uptimeMillis = AppState.currentDate.getTime() - AppState.startTime.getTime();
            // The whole uptime in minutes: 95 minutes since start gives 95.
            long diffMinutes = uptimeMillis / (60 * 1000);

            // A reboot needs all four conditions together: a matching reboot hour, the exact
            // reboot minute, more than 9 reboot checks, and at least 30 minutes of uptime.
            AppState.rebootCheckCount++;
            if (hourMatched == 1 && dayMinute == AppState.rebootMinute && AppState.rebootCheckCount > 9 && diffMinutes >= 30) {
                Reboot();
            }
        }
    };

    /**
     * Runs for each "SleepCalled" broadcast: it lets the screen turn off and lock again, stops the
     * self-rearming schedule alarm and closes the activity.
     */
    BroadcastReceiver broadcastReceiverSleep = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Toast.makeText(getApplicationContext(), "Going to Sleep.....", Toast.LENGTH_LONG).show();
            Intent intentScheduleAlarm = new Intent(getApplicationContext(), ScheduleAlarmReceiver.class);
            // A PendingIntent for the same receiver class with request code 0 matches the one
            // SetAlarms and the schedule receiver use, so cancel removes that pending alarm.
            pendingIntentScheduleAlarm = PendingIntent.getBroadcast(getApplicationContext(), 0, intentScheduleAlarm, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManagerScheduleAlarm = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManagerScheduleAlarm.cancel(pendingIntentScheduleAlarm);


            finish();


        }
    };

    /**
     * Runs for each "ScheduleAlarm" broadcast. Inside the sleep minute it records the sleep and
     * fires SleepReceiver; at any other time it resets the markers and sets the same alarm again
     * 30 seconds ahead, which is what keeps the check going.
     */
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
            int dayDateInt = calendar.get(Calendar.DATE);


            CommonMethods.SetApplicationContext(getApplicationContext());
            String calledWake = CommonMethods.GetFileData(getApplicationContext().getFilesDir() + File.separator + "calledWake.txt");
            String calledSleep = CommonMethods.GetFileData(getApplicationContext().getFilesDir() + File.separator + "calledSleep.txt");

            String lastSleepVal = CommonMethods.GetFileData(getApplicationContext().getFilesDir() + File.separator + "lastSleepCalled.txt");
            // The record has the form year:month:date:hour:minute, as written further down in this
            // receiver. The month is Calendar.MONTH, which counts from 0. If the file has fewer
            // than 5 fields, indexing fails; a non-numeric field makes parseInt throw
            // NumberFormatException.
            String[] lastSleepArr = lastSleepVal.split("\\:");
            int lastCallSleepYrInt = Integer.parseInt(lastSleepArr[0]);
            int lastCallSleepMonthInt = Integer.parseInt(lastSleepArr[1]);
            int lastCallSleepDateInt = Integer.parseInt(lastSleepArr[2]);
            int lastCallSleepHour = Integer.parseInt(lastSleepArr[3]);
            int lastCallSleeMinute = Integer.parseInt(lastSleepArr[4]);

            // Sleep starts only at the exact sleep hour and minute. It is skipped when the recorded
            // sleep is this same minute of this same day. This matters because the alarm re-arms
            // every 30 seconds and so can land twice in the same minute.
            if (dayHour == sleepHour && dayMinute == sleepMinute && (dayYrInt != lastCallSleepYrInt || dayMonthInt != lastCallSleepMonthInt || dayDateInt != lastCallSleepDateInt
                    || dayHour != lastCallSleepHour || (dayHour == lastCallSleepHour && dayMinute != lastCallSleeMinute) || (dayHour != lastCallSleepHour && dayMinute != lastCallSleeMinute))) {
                // Written before the sleep record so calledSleep.txt says "true" while the sleep
                // is in progress.
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "calledSleep.txt")));
                    String content = "true";
                    bw.write(content);
                    bw.close();
                } catch (IOException e) {
                    AppState.fileErrorFlag = "E";
                }
                // The clock is read again so the stored record reflects the moment of writing.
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
                    // Written with the same field order the split above expects: year, zero-based
                    // month, day, hour, minute. A sleep at 22:00 on the sixteenth of the sixth
                    // month stores the year followed by ":5:16:22:0".
                    String content = dayYrInt + ":" + dayMonthInt + ":" + dayDate + ":" + dayHour + ":" + dayMinute;
                    bw.write(content);
                    bw.close();
                } catch (IOException e) {
                    AppState.fileErrorFlag = "E";
                }
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "sleepCheck.txt")));
                    String content = "true";
                    bw.write(content);
                    bw.close();
                } catch (IOException e) {
                    AppState.fileErrorFlag = "E";
                }
                Intent intentSleep = new Intent(getApplicationContext(), SleepReceiver.class);
                PendingIntent pendingIntentSleep = PendingIntent.getBroadcast(getApplicationContext(), 0, intentSleep, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManagerSleep = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
                // An RTC alarm at the current time delivers the SleepReceiver broadcast as soon as
                // possible without waking the device if it is asleep.
                alarmManagerSleep.set(android.app.AlarmManager.RTC, System.currentTimeMillis(), pendingIntentSleep);

            } else {
                // Outside the sleep minute both markers are reset so the next sleep minute starts
                // from a clean state.
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "calledWake.txt")));
                    String content = "false";
                    bw.write(content);
                    bw.close();
                } catch (IOException e) {
                    AppState.fileErrorFlag = "E";
                }
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "calledSleep.txt")));
                    String content = "false";
                    bw.write(content);
                    bw.close();
                } catch (IOException e) {
                    AppState.fileErrorFlag = "E";
                }
                Intent intentScheduleAlarm = new Intent(getApplicationContext(), ScheduleAlarmReceiver.class);
                pendingIntentScheduleAlarm = PendingIntent.getBroadcast(getApplicationContext(), 0, intentScheduleAlarm, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManagerScheduleAlarm = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
                // 30000 ms means the sleep minute is checked about twice per minute; an RTC alarm
                // does not wake the device, so a sleeping device may deliver it late.
                alarmManagerScheduleAlarm.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 30000, pendingIntentScheduleAlarm);

            }

        }
    };

    // Loads the stored settings files, creating any missing one with its default contents.
    private void CheckFiles()
    {
        // Each settings file is read in full; any failure, whether missing file, unreadable text
        // or a value that is not "hour:minute" with numbers, leads to writing the default, which
        // replaces the file's old content.
        boolean success = false;

        try
        {
            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "wakeTime.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder text = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
            reader.close();

            // For "7:30" this gives wakeHour 7 and wakeMinute 30; a value like "7" has no second
            // part, so the index throws and the default "7:0" is written.
            String[] timeParts = text.toString().split("\\:");
            wakeHour = Integer.parseInt(timeParts[0]);
            wakeMinute = Integer.parseInt(timeParts[1]);

            success = true;
        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {
                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "wakeTime.txt");
                writer = new BufferedWriter(new FileWriter(file));

                String value = "7:0";
                writer.write(value);
                wakeHour = 7;
                wakeMinute = 0;

                writer.close();
            }
            catch (IOException e){ AppState.statusFlag = "E"; }
        }

        success = false;

        try
        {

            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "sleepTime.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder text = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
            reader.close();

            // Same "hour:minute" format as wakeTime.txt; a failure writes the default 22:0.
            String[] timeParts = text.toString().split("\\:");
            sleepHour = Integer.parseInt(timeParts[0]);
            sleepMinute = Integer.parseInt(timeParts[1]);

            success = true;
        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {
                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "sleepTime.txt");
                writer = new BufferedWriter(new FileWriter(file));

                String value = "22:0";
                writer.write(value);
                sleepHour = 22;
                sleepMinute = 0;

                writer.close();
            }
            catch (IOException e){ AppState.statusFlag = "E"; }
        }

        // Only whether calledWake.txt can be read matters here; its content is ignored.
        success = false;

        try
        {

            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "calledWake.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder text = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
            reader.close();

            success = true;
        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {
                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "calledWake.txt");
                writer = new BufferedWriter(new FileWriter(file));

                String value = "false";
                writer.write(value);

                writer.close();
            }
            catch (IOException e){ AppState.statusFlag = "E"; }
        }

        // sleepCheck.txt is created with "false" when missing; the schedule receiver writes "true"
        // into it when a sleep starts.
        success = false;

        try
        {

            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "sleepCheck.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder text = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
            reader.close();
            success = true;

        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {
                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "sleepCheck.txt");
                writer = new BufferedWriter(new FileWriter(file));

                String value = "false";
                writer.write(value);

                writer.close();
            }
            catch (IOException e){ AppState.statusFlag = "E"; }
        }

        success = false;

        try
        {

            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "calledWake.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder text = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
            reader.close();

            success = true;
        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {
                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "calledWake.txt");
                writer = new BufferedWriter(new FileWriter(file));

                String value = "false";
                writer.write(value);

                writer.close();
            }
            catch (IOException e){ AppState.statusFlag = "E"; }
        }

        // When lastSleepCalled.txt is missing it is seeded with the current time in the five-field
        // form the schedule receiver parses, so that receiver does not fail on its first run. If
        // the app starts inside the sleep minute, that seed makes the receiver skip sleep for that
        // minute.
        success = false;

        try
        {

            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "lastSleepCalled.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder text = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
            reader.close();

            success = true;
        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {
                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "lastSleepCalled.txt");
                writer = new BufferedWriter(new FileWriter(file));

                Date date = new Date();
                Calendar mcurrentTime = GregorianCalendar.getInstance();
                mcurrentTime.setTime(date);

                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                int year = mcurrentTime.get(Calendar.YEAR);
                int month = mcurrentTime.get(Calendar.MONTH);
                int day = mcurrentTime.get(Calendar.DATE);

                String value = String.valueOf(year) + ":" + String.valueOf(month) + ":" + String.valueOf(day) + ":" + String.valueOf(hour) + ":" + String.valueOf(minute);
                writer.write(value);
                writer.close();
            }
            catch (IOException e) { AppState.statusFlag = "E"; }
        }
    }

    private boolean CheckForSleep_n_Wake()
    {
        // Returns true only when useSleepWake.txt, with its lines joined without separators, is
        // exactly "true"; a file holding "true" followed by a newline also counts. A missing file
        // is created with "false".
        boolean result;

        String text = "false";

        boolean success = false;
        try
        {

            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "useSleepWake.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder tempString = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                tempString.append(line);
            }
            text = tempString.toString();
            reader.close();

            success = true;

        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {

                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "useSleepWake.txt");
                writer = new BufferedWriter(new FileWriter(file));

                String outStr = "false";
                writer.write(outStr);

                writer.close();

            }
            catch (IOException e)
            {
                AppState.statusFlag = "E";
            }
        }

        // Any other content, such as "TRUE" or "yes", gives false.
        if (text.equals("false"))
        {
            result = false;
        }
        else
        {
            if (text.equals("true"))
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Stamped by the consent checkbox handler after captureFace returns.
     */
    Date captureStartTime;

    //-----------Initializing all Components---------------

    private void InitializeComponents() {
        //-----Checking for WiFi On/Off
        try {
            // wifiOn starts true unless getting the WiFi service throws; the connection type check
            // further down sets it again from AppState.connectionType.
            WifiManager wmgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiOn = true;
        } catch (Exception ex) {
            wifiOn = false;
        }

        isConnected = false;
        touched = false;
        scanpressed = true;
        screenon = true;

        scannedAttached = false;
        attendanceMarkingInProcess = false;
        lastPingTime = "    Last Ping Time:N/A";
        lastAttendanceTime = "    Last Attendance Time:N/A";
        serverMsg = "";

        Date dt = new Date();
        // referenceTime starts ten minutes in the past: 10 * 60000 is 600000 ms before now.
        AppState.referenceTime = new Date(dt.getTime() - 10 * 60000);
        AppState.lastServerCheckTime = null;

        IntentFilter batteryIntent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED intent only returns
        // the last battery broadcast; nothing stays registered. EXTRA_PLUGGED falls back to -1
        // when absent, which matches neither charger type.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, batteryIntent);
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;

        // These registrations are repeated in onResume; onPause and onDestroy remove them.
        acConnect = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        this.registerReceiver(this.acConnectReceiver, acConnect);
        acDisconnect = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
        this.registerReceiver(this.acDisconnectReceiver, acDisconnect);

        //---retrieve AC status---
        if (usbCharge == true || acCharge == true) {
            batteryImage = findViewById(R.id.imageView2);
            batteryImage.setImageResource(R.drawable.acon_new);
        } else {
            batteryImage = findViewById(R.id.imageView2);
            batteryImage.setImageResource(R.drawable.acoff_new);
        }

        //--getting the mac address
        try {

            // If reading the MAC fails, a placeholder MAC is used and an error dialog is shown.
            macAddress = CommonMethods.GetWiFiMac();

            messageOnPing = macAddress;
        } catch (Exception e) {
            macAddress = "02:00:00:00:00:00";
            ShowMessage("ERROR", "Error!!Turn On WiFi-" + e.toString());

        }

        // These views are found before the background jobs below start, so their first ticks can
        // update the icons.
        connectionImage = findViewById(R.id.imageViewConnection);
        NetworkImage = findViewById(R.id.imageViewInternet);
        connectionLoc = findViewById(R.id.imageViewLocation);

        txtBarcodeValue = findViewById(R.id.txtBarcodeValue);
        txtBarcodeValue.setText("PERSONAL BAS DEVICE ID: " + AppState.deviceId);
        // Starts the background jobs in this order: server status (with a wait dialog), the
        // one-second clock, the two-second connectivity poll, the offline ping, the RD update when
        // its marker file is missing, the error log upload after 30 minutes, the ten-second
        // location icon poll and the credential refresh every 170 seconds. Timer ticks are posted
        // to the main looper, so they run after this method returns.
        callAsynchronousServerStatus();
        callAsynchronousTimer();
        checkavailableconnection();
        callAsynchronousPingRestart();
        callupdaredevicerd();
        devicErrorLog();
        locationstatus();
        callcred();

        agree = findViewById(R.id.checkBox1);
        condition = findViewById(R.id.conditions);
        // Shows the terms for 10 seconds; Dialog.dismiss called from the timer thread is handed to
        // the dialog's own thread.
        condition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTermCondition.show();
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    public void run() {
                        dialogTermCondition.dismiss(); // close the dialog after 10 seconds
                        t.cancel(); // also stop the timer thread
                    }
                }, 10000);
            }
        });
        // Runs on every tap, whether it ticks or unticks the box; captureFace reads
        // agree.isChecked() itself and, when it is unticked, asks for consent.
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fingerprint capture starts only when the ID has exactly AppState.idLength
                // characters. Shorter input makes the checkbox tap do nothing.
                if (aid.length() == AppState.idLength) {
                    if (isLocationEnabled()) {
                        captureFace();
                        // The capture start time is stamped after captureFace() returns, not
                        // before the call.
                        captureStartTime = new Date();
                    } else {
                        checkAndPromptGPS();
                    }

                }
            }
        });
        //------------Button Initialization--------------

        b1 = findViewById(R.id.b1);
        b2 = findViewById(R.id.b2);
        b3 = findViewById(R.id.b3);
        b4 = findViewById(R.id.b4);
        b5 = findViewById(R.id.b5);
        b6 = findViewById(R.id.b6);
        b7 = findViewById(R.id.b7);
        b8 = findViewById(R.id.b8);
        b9 = findViewById(R.id.b9);
        b0 = findViewById(R.id.b0);
        txtAttendanceIDMessage = findViewById(R.id.textView1);
        tvssid = findViewById(R.id.textViewssid);
        tvstrength = findViewById(R.id.textViewWiFiStrength);
        tvstrength.setText("");
        tvinternet = findViewById(R.id.textViewInternet);
        tvinternet.setText("");
        tvcharge = findViewById(R.id.textViewCharge);
        digitalClock = findViewById(R.id.digitalClock1);
        headerText = findViewById(R.id.textViewHeader);
        headerText.setText(AppState.deviceDescription);

        headerText.startScroll();
        // The cast matches the EditText in the layout; the field type stays TextView.
        aid = (EditText) findViewById(R.id.editTextID);

        // Disabling the field stops typing on the soft keyboard; the keypad buttons still change
        // it through setText, which works on a disabled view.
        if (AppState.idInputEnabled) {
            aid.setEnabled(true);
        } else {
            aid.setEnabled(false);

        }
        aid.addTextChangedListener(inputTextWatcher);
        // The length filter caps typed and button-appended text at AppState.idLength. Extra
        // digit presses past that length leave the ID unchanged.
        aid.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppState.idLength)});

        bck = findViewById(R.id.bck);
        reset = findViewById(R.id.reset);

        // Both dialogs are not cancellable, so Back cannot close them while a capture or request
        // is running.
        dialogscanfinger = new ShowCustomDialog(this);
        dialogscanfinger.setCancelable(false);
        dialogwaitforauth = new WaitDialog(this);
        dialogwaitforauth.setCancelable(false);

        outOfServiceDialog = new DialogOutOfService(this);

        logging = false;

        // The label follows AppState.connectionType: "W" shows the WiFi SSID, "M" shows Mobile,
        // anything else shows no connection.
        if (AppState.connectionType.equals("W")) {
            tvssid.setText("WiFi-" + CommonMethods.getCurrentSsid(getApplicationContext()));
            wifiOn = true;
        } else if (AppState.connectionType.equals("M")) {
            tvssid.setText("Mobile");
            wifiOn = false;
        } else {
            tvssid.setText("Connection:None");
            wifiOn = false;
        }


        DeviceStatusChecker dsc = new DeviceStatusChecker(this);
        dsc.checkStatus();
        boolean isdeviceRegister = dsc.isRegistered;

        // PingTask shows the valid-attendance message instead of the out-of-service message while
        // this is true.
        scannedAttached = true;

        mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.aadhar.commonapi.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // Each digit button works the same way: mark the screen as touched, vibrate for 100 ms,
        // append its digit while AppState.inputLockFlag is "N", disable the field and reset both
        // press counters. Appending fires the text watcher, and the length filter drops digits
        // past AppState.idLength, so with idLength 4 the text "1234" stays "1234" on a fifth
        // press.
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                String getid = aid.getEditableText().toString();
                // A digit is appended only while AppState.inputLockFlag is "N". While the input
                // is locked, presses still vibrate and reset both counters.
                if (AppState.inputLockFlag.equals("N")) {
                    aid.setText(getid + "1");
                    // Disabling the field after each press keeps the soft keyboard from editing
                    // the ID; agreeCheckbox re-enables only the buttons.
                    aid.setEnabled(false);
                }
                resetcount = 0;
                backspacecount = 0;
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                String getid = aid.getEditableText().toString();
                if (AppState.inputLockFlag.equals("N")) {
                    aid.setText(getid + "2");
                    aid.setEnabled(false);
                }
                resetcount = 0;
                backspacecount = 0;
            }
        });
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                String getid = aid.getEditableText().toString();
                if (AppState.inputLockFlag.equals("N")) {
                    aid.setText(getid + "3");
                    aid.setEnabled(false);
                }
                resetcount = 0;
                backspacecount = 0;
            }
        });
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();

                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                String getid = aid.getEditableText().toString();
                if (AppState.inputLockFlag.equals("N")) {
                    aid.setText(getid + "4");
                    aid.setEnabled(false);
                }
                resetcount = 0;
                backspacecount = 0;
            }
        });
        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                String getid = aid.getEditableText().toString();
                if (AppState.inputLockFlag.equals("N")) {
                    aid.setText(getid + "5");
                    aid.setEnabled(false);
                }
                resetcount = 0;
                backspacecount = 0;
            }
        });
        b6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                String getid = aid.getEditableText().toString();
                if (AppState.inputLockFlag.equals("N")) {
                    aid.setText(getid + "6");
                    aid.setEnabled(false);
                }
                resetcount = 0;
                backspacecount = 0;
            }
        });
        b7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                String getid = aid.getEditableText().toString();
                if (AppState.inputLockFlag.equals("N")) {
                    aid.setText(getid + "7");
                    aid.setEnabled(false);
                }
                resetcount = 0;
                backspacecount = 0;
            }
        });
        b8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                String getid = aid.getEditableText().toString();
                if (AppState.inputLockFlag.equals("N")) {
                    aid.setText(getid + "8");
                    aid.setEnabled(false);
                }
                resetcount = 0;
                backspacecount = 0;
            }
        });
        b9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();

                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                String getid = aid.getEditableText().toString();
                if (AppState.inputLockFlag.equals("N")) {
                    aid.setText(getid + "9");
                    aid.setEnabled(false);
                }
                resetcount = 0;
                backspacecount = 0;
            }
        });
        b0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                String getid = aid.getEditableText().toString();
                if (AppState.inputLockFlag.equals("N")) {
                    // Here the field is disabled before its text is set, the reverse of the other
                    // digit buttons; the text watcher fires either way.
                    aid.setEnabled(false);
                    aid.setText(getid + "0");
                }
                resetcount = 0;
                backspacecount = 0;
            }
        });
        // Removes the last character when the ID has two or more, and clears it at exactly one; an
        // empty field is left unchanged. Example: "1234" becomes "123".
        bck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                int length = aid.getEditableText().length();
                if (length > 1) {
                    String getid = aid.getEditableText().toString();
                    if (AppState.inputLockFlag.equals("N")) {
                        String setid = getid.substring(0, length - 1);
                        aid.setText(setid);
                    }

                }
                if (length == 1) {
                    if (AppState.inputLockFlag.equals("N")) {
                        aid.setText("");
                    }
                }
                resetcount = 0;
                // The counter grows even while input is locked, since only the text change depends
                // on AppState.inputLockFlag.
                backspacecount++;
                // ten presses of backspace in a row toggle WiFi
                if (backspacecount == 10) {
                    backspacecount = 0;
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

                    // The toggle follows the wifiOn flag this activity keeps, not the adapter's
                    // real state, so both can disagree after a change made outside this screen.
                    if (wifiOn == true) {
                        wifiManager.setWifiEnabled(false);
                        wifiOn = false;
                    } else {
                        wifiManager.setWifiEnabled(true);
                        wifiOn = true;
                    }
                }
            }
        });
        // Clears the ID and re-enables every keypad button, but only while input is unlocked;
        // resetcount grows only in that case, and any digit or backspace press sets it back to 0.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(80);
                if (AppState.inputLockFlag.equals("N")) {
                    aid.setText("");
                    b1.setEnabled(true);
                    b2.setEnabled(true);
                    b3.setEnabled(true);
                    b4.setEnabled(true);
                    b5.setEnabled(true);
                    b6.setEnabled(true);
                    b7.setEnabled(true);
                    b8.setEnabled(true);
                    b9.setEnabled(true);
                    b0.setEnabled(true);
                    bck.setEnabled(true);
                    backspacecount = 0;
                    resetcount++;
                }
                // ten presses of reset in a row restart WiFi
                if (resetcount == 10) {
                    resetcount = 0;
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

                    wifiManager.setWifiEnabled(false);
                    wifiManager.setWifiEnabled(true);
                    wifiOn = true;
                }
            }
        });

    }

//saveDomainDetails
	
	private boolean SaveDomainDetails(String data) {
		// Writes notificationtime.txt as 16 fields joined by "###": domainDetail1 to
		// domainDetail14, then data as the fifteenth field, then domainDetail16.
		// readNotificationTimes reads that layout back, so the first four fields must be
		// "hour:minute" texts and data lands in AppState.notifyEntry14.
		BufferedWriter writer = null;
		boolean saved;
		try {

			writer = new BufferedWriter(new FileWriter(new File(getApplicationContext()
					.getFilesDir()
					+ File.separator
					+ "notificationtime.txt")));
			writer.write(AppState.domainDetail1+"###"+AppState.domainDetail2+"###"+AppState.domainDetail3+"###"+AppState.domainDetail4+"###"+AppState.domainDetail5+"###"+AppState.domainDetail6+"###"+
					AppState.domainDetail7+"###"+AppState.domainDetail8+"###"+AppState.domainDetail9+"###"+AppState.domainDetail10+"###"+AppState.domainDetail11+"###"+AppState.domainDetail12+"###"+
					AppState.domainDetail13+"###"+AppState.domainDetail14+"###"+
					data+"###"+
					AppState.domainDetail16);
			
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
		
		// Runs even when the write failed, so AppState then reloads whatever the file held before.
		readNotificationTimes();
		return saved;
	}
	

private boolean SaveEntryPoint(String data) {
		
		
		// Writes the text as given; readentrypointglobalentrypoint then splits it on "$", so
		// "E12$Main Gate" sets AppState.entryPoint to "E12" and AppState.globalEntryPoint to "Main
		// Gate". Extra "$" signs split further and only the first two parts are kept.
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
	
	
	// Stores the entry point change time as given; unlike the other save methods it reads nothing
	// back.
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


	private boolean SaveEntryPointwithlng(String data) {
		
		
		// Stores the entry list text that findShortestDistance later splits on ",";
		// readentrypointwithlng copies the file into AppState.entryPointLong after every write.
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
 * After writing registrationInformation.txt, readRegistrationInformation() runs unconditionally.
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
		
		// Reloading here means a later updateXMLParameter or updateoffcbuildingname edits the
		// document just written.
		readRegistrationInformation();
		return saved;
		
	}

private boolean Savelocchangepermission(String data) {
	
	
	// Stores the location change permission text, normally "Y" or "N", and reloads it into
	// AppState.locationChangePermission.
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

private boolean Saveclientname(String data1, String data2, String data3) {
	// AppState is updated before the write, so the names apply even when saving fails.
	// readparentdomain then reloads the same three fields; if the text splits into fewer than
	// three parts, for example "a###b###" with an empty third name, the read throws and the values
	// set here stay.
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

private boolean Saveroaminallowed(String data) {
	
	// An empty policy falls back to AppState.defaultRoamingAllowed; a null would throw here before
	// anything is written.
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
	
	// roamingread copies the saved text into AppState.geofencingPolicy and rebuilds the options
	// menu.
	roamingread(); //Read roaming allowed
	return saved;
	
	}

private boolean Saveopeningclosing(String data) {
	String openCloseRecord="";
	String closing = "";
	
	 
	// The XPath lookups return an empty string for a missing element. Each InputSource wraps a
	// reader that is used up after one evaluation, which is why a second one is built for
	// Closing_Time.
	InputSource source1 = new InputSource(new StringReader(data)); 
	 String opening = "";
	try{
	 opening = XPathFactory.newInstance().newXPath().evaluate("xml/Opening_Time", source1);  //xml tag
		 opening=opening+"$opening"; //xml tag
	 
	}catch(Exception e){}  
		
	try{
	 
	  
		 InputSource source2 = new InputSource(new StringReader(data)); 
		closing = XPathFactory.newInstance().newXPath().evaluate("xml/Closing_Time", source2);  //xml tag
		closing=closing+"$closing"; //xml tag
	  
	}catch(Exception e){}
	
	 // Example: Opening_Time "09:30" and no Closing_Time give "09:30$opening###$closing";
	 // readopenclosetime splits this on "###" into AppState.openTime and AppState.closeTime with
	 // the tags still attached.
	 openCloseRecord=opening+"###"+closing; //delimiter
	 
	
	 boolean saved = false;

		try {

			BufferedWriter writer = new BufferedWriter(new FileWriter(new File(getApplicationContext()
					.getFilesDir()
					+ File.separator
					+ "openclosetime.txt")));
			writer.write(openCloseRecord);
			
			writer.close();
			
			saved = true;

		} catch (Exception e) {
		}
	
	// Runs even when the write failed, reloading the file's previous content.
	readopenclosetime();  //open closetime reading
	return saved;
	
}

/* Schedule the alarm broadcast and keep the screen on */
private void SetAlarms(){

	// Starts the sleep-check chain with an alarm for the current time; it continues only through
	// broadcastReceiverScheduleAlarm, which sets the same PendingIntent again 30 seconds later.
	CommonMethods.SetApplicationContext(this.getApplicationContext());
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	Intent intentScheduleAlarm = new Intent(this,ScheduleAlarmReceiver.class);
	pendingIntentScheduleAlarm = PendingIntent.getBroadcast(this, 0, intentScheduleAlarm, PendingIntent.FLAG_IMMUTABLE);
	AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntentScheduleAlarm);
}


/* Set a repeating alarm every 35 seconds for the reboot receiver */
private void SetAlarmsForReboot(){

	// Same component and request code 0 on every call, so a second call, such as the one in
	// onResume, replaces the earlier repeating alarm instead of adding another.
	Intent intentScheduleAlarm = new Intent(this,ScheduleAlarmReceiverForReboot.class);
	pendingIntentScheduleAlarmForReboot = PendingIntent.getBroadcast(this, 0, intentScheduleAlarm, PendingIntent.FLAG_IMMUTABLE);
	AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 35000, pendingIntentScheduleAlarmForReboot);

}

/* Display Error message in a dialog and hides after 30 seconds(for generic errors)*/
private void ShowMessage(String errorTitle, String errorMessage){

	// Every caller of this method also unchecks consent, through the last line.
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
	// The timer closes the dialog after 30 seconds; Dialog.dismiss from the timer thread is handed
	// to the dialog's own thread, and an earlier OK press makes this a no-op.
	final Timer timer = new Timer();
	timer.schedule(new TimerTask() {
		public void run() {
			alert.dismiss();

			timer.cancel();
		}
	}, 30000);

	agree.setChecked(false); //resets the checkbox
	
}

private void ShowMessageAnnounccement(String errorTitle, String errorMessage){

	// OK finishes the activity, and so does the 60-second timer; the timer still fires after an OK
	// press, and finishing twice has no further effect.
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

	// Closes the activity on OK or after 7 seconds, so a device seen as spoofing cannot stay on
	// the attendance screen.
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

	// Has no button and cannot be cancelled, so the user must wait the full 10 seconds.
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

	// OK clears the task and starts MainActivityLaunch as a new task before this activity
	// finishes; CANCEL only closes the dialog.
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

	// Shows fixed text for 5 seconds and cannot be cancelled.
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

	// Dismissing a dialog that is not showing has no effect; any exception is ignored so the
	// request still goes out.
	try {
		dialogscanfinger.dismiss();
	} catch (Exception e) { 
	}

	try {
		// Refreshes the connection type and its label just before posting, so the screen matches
		// the network the request uses.
		CommonMethods.SetApplicationContext(getApplicationContext());
		CommonMethods.checkAvailableConnection();	
		if (AppState.connectionType.equals("W"))
			tvssid.setText("WiFi-"+CommonMethods.getCurrentSsid(getApplicationContext()));
		else if (AppState.connectionType.equals("M"))
			tvssid.setText("Mobile");
		else
			tvssid.setText("Connection:None");

		// The logging flag blocks a second request while one is in flight. It is raised before
		// the worker thread starts and cleared on the UI thread.
		if (!logging)
		{
			try {
				dialogwaitforauth.show();
			} catch (Exception e) {
				
			}
			
			Thread postThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Priority -3 is slightly above THREAD_PRIORITY_FOREGROUND (-2), so the post
					// competes well with background work.
					android.os.Process.setThreadPriority(-3);
					try {
						try {
							CommonMethods.checkAvailableConnection();	
						} catch (Exception e) {

							AppState.errorFlag="E";
						}
						try {
							// If this post throws, attResult keeps whatever it held before, and
							// the UI step below still runs with that value.
							attResult = CommonMethods.HttpPostMethod(AppState.baseUrl,AppState.authRequestOption,authRequestXml); 
							
							touched = true ;
						} catch (Exception e) {

							AppState.errorFlag="E";
						}		
					} catch (Exception e) {	
						AppState.errorFlag="E";
						return;
					} 
					try {
						// DisplayResult touches views, so it must run on the UI thread.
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
			// Raised before start so a second call arriving while this request runs is ignored; it
			// is lowered on the UI thread right before DisplayResult.
			logging = true;
			postThread.start();
		}



	} catch (Exception ex) {
		// Any failure before the thread starts ends the marking, restarts the header scroll and
		// shows the exception text.
		dialogwaitforauth.dismiss();
		attendanceMarkingInProcess = false;
		headerText.resumeScroll();
		ShowMessage("Error", "Error!!"+ex.toString());
	}

}
private void dismissDialogSafely(AlertDialog dialog) {
	 // The checks prevent a window error when the delayed dismiss lands after the dialog was
	 // closed or the activity is finishing or destroyed.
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
	    // From Android S a PendingIntent must state its mutability; FLAG_MUTABLE lets the
	    // geofencing service add the transition details to the intent it sends to
	    // GeofenceBroadcastReceiver.
	    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
	    Intent intent = new Intent(BasActivity.this, GeofenceBroadcastReceiver.class);
	    final PendingIntent geofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, flags);

	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	        Toast.makeText(this, "Location permission is required to add geofences", Toast.LENGTH_SHORT).show();
	        return;
	    }

	    // The result is reported only through toasts; no state here changes on success or failure.
	    Task<Void> addTask = geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent);
	    addTask.addOnSuccessListener(new OnSuccessListener<Void>() {
		    @Override
		    public void onSuccess(Void result) {
		        Toast.makeText(BasActivity.this, "Geofences added", Toast.LENGTH_SHORT).show();
		    }
		});

		addTask.addOnFailureListener(new OnFailureListener() {
		    @Override
		    public void onFailure(Exception e) {
		        Toast.makeText(BasActivity.this, "Failed to add geofences: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		    }
		});
		

	}

    Date startTime;
    private void dismissDialog(final AlertDialog alert) {
        // Same guard as dismissDialogSafely, used by agreeCheckboxid.
        if (alert != null && alert.isShowing() && !isFinishing() && !isDestroyed()) {
            try {
                alert.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void captureFace() {
        // Refreshes the authorization header, stamps the marking start time and refreshes the
        // spoofing flag before any checks run.
        cred();
        markingStartDate = new Date();
        isMockSettingsON();
        String title = "";
        String message;
        // An active device is checked for spoofing, then geofence, ID length and consent; an
        // inactive one only clears the field and shows the status error.
        if (isActive) {
            if (spoofing) {
                ShowMessageSpoofing();
                return;
            }
            getlatlongradius();
            int distanceFailed = 0;
            try {
                // Any exception in the distance lookup, such as an empty or malformed entry list,
                // counts as outside the entry point.
                disgeo = isWithinEntryPointRadius(AppState.entryLatitude, AppState.entryLongitude, AppState.entryRadius);
            } catch (Exception e) {
                distanceFailed = 1;
                disgeo = false;
            }
            // Geofencing is waived when AppState.geofenceFlag is "N" or the user picked roaming
            // ("Y") or IP fencing ("IP") from the menu; those modes are sent as their own
            // fencing_mode by createXmlForAuth.
            if(AppState.geofenceFlag.equals("N"))
            {
                disgeo=true;
            }
            else if (AppState.attendanceMode.equals("Y"))
            {
                disgeo=true;
            }
            else if(AppState.attendanceMode.equals("IP"))
            {
                disgeo=true;
            }

            // Capture starts only with a full-length ID, ticked consent and a location inside the
            // fence or waived.
            if (aid.length() == AppState.idLength && agree.isChecked() && disgeo) {
                try {
                    intentCapture = new Intent("in.gov.uidai.rdservice.face.CAPTURE");
                    intentCapture.putExtra("request", createPidOptions());
                    // The capture reply comes back through onActivityResult, which reads its
                    // "response" extra; a missing service throws here and shows the install
                    // message.
                    startActivityForResult(intentCapture, 2);
                } catch (Exception e) {
                    showMessageDialogue("Error", "No RD service found.Please install Aadhaar Face RD service. ");
                }
                return;
            }
            if (agree.isChecked()) {

                // Both coordinates at exactly 0 means no fix has been stored yet, so the message
                // asks about GPS instead of showing a distance.
                if (AppState.currentLatitude == 0 && AppState.currentLongitude == 0)
                {
                    getLastLocation();
                    showMessageDialogueCaptureGps("Attendance marking is not allowed", "Device is not able to capture GPS location....");

                }
                else {
                    // Example: mindistance "153.4567" gives "153" and "4567", shown as "153.45 m";
                    // the fraction is cut to two digits, not rounded.
                    String[] distance = mindistance.split("\\.");
                    String part1 = distance[0];
                    String part2 = distance[1];

                    String error_message = "Attendance marking not allowed outside of the location.\n" + "Your Location is:\nLat:" + AppState.currentLatitude + "\nLong:" + AppState.currentLongitude + "\nDistance from entry point:" + part1 + "." + part2.substring(0, 2) + " m";
                    ShowMessage("Error", error_message);

                }
                agree.setChecked(false);
                return;
            }
            // Reached only for an active device when consent is not ticked; the message then shows
            // with an empty title.
            message = "Please give your consent for marking attendance";
        }
        else {
            aid.setText("");
            message = "Device ID: " + AppState.deviceId + " Status: '" + AppState.deviceStatus + "' is not allowed to mark attendance. Please contact Nodal officer.";
            title = "ERROR";
        }
        ShowMessage(title, message);
    }
    private void checkAndPromptGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked; a device with network location on but GPS off still
        // gets the prompt.
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // GPS is disabled, show enable GPS prompt
            showEnableGPSDialog();

        } else {
            Toast.makeText(this, "GPS is enabled!", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean checkEntryIdExists(String xmlString, String entryIdToCheck) {
        try {
            // Parse the XML string into a Document object
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xmlString.getBytes()));
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath = xPathFactory.newXPath();
            // Bind the id as an XPath variable instead of splicing it into the expression
            xPath.setXPathVariableResolver(variableName -> String.valueOf(entryIdToCheck));

            // Use XPath to find the entry_id element with the specified value
            String expression = "//entry_id[text()=$entryId]";
            // A null id becomes the text "null" through String.valueOf and so matches only an
            // entry_id element whose text is "null".
            NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(document, XPathConstants.NODESET);

            // Check if the NodeList is not empty, indicating the entry_id exists
            return nodeList.getLength() > 0;

        } catch (Exception e) {
            // Parsing or XPath errors count as "not found"
        }

        return false;
    }

    private void checkPermissions() {
        // Only requests the permission; the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(BasActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request permission if not granted

            ActivityCompat.requestPermissions(BasActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    private List<Geofence> createGeofences(List<GeofenceSpec> geofenceSpecs) {
        // Each spec becomes a circular fence around its latitude and longitude with its radius in
        // meters, never expiring, that reports both entering and leaving; the request id lets
        // GeofenceBroadcastReceiver name the fence.
        List<Geofence> geofences = new ArrayList<>();
        for (GeofenceSpec spec : geofenceSpecs) {
            Geofence.Builder geofenceBuilder = new Geofence.Builder();
            geofenceBuilder.setRequestId(spec.getId());
            geofenceBuilder.setCircularRegion(spec.getLatitude(), spec.getLongitude(), spec.getRadius());
            geofenceBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);
            geofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
            geofences.add(geofenceBuilder.build());
        }
        return geofences;
    }

    private GeofencingRequest createGeofencingRequest(List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes the service report an enter event at once for any fence the
        // device is already inside.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    private final String createPidOptions() {

        // Builds the capture options XML: a PidOptions root with ver and env, an Opts element with
        // fixed attribute values, a Demo text, and a CustOpts Param carrying txnId. Any parser or
        // transformer error returns "ERROR :- " followed by its message.
        Calendar calendar = Calendar.getInstance();
        Date time = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        simpleDateFormat.format(time);

        String out = "";
        try {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            dbfac.setNamespaceAware(true);
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            doc.setXmlStandalone(true);

            // Pid
            Element root = doc.createElement("PidOptions");
            doc.appendChild(root);

            Attr attr = doc.createAttribute("ver");
            attr.setValue("1.0");
            root.setAttributeNode(attr);

            Attr attrEnv = doc.createAttribute("env");
            attrEnv.setValue("P");
            root.setAttributeNode(attrEnv);

            Element Opts = doc.createElement("Opts");
            root.appendChild(Opts);

            Attr attrfCount;
            // Both branches set the same values, so fp does not change the request.
            if (fp) {
                attrfCount = doc.createAttribute("fCount");
                attrfCount.setValue("");
            } else {
                attrfCount = doc.createAttribute("fCount");
                attrfCount.setValue("");
            }
            Opts.setAttributeNode(attrfCount);


            Attr attrfType = doc.createAttribute("fType");
            attrfType.setValue("1");
            Opts.setAttributeNode(attrfType);


            Attr attriCount;
            if (fp) {
                attriCount = doc.createAttribute("iCount");
                attriCount.setValue("1");
            } else {
                attriCount = doc.createAttribute("iCount");
                attriCount.setValue("1");
            }
            Opts.setAttributeNode(attriCount);

            Attr attriType = doc.createAttribute("iType");
            attriType.setValue("1");
            Opts.setAttributeNode(attriType);

            Attr attrpCount = doc.createAttribute("pCount");
            attrpCount.setValue("1");
            Opts.setAttributeNode(attrpCount);

            Attr attrpType = doc.createAttribute("pType");
            attrpType.setValue("0");
            Opts.setAttributeNode(attrpType);

            Attr attrFormat = doc.createAttribute("format");
            attrFormat.setValue("0");
            Opts.setAttributeNode(attrFormat);

            Attr pidVer = doc.createAttribute("pidVer");
            pidVer.setValue("2.0");
            Opts.setAttributeNode(pidVer);

            Attr attrPosh = doc.createAttribute("posh");
            attrPosh.setValue("");
            Opts.setAttributeNode(attrPosh);

            Element Demo = doc.createElement("Demo");
            Demo.appendChild(doc.createTextNode("Demographic Attributes as specified in authentication API"));
            root.appendChild(Demo);


            Element CustOpts = doc.createElement("CustOpts");
            root.appendChild(CustOpts);

            Element Param = doc.createElement("Param");
            CustOpts.appendChild(Param);
            txnId = System.currentTimeMillis();
            String timestamp = Long.toString(txnId);
            simpleDateFormat.format(txnId);


            Attr txn = doc.createAttribute("name");
            txn.setValue("txnId");
            Param.setAttributeNode(txn);

            Attr txnId = doc.createAttribute("value");
            txnId.setValue(timestamp);
            Param.setAttributeNode(txnId);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The declaration is left out by the transformer and added by hand below, so the text
            // starts with a declaration that names UTF-8 and a newline.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
            DOMSource source = new DOMSource(doc);

            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);

            // Line breaks are removed first, then escaped angle brackets in text are turned back
            // into literal ones.
            String xml_string = writer.getBuffer().toString().replaceAll("\n|\r", "");
            String xml_string1 = xml_string.replaceAll("&lt;", "<");
            out = xml_string1.replaceAll("&gt;", ">");


            out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + out;

        } catch (ParserConfigurationException e) {
            out = "ERROR :- " + e.getMessage();
        } catch (TransformerConfigurationException e) {
            out = "ERROR :- " + e.getMessage();
        } catch (TransformerException e) {
            out = "ERROR :- " + e.getMessage();
        }
        return out;
    }



    private void deleteTxtFiles(File folder) {
        // Walks the folder tree and deletes every file whose name ends in ".txt", including all
        // settings files this activity writes; each deletion sets AppState.fileErrorFlag to "E". A
        // null or non-directory folder does nothing.
        if (folder != null && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteTxtFiles(file);
                    } else if (file.getName().endsWith(".txt")) {
                        file.delete();
                        AppState.fileErrorFlag="E";
                    }
                }
            }
        }
    }

    private static String findShortestDistance(double originLatitude, double originLongitude, String[] coordinates, double radius) {
        List<Double> dist = new ArrayList<Double>();
        float[] results = new float[1];
        String sd = null;
        // Each coordinate entry is "id#name#lat#long", as built by Getentrylist. The first entry
        // closer than radius is returned at once as "distance#entry", which need not be the
        // nearest: with A at 40 m and B at 10 m and radius 50, A is returned. If none is closer,
        // the nearest is returned. An empty array makes Collections.min throw.
        for (String coordinate : coordinates) {

            sd = coordinate;
            String[] parts = sd.split("#");
            double destinationLatitude = Double.parseDouble(parts[2]);
            double destinationLongitude = Double.parseDouble(parts[3]);

            Location.distanceBetween(originLatitude, originLongitude, destinationLatitude, destinationLongitude, results);
            double distance_in_meters = results[0];
            // The float distance goes through its decimal text to a Double, so the stored value
            // matches the float's printed form.
            String distance_in_meter_str = results[0] + "";
            dist.add(Double.valueOf(distance_in_meter_str));
            if (distance_in_meters < radius) {
                return distance_in_meters + "#" + sd;
            }
        }

        // The minimum is searched twice; indexOf finds its first occurrence, so ties pick the
        // earlier entry.
        return Collections.min(dist) + "#" + coordinates[dist.indexOf(Collections.min(dist))];
    }

    private void getLastLocation() {
        // Starts fused location updates rather than reading a cached fix; coordinates reach
        // AppState only when locationCallback runs.
        requestLocationUpdates();
    }

    private boolean isLocationEnabled() {
        return LocationChecker.isLocationEnabled(this);
    }

    private void openGpsEnableSetting() {
        // The result comes back with REQUEST_ENABLE_GPS, and onActivityResult opens this screen
        // again while GPS stays off.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, REQUEST_ENABLE_GPS);
    }

    private static void pdownloadFile(String url) {
        // Enqueues the APK download into the public Downloads folder, named after
        // AppState.apkVersion, with a notification when done. It uses the static
        // CommonMethods.context, which must be set before this call.
        DownloadManager.Request request = null;
        request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "PELVIRIO_Client_" + AppState.apkVersion + ".apk");
        DownloadManager dm = (DownloadManager) CommonMethods.context.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Intent intent1 = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent1.addCategory(Intent.CATEGORY_OPENABLE);
        intent1.setType("*/*");

    }

    private void requestLocationUpdates() {
        // Without the permission it only asks for it and returns; onRequestPermissionsResult calls
        // this method again once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            return;
        }

        // High accuracy with a one-second interval; requesting again with the same callback
        // replaces the earlier request rather than adding a second one.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }
    private void requestPermissions() {
        // Uses PERMISSION_ID (44), which onRequestPermissionsResult does not match, so the answer
        // to this request triggers no follow-up.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_ID);
    }


    private boolean sacecurrententrypoint(String entryPointDetails) {
        // Saves the raw entry point reply to locentrypoint.txt and returns false if the write
        // fails.
        boolean flag = true;
        BufferedWriter writer = null;
        try {

            writer = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "locentrypoint.txt")));
            writer.write(entryPointDetails);
            writer.close();
        } catch (Exception e) {

            flag = false;
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    AppState.fileErrorFlag="E";
                }
            }
            ;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    AppState.fileErrorFlag="E";
                }
            }
            ;
        }
        return flag;
    }

    private boolean saveLatLongGeoDis(Double latitude, Double longitude, String geofenceEnforce, String distance, String deviceId, String configDatetime, String onlySelfAttendance, String locationChangePermission,String roamingAllowed) {
        boolean flag = true;
        // Saves the roaming_allowed field, not the roamingAllowed argument, before anything else;
        // both are often the same value from GeofencePolicyTask.
        Saveroaminallowed(roaming_allowed);
        // The sixth stored field is this write time, not configDatetime, and GeofancingUpdateTask
        // reports this same time.
        currentDatetimeGeoconfig = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        BufferedWriter writer = null;

        try {

            // Nine fields joined by "###". getlatlongradius reads them back by position: 0
            // latitude, 1 longitude, 2 into AppState.roamingStatus, 3 into AppState.radius, 4 into
            // AppState.yearId, 5 into AppState.roamingType and 6 into AppState.onlySelfAttendance.
            writer = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "registrationgeotag.txt")));
            writer.write(latitude + "###" + longitude + "###" + geofenceEnforce + "###" + distance + "###" + deviceId + "###" + currentDatetimeGeoconfig + "###" + onlySelfAttendance + "###" + locationChangePermission + "###" + roamingAllowed);
            writer.close();
            // The server is told about the new location only when the file was written.
            GeofancingUpdate();
        } catch (Exception e) {

            flag = false;
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    AppState.fileErrorFlag="E";
                }
            }
            ;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    AppState.fileErrorFlag="E";
                }

            }
            ;
        }
        return flag;
    }

    private void showEnableGPSDialog() {
        // Not cancellable: the user must choose between the settings check and closing this
        // screen.
        new android.app.AlertDialog.Builder(this).setTitle("Location Permission Disabled").setIcon(R.drawable.erroricon)
                .setMessage("Your Location Services are disabled. App needs to access your location to enable, store it as attendance marking location.Please enable Location Services to continue using the App.").setPositiveButton("Enable Location", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        enableLocationSettings();
                    }
                }).setNegativeButton("Exit Application", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        finish(); // This will close the current activity
                    }
                }).setCancelable(false)
                .show();
    }

    private void startLocationUpdates() {
        // Used after the permission answer with code 100; it prefers the network provider, falls
        // back to GPS, and asks for every update with no time or distance limit.
        // GpsLocationListener removes itself after the first fix.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Prefer the network provider, fall back to GPS
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener);
        } else if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
        } else {

            getLastLocation();
            showMessageDialogueCaptureGps("Attendance marking is not allowed", "Device is not able to capture GPS location.");
        }
    }

    private void stopLocationUpdates() {
        // Called from the listener once a fix arrives, which makes the platform updates one-shot.
        locationManager.removeUpdates(locationListener);
    }

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locResult) {
            Location location = locResult.getLastLocation();
            // Results without a location leave the last stored coordinates in place.
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                AppState.currentLatitude=latitude;
                AppState.currentLongitude=longitude;

            }
        }
    };

    public void DisplayResult(String result) {
        // Parses the Auth reply on the UI thread: it ends the marking, resets the ID field as
        // configured, shows the result or an error, and starts any ping, geofence or config update
        // the reply asks for.
        resultDialog = new DialogAttendance_Morpho(this);

        String invalid = "error";
        String UIDresponsestatus = "";
        try {

            // UIDresponsestatus becomes "error" only when /xml/status is "0"; any other value or a
            // parse failure leaves it empty, which lets the result dialog show.
            InputSource xml = new InputSource(new StringReader(result));
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath = xPathFactory.newXPath();
            UIDresponsestatus = xPath.evaluate("xml/status", xml);
            if (UIDresponsestatus.equals("0")) {
                UIDresponsestatus = invalid;
            } else {
                UIDresponsestatus="";
            }


        } catch (Exception e2) {
            UIDresponsestatus="";

        }
        attendanceMarkingInProcess = false;
        // Resets the header scroll now that the request is over.
        headerText.reset();

        try {
            dialogwaitforauth.dismiss();

        } catch (Exception ex) {
        }

        // Creates an empty marker file named after the ID, for example "12345678.txt"; a failure
        // only sets AppState.attendanceFileStatus.
        File file = new File(getApplicationContext().getFilesDir() + File.separator + aidForAttendance + ".txt");
        try {
            file.createNewFile();
        } catch (IOException e1) {
            AppState.attendanceFileStatus = "E";
        }

        //initialise xml data
        photoString = "";
        atdType = "";
        oTime = "";
        cTime = "";
        sTime = "";
        cstTime = "";
        ostTime = "";
        // The default keeps three comma-separated flags available for the split further down when
        // the reply has no force_ping.
        fPing = "P,N,N";

        try {
            // A reply that is exactly "Error" counts as a timeout; the ID is kept or cleared
            // according to AppState.retainUserId.
            if (result.equals("Error")) {
                userID =aid.getEditableText().toString();
                if (AppState.retainUserId.equals("N"))
                {
                    aid.setText("");
                }

                ShowMessage("Error", "Request Time Out Please try Again!");
                networkFailCount++;
                System.out.println("Network Fail Count:"+networkFailCount);
                System.out.println("Network Switch:"+String.valueOf(AppState.networkSwitch));
                System.out.println("Moblie Switch:"+String.valueOf(AppState.networkExp));

                // Runs only when the failure count is exactly 3, and the count drops back to 0
                // only after a parsed reply, so later failures do not repeat the switch.
                if(networkFailCount==3 && AppState.networkSwitch)
                {

                        // With AppState.networkExp the WiFi radio is turned off so traffic can use
                        // mobile data; without it WiFi is switched off and on to reconnect.
                        if(AppState.networkExp)
                        {
                            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            wifiMgr.setWifiEnabled(false);
                            wifiOn=false;
                            Toast toast= Toast.makeText(this,"Switching To Mobile Data......", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    else
                        {
                            WifiManager  wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            wifi.setWifiEnabled(false);
                            wifi.setWifiEnabled(true);
                            wifiOn=true;
                            Toast toast=Toast.makeText(this,"Refreshing WiFi Network......", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                }

            } else {
                Calendar calender = GregorianCalendar.getInstance();
                AppState.lastAttendanceDate = new Date();
                calender.setTime( AppState.lastAttendanceDate);
                int Month=calender.get(Calendar.MONTH);
                int Hours=calender.get(Calendar.HOUR_OF_DAY);
                //Last Attendance data
                lastAttendanceTime = "" ;
                // The hour is shown without padding while minutes and seconds get a leading zero,
                // so 9:05:07 shows as "9:05:07".
                lastAttendanceTime=lastAttendanceTime+"     Last Attendance Time:"+
                        ((String.valueOf(calender.get(Calendar.HOUR_OF_DAY)).length() < 2) ?(calender.get(Calendar.HOUR_OF_DAY)):
                        (calender.get(Calendar.HOUR_OF_DAY)))  +":"+
                        ((String.valueOf(calender.get(Calendar.MINUTE)).length() < 2) ?("0"+String.valueOf(calender.get(Calendar.MINUTE))):
                        (String.valueOf(calender.get(Calendar.MINUTE))))  +":"
                        +((String.valueOf(calender.get(Calendar.SECOND)).length() < 2) ?("0"+String.valueOf(calender.get(Calendar.SECOND))):
                                (String.valueOf(calender.get(Calendar.SECOND))));


                headerText.setText(AppState.deviceDescription+"     "+serverMsg+"     "+lastPingTime+lastAttendanceTime+ CommonMethods.getUpTime(appcurrenttime));
               networkFailCount=0;
                r4 = new Date();
                markingEndDate = new Date();
                // The span runs from captureFace to this reply, not just the network time; 4300 ms
                // gives 4.3, because timeinSecs is a double and the division keeps the fraction.
                long diff = markingEndDate.getTime() - markingStartDate.getTime();
                timeinSecs = TimeUnit.MILLISECONDS.convert(diff, TimeUnit.MILLISECONDS);
                timeinSecs = timeinSecs / 1000;
                LinkedHashMap map = new LinkedHashMap();
                oTime = "";
                cTime = "";
                sTime = "";
                String ErrorMessage="";

                logTraceTime = "0";
                //get the element
                NodeList nodesArray = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(result))).getDocumentElement().getElementsByTagName("*");
                 DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(result)));
                 XPathFactory xPathfactory = XPathFactory.newInstance();
                 XPath xpath = xPathfactory.newXPath();
                 String uidai_rc = (String) xpath.compile("/xml/uidai_rc").evaluate(doc, XPathConstants.STRING);
                 // Error_time ends as the Closing_Time text when Opening_Time is present and as an
                 // empty string otherwise, since the Opening_Time lookup replaces the error_time
                 // value; sessiondata treats empty as "use the current time".
                 String Error_time="";
                 try {
                     Error_time= (String) xpath.compile("/xml/error_time").evaluate(doc, XPathConstants.STRING);
                 }catch (Exception e)
                 {

                 }
                String Attendance_Type="";
                try {
                    Attendance_Type = (String) xpath.compile("/xml/Attendance_Type").evaluate(doc, XPathConstants.STRING);
                }catch (Exception e)
                {

                }
                try {
                    Error_time= (String) xpath.compile("/xml/Opening_Time").evaluate(doc, XPathConstants.STRING);
                }catch (Exception e)
                {

                }
                try {
                    if(!Error_time.equals("")) {
                        Error_time = (String) xpath.compile("/xml/Closing_Time").evaluate(doc, XPathConstants.STRING);
                    }
                }catch (Exception e)
                {

                }

                try {
                    ErrorMessage= (String) xpath.compile("/xml/Error").evaluate(doc, XPathConstants.STRING);
                }catch (Exception e)
                {

                }

                // A reply without Attendance_Type uses the Error text instead, so the session
                // record keeps a reason.
                if (Attendance_Type.equals(""))
                {
                    Attendance_Type=ErrorMessage;

                }

                // The map keys are element names; a repeated name keeps the position of its first
                // occurrence but the text of its last, which can shift the positions read below.
                for (int i = 0; i < nodesArray.getLength(); i++) {

                    Node nod = nodesArray.item(i);
                    if (nod.getNodeType() == Node.ELEMENT_NODE) {
                        map.put(nod.getNodeName(), nod.getTextContent());
                    }
                }

                //create a set from the map
                Set set = map.entrySet();
                //create iterator on map entries
                Iterator iterator = set.iterator();
                int count = 0;
                String stsName = "";
                String shiftName = "";
                String opTime = "";
                String clTime = "";
                // the response fields are read by their position in the document
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    // Position 0 supplies atdType from its text and stsName from its name with
                    // underscores turned into spaces; position 1 supplies the photo.
                    if (count == 0) {
                        atdType = entry.getValue().toString();
                        stsName = entry.getKey().toString().replace("_", " ");
                    }
                    if (count == 1) {
                        photoString = entry.getValue().toString();
                        entry.getKey().toString().replace("_", " ");
                    }
                    // For Opening and Closing replies the position 2 text must match yyyy-MM-dd
                    // HH:mm:ss; it is shown as dd-MM-yyyy HH:mm:ss. A text that does not parse
                    // throws, and the outer catch reports a network or server message.
                    if (count == 2) {

                        if (atdType.equals("Opening") || atdType.equals("Closing")) {
                            String myDate = entry.getValue().toString();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = sdf.parse(myDate);
                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                            oTime = entry.getValue().toString();
                            oTime = sdf2.format(date);
                            cstTime=entry.getValue().toString();
                            ostTime=entry.getValue().toString();
                            logTraceTime = oTime;
                        }
                        else{
                           oTime= entry.getValue().toString();
                        }

                        if (atdType.equals("Opening") || atdType.equals("Closing")) {
                            opTime = "आने का समय/" + entry.getKey().toString();
                        }
                        else{
                            opTime = entry.getKey().toString();
                        }
                        opTime = opTime.replace("_", " ");

                    }

                    // Position 3 holds the closing time for Closing replies and the shift name for
                    // Opening replies; force_ping may appear at positions 3, 4 or 5 depending on
                    // how many fields come before it.
                    if (count == 3) {

                        if (atdType.equals("Closing")) {
                            String myDate = entry.getValue().toString();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = sdf.parse(myDate);
                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                            cTime = entry.getValue().toString();
                            cTime = sdf2.format(date);
                            cstTime= entry.getValue().toString();
                            logTraceTime = cTime;
                            if (atdType.equals("Closing")) {
                                clTime = "जाने का समय/" + entry.getKey().toString();
                             }
                            else{
                                clTime = entry.getKey().toString();
                            }
                            clTime = clTime.replace("_", " ");

                        }
                        if (atdType.equals("Opening")) {
                            shiftName=entry.getKey().toString();
                            if(shiftName.equals("shift_name")) {
                                sTime =  entry.getValue().toString().substring(0, entry.getValue().toString().length());
                                shiftName = "पाली नाम" + "/" + entry.getKey().toString().replace("_", " ");
                            }
                        }

                        if (entry.getKey().toString().equals("force_ping")) {
                            fPing = entry.getKey().toString();
                            fPing = entry.getValue().toString().substring(0, entry.getValue().toString().length());
                        }
                        }


                    if (count == 4) {
                        if (atdType.equals("Closing")) {
                            shiftName=entry.getKey().toString();
                            if(shiftName.equals("shift_name")) {
                                shiftName = "पाली नाम" + "/" + entry.getKey().toString().replace("_", " ");
                                sTime = entry.getValue().toString().substring(0, entry.getValue().toString().length());
                            }
                        }
                        if (entry.getKey().toString().equals("force_ping")) {
                            fPing = entry.getKey().toString();
                            fPing = entry.getValue().toString().substring(0, entry.getValue().toString().length());
                        }
                    }

                    if (count == 5) {
                        if (entry.getKey().toString().equals("force_ping")) {
                            fPing = entry.getKey().toString();
                            fPing = entry.getValue().toString().substring(0, entry.getValue().toString().length());
                        }
                        if (entry.getKey().toString().equals("remarks")) {
                            remarks = entry.getKey().toString();
                            remarks = entry.getValue().toString().substring(0, entry.getValue().toString().length());
                        }

                    }

                    if (count == 6) {
                        if (entry.getKey().toString().equals("remarks")) {
                            remarks = entry.getKey().toString();
                            remarks = entry.getValue().toString().substring(0, entry.getValue().toString().length());
                        }

                    }
                    count++;
                }
                String stsToPrint = "";
                if (atdType.equals("Opening")) {
                    stsToPrint = "प्रारंभिक/" + atdType;
                    cstTime=ostTime;
                } else {
                    stsToPrint = "";
                }
                if (atdType.equals("Closing")) {
                    stsToPrint = "समापन/" + atdType;
                }

                // For an error reply stsToPrint is the text after the first "-" of the part before
                // the first "#": "E101-Invalid ID#x" gives "Invalid ID". A text without "-"
                // throws, ending in the outer catch.
                String[] divIDS = atdType.split("\\#");

                String DivName[]=divIDS[0].split("-");


                if (stsName.equals("Error")) {
                    stsToPrint =DivName[1];
                    opTime = "Error Code";

                    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    cstTime=simpleDate.format(new Date());
                }
                // atdTime is the text of oTime before its first "#", for example "09:15" from
                // "09:15#extra".
                String[] parts = oTime.split("#");
                // force_ping holds the ping, config update and geofencing flags separated by commas
                String AllocatedData[]=fPing.split(",");

                // This local fPing hides the field, so the field keeps the whole force_ping text
                // for GeofencePolicyTask to check.
                String fPing=AllocatedData [0];
               String configStatus=AllocatedData [1];
                String fPingG=AllocatedData[2];
                // Setting fPingGeo holds back the result dialog below; GeofencePolicyTask shows it
                // when the policy update ends.
                if(fPingG.equals("Y")) {
                    fPingGeo = "G";
                }
                String firstString[] = parts[0].split("##");


                String atdTime = firstString[0];

                //Use the Result dialog to show the result
                if(uidai_rc.equals("0"))
                { uidai_rc="Nil";}

                // Only a reply whose status is not "0" fills and may show the dialog.
                if (UIDresponsestatus.equals("")) {
                    resultDialog.setStatusLine(stsName+" : "+ stsToPrint );
                    resultDialog.setPhoto(photoString);
                    resultDialog.setOpenTimeLine(opTime+" : "+atdTime);
                    resultDialog.setCloseTimeLine(clTime+" : "+cTime);
                    resultDialog.setResponseTimeLine("अनुक्रिया  समय/Response Time:"+String.valueOf(timeinSecs)+" Secs");
                    if (!sTime.equals("")) {
                        resultDialog.setSecondaryLine(shiftName + " : " + sTime);
                    }
                    resultDialog.setUidaiLine("Uidai Response code : "+uidai_rc);

                    resultDialog.setCancelable(false);
                    if(!fPingGeo.equals("G")) {
                        resultDialog.show();
                    }
                } else {

                    ShowMessage("Error ", "Please try again");

                }

                if (fPing.equals("Y")) {
                    callAsynchronousPing();
                    pingstatus = true;
                }
                if (fPing.equals("N")) {

                    pingstatus = false;
                }
                // A geofence update without a config update starts at once; with a config update,
                // ConfigUpdateTask runs first and starts the geofence update afterwards when
                // fPingGeo is "G".
                if(fPingG.equals("Y")){
                    if(!configStatus.equals("Y")) {
                        callAsynchronousGeofancing();
                    }
                }
                if(configStatus.equals("Y")){
                    if(!fPingG.equals("Y")) {
                        callupdateconfig();
                    }
                }
                if(configStatus.equals("Y")) {
                    if (fPingG.equals("Y")) {
                        callupdateconfig();
                    }
                }

                String id1 = aid.getEditableText().toString();
                // Only the device's registered ID refreshes the stored opening and closing times.
                if (AppState.registeredAttId.equals(id1)) {
                    Saveopeningclosing(result);
                }
                // The counter grows on every parsed reply, so only the first maxAttendanceForPing
                // marks move myTime, which shifts the next ping due time.
                if (++attendanceCount <= maxAttendanceForPing) {
                    if(!cstTime.equals("")){
                        myTime=cstTime;
                    }
                }



                sessiondata(aid.getEditableText().toString(), Error_time.toString(), uidai_rc, Attendance_Type);
                agree.setChecked(false);
                if (AppState.retainUserId.equals("N"))
                {
                    aid.setText("");
                }

                // Cancelling and restarting the poll gives an immediate connectivity check after
                // the reply.
                try {
                    timerVersionCheck.cancel();
                    checkavailableconnection();
                } catch (Exception e) {

                }

            }

        } catch (Exception e) {
            // Reached when the reply is not XML, lacks expected parts or cannot be read. Offline
            // gives "ERROR 3.2"; a reply containing "Error" or lacking "Timeout" gives "No
            // response from the server"; only a reply with "Timeout" and without "Error" gives
            // "ERROR 3.1".
            userID =aid.getEditableText().toString();
            if (AppState.retainUserId.equals("N"))
            {
                aid.setText("");
            }
            checkconnectivity=isInternetOn();
            if(!checkconnectivity) {
                String errCodeForErrorText="ERROR 3.2";
                String errDescForErrorText="Network issue please wait.";
                ShowMessage(errCodeForErrorText, errDescForErrorText);
            }
           else if(result.contains("Error") || !result.contains("Timeout")) {

                ShowMessage("ERROR","No response from the server.");
            }
            else
            {
                String errCodeForErrorText="ERROR 3.1";
                String errDescForErrorText="Connection timeout.";

                ShowMessage(errCodeForErrorText, errDescForErrorText);

            }

            // Appends a line to registererrlog.txt, which devicErrorLog uploads later.
            errlogwrt("attendance marking",  "500", "internal server error",userID );
        }
        // Clears the stored last coordinates after every reply, whatever its result.
        AppState.lastLatitude = 0.0;
        AppState.lastLongitude = 0.0;
    }

    public void ErrorCallTimestamp()
    {
        // Needs both captureStartDate and captureEndDate set; it builds the failed-capture trace
        // into requeseStringlog with attendance_status N and the capture time in seconds.
        long diffcapture = captureEndDate.getTime() - captureStartDate.getTime();
        CapturetimeinSecs = TimeUnit.MILLISECONDS.convert(diffcapture, TimeUnit.MILLISECONDS);
        CapturetimeinSecs = CapturetimeinSecs / 1000;
        attendancetimeinSecs =0;
        String capturestime="";
        String captureetime="";
        SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        capturestime=simpleDate.format(captureStartDate);
        captureetime=simpleDate.format(captureEndDate);
        // remarks is cleared first, so the txn element reads "::" followed by txnId, for example
        // "::123456789".
        remarks="";
        String tempTxn=Long.toString(txnId);
        requeseStringlog = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml><emp_id>" + userIDForLogTrace +
                "</emp_id><txn>" + remarks +"::"+tempTxn+ "</txn><t1>" + capturestime + "</t1><t2>" + captureetime
                + "</t2><t3>0</t3><capture_status>" + RdErrorcodes +  "</capture_status><capture_time>"
                + CapturetimeinSecs +  "</capture_time><attendance_marked_time>" + attendancetimeinSecs +
                "</attendance_marked_time><attendance_status>N</attendance_status></xml>";
    }

    public  void GeofancingUpdate(){
        // Runs GeofancingUpdateTask, which reports the new location time to the server.
        GeofancingUpdateTask task = new GeofancingUpdateTask();
        task.execute();

    }

    private class BrightnessTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Waits 15 seconds on the background thread only when the screen was touched, then
            // clears the flag either way; a touch during the wait is cleared too.
            if (BasActivity.this.touched) {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    AppState.errorFlag = "E";
                }
            }
            BasActivity.this.touched = false;
            return "";
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... result) {
        }

        @Override
        protected void onPostExecute(String result) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // Brightness 0.29 is applied on the UI thread after every run, including runs without
            // a recent touch.
            layoutParams.screenBrightness = (float)0.29;
            getWindow().setAttributes(layoutParams);
        }
    }

    public List<String> Getentrylist(String distlistxmlString) {
        try {
            InputSource source = new InputSource(new StringReader(distlistxmlString));
            // Reads loc_id and office_build_name, rebuilds the header text and writes the building
            // name into the registration XML. Any failure in this first block is ignored and the
            // entry list below is still built.
            AppState.locId = XPathFactory.newInstance().newXPath().evaluate("xml/details/loc_id", source);
            source = new InputSource(new StringReader(distlistxmlString));
            AppState.officeBuildingName = XPathFactory.newInstance().newXPath().evaluate("xml/details/office_build_name", source);
            headerText.setText("");
            AppState.headerInfo = "";
            AppState.headerInfo = AppState.headerTitle + "      App Version: " + AppState.appVersion + "@" + String.valueOf(AppState.appVersionCode);
            AppState.headerInfo += ", Organization: " + AppState.organization;
            AppState.headerInfo += ", Building: " + AppState.officeBuildingName;
            AppState.headerInfo += ", Device Location: " + AppState.deviceLocation;
            AppState.headerInfo += ", Device ID: " + AppState.deviceId;
            headerText.setText((AppState.headerInfo + "     " + this.serverMsg + "     " + this.lastPingTime + this.lastAttendanceTime) + CommonMethods.getUpTime(this.appcurrenttime));
            readRegistrationInformation();
            if (!AppState.officeBuildingName.equals("")) {
                updateoffcbuildingname(AppState.officeBuildingName);
            }
        } catch (Exception e) {
        }
        String entryRecords = "";
        List<String> entryRecordList  = new ArrayList<String>();
        try {
            InputSource source = new InputSource(new StringReader(distlistxmlString));
            XPathFactory.newInstance().newXPath().evaluate("xml/details/loc_id", source);
            DocumentBuilderFactory fty = DocumentBuilderFactory.newInstance();
            try {
                // Both features guard the parser against DTD processing; if a parser does not
                // support one, the flag is set and parsing goes on without it.
                fty.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            } catch (Throwable ex23) {
                AppState.errorFlag = "E";
            }
            try {
                fty.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Throwable ex22) {
                AppState.errorFlag = "E";
            }
            Document doc = fty.newDocumentBuilder().parse(new InputSource(new StringReader(distlistxmlString)));
            // Appends each entry as "id#name#lat#long," in document order, with commas removed
            // from names so "," stays the separator; two items give
            // "E1#Gate#12.3#45.6,E2#Lobby#12.4#45.7,". findShortestDistance reads lat and long at
            // positions 2 and 3, so the XML must list these four elements in that order.
            NodeList nl = doc.getDocumentElement().getElementsByTagName("entry_point");
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                NodeList nl1 = n.getChildNodes();
                for (int j = 0; j < nl1.getLength(); j++) {
                    NodeList nl2 = nl1.item(j).getChildNodes();
                    for (int k = 0; k < nl2.getLength(); k++) {
                        Node n2 = nl2.item(k);
                        if (n2.getNodeName().equals("entry_id")) {
                            entryRecords += n2.getLastChild().getTextContent() + "#";
                        }
                        if (n2.getNodeName().equals("entry_name")) {
                            entryRecords += n2.getLastChild().getTextContent().replaceAll(",", "") + "#";
                        }
                        if (!n2.getNodeName().equals("gps_lat")) {
                        } else {
                            entryRecords += n2.getLastChild().getTextContent() + "#";
                        }
                        if (!n2.getNodeName().equals("gps_long")) {
                        } else {
                            entryRecords += n2.getLastChild().getTextContent() + ",";
                        }
                        // entryRecords is never reset, so each added element is the whole accumulated
                        // text so far, and one is added per leaf node, including whitespace text
                        // nodes. getLastChild() throws on an empty element, and the catch then
                        // stops the rest of the walk, keeping what is already collected.
                        entryRecordList.add(entryRecords);
                        // Each save overwrites entryPointLong.txt with the text built so far, so
                        // the file ends with the full list.
                        SaveEntryPointwithlng(entryRecords);

                    }
                }
            }
        } catch (Exception ex) {
            AppState.errorFlag = "E";
        }
        return entryRecordList;
    }

    public List<String> Getentrylistloc(String distlistxmlString) {
        try {
            InputSource source = new InputSource(new StringReader(distlistxmlString));
            // Same as Getentrylist, but it also takes the device location from the first entry
            // name, uses AppState.domainName and AppState.orgName in the header, and then starts
            // SaveEntryPointListTask.
            AppState.locId = XPathFactory.newInstance().newXPath().evaluate("xml/details/loc_id", source);
            source = new InputSource(new StringReader(distlistxmlString));
            AppState.officeBuildingName = XPathFactory.newInstance().newXPath().evaluate("xml/details/office_build_name", source);
            source = new InputSource(new StringReader(distlistxmlString));
            AppState.deviceLocation = XPathFactory.newInstance().newXPath().evaluate("xml/entry_point/item/entry_name", source);
            headerText.setText("");
            AppState.headerInfo = "";
            AppState.headerInfo = AppState.domainName + "      App Version: " + AppState.appVersion + "@" + String.valueOf(AppState.appVersionCode);
            AppState.headerInfo += ", Organization: " + AppState.orgName;
            AppState.headerInfo += ", Building: " + AppState.officeBuildingName;
            AppState.headerInfo += ", Device Location: " + AppState.deviceLocation;
            AppState.headerInfo += ", Device ID: " + AppState.deviceId;
            headerText.setText((AppState.headerInfo + "     " + this.serverMsg + "     " + this.lastPingTime + this.lastAttendanceTime) + CommonMethods.getUpTime(this.appcurrenttime));
            readRegistrationInformation();
            if (!AppState.officeBuildingName.equals("")) {
                updateoffcbuildingname(AppState.officeBuildingName);
            }

            // Starts the entry point status report; it sends entrypointID and locid, which
            // EntryPointChangeTask sets before calling this method.
            callsaveentrypointlist();
        } catch (Exception ex) {
        }
        String entryRecords = "";
        List<String> entryRecordList  = new ArrayList<String>();
        try {
            InputSource source = new InputSource(new StringReader(distlistxmlString));
            XPathFactory.newInstance().newXPath().evaluate("xml/details/loc_id", source);
            DocumentBuilderFactory fty = DocumentBuilderFactory.newInstance();
            try {
                fty.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            } catch (Throwable ex23) {
                AppState.errorFlag = "E";
            }
            try {
                fty.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Throwable ex22) {
                AppState.errorFlag = "E";
            }
            Document doc = fty.newDocumentBuilder().parse(new InputSource(new StringReader(distlistxmlString)));
            NodeList nl = doc.getDocumentElement().getElementsByTagName("entry_point");
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                NodeList nl1 = n.getChildNodes();
                for (int j = 0; j < nl1.getLength(); j++) {
                    NodeList nl2 = nl1.item(j).getChildNodes();
                    for (int k = 0; k < nl2.getLength(); k++) {
                        Node n2 = nl2.item(k);
                        if (n2.getNodeName().equals("entry_id")) {
                            entryRecords += n2.getLastChild().getTextContent() + "#";
                        }
                        if (n2.getNodeName().equals("entry_name")) {
                            entryRecords += n2.getLastChild().getTextContent().replaceAll(",", "") + "#";
                        }
                        if (!n2.getNodeName().equals("gps_lat")) {
                        } else {
                            entryRecords += n2.getLastChild().getTextContent() + "#";
                        }
                        if (!n2.getNodeName().equals("gps_long")) {
                        } else {
                            entryRecords += n2.getLastChild().getTextContent() + ",";
                        }
                        entryRecordList.add(entryRecords);
                        SaveEntryPointwithlng(entryRecords);

                    }
                }
            }
        } catch (Exception ex) {
            AppState.errorFlag = "E";
        }
        return entryRecordList;
    }


    public void agreeCheckbox() {
        // Re-enables the keypad buttons after a full ID; the field itself stays disabled.
        headerText.resumeScroll();
        b1.setEnabled(true);
        b2.setEnabled(true);
        b3.setEnabled(true);
        b4.setEnabled(true);
        b5.setEnabled(true);
        b6.setEnabled(true);
        b7.setEnabled(true);
        b8.setEnabled(true);
        b9.setEnabled(true);
        b0.setEnabled(true);
        bck.setEnabled(true);
        // With consent unticked it shows a red prompt that closes after 2 seconds; the message
        // view is available only after show, which is why the styling follows it.
        if (!agree.isChecked()) {
            backspacecount = 0;
            try {
                final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("").setMessage("Please give your consent for marking attendance").setPositiveButton(
                                Html.fromHtml("<big>OK </big>"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }
                                ).show();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    dismissDialogSafely(alertDialog);
                }, 2000);
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setTextSize(20);
                textView.setTextColor(Color.parseColor("#ff0000"));
            } catch (Exception ee) {
                AppState.errorFlag = "E";
            }
        }
    }

    public void agreeCheckboxid() {
        // Same as agreeCheckbox, with a trailing period in the prompt and dismissDialog for the
        // delayed close.
        headerText.resumeScroll();
        b1.setEnabled(true);
        b2.setEnabled(true);
        b3.setEnabled(true);
        b4.setEnabled(true);
        b5.setEnabled(true);
        b6.setEnabled(true);
        b7.setEnabled(true);
        b8.setEnabled(true);
        b9.setEnabled(true);
        b0.setEnabled(true);
        bck.setEnabled(true);
        if (!agree.isChecked()) {
            backspacecount = 0;
            try {
                final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("").setMessage("Please give your consent for marking attendance.").setPositiveButton(
                                Html.fromHtml("<big>OK </big>"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }
                                ).show();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    dismissDialog(alertDialog);
                }, 2000);
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setTextSize(20);
                textView.setTextColor(Color.parseColor("#ff0000"));
            } catch (Exception ee) {
                AppState.errorFlag = "E";
            }
        }
    }
    
    public void callAsynchronousAnnouncement() {
        // Fetches announcements from the server and may show them; see AnnouncementTask.
        new AnnouncementTask().execute(new String[0]);
    }
    
    public void callAsynchronousBrightness() {
        // Every 30 seconds from now; the post moves execution to the main thread, where AsyncTask
        // must be started.
        final Handler handler = new Handler();
        new Timer().schedule(new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            new BrightnessTask().execute(new String[0]);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, 0, 30000);
    }

    public void callAsynchronousGeofancing() {
        // Replaces customDialog with a wait dialog that GeofencePolicyTask dismisses when it
        // finishes.
        customDialog = new WaitDialog(this);
        customDialog.setCancelable(false);
        customDialog.setMessageText("जियोफेंसिंग नीति अपडेट हो रही है कृपया प्रतीक्षा करें \n Geofencing policy updating please Wait....");
        customDialog.show();
        new GeofencePolicyTask().execute(new String[0]);
    }

    public void callAsynchronousPing() {
        // Marks pings as allowed, refreshes the authorization header and sends one ping.
        this.pingstatus = true;
        cred();
        new PingTask().execute(new String[0]);
    }

    /**
     * Re-posts itself every 20 seconds on the activity's handler and never stops on its own. Each
     * call replaces the loop that is running, and onDestroy ends it.
     */
    public void callAsynchronousPingCheck(final String pingtime) {
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(new Runnable() {
            public void run() {
                Date myTime = null;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                try {
                    // myTime holds a time in this pattern: the ping reply sets it before this loop
                    // starts, and a mark replaces it only with a time from the server's reply.
                    myTime = sdf.parse(BasActivity.this.myTime);
                } catch (Exception ignored) {
                }
                Calendar cal = Calendar.getInstance();
                // The due time is myTime plus randvalue minutes. With myTime 10:00:00 and
                // randvalue 15 it is 10:15:00; a tick at 10:15:20 sees 20 seconds past due with
                // pingresponse "start" and sends a ping, setting pingresponse to "end" so no more
                // pings go out until a reply succeeds.
                cal.setTime(myTime);
                cal.add(Calendar.MINUTE, BasActivity.this.randvalue);
                String newserver = sdf.format(cal.getTime());
                String currentTime = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(new Date());
                BasActivity.this.serverdate = newserver;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                Date date1 = null;
                Date date2 = null;
                try {
                    date1 = format.parse(currentTime);
                    date2 = format.parse(BasActivity.this.serverdate);
                } catch (Exception ignored) {
                }
                BasActivity.this.Pingtimecal = format.format(date2);
                long diff = date1.getTime() - date2.getTime();
                long diffSeconds = diff / 1000;
                long diffDays = diff / (24 * 60 * 60 * 1000);
                

                if (diffSeconds >= 10 && BasActivity.this.pingresponse.equals("start")) {
                    if (BasActivity.this.pingstatus) {
                        BasActivity.this.pingresponse = "end";
                        BasActivity.this.callAsynchronousPing();
                    }
                }
                // Re-posts itself, so the check runs every 20 seconds.
                BasActivity.this.handler.postDelayed(this, 20000);
            }
        }, 20000);
    }
    
    public void callAsynchronousPingRestart() {
        // Runs OfflinePingTask, which fills the ping fields from a local reply without contacting
        // the server.
        new OfflinePingTask().execute(new String[0]);
    }
    
    public void callAsynchronousServerStatus() {
        // The task starts before the dialog is shown, but its onPostExecute runs on the main
        // thread only after this method returns, so the dismiss finds this dialog unless another
        // one replaced customDialog in between.
        cred();
        new ServerStatusTask().execute(new String[0]);
        this.customDialog = new WaitDialog(this);
        this.customDialog.setCancelable(false);
        this.customDialog.setMessageText("Please Wait....");
        this.customDialog.show();
    }
    public void callAsynchronousTimer() {
        final Handler handler = new Handler();
        // Each call starts a new Timer and stores its task in timerTask, which onResume cancels
        // before calling this again.
        new Timer().schedule(this.timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            Calendar calendar = GregorianCalendar.getInstance();
                            calendar.setTime(new Date());
                            calendar.add(Calendar.SECOND, 1);
                            // AppState.currentDate runs one second ahead of the system clock and
                            // is stored as a java.sql.Date holding the full time in milliseconds;
                            // the reboot receiver reads it.
                            AppState.currentDate = new java.sql.Date(calendar.getTimeInMillis());
                            // The label shows the 24-hour value. At 14:05:09
                            // it shows 14:05:09, and at 00:30:00 it shows 0:30:00.
                            String hr = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
                            String min = String.valueOf(calendar.get(Calendar.MINUTE)).length() < 2 ? "0" + String.valueOf(calendar.get(Calendar.MINUTE)) : String.valueOf(calendar.get(Calendar.MINUTE));
                            String sec = String.valueOf(calendar.get(Calendar.SECOND)).length() < 2 ? "0" + String.valueOf(calendar.get(Calendar.SECOND)) : String.valueOf(calendar.get(Calendar.SECOND));
                            BasActivity.this.digitalClock.setText((hr + ":" + min) + ":" + sec);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }, 0, 1000);
    }
    
    public void callAsynchronousVersionCheck() {
        // Only a manual check from the menu ("Y") shows a wait dialog; VersionCheckTask dismisses
        // it only in that case too.
        if (versioncheck_dialog.equals("Y")) {
            this.customDialog = new WaitDialog(this);
            this.customDialog.setCancelable(false);
            this.customDialog.setMessageText("Checking for updates.\n अपडेट के लिए जांच कर रहा है ");
            this.customDialog.show();
        }
        new VersionCheckTask().execute(new String[0]);
    }
    
    public void callcred() {
        // Refreshes the authorization header at once and then every 170 seconds on the main
        // thread.
        final Handler handler = new Handler();
        new Timer().schedule(new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        BasActivity.this.cred();
                    }
                });
            }
        }, 0, 170000);
    }
    
    public void callgetentrypointlist() {
        // Asks the server for the entry point list; see EntryPointChangeTask.
        new EntryPointChangeTask().execute(new String[0]);
    }
    
    public void callleveldetails() {
        // Fetches the domain and client names; see ApiDetailsFetchTask.
        new ApiDetailsFetchTask().execute(new String[0]);
    }
    
    public void callreregister() {
        cred();

        AlertDialog.Builder warningDialog = new AlertDialog.Builder(this);
        warningDialog.setMessage(Html.fromHtml("<h4 font color='#ff0000'><font color='#ff0000' >This will delete your attendance configuration from the mobile and the mobile will be registered again. Do you want to continue?</font></h4><hr/>"));
        // Yes shows a wait dialog and runs DeregisterCleanupTask; No starts MainActivityLaunch as
        // a new task without finishing this activity.
        warningDialog.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BasActivity.this.customDialog = new WaitDialog(BasActivity.this);
                BasActivity.this.customDialog.setCancelable(false);
                BasActivity.this.customDialog.setMessageText("Please wait");
                BasActivity.this.customDialog.show();
                new DeregisterCleanupTask().execute(new String[0]);
            }
        });
        warningDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(BasActivity.this, MainActivityLaunch.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BasActivity.this.getApplicationContext().startActivity(i);
            }
        });
        warningDialog.create().show();
    }

    public void MinimizeActivity() {
        // Stops the clock task before closing the activity.
        timerTask.cancel();
              finish();
    }
    
    public void OpenSettingActivity() {

        // Stops the clock and finishes this activity before starting the settings screen as a
        // cleared task, so only that screen remains.
        Intent settingsIntent = new Intent(this, ActivitySetting.class);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle b = new Bundle();
        b.putString("deivceType", "Mantra31");
        settingsIntent.putExtras(b);
        timerTask.cancel();
        finish();
        startActivity(settingsIntent);
    }

    public void StartBrowser() {
        Intent aBrowser = new Intent("android.intent.action.VIEW", Uri.parse("http://attendance.gov.in"));
        startActivity(aBrowser);

    }


    public void Reboot() {
        // Runs the reboot through su on a separate thread, since waitFor blocks. Without a su
        // binary the exec fails and a toast reports it on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"}).waitFor();
                } catch (Exception ex) {
                    AppState.errorFlag = "E";
                    String errorString = ex.toString();
                    System.err.println("Reboot Error:" + errorString);
                    BasActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(BasActivity.this, "Cannot Reboot. Rooted device is required.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
            }
        }).start();
    }

    public void Readlocationchangepermission() {
        try {
            // A missing or unreadable file leaves locationChangePermission unchanged, because the
            // exception is swallowed.
            BufferedReader in = new BufferedReader(new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "locchangepermission.txt")));
            // Reads one character at a time up to 500000; a longer file throws and the previous
            // value stays.
            StringBuffer sb = new StringBuffer();
            while (true) {
                int ch = in.read();
                if (ch == -1) {
                    break;
                } else if (sb.length() < 500000) {
                    sb.append((char) ch);
                } else {
                    throw new Exception("input too long");
                }
            }
            in.close();
            AppState.locationChangePermission = sb.toString();
        } catch (Exception ex2) {
        }
    }


    public void callsaveentrypointlist()
    {
        new SaveEntryPointListTask().execute();
    }

    public void callupdaredevicerd(){
        try {
            // The marker name carries the software version, for example "2.5dcd.txt" for version
            // 2.5; DeviceRdUpdateTask creates it after a successful update, so the update is sent
            // once per version.
            File rdUpdateMarkerFile = new File(getApplicationContext().getFilesDir()+ File.separator+ Float.toString(AppState.softwareVersion)+ "dcd.txt");
            {
                if (!rdUpdateMarkerFile.exists()) {
                    cred();
                    new DeviceRdUpdateTask().execute();
                }
            }
        }catch (Exception ex){}
    }

    public void callupdateconfig(){
        // Sends the full stored configuration to the server; see ConfigUpdateTask.
        new ConfigUpdateTask().execute();
    }
    public void changedevicelocation()
    {
        // Stops the clock and finishes this activity before opening the location screen as a
        // cleared task.
        Intent next_window = new Intent(BasActivity.this, ActivityLocation.class);
        next_window.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        next_window.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        next_window.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        next_window.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle extras = new Bundle();
        extras.putString("deivceType", "Mantra31");
        next_window.putExtras(extras);
        timerTask.cancel();
        finish();
        startActivity(next_window);
    }
    public void changenotification()
    {
        // Same pattern as changedevicelocation, for the notification settings screen.
        Intent next_window = new Intent(BasActivity.this, ActivityNotification.class);
        next_window.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        next_window.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        next_window.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        next_window.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        timerTask.cancel();
        finish();
        startActivity(next_window);
    }
    public void checkavailableconnection()
    {
        // Every 2 seconds on the main thread: a connected network shows the WiFi-on icon and
        // cancels the no-network dialog, otherwise the WiFi-off icon and the dialog show. Each
        // call starts a new Timer and stores only its latest task.
        final Handler handler = new Handler();
        Timer timer = new Timer();
        timerVersionCheck = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        checkconnectivity= isInternetOn();
                        if(checkconnectivity == false)
                        {
                            NetworkImage.setImageResource(R.drawable.wifi_off);
                            dialogThumbdown.setCancelable(false);
                            try {
                                dialogThumbdown.show();
                            } catch (Exception ex) {
                            }
                        }
                        else
                        {
                            NetworkImage.setImageResource(R.drawable.wifi_on);
                            try {
                                dialogThumbdown.cancel();
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
            }
        };
        timer.schedule(timerVersionCheck, 0, 2000);
    }

    public void readNotificationTimes() {
        try {
            File notificationTimeFile = new File(getApplicationContext().getFilesDir() + File.separator + "notificationtime" + ".txt");
            {
                BufferedReader reader = new BufferedReader(new FileReader(notificationTimeFile));
                StringBuffer strBuffer = new StringBuffer();
                String line;
                int value;
                int MAX_LENGTH = 500000;
                // Reads at most 500000 characters; a longer file throws and the catch flags the
                // error.
                while ((value = reader.read()) != -1) {
                    char c = (char) value;
                    if (strBuffer.length() < MAX_LENGTH) {
                        strBuffer.append(c);
                    } else {
                        throw new Exception("input too long");
                    }
                }
                reader.close();
                line = strBuffer.toString();
                // Fields separated by "###": four "x:y" times, seven weekday flags (Monday..Sunday), then five more values
                String[] res1 = line.split("\\###");
                // Fewer than 16 fields, or a time without ":", throws partway; the catch flags the
                // error and fields already assigned keep their new values.
                AppState.notifyTimeFirst = res1[0];
                AppState.notifyTimeSecond = res1[1];
                AppState.notifyTimeThird = res1[2];
                AppState.notifyTimeFourth = res1[3];
                String[] res2 = AppState.notifyTimeFirst.split("\\:");
                String[] res3 = AppState.notifyTimeSecond.split("\\:");
                String[] res4 = AppState.notifyTimeThird.split("\\:");
                String[] res5 = AppState.notifyTimeFourth.split("\\:");

                AppState.notifyHourFirst = res2[0];
                AppState.notifyMinuteFirst = res2[1];
                AppState.notifyHourSecond = res3[0];
                AppState.notifyMinuteSecond = res3[1];
                AppState.notifyHourThird = res4[0];
                AppState.notifyMinuteThird = res4[1];
                AppState.notifyHourFourth = res5[0];
                AppState.notifyMinuteFourth = res5[1];
                // Boolean.parseBoolean is true only for "true", ignoring case; any other text
                // disables that day and blanks its name.
                AppState.mondayEnabled = Boolean.parseBoolean(res1[4]);
                AppState.tuesdayEnabled = Boolean.parseBoolean(res1[5]);
                AppState.wednesdayEnabled = Boolean.parseBoolean(res1[6]);
                AppState.thursdayEnabled = Boolean.parseBoolean(res1[7]);
                AppState.fridayEnabled = Boolean.parseBoolean(res1[8]);
                AppState.saturdayEnabled = Boolean.parseBoolean(res1[9]);
                AppState.sundayEnabled = Boolean.parseBoolean(res1[10]);
                AppState.notifyEntry11 = res1[11];
                AppState.notifyEntry12 = res1[12];
                AppState.notifyEntry13 = res1[13];
                AppState.notifyEntry14 = res1[14];
                AppState.notifyEntry15 = res1[15];
                if (AppState.mondayEnabled == true) {
                    AppState.mondayName = "Monday";
                } else {
                    AppState.mondayName = "";
                }
                if (AppState.tuesdayEnabled == true) {
                    AppState.tuesdayName = "Tuesday";
                } else {
                    AppState.tuesdayName = "";
                }
                if (AppState.wednesdayEnabled == true) {
                    AppState.wednesdayName = "Wednesday";
                } else {
                    AppState.wednesdayName = "";
                }
                if (AppState.thursdayEnabled == true) {
                    AppState.thursdayName = "Thursday";
                } else {
                    AppState.thursdayName = "";
                }
                if (AppState.fridayEnabled == true) {
                    AppState.fridayName = "Friday";
                } else {
                    AppState.fridayName = "";
                }
                if (AppState.saturdayEnabled == true) {
                    AppState.saturdayName = "Saturday";
                } else {
                    AppState.saturdayName = "";
                }
                if (AppState.sundayEnabled == true) {
                    AppState.sundayName = "Sunday";
                } else {
                    AppState.sundayName = "";
                }
            }
        }
        catch(Exception ex){
            AppState.errorFlag="E";
        }
    }

    public int countLinesInFile(String filename) {
        // A missing or unreadable file gives 0 and sets the error flag.
        File file = new File(getApplicationContext().getFilesDir(), filename);
        int lines = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while (reader.readLine() != null) {
                lines++;
            }
        } catch (IOException e) {
            AppState.errorFlag = "E";
        }
        return lines;
    }

    public String createXmlForAuth() {
        try {
            markingEndDate = new Date();
            // markingStartDate must be set before this call. If it is null, the outer catch returns "Error".
            long diff = markingEndDate.getTime() - markingStartDate.getTime();
            timeinSecs = TimeUnit.MILLISECONDS.convert(diff, TimeUnit.MILLISECONDS);
            // The time from captureFace to now, sent as auth_response: 2500 ms gives 2.5.
            timeinSecs = timeinSecs / 1000.0;

            //Get current date of system
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = format.format(cal.getTime());
            String authResponse = String.valueOf(timeinSecs);
            String requestFor;
            // fType "0" gives F; any other value, an empty one included, gives I. Both set bio, so
            // the bio element always reads "y".
            if (fType.equalsIgnoreCase("0")) {
                requestFor = "F";
            } else {
                requestFor = "I";
            }
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = null;
            try {
                dBuilder = dbFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                AppState.errorFlag = "E";
            }
            boolean bio = false;
            if (requestFor.equalsIgnoreCase("F") || requestFor.equalsIgnoreCase("I")) {
                bio = true;
            }
            Document doc = dBuilder.newDocument();
            String UserID_Value = aid.getEditableText().toString();

            Element rootElement = doc.createElement("Auth");
            doc.appendChild(rootElement);

            String bioValue = "n";
            Attr dtBio = doc.createAttribute("bio");
            if (bio) {
                bioValue = "y";
            } else {
                bioValue = "n";
            }
            Attr dtBt = doc.createAttribute("bt");
            if (bio) {
                dtBt.setValue("FID");
            }
            Element UserID_Name = doc.createElement("aid");
            rootElement.appendChild(UserID_Name);
            UserID_Name.appendChild(doc.createTextNode(UserID_Value));
            Element EleBio = doc.createElement("bio");
            rootElement.appendChild(EleBio);
            EleBio.appendChild(doc.createTextNode(bioValue));

            // The bt element is always "FID", whichever request type was chosen.
            Element FIDElem = doc.createElement("bt");
            rootElement.appendChild(FIDElem);
            FIDElem.appendChild(doc.createTextNode("FID"));

            Element piEle = doc.createElement("pi");
            rootElement.appendChild(piEle);
            piEle.appendChild(doc.createTextNode("n"));
            Element paEle = doc.createElement("pa");
            rootElement.appendChild(paEle);
            paEle.appendChild(doc.createTextNode("n"));

            Element pfaEle = doc.createElement("pfa");
            rootElement.appendChild(pfaEle);
            pfaEle.appendChild(doc.createTextNode("n"));

            Element pinEle = doc.createElement("pin");
            rootElement.appendChild(pinEle);
            pinEle.appendChild(doc.createTextNode("n"));

            Element otpEle = doc.createElement("otp");
            rootElement.appendChild(otpEle);
            otpEle.appendChild(doc.createTextNode("n"));

            Element rdsIdEle = doc.createElement("rdsId");
            rootElement.appendChild(rdsIdEle);
            rdsIdEle.appendChild(doc.createTextNode(this.rdsId));

            Element rdsVerEle = doc.createElement("rdsVer");
            rootElement.appendChild(rdsVerEle);
            rdsVerEle.appendChild(doc.createTextNode(this.rdsVer));

            Element dpIdEle = doc.createElement("dpId");
            rootElement.appendChild(dpIdEle);
            dpIdEle.appendChild(doc.createTextNode(this.dpid));

            Element dcEle = doc.createElement("dc");
            rootElement.appendChild(dcEle);
            dcEle.appendChild(doc.createTextNode(this.dc));

            Element miEle = doc.createElement("mi");
            rootElement.appendChild(miEle);
            miEle.appendChild(doc.createTextNode(this.deviceModel));

            Element mcEle = doc.createElement("mc");
            rootElement.appendChild(mcEle);
            mcEle.appendChild(doc.createTextNode(this.mc));

            Element HmacEle = doc.createElement("hmac");
            rootElement.appendChild(HmacEle);
            HmacEle.appendChild(doc.createTextNode(this.Hmac));

            Element dataEle = doc.createElement("pid_data");
            rootElement.appendChild(dataEle);
            dataEle.appendChild(doc.createTextNode(Data));

            Element skeyEle = doc.createElement("skey");
            rootElement.appendChild(skeyEle);
            skeyEle.appendChild(doc.createTextNode(this.Skey));

            Element ciEle = doc.createElement("ci");
            rootElement.appendChild(ciEle);
            ciEle.appendChild(doc.createTextNode(this.ci));

            Element udcEle = doc.createElement("udc");
            rootElement.appendChild(udcEle);
            // udc joins AppState.udcPrefix and the device ID without a separator.
            udcEle.appendChild(doc.createTextNode(AppState.udcPrefix + AppState.deviceId));

            Element deviceTypeEle = doc.createElement("device_type");
            rootElement.appendChild(deviceTypeEle);
            deviceTypeEle.appendChild(doc.createTextNode(AppState.deviceType));

            // bio_device_make pairs the dpId with this app's software version; bio_device_id pairs
            // it with the serial from additional_info.
            Element bioDeviceMakeEle = doc.createElement("bio_device_make");
            rootElement.appendChild(bioDeviceMakeEle);
            bioDeviceMakeEle.appendChild(doc.createTextNode(dpid + "@" + Float.toString(AppState.softwareVersion)));

            Element bioDeviceIdEle = doc.createElement("bio_device_id");
            rootElement.appendChild(bioDeviceIdEle);
            bioDeviceIdEle.appendChild(doc.createTextNode(dpid + "@" + bioSerialNumber));

            Element gpsLatEle = doc.createElement("gps_lat");
            rootElement.appendChild(gpsLatEle);
            gpsLatEle.appendChild(doc.createTextNode(Double.toString(AppState.currentLatitude)));

            Element gpsLongEle = doc.createElement("gps_long");
            rootElement.appendChild(gpsLongEle);
            gpsLongEle.appendChild(doc.createTextNode(Double.toString(AppState.currentLongitude)));

            Element hashEle = doc.createElement("hash");
            rootElement.appendChild(hashEle);
            hashEle.appendChild(doc.createTextNode(AppState.registrationHash));

            Element deviceIdEle = doc.createElement("device_id");
            deviceIdEle.appendChild(doc.createTextNode(AppState.deviceId));
            rootElement.appendChild(deviceIdEle);

            Element parentDomainEle = doc.createElement("parent_domain");
            parentDomainEle.appendChild(doc.createTextNode(AppState.clientNamePrimary));
            rootElement.appendChild(parentDomainEle);

            Element childDomainEle = doc.createElement("child_domain");
            childDomainEle.appendChild(doc.createTextNode(AppState.clientNameSecondary));
            rootElement.appendChild(childDomainEle);

            Element groupidEle = doc.createElement("groupid");
            groupidEle.appendChild(doc.createTextNode("2"));
            rootElement.appendChild(groupidEle);

            Element clientnameEle = doc.createElement("client_name");
            clientnameEle.appendChild(doc.createTextNode(AppState.clientNameTertiary));
            rootElement.appendChild(clientnameEle);

            Element org_idEle = doc.createElement("org_id");
            org_idEle.appendChild(doc.createTextNode(AppState.orgId));
            rootElement.appendChild(org_idEle);

            // The roaming and IP modes chosen in the menu apply to one request only: they are sent
            // with their own loc_id, entry_id and fencing_mode and then reset to "N". Any other
            // mode sends the stored location and entry point with fencing mode "G" plus
            // AppState.fencingModeSuffix.
            if (AppState.attendanceMode.equals("Y")) {
                Element loc_idEle = doc.createElement("loc_id");
                loc_idEle.appendChild(doc.createTextNode("ROAM"));
                rootElement.appendChild(loc_idEle);

                Element entryidEle = doc.createElement("entry_id");
                entryidEle.appendChild(doc.createTextNode("ROAM"));
                rootElement.appendChild(entryidEle);

                Element fencing_modeEle = doc.createElement("fencing_mode");
                rootElement.appendChild(fencing_modeEle);
                fencing_modeEle.appendChild(doc.createTextNode("R"));
                AppState.attendanceMode = "N";
            } else {
                if (AppState.attendanceMode.equals("IP")) {
                    Element loc_idEle = doc.createElement("loc_id");
                    loc_idEle.appendChild(doc.createTextNode(AppState.locId));
                    rootElement.appendChild(loc_idEle);

                    Element entryidEle = doc.createElement("entry_id");
                    entryidEle.appendChild(doc.createTextNode(AppState.entryPointId));
                    rootElement.appendChild(entryidEle);

                    Element fencing_modeEle = doc.createElement("fencing_mode");
                    rootElement.appendChild(fencing_modeEle);
                    fencing_modeEle.appendChild(doc.createTextNode("IP"));
                    AppState.attendanceMode = "N";
                } else {
                    Element loc_idEle = doc.createElement("loc_id");
                    loc_idEle.appendChild(doc.createTextNode(AppState.locId));
                    rootElement.appendChild(loc_idEle);

                    Element entryidEle = doc.createElement("entry_id");
                    entryidEle.appendChild(doc.createTextNode(AppState.entryPointId));
                    rootElement.appendChild(entryidEle);

                    Element fencing_modeEle = doc.createElement("fencing_mode");
                    rootElement.appendChild(fencing_modeEle);
                    fencing_modeEle.appendChild(doc.createTextNode("G" + AppState.fencingModeSuffix));
                }
            }

            Element distancewithEntrypointEle = doc.createElement("distance_with_entry_point");
            distancewithEntrypointEle.appendChild(doc.createTextNode(mindistance));
            rootElement.appendChild(distancewithEntrypointEle);

            Element atDateEle = doc.createElement("att_date");
            atDateEle.appendChild(doc.createTextNode(formattedDate));
            rootElement.appendChild(atDateEle);

            Element authresponseEle = doc.createElement("auth_response");
            authresponseEle.appendChild(doc.createTextNode(authResponse));
            rootElement.appendChild(authresponseEle);

            Element deviceIP = doc.createElement("device_ip");
            deviceIP.appendChild(doc.createTextNode(AppState.deviceIp.replace("_", "")));
            rootElement.appendChild(deviceIP);

            Element networkType = doc.createElement("network_type");
            networkType.appendChild(doc.createTextNode(AppState.connectionType));
            rootElement.appendChild(networkType);

            Element consent = doc.createElement("consent");
            consent.appendChild(doc.createTextNode("I give my consent for my biometric aadhaar authentication to mark attendance."));
            rootElement.appendChild(consent);

            // Reset again here so every built request, whichever branch ran, leaves the mode at
            // "N".
            AppState.attendanceMode = "N";
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = null;
            // If the transformer cannot be created it stays null, the transform call throws, and
            // the outer catch returns "Error".
            try {
                transformer = transformerFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                AppState.errorFlag = "E";
            }
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            try {
                transformer.transform(source, result);
            } catch (TransformerException e) {
                AppState.errorFlag = "E";
            }
            return writer.getBuffer().toString();
        } catch (Exception E) {
            return "Error";
        }
    }

    public void cred() {
        // This rebuilds the Basic authorization header from the current credentials. It must run
        // before any request that reads AppState.authHeader.
        AppState.authHeader = "Basic " + AppState.credentials.getEncoded();
    }

    public void deleteLineFromFile(String filename, int lineIndex) {
        // Rewrites the file without the line at lineIndex (zero-based). If reading fails, the
        // lines read so far are written back; a missing file ends up created empty.
        File file = new File(getApplicationContext().getFilesDir(), filename);
        List<String> lines = new ArrayList<>();
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                int index = 0;
                while ((line = reader.readLine()) != null) {
                    if (index != lineIndex) {
                        lines.add(line);
                    }
                    index++;
                }
            }
        } catch (IOException e) {
            AppState.errorFlag = "E";
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException e) {
            AppState.errorFlag = "E";
        }
    }
    public void devicErrorLog() {
        // Refreshes the authorization header now, so it may be stale by the time the delayed
        // upload runs.
        cred();
        Handler handler = new Handler();
        // Runs once, 1800000 ms (30 minutes) after this call, on a new background thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Thread t = new Thread(new Runnable() {
                    public void run() {
                        android.os.Process.setThreadPriority(-3);
                        try {
                            BufferedReader Reader = null;
                            Reader = new BufferedReader(new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "registererrlog.txt")));
                            String mLine1;
                            while ((mLine1 = Reader.readLine()) != null) {
                                String[] subStr;
                                // Each line holds the five comma-separated fields errlogwrt writes, in
                                // this order: date, API name, code, description, employee id; the -1
                                // keeps an empty employee id. A field that contains a comma shifts
                                // the rest.
                                subStr = mLine1.split(",", -1);
                                String errorDate = subStr[0];
                                String apiName = subStr[1];
                                String errorCode = subStr[2];
                                String errorDescription = subStr[3];
                                String empId = subStr[4];
                                try {
                                    CommonMethods.deviceErrorLog("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xml>" +
                                                    "<device_id>" + AppState.deviceId + "</device_id><device_type>T</device_type><error_datetime>" + errorDate + "</error_datetime><api_name>" + apiName + "</api_name>" +
                                                    "<error_code>" + errorCode + "</error_code><error_desc>" + errorDescription + "</error_desc><software_version>" +
                                                    "" + AppState.softwareVersion + "</software_version><emp_id>" + empId + "</emp_id></xml>"
                                    );
                                    // A failed upload only sets the error flag; the loop continues
                                    // and the file is deleted after the last line whether or not
                                    // each upload worked.
                                    touched = true;
                                } catch (Exception ex) {
                                    AppState.errorFlag="E";
                                }
                            }
                            Reader.close();
                            File errorLogFile;
                            errorLogFile = new File(getApplicationContext().getFilesDir() + File.separator + "registererrlog.txt");
                            if (errorLogFile.exists()) {
                                errorLogFile.delete();
                            }
                        } catch (IOException e) {
                            AppState.errorFlag = "E";
                        }
                    }
                });
                t.start();
            }
        }, 1800000L);
    }

    protected void enableLocationSettings() {
        // Asks location services whether high-accuracy settings are met; the always-show flag lets
        // the system dialog appear even if the user declined it before.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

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
                // A resolvable failure opens the system dialog, whose answer reaches
                // onActivityResult with REQUEST_CHECK_SETTINGS; settings that cannot be changed
                // only set the error status.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the
                            // result in onActivityResult().
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(BasActivity.this, REQUEST_CHECK_SETTINGS);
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

    public void errlogwrt(String apiName,String errorCode,String errorDescription,String empId){
        // Appends one line "date,api,code,description,employee" to registererrlog.txt, creating it
        // if needed; devicErrorLog uploads and deletes it. Write errors are ignored.
        SimpleDateFormat simpleDateF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateAndTime = simpleDateF.format(new Date());
        String data =currentDateAndTime+","+apiName+","+errorCode+","+errorDescription+","+empId;
        File errorLogFile = new File(getApplicationContext().getFilesDir() + File.separator + "registererrlog.txt");
        if (!errorLogFile.exists()) {
            try {
                errorLogFile.createNewFile();
            } catch (IOException e) {
            }
        }
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(errorLogFile,true));
            writer.append(data);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
        }
    }
    public boolean isWithinEntryPointRadius(double lat1, double lng1, double radius) {

        // The distance is computed from AppState values: the entry list, the current coordinates
        // and AppState.radius.
        List<Location> locations = new ArrayList<>();

        getLastLocation();
        Location startPoint=new Location("locationA");

        AppState.entryPointLong.replaceAll("\\s+","");
        String[] separated = AppState.entryPointLong.split(",");

        String result=findShortestDistance(AppState.currentLatitude,AppState.currentLongitude,separated,AppState.radius);

        // The result splits into distance, entry id, name, latitude and longitude:
        // "30.0#E2#Lobby#12.4#45.7" gives distance 30.0 and sets AppState.entryPointId to "E2".
        String[] separate = result.split("#");
        String Mindistance=separate[0];
        AppState.entryPointId=separate[1];
        entrynameg=separate[2];

        mindistance=String.valueOf(Mindistance);

        // Strictly less than: a distance equal to the radius counts as outside.
        if(Float.parseFloat(Mindistance)< AppState.radius){

            return true;
        }else{

            return false;
        }
    }

    public void getlatlongradius() {
        try {
            // Fills the geofence settings from registrationgeotag.txt by position; a file with
            // fewer than seven fields or a non-numeric latitude, longitude or radius throws before
            // any AppState value is set, and only the error status changes.
            File geotagFile = new File(getApplicationContext().getFilesDir() + File.separator + "registrationgeotag.txt");
            FileReader fileReader = new FileReader(geotagFile);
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
            String latitude =parts[0];
            String longitude =parts[1];
            String roamingStatus =parts[2];
            String radius =parts[3];
            String yearid =parts[4];
            String isroaming =parts[5];
            String keyid =parts[6];

            AppState.geotagLatitude = Double.parseDouble(latitude);
            AppState.geotagLongitude = Double.parseDouble(longitude);
            AppState.roamingStatus = roamingStatus;
            AppState.radius = Double.parseDouble( radius);
            AppState.yearId = yearid;
            AppState.roamingType = isroaming;
            AppState.onlySelfAttendance = keyid;
            // roamingread reloads AppState.geofencingPolicy; AppState.roamingStatus is then taken
            // from AppState.roamingFlag ("Y" gives "N", anything else "Y"), replacing the value
            // from the file.
            roamingread();
            AppState.roamingStatus= AppState.roamingFlag.equals("Y") ? "N":"Y";

            bufferedReader.close();
        } catch (Exception e) {
            AppState.errorStatus = "E";
        }
    }

    public final  boolean isInternetOn() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true if any network reports the CONNECTED state; it does not check that the
        // network reaches the server.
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
            // Developer options being on is enough: captureFace then shows the spoofing dialog,
            // which closes the activity.
            spoofing=true;
            return true;
        } else
        {
            spoofing=false;
            return false;
        }

    }

    public void locationstatus(){
        // Every 10 seconds on the main thread, updates the location icon from LocationChecker.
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
            // Stores the first fix in AppState and then removes the listener.
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            AppState.currentLatitude=latitude;
            AppState.currentLongitude=longitude;
            stopLocationUpdates();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Runs for every result: location settings dialog, GPS settings screen and face capture
        // alike. Results without data, such as those from the settings screens, make the extra
        // lookup below throw, and the outer catch ends the method.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==100){
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);

        }
        if (requestCode==REQUEST_CHECK_SETTINGS) {
            // Consent is unticked after the settings dialog closes either way, so the user must
            // tick it again to capture.
            if (resultCode == Activity.RESULT_OK) {
                agree.setChecked(false);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                agree.setChecked(false);
                AppState.errorStatus = "E";
                openGpsEnableSetting();

            }
        }else if (requestCode==REQUEST_ENABLE_GPS) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(!statusOfGPS) {
                openGpsEnableSetting();
            }
        }
        try {
            pidDataXML = data.getStringExtra("response");
            if (pidDataXML != null) {
                // An empty reply stops with an error; a reply starting with "ERROR:-" stops
                // without any message.
                if (pidDataXML.equals("") || pidDataXML.isEmpty()==true){
                    showMessageDialogue("Error:", "Error occurred in PID DATA XML");
                    return;
                } else if(pidDataXML.startsWith("ERROR:-")==false){
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder = factory.newDocumentBuilder();
                    Document document = docBuilder.parse(new InputSource(new StringReader(pidDataXML)));

                    String errmsg1 = "";
                    String errcode1 = null;
                    // The first pass reads errCode and errInfo from the first Resp element; a
                    // missing errCode counts as 0. A positive code shows the error, records it in
                    // RdErrorcodes and builds the log trace; a non-numeric code throws to the
                    // outer catch.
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
                                if(AppState.onlySelfAttendance.equals("N")){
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
            // Fails only when errInfo is not SUCCESS in any case and errCode is not "0", so
            // errCode "0" passes whatever errInfo says.
            if (!errinfo.equalsIgnoreCase("SUCCESS") && !errcode.equalsIgnoreCase("0")) {
                showMessageDialogue("Capture Error:", errinfo);
                return;
            } else {
                // Copies the PidData parts that createXmlForAuth places into the Auth request; the
                // local dpid below hides the field, which was already set here.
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

                // Either coordinate being exactly 0.0 means no fix yet, so nothing is sent.
                if(AppState.currentLatitude==0.0 ||AppState.currentLongitude==0.0){
                    showMessageDialogueCaptureGps("Error","Request Time Out Please try Again!");
                    if(AppState.onlySelfAttendance.equals("N")){
                    }
                    return;
                }
                cred();

                // A failed build shows an error and, when the level details are not yet known,
                // fetches them for the next try.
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
                // The request is posted only when the built Auth XML has a non-empty gps_lat; any
                // read error here is ignored and nothing is posted.
                InputSource inputSource = new InputSource(new StringReader(authRequestXml));
                XPath xPath = XPathFactory.newInstance().newXPath();
                String gpsLat=xPath.evaluate("Auth/gps_lat", inputSource);
                if(!gpsLat.equals("")){
                    StartAttendanceMarkingProcess();
                }else{
                    showMessageDialogueCaptureGps("Error", "Request Time Out Please try Again!");
                }

        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        // With AppState.backgroundMode "No", Back closes every activity of the task and ends the
        // process; any other value makes Back do nothing here.
        if (AppState.backgroundMode.equals("No")) {
            super.onBackPressed();
            finishAffinity();
            System.exit(0);
        }
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // These dialogs are created before InitializeComponents because its listeners and polls
        // use them, and the fused client is created before requestLocationUpdates, which needs it.
        dialogTermCondition=new DialogTermCondition(this);
        dialogThumbdown=new ThumbDownDialog(this);
        announcementDialog=new AnnouncementDialog(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        requestLocationUpdates();

        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.ic_launcher);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        } catch (Exception e) {
            AppState.errorStatus = "E";
        }
        cred();

        // headerText is not yet assigned here, so the header part of Getentrylist stops at its
        // first setText after setting AppState.locId and AppState.officeBuildingName; the entry
        // list walk still runs.
        Getentrylist(AppState.domainKey);

        // "T" on tablets and "M" otherwise; sent inside os_info in the server status request.
        devicetypeos = getResources().getBoolean(R.bool.isTablet)
                ? "T" : "M";

        // "P" locks portrait and "L" landscape, checked ignoring case; any other value leaves the
        // orientation free.
        if(AppState.orientation.equalsIgnoreCase("P")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if(AppState.orientation.equalsIgnoreCase("L")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.mantraactivity);
        AppState.screenMode = "P";

        SimpleDateFormat  simpleDateFormat1 =  new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
        // The start time that CommonMethods.getUpTime measures uptime from.
        appcurrenttime = simpleDateFormat1.format(new Date());

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (shouldProvideRationale) {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            } else {
                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the request
                // previously and checked "Never ask again".
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

            }
        }
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        locationListener = new GpsLocationListener();
        geofencingClient = LocationServices.getGeofencingClient(this);
        // Cancels notification id 1 through the static CommonMethods.context.
        NotificationManager notificationManager = (NotificationManager) CommonMethods.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        // "Yes" schedules the night and midnight alarms; any other value stops LocationService.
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
        // Loads the entry list before InitializeComponents so distance checks have it.
        readentrypointwithlng();
        InitializeComponents();
        Settings.Secure.getString(CommonMethods.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        resetcount = 0;
        backspacecount = 0;
        restartcount = 0;
        networkFailCount =0;

        // With sleep and wake on, the receivers are registered and the settings files checked
        // before the first alarm fires; with it off, the screen is kept on and any pending
        // schedule alarm is cancelled.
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

        // The reboot receiver and its repeating alarm are set up only when AppState.useReboot is
        // true; onResume repeats this and onPause removes the receiver.
        if (AppState.useReboot == true) {
            try {
                registerReceiver(broadcastReceiverScheduleAlarmForReboot, new IntentFilter("ScheduleAlarmReboot"));
                SetAlarmsForReboot();
            } catch (Exception e) {
            }
        }

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; onResume releases it and
        // takes a new one.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        mWakeLock.acquire();
    }

    String appKey;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setting_menu, menu);

        // Indexes 0 and 3 are positions in setting_menu. Greying only recolors the titles; the
        // items still respond, and onOptionsItemSelected checks the policy again.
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


        // Removes the platform location listener, the receivers (ignoring errors if already gone),
        // the clock task and the ping check loop.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        try{unregisterReceiver(acConnectReceiver);
            unregisterReceiver(acDisconnectReceiver);}catch (Exception ex){}

        try{unregisterReceiver( broadcastReceiverSleep);
            unregisterReceiver( broadcastReceiverScheduleAlarm);}catch (Exception ex){}

                timerTask.cancel();
        handler.removeCallbacksAndMessages(null);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Refreshes the authorization header before any menu action that talks to the server.
        cred();
        switch (item.getItemId()) {

            case R.id.updater:
                versioncheck_dialog="Y";
                callAsynchronousVersionCheck();
                return true;
            case R.id.reregister:
                    callreregister();
                return true;

            case R.id.changelocation:
                // Location change is refused only when the permission is exactly "N"; any other
                // value, including an empty one, opens the location screen.
                if(AppState.locationChangePermission.equals("N"))
                {
                    showMessageDialogue("Error", "You don't have permission to change location of this device ");
                }
                else {

                    changedevicelocation();
                }

                return true;

            case R.id.roaming:

                    // Policies "Y" and "B" allow roaming: the next createXmlForAuth sends ROAM and
                    // captureFace skips the distance check.
                    if (AppState.geofencingPolicy.equals("Y") || AppState.geofencingPolicy.equals("B"))
                    {
                        AppState.attendanceMode = "Y";
                        Toast.makeText(getApplicationContext(), "You have selected Roaming", Toast.LENGTH_LONG).show();
                    }
                    else
                        showMessageDialogue("Error","Your Organization has not allowed attendance mark from other location .Please update Geofencing policy");
                return true;


            case R.id.ipfencing:
                    // Policies "I" and "B" allow IP fencing, with the same one-request effect as
                    // roaming.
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
     * useReboot is set, matching the condition used to register it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver(acConnectReceiver);
        unregisterReceiver(acDisconnectReceiver);


        unregisterReceiver( broadcastReceiverSleep);
        unregisterReceiver( broadcastReceiverScheduleAlarm);
        if(AppState.useReboot)
        {
            unregisterReceiver( broadcastReceiverScheduleAlarmForReboot);
        }
        // Cancels the sleep-check alarm chain. onResume registers its receiver again but does not
        // call SetAlarms, so the chain stays stopped after a pause.
        Intent in = new Intent(getApplicationContext(), ScheduleAlarmReceiver.class);
        pendingIntentScheduleAlarm = PendingIntent.getBroadcast(getApplicationContext(), 0, in, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManagerScheduleAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManagerScheduleAlarm.cancel(pendingIntentScheduleAlarm);
        // Releasing an already released lock throws, which the catch ignores.
        try{mWakeLock.release();}catch(Exception ex){}

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Fine-location requests use code 1, so one answer runs all three code-1 blocks: on grant
        // it restarts fused updates and shows "Permission Granted"; on denial it shows two toasts
        // and closes the activity.
        if (requestCode==PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {

                Toast.makeText(this, "Location permission is required to add geofences", Toast.LENGTH_SHORT).show();
            }
        }
            if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, start location updates
                    requestLocationUpdates();
                } else {
                    // Permission denied, handle accordingly

                    Toast.makeText(this, "Location permission denied", Toast.LENGTH_SHORT).show();
                }
            }
            // Code 100 is never requested in this activity, but its grant would start the platform
            // location updates.
            if (requestCode == 100)
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startLocationUpdates();
                }
            }

        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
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
        // Registers the receivers again on every resume, including the first one right after
        // onCreate.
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
        if(AppState.useReboot)
        {
            try{
                registerReceiver(broadcastReceiverScheduleAlarmForReboot,new IntentFilter("ScheduleAlarmReboot"));
                SetAlarmsForReboot();
            }catch (Exception ex)
            {

            }
        }
        // timerTask must be set, which InitializeComponents does through callAsynchronousTimer
        // before the first resume.
        timerTask.cancel();

        callAsynchronousTimer();

        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the activity is in the foreground, and
        // onPause releases it. The lock onCreate took is released before it is replaced.
        try{mWakeLock.release();}catch(Exception ex){}
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();

    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Marks the screen as touched so BrightnessTask waits before dimming.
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
                if (fileContent.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContent.append((char) ch);
            }
            String seperator = "###";
            // Splits clientname.txt on "###" into three names; fewer than three parts throws and
            // the current values stay.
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


            // "$" must be escaped because it is the end-of-input anchor in a regular expression. A
            // file without "$" gives one part, the second index throws, and
            // AppState.entryPointStatus becomes "NOTHING".
            String seperator = "\\$";
            String[] parts = fileContent.toString().split(seperator);
            String part1 = parts[0];
            String part2 = parts[1];
            AppState.entryPoint = part1;
            AppState.globalEntryPoint = part2;
            bufferedReader.close();
        } catch (Exception e) {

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
            bufferedReader.close();
            // Copied as is into AppState.entryPointLong; a missing file leaves the previous value.
            AppState.entryPointLong = fileContent.toString();

        } catch (Exception e) {

        }

    }
    public void readopenclosetime() {

        // Rebuilds the options menu before reading, whatever the outcome.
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
            String seperator = "\\###";
            // "09:30$opening###17:30$closing" gives openTime "09:30$opening" and closeTime
            // "17:30$closing".
            String[] parts = fileContent.toString().split(seperator);
             String part1 = parts[0];
            String part2 = parts[1];
            AppState.openTime = part1;
            AppState.closeTime = part2;

        } catch (Exception e) {

        }

    }
    public void readsessiondata() {

        // Reads the session file to its end without keeping any line.
        FileReader fileReader = null;
        try {

            String fileName = "sessiondatafinal.txt";
            fileReader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + fileName));
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            // Lines are read and discarded
            String line;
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

    public void sessiondata(String attendanceId , String markTime ,String uidaiResponseCode, String attendanceType)
    {

        String attendanceTypePrefix;
        String beforesplit;
        // An empty markTime means no time was supplied, so the current local time is used. In either
        // branch, attendanceTypePrefix is the text before the first "-" in attendanceType; for "2024-01-05" that is
        // "2024".
        if(markTime.equals("")) {
            markTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            beforesplit=attendanceType;
             attendanceTypePrefix = beforesplit.split("-")[0];
        }
        else {
            attendanceTypePrefix=    attendanceType.split("-")[0];
        }
        // Data to write to the file

        String sessionRecord = markTime+"##"+attendanceId+"##"+markTime+"##"+uidaiResponseCode+"##" + attendanceTypePrefix;

        // Each record is "time##id##time##code##prefix," on its own line; after appending, a file
        // with more than 20 lines loses its first line, so at most 20 records remain.
        File file = new File(getApplicationContext().getFilesDir() + File.separator + "sessiondatafinal.txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }

        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            String data = sessionRecord+",";
            writer.append(data);
            writer.newLine();

            // Close the file
            writer.close();

        } catch (IOException e) {
        }

        if(countLinesInFile("sessiondatafinal.txt")>20)
        {deleteLineFromFile("sessiondatafinal.txt",0);}

    }
    public void saveflagregister()
    {

        // AppState.registerFlag becomes "F", and the file stores "false" when
        // AppState.registerFlagValue is empty and "true" otherwise.
        AppState.registerFlag ="F";
        String fileName = "saveregflag.txt";

        try{
            BufferedWriter bufferedWriter = new BufferedWriter( new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + fileName)));            String updatedContent = AppState.registerFlagValue.toString().equals("") ? "false" : "true";

            bufferedWriter.write("" + updatedContent);

            bufferedWriter.close();



        } catch (IOException e) {AppState.errorFlag="E"; }

    }
    public void saveflagregisterT()
    {

        // Overwrites the same flag file with "old".
        String fileName = "saveregflag.txt";

        try{
            BufferedWriter bufferedWriter = new BufferedWriter( new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + fileName)));
            String updatedContent="old";

            bufferedWriter.write("" + updatedContent);

            bufferedWriter.close();



        } catch (IOException e) {AppState.errorFlag="E"; }

    }
    public void setdevicestatus(String status)
    {
        String filename;
        // An empty status writes nothing; any other status replaces devicestatus.txt and marks
        // AppState.deviceStatusState as "new".
        if(!status.equals("")) {
            filename = "devicestatus.txt";

            try {
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + filename)));
                String updatedContent = status;

                bufferedWriter.write("" + updatedContent);

                bufferedWriter.close();
                AppState.deviceStatusState="new";
            } catch (IOException e) {
                AppState.errorFlag="E";
            }
        }

    }

    public void showMessageDialogue(String title, String message) {
        // Not cancellable; OK is the only way to close it.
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
        // Not cancellable; the plain title set after the HTML one is what shows.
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
     * Rewrites only the first loc_id element of the registration XML that readRegistrationInformation
     * loaded into registrationInfoXml, so that method must run first. If no such element exists, the document
     * is saved back unchanged.
     */
    public void updateXMLParameter(String newLocID) {
        try {
            // Parse the input string into a Document object
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(registrationInfoXml)));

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
            // The transformer output starts with an XML declaration, so the saved document gains
            // one if it had none.
            transformer.transform(source, result);
            String updatedXml = writer.toString();
           SaveRegistrationInformation(updatedXml);
        } catch (Exception e) {

            AppState.errorFlag="E";
        }
    }
    /**
     * Works the same way as updateXMLParameter but targets the first office_build_name element; it
     * also needs registrationInfoXml to be loaded beforehand.
     */
    public void updateoffcbuildingname(String newofcbuildname)
    {
        try {
            // Parse the input string into a Document object
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(registrationInfoXml)));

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
     * Loads the registration XML into registrationInfoXml for the two update methods above. If reading fails,
     * registrationInfoXml keeps its previous value.
     */
    public void readRegistrationInformation() {
        FileReader fileReader = null;
        try {
            String fileName = "registrationInformation.txt";
            fileReader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + fileName));
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuffer fileContent = new StringBuffer();
            int ch;
            while ((ch = bufferedReader.read()) != -1) {
                // Reads at most 500000 characters; a longer file throws and registrationInfoXml
                // keeps its previous value.
                if (fileContent.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContent.append((char) ch);
            }
            registrationInfoXml = fileContent.toString();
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

        // Rebuilds the options menu so its greyed items follow the policy loaded here.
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
            bufferedReader.close();
            // The file text becomes AppState.geofencingPolicy, compared elsewhere against "Y",
            // "I", "B" and "N".
            AppState.geofencingPolicy = fileContent.toString();

        } catch (Exception e) {

        }

    }

    private class AnnouncementTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Posts for announcements of AppState.orgId on the background thread.
            CommonMethods.SetApplicationContext(getApplicationContext());
            String result = CommonMethods.HttpPostgetAnnouncement(AppState.orgId);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(result));
                Document doc = db.parse(is);
                doc.getDocumentElement().normalize();
                Element root = doc.getDocumentElement();

                String engmessage1 = "";
                String engmessage2 = "";
                String Hindimessage1 = "";
                String Hindimessage2 = "";
                String display_fixed = "";
                String display_time = "";
                String msg_exist = "";

                NodeList nList = doc.getElementsByTagName("xml");

                // For each xml element it reads msg_exist and up to two message pairs; a missing
                // second pair blanks only the second message, and display_fixed and display_time
                // come from the last pair found.
                for (int i = 0; i < nList.getLength(); i++) {
                    Node nNode = nList.item(i);

                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;

                        msg_exist = eElement.getElementsByTagName("msg_exist").item(0).getTextContent();

                        try {
                            engmessage1 = eElement.getElementsByTagName("message_eng").item(0).getTextContent();
                            Hindimessage1 = eElement.getElementsByTagName("message_hindi").item(0).getTextContent();
                            display_fixed = eElement.getElementsByTagName("display_fixed").item(0).getTextContent();
                            display_time = eElement.getElementsByTagName("display_time").item(0).getTextContent();
                        } catch (Exception ex) {
                            Hindimessage1 = "";
                            engmessage1 = "";
                        }

                        try {
                            engmessage2 = eElement.getElementsByTagName("message_eng").item(1).getTextContent();
                            Hindimessage2 = eElement.getElementsByTagName("message_hindi").item(1).getTextContent();
                            display_fixed = eElement.getElementsByTagName("display_fixed").item(1).getTextContent();
                            display_time = eElement.getElementsByTagName("display_time").item(1).getTextContent();
                        } catch (Exception ex) {
                            Hindimessage2 = "";
                            engmessage2 = "";
                        }
                    }
                }


                String firstMessage = Hindimessage1 + "\n" + engmessage1;

                String secondMessage = Hindimessage2 + "\n" + engmessage2;

                announcementDialog.setFirstMessage(firstMessage);
                announcementDialog.setSecondMessage(secondMessage);
                announcementDialog.setDisplayFixed(display_fixed);
               // Closes any announcement still showing before the new one is set up.
               announcementDialog.cancel();
                Date currentdatetime = new Date();
                long timedfference = AppState.startTime.getTime() - currentdatetime.getTime();
                long diffMinutes = Math.abs(timedfference / (60 * 1000));

               // display_time is in minutes: "2" gives 120000 ms; a missing or non-numeric value
               // throws and the catch logs the error.
               int displaytimeintval = Integer.valueOf(display_time) * 60 * 1000;

                // Only msg_exist "Y" shows the dialog; a fixed one cannot be cancelled and closes
                // after display_time, otherwise a touch outside closes it.
                if (msg_exist.equals("Y")) {
                    if (display_fixed.equals("Y")) {
                        announcementDialog.setCancelable(false);
                        announcementDialog.show();
                        final Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            public void run() {
                                announcementDialog.dismiss();
                                t.cancel();
                            }
                        }, displaytimeintval);
                    } else {
                        announcementDialog.setCanceledOnTouchOutside(true);
                        announcementDialog.show();
                    }
                }
            } catch (Exception ex) {
                errlogwrt("announcement", "500", "internal server error", "0");
            }
        }
    }

    private class VersionCheckTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPostExecute(String result) {

            // Matches the wait dialog shown only for a manual check.
            if (versioncheck_dialog.equals("Y")) {
                customDialog.dismiss();
            }

            try {
                InputSource is = new InputSource(new StringReader(result));
                XPath xPath = XPathFactory.newInstance().newXPath();
                String softwareversion = xPath.evaluate("xml/software_version", is);
                // Stored even when empty; pdownloadFile uses it in the APK file name.
                AppState.apkVersion = softwareversion;

                if (!softwareversion.equals("")) {
                    InputSource is2 = new InputSource(new StringReader(result));
                    XPath xPath2 = XPathFactory.newInstance().newXPath();
                    AppState.downloadUri = xPath2.evaluate("xml/download_uri", is2);

                    // Compared as floats: server "2.6" against 2.5 starts the update; a
                    // non-numeric version throws and the catch logs it.
                    float serverVersion = Float.parseFloat(softwareversion);
                    if (serverVersion > AppState.softwareVersion) {

                        AlertDialog alertDialog = new AlertDialog.Builder(BasActivity.this).create();
                        alertDialog.setTitle("Please do not close the App");
                        alertDialog.setMessage("New version app is being downloading..");
                        alertDialog.setIcon(R.drawable.ic_launcher);
                        alertDialog.setCancelable(false);
                        alertDialog.show();

                        final Timer downloadtimer = new Timer();
                        // After 2 seconds on the timer thread it enqueues the download, opens
                        // ActivityUpdate and finishes this activity.
                        downloadtimer.schedule(new TimerTask() {
                            public void run() {

                                pdownloadFile(AppState.downloadUri);
                                Intent nextActivity = new Intent(BasActivity.this, ActivityUpdate.class);
                                startActivity(nextActivity);
                                finish();
                                alertDialog.dismiss();
                                downloadtimer.cancel();
                            }
                        }, 2000);

                    } else {
                        // A manual check reports that the app is up to date; an automatic one
                        // stays silent.
                        if (versioncheck_dialog.equals("Y")) {
                            Toast.makeText(getApplicationContext(), "Your App is up to date", Toast.LENGTH_LONG).show();
                        } else {
                            return;
                        }
                    }
                } else {
                    if (versioncheck_dialog.equals("Y")) {
                        Toast.makeText(getApplicationContext(), "Your App is up to date", Toast.LENGTH_LONG).show();
                    } else {
                        return;
                    }
                }
            } catch (Exception ex) {
                errlogwrt("Verion check", "500", "internal server error", "0");
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            String result = CommonMethods.HttpPostCheckVersion(AppState.deviceId);
            return result;
        }
    }

    private class ServerStatusTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            String osRelease = Build.VERSION.RELEASE;
            String android_id = Settings.Secure.getString(CommonMethods.context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // The clstatus marker is per software version: its first run for a version creates it
            // and sends config_update_server "Y" and update_flag "Y"; later runs send "N".
            File file_config = new File(getApplicationContext().getFilesDir() + File.separator + Float.toString(AppState.softwareVersion) + "clstatus.txt");

            if (file_config.exists()) {
                AppState.configUpdateServer = "N";
            } else {
                File f = new File(getApplicationContext().getFilesDir() + File.separator + Float.toString(AppState.softwareVersion) + "clstatus.txt");
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    AppState.errorFlag = "E";
                }
                AppState.configUpdateServer = "Y";
                update_flag = "Y";
            }

            if (!AppState.osVersion.equals(osRelease)) {
                update_flag = "Y";
            }

            if (dpid == "") {
                dpid = "UIDAI";
            }

            // Saved coordinates replace the GPS values in the request only when both are non-zero.
            if (AppState.savedLatitude != 0 && AppState.savedLongitude != 0) {
                AppState.gpsLatitude = AppState.savedLatitude;
                AppState.gpsLongitude = AppState.savedLongitude;
            }

            String xml;
            xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml>" + "<device_id>" + AppState.deviceId + "</device_id>" + "<hash>" + AppState.registrationHash + "</hash>" + "<org_id>" + AppState.orgId + "</org_id>" + "<loc_id>" + AppState.locId + "</loc_id>" + "<entry_id>" + AppState.entryPointCode + "</entry_id>" + "<cpu_id>" + android_id + "</cpu_id>" + "<device_mac>" + macAddress + "</device_mac>" + "<bio_device_id>" + dpid + "@" + AppState.softwareVersion + "</bio_device_id>" + "<device_type>" + AppState.deviceType + "</device_type>" + "<gps_lat>" + AppState.gpsLatitude + "</gps_lat>" + "<gps_long>" + AppState.gpsLongitude + "</gps_long>" + "<dc>" + AppState.dcValue + "</dc>" + "<os_info>" + AppState.osName + "@" + AppState.osVersion + "@" + devicetypeos + "</os_info>" + "<os_version>" + AppState.osVersion + "</os_version>" + "<software_version>" + AppState.softwareVersion + "</software_version>" + "<update_flag>" + update_flag + "</update_flag>" + "<config_update_server>" + AppState.configUpdateServer + "</config_update_server>" + "<client_config_datetime>" + AppState.clientConfigDatetime + "</client_config_datetime>" + "<entry_point_datetime>" + AppState.entryPointDatetime + "</entry_point_datetime>" + "</xml>";
            String result = CommonMethods.HttpPostServerStatusNIC(xml);

            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(final String result) {

            // Dismisses whichever dialog customDialog holds when the reply arrives.
            customDialog.dismiss();
            String activestatus = "";

            // "ERROR" schedules a new status request after 17 seconds; any other reply is parsed.
            if (!result.equals("ERROR")) {
                callupdaredevicerd();
                String status = "Y";
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = null;

                    builder = factory.newDocumentBuilder();
                    Document document = builder.parse(new InputSource(new StringReader(result)));

                    XPathFactory xPathfactory = XPathFactory.newInstance();
                    XPath xpath = xPathfactory.newXPath();
                    activestatus = xpath.compile("/xml/active_status").evaluate(document, XPathConstants.STRING).toString();
                    serverMsg = xpath.compile("/xml/status_message").evaluate(document, XPathConstants.STRING).toString();

                    // api_timeout is in seconds and becomes AppState.timeoutMillis below, 30
                    // giving 30000 ms. A missing api_timeout or max_att_marking_for_pingupdate
                    // makes parseInt throw, which sends the whole reply to the fallback below.
                    AppState.apiTimeout = Integer.parseInt(xpath.compile("xml/api_timeout").evaluate(document, XPathConstants.STRING).toString());

                    String max_att_marking = xpath.compile("xml/max_att_marking_for_pingupdate").evaluate(document, XPathConstants.STRING).toString();
                    maxAttendanceForPing = Integer.parseInt(max_att_marking);

                    String update_status = xpath.compile("xml/update_status").evaluate(document, XPathConstants.STRING).toString();
                    status = update_status;

                    String announcement_msg = "";

                    try {
                        announcement_msg = xpath.compile("xml/announcement_msg").evaluate(document, XPathConstants.STRING).toString();
                    } catch (Exception ex) {
                        announcement_msg = "";
                    }

                    if (!announcement_msg.equals("")) {
                        ShowMessageAnnounccement("Announcement", announcement_msg);
                    }

                    String force_ping = "";

                    try {
                        force_ping = xpath.compile("/xml/force_ping").evaluate(document, XPathConstants.STRING).toString();
                    } catch (Exception ex) {
                        force_ping = "P,N,N";
                    }

                    // force_ping holds three comma-separated flags: ping, config update, geofence update
                    try {
                        // The three flags start a ping, a geofence update and a config update the
                        // same way DisplayResult does; a short force_ping is ignored.
                        String[] forcePingFlags = force_ping.split(",");
                        String pingFlag = forcePingFlags[0];
                        String configUpdateFlag = forcePingFlags[1];
                        String geofenceUpdateFlag = forcePingFlags[2];

                        if (pingFlag.equals("Y")) {
                            callAsynchronousPing();
                            pingstatus = true;
                        }

                        if (pingFlag.equals("N")) {
                            pingstatus = false;
                        }

                        if ((geofenceUpdateFlag.equals("Y")) && (!configUpdateFlag.equals("Y"))) {
                            // geofence update data
                            callAsynchronousGeofancing();
                        }

                        if ((configUpdateFlag.equals("Y")) && (!geofenceUpdateFlag.equals("Y"))) {
                            //update config file
                            callupdateconfig();
                        }

                        if ((configUpdateFlag.equals("Y")) && (geofenceUpdateFlag.equals("Y"))) {
                            callupdateconfig();
                        }
                    } catch (Exception ex) {
                    }

                } catch (Exception ex) {
                    fullhomelayout.setVisibility(View.VISIBLE);
                    if ((AppState.deviceStatus.equals("A")) || (AppState.deviceStatus.equals("I")) || (AppState.deviceStatus.equals("D"))) {
                        isActive = true;
                        aid.setText(AppState.aidText);
                        AppState.deviceStatus = "A";
                    }

                    if (AppState.deviceStatus.equals("X")) {
                        finish();
                    }

                    if (AppState.deviceStatus.equals("S")) {
                        isActive = false;
                        aid.setText(AppState.aidText);
                    }

                    if (AppState.deviceStatus.equals("R")) {
                        AppState.deviceStatus = "R";
                        aid.setText(AppState.aidText);
                    }

                    if (AppState.registrationFlag.equals("reg")) {
                        saveflagregister();
                    }

                    errlogwrt("Server Status", "500", "internal server error", "0");
                    activestatus = "";
                }

                Date currentdatetime = new Date();
                long timedfference = currentdatetime.getTime() - currentdatetime.getTime();
                long diffMinutes = Math.abs(timedfference / (60 * 1000));

                if ((diffMinutes >= 240) && (status == "F")) {
                    new ServerStatusTask().execute();
                }

                try {
                    // After the fallback activestatus is empty, so setdevicestatus writes nothing
                    // and none of the status branches below run.
                    AppState.activeStatus = activestatus;
                    setdevicestatus(activestatus);

                    AppState.timeoutMillis = (AppState.apiTimeout * 1000);

                    if ((activestatus.equals("A")) || (activestatus.equals("I")) || (activestatus.equals("D"))) {
                        isActive = true;
                        aid.setText(AppState.aidText);
                    }

                    // Status Z removes the registration: the hash, session, notification and
                    // status files are deleted, then every .txt file, and DeregisterTask runs only
                    // if the hash file was deleted; otherwise the loading dialog closes.
                    if (activestatus.equals("Z")) {
                        customDialog = new LoadingDialog(BasActivity.this);
                        customDialog.setCancelable(false);
                        customDialog.setLoadingText("Please wait");
                        customDialog.show();
                        isActive = false;

                        boolean deleted = new File(getApplicationContext().getFilesDir() + File.separator + "registrationHash.txt").delete();
                        new File(getApplicationContext().getFilesDir() + File.separator + "sessiondatafinal.txt").delete();
                        new File(getApplicationContext().getFilesDir() + File.separator + "notificationtime.txt").delete();
                        new File(getApplicationContext().getFilesDir() + File.separator + "devicestatus.txt").delete();
                        File dirpath = new File(getApplicationContext().getFilesDir() + File.separator);

                        deleteTxtFiles(dirpath);

                        if (deleted) {
                            new DeregisterTask().execute();
                        } else {
                            customDialog.dismiss();
                        }
                    }

                    // Status R restarts this activity through its own intent without animation.
                    if (activestatus.equals("R")) {
                        Intent i = getIntent();
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        startActivity(i);
                    }

                    if (activestatus.equals("S")) {
                        isActive = false;
                        aid.setText(AppState.aidText);
                    }

                    // Status X shows a dialog that closes the activity on OK.
                    if (activestatus.equals("X")) {
                        new AlertDialog.Builder(BasActivity.this).setCancelable(false).setIcon(R.drawable.erroricon).setTitle("ERROR").setMessage("Device ID: " + AppState.deviceId + " Status : '" + AppState.activeStatus + "' is not allowed to mark attendance. Please contact Nodal officer.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
                    }

                    fullhomelayout.setVisibility(View.VISIBLE);
                } catch (
                        Exception ex) {
                    AppState.errorFlag = "E";
                }
            } else {

                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                callAsynchronousServerStatus();
                            }
                        });
                        t.cancel();
                    }
                }, 17000);
            }
        }
    }

    int connectionAttempts = 0;

    private class DeregisterTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {

        }

        /**
         * Posts a deregistration for this device on the background thread.
         */
        protected String doInBackground(String... urls) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            return CommonMethods.HttpPostreregister(AppState.deviceId);
        }

        protected void onProgressUpdate(Void... progress) {

        }

        protected void onPostExecute(String result) {
            customDialog.dismiss();
            try {
                InputSource in = null;
                in = new InputSource(new StringReader(result));
                XPath xPath = XPathFactory.newInstance().newXPath();
                String statusMsg = xPath.evaluate("xml/status_msg", in);
                // A status_msg containing "Success" finishes this screen and opens
                // MainActivityLaunch; any other reply leaves the screen as it is.
                if (statusMsg.contains("Success")) {
                    Intent i = new Intent(BasActivity.this, MainActivityLaunch.class);
                    finish();
                    startActivity(i);
                    Toast.makeText(getApplicationContext(), "Client is successfully deregistered", Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                errlogwrt("Version check", "500", "internal server error", "0");
            }
        }
    }

    private class PingTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {
            // Sends the device ID, the ping counter and the last known status.
            return CommonMethods.HttpPostPingNIC("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xml><device_id>" + AppState.deviceId + "</device_id><db_counter_update>" + dbcounterupdater + "</db_counter_update><last_status>" + AppState.activeStatus + "</last_status></xml>");
        }

        protected void onProgressUpdate(Void... progress) {
        }

        protected void onPostExecute(String result) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            // Refreshes the connection type and its label on every reply, before the result is
            // checked.
            CommonMethods.checkAvailableConnection();
            SimpleDateFormat s1 = new SimpleDateFormat("yyyy-M-dd hh:mm:ss");
            if (AppState.connectionType.equals("W")) {
                tvssid.setText("WiFi-" + CommonMethods.getCurrentSsid(getApplicationContext()));
            } else if (AppState.connectionType.equals("M")) {
                tvssid.setText("Mobile");
            } else if (AppState.connectionType.equals("E")) {
                tvssid.setText("Ethernet");
            } else {
                tvssid.setText("Connection:None");
            }
            if (result.equalsIgnoreCase("PASS")) {
            } else if (result.equals("ERROR")) {
                // An "ERROR" reply counts a failure; the third one in a row closes the activity
                // and ends the process, and any earlier one retries after five minutes from a
                // timer thread.
                pingresponse = "end";
                AppState.pingFailures++;
                if (AppState.pingFailures == 3) {
                    finish();
                    System.exit(0);
                }
                isConnected = false;
                Timer timer = new Timer();
                TimerTask timertask = new TimerTask() {
                    @Override
                    public void run() {
                        callAsynchronousPing();
                        pingstatus = true;
                        timer.cancel();
                    }
                };
                // retry the ping after five minutes
                timer.schedule(timertask, 300000);
            } else {
                CommonMethods.getUpTime(appcurrenttime);
                // A successful reply raises the counter, clears the failure counters and reopens
                // the ping check.
                dbcounterupdater++;
                connectionAttempts = 0;
                AppState.pingFailures = 0;
                pingresponse = "start";
                connectionImage.setImageResource(R.drawable.thumbsup);
                isConnected = true;
                if (scannedAttached) {
                    deviceStatus.setText(getResources().getString(R.string.ValidAttendance));
                } else {
                    deviceStatus.setText("System Out Of Service");

                }
                llstatus.setBackgroundColor(Color.parseColor("#A0522D"));
                try {
                    InputSource in = null;
                    in = new InputSource(new StringReader(result));
                    XPath xPath = XPathFactory.newInstance().newXPath();
                    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = null;
                    builder = domFactory.newDocumentBuilder();
                    InputSource stream = new InputSource(new StringReader(result));
                    Document doc = builder.parse(stream);

                    XPath xpath = XPathFactory.newInstance().newXPath();

                    String activeStatus = (String) xpath.compile("/xml/active_status").evaluate(doc, XPathConstants.STRING);
                    String apiAccess = (String) xpath.compile("/xml/api_access").evaluate(doc, XPathConstants.STRING);

                    XPathExpression exp = xpath.compile("/xml/last_server_check");
                    last_server_check = (String) exp.evaluate(doc, XPathConstants.STRING);

                    XPathExpression exp1 = xpath.compile("xml/next_ping_counter");
                    next_ping_counter = (String) exp1.evaluate(doc, XPathConstants.STRING);

                    String db_counter_update = (String) xpath.compile("xml/db_counter_update").evaluate(doc, XPathConstants.STRING);
                    int dbc = Integer.parseInt(db_counter_update);
                    // The server answering 0 puts the counter back to 1, overriding the increment
                    // above.
                    if (dbc == 0) {
                        dbcounterupdater = 1;
                    }
                    AppState.activeStatus = activeStatus;
                    AppState.currentStatus = activeStatus;
                    setdevicestatus(activeStatus);
                    if (AppState.activeStatus.equals("A") || AppState.activeStatus.equals("I") || AppState.activeStatus.equals("D")) {
                        isActive = true;
                    }
                    if (AppState.activeStatus.equals("Z")) {
                        // The dialog stays open until DeregisterTask dismisses it. That task only runs
                        // when the hash file was deleted; else the dialog is dismissed below.
                        customDialog = new LoadingDialog(BasActivity.this);
                        customDialog.setCancelable(false);
                        customDialog.setMessageText("Please wait...");
                        customDialog.show();
                        isActive = false;

                        boolean success = (new File(getApplicationContext().getFilesDir() + File.separator + "registrationHash.txt")).delete();
                        (new File(getApplicationContext().getFilesDir() + File.separator + "sessiondatafinal.txt")).delete();
                        (new File(getApplicationContext().getFilesDir() + File.separator + "notificationtime.txt")).delete();
                        (new File(getApplicationContext().getFilesDir() + File.separator + "devicestatus.txt")).delete();
                        File dir = new File(getApplicationContext().getFilesDir() + File.separator);
                        deleteTxtFiles(dir);
                        if (success)
                            new DeregisterTask().execute();
                        else
                            customDialog.dismiss();
                    }
                    if (AppState.activeStatus.equals("R")) {
                        Intent intent = getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        startActivity(intent);
                    }
                    if (AppState.activeStatus.equals("S")) {
                        isActive = false;
                    }

                    if (AppState.activeStatus.equals("X")) {
                        finish();
                        System.exit(0);
                    }

                    // next ping is due after a random number of five-minute steps within the server's range
                    String[] arrparts = next_ping_counter.split(",");
                    String p1 = arrparts[0];
                    String p2 = arrparts[1];
                    int minPingSteps = Integer.parseInt(p1);

                    int maxPingSteps = Integer.parseInt(p2);
                    // Example with next_ping_counter "1,12": nextInt(12) gives 0 to 11, plus 1
                    // gives 1 to 12 steps, times 5 gives 5 to 60 minutes. A missing second number
                    // throws and counts as a failed ping.
                    int pingDelayMinutes = ((new Random().nextInt((maxPingSteps - minPingSteps) + 1)) + minPingSteps);
                    pingDelayMinutes = pingDelayMinutes * 5;
                    randvalue = pingDelayMinutes;
                    myTime = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(new Date());
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                    java.util.Date now = sdf1.parse(myTime);

                    Calendar c = Calendar.getInstance();
                    c.setTime(now);
                    c.add(Calendar.MINUTE, pingDelayMinutes);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                    serverdate = sdf.format(c.getTime());
                    String servercurrentdate = "" + sdf.format(new Date());
                    // Restarts the 20-second ping check loop from now, with the new randvalue and
                    // myTime.
                    callAsynchronousPingCheck(serverdate);
                    // api_access holds two leading flags: the first starts an announcement fetch,
                    // the second a version check.
                    String[] checkapiaccess = apiAccess.split(",");
                    String announcement_access = checkapiaccess[0];
                    String upgrade_access = checkapiaccess[1];
                    if (announcement_access.equals("Y")) {
                        callAsynchronousAnnouncement();
                    }
                    if (upgrade_access.equals("Y")) {
                        callAsynchronousVersionCheck();
                    }

                    try {
                        SimpleDateFormat s = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                        // last_server_check is read on the 24-hour pattern the server sends, for
                        // example "2024-5-01 14:10:00". When parsing fails, only
                        // lastServerCheckTime falls back to now; serverTime and lastPingTime keep
                        // their previous values.
                        AppState.serverTime = AppState.lastServerCheckTime = s.parse(last_server_check);
                        Calendar calendar = GregorianCalendar.getInstance();
                        calendar.setTime(AppState.lastServerCheckTime);

                        String lasttime = "" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
                        lastPingTime = "    Last Ping Time:" + lasttime;
                    } catch (Exception e) {
                        AppState.lastServerCheckTime = new java.util.Date();
                    }
                    {

                        Calendar calendar = GregorianCalendar.getInstance();
                        calendar.setTime(AppState.lastServerCheckTime);
                        int hour = calendar.get(Calendar.HOUR);
                        int month = calendar.get(Calendar.MONTH);
                        // Shows the 24-hour value, so 00:05:09 shows "0:05:09" and 14:05:09 "14:05:09".
                        String h = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
                        String m = ((String.valueOf(calendar.get(Calendar.MINUTE)).length() < 2) ? "0" + String.valueOf(calendar.get(Calendar.MINUTE)) : String.valueOf(calendar.get(Calendar.MINUTE)));
                        String s = ((String.valueOf(calendar.get(Calendar.SECOND)).length() < 2) ? "0" + String.valueOf(calendar.get(Calendar.SECOND)) : String.valueOf(calendar.get(Calendar.SECOND)));
                        String time = h + ":" + m + ":" + s;
                        // The clock label briefly shows the server check time; the next one-second
                        // tick replaces it with local time.
                        digitalClock.setText(time);
                    }

                } catch (Exception e) {
                    // A reply that cannot be parsed is handled like "ERROR": it counts a failure,
                    // may end the process and otherwise retries in five minutes.
                    pingresponse = "end";
                    AppState.lastServerCheckTime = new java.util.Date();
                    AppState.pingFailures++;
                    if (AppState.pingFailures == 3) {
                        finish();
                        System.exit(0);
                    }
                    isConnected = false;
                    Timer timer = new Timer();
                    TimerTask timertask = new TimerTask() {
                        @Override
                        public void run() {
                            callAsynchronousPing();
                            pingstatus = true;
                            timer.cancel();
                        }
                    };

                    // retry the ping after five minutes
                    timer.schedule(timertask, 300000);
                }
            }
            // The header keeps still while a capture is running.
            if (!attendanceMarkingInProcess) {
                headerText.startScroll();
            }
            tvinternet.setText(AppState.internetStatus);
        }
    }

    private class DeviceRdUpdateTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {
            String inputdata;
            String releasever = Build.VERSION.RELEASE;
            String version = Float.toString(AppState.softwareVersion);
            // Reports this device's software version to the RD update endpoint.
            inputdata = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xml><device_id>" + AppState.deviceId + "</device_id><software_version>" + version + "</software_version></xml>";
            return CommonMethods.updaredevicerd(inputdata);
        }

        protected void onProgressUpdate(Void... progress) {
        }

        protected void onPostExecute(String result) {
            try {

                InputSource in = new InputSource(
                        new StringReader(result));
                XPath xPath = XPathFactory.newInstance().newXPath();
                String status = xPath.evaluate("xml/status", in);
                // On "Success" it fetches level details if still missing and creates the version
                // marker, so callupdaredevicerd stops sending for this version.
                if (status.equals("Success")) {
                    if (AppState.levelDetails.equals("")) {
                        callleveldetails();
                    }
                    File createnullfile = new File(getApplicationContext().getFilesDir() + File.separator + Float.toString(AppState.softwareVersion) + "dcd.txt");
                    try {
                        createnullfile.createNewFile();
                    } catch (IOException e) {
                        AppState.errorStatus = "E";
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    private class OfflinePingTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
        }

        /**
         * Does no network work; all handling happens in onPostExecute on the UI thread.
         */
        protected String doInBackground(String... urls) {
            return "";
        }

        protected void onProgressUpdate(Void... progress) {
        }


        protected void onPostExecute(String result) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            CommonMethods.checkAvailableConnection();
            String currentTime = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(new Date());

            // stands in for a server reply while offline
            result =

                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<xml>\n" +
                            " <active_status>A</active_status>\n" +
                            " <last_server_check>" + currentTime + "</last_server_check>\n" +
                            " <api_access>N,N,N</api_access>\n" +
                            " <next_ping_counter>1,12</next_ping_counter>\n" +
                            " <db_counter_update>1</db_counter_update>\n</xml>";
            // The built reply is never "PASS" or "ERROR", so the success branch below runs every
            // time.
            if (AppState.connectionType.equals("W")) {
                tvssid.setText("WiFi-" + CommonMethods.getCurrentSsid(getApplicationContext()));
            } else if (AppState.connectionType.equals("M")) {
                tvssid.setText("Mobile");
            } else if (AppState.connectionType.equals("E")) {
                tvssid.setText("Ethernet");
            } else {
                tvssid.setText("Connection:None");
            }
            if (result.equalsIgnoreCase("PASS")) {
            } else if (result.equals("ERROR")) {
                connectionImage.setImageResource(R.drawable.thumbsup);
                isConnected = false;
            } else {
                CommonMethods.getUpTime(appcurrenttime);
                connectionAttempts = 0;
                AppState.pingFailures = 0;
                connectionImage.setImageResource(R.drawable.thumbsup);
                isConnected = true;
                deviceStatus.setText(getResources().getString(R.string.ValidAttendance));
                llstatus.setBackgroundColor(Color.parseColor("#A0522D"));
                try {
                    InputSource in = null;
                    in = new InputSource(new StringReader(result));
                    XPath xPath = XPathFactory.newInstance().newXPath();
                    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = null;
                    builder = domFactory.newDocumentBuilder();
                    InputSource stream = new InputSource(new StringReader(result));
                    Document doc = builder.parse(stream);

                    XPath xpath = XPathFactory.newInstance().newXPath();

                    String activeStatus = (String) xpath.compile("/xml/active_status").evaluate(doc, XPathConstants.STRING);
                    String apiAccess = (String) xpath.compile("/xml/api_access").evaluate(doc, XPathConstants.STRING);

                    XPathExpression exp = xpath.compile("/xml/last_server_check");
                    last_server_check = (String) exp.evaluate(doc, XPathConstants.STRING);

                    XPathExpression exp1 = xpath.compile("xml/next_ping_counter");
                    next_ping_counter = (String) exp1.evaluate(doc, XPathConstants.STRING);

                    String db_counter_update = (String) xpath.compile("xml/db_counter_update").evaluate(doc, XPathConstants.STRING);

                    // next ping is due after a random number of five-minute steps within the given range
                    String[] arrparts = next_ping_counter.split(",");
                    String p1 = arrparts[0];
                    String p2 = arrparts[1];
                    int minPingSteps = Integer.parseInt(p1);

                    int maxPingSteps = Integer.parseInt(p2);
                    int pingDelayMinutes = ((new Random().nextInt((maxPingSteps - minPingSteps) + 1)) + minPingSteps);
                    pingDelayMinutes = pingDelayMinutes * 5;
                    myTime = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(new Date());
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                    java.util.Date now = sdf1.parse(myTime);

                    Calendar c = Calendar.getInstance();
                    c.setTime(now);
                    c.add(Calendar.MINUTE, pingDelayMinutes);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                    serverdate = sdf.format(c.getTime());
                    String servercurrentdate = "" + sdf.format(new Date());

                    try {
                        SimpleDateFormat s = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                        AppState.serverTime = AppState.lastServerCheckTime = s.parse(last_server_check);
                        Calendar calendar = GregorianCalendar.getInstance();
                        calendar.setTime(AppState.lastServerCheckTime);

                        String lasttime = "" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
                        lastPingTime = "    Last Ping Time:" + lasttime;
                    } catch (Exception e) {
                        AppState.lastServerCheckTime = new java.util.Date();
                    }
                    {

                        Calendar calendar = GregorianCalendar.getInstance();
                        calendar.setTime(AppState.lastServerCheckTime);
                        int hour = calendar.get(Calendar.HOUR);
                        int month = calendar.get(Calendar.MONTH);
                        String h = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
                        String m = ((String.valueOf(calendar.get(Calendar.MINUTE)).length() < 2) ? "0" + String.valueOf(calendar.get(Calendar.MINUTE)) : String.valueOf(calendar.get(Calendar.MINUTE)));
                        String s = ((String.valueOf(calendar.get(Calendar.SECOND)).length() < 2) ? "0" + String.valueOf(calendar.get(Calendar.SECOND)) : String.valueOf(calendar.get(Calendar.SECOND)));
                        String time = h + ":" + m + ":" + s;
                        digitalClock.setText(time);
                    }

                } catch (Exception e) {
                    AppState.lastServerCheckTime = new java.util.Date();
                }
            }
            if (!attendanceMarkingInProcess) {
                headerText.startScroll();
            }
            tvinternet.setText(AppState.internetStatus);
            // Refreshes the battery level after the offline status is shown.
            CommonMethods.getBatteryLevel();
        }
    }

    private class GeofencePolicyTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Asks for the geofence policy for this device, organization and attendance ID,
            // sending the current config time.
            String xmlip = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml><device_id>" + AppState.deviceId + "</device_id><client_config_datetime>" + AppState.clientConfigDatetime + "</client_config_datetime><org_id>" + AppState.orgId + "</org_id><device_type>" + AppState.deviceType + "</device_type><emp_id>" + AppState.attendanceId + "</emp_id></xml>";
            return CommonMethods.HttpPostGeofancing(xmlip);

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Rebuilds the options menu, closes the wait dialog and shows any result dialog held
            // back for this update, clearing the flag so it shows once.
            invalidateOptionsMenu();

            customDialog.dismiss();
            if(fPingGeo.equals("G")){
                resultDialog.show();
                fPingGeo = "";
            }
            customDialog.dismiss();
            if(fPing.equals("G")){
                resultDialog.show();
                fPing = "";
            }
            if (!result.equals("ERROR")) {
                String err = null;
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputSource inputSource = new InputSource(new StringReader(result));
                    Document doc = builder.parse(inputSource);
                    XPath xp = XPathFactory.newInstance().newXPath();
                    try {
                        err = (String) xp.compile("/xml/error").evaluate(doc, XPathConstants.STRING);
                    } catch (Exception e) {

                        err = "";
                        AppState.errorState = "E";
                    }
                    // A non-empty /xml/error means no update; otherwise the policy fields are
                    // read.
                    if (err.equals("")) {
                        String apsuccess = (String) xp.compile("/xml/status").evaluate(doc, XPathConstants.STRING);
                        String enforcevalue = (String) xp.compile("/xml/geofence_enforce").evaluate(doc, XPathConstants.STRING);
                        String distancevalue = (String) xp.compile("/xml/distance").evaluate(doc, XPathConstants.STRING);
                        String onlyselfattendance = (String) xp.compile("/xml/only_self_attendance").evaluate(doc, XPathConstants.STRING);


                        String latlongupdate = (String) xp.compile("/xml/latlong_update_status").evaluate(doc, XPathConstants.STRING);
                        String lat = (String) xp.compile("/xml/gps_lat").evaluate(doc, XPathConstants.STRING);

                        // latlong_update_status "Y" also asks for the new entry point list.
                        if (latlongupdate.equals("Y")) {
                            callgetentrypointlist();
                        }

                        // A missing coordinate becomes 0.0; without an update the stored one is kept
                        if (lat.equals("-") && latlongupdate.equals("Y")) {
                            lat = "0.0";
                        } else if (latlongupdate.equals("N")) {
                            lat = Double.toString(AppState.geotagLatitude);
                        }

                        double latitude = Double.parseDouble(lat);

                        String longl = (String) xp.compile("/xml/gps_long").evaluate(doc, XPathConstants.STRING);

                        if (longl.equals("-") && latlongupdate.equals("Y")) {
                            longl = "0.0";
                        } else if (latlongupdate.equals("N")) {
                            longl = Double.toString(AppState.geotagLongitude);
                        }

                        double longitude = Double.parseDouble(longl);

                        String permissionvalue = (String) xp.compile("/xml/location_change_permitted").evaluate(doc, XPathConstants.STRING);
                        roaming_allowed = (String) xp.compile("/xml/roaming_allowed").evaluate(doc, XPathConstants.STRING);


                        // Only "Y" or "N" are saved as the location change permission; other
                        // values leave it unchanged.
                        if (permissionvalue.equals("Y") || permissionvalue.equals("N")) {
                            Savelocchangepermission(permissionvalue);
                        }


                        // All fields present with status "Y" saves the new coordinates; otherwise
                        // update "N" saves the stored coordinates, and status "N" only shows the
                        // toast.
                        if ((!enforcevalue.equals("")) && (!distancevalue.equals("")) && (!onlyselfattendance.equals(""))
                                && apsuccess.equals("Y") && (!lat.equals("")) && (!longl.equals(""))) {
                            Toast.makeText(getApplicationContext(), "Geofencing Policy updated successfully ", Toast.LENGTH_LONG).show();
                            saveLatLongGeoDis(latitude, longitude, enforcevalue, distancevalue, AppState.deviceId, AppState.clientConfigDatetime, onlyselfattendance, permissionvalue, roaming_allowed);

                        } else {
                            if (latlongupdate.equals("N")) {
                                saveLatLongGeoDis(AppState.geotagLatitude, AppState.geotagLongitude, enforcevalue, distancevalue, AppState.deviceId, AppState.clientConfigDatetime, onlyselfattendance, permissionvalue, roaming_allowed);
                                Toast.makeText(getApplicationContext(), "Geofencing Policy updated successfully.", Toast.LENGTH_LONG).show();

                            } else if (apsuccess.equals("N")) {
                                Toast.makeText(getApplicationContext(), "Geofencing Policy updated successfully.", Toast.LENGTH_LONG).show();
                            }


                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "No Geofencing policy update available..", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    errlogwrt("Geofance", "500", "internal server error", "0");
                }
            }
        }

    }


    private class GeofancingUpdateTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {

            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            dateFormat.format(date);
            String xmlip = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml><device_id>" +
                    AppState.deviceId + "</device_id><client_config_datetime>" + currentDatetimeGeoconfig + "</client_config_datetime><org_id>" +
                    AppState.orgId + "</org_id><device_type>" +
                    AppState.deviceType + "</device_type><emp_id>" +
                    AppState.attendanceId + "</emp_id><latlong_updated>Y</latlong_updated></xml>";
            // Tells the server that the location was updated, with the time saveLatLongGeoDis
            // stamped.
            return CommonMethods.geofanceapUpdateStatus(xmlip);

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.equals("ERROR")) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputSource inputSource = new InputSource(new StringReader(result));
                    Document doc = builder.parse(inputSource);
                    XPath xp = XPathFactory.newInstance().newXPath();
                    // Only a parse failure has an effect, through the error log line.
                    String success = (String) xp.compile("/xml/success").evaluate(doc, XPathConstants.STRING);
                } catch (Exception e) {
                    errlogwrt("Update Geofence", "500", "internal server error", "0");

                }
            }
        }
    }


    private class ConfigUpdateTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Sends the whole stored configuration, one element per line, so the server can
            // compare it with its own.
            String xmlip = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml><hash>" + AppState.registrationHash + "</hash>\n" +
                    "<org_id>" + AppState.orgId + "</org_id>\n" +
                    "<org_name>" + AppState.orgName + "</org_name>\n" +
                    "<loc_id>" + AppState.locId + "</loc_id>\n" +
                    "<office_build_name>" + AppState.officeBuildingName + "</office_build_name>\n" +
                    "<entry_id>" + AppState.entryPointId + "</entry_id>\n" +
                    "<entryPoint>" + AppState.entryPoint + "</entryPoint>\n" +
                    "<laststatus>" + AppState.activeStatus + "</laststatus>\n" +
                    "<osversion>" + AppState.osVersion + "</osversion>\n" +
                    "<weburl>" + AppState.domainName + "</weburl>\n" +
                    "<apiurl>" + AppState.domainUrl + "</apiurl>\n" +
                    "<attid>" + AppState.attendanceId + "</attid>\n" +
                    "<statecode>" + AppState.stateCode + "</statecode>\n" +
                    "<emp_id>" + AppState.attendanceId + "</emp_id>\n" +
                    "<gps_lat>" + AppState.geotagLatitude + "</gps_lat>\n" +
                    "<gps_long>" + AppState.geotagLongitude + "</gps_long>\n" +
                    "<distance>" + AppState.radius + "</distance>\n" +
                    "<only_self_attendance>" + AppState.onlySelfAttendance + "</only_self_attendance>\n" +
                    "<roaming_allowed>" + AppState.roamingAllowed + "</roaming_allowed>\n" +
                    "<geofence_enforce>" + AppState.geofenceEnforce + "</geofence_enforce>\n" +
                    "<location_change_permitted>" + AppState.locationChangePermission + "</location_change_permitted>\n" +
                    "<device_id>" + AppState.deviceId + "</device_id>\n" +
                    "<entry_point_datetime>" + AppState.entryPointDatetime + "</entry_point_datetime>" +
                    "<client_config_datetime>" + AppState.clientConfigDatetime + "</client_config_datetime></xml>";
            return CommonMethods.updateconfig(xmlip);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Starts the geofence update held back by DisplayResult, which keeps config before
            // geofence when both were requested.
            if (fPingGeo.equals("G")) {
                callAsynchronousGeofancing();
            }
            try {
                InputSource is = new InputSource(new StringReader(result));
                XPath xpath = XPathFactory.newInstance().newXPath();
                String status = xpath.evaluate("xml/status", is);
                // Any status other than "Success" only sets AppState.errorState.
                if (!status.equals("Success")) {
                    AppState.errorState = "E";
                }
            } catch (Exception e) {
            }
        }
    }

    private class EntryPointChangeTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {
            String xmlip = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml><device_id>" +
                    AppState.deviceId + "</device_id><device_type>" +
                    AppState.deviceType + "</device_type><emp_id>" +
                    AppState.attendanceId + "</emp_id><org_id>" +
                    AppState.orgId + "</org_id><loc_id>" +
                    AppState.locId + "</loc_id></xml>";
            // Asks for the entry points of this device's location.
            return CommonMethods.changeentrypoint(xmlip);

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.equals("ERROR")) {
                String loc;
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputSource inputSource = new InputSource(new StringReader(result));
                    Document doc = builder.parse(inputSource);
                    XPath xp = XPathFactory.newInstance().newXPath();
                    loc = (String) xp.compile("/xml/details/loc_id").evaluate(doc, XPathConstants.STRING);
                    locid = loc;
                    XPathExpression expr = xp.compile("/xml/entry_point/item/entry_id");
                    entrypointID = (String) expr.evaluate(doc, XPathConstants.STRING);
                    expr = xp.compile("/xml/entry_point/item/entry_name");
                    entryPointName = (String) expr.evaluate(doc, XPathConstants.STRING);
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    currentDatetimeentrypoint = s.format(new Date());
                    // The change is adopted only when the current AppState.entryPointId is not
                    // among the returned entry_id values. It saves the raw reply, rebuilds the
                    // entry list, saves "id$name", writes the new loc_id into the registration XML
                    // and stamps the change time.
                    if (!checkEntryIdExists(result, AppState.entryPointId)) {
                        // SaveEntryPoint reloads the saved "id$name" text two lines later, which
                        // sets AppState.entryPoint to the id part and replaces this name.
                        AppState.entryPoint = entryPointName;
                        sacecurrententrypoint(result);
                        Getentrylistloc(result);
                        SaveEntryPoint(entrypointID + "$" + entryPointName);
                        updateXMLParameter(loc);
                        SaveEntryPointTime(currentDatetimeentrypoint);
                     }
                } catch (Exception e) {
                    AppState.errorState = "E";
                }
            }
        }


    }

    private class SaveEntryPointListTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {
            // Reports the new entry id and location id chosen by EntryPointChangeTask.
            String xmlip = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml><device_id>" +
                    AppState.deviceId + "</device_id><device_type>" +
                    AppState.deviceType + "</device_type><emp_id>" +
                    AppState.attendanceId + "</emp_id><org_id>" +
                    AppState.orgId + "</org_id><entry_id>" +
                    entrypointID + "</entry_id><loc_id>" +
                    locid + "</loc_id></xml>";
            return CommonMethods.entrypointUpdateStatus(xmlip);

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            if (!result.equals("ERROR")) {
                String message, lat, longl;
                double latitude, longitude;
                String distancestring;

                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputSource inputSource = new InputSource(new StringReader(result));
                    Document doc = builder.parse(inputSource);
                    XPath xp = XPathFactory.newInstance().newXPath();
                    message = (String) xp.compile("/xml/status_msg").evaluate(doc, XPathConstants.STRING);
                   // The reply's coordinates become the new geotag; the other eight values are
                   // kept from AppState, with the radius written as a decimal number.
                   lat = (String) xp.compile("/xml/gps_lat").evaluate(doc, XPathConstants.STRING);
                   latitude = Double.parseDouble(lat);
                   longl = (String) xp.compile("/xml/gps_long").evaluate(doc, XPathConstants.STRING);
                   longitude = Double.parseDouble(longl);

                   distancestring = Double.toString(AppState.radius);
                    saveLatLongGeoDis(latitude, longitude, AppState.geofenceEnforce, distancestring, AppState.deviceId, AppState.clientConfigDatetime, AppState.onlySelfAttendance, AppState.locationChangePermission, AppState.roamingAllowed);


                } catch (Exception e) {

                }
            }
        }


    }

    private class ApiDetailsFetchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            // Fetches the level details for AppState.domainUrl.
            return CommonMethods.Httppostleveldetails(AppState.domainUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                InputSource is = new InputSource(new StringReader(result));
                XPath xpath = XPathFactory.newInstance().newXPath();
                // The XPath lookups run before the "ERROR" check, and an "ERROR" reply is not XML,
                // so it throws here and the catch writes the log line.
                String parentDomain = xpath.evaluate("xml/api_list/item/parent_domain", is);
                is = new InputSource(new StringReader(result));
                String childDomain = xpath.evaluate("xml/api_list/item/child_domain", is);
                is = new InputSource(new StringReader(result));
                String clientName = xpath.evaluate("xml/api_list/item/client_name", is);
                if (!result.equals("ERROR")) {
                    Saveclientname(parentDomain, childDomain, clientName);
                } else {
                    errlogwrt("fetch details", "500", "internal server error", "0");
                }

            } catch (Exception e) {
                errlogwrt("fetch details", "500", "internal server error", "0");

            }
        }
    }

    private class DeregisterCleanupTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            return CommonMethods.HttpPostreregister(AppState.deviceId);

        }


        @Override
        protected void onPostExecute(String result) {
            // On a status_msg containing "Success" the device is marked inactive and the
            // registration files, then every .txt file, are deleted. MainActivityLaunch opens only
            // if the hash file was deleted, but the success toast shows either way.
            customDialog.dismiss();
            try {
                InputSource is = new InputSource(new StringReader(result));
                XPath xpath = XPathFactory.newInstance().newXPath();
                String status = xpath.evaluate("xml/status_msg", is);
                if (status.contains("Success")) {
                    isActive = false;
                    File registrationHashFile = new File(getApplicationContext().getFilesDir() + File.separator + "registrationHash.txt");
                    boolean deleted = registrationHashFile.delete();
                    File sessionFile = new File(getApplicationContext().getFilesDir() + File.separator + "sessiondatafinal.txt");
                    sessionFile.delete();
                    File notificationTimeFile = new File(getApplicationContext().getFilesDir() + File.separator + "notificationtime.txt");
                    notificationTimeFile.delete();
                    File deviceStatusFile = new File(getApplicationContext().getFilesDir() + File.separator + "devicestatus.txt");
                    deviceStatusFile.delete();
                    File baseDir = new File(getApplicationContext().getFilesDir() + File.separator);
                    deleteTxtFiles(baseDir);
                    if (deleted) {
                        Intent i = new Intent(BasActivity.this, MainActivityLaunch.class);
                        finish();
                        startActivity(i);
                    }
                    Toast.makeText(getApplicationContext(), "Client is successfully deregistered", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                errlogwrt("Verion check", "500", "internal server error", "0");
            }
        }

    }


}
