package com.pelvirio.pelvirio_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity drives the attendance screen: keypad ID entry, fingerprint capture, power and
 * network status, and periodic background jobs. All of its state is set in InitializeComponents.
 */
public class BasActivity extends AppCompatActivity {
    //-----variable and listener declaration code-----

    //----------Connection Status---------
    boolean isConnected;
    boolean wifiOn;

    //------Current Screen ON or OFF--------
    boolean screenon;
    //-------Detect Touch on Screen-----------
    boolean touched;
    boolean scanpressed;
    //Scanner Status
    boolean scannedAttached;
    /**
     * mManager is static, so every instance of this activity shares the last USB manager stored
     * here.
     */
    public static UsbManager mManager;

    OutOfServiceDialog outOfServiceDialog;

    boolean attendanceMarkingInProcess;

    //-----------ID Input--------------------
    TextView aid;
    //-------Declaration of Buttons---------------
    Button b1;
    Button b2;
    Button b3;
    Button b4;
    Button b5;
    Button b6;
    Button b7;
    Button b8;
    Button b9;
    Button b0;
    Button bck;
    Button reset;
    CheckBox agree;
    TextView condition;
    ScrollTextView headerText;
    private TextView tvssid, tvstrength, tvinternet, tvcharge;

    private TextView txtBarcodeValue;
    //-----------Condition and Term-----------
    TermConditionDialog dialogTermCondition;
    private ImageView connectionImage, NetworkImage, connectionLoc, batteryImage;

    /**
     * This receiver and the next are registered for power connect and disconnect events. They only
     * compare the action, so they change no state.
     */
    private final BroadcastReceiver acConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED);
        }
    };

    private final BroadcastReceiver acDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED);
        }
    };
    IntentFilter acConnect, acDisconnect;

    String macAddress;

    //------------Digital Clock------------
    TextView digitalClock;
    String lastPingTime, lastAttendanceTime, serverMsg, messageOnPing;
    boolean logging;
    //------Message on the Screen-----------
    TextView txtAttendanceIDMessage;

    //----Button click tracker---------
    int resetcount, backspacecount;
    FingerScanDialog dialogscanfinger;
    WaitDialog dialogwaitforauth;
    Date captureStartTime;

    //-----------Class for Brightness Control---------
    private class BrightnessTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {
            // The task waits 15 seconds only if the screen was touched since the last run. An
            // untouched screen dims at once in onPostExecute.
            if (touched) {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    // An interrupted wait is recorded as AppGlobals.errorStatus "E". The task
                    // still clears touched and dims afterwards.
                    AppGlobals.errorStatus = "E";
                }
            }
            // touched is cleared whether or not the wait ran, so each later touch must set it
            // again to delay the next dimming.
            touched = false;
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            WindowManager.LayoutParams lp1 = getWindow().getAttributes();
            // The brightness is fixed at 0.29 on the 0 to 1 window scale. This runs in
            // onPostExecute, so it is on the UI thread, which window changes require.
            lp1.screenBrightness = 0.29f;
            getWindow().setAttributes(lp1);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    //-----------Initializing all Components---------------

    private void InitializeComponents() {
        //-----Checking for WiFi On/Off
        try {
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
        // The reference time starts ten minutes in the past (now minus 10 × 60000 ms). For
        // example, opening at 12:00:00 gives 11:50:00, so anything compared against it counts as
        // already ten minutes old.
        AppGlobals.referenceTime = new Date(dt.getTime() - 10 * 60000);
        AppGlobals.lastResponseTime = null;

        IntentFilter batteryIntent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only reads the last sticky battery broadcast. No listener is
        // kept for this call.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, batteryIntent);
        // -1 is returned when the sticky battery intent has no plugged extra. It matches neither
        // USB nor AC, so the screen shows the AC-off icon. Any plug type other than USB or AC also
        // shows AC-off.
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;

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

            // The WiFi MAC is also used as the ping message. If reading it throws, messageOnPing
            // keeps its previous value and only macAddress gets the fallback.
            macAddress = CommonMethods.GetWiFiMac();

            messageOnPing = macAddress;
        } catch (Exception e) {
            // On failure the MAC falls back to a fixed placeholder, and the user is told to turn
            // on WiFi.
            macAddress = "02:00:00:00:00:00";
            ShowMessage("ERROR", "Error!!Turn On WiFi-" + e.toString());

        }

        connectionImage = findViewById(R.id.imageViewConnection);
        NetworkImage = findViewById(R.id.imageViewInternet);
        connectionLoc = findViewById(R.id.imageViewLocation);

        txtBarcodeValue = findViewById(R.id.txtBarcodeValue);
        txtBarcodeValue.setText("PERSONAL BAS DEVICE ID: " + AppGlobals.deviceId);
        // These background jobs start before the keypad views below are looked up. Any job that
        // touches those fields must not run before this method finishes.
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
        condition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTermCondition.show();
                // Each tap on the conditions text starts its own Timer. After 10000 ms the timer
                // dismisses the dialog and cancels itself, so no timer thread is left behind.
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    public void run() {
                        dialogTermCondition.dismiss(); // close the dialog after 10 seconds
                        t.cancel(); // also stop the timer thread
                    }
                }, 10000);
            }
        });
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fingerprint capture starts only when the ID has exactly AppGlobals.idLength
                // characters. Shorter input makes the checkbox tap do nothing.
                if (aid.length() == AppGlobals.idLength) {
                    // With location off, the user is prompted to enable GPS instead, and no
                    // capture start time is recorded.
                    if (isLocationEnabled()) {
                        captureFinger();
                        // The capture start time is stamped after captureFinger() returns, not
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
        headerText.setText(AppGlobals.headerMessage);

        headerText.startScroll();
        aid = (EditText) findViewById(R.id.editTextID);

        if (AppGlobals.idInputEnabled) {
            aid.setEnabled(true);
        } else {
            aid.setEnabled(false);

        }
        aid.addTextChangedListener(inputTextWatcher);
        // The length filter caps typed and button-appended text at AppGlobals.idLength. Extra
        // digit presses past that length leave the ID unchanged.
        aid.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppGlobals.idLength)});

        bck = findViewById(R.id.bck);
        reset = findViewById(R.id.reset);

        dialogscanfinger = new FingerScanDialog(this);
        dialogscanfinger.setCancelable(false);
        dialogwaitforauth = new WaitDialog(this);
        dialogwaitforauth.setCancelable(false);

        outOfServiceDialog = new OutOfServiceDialog(this);

        logging = false;

        // The connection type is "W" for WiFi and "M" for mobile. Any other value is shown as no
        // connection. wifiOn is reset here, overriding the earlier WiFi check.
        if (AppGlobals.connectionType.equals("W")) {
            tvssid.setText("WiFi-" + CommonMethods.getCurrentSsid(getApplicationContext()));
            wifiOn = true;
        } else if (AppGlobals.connectionType.equals("M")) {
            tvssid.setText("Mobile");
            wifiOn = false;
        } else {
            tvssid.setText("Connection:None");
            wifiOn = false;
        }


        DeviceStatusChecker dsc = new DeviceStatusChecker(this);
        dsc.checkStatus();
        boolean isdeviceRegister = dsc.isRegistered;

        // The scanner is marked attached after the registration check, whatever that check found.
        scannedAttached = true;

        mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.aadhar.commonapi.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                String getid = aid.getEditableText().toString();
                // A digit is appended only while AppGlobals.inputLockFlag is "N". While the input
                // is locked, presses still vibrate and reset both counters.
                if (AppGlobals.inputLockFlag.equals("N")) {
                    aid.setText(getid + "1");
                    // After a digit button is used, the ID field is disabled, so further input
                    // comes through the on-screen buttons.
                    aid.setEnabled(false);
                }
                // Any digit press breaks a run of backspace or reset presses, so the ten-press
                // gestures must be consecutive.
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
                if (AppGlobals.inputLockFlag.equals("N")) {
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
                if (AppGlobals.inputLockFlag.equals("N")) {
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
                if (AppGlobals.inputLockFlag.equals("N")) {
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
                if (AppGlobals.inputLockFlag.equals("N")) {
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
                if (AppGlobals.inputLockFlag.equals("N")) {
                    aid.setText(getid + "6");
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
                if (AppGlobals.inputLockFlag.equals("N")) {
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
                if (AppGlobals.inputLockFlag.equals("N")) {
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
                if (AppGlobals.inputLockFlag.equals("N")) {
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
                if (AppGlobals.inputLockFlag.equals("N")) {
                    aid.setEnabled(false);
                    aid.setText(getid + "0");
                }
                resetcount = 0;
                backspacecount = 0;
            }
        });
        bck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touched = true;
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(100);
                int length = aid.getEditableText().length();
                // With more than one character, backspace drops the last one. With exactly one, it
                // clears the field. An empty field is left as is, but the press still counts
                // toward the ten.
                if (length > 1) {
                    String getid = aid.getEditableText().toString();
                    if (AppGlobals.inputLockFlag.equals("N")) {
                        String setid = getid.substring(0, length - 1);
                        aid.setText(setid);
                    }

                }
                if (length == 1) {
                    if (AppGlobals.inputLockFlag.equals("N")) {
                        aid.setText("");
                    }
                }
                resetcount = 0;
                // The backspace count grows even while input is locked. Only digit and reset
                // presses, or reaching ten, set it back to zero.
                backspacecount++;
                // ten presses of backspace in a row toggle WiFi
                if (backspacecount == 10) {
                    backspacecount = 0;
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

                    // The toggle follows the wifiOn flag, not the radio's real state. If the flag
                    // is stale, the first toggle may repeat the current state.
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
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.LayoutParams lp2 = getWindow().getAttributes();
                getWindow().setAttributes(lp2);
                Vibrator vs = (Vibrator) (getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE));
                vs.vibrate(80);
                // The reset press counts toward ten only while input is unlocked. Presses while
                // locked neither clear the field nor advance the count.
                if (AppGlobals.inputLockFlag.equals("N")) {
                    aid.setText("");
                    // Reset re-enables every keypad button, undoing any disabling done elsewhere.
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

                    // Disabling and then enabling WiFi restarts the radio. wifiOn is then set true
                    // to match.
                    wifiManager.setWifiEnabled(false);
                    wifiManager.setWifiEnabled(true);
                    wifiOn = true;
                }
            }
        });

    }
}
