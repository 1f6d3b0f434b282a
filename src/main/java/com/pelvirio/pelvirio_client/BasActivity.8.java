package com.pelvirio.pelvirio_client;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BasActivity extends AppCompatActivity {
    TextView aid;
    private String Data,bioSerialNumber,rdsId,rdsVer,fType,Hmac,Skey,ci,mc;
    public String dpid = "";
    private String dc;
    private String deviceModel = "";
    boolean fp = false;
    Date d1,d2;
    double timeinSecs;
    String mindistance = "0.00";
    private ImageView NetworkImage;
    boolean checkconnectivity;
    ThumbDownDialog dialogThumbdown;
    TimerTask timerTask,timerVersionCheck;


    public void callsaveentrypointlist()
    {
        new SaveEntryPointListTask().execute();
    }

    public void callupdaredevicerd(){
        try {
            // The marker file name embeds the software version, so each new version runs the
            // update once. While the file is absent, the update runs on every call.
            File dirteptmp = new File(getApplicationContext().getFilesDir()+ File.separator+ Float.toString(Globals.softwareVersion)+ "dcd.txt");
            {
                if (!dirteptmp.exists()) {
                    // This fills in the authorization header before the update task starts, so the
                    // task sees current credentials.
                    cred();
                    new DeviceRdUpdateTask().execute();
                }
            }
        }catch (Exception ex){}
    }

    public void callupdateconfig(){
        new ConfigUpdateTask().execute();
    }
    public void changedevicelocation()
    {
        Intent next_window = new Intent(BasActivity.this, ActivityLocation.class);
        next_window.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        next_window.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        next_window.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        next_window.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle extras = new Bundle();
        extras.putString("deivceType", "Mantra31");
        next_window.putExtras(extras);
        // The repeating task is cancelled before finishing so it does not keep running against a
        // finished activity.
        timerTask.cancel();
        finish();
        startActivity(next_window);
    }
    public void changenotification()
    {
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
                            // The dialog cannot be dismissed by the user, so it stays up until a
                            // later check finds a connection and cancels it.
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
        // The check runs immediately and then every 2000 ms. The timer thread only posts to the
        // handler, so the image and dialog are changed on the thread that created the handler.
        timer.schedule(timerVersionCheck, 0, 2000);
    }

    public void closingtyperead() {
        try {
            File dirnyt = new File(getApplicationContext().getFilesDir() + File.separator + "notificationtime" + ".txt");
            {
                BufferedReader reader = new BufferedReader(new FileReader(dirnyt));
                StringBuffer strBuffer = new StringBuffer();
                String line;
                int value;
                // Reading stops with an exception once 500000 characters are buffered. The catch
                // below then sets the error flag, and none of the globals are assigned.
                int MAX_LENGTH = 500000;
                while ((value = reader.read()) != -1) {
                    char c = (char) value;
                    if (strBuffer.length() < MAX_LENGTH) {
                        strBuffer.append(c);
                    } else {
                        throw new Exception("input too long");
                    }
                }
                line = strBuffer.toString();
                // Fields separated by "###": four "x:y" times, seven weekday flags (Monday..Sunday), then five more values
                String[] res1 = line.split("\\###");
                Globals.notificationTime1 = res1[0];
                Globals.notificationTime2 = res1[1];
                Globals.notificationTime3 = res1[2];
                Globals.notificationTime4 = res1[3];
                // Each time must contain a colon. For example, "09:30" gives hour "09" and minute
                // "30". A time without a colon makes the minute index throw.
                String[] res2 = Globals.notificationTime1.split("\\:");
                String[] res3 = Globals.notificationTime2.split("\\:");
                String[] res4 = Globals.notificationTime3.split("\\:");
                String[] res5 = Globals.notificationTime4.split("\\:");

                Globals.notificationHour1 = res2[0];
                Globals.notificationMinute1 = res2[1];
                Globals.notificationHour2 = res3[0];
                Globals.notificationMinute2 = res3[1];
                Globals.notificationHour3 = res4[0];
                Globals.notificationMinute3 = res4[1];
                Globals.notificationHour4 = res5[0];
                Globals.notificationMinute4 = res5[1];
                // Boolean.parseBoolean is true only for "true" in any letter case. Any other text,
                // such as "1" or "yes", disables that day.
                Globals.mondayEnabled = Boolean.parseBoolean(res1[4]);
                Globals.tuesdayEnabled = Boolean.parseBoolean(res1[5]);
                Globals.wednesdayEnabled = Boolean.parseBoolean(res1[6]);
                Globals.thursdayEnabled = Boolean.parseBoolean(res1[7]);
                Globals.fridayEnabled = Boolean.parseBoolean(res1[8]);
                Globals.saturdayEnabled = Boolean.parseBoolean(res1[9]);
                Globals.sundayEnabled = Boolean.parseBoolean(res1[10]);
                Globals.notificationField11 = res1[11];
                Globals.notificationField12 = res1[12];
                Globals.notificationField13 = res1[13];
                Globals.notificationField14 = res1[14];
                Globals.notificationField15 = res1[15];
                // A disabled day gets an empty name rather than null, so the names can be joined
                // or shown without null checks.
                if (Globals.mondayEnabled == true) {
                    Globals.mondayName = "Monday";
                } else {
                    Globals.mondayName = "";
                }
                if (Globals.tuesdayEnabled == true) {
                    Globals.tuesdayName = "Tuesday";
                } else {
                    Globals.tuesdayName = "";
                }
                if (Globals.wednesdayEnabled == true) {
                    Globals.wednesdayName = "Wednesday";
                } else {
                    Globals.wednesdayName = "";
                }
                if (Globals.thursdayEnabled == true) {
                    Globals.thursdayName = "Thursday";
                } else {
                    Globals.thursdayName = "";
                }
                if (Globals.fridayEnabled == true) {
                    Globals.fridayName = "Friday";
                } else {
                    Globals.fridayName = "";
                }
                if (Globals.saturdayEnabled == true) {
                    Globals.saturdayName = "Saturday";
                } else {
                    Globals.saturdayName = "";
                }
                if (Globals.sundayEnabled == true) {
                    Globals.sundayName = "Sunday";
                } else {
                    Globals.sundayName = "";
                }
            }
        }
        catch(Exception ex){
            Globals.errorFlag="E";
        }
    }

    public int countLinesInFile(String filename) {
        // The name is resolved inside the app's private files directory.
        File file = new File(getApplicationContext().getFilesDir(), filename);
        int lines = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while (reader.readLine() != null) {
                lines++;
            }
        } catch (IOException e) {
            // A missing or unreadable file sets the error flag and returns the count so far, which
            // is 0 for a missing file.
            Globals.errorFlag = "E";
        }
        return lines;
    }

    public String createXmlForAuth() {
        try {
            d2 = new Date();
            // d1 must be set before this call. If it is null, the outer catch returns "Error".
            long diff = d2.getTime() - d1.getTime();
            // Converting milliseconds to milliseconds leaves the value unchanged. The division
            // below gives seconds, for example 2500 ms becomes 2.5.
            timeinSecs = TimeUnit.MILLISECONDS.convert(diff, TimeUnit.MILLISECONDS);
            timeinSecs = timeinSecs / 1000.0;

            //Get current date of system
            Calendar cal = Calendar.getInstance();
            // Only the device's local calendar date is sent, with no time of day.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = format.format(cal.getTime());
            String authResponse = String.valueOf(timeinSecs);
            String requestFor;
            // Any fType other than "0", including an empty string, is sent as "I". A null fType
            // throws and returns "Error".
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
                Globals.errorFlag = "E";
            }
            boolean bio = false;
            // requestFor is always "F" or "I" here, so bio is always true and the bio element is
            // always "y".
            if (requestFor.equalsIgnoreCase("F") || requestFor.equalsIgnoreCase("I")) {
                bio = true;
            }
            Document doc = dBuilder.newDocument();
            String UserID_Value = aid.getEditableText().toString();

            // Elements appear in the output in the order they are appended, so moving an
            // appendChild call changes the element order in the request.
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
            // The udc value is the prefix placed directly before the device id, with no separator.
            udcEle.appendChild(doc.createTextNode(Globals.udcPrefix + Globals.deviceId));

            Element deviceTypeEle = doc.createElement("device_type");
            rootElement.appendChild(deviceTypeEle);
            deviceTypeEle.appendChild(doc.createTextNode(Globals.deviceType));

            Element bioDeviceMakeEle = doc.createElement("bio_device_make");
            rootElement.appendChild(bioDeviceMakeEle);
            bioDeviceMakeEle.appendChild(doc.createTextNode(dpid + "@" + Float.toString(Globals.softwareVersion)));

            Element bioDeviceIdEle = doc.createElement("bio_device_id");
            rootElement.appendChild(bioDeviceIdEle);
            bioDeviceIdEle.appendChild(doc.createTextNode(dpid + "@" + bioSerialNumber));

            Element gpsLatEle = doc.createElement("gps_lat");
            rootElement.appendChild(gpsLatEle);
            gpsLatEle.appendChild(doc.createTextNode(Double.toString(Globals.latitude)));

            Element gpsLongEle = doc.createElement("gps_long");
            rootElement.appendChild(gpsLongEle);
            gpsLongEle.appendChild(doc.createTextNode(Double.toString(Globals.longitude)));

            Element hashEle = doc.createElement("hash");
            rootElement.appendChild(hashEle);
            hashEle.appendChild(doc.createTextNode(Globals.hash));

            Element deviceIdEle = doc.createElement("device_id");
            deviceIdEle.appendChild(doc.createTextNode(Globals.deviceId));
            rootElement.appendChild(deviceIdEle);

            Element parentDomainEle = doc.createElement("parent_domain");
            parentDomainEle.appendChild(doc.createTextNode(Globals.parentDomain));
            rootElement.appendChild(parentDomainEle);

            Element childDomainEle = doc.createElement("child_domain");
            childDomainEle.appendChild(doc.createTextNode(Globals.childDomain));
            rootElement.appendChild(childDomainEle);

            Element groupidEle = doc.createElement("groupid");
            groupidEle.appendChild(doc.createTextNode("2"));
            rootElement.appendChild(groupidEle);

            Element clientnameEle = doc.createElement("client_name");
            clientnameEle.appendChild(doc.createTextNode(Globals.clientName));
            rootElement.appendChild(clientnameEle);

            Element org_idEle = doc.createElement("org_id");
            org_idEle.appendChild(doc.createTextNode(Globals.orgId));
            rootElement.appendChild(org_idEle);

            // The "Y" (roaming) and "IP" modes apply to one request only, because the flag is
            // reset to "N" afterwards. Any other value uses the stored location and entry ids,
            // with "G" followed by the suffix as the mode.
            if (Globals.fencingFlag.equals("Y")) {
                Element loc_idEle = doc.createElement("loc_id");
                loc_idEle.appendChild(doc.createTextNode("ROAM"));
                rootElement.appendChild(loc_idEle);

                Element entryidEle = doc.createElement("entry_id");
                entryidEle.appendChild(doc.createTextNode("ROAM"));
                rootElement.appendChild(entryidEle);

                Element fencing_modeEle = doc.createElement("fencing_mode");
                rootElement.appendChild(fencing_modeEle);
                fencing_modeEle.appendChild(doc.createTextNode("R"));
                // This reset only covers the roaming branch. The unconditional reset further down
                // clears the flag for the "G" branch as well.
                Globals.fencingFlag = "N";
            } else {
                if (Globals.fencingFlag.equals("IP")) {
                    Element loc_idEle = doc.createElement("loc_id");
                    loc_idEle.appendChild(doc.createTextNode(Globals.locationId));
                    rootElement.appendChild(loc_idEle);

                    Element entryidEle = doc.createElement("entry_id");
                    entryidEle.appendChild(doc.createTextNode(Globals.entryId));
                    rootElement.appendChild(entryidEle);

                    Element fencing_modeEle = doc.createElement("fencing_mode");
                    rootElement.appendChild(fencing_modeEle);
                    fencing_modeEle.appendChild(doc.createTextNode("IP"));
                    Globals.fencingFlag = "N";
                } else {
                    Element loc_idEle = doc.createElement("loc_id");
                    loc_idEle.appendChild(doc.createTextNode(Globals.locationId));
                    rootElement.appendChild(loc_idEle);

                    Element entryidEle = doc.createElement("entry_id");
                    entryidEle.appendChild(doc.createTextNode(Globals.entryId));
                    rootElement.appendChild(entryidEle);

                    Element fencing_modeEle = doc.createElement("fencing_mode");
                    rootElement.appendChild(fencing_modeEle);
                    fencing_modeEle.appendChild(doc.createTextNode("G" + Globals.fencingModeSuffix));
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
            // Underscores are removed from the stored IP before it is sent.
            deviceIP.appendChild(doc.createTextNode(Globals.deviceIp.replace("_", "")));
            rootElement.appendChild(deviceIP);

            Element networkType = doc.createElement("network_type");
            networkType.appendChild(doc.createTextNode(Globals.networkType));
            rootElement.appendChild(networkType);

            Element consent = doc.createElement("consent");
            consent.appendChild(doc.createTextNode("I give my consent for my biometric aadhaar authentication to mark attendance."));
            rootElement.appendChild(consent);

            // The flag is cleared whatever mode was used, so the next request defaults to the "G"
            // branch unless the flag is set again.
            Globals.fencingFlag = "N";
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = null;
            try {
                transformer = transformerFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                Globals.errorFlag = "E";
            }
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            try {
                // If creating the transformer failed, this call throws. The outer catch then
                // returns "Error" instead of a partial document.
                transformer.transform(source, result);
            } catch (TransformerException e) {
                Globals.errorFlag = "E";
            }
            // The result is the serialized document. Callers have to check for the literal "Error"
            // to tell a failure apart.
            return writer.getBuffer().toString();
        } catch (Exception E) {
            return "Error";
        }
    }

    public void cred() {
        // This rebuilds the Basic authorization header from the current credentials. It must run
        // before any request that reads Globals.authorization.
        Globals.authorization = "Basic " + Globals.credentials.encode();
    }

    /**
     * lineIndex is zero-based. An index past the end leaves the content unchanged, but the file is
     * still rewritten.
     */
    public void deleteLineFromFile(String filename, int lineIndex) {
        File file = new File(getApplicationContext().getFilesDir(), filename);
        List<String> lines = new ArrayList<>();
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                int index = 0;
                while ((line = reader.readLine()) != null) {
                    // Only the first line at the given index is skipped. A duplicate line
                    // elsewhere in the file is kept.
                    if (index != lineIndex) {
                        lines.add(line);
                    }
                    index++;
                }
            }
        } catch (IOException e) {
            Globals.errorFlag = "E";
        }
        // The file is overwritten in full. Each kept line ends with the platform line separator,
        // even if the original last line had none.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException e) {
            Globals.errorFlag = "E";
        }
    }

    boolean touched;
    public void devicErrorLog() {
        cred();
        Handler handler = new Handler();
        // The upload starts 1800000 ms (30 minutes) after this call. Only the handler is held
        // until then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Thread t = new Thread(new Runnable() {
                    public void run() {
                        // A priority of -3 runs the upload thread slightly above the default
                        // priority.
                        android.os.Process.setThreadPriority(-3);
                        try {
                            BufferedReader Reader = null;
                            Reader = new BufferedReader(new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "registererrlog.txt")));
                            String mLine1;
                            while ((mLine1 = Reader.readLine()) != null) {
                                String[] subStr;
                                // Each line needs at least five comma-separated fields, in this
                                // order: date, API name, code, description, employee id. A field
                                // that contains a comma shifts the rest. A short line throws and
                                // jumps to the outer catch, which skips the deletion below.
                                subStr = mLine1.split(",");
                                String errorDate = subStr[0];
                                String apiName = subStr[1];
                                String errorCode = subStr[2];
                                String errorDescription = subStr[3];
                                String empId = subStr[4];
                                try {
                                    // Field values are inserted into the XML as they are, without
                                    // escaping.
                                    CommonMethods.deviceErrorLog("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><xml>" +
                                                    "<device_id>" + Globals.deviceId + "</device_id><device_type>T</device_type><error_datetime>" + errorDate + "</error_datetime><api_name>" + apiName + "</api_name>" +
                                                    "<error_code>" + errorCode + "</error_code><error_desc>" + errorDescription + "</error_desc><software_version>" +
                                                    "" + Globals.softwareVersion + "</software_version><emp_id>" + empId + "</emp_id></xml>"
                                    );
                                    // This is set after every send that does not throw. A failed
                                    // send only sets the error flag, and the loop moves on to the
                                    // next line.
                                    touched = true;
                                } catch (Exception ex) {
                                    Globals.errorFlag="E";
                                }
                            }
                            File dirteser;
                            dirteser = new File(getApplicationContext().getFilesDir() + File.separator + "registererrlog.txt");
                            // The log is deleted after all lines have been processed, even if some
                            // sends failed, so failed entries are not retried.
                            if (dirteser.exists()) {
                                dirteser.delete();
                            }
                        } catch (IOException e) {
                            Globals.errorFlag = "E";
                        }
                    }
                });
                t.start();
            }
        }, 1800000L);
    }
}
