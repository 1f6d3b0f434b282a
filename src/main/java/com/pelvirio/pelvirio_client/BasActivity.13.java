package com.pelvirio.pelvirio_client;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class BasActivity extends AppCompatActivity {
    boolean isActive;
    LoadingDialog customDialog;
    ResultDialog sd;
    Button b1;
    boolean touched;
    String fPing = "";
    String fPingGeo = "";
    String entrypointID;
    String entryPointName;
    String roaming_allowed;
    String locid;
    String currentDatetimeGeoconfig = "";
    String currentDatetimeentrypoint = "";

    private class GeofencePolicyTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            String xmlip = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml><device_id>" + GlobalValues.m_deviceId + "</device_id><client_config_datetime>" + GlobalValues.m_client_config_datetime + "</client_config_datetime><org_id>" + GlobalValues.m_orgId + "</org_id><device_type>" + GlobalValues.device_type + "</device_type><emp_id>" + GlobalValues.m_empId + "</emp_id></xml>";
            return CommonMethods.HttpPostGeofancing(xmlip);

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            invalidateOptionsMenu();

            customDialog.dismiss();
            if(fPingGeo.equals("G")){
                sd.show();
                fPingGeo = "";
            }
            customDialog.dismiss();
            if(fPing.equals("G")){
                sd.show();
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
                        GlobalValues.errorState = "E";
                    }
                    if (err.equals("")) {
                        String apsuccess = (String) xp.compile("/xml/status").evaluate(doc, XPathConstants.STRING);
                        String enforcevalue = (String) xp.compile("/xml/geofence_enforce").evaluate(doc, XPathConstants.STRING);
                        String distancevalue = (String) xp.compile("/xml/distance").evaluate(doc, XPathConstants.STRING);
                        String onlyselfattendance = (String) xp.compile("/xml/only_self_attendance").evaluate(doc, XPathConstants.STRING);


                        String latlongupdate = (String) xp.compile("/xml/latlong_update_status").evaluate(doc, XPathConstants.STRING);
                        String lat = (String) xp.compile("/xml/gps_lat").evaluate(doc, XPathConstants.STRING);

                        if (latlongupdate.equals("Y")) {
                            callgetentrypointlist();
                        }

                        // A missing coordinate becomes 0.0; without an update the stored one is kept
                        if (lat.equals("-") && latlongupdate.equals("Y")) {
                            lat = "0.0";
                        } else if (latlongupdate.equals("N")) {
                            lat = Double.toString(GlobalValues.m_gpslat);
                        }

                        double latitude = Double.parseDouble(lat);

                        String longl = (String) xp.compile("/xml/gps_long").evaluate(doc, XPathConstants.STRING);

                        if (longl.equals("-") && latlongupdate.equals("Y")) {
                            longl = "0.0";
                        } else if (latlongupdate.equals("N")) {
                            longl = Double.toString(GlobalValues.m_gpslong);
                        }

                        double longitude = Double.parseDouble(longl);

                        String permissionvalue = (String) xp.compile("/xml/location_change_permitted").evaluate(doc, XPathConstants.STRING);
                        roaming_allowed = (String) xp.compile("/xml/roaming_allowed").evaluate(doc, XPathConstants.STRING);


                        if (permissionvalue.equals("Y") || permissionvalue.equals("N")) {
                            Savelocchangepermission(permissionvalue);
                        }


                        if ((!enforcevalue.equals("")) && (!distancevalue.equals("")) && (!onlyselfattendance.equals(""))
                                && apsuccess.equals("Y") && (!lat.equals("")) && (!longl.equals(""))) {
                            Toast.makeText(getApplicationContext(), "Geofencing Policy updated successfully ", Toast.LENGTH_LONG).show();
                            saveLatLongGeoDis(latitude, longitude, enforcevalue, distancevalue, GlobalValues.m_deviceId, GlobalValues.m_client_config_datetime, onlyselfattendance, permissionvalue, roaming_allowed);

                        } else {
                            if (latlongupdate.equals("N")) {
                                saveLatLongGeoDis(GlobalValues.m_gpslat, GlobalValues.m_gpslong, enforcevalue, distancevalue, GlobalValues.m_deviceId, GlobalValues.m_client_config_datetime, onlyselfattendance, permissionvalue, roaming_allowed);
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


    private class GeofenceStatusUpdateTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {

            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            dateFormat.format(date);
            String xmlip = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml><device_id>" +
                    GlobalValues.m_deviceId + "</device_id><client_config_datetime>" + currentDatetimeGeoconfig + "</client_config_datetime><org_id>" +
                    GlobalValues.m_orgId + "</org_id><device_type>" +
                    GlobalValues.device_type + "</device_type><emp_id>" +
                    GlobalValues.m_empId + "</emp_id><latlong_updated>Y</latlong_updated></xml>";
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
            String xmlip = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml><hash>" + GlobalValues.m_hash + "</hash>\n" +
                    "<org_id>" + GlobalValues.m_orgId + "</org_id>\n" +
                    "<org_name>" + GlobalValues.m_orgName + "</org_name>\n" +
                    "<loc_id>" + GlobalValues.m_locId + "</loc_id>\n" +
                    "<office_build_name>" + GlobalValues.m_org_loc_name + "</office_build_name>\n" +
                    "<entry_id>" + GlobalValues.m_entryId + "</entry_id>\n" +
                    "<entryPoint>" + GlobalValues.m_entryPoint + "</entryPoint>\n" +
                    "<laststatus>" + GlobalValues.m_last_status + "</laststatus>\n" +
                    "<osversion>" + GlobalValues.m_osversion + "</osversion>\n" +
                    "<weburl>" + GlobalValues.m_webUrl + "</weburl>\n" +
                    "<apiurl>" + GlobalValues.m_apiUrl + "</apiurl>\n" +
                    "<attid>" + GlobalValues.m_attId + "</attid>\n" +
                    "<statecode>" + GlobalValues.m_stateCode + "</statecode>\n" +
                    "<emp_id>" + GlobalValues.m_empId + "</emp_id>\n" +
                    "<gps_lat>" + GlobalValues.m_gpslat + "</gps_lat>\n" +
                    "<gps_long>" + GlobalValues.m_gpslong + "</gps_long>\n" +
                    "<distance>" + GlobalValues.distance + "</distance>\n" +
                    "<only_self_attendance>" + GlobalValues.only_self_attendance + "</only_self_attendance>\n" +
                    "<roaming_allowed>" + GlobalValues.roaming_allowed + "</roaming_allowed>\n" +
                    "<geofence_enforce>" + GlobalValues.geofence_enforce + "</geofence_enforce>\n" +
                    "<location_change_permitted>" + GlobalValues.location_change_permitted + "</location_change_permitted>\n" +
                    "<device_id>" + GlobalValues.m_configDeviceId + "</device_id>\n" +
                    "<entry_point_datetime>" + GlobalValues.m_entry_point_datetime + "</entry_point_datetime>" +
                    "<client_config_datetime>" + GlobalValues.m_client_config_datetime + "</client_config_datetime></xml>";
            return CommonMethods.updateconfig(xmlip);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            if (fPingGeo.equals("G")) {
                callAsynchronousGeofancing();
            }
            try {
                InputSource is = new InputSource(new StringReader(result));
                XPath xpath = XPathFactory.newInstance().newXPath();
                String status = xpath.evaluate("xml/status", is);
                if (status.equals("Success")) {
                    GlobalValues.errorState = "E";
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
                    GlobalValues.m_deviceId + "</device_id><device_type>" +
                    GlobalValues.device_type + "</device_type><emp_id>" +
                    GlobalValues.m_empId + "</emp_id><org_id>" +
                    GlobalValues.m_orgId + "</org_id><loc_id>" +
                    GlobalValues.m_orgId + "</loc_id></xml>";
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
                    if (!checkEntryIdExists(result, GlobalValues.m_entryId)) {
                        GlobalValues.m_entryPoint = entryPointName;
                        sacecurrententrypoint(result);
                        Getentrylistloc(result);
                        SaveEntryPoint(entrypointID + "$" + entryPointName);
                        updateXMLParameter(loc);
                        SaveEntryPointTime(currentDatetimeentrypoint);
                     }
                } catch (Exception e) {
                    GlobalValues.errorState = "E";
                }
            }
        }


    }

    private class EntryPointStatusTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {
            String xmlip = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml><device_id>" +
                    GlobalValues.m_deviceId + "</device_id><device_type>" +
                    GlobalValues.device_type + "</device_type><emp_id>" +
                    GlobalValues.m_empId + "</emp_id><org_id>" +
                    GlobalValues.m_orgId + "</org_id><entry_id>" +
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
                   lat = (String) xp.compile("/xml/gps_lat").evaluate(doc, XPathConstants.STRING);
                   latitude = Double.parseDouble(lat);
                   longl = (String) xp.compile("/xml/gps_long").evaluate(doc, XPathConstants.STRING);
                   longitude = Double.parseDouble(longl);

                   distancestring = Double.toString(GlobalValues.distance);
                    saveLatLongGeoDis(latitude, longitude, GlobalValues.geofence_enforce, distancestring, GlobalValues.m_deviceId, GlobalValues.m_client_config_datetime, GlobalValues.only_self_attendance, GlobalValues.location_change_permitted, GlobalValues.roaming_allowed);


                } catch (Exception e) {

                }
            }
        }


    }

    private class ApiDetailsFetchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            return CommonMethods.Httppostleveldetails(GlobalValues.m_apiUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                InputSource is = new InputSource(new StringReader(result));
                XPath xpath = XPathFactory.newInstance().newXPath();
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

    private class DeregisterTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            return CommonMethods.HttpPostreregister(GlobalValues.m_deviceId);

        }


        @Override
        protected void onPostExecute(String result) {
            customDialog.dismiss();
            try {
                InputSource is = new InputSource(new StringReader(result));
                XPath xpath = XPathFactory.newInstance().newXPath();
                String status = xpath.evaluate("xml/status_msg", is);
                if (status.contains("Success")) {
                    Intent i = new Intent(BasActivity.this, MainActivityLaunch.class);
                    finish();
                    startActivity(i);
                    Toast.makeText(getApplicationContext(), "Client is successfully deregistered", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                errlogwrt("Version check", "500", "internal server error", "0");
            }
        }

    }

    private class DeregisterCleanupTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            CommonMethods.SetApplicationContext(getApplicationContext());
            return CommonMethods.HttpPostreregister(GlobalValues.m_deviceId);

        }


        @Override
        protected void onPostExecute(String result) {
            customDialog.dismiss();
            try {
                InputSource is = new InputSource(new StringReader(result));
                XPath xpath = XPathFactory.newInstance().newXPath();
                String status = xpath.evaluate("xml/status_msg", is);
                if (status.contains("Success")) {
                    isActive = false;
                    File sessionfile = new File(getApplicationContext().getFilesDir() + File.separator + "registrationHash.txt");
                    boolean deleted = sessionfile.delete();
                    File userdetails = new File(getApplicationContext().getFilesDir() + File.separator + "sessiondatafinal.txt");
                    userdetails.delete();
                    File userlogid = new File(getApplicationContext().getFilesDir() + File.separator + "notificationtime.txt");
                    userlogid.delete();
                    File deviceStatus = new File(getApplicationContext().getFilesDir() + File.separator + "devicestatus.txt");
                    deviceStatus.delete();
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


    // Waits 15 seconds after a touch, then dims the screen again
    private class BrightnessTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {
            if (touched) {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    GlobalValues.errorState = "E";
                }

            }
            touched = false;
            return "";
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            WindowManager.LayoutParams layout1 = getWindow().getAttributes();
            layout1.screenBrightness = 0.29F;
            getWindow().setAttributes(layout1);
            return;
        }

    }



}
