package com.pelvirio.pelvirio_client;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.widget.CheckBox;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BasActivity extends AppCompatActivity {

    ScrollTextView headerText;

    private long txnId;
    String userID,serverMsg,cTime,sTime,cstTime,oTime,ostTime,atdType, photoString,remarks="";
    TextView aid;
    CheckBox agree;
    String RdErrorcodes="";
    Date r1, r2, r4, d1, d2;
    String lastPingTime, logTraceTime, appcurrenttime,lastAttendanceTime,myTime;
    String aidForAttendance, serverdate,requeseStringlog, userIDForLogTrace;
    int AC = 0,MT=0;
    double CapturetimeinSecs, attendancetimeinSecs;
    String fPing = "", fPingGeo="";
    boolean pingstatus = false;
    boolean attendanceMarkingInProcess,wifiOn,checkconnectivity;
    double timeinSecs;
    WaitDialog dialogwaitforauth;
    int networkFailCount;
    ResultDialog sd;

    TimerTask timerVersionCheck;

    public void DisplayResult(String result) {
        sd = new ResultDialog(this);

        String invalid = "error";
        String UIDresponsestatus = "";
        try {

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
        headerText.reset();

        try {
            dialogwaitforauth.dismiss();

        } catch (Exception ex) {
        }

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

        try {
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
                System.out.println("Moblie Switch:"+String.valueOf(AppState.mobileSwitch));

                if(networkFailCount==3 && AppState.networkSwitch)
                {

                        if(AppState.mobileSwitch)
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
                calender.setTime( AppState.lastAttendanceDate);
                int Month=calender.get(Calendar.MONTH);
                int Hours=calender.get(Calendar.HOUR_OF_DAY);
                //Last Attendance data
                lastAttendanceTime = "" ;
                lastAttendanceTime=lastAttendanceTime+"     Last Attendance Time:"+
                        ((String.valueOf(calender.get(Calendar.HOUR_OF_DAY)).length() < 2) ?(calender.get(Calendar.HOUR_OF_DAY)):
                        (calender.get(Calendar.HOUR_OF_DAY)))  +":"+
                        ((String.valueOf(calender.get(Calendar.MINUTE)).length() < 2) ?("0"+String.valueOf(calender.get(Calendar.MINUTE))):
                        (String.valueOf(calender.get(Calendar.MINUTE))))  +":"
                        +((String.valueOf(calender.get(Calendar.SECOND)).length() < 2) ?("0"+String.valueOf(calender.get(Calendar.SECOND))):
                                (String.valueOf(calender.get(Calendar.SECOND))));


                headerText.setText(AppState.headerPrefix+"     "+serverMsg+"     "+lastPingTime+lastAttendanceTime+ CommonMethods.getUpTime(appcurrenttime));
               networkFailCount=0;
                r4 = new Date();
                d2 = new Date();
                long diff = d2.getTime() - d1.getTime();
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

                if (Attendance_Type.equals(""))
                {
                    Attendance_Type=ErrorMessage;

                }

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
                    if (count == 0) {
                        atdType = entry.getValue().toString();
                        stsName = entry.getKey().toString().replace("_", " ");
                    }
                    if (count == 1) {
                        photoString = entry.getValue().toString();
                        entry.getKey().toString().replace("_", " ");
                    }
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

                String[] divIDS = atdType.split("\\#");

                String DivName[]=divIDS[0].split("-");


                if (stsName.equals("Error")) {
                    stsToPrint =DivName[1];
                    opTime = "Error Code";

                    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    cstTime=simpleDate.format(new Date());
                }
                String[] parts = oTime.split("#");
                // force_ping holds the ping, config update and geofencing flags separated by commas
                String AllocatedData[]=fPing.split(",");

                String fPing=AllocatedData [0];
               String configStatus=AllocatedData [1];
                String fPingG=AllocatedData[2];
                if(fPingG.equals("Y")) {
                    fPingGeo = "G";
                }
                String firstString[] = parts[0].split("##");


                String atdTime = firstString[0];

                //Use the Result dialog to show the result
                if(uidai_rc.equals("0"))
                { uidai_rc="Nil";}

                if (UIDresponsestatus.equals("")) {
                    sd.setTitle(stsName+" : "+ stsToPrint );
                    sd.setPhoto(photoString);
                    sd.setFirstLine(opTime+" : "+atdTime);
                    sd.setClosingLine(clTime+" : "+cTime);
                    sd.setResponseLine("अनुक्रिया  समय/Response Time:"+String.valueOf(timeinSecs)+" Secs");
                    if (!sTime.equals("")) {
                        sd.setSecondaryLine(shiftName + " : " + sTime);
                    }
                    sd.setUidaiLine("Uidai Response code : "+uidai_rc);

                    sd.setCancelable(false);
                    if(!fPingGeo.equals("G")) {
                        sd.show();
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
                if (AppState.sessionUserId.equals(id1)) {
                    Saveopeningclosing(result);
                }
                if (++AC <= MT) {
                    if(serverdate!=cstTime){
                        myTime=cstTime;
                    }
                }



                sessiondata(aid.getEditableText().toString(), Error_time.toString(), uidai_rc, Attendance_Type);
                agree.setChecked(false);
                if (AppState.retainUserId.equals("N"))
                {
                    aid.setText("");
                }

                try {
                    timerVersionCheck.cancel();
                    checkavailableconnection();
                } catch (Exception e) {

                }

            }

        } catch (Exception e) {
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

            errlogwrt("attendance marking",  "500", "internal server error",userID );
        }
        AppState.lastLatitude = 0.0;
        AppState.lastLongitude = 0.0;
    }

    public void ErrorCallTimestamp()
    {
        long diffcapture = r2.getTime() - r1.getTime();
        CapturetimeinSecs = TimeUnit.MILLISECONDS.convert(diffcapture, TimeUnit.MILLISECONDS);
        CapturetimeinSecs = CapturetimeinSecs / 1000;
        attendancetimeinSecs =0;
        String capturestime="";
        String captureetime="";
        SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        capturestime=simpleDate.format(r1);
        captureetime=simpleDate.format(r2);
        remarks="";
        String tempTxn=Long.toString(txnId);
        requeseStringlog = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml><emp_id>" + userIDForLogTrace +
                "</emp_id><txn>" + remarks +"::"+tempTxn+ "</txn><t1>" + capturestime + "</t1><t2>" + captureetime
                + "</t2><t3>0</t3><capture_status>" + RdErrorcodes +  "</capture_status><capture_time>"
                + CapturetimeinSecs +  "</capture_time><attendance_marked_time>" + attendancetimeinSecs +
                "</attendance_marked_time><attendance_status>N</attendance_status></xml>";
    }

    public  void GeofancingUpdate(){
        GeofancingUpdateTask task = new GeofancingUpdateTask();
        task.execute();

    }
}
