package com.pelvirio.pelvirio_client;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BasActivity extends AppCompatActivity {
    AnnouncementDialog DialogAnnouncementda;
    TextView aid;
    LoadingDialog customDialog;
    LinearLayout fullhomelayout;
    boolean isActive;
    Location location;
    public String dpid = "";
    int MT = 0;
    String update_flag = "N";
    String versioncheck_dialog = "N";
    boolean pingstatus = false;
    String macAddress;
    String devicetypeos;

    private class GpsLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            double longitude = loc.getLongitude();
            double latitude = loc.getLatitude();
            AppState.currentLatitude = latitude;
            AppState.currentLongitude = longitude;
            stopLocationUpdates();
        }


        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    private class AnnouncementTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            String reverseString = CommonMethods.HttpPostgetAnnouncement(AppState.orgId);
            return reverseString;
        }

        @Override
        protected void onPostExecute(String reverseString) {
            try {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(reverseString));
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

                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Node nNode = nList.item(temp);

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


                String engmessage = Hindimessage1 + "\n" + engmessage1;

                String hindimessage = Hindimessage2 + "\n" + engmessage2;

                DialogAnnouncementda.setFirstMessage(engmessage);
                DialogAnnouncementda.setSecondMessage(hindimessage);
                DialogAnnouncementda.setDisplayFixed(display_fixed);
               DialogAnnouncementda.cancel();
                Date currentdatetime = new Date();
                long timedfference = AppState.startTime.getTime() - currentdatetime.getTime();
                long diffMinutes = Math.abs(timedfference / (60 * 1000));

               int displaytimeintval = Integer.valueOf(display_time) * 60 * 1000 * 60 * 1000;

                if (msg_exist.equals("Y")) {
                    if (display_fixed.equals("Y")) {
                        DialogAnnouncementda.setCancelable(false);
                        DialogAnnouncementda.show();
                        final Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            public void run() {
                                DialogAnnouncementda.dismiss();
                                t.cancel();
                            }
                        }, displaytimeintval);
                    } else {
                        DialogAnnouncementda.setCanceledOnTouchOutside(true);
                        DialogAnnouncementda.show();
                    }
                }
            } catch (Exception ex) {
                errlogwrt("announcement", "500", "internal server error", "0");
            }
        }
    }

    private class DeregisterTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPostExecute(String reverseString) {
            customDialog.dismiss();

            try {
                InputSource is = new InputSource(new StringReader(reverseString));
                XPath xPath = XPathFactory.newInstance().newXPath();
                String statusmsg = xPath.evaluate("xml/status_msg", is);

                if (statusmsg.contains("Success")) {
                    Intent nextActivity = new Intent(BasActivity.this, MainActivityLaunch.class);
                    finish();
                    startActivity(nextActivity);
                    Toast.makeText(getApplicationContext(),
                            "Client is successfully deregistered", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                errlogwrt("Version check", "500", "internal server error", "0");
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            String reverseString = CommonMethods.HttpPostreregister(AppState.deviceId);
            return reverseString;
        }
    }

    private class VersionCheckTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPostExecute(String reverseString) {

            if (versioncheck_dialog.equals("Y")) {
                customDialog.dismiss();
            }

            try {
                InputSource is = new InputSource(new StringReader(reverseString));
                XPath xPath = XPathFactory.newInstance().newXPath();
                String softwareversion = xPath.evaluate("xml/software_version", is);

                if (!softwareversion.equals("")) {
                    InputSource is2 = new InputSource(new StringReader(reverseString));
                    XPath xPath2 = XPathFactory.newInstance().newXPath();
                    AppState.downloadUri = xPath2.evaluate("xml/download_uri", is2);

                    float reverse_software = Float.parseFloat(softwareversion);
                    if (reverse_software > AppState.softwareVersion) {

                        AlertDialog alertDialog = new AlertDialog.Builder(BasActivity.this).create();
                        alertDialog.setTitle("Please do not close the App");
                        alertDialog.setMessage("New version app is being downloading..");
                        alertDialog.setIcon(R.drawable.ic_launcher);
                        alertDialog.setCancelable(false);
                        alertDialog.show();

                        final Timer downloadtimer = new Timer();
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
            String reverseString = CommonMethods.HttpPostCheckVersion(AppState.deviceId);
            return reverseString;
        }
    }

    private class ServerStatusTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            String str = Build.VERSION.RELEASE;
            String android_id = Settings.Secure.getString(CommonMethods.context.getContentResolver(), Settings.Secure.ANDROID_ID);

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

            if (!AppState.osVersion.equals(str)) {
                update_flag = "Y";
            }

            if (dpid == "") {
                dpid = "UIDAI";
            }

            if (AppState.savedLatitude != 0 && AppState.savedLongitude != 0) {
                AppState.gpsLatitude = AppState.savedLatitude;
                AppState.gpsLongitude = AppState.savedLongitude;
            }

            String xml;
            xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml>" + "<device_id>" + AppState.deviceId + "</device_id>" + "<hash>" + AppState.deviceHash + "</hash>" + "<org_id>" + AppState.orgId + "</org_id>" + "<loc_id>" + AppState.locationId + "</loc_id>" + "<entry_id>" + AppState.entryId + "</entry_id>" + "<cpu_id>" + android_id + "</cpu_id>" + "<device_mac>" + macAddress + "</device_mac>" + "<bio_device_id>" + dpid + "@" + AppState.softwareVersion + "</bio_device_id>" + "<device_type>" + AppState.deviceType + "</device_type>" + "<gps_lat>" + AppState.gpsLatitude + "</gps_lat>" + "<gps_long>" + AppState.gpsLongitude + "</gps_long>" + "<dc>" + AppState.dc + "</dc>" + "<os_info>" + AppState.osName + "@" + AppState.osVersion + "@" + devicetypeos + "</os_info>" + "<os_version>" + AppState.osVersion + "</os_version>" + "<software_version>" + AppState.softwareVersion + "</software_version>" + "<update_flag>" + update_flag + "</update_flag>" + "<config_update_server>" + AppState.configUpdateServer + "</config_update_server>" + "<client_config_datetime>" + AppState.clientConfigDatetime + "</client_config_datetime>" + "<entry_point_datetime>" + AppState.entryPointDatetime + "</entry_point_datetime>" + "</xml>";
            String reverseString = CommonMethods.HttpPostServerStatusNIC(xml);

            return reverseString;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(final String reverseString) {

            customDialog.dismiss();
            String activestatus = "";

            if (!reverseString.equals("ERROR")) {
                callupdaredevicerd();
                String status = "Y";
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = null;

                    builder = factory.newDocumentBuilder();
                    Document document = builder.parse(new InputSource(new StringReader(reverseString)));

                    XPathFactory xPathfactory = XPathFactory.newInstance();
                    XPath xpath = xPathfactory.newXPath();
                    activestatus = xpath.compile("/xml/active_status").evaluate(document, XPathConstants.STRING).toString();
                    String status_message = xpath.compile("/xml/status_message").evaluate(document, XPathConstants.STRING).toString();

                    AppState.apiTimeout = Integer.parseInt(xpath.compile("xml/api_timeout").evaluate(document, XPathConstants.STRING).toString());

                    String max_att_marking = xpath.compile("xml/max_att_marking_for_pingupdate").evaluate(document, XPathConstants.STRING).toString();
                    MT = Integer.parseInt(max_att_marking);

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
                        String[] arrOfStr = force_ping.split(",");
                        String check1 = arrOfStr[0];
                        String check2 = arrOfStr[1];
                        String check3 = arrOfStr[2];

                        if (check1.equals("Y")) {
                            callAsynchronousPing();
                            pingstatus = true;
                        }

                        if (check1.equals("N")) {
                            pingstatus = false;
                        }

                        if ((check3.equals("Y")) && (!check2.equals("Y"))) {
                            // geofence update data
                            callAsynchronousGeofancing();
                        }

                        if ((check2.equals("Y")) && (!check3.equals("Y"))) {
                            //update config file
                            callupdateconfig();
                        }

                        if ((check2.equals("Y")) && (check3.equals("Y"))) {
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
                    AppState.activeStatus = activestatus;
                    setdevicestatus(activestatus);

                    AppState.apiTimeout = (AppState.apiTimeout * 1000);

                    if ((activestatus.equals("A")) || (activestatus.equals("I")) || (activestatus.equals("D"))) {
                        isActive = true;
                        aid.setText(AppState.aidText);
                    }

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
                        }
                    }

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
                        callAsynchronousServerStatus();
                        t.cancel();
                    }
                }, 17000);
            }
        }
    }
}
