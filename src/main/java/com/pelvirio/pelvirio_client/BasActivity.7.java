package com.pelvirio.pelvirio_client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BasActivity extends AppCompatActivity {
    WaitDialog customDialog;
    Button bck;
    int backspacecount;
    Button b0;
    Button b1;
    Button b2;
    Button b3;
    Button b4;
    Button b5;
    Button b6;
    Button b7;
    Button b8;
    Button b9;
    CheckBox agree;
    Date d1;
    String date2;
    String appcurrenttime;
    String pingresponse = "start";
    String versioncheck_dialog = "N";
    String serverdate;
    String Pingtimecal;
    int randvalue;
    String lastPingTime;
    String lastAttendanceTime;
    String serverMsg;
    boolean pingstatus = false;
    TextView digitalClock;
    String myTime;
    ScrollTextView headerText;

    private class BrightnessTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Sleeps only when the screen was touched since the last pass, so dimming is held off
            // for 15 seconds after a touch. The flag is cleared either way, so one touch buys one
            // delay.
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
            // onPostExecute runs on the UI thread, which the window attribute change requires.
            // 0.29 is the dimmed window brightness on the 0-to-1 scale.
            layoutParams.screenBrightness = (float)0.29;
            getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Reads location id and building name from the XML into AppState and rebuilds the scrolling
     * header. It then flattens every entry point into a cumulative string. Errors in the header
     * step are swallowed, so the entry list is still attempted.
     */
    public List<String> Getentrylist(String distlistxmlString) {
        try {
            InputSource is58 = new InputSource(new StringReader(distlistxmlString));
            // An InputSource wraps a single-use reader, so a fresh one is built for each XPath
            // evaluation.
            AppState.locId = XPathFactory.newInstance().newXPath().evaluate("xml/details/loc_id", is58);
            is58 = new InputSource(new StringReader(distlistxmlString));
            AppState.officeBuildingName = XPathFactory.newInstance().newXPath().evaluate("xml/details/office_build_name", is58);
            headerText.setText("");
            AppState.headerInfo = "";
            // The header is rebuilt from scratch on every call, so repeated calls do not append
            // duplicates.
            AppState.headerInfo = AppState.headerTitle + "      App Version: " + AppState.appVersion + "@" + String.valueOf(AppState.appVersionCode);
            AppState.headerInfo += ", Organization: " + AppState.organization;
            AppState.headerInfo += ", Building: " + AppState.officeBuildingName;
            AppState.headerInfo += ", Device Location: " + AppState.deviceLocation;
            AppState.headerInfo += ", Device ID: " + AppState.deviceId;
            headerText.setText((AppState.headerInfo + "     " + this.serverMsg + "     " + this.lastPingTime + this.lastAttendanceTime) + CommonMethods.getUpTime(this.appcurrenttime));
            uplocidoffcbuilname();
            // An XPath miss yields an empty string, not null, so the update is skipped when the
            // building name is absent.
            if (!AppState.officeBuildingName.equals("")) {
                updateoffcbuildingname(AppState.officeBuildingName);
            }
        } catch (Exception e) {
        }
        String purpose = "";
        List<String> unoList  = new ArrayList<String>();
        try {
            InputSource is58 = new InputSource(new StringReader(distlistxmlString));
            XPathFactory.newInstance().newXPath().evaluate("xml/details/loc_id", is58);
            DocumentBuilderFactory fty = DocumentBuilderFactory.newInstance();
            try {
                // Each feature is set in its own try, so a parser lacking one feature still gets
                // the other. A failure only sets errorFlag.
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
            // Walks entry_point, then its children, then their children. The leaf names entry_id,
            // entry_name, gps_lat and gps_long are matched at the third level.
            NodeList nl = doc.getDocumentElement().getElementsByTagName("entry_point");
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                NodeList nl1 = n.getChildNodes();
                for (int j = 0; j < nl1.getLength(); j++) {
                    NodeList nl2 = nl1.item(j).getChildNodes();
                    for (int k = 0; k < nl2.getLength(); k++) {
                        Node n2 = nl2.item(k);
                        if (n2.getNodeName().equals("entry_id")) {
                            // Commas are stripped from entry_name because "," ends each record.
                            // The other fields end with "#", so one record reads
                            // id#name#lat#long,.
                            purpose += n2.getLastChild().getTextContent() + "#";
                        }
                        if (n2.getNodeName().equals("entry_name")) {
                            purpose += n2.getLastChild().getTextContent().replaceAll(",", "") + "#";
                        }
                        if (!n2.getNodeName().equals("gps_lat")) {
                        } else {
                            purpose += n2.getLastChild().getTextContent() + "#";
                        }
                        if (!n2.getNodeName().equals("gps_long")) {
                        } else {
                            purpose += n2.getLastChild().getTextContent() + ",";
                        }
                        // purpose is never reset, so each added element is the whole accumulated
                        // text so far, and one is added per leaf node, including whitespace text
                        // nodes. getLastChild() throws on an empty element, and the catch then
                        // stops the rest of the walk, keeping what is already collected.
                        unoList.add(purpose);
                        SaveEntryPointwithlng(purpose);

                    }
                }
            }
        } catch (Exception ex) {
            AppState.errorFlag = "E";
        }
        return unoList;
    }

    /**
     * Same as Getentrylist, but also takes deviceLocation from the first entry_name under
     * entry_point/item. It also calls callsaveentrypointlist before the entry walk.
     */
    public List<String> Getentrylistloc(String distlistxmlString) {
        try {
            InputSource is58 = new InputSource(new StringReader(distlistxmlString));
            AppState.locId = XPathFactory.newInstance().newXPath().evaluate("xml/details/loc_id", is58);
            is58 = new InputSource(new StringReader(distlistxmlString));
            AppState.officeBuildingName = XPathFactory.newInstance().newXPath().evaluate("xml/details/office_build_name", is58);
            is58 = new InputSource(new StringReader(distlistxmlString));
            AppState.deviceLocation = XPathFactory.newInstance().newXPath().evaluate("xml/entry_point/item/entry_name", is58);
            headerText.setText("");
            AppState.headerInfo = "";
            AppState.headerInfo = AppState.headerTitle + "      App Version: " + AppState.appVersion + "@" + String.valueOf(AppState.appVersionCode);
            AppState.headerInfo += ", Organization: " + AppState.organization;
            AppState.headerInfo += ", Building: " + AppState.officeBuildingName;
            AppState.headerInfo += ", Device Location: " + AppState.deviceLocation;
            AppState.headerInfo += ", Device ID: " + AppState.deviceId;
            headerText.setText((AppState.headerInfo + "     " + this.serverMsg + "     " + this.lastPingTime + this.lastAttendanceTime) + CommonMethods.getUpTime(this.appcurrenttime));
            uplocidoffcbuilname();
            if (!AppState.officeBuildingName.equals("")) {
                updateoffcbuildingname(AppState.officeBuildingName);
            }

            callsaveentrypointlist();
        } catch (Exception ex) {
        }
        String purpose = "";
        List<String> unoList  = new ArrayList<String>();
        try {
            InputSource is58 = new InputSource(new StringReader(distlistxmlString));
            XPathFactory.newInstance().newXPath().evaluate("xml/details/loc_id", is58);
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
                            purpose += n2.getLastChild().getTextContent() + "#";
                        }
                        if (n2.getNodeName().equals("entry_name")) {
                            purpose += n2.getLastChild().getTextContent().replaceAll(",", "") + "#";
                        }
                        if (!n2.getNodeName().equals("gps_lat")) {
                        } else {
                            purpose += n2.getLastChild().getTextContent() + "#";
                        }
                        if (!n2.getNodeName().equals("gps_long")) {
                        } else {
                            purpose += n2.getLastChild().getTextContent() + ",";
                        }
                        unoList.add(purpose);
                        SaveEntryPointwithlng(purpose);

                    }
                }
            }
        } catch (Exception ex) {
            AppState.errorFlag = "E";
        }
        return unoList;
    }


    /**
     * Re-enables the keypad and resumes the header scroll. If consent is not ticked, it clears
     * backspacecount and shows a red prompt that closes itself after 2 seconds.
     */
    public void agreeCheckbox() {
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
                // The message view exists only after show(). If it is not found, the resulting
                // exception is caught and only errorFlag is set.
                TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setTextSize(20);
                textView.setTextColor(Color.parseColor("#ff0000"));
            } catch (Exception ee) {
                AppState.errorFlag = "E";
            }
        }
    }

    /**
     * Same as agreeCheckbox but closes its prompt through dismissDialog.
     */
    public void agreeCheckboxid() {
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
        new AnnouncementTask().execute(new String[0]);
    }
    
    /**
     * The Timer thread cannot start an AsyncTask or touch the window, so each 30-second tick is
     * posted to the handler of the thread that called this.
     */
    public void callAsynchronousBrightness() {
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
        // Shows a blocking wait dialog before the task starts; the dialog cannot be cancelled, so
        // the task is the only thing that should dismiss it.
        customDialog = new WaitDialog(this);
        customDialog.setCancelable(false);
        customDialog.setMessageText("जियोफेंसिंग नीति अपडेट हो रही है कृपया प्रतीक्षा करें \n Geofencing policy updating please Wait....");
        customDialog.show();
        new GeofencePolicyTask().execute(new String[0]);
    }

    public void callAsynchronousPing() {
        // pingstatus lets the periodic check in callAsynchronousPingCheck start further pings.
        this.pingstatus = true;
        cred();
        new PingTask().execute(new String[0]);
    }

    private final Handler handler = new Handler();

    /**
     * Re-posts itself every 20 seconds on the activity's handler and never stops on its own. Each
     * call adds another independent loop, so calling this twice doubles the checks.
     */
    public void callAsynchronousPingCheck(final String pingtime) {
        this.handler.postDelayed(new Runnable() {
            public void run() {
                Date myTime = null;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                try {
                    // If myTime is null or does not match the pattern, parsing fails quietly and
                    // myTime stays null. Calendar.setTime(null) then throws inside the runnable,
                    // so the repeat below is never posted and the loop ends.
                    myTime = sdf.parse(BasActivity.this.myTime);
                } catch (Exception ignored) {
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(myTime);
                // Shifts the last server time forward by randvalue minutes. For example, 2024-3-05
                // 10:00:00 plus 7 gives 2024-3-05 10:07:00, which becomes serverdate.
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
                // Pingtimecal holds the shifted server time formatted back into the same
                // "yyyy-M-dd HH:mm:ss" pattern.
                BasActivity.this.Pingtimecal = format.format(date2);
                // Positive diff means the device clock is past the shifted server time. Both
                // values were cut to whole seconds by the pattern, so diffSeconds is exact to one
                // second.
                long diff = date1.getTime() - date2.getTime();
                long diffSeconds = diff / 1000;
                long diffDays = diff / (24 * 60 * 60 * 1000);
                

                // Only fires once the device is at least 10 seconds past the target and no ping is
                // in flight. Setting pingresponse to "end" first keeps the next 20-second pass
                // from sending a second ping. It must be set back to "start" elsewhere before
                // another ping can fire.
                if (diffSeconds >= 10 && BasActivity.this.pingresponse.equals("start")) {
                    if (BasActivity.this.pingstatus) {
                        BasActivity.this.pingresponse = "end";
                        BasActivity.this.callAsynchronousPing();
                    }
                }
                // The next check is scheduled only after the body has run without throwing.
                BasActivity.this.handler.postDelayed(this, 20000);
            }
        }, 20000);
    }
    
    public void callAsynchronousPingRestart() {
        new OfflinePingTask().execute(new String[0]);
    }
    
    public void callAsynchronousServerStatus() {
        cred();
        new ServerStatusTask().execute(new String[0]);
        // The wait dialog is created after the task is started, and it replaces any dialog
        // reference held in customDialog.
        this.customDialog = new WaitDialog(this);
        this.customDialog.setCancelable(false);
        this.customDialog.setMessageText("Please Wait....");
        this.customDialog.show();
    }

    TimerTask timerTask;
    /**
     * Ticks every second on the caller's handler to refresh the clock. timerTask is kept so
     * MinimizeActivity and OpenSettingActivity can cancel it, and they will throw if this never
     * ran.
     */
    public void callAsynchronousTimer() {
        final Handler handler = new Handler();
        new Timer().schedule(this.timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            Calendar calendar = GregorianCalendar.getInstance();
                            calendar.setTime(new Date());
                            calendar.add(Calendar.SECOND, 1);
                            // currentDate is set one second ahead of the device clock.
                            AppState.currentDate = new java.sql.Date(calendar.getTimeInMillis());
                            // Field 10 is the 12-hour HOUR and 11 is HOUR_OF_DAY. The label reads
                            // "12" when HOUR is 0, that is at both midnight and noon, and
                            // otherwise shows the 24-hour value. At 14:05:09 it shows 14:05:09,
                            // and at 00:30:00 it shows 12:30:00.
                            String hr = String.valueOf(calendar.get(10)).equals("0") ? "12" : String.valueOf(calendar.get(11));
                            String min = String.valueOf(calendar.get(12)).length() < 2 ? "0" + String.valueOf(calendar.get(12)) : String.valueOf(calendar.get(12));
                            String sec = String.valueOf(calendar.get(13)).length() < 2 ? "0" + String.valueOf(calendar.get(13)) : String.valueOf(calendar.get(13));
                            BasActivity.this.digitalClock.setText((hr + ":" + min) + ":" + sec);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }, 0, 1000);
    }
    
    public void callAsynchronousVersionCheck() {
        // The progress dialog appears only when versioncheck_dialog is "Y"; otherwise the check
        // runs silently.
        if (versioncheck_dialog.equals("Y")) {
            this.customDialog = new WaitDialog(this);
            this.customDialog.setCancelable(false);
            this.customDialog.setMessageText("Checking for updates.\n अपडेट के लिए जांच कर रहा है ");
            this.customDialog.show();
        }
        new VersionCheckTask().execute(new String[0]);
    }
    
    public void callcred() {
        final Handler handler = new Handler();
        // Refreshes credentials right away and then every 170 seconds, on the caller's thread.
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
        new EntryPointChangeTask().execute(new String[0]);
    }
    
    public void callleveldetails() {
        new ApiDetailsFetchTask().execute(new String[0]);
    }
    
    public void callreregister() {
        cred();

        AlertDialog.Builder warningDialog = new AlertDialog.Builder(this);
        warningDialog.setMessage(Html.fromHtml("<h4 font color='#ff0000'><font color='#ff0000' >This will delete your attendance configuration from the mobile and the mobile will be registered again. Do you want to continue?</font></h4><hr/>"));
        warningDialog.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BasActivity.this.customDialog = new WaitDialog(BasActivity.this);
                BasActivity.this.customDialog.setCancelable(false);
                BasActivity.this.customDialog.setMessageText("Please wait");
                BasActivity.this.customDialog.show();
                new DeregisterTask().execute(new String[0]);
            }
        });
        warningDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Declining still relaunches MainActivityLaunch. NEW_TASK is needed because the
                // start goes through the application context.
                Intent i = new Intent(BasActivity.this, MainActivityLaunch.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BasActivity.this.getApplicationContext().startActivity(i);
            }
        });
        warningDialog.create().show();
    }

    public void MinimizeActivity() {
        timerTask.cancel();
              finish();
    }
    
    public void OpenSettingActivity() {

        Intent _int = new Intent(this, ActivitySetting.class);
        _int.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        _int.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        _int.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _int.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle b = new Bundle();
        b.putString("deivceType", "Mantra31");
        _int.putExtras(b);
        // The clock timer is cancelled before finish so it stops posting updates to this activity.
        // The intent flags clear the existing task so ActivitySetting starts fresh.
        timerTask.cancel();
        finish();
        startActivity(_int);
    }

    public void StartBrowser() {
        Intent aBrowser = new Intent("android.intent.action.VIEW", Uri.parse("http://attendance.gov.in"));
        startActivity(aBrowser);

    }


    public void Reboot() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // "su" exists only on rooted devices. The process runs on its own thread
                    // because waitFor blocks, and the failure toast is posted back to the UI
                    // thread.
                    Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"}).waitFor();
                } catch (Exception ex) {
                    AppState.errorFlag = "E";
                    String errorString = ex.toString();
                    System.err.println("Reboot Error:" + errorString);
                    BasActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // 0 is Toast.LENGTH_SHORT and 17 is Gravity.CENTER.
                            Toast toast = Toast.makeText(BasActivity.this, "Cannot Reboot. Rooted device is required.", 0);
                            toast.setGravity(17, 0, 0);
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
            // exception is swallowed. The reader is not closed on any path.
            BufferedReader in = new BufferedReader(new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "locchangepermission.txt")));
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
            AppState.locationChangePermission = sb.toString();
        } catch (Exception ex2) {
        }
    }
}
