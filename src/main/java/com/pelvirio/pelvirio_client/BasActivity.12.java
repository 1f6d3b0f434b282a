package com.pelvirio.pelvirio_client;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class BasActivity extends AppCompatActivity {

    String appcurrenttime;
    boolean attendanceMarkingInProcess;
    private ImageView connectionImage;
    LoadingDialog customDialog;
    Date d1;
    TextView deviceStatus;
    TextView digitalClock;
    ScrollTextView headerText;
    boolean isActive;
    boolean isConnected;
    String lastPingTime;
    LinearLayout llstatus;
    String myTime;
    int randvalue;
    boolean scannedAttached;
    String serverdate;
    private TextView tvinternet;
    private TextView tvssid;
    int connectionAttempts = 0;
    String last_server_check = "0";
    String next_ping_counter = "";
    int dbcounterupdater = 1;
    String pingresponse = "start";
    boolean pingstatus = false;

    private class DeregisterTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {

        }

        protected String doInBackground(String... urls) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            return CommonMethods.HttpPostreregister(AppState.deviceId);
        }

        protected void onProgressUpdate(Void... progress) {

        }

        protected void onPostExecute(String result) {
            // Dismisses the dialog that the "Z" status branch opened before it started this task.
            customDialog.dismiss();
            try {
                InputSource in = null;
                in = new InputSource(new StringReader(result));
                XPath xPath = XPathFactory.newInstance().newXPath();
                String filevalue = xPath.evaluate("xml/status_msg", in);
                // Only a status_msg that contains "Success" returns to the launch screen; any
                // other reply leaves this screen in place and shows no message.
                if (filevalue.contains("Success")) {
                    Intent i = new Intent(BasActivity.this, MainActivityLaunch.class);
                    finish();
                    startActivity(i);
                    Toast.makeText(getApplicationContext(), "Client is successfully deregistered", Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                // Every parse failure is logged under the same fixed label and codes, whatever
                // actually went wrong.
                errlogwrt("Version check", "500", "internal server error", "0");
            }
        }
    }

    private class PingTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {
            // The request carries the current counter value and the last known status. The device
            // id is placed into the XML without escaping.
            return CommonMethods.HttpPostPingNIC("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xml><device_id>" + AppState.deviceId + "</device_id><db_counter_update>" + dbcounterupdater + "</db_counter_update><last_status>" + AppState.activeStatus + "</last_status></xml>");
        }

        protected void onProgressUpdate(Void... progress) {
        }

        protected void onPostExecute(String result) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            CommonMethods.checkAvailableConnection();
            // Built on the 12-hour "hh" pattern, unlike the "HH" formats used further down.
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
                pingresponse = "end";
                AppState.pingFailures++;
                // Three failures in a row end the process. The count only returns to zero after a
                // reply that is neither PASS nor ERROR, so a PASS leaves it unchanged.
                if (AppState.pingFailures == 3) {
                    finish();
                    System.exit(0);
                }
                isConnected = false;
                // Each failure creates its own single-use timer, which cancels itself after firing
                // and starting one new ping.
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
                // Incremented before the reply is parsed, so the counter moves forward even when
                // parsing fails later in the catch block.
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

                    String ips = (String) xpath.compile("/xml/active_status").evaluate(doc, XPathConstants.STRING);
                    String mas = (String) xpath.compile("/xml/api_access").evaluate(doc, XPathConstants.STRING);

                    XPathExpression exp = xpath.compile("/xml/last_server_check");
                    last_server_check = (String) exp.evaluate(doc, XPathConstants.STRING);

                    XPathExpression exp1 = xpath.compile("xml/next_ping_counter");
                    next_ping_counter = (String) exp1.evaluate(doc, XPathConstants.STRING);

                    String db_counter_update = (String) xpath.compile("xml/db_counter_update").evaluate(doc, XPathConstants.STRING);
                    // A missing or non-numeric db_counter_update throws here, before any status is
                    // applied, so the whole reply is treated as a failed ping.
                    int dbc = Integer.parseInt(db_counter_update);
                    // The server sends zero to restart the counter, so the next ping reports 1;
                    // any other value leaves the local increment made above in place.
                    if (dbc == 0) {
                        dbcounterupdater = 1;
                    }
                    AppState.activeStatus = ips;
                    AppState.currentStatus = ips;
                    setdevicestatus(ips);
                    // isActive is set to true here but is never reset for the other statuses
                    // except "Z" and "S", so it keeps its earlier value.
                    if (AppState.activeStatus.equals("A") || AppState.activeStatus.equals("I") || AppState.activeStatus.equals("D")) {
                        isActive = true;
                    }
                    if (AppState.activeStatus.equals("Z")) {
                        // The dialog stays open until DeregisterTask dismisses it, and that task
                        // only runs when the hash file was deleted.
                        customDialog = new LoadingDialog(BasActivity.this);
                        customDialog.setCancelable(false);
                        customDialog.setMessageText("Please wait...");
                        customDialog.show();
                        isActive = false;

                        // Only the result of deleting the registration hash decides whether
                        // deregistration is sent to the server. If that file was already gone,
                        // local files are still removed but no request goes out.
                        boolean success = (new File(getApplicationContext().getFilesDir() + File.separator + "registrationHash.txt")).delete();
                        (new File(getApplicationContext().getFilesDir() + File.separator + "sessiondatafinal.txt")).delete();
                        (new File(getApplicationContext().getFilesDir() + File.separator + "notificationtime.txt")).delete();
                        (new File(getApplicationContext().getFilesDir() + File.separator + "devicestatus.txt")).delete();
                        File dir = new File(getApplicationContext().getFilesDir() + File.separator);
                        deleteTxtFiles(dir);
                        if (success)
                            new DeregisterTask().execute();
                    }
                    // Restarts this activity with its own intent and no transition, which rebuilds
                    // its state from scratch.
                    if (AppState.activeStatus.equals("R")) {
                        Intent intent = getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        startActivity(intent);
                    }
                    if (AppState.activeStatus.equals("S")) {
                        isActive = false;
                    }

                    // Ends the process straight away, so none of the later steps in this reply
                    // run.
                    if (AppState.activeStatus.equals("X")) {
                        finish();
                        System.exit(0);
                    }

                    // next ping is due after a random number of five-minute steps within the server's range
                    String[] arrparts = next_ping_counter.split(",");
                    // next_ping_counter must be "min,max" with min <= max; a value without a comma
                    // throws here and the outer catch counts it as a ping failure.
                    String p1 = arrparts[0];
                    String p2 = arrparts[1];
                    int part1followers = (int) Integer.parseInt(p1);

                    int part2followers = (int) Integer.parseInt(p2);
                    // Picks a whole number from min to max inclusive, then multiplies by five to
                    // get minutes. With "1,12" the delay lands between 5 and 60 minutes; if max is
                    // less than min, nextInt throws.
                    int pm = (int) ((new Random().nextInt((part2followers - part1followers) + 1)) + part1followers);
                    pm = pm * 5;
                    randvalue = pm;
                    // The current time is formatted and then parsed again, which drops the
                    // milliseconds before the ping delay is added.
                    myTime = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(new Date());
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                    java.util.Date d1 = sdf1.parse(myTime);

                    Calendar c = Calendar.getInstance();
                    c.setTime(d1);
                    c.add(Calendar.MINUTE, pm);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                    serverdate = sdf.format(c.getTime());
                    String servercurrentdate = "" + sdf.format(new Date());
                    callAsynchronousPingCheck(serverdate);
                    // api_access must hold at least two comma-separated flags: the first controls
                    // announcements, the second the version check. A single flag throws and is
                    // handled as a failed ping.
                    String[] checkapiaccess = mas.split(",");
                    String announcement_access = checkapiaccess[0];
                    String upgrade_access = checkapiaccess[1];
                    if (announcement_access.equals("Y")) {
                        callAsynchronousAnnouncement();
                    }
                    if (upgrade_access.equals("Y")) {
                        callAsynchronousVersionCheck();
                    }

                    try {
                        SimpleDateFormat s = new SimpleDateFormat("yyyy-M-dd hh:mm:ss");
                        // last_server_check is read on the 12-hour "hh" pattern with no AM/PM
                        // marker, so a value such as "2024-5-01 14:10:00" only parses because
                        // lenient parsing is on by default. When parsing fails, only
                        // lastServerCheckTime falls back to now; serverTime and lastPingTime keep
                        // their previous values.
                        AppState.serverTime = AppState.lastServerCheckTime = (java.util.Date) s.parse(last_server_check);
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
                        // Shows hour 0 as "12" but leaves hours 13 to 23 as they are, so 00:05:09
                        // becomes "12:05:09" and 14:05:09 stays "14:05:09".
                        String h = ((String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)).equals("0")) ? "12" : String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
                        // Pads minutes and seconds to two digits, for example 7 becomes "07".
                        String m = ((String.valueOf(calendar.get(Calendar.MINUTE)).length() < 2) ? "0" + String.valueOf(calendar.get(Calendar.MINUTE)) : String.valueOf(calendar.get(Calendar.MINUTE)));
                        String s = ((String.valueOf(calendar.get(Calendar.SECOND)).length() < 2) ? "0" + String.valueOf(calendar.get(Calendar.SECOND)) : String.valueOf(calendar.get(Calendar.SECOND)));
                        String time = h + ":" + m + ":" + s;
                        digitalClock.setText(time);
                    }

                } catch (Exception e) {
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
            // The header only starts scrolling when no attendance marking is underway, so its
            // display does not interfere with marking.
            if (!attendanceMarkingInProcess) {
                headerText.startScroll();
            }
            tvinternet.setText(AppState.internetStatus);
        }
    }

    private class PingTask2 extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {
            String inputdata;
            String releasever = Build.VERSION.RELEASE;
            // The software version is sent as a float string, for example 2.5f becomes "2.5".
            String version = Float.toString(AppState.softwareVersion);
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
                String topic = xPath.evaluate("xml/status", in);
                if (topic.equals("Success")) {
                    // Level details are requested only when none have been loaded yet.
                    if (AppState.levelDetails.equals("")) {
                        callleveldetails();
                    }
                    // An empty marker file named after the software version records that this
                    // version was reported. If it cannot be created, only errorStatus is set.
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

    /**
     * Runs nothing in the background; onPostExecute replaces the result with a built-in reply, so
     * this path never contacts the server.
     */
    private class OfflinePingTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
        }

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
                // A failed offline result still shows the thumbs-up image and only clears
                // isConnected.
                connectionImage.setImageResource(R.drawable.thumbsup);
                isConnected = false;
            } else {
                CommonMethods.getUpTime(appcurrenttime);
                connectionAttempts = 0;
                AppState.pingFailures = 0;
                connectionImage.setImageResource(R.drawable.thumbsup);
                isConnected = true;
                // Unlike the online path, this always shows the valid-attendance text, whether or
                // not a scanner is attached.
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

                    String ips = (String) xpath.compile("/xml/active_status").evaluate(doc, XPathConstants.STRING);
                    String mas = (String) xpath.compile("/xml/api_access").evaluate(doc, XPathConstants.STRING);

                    XPathExpression exp = xpath.compile("/xml/last_server_check");
                    last_server_check = (String) exp.evaluate(doc, XPathConstants.STRING);

                    XPathExpression exp1 = xpath.compile("xml/next_ping_counter");
                    next_ping_counter = (String) exp1.evaluate(doc, XPathConstants.STRING);

                    String db_counter_update = (String) xpath.compile("xml/db_counter_update").evaluate(doc, XPathConstants.STRING);

                    // next ping is due after a random number of five-minute steps within the given range
                    String[] arrparts = next_ping_counter.split(",");
                    String p1 = arrparts[0];
                    String p2 = arrparts[1];
                    int part1followers = (int) Integer.parseInt(p1);

                    int part2followers = (int) Integer.parseInt(p2);
                    int pm = (int) ((new Random().nextInt((part2followers - part1followers) + 1)) + part1followers);
                    pm = pm * 5;
                    myTime = new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(new Date());
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                    java.util.Date d1 = sdf1.parse(myTime);

                    Calendar c = Calendar.getInstance();
                    c.setTime(d1);
                    c.add(Calendar.MINUTE, pm);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
                    serverdate = sdf.format(c.getTime());
                    String servercurrentdate = "" + sdf.format(new Date());

                    try {
                        SimpleDateFormat s = new SimpleDateFormat("yyyy-M-dd hh:mm:ss");
                        AppState.serverTime = AppState.lastServerCheckTime = (java.util.Date) s.parse(last_server_check);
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
                        String h = ((String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)).equals("0")) ? "12" : String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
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
            CommonMethods.getBatteryLevel();
        }
    }
}
