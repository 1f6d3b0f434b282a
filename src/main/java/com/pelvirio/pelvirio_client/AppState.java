package com.pelvirio.pelvirio_client;

import java.util.Date;

/**
 * Process-wide state shared by every screen, service and receiver; every field is static and
 * unsynchronized. Path fields take their values from {@link Global}.
 */
public class AppState {

	// Server: base addresses, request paths (appended to baseUrl unless noted) and timeouts
	public static String baseUrl;
	/**
	 * Fields initialised from Global copy its value once, when AppState is first used; later
	 * changes to Global do not reach them. Fields without an initialiser start as null, 0 or
	 * false.
	 */
	public static String urlSuffix = Global.appType; // appended to the chosen domain's api_url to give baseUrl
	public static String authRequestOption = Global.logAttendanceEndPoint; // attendance requests go to baseUrl + authRequestOption
	public static String registrationService = Global.clientRegEndPoint;
	public static String otpPath = Global.otpEndPoint;
	public static String pingNicPath = Global.pingEndPoint;
	public static String serverStatusNicPath = Global.serverStatusEndPoint;
	public static String checkVersionPath = Global.otaEndPoint;
	public static String errorLogPath = Global.logTraceEndPoint;
	public static String announcementPath = Global.announcement;
	public static String deviceRdUpdatePath = Global.updaterd;
	public static String configUpdatePath = Global.deviceUpdateEndPoint;
	// paths with no end point in Global
	public static String reregisterPath = "/device/reregister";
	public static String changeEntryPointPath = "/entrypoint/change";
	public static String deregisterEntryPointPath = "/entrypoint/deregister";
	public static String levelDetailsPath = "/general/leveldetails";
	public static String geofencingPath = "/geofence/policy";
	public static String geofenceUpdateStatusPath = "/geofence/updatestatus";
	public static String entryPointUpdateStatusPath = "/entrypoint/updatestatus";
	/**
	 * Example: api_timeout 45 gives 45000; the default 30000 matches an api_timeout of 30.
	 */
	public static int timeoutMillis = 30000; // connect and read timeout of the HTTP client; the server status reply's api_timeout × 1000
	/**
	 * Stays 0 until it is set from the reply.
	 */
	public static int apiTimeout; // seconds from the server status reply

	// Credentials and the Authorization header
	// HTTP Basic user and password, taken by MainActivityLaunch from the native calls
	public static String pempd;
	public static String resultPass;
	public static String sempd;
	public static String cempd;
	// gives the Basic token of pempd:resultPass, made at call time
	public static BasicCredentials credentials = new BasicCredentials();
	public static String authHeader;
	public static String authorizationHeader;
	public static String encryptionKey;
	public static String lastEncryptedTimestamp;

	// App version and update
	public static float appVersion = Global.appVersion;
	public static float softwareVersion = Global.appVersion; // compared with the server's software_version
	public static int appVersionCode = 1; // android:versionCode in AndroidManifest.xml
	public static int versionCode = 1;
	public static String apkVersion;
	public static String downloadUri;
	public static String appTitle;

	// Domain and registration
	public static String accessCode;
	public static String stateCode;
	public static String domainName; // web_url, api_url and attendance_id (ID length) from registrationDomain.txt
	public static String domainUrl;
	public static String domainValue;
	public static String domainKey;
	public static String domainDetail1;
	public static String domainDetail2;
	public static String domainDetail3;
	public static String domainDetail4;
	public static String domainDetail5;
	public static String domainDetail6;
	public static String domainDetail7;
	public static String domainDetail8;
	public static String domainDetail9;
	public static String domainDetail10;
	public static String domainDetail11;
	public static String domainDetail12;
	public static String domainDetail13;
	public static String domainDetail14;
	/**
	 * The numbering skips 15.
	 */
	public static String domainDetail16;
	public static String parentDomain;
	public static String childDomain;
	public static String clientName;
	public static String clientNameFirst;
	public static String clientNameSecond;
	public static String clientNameThird;
	public static String clientNamePrimary;
	public static String clientNameSecondary;
	public static String clientNameTertiary;
	public static String registrationInfoXml;
	public static String registrationHash;
	/**
	 * Flags initialised to "" can be compared without a null check; registerFlag and saveRegFlag
	 * start as null.
	 */
	public static String registrationFlag = "";
	public static String registerFlag;
	public static String registerFlagValue = "";
	public static String saveRegFlag;
	public static String registeredAttId;
	public static String registeredDeviceName;
	public static String registeredOsName;
	public static String levelDetails = "";

	// Device
	public static String deviceId;
	public static String deviceType = "P"; // what BasRegistration sets and the level requests send
	public static String deviceIdSource = "wifi"; // "wifi": macAddress, "imei": imei, "ERROR": registration refused
	public static String macAddress;
	public static String imei;
	public static String deviceIp = "";
	public static String localIp;
	public static String connectionType;
	public static String dcValue;
	public static String udcPrefix = "";
	public static String osInfo = "AP"; // os_info of the level requests (ActivityAuthorization)
	public static String osInfoPrefix = "AP@"; // os_info is name@release@form factor
	public static String osName = "AP";
	public static String osVersion = "";
	public static String connectedDeviceName;
	public static String connectedDeviceDetails;
	public static String irisSerial;
	public static String tabletMake;
	public static String orientation;
	public static String screenMode;
	public static float density;
	public static boolean rfidEnabled;
	public static String batteryStatus;
	public static String commandType;

	// Organisation, location and entry points
	public static String orgId;
	public static String orgName;
	public static String organization;
	public static String locId;
	public static String officeBuildingName;
	public static String buildingName;
	public static String deviceLocation;
	public static String entryPoint;
	public static String entryPointId;
	public static String entryPointCode;
	public static String entryPointLong;
	public static String entryPointStatus;
	public static String entryPointDatetime;
	public static String globalEntryPoint;
	public static String locationEntryPoint;
	public static String clientConfigDatetime;
	public static String configUpdateServer;
	public static String openTime;
	public static String closeTime;
	public static String locationChangePermission;

	// Position, geotag, geofencing and roaming
	public static double latitude;
	public static double longitude;
	public static double currentLatitude;
	public static double currentLongitude;
	public static double gpsLatitude;
	public static double gpsLongitude;
	public static double savedLatitude;
	public static double savedLongitude;
	public static double lastLatitude;
	public static double lastLongitude;
	public static double accuracy;
	public static double geoRadius;
	public static String geoDeviceId;
	public static String geofenceEnforce; // geofence_enforce from registrationgeotag.txt
	public static String geotagOnlySelfAttendance; // only_self_attendance as loaded at start
	public static double geotagLatitude; // registered lat/long from registrationgeotag.txt
	public static double geotagLongitude;
	public static double radius; // distance from registrationgeotag.txt
	public static String yearId;
	public static String onlySelfAttendance = ""; // only_self_attendance ("Y"/"N") from registrationgeotag.txt
	public static String roamingStatus;
	public static String roamingType;
	public static String roamingFlag = "";
	public static String roamingAllowed;
	public static String defaultRoamingAllowed;
	public static String geofencingPolicy = "";
	public static String geofenceFlag = "";
	public static String attendanceMode = "N"; // "Y" roaming, "IP" or "N"; reset to "N" after each attendance request
	public static String fencingModeSuffix = "";
	public static double entryLatitude;
	public static double entryLongitude;
	public static double entryRadius;
	public static double officeLatitude;
	public static double officeLongitude;
	public static boolean insideGeofence;
	public static boolean mockLocationDetected;
	public static boolean allowAnyLocation;
	public static String locationRequired = "";
	public static double enteredValue;

	// Attendance screen
	public static int idLength = 8; // the domain's attendance_id, read from registrationDomain.txt at start
	public static boolean idInputEnabled = true;
	public static String inputLockFlag = "N"; // digit buttons add to the ID only while "N"
	public static String attendanceId = "";
	public static String retainUserId = "";
	public static String aidText;
	public static int scanCount;
	public static String headerTitle;
	public static String headerInfo;
	public static String deviceDescription; // header text: domain, version, organisation, building, location, device id
	public static String internetStatus;
	public static String backgroundMode = "";
	public static Date lastAttendanceDate;
	public static String attendanceFileStatus;

	// Status, ping and clock
	public static String activeStatus;
	public static String currentStatus;
	public static String deviceStatus;
	public static String deviceStatusState;
	public static int pingFailures;
	public static Date lastServerCheckTime;
	public static Date serverTime;
	public static Date referenceTime;
	/**
	 * The class is loaded on first use of AppState, so this is the time of that first use.
	 */
	public static Date startTime = new Date(); // process start (class load)
	public static Date currentDate = new Date(); // the clock, one second ahead; kept current by BasActivity

	// Error flags ("E" after a failure)
	public static String errorFlag;
	public static String errorState;
	public static String errorStatus;
	public static String fileErrorFlag;
	public static String lastError;
	public static String statusFlag;

	// Settings: network switch, reboot, sleep
	public static boolean networkSwitch;
	public static boolean networkExp;
	public static boolean useReboot;
	public static int rebootFrequency;
	public static int rebootHour;
	public static int rebootMinute;
	public static int rebootCheckCount;
	/**
	 * Times are kept as separate strings: "22", "0", "0" is 22:00:00.
	 */
	public static String sleepHour = "22"; // the default sleep time (ActivitySetting, BasActivity)
	public static String sleepMinute = "0";
	public static String sleepSecond = "0";

	// Notifications, alarms and working days
	public static String alarmSecond = "0";
	public static boolean checkedInToday;
	public static boolean checkedOutToday;
	public static String endIpRange = "";
	public static String eveningEnd;
	/**
	 * These hour/minute fields and the "HH:MM" Time strings are separate; this class does not
	 * derive one from the other, so eveningEndTime is "18:00" while eveningEndHour is "0".
	 */
	public static String eveningEndHour = "0"; // the time pickers open here until settings are saved or read
	public static String eveningEndMinute = "0";
	public static String eveningEndSecond = "0";
	public static String eveningEndTime = "18:00";
	public static boolean eveningNotificationEnabled;
	public static String eveningNotificationText;
	public static String eveningShift = "";
	public static String eveningStart;
	public static String eveningStartHour = "0";
	public static String eveningStartMinute = "0";
	public static String eveningStartSecond = "0";
	public static String eveningStartTime = "17:00";
	public static String evngSecond = "0";
	/**
	 * Weekday flags default to Monday to Friday on, and Saturday and Sunday off.
	 */
	public static boolean fridayEnabled = true;
	public static String fridayName;
	public static String interval = "30";
	/**
	 * These settings use "No", while other flags in this class use "Y"/"N"; compare each field
	 * against its own convention.
	 */
	public static String ipAllowed = "No";
	public static boolean mondayEnabled = true;
	public static String mondayName;
	public static String morningEnd;
	public static String morningEndHour = "0";
	public static String morningEndMinute = "0";
	public static String morningEndSecond = "0";
	public static String morningEndTime = "10:00";
	public static boolean morningNotificationEnabled;
	public static String morningNotificationText;
	public static String morningShift = "";
	public static String morningStart;
	public static String morningStartHour = "0";
	public static String morningStartMinute = "0";
	public static String morningStartSecond = "0";
	/**
	 * Hours are not zero-padded ("9:00" versus "10:00"), so comparing these strings as text puts
	 * them in the wrong order; parse them first.
	 */
	public static String morningStartTime = "9:00"; // the notification settings until the admin saves them (BasRegistration writes them)
	public static String notificationAllowed = "No";
	public static String notifyEntry11;
	public static String notifyEntry12;
	public static String notifyEntry13;
	public static String notifyEntry14;
	public static String notifyEntry15;
	public static String notifyHourFirst;
	public static String notifyHourFourth;
	public static String notifyHourSecond;
	public static String notifyHourThird;
	public static String notifyMinuteFirst;
	public static String notifyMinuteFourth;
	public static String notifyMinuteSecond;
	public static String notifyMinuteThird;
	public static String notifyTimeFirst;
	public static String notifyTimeFourth;
	public static String notifyTimeSecond;
	public static String notifyTimeThird;
	public static boolean saturdayEnabled;
	public static String saturdayName;
	public static String sipRange = "";
	public static boolean sundayEnabled;
	public static String sundayName;
	public static boolean thursdayEnabled = true;
	public static String thursdayName;
	public static boolean tuesdayEnabled = true;
	public static String tuesdayName;
	public static boolean wednesdayEnabled = true;
	public static String wednesdayName;
}
