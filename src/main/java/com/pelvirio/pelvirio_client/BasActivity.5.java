package com.pelvirio.pelvirio_client;
import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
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
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BasActivity extends AppCompatActivity {
    CheckBox agree;

    boolean isActive;

    TextView aid;
    String roaming_allowed;
    Date startTime;
    private FusedLocationProviderClient fusedLocationClient;
    private Intent intentCapture;
    boolean fp = false;
    private LocationListener locationListener;
    private LocationManager locationManager;
    boolean disgeo = false;
    String currentDatetimeGeoconfig = "";


    private long txnId;
    int PERMISSION_ID = 44;
    boolean spoofing = false;
    String mindistance = "0.00";
    private void dismissDialog(final AlertDialog alert) {
        if (alert != null && alert.isShowing() && !isFinishing() && !isDestroyed()) {
            try {
                alert.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void captureFinger() {
        cred();
        startTime = new Date();
        isMockSettingsON();
        String title = "";
        String providerName;
        if (isActive) {
            if (spoofing) {
                ShowMessageSpoofing();
                return;
            }
            getlatlongradius();
            int distanceFailed = 0;
            try {
                getDistanceMeters(AppState.entryLatitude, AppState.entryLongitude, AppState.entryRadius);
                disgeo = true;
            } catch (Exception e) {
                distanceFailed = 1;
                disgeo = true;
            }
            if(AppState.geofenceFlag.equals("N"))
            {
                disgeo=true;
            }
            else if (AppState.geoBypassMode.equals("Y"))
            {
                disgeo=true;
            }
            else if(AppState.geoBypassMode.equals("IP"))
            {
                disgeo=true;
            }

            if (aid.length() == AppState.idLength && agree.isChecked() && disgeo) {
                try {
                    intentCapture = new Intent("in.gov.uidai.rdservice.face.CAPTURE");
                    intentCapture.putExtra("request", createPidOptions());
                    startActivityForResult(intentCapture, 2);
                } catch (Exception e) {
                    showMessageDialogue("Error", "No RD service found.Please install Aadhaar Face RD service. ");
                }
                return;
            }
            if (agree.isChecked()) {

                if (AppState.currentLatitude == 0 && AppState.currentLongitude == 0)
                {
                    getLastLocation();
                    showMessageDialogueCaptureGps("Attendance marking is not allowed", "Device is not able to capture GPS location....");

                }
                else {
                    String[] distance = mindistance.split("\\.");
                    String part1 = distance[distanceFailed];
                    String part2 = distance[1];

                    String error_message = "Attendance marking not allowed outside of the location.\n" + "Your Location is:\nLat:" + AppState.currentLatitude + "\nLong:" + AppState.currentLongitude + "\nDistance from entry point:" + part1 + "." + part2.substring(distanceFailed, 2) + " m";
                    ShowMessage("Error", error_message);

                }
                agree.setChecked(distanceFailed != 0);
                return;
            }
            providerName = "Please give your consent for marking attendance";
        }
        else {
            aid.setText("");
            providerName = "Device ID: " + AppState.deviceId + " Status: '" + AppState.deviceStatus + "' is not allowed to mark attendance. Please contact Nodal officer.";
            title = "ERROR";
        }
        ShowMessage(title, providerName);
    }
    private void checkAndPromptGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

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
            NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(document, XPathConstants.NODESET);

            // Check if the NodeList is not empty, indicating the entry_id exists
            return nodeList.getLength() > 0;

        } catch (Exception e) {
            // Parsing or XPath errors count as "not found"
        }

        return false;
    }

    private void checkPermissions() {
        if (ActivityCompat.checkSelfPermission(BasActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request permission if not granted

            ActivityCompat.requestPermissions(BasActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    private List<Geofence> createGeofences(List<GeofenceSpec> geofenceSpecs) {
        List<Geofence> geofences = new ArrayList<>();
        for (GeofenceSpec spec : geofenceSpecs) {
            Geofence.Builder geofenceBuilder = new Geofence.Builder();
            geofenceBuilder.d(spec.getId());
            geofenceBuilder.setCircularRegion(spec.getLatitude(), spec.getLongitude(), spec.getRadius());
            geofenceBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);
            geofenceBuilder.e(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
            geofences.add(geofenceBuilder.build());
        }
        return geofences;
    }

    private GeofencingRequest createGeofencingRequest(List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    private final String createPidOptions() {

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

            Attr atrTimeout = doc.createAttribute("posh");
            atrTimeout.setValue("");
            Opts.setAttributeNode(atrTimeout);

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
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
            DOMSource source = new DOMSource(doc);

            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);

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
        for (String coordinate : coordinates) {

            sd = coordinate;
            String[] parts = sd.split("#");
            double destinationLatitude = Double.parseDouble(parts[2]);
            double destinationLongitude = Double.parseDouble(parts[3]);

            Location.distanceBetween(originLatitude, originLongitude, destinationLatitude, destinationLongitude, results);
            double distance_in_meters = results[0];
            String distance_in_meter_str = results[0] + "";
            dist.add(Double.valueOf(distance_in_meter_str));
            if (distance_in_meters < radius) {
                return distance_in_meters + "#" + sd;
            }
        }

        return Collections.min(dist) + "#" + sd;
    }

    private void getLastLocation() {
        requestLocationUpdates();
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void openGpsEnableSetting() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 516);
    }

    private static void pdownloadFile(String url) {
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
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.q(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.p(1000L);
        locationRequest.o(1000L);
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }
    private void requestPermissions() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_ID);
    }


    private boolean sacecurrententrypoint(String mobile) {
        boolean flag = true;
        BufferedWriter writer = null;
        try {

            writer = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "locentrypoint.txt")));
            writer.write(mobile);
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

    private boolean saveLatLongGeoDis(Double latitude, Double longitude, String radius, String entryid, String region, String length, String breath, String radius_type,String mobile) {
        boolean flag = true;
        Saveroaminallowed(roaming_allowed);
        currentDatetimeGeoconfig = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        BufferedWriter writer = null;

        try {

            writer = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "registrationgeotag.txt")));
            writer.write(latitude + "###" + longitude + "###" + radius + "###" + entryid + "###" + region + "###" + currentDatetimeGeoconfig + "###" + breath + "###" + radius_type + "###" + mobile);
            writer.close();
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
        locationManager.removeUpdates(locationListener);
    }
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locResult) {
            Location location = locResult.getLastLocation();
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                AppState.currentLatitude=latitude;
                AppState.currentLongitude=longitude;

            }
        }
    };


}
