/*
 * Holds settings and state for the whole process as public static fields that any class reads or
 * changes directly, with no locking or saving here. The password dialogs compare typed text with
 * clientPassword, and DialogAttendance_Morpho increments the success and failure counters. The
 * strings beginning with a slash are server paths.
 */
package com.pelvirio.pelvirio_client;

import java.util.Date;

public class Global {

	public static String appType = "/apird";
	public static float appVersion = 3.9f;
	
	public static String serverIP = "";
	/**
	 * Fields with no initializer, such as this one, orgName and the Date fields, start as null, so
	 * readers must handle null until something assigns them.
	 */
	public static String orgID;
	public static String locID;
	public static String pid = "N140846GNND9113";

	public static String ipAddress = "";
	public static boolean newVersion = false;

	public static Date lastPingTime;
	public static Date lastAttendanceTime;

	public static int mfsVer = 41;
	
	
	public static String otpEndPoint = "/register/otp";
	public static String clientRegEndPoint = "/regauth/clientapp";
	public static String pingEndPoint = "/ping/statuschk";
	public static String publicKeyEndPoint = "/ping/pubkey";
	public static String logTraceEndPoint = "/general/logtrace";
	public static String logAttendanceEndPoint = "/attauth/clientapp";
	public static String serverStatusEndPoint = "/general/clientstatus";
	public static String getMessageEndPoint = "/general/msgbroadcast";
	public static String otaEndPoint = "/ping/versioncheck";
	public static String SingleotaEndPoint = "/ping/customdeviceupdate";
	
	/**
	 * "ERROR" is the value these fields hold until something assigns a real one.
	 */
	public static String wifiMac = "ERROR";
	public static String imei = "ERROR";
	public static String idType = "ERROR";

	/**
	 * The password dialogs test typed text against this with String.equals, so a null here makes
	 * every entry fail rather than throw.
	 */
	public static String clientPassword = "1122212";// default password

	public static String productionPublicKeyFromServer = "";

	public static String authFactor = "60";
	public static String entryPoint = "";
	public static String entryPointID = "";
	public static String regDeviceType = "";
	public static String hash = "";
	public static String headerMessage = "";
	public static double latitude = 0.0;
	public static double longitude = 0.0;
	public static String otaURL = "";
	public static int pingFailCount = 0;
	public static String irisSerial = "IRIS";
	public static String mantra41Serial = "MANTRA41";
	public static String morphoSerial = "MORPHO";
	public static String connectionType = "";
	public static String registrationDataFromServer;

	public static String tabletMake = "";
	public static String attachedDeviceName = "";
	public static int attachedDeviceID = 0;
	public static String registeredDeviceName = "";
	public static String webURL = "";
	public static String orgName;
	public static String deviceID;
	public static String officeName;
	public static String orientation;
	public static int attendanceIDLength = 0;
	public static String state_code = "";
	/**
	 * Only the last field has an initializer, but static int fields start at zero anyway, so all
	 * three begin at 0 in each process.
	 */
	public static int totalAttendanceCount, successfulAttendanceCount, failedAttendanceCount = 0;
	public static boolean useNetworkSwitch = false;
	public static boolean useMobileSwitch = false;
	public static boolean useReboot = false;
	public static int rebootFrequency;
	public static int rebootHour;
	public static int rebootMinute;
	public static String devicesType = "T";
	public static Date serverTime;
	public static String announcement="/announcement/device";
	public static String updaterd="/device/updaterd";
	public static String deviceUpdateEndPoint="/device/update";
	public static boolean rfid=false;
	
}// end of the class
