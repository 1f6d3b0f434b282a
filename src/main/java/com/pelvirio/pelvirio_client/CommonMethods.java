/*
 * Static helpers for an Android client that posts XML over HTTPS to server endpoints, pulls single
 * fields out of response XML with XPath, reads and writes text files, checks network, Wi-Fi, IP
 * and battery state, and formats an uptime string. SetApplicationContext has to run first, since
 * the dialog, file, connectivity and battery helpers read the static context field it sets. Each
 * POST helper calls cred() to rebuild AppState.authHeader, gets a client from createHttpClient,
 * sends the body as application/xml with that Authorization header, and returns the response text
 * or an error string. Many helpers report trouble by writing AppState.errorStatus and return a
 * fallback value instead of throwing.
 */
package com.pelvirio.pelvirio_client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;

/**
 * Every member is static, so no instance is created. The state the methods share is the context
 * field plus fields of AppState.
 */
public class CommonMethods {

	/**
	 * Set only by SetApplicationContext and null until then, so helpers that dereference it throw
	 * a NullPointerException if they are called earlier. getCurrentWifiRssi and getCurrentSsid
	 * take their own Context parameter, which hides this field inside them.
	 */
	static Context context;
		
	/**
	 * show message in an alert dialog that closes itself after five seconds
	 */
	public static void ShowMessage(String aTitle, String aMessageInfo) {
		String lMessage = aMessageInfo;
		String lTitle = aTitle;
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(context);
		lBuilder.setMessage(lMessage);
		lBuilder.setTitle(lTitle);
		// The listener is empty because AlertDialog already closes the dialog after a button
		// click, so OK only dismisses it.
		lBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		// Not cancelable, so Back and taps outside the dialog do nothing; only OK or the timer
		// below can close it.
		lBuilder.setCancelable(false);
		final AlertDialog alert = lBuilder.create();
		alert.show();
		// Hide after some seconds
		final Timer lTimer = new Timer();
		// The Timer runs its task on its own background thread after 5000 ms. Cancelling the timer
		// inside the task lets that thread end instead of waiting for more tasks.
		lTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				alert.dismiss();
				lTimer.cancel();
			}
		}, 5000);
	}

	/**
	 * this method is used to create http connection, this method return xml
	 * response of respective webservice call
	 */
	
	public static String HttpPostMethod(String aWebServiceUrl,String aMethodName, String aXmlParameters) {
		// Stays "Error" (mixed case) when anything in the try block throws, because the catch is
		// empty. The other POST helpers return "ERROR" in capitals, so callers comparing against a
		// sentinel must use the right one.
		String responseBody = "Error";		
		// Rebuilds the Authorization value from AppState.credentials, so credentials changed since
		// the last call are used for this request.
		cred();
		//Checking whether the parameters contains the null character or not
		String content = aXmlParameters.replace("&#0;", "");
		// A JVM-wide system property, set again on every call and once more after the client is
		// built.
		System.setProperty("http.keepAlive", "false");
		// Plain concatenation, so aWebServiceUrl must already end with the separator; for example
		// a base ending in "/api/" plus "getInfo" gives ".../api/getInfo".
		String lUrl = aWebServiceUrl + aMethodName;
		try {
			HttpClient httpClient = createHttpClient();
			System.setProperty("http.keepAlive", "false");
			HttpPost httpPost = new HttpPost(lUrl);
			StringEntity entity;
			entity = new StringEntity(content);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");			
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			// The body is read whatever the HTTP status code is, so a server error page comes back
			// to the caller the same way a normal reply does.
			responseBody = EntityUtils.toString(httpEntity);
		} catch (Exception e) {
		}
		return responseBody;
	}

	/**
	 * get xml response and extract aadhaar number of device admin information
	 */
	public static String GetAdminAadhaar(String aDeviceAdminInfoXml) {
		// "false" survives only if parsing throws. XPath string evaluation of a path that matches
		// nothing yields an empty string, so a well-formed reply without the element returns ""
		// rather than "false".
		String lAadhaar = "false";
		try {
			InputSource lSource = new InputSource(new StringReader(
					aDeviceAdminInfoXml));
			// A new factory, XPath object and InputSource are built on each call; an InputSource
			// over a StringReader can be parsed only once.
			XPathFactory lXpathFactory = XPathFactory.newInstance();
			XPath lXpath = lXpathFactory.newXPath();
			// The path is relative to the document node, so the root element must be named xml.
			// For example, <xml><details><device_admin_uid>123</device_admin_uid></details></xml>
			// gives "123".
			lAadhaar = lXpath.evaluate("xml/details/device_admin_uid", lSource);
		} catch (Exception aException) {
			// Signals the parse failure to callers, who otherwise only see the "false" return
			// value.
			AppState.errorStatus="E";
		}
		return lAadhaar;
	}


	/**
	 * get xml response and extract organization id from device info details call
	 */
	public static String GetRegistrationOrganizationId(String aDeviceInfoXml) {
		// Same pattern as GetAdminAadhaar: "false" on a parse error, "" when org_id is absent,
		// otherwise the element's text.
		String lOrgId = "false";
		try {
			InputSource lSource = new InputSource(
					new StringReader(aDeviceInfoXml));
			XPathFactory lXpathFactory = XPathFactory.newInstance();
			XPath lXpath = lXpathFactory.newXPath();
			// Only the first matching org_id node is used if the reply contains several details
			// elements, because XPath string conversion takes the first node in document order.
			lOrgId = lXpath.evaluate("xml/details/org_id", lSource);
		} catch (Exception aException) {
			AppState.errorStatus="E";
		}
		return lOrgId;
	}
	/**
	 * get xml response and extract device id from device info details call
	 */
	public static String GetRegistrationDeviceId(String aDeviceInfoXml) {
		// Returns "false" on a parse error, with errorStatus set to "E", and "" when device_id is
		// missing.
		String lDeviceId = "false";
		try {
			InputSource lSource = new InputSource(
					new StringReader(aDeviceInfoXml));
			XPathFactory lXpathFactory = XPathFactory.newInstance();
			XPath lXpath = lXpathFactory.newXPath();
			lDeviceId = lXpath.evaluate("xml/details/device_id", lSource);
		} catch (Exception aException) {
			AppState.errorStatus="E";
		}
		return lDeviceId;
	}
	/**
	 * get xml response and extract building name from device info details call
	 */
	public static String GetRegistrationBuildingName(String aDeviceInfoXml) {
		// Returns "false" on a parse error and "" when build_name is missing from an otherwise
		// valid reply.
		String lBuildingName = "false";
		try {
			InputSource lSource = new InputSource(new StringReader(aDeviceInfoXml));
			XPathFactory lXpathFactory = XPathFactory.newInstance();
			XPath lXpath = lXpathFactory.newXPath();
			lBuildingName = lXpath.evaluate("xml/details/build_name", lSource);
		} catch (Exception aException) {
			AppState.errorStatus="E";
		}
		return lBuildingName;
	}
	
	/**
	 * Extracts build_id from the same <xml><details> layout as the other getters. The return is
	 * "false" on a parse error, with errorStatus set to "E", and "" when build_id is absent.
	 */
	public static String GetRegistrationBuildingId(String aDeviceInfoXml) {
		String lBuildingId = "false";
		try {
			InputSource lSource = new InputSource(new StringReader(aDeviceInfoXml));
			XPathFactory lXpathFactory = XPathFactory.newInstance();
			XPath lXpath = lXpathFactory.newXPath();
			lBuildingId = lXpath.evaluate("xml/details/build_id", lSource);
		} catch (Exception aException) {
			AppState.errorStatus="E";
		}
		return lBuildingId;
	}
	/**
	 * get xml response and extract organization name from device info details call
	 */
	public static String GetRegistrationOrganizationName(String aDeviceInfoXml) {
		// Returns "false" on a parse error and "" when org_name is missing; names containing
		// markup come back as their text content only.
		String lOrgName = "false";
		try {
			InputSource lSource = new InputSource(
					new StringReader(aDeviceInfoXml));
			XPathFactory lXpathFactory = XPathFactory.newInstance();
			XPath lXpath = lXpathFactory.newXPath();
			lOrgName = lXpath.evaluate("xml/details/org_name", lSource);
		} catch (Exception aException) {
			AppState.errorStatus="E";
		}
		return lOrgName;
	}

	/**
	 * Must be called before any helper that uses the static context field. It also builds the
	 * Authorization header at once, so AppState.credentials must be usable by then.
	 */
	public static void SetApplicationContext(Context aContext) {
		context = aContext;
		cred();
	}
	

	/**
	 * this method writes the given text to a file in the app's files
	 * directory and returns whether the write succeeded
	 */
	public static boolean WriteFileSettingData(String aFileName, String aXmlResponse) {
		boolean isSuccess=false;
		BufferedWriter bw = null;
		try {
			// FileWriter without an append flag replaces any existing file of that name. A name
			// containing separators points into subdirectories of the files directory, and those
			// must already exist.
			bw = new BufferedWriter(new FileWriter(new File(context.getFilesDir()+ File.separator + aFileName)));
			bw.write(aXmlResponse);
			// Success is recorded once the close has flushed the data. The close in the finally
			// block runs again, and a second close of a closed writer is harmless.
			bw.close();
			isSuccess=true;
		} catch (IOException e) {
			// On a write or open failure the method returns false and clears errorStatus to ""
			// rather than setting "E".
			AppState.errorStatus="";
			
		}  finally {
			try {
				if (bw != null)
					bw.close();
			} catch (Exception ex) {
				// Only a failure of the second close sets "E"; a failure earlier in the try block
				// has already set "" above.
				AppState.errorStatus="E";
			}
		}
		return isSuccess;
		
	}
	
	/**
	 * this method is used to read xml file and return xml document response as
	 * string in respective webservice call
	 */
	public static String GetFileSettingData(String aFileName) {
		
		BufferedReader br = null;
		String lXmlResponse = "";
		try {
			// Reads aFileName from the files directory. A missing file returns an empty string
			// with errorStatus set to "E".
			br = new BufferedReader(new FileReader(new File(context.getApplicationContext().getFilesDir()+File.separator+aFileName)));
			StringBuffer buffer = new StringBuffer();
			int currentChar;
			// Reads one char per call; BufferedReader fills its buffer in blocks, so this does not
			// hit the file once per character.
			while ((currentChar = br.read()) != -1) {
				char lChar = (char) currentChar;
				// Once the buffer holds 500000 chars, errorStatus is set to "Long" before each
				// further char, but reading goes on and the whole file is returned. A 500000-char
				// file never sets it; a 500001-char file sets it when the last char is read.
				if (buffer.length() >= 500000) 
				{
					AppState.errorStatus = "Long";
				}
				buffer.append(lChar);
			}
			lXmlResponse = buffer.toString();
			// Closed here and again in finally. The second close of a closed BufferedReader has no
			// effect, and any exception from it is ignored.
			br.close();
		} catch (FileNotFoundException e) {
			AppState.errorStatus = "E";
		} catch (IOException e) {
			// A read error after the file opened returns whatever text was collected before the
			// error? No: lXmlResponse is assigned only after the loop, so a read error returns ""
			// and clears errorStatus.
			AppState.errorStatus = "";
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception ex) {
			}
		}
		return lXmlResponse;
	}

	/**
	 * this method is used to read xml file and return xml document response as
	 * string in respective webservice call
	 */
	public static String GetFileData(String aFileName) {
		// Unlike GetFileSettingData, the name is used as a complete path, relative to the process
		// working directory if it is not absolute.
		BufferedReader br = null;
		String lXmlResponse = "";

		try {

			// aFileName is the file's full path. A missing file returns an empty string with
			// errorStatus set to "E".
			br = new BufferedReader(new FileReader(new File(aFileName)));
			
			StringBuffer buffer = new StringBuffer();
			int currentChar;
			while ((currentChar = br.read()) != -1) {
				char lChar = (char) currentChar;
				// Same 500000-char threshold as GetFileSettingData, but errorStatus is set to ""
				// instead of "Long". The full content is still returned.
				if (buffer.length() >= 500000) 
				{
					AppState.errorStatus = "";
				}
				buffer.append(lChar);
			}
			lXmlResponse = buffer.toString();
			br.close();
		} catch (FileNotFoundException e) {
			
			AppState.errorStatus = "E";			
		} catch (IOException e) {
			
			// A read error returns "" because lXmlResponse is assigned only after the loop
			// finishes.
			AppState.errorStatus = "";
			
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception ex) {
			}
		}
		return lXmlResponse;
	}

	// ############################################PING
	// CALLS#############################################
	public static HttpClient createHttpClient() {
		HttpClient httpClient = null;
		try {
			// An empty KeyStore of the platform default type, initialised by load(null, null), is
			// passed to TlsSocketFactory. Which server certificates are accepted depends on that
			// class.
			KeyStore localTrustStore = KeyStore
					.getInstance(KeyStore.getDefaultType());

			localTrustStore.load(null, null);

			SSLSocketFactory sf = new TlsSocketFactory(
					localTrustStore);
			// The strict verifier requires the certificate's names to match the host being
			// contacted.
			sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// Both the connect timeout and the socket read timeout use AppState.timeoutMillis, so
			// a stalled server makes execute throw once that time passes. The POST helpers turn
			// that into their error string.
			HttpConnectionParams.setConnectionTimeout(params,
					AppState.timeoutMillis);
			HttpConnectionParams.setSoTimeout(params, AppState.timeoutMillis);

			SchemeRegistry registry = new SchemeRegistry();
			// Only https on port 443 is registered, so an http URL makes execute throw, which the
			// POST helpers turn into their error string.
			registry.register(new Scheme("https", sf, 443));

			// The thread-safe manager would allow concurrent requests, but each POST helper builds
			// a new client, so connections are not shared between calls.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			httpClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Any failure while setting up TLS falls back to a default client using the library's
			// default schemes, without the timeouts set above.
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}

	/**
	 * Posts the caller's XML unchanged to AppState.baseUrl + AppState.pingNicPath. The return is
	 * "ERROR" on any exception, otherwise the response body whatever its status code.
	 */
	public static String HttpPostPingNIC(String xml) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.pingNicPath;
		String responseBody = "ERROR";
		try {
			HttpClient httpClient = createHttpClient();
			System.setProperty("http.keepAlive", "false");
			HttpPost httpPost = new HttpPost(lUrl);
			StringEntity entity = new StringEntity(xml);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	/**
	 * Same flow as HttpPostPingNIC against serverStatusNicPath, setting keep-alive only once,
	 * before the client is built.
	 */
	public static String HttpPostServerStatusNIC(String xml) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.serverStatusNicPath;
		String responseBody = "ERROR";
		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);
			StringEntity entity = new StringEntity(xml);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	// ############################################PING CALLS
	// END#############################################
	// ############################################New WebService
	// Calls#############################################
	// ********************************Check Device Version*********************************************************************
	public static String HttpPostCheckVersion(String xml) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.checkVersionPath;
		String responseBody = "ERROR";

		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);
			// For a device id of "D42" the body contains <device_id>D42</device_id> followed by
			// the device type and the OS info twice, all inside a root element named xml.
			String xmlrequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml>"+
								"<device_id>" + xml+ "</device_id>"+ 
								"<device_type>" + AppState.deviceType + "</device_type>" +
								"<os_info>" + AppState.osInfo + "</os_info>" + 
								"<device_os>" + AppState.osInfo+ "</device_os>" + 
								"</xml>";
			StringEntity entity = new StringEntity(xmlrequest);			
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;		
	}

	// ********************************Check Device ReRegistration*********************************************************************
	public static String HttpPostreregister(String xml) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.reregisterPath;
		String responseBody = "ERROR";

		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);
			String xmlrequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml>"+
								"<device_id>" + xml+ "</device_id>"+ 
								"<device_type>" + AppState.deviceType + "</device_type>" +
								"<os_info>" + AppState.osInfo + "</os_info>" + 
								"<device_os>" + AppState.osInfo+ "</device_os>" + 
								"</xml>";
			StringEntity entity = new StringEntity(xmlrequest);			
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;		
	}

	// ********************************Change entry point*********************************************************************

	public static String changeentrypoint(String xml) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.changeEntryPointPath;
		String responseBody = "ERROR";

		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);

			StringEntity entity = new StringEntity(xml);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));
			
			httpPost.setEntity(entity);
			
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	// ********************************deregister entry point*********************************************************************
	public static String deregisterentrypoint(String xml) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.deregisterEntryPointPath;
		String responseBody = "ERROR";

		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);
			StringEntity entity = new StringEntity(xml);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	// ********************************Device Error Message
	// Logs************************************************************************************

	public static String deviceErrorLog(String xml) {
		
		cred();
		// Removes "&#0;" references from the log text before it is posted, as HttpPostMethod does.
		String content = xml.replace("&#0;", "");
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.errorLogPath;
		String responseBody = "ERROR";
		try {
			HttpClient httpClient = createHttpClient();
			System.setProperty("http.keepAlive", "false");
			HttpPost httpPost = new HttpPost(lUrl);
			StringEntity entity = new StringEntity(content);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	// *****************************getAnnouncement*********************************************************************************
	public static String HttpPostgetAnnouncement(String Orgid) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.announcementPath;
		String responseBody = "ERROR";

		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);
			String xmlreq = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml>"
					+ "<device_id>" + AppState.deviceId + "</device_id>"
					+ "<org_id>" + Orgid + "</org_id>" + "</xml>";
			StringEntity entity = new StringEntity(xmlreq);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));

			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	/**
	 * Apiurl is sent only as the text of the api_url element; the request itself always goes to
	 * AppState.baseUrl + AppState.levelDetailsPath.
	 */
	public static String Httppostleveldetails(String Apiurl) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.levelDetailsPath;
		String responseBody = "ERROR";

		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);
			String xmlrequsest = "<?xml version=\"1.0\" encoding=\"utf-8\"?><xml>"
					+ "<api_url>"
					+ Apiurl
					+ "</api_url>"
					+ "<device_type>"
					+ AppState.deviceType
					+ "</device_type>"
					+ "<os_info>"
					+ AppState.osInfo
					+ "</os_info>"
					+ "<device_os>"
					+ AppState.osInfo
					+ "</device_os>" + "</xml>";
			StringEntity entity = new StringEntity(xmlrequsest);			
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));

			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	// ********************************get geo fencing get
	// data************************************************************************************
	public static String HttpPostGeofancing(String xml) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.geofencingPath;
		String responseBody = "ERROR";

		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);
			StringEntity entity = new StringEntity(xml);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));

			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	// ********************************update
	// geoconfig************************************************************************************
	public static String geofanceapUpdateStatus(String xml) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.geofenceUpdateStatusPath;
		String responseBody = "ERROR";

		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);
			StringEntity entity = new StringEntity(xml);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));

			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	// ********************************get entry point get
	// data************************************************************************************
	public static String locentrypoint(String xml) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.changeEntryPointPath;
		String responseBody = "ERROR";

		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);
			StringEntity entity = new StringEntity(xml);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));

			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	// ********************************updaredevicerd************************************************************************************
	public static String updaredevicerd(String xml) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.deviceRdUpdatePath;
		String responseBody = "ERROR";

		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);
			StringEntity entity = new StringEntity(xml);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	// ********************************update entry point
	// status************************************************************************************
	public static String entrypointUpdateStatus(String xml) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.entryPointUpdateStatusPath;
		String responseBody = "ERROR";

		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);
			StringEntity entity = new StringEntity(xml);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	// ********************************update config
	// parameters************************************************************************************
	public static String updateconfig(String xml) {
		cred();
		System.setProperty("http.keepAlive", "false");
		String lUrl = AppState.baseUrl + AppState.configUpdatePath;
		String responseBody = "ERROR";

		try {
			HttpClient httpClient = createHttpClient();
			HttpPost httpPost = new HttpPost(lUrl);
			StringEntity entity = new StringEntity(xml);
			httpPost.setHeader("Authorization", AppState.authHeader);
			entity.setContentType("application/xml; charset=utf-8");
			entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/xml; charset=utf-8"));
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseBody = EntityUtils.toString(resEntity);
		} catch (Exception e) {
			responseBody = "ERROR";
		}
		return responseBody;
	}

	/**
	 * True only when an active network exists and reports itself connected. getActiveNetworkInfo
	 * returns null when there is no default network, giving false. Calling it needs the
	 * network-state permission.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	// getting wifi signal strength (RSSI) and SSID
	public static int getCurrentWifiRssi(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi.isConnected()) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				String ssid = wifiInfo.getSSID();
				if (ssid != "") {
					int rssi = wifiInfo.getRssi();
					return rssi;
				}
			}

		}
		return -100;
	}

	/**
	 * Returns the SSID only when Wi-Fi is enabled and connected, otherwise null. The text is as
	 * WifiInfo.getSSID gives it, which Android wraps in double quotes for UTF-8 names.
	 */
	public static String getCurrentSsid(Context context) {
		String ssid = null;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		boolean LocalWifiEnabled = wifiManager.isWifiEnabled();

		if (LocalWifiEnabled) {
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWifi.isConnected()) {
				WifiManager myWifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
				if (myWifiInfo != null) {
					ssid = myWifiInfo.getSSID();
					if (ssid != "") {
						return ssid;
					}
				}
			}
		}
		return null;
	}

	// MAC address of the wifi adapter, or an empty string when wifi is off
	public static String GetWiFiMac() {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			// Returns whatever the platform reports for the adapter's MAC through the current
			// connection info.
			return wifiManager.getConnectionInfo().getMacAddress();
		}
		return "";
	}
	
	/**
	 * Every POST helper calls this first, so the header always reflects the current
	 * AppState.credentials; AppState.credentials must be non-null before any request.
	 */
	public static void cred() {
		AppState.authHeader = "Basic " + AppState.credentials.getEncoded();

	}
	
	/**
	 * Walks the interfaces in the order NetworkInterface enumerates them and returns the first
	 * non-loopback IPv4 address. When both Wi-Fi and mobile are up, which one wins depends on that
	 * order. The return is "ERROR" if no such address exists or the enumeration fails.
	 */
	public static String GetLocalIpAddress() {
		String lIpAddress = "ERROR";		

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						// get host IP Address
						lIpAddress = inetAddress.getHostAddress();
						return lIpAddress;
					}
				}
			}
		} catch (SocketException ex) {
			lIpAddress = "ERROR";
		}
		return lIpAddress;
	}

	/**
	 * Picks the connection type in priority order Wi-Fi, then mobile, then Ethernet, and records
	 * it in AppState.connectionType as "W", "M" or "E", with AppState.localIp set to match. Both
	 * fields become "ERROR" when none of the three is connected.
	 */
	public static void checkAvailableConnection() {
		
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo mETHERNET = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		
		if (mWifi.isConnected()) {
			AppState.localIp = Formatter.formatIpAddress(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress());
			AppState.connectionType="W";
		}
		else if (mMobile != null && mMobile.isConnected()) {
			AppState.connectionType = "M";
			AppState.localIp = GetLocalIpAddress();	
		}
		else if (mETHERNET != null && mETHERNET.isConnected()) {
			AppState.connectionType = "E";
			// GetLocalEthernetIpAddress reads AppState.localIp during the call, and at that point
			// it still holds the value from the previous check, because the assignment happens
			// only after the call returns.
			AppState.localIp = GetLocalEthernetIpAddress();	
		}
		else {			
			AppState.localIp = "ERROR";		
			AppState.connectionType="ERROR";
		}
	}
	
	public static String GetLocalEthernetIpAddress() {
		String lIpAddress = "ERROR";		

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					// Unlike GetLocalIpAddress, any address family passes here, so the first
					// non-loopback address may be IPv6, whose host address text can carry a scope
					// suffix such as %eth0.
					if (!inetAddress.isLoopbackAddress()){
						// get host IP Address
						lIpAddress = inetAddress.getHostAddress().toString();
						if(inetAddress.getHostAddress().equals(AppState.localIp)){
							lIpAddress = inetAddress.getHostAddress().toString();
						}						
						return lIpAddress;
					}
				}
			}
		} catch (SocketException ex) {
			// Marks the enumeration failure for callers in addition to returning "ERROR".
			AppState.errorStatus="E";
			lIpAddress = "ERROR";
		}
		return lIpAddress;
	}
	
	
	public static float getBatteryLevel() {
		// Registering a null receiver for the sticky battery broadcast returns the last
		// ACTION_BATTERY_CHANGED intent without leaving a receiver registered.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), "permission.ALLOW_BROADCAST", null);
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// If either extra is missing, 50.0 is returned as a fallback instead of dividing by an
		// unknown scale.
		if (level == -1 || scale == -1) {
			return 50.0f;
		}

		// The float casts avoid integer division: level 45 with scale 100 gives 45.0 rather than
		// 0, and level 3 with scale 4 gives 75.0.
		return ((float) level / (float) scale) * 100.0f;
	}
	
	
	/**This method returns the time elapsed since the given time in hours, minutes and seconds*/
	
	public static String getUpTime(String aStartTime) {		
		// The current time is formatted and then parsed back with the same pattern. That drops
		// milliseconds and puts both dates in the same default time zone and whole-second
		// precision. The single M accepts one- or two-digit months.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
		String CurrentTime = dateFormat.format(new Date());
		Date startDate=null, CurrentDate=null;
		long lUpTime = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
		try {
			CurrentDate = sdf.parse(CurrentTime);
			// aStartTime must match "yyyy-M-dd HH:mm:ss". If parsing fails, errorStatus becomes
			// "E" and a date stays null, so the subtraction below throws.
			startDate = sdf.parse(aStartTime);
		} catch (Exception aException) 
		{
			AppState.errorStatus="E";
		}
		lUpTime = CurrentDate.getTime() - startDate.getTime();
		// Hours are not wrapped at 24, while minutes and seconds are taken modulo 60. For 3725000
		// ms this gives "    Up Time--01 hours 02 minutes 05 seconds", and two days would show as
		// 48 hours.
		String aUpTime = String.format(
				"    Up Time--" +
				"%02d hours %02d minutes %02d seconds",
				TimeUnit.MILLISECONDS.toHours(lUpTime),
				TimeUnit.MILLISECONDS.toMinutes(lUpTime) % TimeUnit.HOURS.toMinutes(1),
				TimeUnit.MILLISECONDS.toSeconds(lUpTime) % TimeUnit.MINUTES.toSeconds(1));				
		
		return aUpTime;		
	}
}
