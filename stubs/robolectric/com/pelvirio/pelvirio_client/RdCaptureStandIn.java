package com.pelvirio.pelvirio_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stands in for the face-capture RD service, an app on a real device that answers the
 * in.gov.uidai.rdservice.face.CAPTURE request which BasRegistration and BasActivity start for
 * result with extra "request" = PidOptions XML. answer(activity) takes that request from the
 * activity's started intents and delivers, as the activity result (RESULT_OK), extra "response" =
 * PidData XML built from the PidOptions: Resp errCode 0, DeviceInfo (dpId, rdsId, rdsVer, dc, mc,
 * mi, srno, additional_info Param), Skey with ci, Hmac and Data with its type.
 */
public final class RdCaptureStandIn {
    public static final String CAPTURE = "in.gov.uidai.rdservice.face.CAPTURE";
    /** Serial number the stand-in device reports (srno and additional_info). */
    public static String serial = UsbDeviceStandIn.MORPHO_SERIAL;

    private RdCaptureStandIn() {}

    /**
     * Answers the activity's pending capture request, if it started one: returns the PidData it
     * delivered, or null. Requests for other results ahead of it are taken off the queue unanswered.
     * Idle the main looper afterwards to run what the activity does with the result.
     */
    public static String answer(Activity activity) {
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult r;
        while ((r = sa.getNextStartedActivityForResult()) != null) {
            if (CAPTURE.equals(r.intent.getAction())) {
                String pid = pidData(r.intent.getStringExtra("request"));
                sa.receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("response", pid));
                return pid;
            }
        }
        return null;
    }

    /** The PidData the RD service returns for these PidOptions. */
    public static String pidData(String pidOptions) {
        String fType = "0", format = "0", pidVer = "2.0", env = "P", txnId = "";
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(pidOptions)));
            env = attr(d.getDocumentElement(), "env", env);
            NodeList opts = d.getElementsByTagName("Opts");
            if (opts.getLength() > 0) {
                Element o = (Element) opts.item(0);
                fType = attr(o, "fType", fType);
                format = attr(o, "format", format);
                pidVer = attr(o, "pidVer", pidVer);
            }
            NodeList params = d.getElementsByTagName("Param");
            for (int i = 0; i < params.getLength(); i++) {
                Element p = (Element) params.item(i);
                if (p.getAttribute("name").equals("txnId")) txnId = p.getAttribute("value");
            }
        } catch (Exception e) {
            return "<PidData><Resp errCode=\"710\" errInfo=\"Invalid PidOptions input\" fCount=\"0\" fType=\"0\" iCount=\"0\" pCount=\"0\"/></PidData>";
        }
        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        String pid = "<Pid ts=\"" + ts + "\" ver=\"" + pidVer + "\" env=\"" + env + "\" txn=\"" + txnId + "\">"
                + "<Bios><Bio type=\"FID\" posh=\"UNKNOWN\">" + b64(sha256(serial + txnId + ts)) + "</Bio></Bios></Pid>";
        byte[] data = pid.getBytes(StandardCharsets.UTF_8);
        String dc = UUID.nameUUIDFromBytes(serial.getBytes(StandardCharsets.UTF_8)).toString();
        // Unlike a real RD service, Data carries the Pid XML only Base64-encoded, not encrypted.
        // Skey and Hmac are plain SHA-256 digests rather than encrypted values, so only their
        // format is checked, not their cryptography.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<PidData>"
                + "<Resp errCode=\"0\" errInfo=\"Success\" fCount=\"0\" fType=\"" + fType + "\" iCount=\"1\" pCount=\"1\" pType=\"0\" nmPoints=\"0\" qScore=\"90\"/>"
                + "<DeviceInfo dpId=\"PELVIRIO.STANDIN\" rdsId=\"PELVIRIO.FACE.STANDIN\" rdsVer=\"1.0.0\" dc=\"" + dc
                + "\" mi=\"FACE-RD-STANDIN\" mc=\"" + b64(sha256("mc" + serial)) + "\" srno=\"" + serial + "\">"
                + "<additional_info><Param name=\"serial_number\" value=\"" + serial + "\"/></additional_info>"
                + "</DeviceInfo>"
                + "<Skey ci=\"20301231\">" + b64(sha256("skey" + txnId + ts)) + "</Skey>"
                + "<Hmac>" + b64(sha256(pid)) + "</Hmac>"
                + "<Data type=\"" + ("1".equals(format) ? "P" : "X") + "\">" + b64(data) + "</Data>"
                + "</PidData>";
    }

    private static String attr(Element e, String name, String dflt) {
        return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
