/*
 * Lets the user set up a notification schedule: a morning and an evening time window, the active
 * weekdays, an IP range, a repeat interval in minutes and two yes/no radio choices. onCreate fills
 * the widgets from AppState, wires the time pickers, the interval range filter and the back and
 * save buttons. Saving starts LocationService, enqueues one periodic LocationWorker and checks the
 * window and interval lengths with minutesBetween. It then writes one "###"-separated line through
 * saveSettings, and loadSettings parses that line back into AppState and reschedules the alarms
 * through AlarmScheduler. Small flag files are each written and then read back, so AppState
 * follows their contents.
 */
package com.pelvirio.pelvirio_client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ActivityNotification extends AppCompatActivity {

    GridLayout wifiGrid;
    EditText morningStartEdit;
    EditText morningEndEdit;
    EditText eveningStartEdit;
    EditText endIpRangeEdit;
    EditText eveningEndEdit;
    EditText sipRangeEdit;
    EditText intervalEdit;
    CheckBox mondayCheck;
    CheckBox tuesdayCheck;
    RadioGroup ipRadioGroup;
    RadioGroup notificationRadioGroup;
    CheckBox wednesdayCheck;
    RadioButton selectedNotificationButton;
    RadioButton selectedRadioButton;
    /**
     * Set to true by onclickyes and to false by onclickno; when true, the save button refuses to
     * store settings while system notifications are off for the app.
     */
    boolean settingsOpened = false;
    RadioButton selectedIpButton;
    CheckBox thursdayCheck;
    CheckBox fridayCheck;
    CheckBox saturdayCheck;
    CheckBox sundayCheck;
    /**
     * Read only by onClickedinterval, together with intervalMaximum.
     */
    int intervalMinimum;
    int intervalMaximum;
    RadioGroup notificationGroupSelected;
    RadioButton notificationYesButton;
    RadioButton ipYesButton;
    RadioButton notificationNoButton;
    RadioButton ipNoButton;
    Button saveButton;
    Button backButton;
    GridLayout notificationsLayout;
    /**
     * Both location fields are assigned in enableLocationSettings and kept on the activity after
     * the check starts.
     */
    private LocationSettingsRequest locationSettingsRequest;
    private SettingsClient settingsClient;

    // Stores all notification settings as one "###"-separated line
    private boolean saveSettings(String morningStartTime, String morningEndTime, String eveningStartTime, String eveningEndTime, boolean monday, boolean tuesday,
                                 boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday, String sipRangeString, String endIpRangeString,
                                 String intervalString,String notificationString,String ipNotificationString) {
        // Becomes true only when both the write and the close inside the try complete; any
        // exception on the way leaves it false.
        boolean result=false;
        BufferedWriter out=null;
        try {
            // FileWriter opens the file without append, so each save replaces the whole previous
            // line rather than adding to it.
            out =new BufferedWriter (new FileWriter(new File(getApplicationContext().getFilesDir()+ File.separator+"notificationtime.txt")));
            // The field order here must match the indexes loadSettings reads. Indexes 0 to 3 are
            // the four times, 4 to 10 are the Monday to Sunday booleans, 11 and 12 are the IP
            // range, 13 is the interval, 14 is the notification radio text and 15 is the IP radio
            // text. For example: "9:00###9:30###17:00###17:30###true###...###10###...".
            out.write(morningStartTime+"###"+morningEndTime+"###"+eveningStartTime+"###"+eveningEndTime+"###"+monday+"###"+tuesday+"###"+wednesday+"###"+thursday+"###"+friday+"###"+saturday+"###"+sunday+"###"+sipRangeString+"###"+endIpRangeString+"###"+intervalString+"###"+notificationString+"###"+ipNotificationString);
            // The second close in finally has no effect after this one, because closing a closed
            // writer does nothing. It only matters when write threw before reaching this line.
            out.close();
            result=true;
        }
        catch(Exception e) {
            result=false;
        }
        finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
                AppState.errorState = "E";
            }
        }
        // Runs whether or not the write succeeded, so AppState and the scheduled alarms always
        // follow whatever the file now holds.
        loadSettings();
        readNotificationTimes();
        return result;
    }

    /**
     * Overwrites savenotification.txt with the flag ("yes" or "no" at the calls in this class) and
     * then calls readSaveFlag. Returns false if opening or writing failed.
     */
    private boolean saveNotificationFlag(String notificationFlag) {
        boolean result=false;
        BufferedWriter out=null;
        try {
            out =new BufferedWriter (new FileWriter(new File(getApplicationContext().getFilesDir()+ File.separator+"savenotification.txt")));
            out.write(notificationFlag);
            out.close();
            result=true;
        }
        catch(Exception e) {
            result=false;
        }
        finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
                AppState.errorState = "E";
            }
        }
        readSaveFlag();
        return result;
    }
    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        // The layout must be set before any findViewById call below, or every lookup would return
        // null.
        setContentView(R.layout.notificationlayout);

        // getSupportActionBar returns null when the theme has no action bar. The resulting
        // exception only sets the error mark, and the rest of onCreate still runs.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.ic_launcher);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        catch (Exception e) {
            AppState.errorState="E";
        }

        notificationRadioGroup = (RadioGroup) findViewById(R.id.radioNotification);
        ipRadioGroup = (RadioGroup) findViewById(R.id.ipNotification);
        notificationYesButton = (RadioButton) findViewById(R.id.notificationyes);
        notificationNoButton = (RadioButton) findViewById(R.id.notificationno);
        ipYesButton = (RadioButton) findViewById(R.id.ipnotificationyes);
        ipNoButton = (RadioButton) findViewById(R.id.ipnotificationno);

        notificationsLayout = (GridLayout) findViewById(R.id.notifications7777);
        wifiGrid = (GridLayout) findViewById(R.id.gridwifi);

        morningStartEdit = (EditText) findViewById(R.id.mfhh);
        morningEndEdit = (EditText) findViewById(R.id.mthh);

        // Each time field opens a TimePickerDialog instead of taking typed text. The picker starts
        // at the hour and minute that loadSettings stored in AppState, not at the text currently
        // in the field.
        morningStartEdit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Calendar calendar = Calendar.getInstance();
                        int hour = Integer.parseInt(AppState.morningStartHour);
                        int minute = Integer.parseInt(AppState.morningStartMinute);

                        TimePickerDialog timePickerDialog = new TimePickerDialog(ActivityNotification.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                                // The hour is not padded but the minute is, so 9 and 5 give "9:05"
                                // and 17 and 30 give "17:30". minutesBetween parses both forms
                                // with "HH:mm".
                                String morningStartText=selectedHour+":"+String.format("%02d", selectedMinute);
                                morningStartEdit.setText(morningStartText);
                            }
                        }, hour, minute, DateFormat.is24HourFormat(ActivityNotification.this));
                        timePickerDialog.setTitle("Select Time");
                        timePickerDialog.show();
                    }
                }
        );

        // Opens at the stored morning end time. The start field's text is split on ":" first, so
        // it must hold a time in "H:mm" form when this is clicked.
        morningEndEdit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String morningStartText=morningStartEdit.getEditableText().toString();
                        String[] morningStartParts=morningStartText.split("\\:");
                        Integer morningStartHour=Integer.parseInt(morningStartParts[0]);
                        Integer morningStartMinute=Integer.parseInt(morningStartParts[1]);

                        Calendar calendarMT = Calendar.getInstance();
                        int hourMT = Integer.parseInt(AppState.morningEndHour);
                        int minuteMT = Integer.parseInt(AppState.morningEndMinute);

                        TimePickerDialog timePickerDialog = new TimePickerDialog(ActivityNotification.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                                // Same "H:mm" form as the start field. After this, the window
                                // length shown by minutesBetween is end minus start in minutes.
                                String morningEndText=selectedHour+":"+String.format("%02d", selectedMinute);
                                morningEndEdit.setText(morningEndText);
                                String morningEndString=morningEndEdit.getEditableText().toString();
                                String morningStartString=morningStartEdit.getEditableText().toString();
                                int morningMinutes=minutesBetween(morningStartString,morningEndString);
                                morningEndEdit.setText(morningEndText);
                            }
                        }, hourMT, minuteMT, DateFormat.is24HourFormat(ActivityNotification.this));
                        timePickerDialog.setTitle("Select Time");

                        timePickerDialog.show();


                    }
                }
        );
        eveningStartEdit = (EditText) findViewById(R.id.efhh);
        eveningEndEdit = (EditText) findViewById(R.id.ethh);

        // Evening start picker, opened at AppState.eveningStartHour and eveningStartMinute.
        eveningStartEdit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Calendar calendarEF = Calendar.getInstance();
                        int hourEF = Integer.parseInt(AppState.eveningStartHour);
                        int minuteEF = Integer.parseInt(AppState.eveningStartMinute);

                        TimePickerDialog timePickerDialog = new TimePickerDialog(ActivityNotification.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                                String timeEF=selectedHour+":"+String.format("%02d", selectedMinute);
                                eveningStartEdit.setText(timeEF);
                                String eveningEndString=eveningEndEdit.getEditableText().toString();
                                String eveningStartString=eveningStartEdit.getEditableText().toString();
                                int eveningMinutes=minutesBetween(eveningStartString,eveningEndString);
                            }
                        }, hourEF, minuteEF, DateFormat.is24HourFormat(ActivityNotification.this));
                        timePickerDialog.setTitle("Select Time");
                        timePickerDialog.show();


                    }
                }
        );

        // Evening end picker, opened at the stored evening end time. The chosen value is written
        // to the field in the same "H:mm" form.
        eveningEndEdit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int hourET = Integer.parseInt(AppState.eveningEndHour);
                        int minuteET = Integer.parseInt(AppState.eveningEndMinute);


                        String eveningStartText=eveningStartEdit.getEditableText().toString();
                        String[] eveningStartParts=eveningStartText.split("\\:");
                        Integer.parseInt(AppState.eveningEndHour);
                        Integer.parseInt(AppState.eveningEndMinute);


                        TimePickerDialog timePickerDialog = new TimePickerDialog(ActivityNotification.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                                String timeET=selectedHour+":"+String.format("%02d", selectedMinute);
                                eveningEndEdit.setText(timeET);

                                String eveningEndString=eveningEndEdit.getEditableText().toString();
                                String eveningStartString=eveningStartEdit.getEditableText().toString();
                                int eveningMinutes=minutesBetween(eveningStartString,eveningEndString);
                            }
                        }, hourET, minuteET, DateFormat.is24HourFormat(ActivityNotification.this));
                        timePickerDialog.setTitle("Select Time");

                        timePickerDialog.show();

                    }
                }
        );

        intervalEdit = (EditText) findViewById(R.id.interval);
        // The watcher is attached before the setText calls further down, so those calls also make
        // it rebuild the interval filter from the time fields.
        intervalEdit.addTextChangedListener(intervalWatcher);
        sipRangeEdit = (EditText) findViewById(R.id.siprange);
        endIpRangeEdit = (EditText) findViewById(R.id.endiprange);

        // The IP radio pair and the wifi grid follow the stored choice; only the exact text "Yes"
        // counts as on.
        if(AppState.ipAllowed.equals("Yes")){
            ipYesButton.setChecked(true);
            ipNoButton.setChecked(false);
            wifiGrid.setVisibility(View.VISIBLE);
        }else
        {
            ipYesButton.setChecked(false);
            ipNoButton.setChecked(true);
            wifiGrid.setVisibility(View.GONE);
        }
        mondayCheck = (CheckBox) findViewById(R.id.mon);
        tuesdayCheck = (CheckBox) findViewById(R.id.tue);
        wednesdayCheck = (CheckBox) findViewById(R.id.wed);
        thursdayCheck = (CheckBox) findViewById(R.id.thurs);
        fridayCheck = (CheckBox) findViewById(R.id.friday);
        saturdayCheck = (CheckBox) findViewById(R.id.saturday);
        sundayCheck = (CheckBox) findViewById(R.id.sunday);

        // The four time fields must be filled before minutesBetween is computed below, because the
        // limit is derived from them.
        morningStartEdit.setText(AppState.morningStartTime);
        morningEndEdit.setText(AppState.morningEndTime);
        eveningStartEdit.setText(AppState.eveningStartTime);
        eveningEndEdit.setText(AppState.eveningEndTime);
        // Both window lengths are end minus start in minutes. For example, 9:00 to 9:30 gives 30
        // and 17:00 to 17:45 gives 45.
        int morningMinutes=minutesBetween(AppState.morningStartTime,AppState.morningEndTime);
        int eveningMinutes=minutesBetween(AppState.eveningStartTime,AppState.eveningEndTime);
        int lowerlimit=0;
        // The interval may not exceed the shorter window. With 30 and 45 the filter admits 0
        // through 30, so typing "45" is rejected.
        int upperlimit=Math.min(morningMinutes,eveningMinutes);
        intervalEdit.setText(AppState.interval);
        intervalEdit.setFilters(new InputFilter[] {new NumberRangeFilter(lowerlimit, upperlimit)});
        // setText runs the text through the filter just installed. A stored interval above the
        // limit is therefore replaced by an empty field, while the earlier setText ran before this
        // filter existed.
        intervalEdit.setText(AppState.interval);
        sipRangeEdit.setText(AppState.sipRange);
        endIpRangeEdit.setText(AppState.endIpRange);



        notificationRadioGroup=(RadioGroup)findViewById(R.id.radioNotification);
        // Compares the stored radio text with "Yes"; any other text, including a missing value,
        // checks the "no" button.
        if(AppState.notificationAllowed.equals("Yes")){
            notificationYesButton.setChecked(true);
            notificationNoButton.setChecked(false);
        }else
        {
            notificationYesButton.setChecked(false);
            notificationNoButton.setChecked(true);
        }
        // Each weekday box mirrors its AppState boolean, which loadSettings parsed from fields 4
        // to 10.
        if(AppState.mondayEnabled)
        {
            mondayCheck.setChecked(true);
        }else{
            mondayCheck.setChecked(false);
        }

        if(AppState.tuesdayEnabled)
        {
            tuesdayCheck.setChecked(true);
        }else{
            tuesdayCheck.setChecked(false);
        }

        if(AppState.wednesdayEnabled)
        {
            wednesdayCheck.setChecked(true);
        }else{
            wednesdayCheck.setChecked(false);
        }

        if(AppState.thursdayEnabled)
        {
            thursdayCheck.setChecked(true);
        }else{
            thursdayCheck.setChecked(false);
        }

        if(AppState.fridayEnabled)
        {
            fridayCheck.setChecked(true);
        }else{
            fridayCheck.setChecked(false);
        }

        if(AppState.saturdayEnabled)
        {
            saturdayCheck.setChecked(true);
        }else{
            saturdayCheck.setChecked(false);
        }

        if(AppState.sundayEnabled)
        {
            sundayCheck.setChecked(true);
        }else{
            sundayCheck.setChecked(false);
        }

        backButton=(Button)findViewById(R.id.notificationBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NEW_TASK together with CLEAR_TASK clears the current task before
                // MainActivityLaunch starts, so pressing back from there does not return to this
                // screen.
                Intent i = new Intent(getApplicationContext(), MainActivityLaunch.class);
                i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(Intent.EXTRA_TEXT, "new");
                startActivity(i);
            }
        });


        // With notifications allowed, every child of the day, morning, evening and wifi grids and
        // of the IP radio group is enabled, as is the interval field.
        if(AppState.notificationAllowed.equals("Yes")){


            GridLayout daysGrid =findViewById(R.id.sundayssss);
            for(int i = 0; i < daysGrid.getChildCount(); i++) {
                View view = daysGrid.getChildAt(i);
                view.setEnabled(true);
            }
            GridLayout morningGrid =findViewById(R.id.mfss);
            for(int i = 0; i < morningGrid.getChildCount(); i++) {
                View view = morningGrid.getChildAt(i);
                view.setEnabled(true);
            }
            GridLayout eveningGrid =findViewById(R.id.efss);
            for(int i = 0; i < eveningGrid.getChildCount(); i++) {
                View view = eveningGrid.getChildAt(i);
                view.setEnabled(true);
            }
            GridLayout wifiGridLayout =findViewById(R.id.gridwifi);
            for(int i = 0; i < wifiGridLayout.getChildCount(); i++) {
                View view = wifiGridLayout.getChildAt(i);
                view.setEnabled(true);
            }
            RadioGroup radioGroup=findViewById(R.id.ipNotification);
            for(int i = 0; i < radioGroup.getChildCount(); i++) {
                View view = radioGroup.getChildAt(i);
                view.setEnabled(true);
            }
            intervalEdit = (EditText) findViewById(R.id.interval);
            intervalEdit.setEnabled(true);
            // Rewrites savenotification.txt to agree with the stored choice each time the screen
            // is created.
            saveNotificationFlag("yes");
        }
        else {
            // With notifications off, the whole settings block is hidden and the flag file is set
            // to "no".
            saveNotificationFlag("no");
            notificationsLayout.setVisibility(View.GONE);
        }

        saveButton=(Button)findViewById(R.id.notificationSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // The service and the worker are started before any validation below, so a tap
                    // that later fails validation has already started them.
                    Intent locationWorkerIntent = new Intent(CommonMethods.context, LocationService.class);
                    ContextCompat.startForegroundService(CommonMethods.context, locationWorkerIntent);
                }catch (Exception e)
                {AppState.errorState="E";}

                try {
                    // The repeat period in minutes comes from the interval field. One work is kept,
                    // and each tap updates its period.
                    PeriodicWorkRequest trackingService = new PeriodicWorkRequest.Builder(
                            LocationWorker.class, Long.parseLong(intervalEdit.getEditableText().toString()), TimeUnit.MINUTES)
                            .build();
                    WorkManager.getInstance(CommonMethods.context).enqueueUniquePeriodicWork(LocationWorker.class.getName(), ExistingPeriodicWorkPolicy.UPDATE, trackingService);
                }catch (Exception e)
                {AppState.errorState="E";}

                // Every value is read from the widgets at tap time, including IP fields that are
                // hidden when the IP choice is no.
                String morningStartString=morningStartEdit.getEditableText().toString();
                String morningEndString=morningEndEdit.getEditableText().toString();
                String eveningStartString=eveningStartEdit.getEditableText().toString();
                String eveningEndString=eveningEndEdit.getEditableText().toString();
                String intervalString=intervalEdit.getEditableText().toString();
                String sipRangeString=sipRangeEdit.getEditableText().toString();
                String endIpRangeString=endIpRangeEdit.getEditableText().toString();
                boolean monday=mondayCheck.isChecked();
                boolean tuesday=tuesdayCheck.isChecked();
                boolean wednesday=wednesdayCheck.isChecked();
                boolean thursday=thursdayCheck.isChecked();
                boolean friday=fridayCheck.isChecked();
                boolean saturday=saturdayCheck.isChecked();
                boolean sunday=sundayCheck.isChecked();

                // The stored strings are the visible texts of the checked radio buttons. onCreate
                // later compares the notification and IP texts with "Yes".
                int selectedId = notificationRadioGroup.getCheckedRadioButtonId();
                selectedNotificationButton = (RadioButton)findViewById(selectedId);
                String notificationString=String.valueOf(selectedNotificationButton.getText());
                int selectedIpId = ipRadioGroup.getCheckedRadioButtonId();
                selectedIpButton = (RadioButton)findViewById(selectedIpId);
                String ipNotificationString=String.valueOf(selectedIpButton.getText());

                // Both flag files are set to "true" and read back into AppState before validation,
                // so they change even when the settings are then refused.
                writeUseFlag("true");
                writeEveningFlag(""+true);
                // An empty interval field counts as 0, which the interval check below refuses.
                int intervalMin=intervalString.equals("")?0:Integer.parseInt(intervalString);
                // Text that fails to parse as a time gives 0 minutes, and 0 fails the 5-minute
                // lower bound below.
                int morningMinutes=minutesBetween(morningStartString,morningEndString);
                int eveningMinutes=minutesBetween(eveningStartString,eveningEndString);
                // Asks the system whether this app may post notifications right now; this can
                // change while the user is in the settings page.
                boolean is_allowed=NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();

                // Accepted window lengths are 5 through 180 minutes inclusive. For example, 9:00
                // to 12:00 is 180 and is accepted, while 9:00 to 12:01 is 181 and is refused. A
                // negative length, from an end before its start, is also refused.
                if(morningMinutes>180||morningMinutes<5)
                {
                    showErrorDialog("Validation failed", "Morning time range should be greater than 5 minute and less than 3 hours."+"kindly select a valid time range");
                }else if(eveningMinutes>180||eveningMinutes<5) {
                    showErrorDialog("Validation failed", "Evening time range should be greater than 5 minute and less than 3 hours." + "kindly select a valid time range");

                }else if(morningStartString.equals("")||morningEndString.equals("")||eveningStartString.equals("")||eveningEndString.equals("")){
                // Empty time fields already give 0 minutes, so the checks above reject them before
                // this branch is reached.
                showErrorDialog("Validation failed", "kindly select a valid time range");
            }else if(intervalMin>180||intervalMin<5) {
                    // The interval uses the same 5 to 180 bounds. An empty field counts as 0 and
                    // is refused.
                    showErrorDialog("Validation failed", "Interval time range should be greater than 5 minute and less than 3 hours.");

                }else {
                        // Settings are saved when notifications are enabled, or when the yes
                        // consent path has not been taken since onclickno last ran.
                        if (is_allowed||!settingsOpened) {
                            saveSettings(morningStartString, morningEndString, eveningStartString, eveningEndString, monday, tuesday, wednesday, thursday, friday, saturday, sunday, sipRangeString, endIpRangeString, intervalString,notificationString,ipNotificationString);
                            // The app context is used to start the activity, so NEW_TASK is
                            // required; this screen itself is not finished here.
                            Intent intent = new Intent(ActivityNotification.this, MainActivityLaunch.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent);
                        }else {
                            // Shown when the user chose yes but system notifications are still off
                            // for the app; nothing is written.
                            showErrorDialog("AadhaarBAS ", "Please go to setting and turn on the permission.");
                        }
                }
            }
        });

    }

    /**
     * Handler for the notification "yes" radio button. It shows the consent dialog and does not
     * wait for its answer.
     */
    public void onclickyes(View v)
    {
        showConsentDialog("AadhaarBAS Notification", "Notification service allow you to get notified as for attendance marking and when you reach to perimeter of your office. Location Service runs in background may consume battery.\n" +
                "Notification will be sent in the time interval and days as configured by you.\n" +
                "\n" +
                "Please go to the Settings and turn on permission. Location based notification will only be enabled if the Location Service is on.\n" +
                "\n" +
                "Do you want to continue?");

        // Set as soon as the dialog is shown, before the user presses either button in it.
        settingsOpened=true;
    }

    /**
     * Handler for the notification "no" radio button. It hides the settings, stores "no" and
     * disables the interval field.
     */
    public void onclickno(View v)
    {
        notificationsLayout.setVisibility(View.GONE);
        saveNotificationFlag("no");
        settingsOpened=false;
        intervalEdit = (EditText) findViewById(R.id.interval);
        intervalEdit.setEnabled(false);
        // Opens the system notification settings for this package only while notifications are
        // still enabled for it.
        if(NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        }
    }

    /**
     * Hiding the IP fields does not clear them; their text is still saved by the save button.
     */
    public void onClickedipno(View view)
    {
        sipRangeEdit.setVisibility(View.GONE);
        endIpRangeEdit.setVisibility(View.GONE);
        wifiGrid.setVisibility(View.GONE);
    }

    /**
     * Shows both IP range fields and their grid again.
     */
    public void onClickedipyes(View view)
    {
        sipRangeEdit.setVisibility(View.VISIBLE);
        endIpRangeEdit.setVisibility(View.VISIBLE);
        wifiGrid.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its two buttons. Any
     * exception while building or showing it only sets the error mark.
     */
    private void showConsentDialog(String title, String message) {
        try {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(Html.fromHtml("<b>" + title + "</b>", Html.FROM_HTML_MODE_LEGACY));
        // The button labelled "NO" sits in the positive slot. It returns to MainActivityLaunch
        // with the task cleared and finishes this screen.
        builder.setPositiveButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(getApplicationContext(), MainActivityLaunch.class);
                i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        });

        // The button labelled "YES" sits in the negative slot. It reveals the settings, stores
        // "yes" and opens the notification settings page when notifications are off.
        builder.setNegativeButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                notificationsLayout.setVisibility(View.VISIBLE);
                saveNotificationFlag("yes");
                if(!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                }
            }
        });

        // Set other dialog properties

        builder.setCancelable(false);

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        // The title is bolded through Html.fromHtml with legacy mode, which needs API 24 or later.
        dialog.show();

        }catch (Exception e){AppState.errorState="E";}
    }

    /**
     * A single OK button closes the dialog with no other effect. Because the dialog is not
     * cancelable, back or an outside tap does not dismiss it.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setCancelable(false);

        AlertDialog errorDialog = builder.create();
        errorDialog.show();
    }

    /**
     * Refreshes the options menu and then reads notificationtime.txt into a local buffer. No field
     * or AppState value is set from what it reads.
     */
    public void readNotificationTimes() {
        FileReader fr = null;
        invalidateOptionsMenu();
        try {
            fr = new FileReader(new File(getApplicationContext().getFilesDir()+ File.separator+"notificationtime.txt"));
            BufferedReader br = new BufferedReader(fr);
            StringBuffer sb = new StringBuffer();
            int ch;
            // Reads one character at a time. Once 500000 characters are buffered, one more
            // character raises an exception, which the empty catch swallows.
            while ((ch = br.read()) != -1) {
                if (sb.length () < 500000)
                    sb.append((char) ch);
                else
                    throw new Exception ("input too long");
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Asks the location settings service whether high-accuracy location is on. If it is not, the
     * system dialog is shown through startResolutionForResult, and its outcome arrives in
     * onActivityResult under request code 214.
     */
    protected void enableLocationSettings() {


        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        LocationRequest locationRequest = new LocationRequest();
        // High accuracy is the level the check requires, so a device with only coarse location
        // enabled still fails the check.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        builder.addLocationRequest(locationRequest);
        // Asks for the resolution dialog to be shown, even when the settings service would
        // otherwise leave it out.
        builder.setAlwaysShow(true);
        locationSettingsRequest = builder.build();

        settingsClient = LocationServices.getSettingsClient(ActivityNotification.this);

        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);
        // Location settings already match the request, so nothing further is done.
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {

            }
        });
        task.addOnFailureListener(new OnFailureListener()   {

            @Override
            public void onFailure(Exception e) {
                // The cast assumes every failure from this task is an ApiException; the status
                // code then picks the branch.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    // An unavailable settings change cannot be resolved, so only an error mark is
                    // recorded.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        try {
                            ResolvableApiException apiException = (ResolvableApiException) e;
                            // 214 is the request code that onActivityResult checks, and a
                            // cancelled dialog finishes this screen.
                            apiException.startResolutionForResult(ActivityNotification.this, 214);
                        } catch (IntentSender.SendIntentException sendEx) {
                            AppState.errorState = "E";
                        }

                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                        AppState.errorState = "E";
                        break;
                    default:

                        break;
                }
            }
        });

        // A cancelled settings check only records the error mark.
        task.addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                AppState.errorState = "E";
            }
        });

    }
    /**
     * Returns time2 minus time1 in whole minutes. For example, "17:00" and "17:45" give 45, while
     * "18:00" and "17:00" give -60.
     */
    public int minutesBetween(String time1, String time2) {
        int minutes=0;
        SimpleDateFormat myFormat=null;
        // On API levels below O no format is created, and the method always returns 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            myFormat = new SimpleDateFormat("HH:mm");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Date date1 = myFormat.parse(time1);
                Date date2 = myFormat.parse(time2);
                // Both strings parse onto the same default date, so the difference depends only on
                // the time of day. Integer division drops any partial minute.
                long difference = date2.getTime() - date1.getTime();
                minutes = (int) (difference / (1000 * 60));
            } catch (Exception e) {
            }
        }
        return minutes;
    }
    /**
     * A missing or unreadable file leaves AppState.eveningNotificationEnabled unchanged; any text
     * but "true", ignoring case, parses as false.
     */
    public void readEveningFlag() {
        FileReader fr = null;
        try {
            fr = new FileReader(new File(getApplicationContext().getFilesDir()+ File.separator+"evngnotification.txt"));
            BufferedReader br = new BufferedReader(fr);
            StringBuffer sb = new StringBuffer();
            int ch;
            while ((ch = br.read()) != -1) {
                if (sb.length () < 500000)
                    sb.append((char) ch);
                else
                    throw new Exception ("input too long");
            }
            // Boolean.parseBoolean ignores case, so "TRUE" counts as true. Trailing whitespace or
            // a newline makes the value false.
            AppState.eveningNotificationEnabled=Boolean.parseBoolean(sb.toString());
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Same rules as readEveningFlag, for AppState.morningNotificationEnabled.
     */
    public void readUseFlag() {
        FileReader fr = null;
        try {
            fr = new FileReader(new File(getApplicationContext().getFilesDir()+ File.separator+"usenotification.txt"));
            BufferedReader br = new BufferedReader(fr);
            StringBuffer sb = new StringBuffer();
            int ch;
            while ((ch = br.read()) != -1) {
                if (sb.length () < 500000)
                    sb.append((char) ch);
                else
                    throw new Exception ("input too long");
            }
            AppState.morningNotificationEnabled=Boolean.parseBoolean(sb.toString());
        }
        catch(Exception e)
        {

        }
    }
    /**
     * Parses notificationtime.txt into AppState fields, sets the weekday names and schedules the
     * morning, evening and night alarms. Any failure, such as a missing file, fewer than 16
     * fields, or a time without ":", stops at that point with the error mark set. Fields assigned
     * before the failure keep their new values.
     */
    public void loadSettings() {
        FileReader fr = null;
        try {
            fr = new FileReader(new File(getApplicationContext().getFilesDir()+ File.separator+"notificationtime.txt"));
            BufferedReader br = new BufferedReader(fr);
            StringBuffer sb = new StringBuffer();
            int ch;
            while ((ch = br.read()) != -1) {
                if (sb.length () < 500000)
                    sb.append((char) ch);
                else
                    throw new Exception ("input too long");
            }
            // The pattern "\\###" matches three literal '#' characters. split also drops empty
            // fields at the end of the line, which can leave fewer than 16 entries.
            String notificationArray[]=sb.toString().split("\\###");
            AppState.morningStartTime=notificationArray[0];
            AppState.morningEndTime=notificationArray[1];
            AppState.eveningStartTime=notificationArray[2];
            AppState.eveningEndTime=notificationArray[3];

            // Each time is split on ":" into hour and minute strings; the time pickers in onCreate
            // parse these as integers.
            String mfArray[]=AppState.morningStartTime.split("\\:");
            String mtArray[]=AppState.morningEndTime.split("\\:");
            String enfArray[]=AppState.eveningStartTime.split("\\:");
            String entArray[]=AppState.eveningEndTime.split("\\:");

            AppState.morningStartHour=mfArray[0];
            AppState.morningStartMinute=mfArray[1];
            AppState.morningEndHour=mtArray[0];
            AppState.morningEndMinute=mtArray[1];

            AppState.eveningStartHour=enfArray[0];
            AppState.eveningStartMinute=enfArray[1];
            AppState.eveningEndHour=entArray[0];
            AppState.eveningEndMinute=entArray[1];

            // Text other than "true", ignoring case, in any day field turns that day off.
            AppState.mondayEnabled=Boolean.parseBoolean(notificationArray[4]);
            AppState.tuesdayEnabled=Boolean.parseBoolean(notificationArray[5]);
            AppState.wednesdayEnabled=Boolean.parseBoolean(notificationArray[6]);
            AppState.thursdayEnabled=Boolean.parseBoolean(notificationArray[7]);
            AppState.fridayEnabled=Boolean.parseBoolean(notificationArray[8]);
            AppState.saturdayEnabled=Boolean.parseBoolean(notificationArray[9]);
            AppState.sundayEnabled=Boolean.parseBoolean(notificationArray[10]);
            // The IP range, interval and radio texts are kept as strings exactly as saved.
            AppState.sipRange=notificationArray[11];
            AppState.endIpRange=notificationArray[12];
            AppState.interval=notificationArray[13];
            AppState.notificationAllowed=notificationArray[14];
            AppState.ipAllowed=notificationArray[15];

            // The day names are "" when a day is off, so consumers can test for emptiness.
            if(AppState.mondayEnabled){
                AppState.mondayName="Monday";
            }else{
                AppState.mondayName="";
            }
            if(AppState.tuesdayEnabled){
                AppState.tuesdayName="Tuesday";
            }else{
                AppState.tuesdayName="";
            }
            if(AppState.wednesdayEnabled){
                AppState.wednesdayName="Wednesday";
            }else{
                AppState.wednesdayName="";
            }
            if(AppState.thursdayEnabled){
                AppState.thursdayName="Thursday";
            }else{
                AppState.thursdayName="";
            }

            if(AppState.fridayEnabled){
                AppState.fridayName="Friday";
            }else{
                AppState.fridayName="";
            }
            if(AppState.saturdayEnabled){
                AppState.saturdayName="Saturday";
            }else{
                AppState.saturdayName="";
            }

            if(AppState.sundayEnabled){
                AppState.sundayName="Sunday";
            }else{
                AppState.sundayName="";
            }


            // Reached only after every field parsed. Alarms are scheduled from the AppState values
            // just set, so this must run after those assignments.
            AlarmScheduler.scheduleMorning(getApplicationContext());
            AlarmScheduler.scheduleEvening(getApplicationContext());
            AlarmScheduler.scheduleNightAlarm(getApplicationContext());
        }
        catch(Exception e)
        {
            // Earlier AppState assignments in this call are not rolled back, and no alarm is
            // scheduled.
            AppState.errorState="E";
        }
    }
    /**
     * Refreshes the options menu and reads savenotification.txt with the same 500000-character
     * cap. The text is held only in a local variable.
     */
    public void readSaveFlag() {
        FileReader fr = null;
        invalidateOptionsMenu();
        try {
            fr = new FileReader(new File(getApplicationContext().getFilesDir()+ File.separator+"savenotification.txt"));
            BufferedReader br = new BufferedReader(fr);
            StringBuffer sb = new StringBuffer();
            int ch;
            while ((ch = br.read()) != -1) {
                if (sb.length () < 500000)
                    sb.append((char) ch);
                else
                    throw new Exception ("input too long");
            }
            String savedFlag=sb.toString();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Overwrites the file with flag and then reads it back into AppState.eveningNotificationEnabled.
     */
    public void writeEveningFlag(String flag) {
        BufferedWriter out = null;
        try {
            // The inner catch handles only IOException. The finally still closes the writer if
            // write failed after it was opened.
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir()+File.separator+"evngnotification.txt")));
                out.write(flag);
                out.close();
            } catch (IOException e) {
               AppState.errorState="E";
            }
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
                AppState.errorState="E";
            }
        }
        // The read-back happens even when the write failed, and then AppState keeps whatever the
        // file held before.
        readEveningFlag();
    }
    /**
     * Overwrites the file with flag and then reads it back into AppState.morningNotificationEnabled.
     */
    public void writeUseFlag(String flag) {
        BufferedWriter out = null;
        try {
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir()+ File.separator+"usenotification.txt")));
                out.write(flag);
                out.close();
            } catch (IOException e) {
                AppState.errorState="E";
            }
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
                AppState.errorState="E";
            }
        }
        // Keeps AppState.morningNotificationEnabled equal to what usenotification.txt now holds.
        readUseFlag();
    }

  public void onClickedinterval(View view) {

        int lowerlimit=Math.min(intervalMinimum,intervalMaximum);

    }

    /**
     * Input filter for the interval field. It checks the field text as it would read after each
     * edit and rejects the edit when that text is not an integer between the two bounds.
     */
    public class NumberRangeFilter implements InputFilter
    {
        private int minValue;
        private int maxValue;

        public NumberRangeFilter(int min, int max)
        {
            this.minValue=min;
            this.maxValue=max;
        }

        /**
         * Accepts value when it lies between min and max in either order, so a filter built as (0,
         * -30) still admits -30 through 0.
         */
        private boolean isInRange(int min, int max, int value)
        {
            // Both bounds are inclusive. With (0, 0), only 0 passes: max > min is false, so the
            // check becomes value >= 0 and value <= 0.
            return max > min ? value>=min && value <=max : value >= max && value <= min;
        }

        /**
         * Returning null keeps the edit unchanged. Returning "" replaces the inserted text with
         * nothing, which cancels the insertion.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend)
        {
            try
            {
                // Text as it would read after the edit
                String newVal = dest.toString().substring(0, dstart)
                        + source.toString()
                        + dest.toString().substring(dend);
                // For example, with field "1" and the user typing "5" at the end, newVal is "15",
                // which passes under a limit of 30.
                int input = Integer.parseInt(newVal);
                if (isInRange(minValue, maxValue, input))
                    return null;

            } catch (NumberFormatException nfe) { }
            // When the new text is empty, for example after deleting the last digit, parsing
            // fails. The "" returned matches the deletion's own empty replacement, so the field
            // can still be cleared.
            return "";
        }
    }

    /**
     * Runs on every change to the interval text, including setText, and installs a new filter
     * whose upper bound is the shorter of the two current windows.
     */
    private TextWatcher intervalWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
                String morningEndString=morningEndEdit.getEditableText().toString();
                String morningStartString=morningStartEdit.getEditableText().toString();
                String eveningStartString=eveningStartEdit.getEditableText().toString();
                String eveningEndString=eveningEndEdit.getEditableText().toString();
            int morningMinutes=minutesBetween(morningStartString,morningEndString);
            int eveningMinutes=minutesBetween(eveningStartString,eveningEndString);
            int lowerlimit=0;
            // The limit is taken from the time fields at this moment. Picking new times does not
            // update it until the interval text changes again.
            int upperlimit=Math.min(morningMinutes,eveningMinutes);
            intervalEdit.setFilters(new InputFilter[] { new NumberRangeFilter(lowerlimit, upperlimit)

            });
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public void onclickbuttonMethod(View view) {

        // get selected radio button from radioGroup
        int selectedId = notificationGroupSelected.getCheckedRadioButtonId();

        // find the radiobutton by returned id
        selectedRadioButton = (RadioButton) findViewById(selectedId);
        // getCheckedRadioButtonId returns -1 when no button in the group is checked; that case
        // shows "Nothing selected" instead of a button's text.
        if(selectedId==-1)
        {
            Toast.makeText(ActivityNotification.this, "Nothing selected", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(ActivityNotification.this, selectedRadioButton.getText(), Toast.LENGTH_SHORT).show(); }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                // Request code 1 continues only when the first result is granted and fine location
                // is still granted, and only then runs the settings check. An empty result array,
                // as from an interrupted request, takes the denial path.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if(ContextCompat.checkSelfPermission(ActivityNotification.this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED)
                    {
                        enableLocationSettings();
                    }
                }else
                {
                    // finish is called before the toast. The toast is still shown, because it uses
                    // the activity only as a context while being created.
                    finish();
                    Toast.makeText(ActivityNotification.this, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Close the screen when the location settings request is declined or GPS stays off
        if (requestCode == 214) {
            // The system location dialog returns RESULT_CANCELED when the user declines to turn
            // location on.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 516) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // For request code 516, the GPS provider is checked directly, and the screen closes if
            // it is still off.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                finish();
            }
        }
    }
}
