/*
 * Lets the user view and edit a nightly sleep/wake time, a scheduled reboot, a layout choice, a
 * network option and the screen orientation. Each setting is kept as a small text file in the
 * app's private files directory. onCreate inflates the layout and calls initViews, which binds the
 * widgets, calls loadSettings to read every file into the widgets and into static fields of
 * AppState, and only then attaches listeners. When the sleep-time, sleep/wake, layout or network
 * file cannot be read or parsed, loadSettings writes a default back. The save button runs
 * validateInputs, asks for confirmation, then saveSettings rewrites the files from the widget
 * states and returns to MainActivityLaunch.
 */
package com.pelvirio.pelvirio_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Widgets are bound once in initViews. loadSettings fills them and saveSettings reads them back,
 * so both methods rely on initViews having bound every field first. File I/O failures are never
 * shown to the user; they set AppState.lastError to "E".
 */
public class ActivitySetting extends Activity {

    Button buttonSave;
    Button buttonBack;
    EditText editTextSleepHour;
    EditText editTextSleepMinute;
    EditText editTextRebootHour;
    EditText editTextRebootMinute;
    EditText editTextRebootFrequency;
	/**
	 * Checked means tabletMake.txt holds "new" after saving; unchecked is saved as "old".
	 */
	CheckBox checkBoxNewLayout;
    CheckBox checkBoxSleepWake;
    CheckBox checkBoxNetworkExp;
    CheckBox checkBoxReboot;
    RadioGroup radioGroupNetwork;
    /**
     * Only the checked state of radioButtonWifiOff is stored, as the second field of
     * networkSwitch.txt. radioButtonWifiOn being checked simply leaves that field false.
     */
    RadioButton radioButtonWifiOn;
    RadioButton radioButtonWifiOff;
	/**
	 * The three orientation radios map to the stored codes "A", "L" and "P".
	 */
	RadioButton radioButtonAutoOrientation;
	RadioButton radioButtonLandScape;
	RadioButton radioButtonPortrait;

    /**
     * Sleep time parsed from sleepTime.txt, or 22 and 0 when that file is missing or unparsable.
     * Copied into the two sleep edit texts at the end of loadSettings.
     */
    int sleepHour;
    int sleepMinute;

	/**
	 * Mirrors of check-box states, kept by the listeners in initViews. saveSettings reads the
	 * check boxes themselves, not these fields. Because the listeners are attached after
	 * loadSettings, these stay false until the user toggles a box.
	 */
	boolean newLayoutEnabled;
    boolean sleepWakeEnabled;
	boolean networkEnabled;

    /**
     * Panels shown or hidden with their check box. Sleep and wake follow checkBoxSleepWake,
     * network follows checkBoxNetworkExp, and reboot follows checkBoxReboot.
     */
    LinearLayout layoutWake;
    LinearLayout layoutSleep;
    LinearLayout layoutNetwork;
    LinearLayout layoutReboot;

    /**
     * Reads seven files in a fixed order, each with the same char-by-char loop capped at 500000
     * characters. Reaching the cap throws, and that is handled exactly like a missing file. Must
     * run after every findViewById in initViews, since it sets checks, visibility and text on
     * those widgets.
     */
    private void loadSettings() {

        // Becomes true only after both time fields parse. Any exception leaves it false and
        // triggers the default write below.
        boolean loadTimeSuccess = false;
        FileReader reader = null;

        try {
            // Every settings file is resolved the same way, as a plain name under getFilesDir(),
            // so load and save agree on paths.
            reader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "sleepTime.txt"));

            // do reading...
            BufferedReader in = new BufferedReader(reader);
            StringBuffer fileContents = new StringBuffer();
            int numRead;
            // read() returns one char at a time and -1 at end of file. The length check runs
            // before each append, so the buffer never exceeds 500000 chars.
            while ((numRead = in.read()) != -1) {
                if (fileContents.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContents.append((char) numRead);
            }

            // The colon is escaped because split takes a regex. "22:0" yields ["22","0"], giving
            // hour 22 and minute 0. A file with no colon makes separated[1] throw, which leads to
            // the default below.
            String[] separated = fileContents.toString().split("\\:");

            sleepHour = Integer.parseInt(separated[0]);
            sleepMinute = Integer.parseInt(separated[1]);
            loadTimeSuccess = true;
        } catch (Exception ex) {
            // a missing or malformed file falls back to the default below
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception ex) {
                AppState.lastError = "E";
            }
        }

        // The default path overwrites sleepTime.txt with "22:0" so the next load succeeds. The
        // in-memory values are set only if the write did not throw first.
        if (!loadTimeSuccess) {
            BufferedWriter out = null;
            try {

                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "sleepTime.txt")));

                out.write("22:0");
                // Setting the Default Time to 22 
                sleepHour = 22;
                // 00 is the integer literal 0, matching the "0" written to the file above.
                sleepMinute = 00;

                // Closing here flushes the buffered text to the file. The later close in finally
                // is then a no-op.
                out.close();
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }
        }

        // Starts empty. It becomes the file contents on success or "false" when reading fails, and
        // is compared against "true" and "false" after the network section.
        String sleepWakeFlag = "";
        boolean loadSleepWakeSuccess = false;
        try {
            reader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "useSleepWake.txt"));

            // do reading...
            BufferedReader in = new BufferedReader(reader);
            StringBuffer fileContents = new StringBuffer();
            int numRead;
            while ((numRead = in.read()) != -1) {
                if (fileContents.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContents.append((char) numRead);
            }

            // Success is recorded before the text is examined. Any content, even text other than
            // "true" or "false", therefore counts as loaded and is not replaced by the default.
            loadSleepWakeSuccess = true;

            sleepWakeFlag = fileContents.toString();
        } catch (Exception ex) {
            sleepWakeFlag = "false";
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception ex) {
                AppState.lastError = "E";
            }
        }

        if (!loadSleepWakeSuccess) {
            BufferedWriter out = null;
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "useSleepWake.txt")));

                out.write("false");
                out.close();
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }
        }

        boolean loadMakeSuccess = false;

        try {
            reader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "tabletMake.txt"));

            // do reading...
            BufferedReader in = new BufferedReader(reader);
            StringBuffer fileContents = new StringBuffer();
            int numRead;
            while ((numRead = in.read()) != -1) {
                if (fileContents.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContents.append((char) numRead);
            }

            loadMakeSuccess = true;
            AppState.tabletMake = fileContents.toString();

            // Only the exact text "new" checks the layout box. Any other content is still kept in
            // AppState.tabletMake, and the box is left as the layout defines it.
            if (AppState.tabletMake.equals("new")){
                checkBoxNewLayout.setChecked(true);
            }


        } catch (Exception ex) {
            // a missing file falls back to the default below
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception ex) {
                AppState.lastError = "E";
            }
        }

        // The default "old" is written, and AppState.tabletMake set, only when both the write and
        // the close succeed.
        if (!loadMakeSuccess) {
            BufferedWriter out = null;
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "tabletMake.txt")));

                out.write("old");
                out.close();
                AppState.tabletMake = "old";
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }
        }



        boolean loadSwitchSuccess = false;

        try {
            // networkSwitch.txt holds two booleans joined by a dollar sign.
            reader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "networkSwitch.txt"));

            // do reading...
            BufferedReader in = new BufferedReader(reader);
            StringBuffer fileContents = new StringBuffer();
            int numRead;
            while ((numRead = in.read()) != -1) {
                if (fileContents.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContents.append((char) numRead);
            }

            // "$" is escaped because split takes a regex. For "true$false", networkSwitch is true
            // and networkExp false, so WifiOff is unchecked and the network box is checked.
            // Boolean.parseBoolean returns false for anything other than "true" in any case.
            String[] separated = fileContents.toString().split("\\$");
            AppState.networkSwitch = Boolean.parseBoolean(separated[0]);
            AppState.networkExp= Boolean.parseBoolean(separated[1]);
            radioButtonWifiOff.setChecked(AppState.networkExp);

            if (AppState.networkSwitch){
                checkBoxNetworkExp.setChecked(true);
            }else{
                checkBoxNetworkExp.setChecked(false);
            }
            loadSwitchSuccess = true;


        } catch (Exception ex) {
            // a missing or malformed file falls back to the default below
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception ex) {
                AppState.lastError = "E";
            }
        }

        // Reached for a missing file, or when there is no second field and separated[1] is out of
        // range. Both flags are reset and "false$false" is written.
        if (!loadSwitchSuccess) {
            BufferedWriter out = null;
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "networkSwitch.txt")));

                out.write("false$false");

                out.close();
                AppState.networkSwitch = false;
                AppState.networkExp = false;

            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }
        }

        // Visibility is taken from the box itself, so the network panel matches it whichever of
        // the two paths above ran.
        if (!checkBoxNetworkExp.isChecked()){
            layoutNetwork.setVisibility(LinearLayout.GONE);
        }else{
            layoutNetwork.setVisibility(LinearLayout.VISIBLE);
        }

        // Content other than exactly "true" or "false", for example with a trailing newline,
        // matches neither branch. The panels and box then keep the states the layout gives them.
        if (sleepWakeFlag.equals("false")) {
            layoutSleep.setVisibility(LinearLayout.GONE);
            layoutWake.setVisibility(LinearLayout.GONE);
            checkBoxSleepWake.setChecked(false);
        } else if (sleepWakeFlag.equals("true")) {
            layoutSleep.setVisibility(LinearLayout.VISIBLE);
            layoutWake.setVisibility(LinearLayout.VISIBLE);
            checkBoxSleepWake.setChecked(true);
        }
        // Filled on both paths, with either the loaded values or the 22 and 0 default.
        editTextSleepHour.setText(String.valueOf(sleepHour));
        editTextSleepMinute.setText(String.valueOf(sleepMinute));

        {
            // reader is reset so that, if opening useReboot.txt fails, the finally block does not
            // close the previous file's reader a second time.
            reader = null;
            try {
                reader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "useReboot.txt"));

                // do reading...
                BufferedReader in = new BufferedReader(reader);
                StringBuffer fileContents = new StringBuffer();
                int numRead;
                while ((numRead = in.read()) != -1) {
                    if (fileContents.length() >= 500000) {
                        throw new Exception("input too long");
                    }
                    fileContents.append((char) numRead);
                }
                // SEtting up the reboot Flag

                AppState.useReboot =  Boolean.parseBoolean(fileContents.toString());


                // Any content other than "true" in any case parses to false, which unchecks the
                // box and hides the reboot panel. If the file is missing, nothing here changes
                // and, unlike the earlier files, no default is written.
                if(AppState.useReboot == true){
                    checkBoxReboot.setChecked(true);
                    layoutReboot.setVisibility(LinearLayout.VISIBLE);
                }
                else{
                    checkBoxReboot.setChecked(false);
                    layoutReboot.setVisibility(LinearLayout.GONE);
                }

            } catch (Exception ex) {
            } finally {
                try {
                    if (reader != null) reader.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }
     }


        // rebootTime.txt uses the same hour:minute form as sleepTime.txt. On failure, the edit
        // texts and the AppState reboot fields keep their previous values and no file is created.
        try {
            reader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "rebootTime.txt"));

            // do reading...
            BufferedReader in = new BufferedReader(reader);
            StringBuffer fileContents = new StringBuffer();
            int numRead;
            while ((numRead = in.read()) != -1) {
                if (fileContents.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContents.append((char) numRead);
            }

            String[] separated = fileContents.toString().split("\\:");

             AppState.rebootHour = Integer.parseInt(separated[0]);
             AppState.rebootMinute = Integer.parseInt(separated[1]);

            editTextRebootHour.setText(String.valueOf(AppState.rebootHour));
            editTextRebootMinute.setText((String.valueOf(AppState.rebootMinute)));


        } catch (Exception ex) {
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception ex) {
                AppState.lastError = "E";
            }
        }


        // Loading the Reboot Frequency
        {
            // rebootFrequency.txt holds a single integer. Text that does not parse, such as an
            // empty file, leaves AppState.rebootFrequency and the edit text unchanged.
            reader = null;
            try {
                reader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "rebootFrequency.txt"));

                // do reading...
                BufferedReader in = new BufferedReader(reader);
                StringBuffer fileContents = new StringBuffer();
                int numRead;
                while ((numRead = in.read()) != -1) {
                    if (fileContents.length() >= 500000) {
                        throw new Exception("input too long");
                    }
                    fileContents.append((char) numRead);
                }
                // SEtting up the reboot Frequency
                AppState.rebootFrequency =  Integer.parseInt(fileContents.toString());

                editTextRebootFrequency.setText(String.valueOf(AppState.rebootFrequency));

            } catch (Exception ex) {
            } finally {
                try {
                    if (reader != null) reader.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }
        }


		try {
            reader = new FileReader(new File(getApplicationContext().getFilesDir() + File.separator + "orientation.txt"));

            // do reading...
            BufferedReader in = new BufferedReader(reader);
            StringBuffer fileContents = new StringBuffer();
            int numRead;
            while ((numRead = in.read()) != -1) {
                if (fileContents.length() >= 500000) {
                    throw new Exception("input too long");
                }
                fileContents.append((char) numRead);
            }

            // The raw contents are stored before matching, so unrecognised text still ends up in
            // AppState.orientation.
            AppState.orientation = fileContents.toString();

            // Matches "A", "P" or "L" in either case. Any other content leaves all three
            // orientation radios untouched by this code.
            if (AppState.orientation.equalsIgnoreCase("A")){

				radioButtonAutoOrientation.setChecked(true);
            }else if (AppState.orientation.equalsIgnoreCase("P")){

                radioButtonPortrait.setChecked(true);
            }else if (AppState.orientation.equalsIgnoreCase("L")){

                radioButtonLandScape.setChecked(true);

            }


        } catch (Exception ex) {
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception ex) {
                AppState.lastError = "E";
            }
        }

    }

    /**
     * Binds every widget, then calls loadSettings, then registers listeners. Because the listeners
     * come after loading, the setChecked calls in loadSettings do not run them.
     */
    private void initViews() {
        float density = AppState.density;

        buttonSave = (Button) findViewById(R.id.buttonSave);
        buttonBack = (Button) findViewById(R.id.buttonBack);
        editTextSleepHour = (EditText) findViewById(R.id.editTextDOutH);
        editTextSleepMinute = (EditText) findViewById(R.id.editTextDOutM);
        editTextRebootHour = (EditText) findViewById(R.id.editTextRebootH);
        editTextRebootMinute = (EditText) findViewById(R.id.editTextRebootM);
        editTextRebootFrequency = (EditText) findViewById(R.id.editTextRebootF);
		checkBoxNewLayout = (CheckBox) findViewById(R.id.checkBoxNewLayout);
        checkBoxSleepWake = (CheckBox) findViewById(R.id.checkBoxSleepWake);
        checkBoxNetworkExp = (CheckBox) findViewById(R.id.checkBoxNetworkExp);
        checkBoxReboot = (CheckBox)findViewById(R.id.checkBoxReboot);

        layoutWake = (LinearLayout) findViewById(R.id.layoutWake);
        layoutSleep = (LinearLayout) findViewById(R.id.layoutSleep);
        layoutNetwork = (LinearLayout) findViewById(R.id.layoutNetwork);
        layoutReboot = (LinearLayout) findViewById(R.id.layoutReboot);
        radioGroupNetwork = (RadioGroup)findViewById(R.id.radioGroupNetwork);
        radioButtonWifiOff = (RadioButton) findViewById(R.id.radioButtonWifiOff);
        radioButtonWifiOn = (RadioButton) findViewById(R.id.radioButtonWifiON);

        radioButtonAutoOrientation=(RadioButton) findViewById(R.id.radioButtonAutoOrientation);
        radioButtonLandScape=(RadioButton) findViewById(R.id.radioButtonLandScape);
        radioButtonPortrait=(RadioButton) findViewById(R.id.radioButtonPortrait);

        loadSettings();

        // Defining onclick events

		checkBoxSleepWake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Only hides or shows the time panels. The times stay in the edit texts, but
                // saveSettings does not write them while this box is off.
                if (isChecked) {
                    layoutSleep.setVisibility(LinearLayout.VISIBLE);
                    layoutWake.setVisibility(LinearLayout.VISIBLE);
                    sleepWakeEnabled = true;
                } else {
                    layoutSleep.setVisibility(LinearLayout.GONE);
                    layoutWake.setVisibility(LinearLayout.GONE);
                    sleepWakeEnabled = false;
                }
            }
        });

		// Only records the state; the layout file is written from the box itself in saveSettings.
		checkBoxNewLayout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				newLayoutEnabled = isChecked;
			}
		});

        checkBoxNetworkExp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Toggling shows or hides the WiFi radios. The radios keep their checked state
                // while hidden, but it is saved only when this box is checked.
                if (isChecked) {
                    layoutNetwork.setVisibility(LinearLayout.VISIBLE);
                    networkEnabled = true;
                } else {
                    layoutNetwork.setVisibility(LinearLayout.GONE);
                    networkEnabled = false;
                }
            }
        });



        checkBoxReboot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Toggles the reboot panel's visibility. The reboot files are written from the box
                // state in saveSettings.
                if (isChecked) {
                    layoutReboot.setVisibility(LinearLayout.VISIBLE);
                    networkEnabled = true;
                } else {
                    layoutReboot.setVisibility(LinearLayout.GONE);
                }
            }
        });


        radioGroupNetwork.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }


        });
        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to MainActivityLaunch without saving and without finishing this
                // activity. Starting from the application context rather than an activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(ActivitySetting.this, MainActivityLaunch.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A failed validation shows its own alert and stops here, so only valid input
                // reaches the confirmation dialog.
                if (validateInputs()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySetting.this);
                    builder.setMessage("Do you want to save the settings?");
                    builder.setTitle("Alert");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The files are written before the launch activity starts.
                                    // finish then removes this screen so Back does not return to
                                    // it.
                                    saveSettings();
                                    Intent intent = new Intent(ActivitySetting.this, MainActivityLaunch.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(intent);
                                    finish();
                                }
                            })

                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    // Not cancelable, so the dialog closes only through OK or Cancel. Cancel
                    // leaves the edited values on screen, unsaved.
                    builder.setCancelable(false);
                    android.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * Writes each setting from the current widget state, replacing whole files through FileWriter.
     * It relies on validateInputs having passed for the enabled sections. The raw edit-text
     * strings are written without reparsing, so "07" is stored as "07" and later read back as 7.
     */
    private void saveSettings() {
        BufferedWriter out = null;
        // With sleep/wake off, only the flag is written, and sleepTime.txt keeps its last saved
        // value.
        if (checkBoxSleepWake.isChecked()) {
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "useSleepWake.txt")));

                out.write("true");
                out.close();
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }

            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "sleepTime.txt")));

                // Produces the hour:minute form that loadSettings splits on ':'. For example, 23
                // and 30 give "23:30".
                out.write(editTextSleepHour.getEditableText().toString() + ":" +
                        editTextSleepMinute.getEditableText().toString());

                out.close();
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }
        } else {
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "useSleepWake.txt")));

                out.write("false");
                out.close();
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }
        }




        // Same pattern as sleep/wake: the flag, time and frequency files are written only when
        // reboot is enabled. Otherwise only "false" is stored and the old time and frequency files
        // remain.
        if (checkBoxReboot.isChecked()) {
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "useReboot.txt")));

                out.write("true");
                out.close();
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }

            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "rebootTime.txt")));

                // Written in the hour:minute form that loadSettings reads back into
                // AppState.rebootHour and rebootMinute.
                out.write(editTextRebootHour.getEditableText().toString() + ":" +
                        editTextRebootMinute.getEditableText().toString());

                out.close();
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }

            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "rebootFrequency.txt")));

                out.write(editTextRebootFrequency.getEditableText().toString());

                out.close();
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }


        } else {
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "useReboot.txt")));

                out.write("false");
                out.close();
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }
        }

          /*			Writing the Layout into Text File
		 */

        if (checkBoxNewLayout.isChecked()) {
            // "new" and "old" are the values written here. loadSettings only checks the box for
            // "new". AppState.tabletMake is updated only after the write and close succeed.
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "tabletMake.txt")));

                out.write("new");
                out.close();
                AppState.tabletMake = "new";
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }


        } else {
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "tabletMake.txt")));

                out.write("old");
                out.close();
                AppState.tabletMake = "old";
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }


        }


		/**
		 * Write Network Parameters to the file
		 */

        boolean networkSwitch;
        if (checkBoxNetworkExp.isChecked()){
            networkSwitch = true;
        }else{
            networkSwitch = false;
        }

        // The second field is true only when WifiOff is checked; with neither radio checked it
        // stays false. For example, network on with WifiOff checked writes "true$true".
        if (networkSwitch) {
            boolean radioButtonState = false;
            if (radioButtonWifiOff.isChecked()){
                radioButtonState = true;
            }else if(radioButtonWifiOn.isChecked()){
                radioButtonState = false;
            }
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "networkSwitch.txt")));

                out.write(String.valueOf(networkSwitch) + "$" + String.valueOf(radioButtonState));
                out.close();
                // AppState is updated only after close succeeds, so a failed write leaves the
                // previous in-memory values.
                AppState.networkSwitch = networkSwitch;
                AppState.networkExp = radioButtonState;
            } catch (IOException e) {
                AppState.lastError = "E";
            }


        } else {
            try {
                out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "networkSwitch.txt")));

                // With the network box off, the WiFi choice is discarded and both fields are
                // stored as false.
                out.write("false$false");
                out.close();
                AppState.networkSwitch = false;
                AppState.networkExp = false;
            } catch (IOException e) {
                AppState.lastError = "E";
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    AppState.lastError = "E";
                }
            }
        }


		/**
		  *				WRITING Orientation in the file
		  */

		String orientation = "L";
		// Checks the radios in order. If none is checked, AppState.orientation keeps its loaded
		// value, and that is what gets written below.
		if (radioButtonAutoOrientation.isChecked()){
			orientation = "A";
            AppState.orientation = orientation;
		}else if (radioButtonPortrait.isChecked()){
			orientation = "P";
            AppState.orientation = orientation;
		}else if (radioButtonLandScape.isChecked()){
			orientation = "L";
            AppState.orientation = orientation;
		}
		try {
			out = new BufferedWriter(new FileWriter(new File(getApplicationContext().getFilesDir() + File.separator + "orientation.txt")));

			// The file receives AppState.orientation rather than the local variable; the two are
			// equal whenever one of the radios is checked.
			out.write(AppState.orientation);
			out.close();
		} catch (IOException e) {
            AppState.lastError = "E";
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception ex) {
                AppState.lastError = "E";
			}
		}


    }

    /**
     * Shows a non-cancelable message whose OK button only dismisses it. validateInputs uses it to
     * report rejected input.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Checks only the sections whose box is checked, parsing each field with Integer.parseInt.
     * Empty or non-numeric text throws and gets the same alert as an out-of-range value. Returns
     * false after showing the first problem found.
     */
    protected boolean validateInputs() {
        if (checkBoxSleepWake.isChecked()) {
            try {
                int tempSleepHour = Integer.parseInt(editTextSleepHour.getText().toString());
                int tempSleepMinute = Integer.parseInt(editTextSleepMinute.getText().toString());
                // Hours must be 0 to 23 and minutes 0 to 59. For example, an hour of 24 or a
                // minute of 60 is rejected.
                if (tempSleepHour < 0 || tempSleepHour > 23 || tempSleepMinute < 0 || tempSleepMinute > 59) {
                    showAlert("Cannot Save", "Please Check Sleep Time");
                    return false;
                }
            } catch (Exception e) {
                showAlert("Cannot Save", "Please Check Sleep Time");
                return false;
            }
        }
        if (checkBoxReboot.isChecked()) {
            try {
                int tempHour= Integer.parseInt(editTextRebootHour.getText().toString());
                int tempMinute = Integer.parseInt(editTextRebootMinute.getText().toString());
                // All three reboot fields must parse before any range check, so a blank frequency
                // fails even when the time is valid.
                int tempFreq = Integer.parseInt(editTextRebootFrequency.getText().toString());
                if (tempHour < 0 || tempHour > 23 || tempMinute < 0 || tempMinute > 59) {
                    showAlert("Cannot Save", "Please Check Sleep Time");
                    return false;
                }
                // Accepts 0 and the divisors of 24: 1, 2, 3, 4, 6, 8, 12 and 24. For example, 6
                // passes and 5 fails.
                if(tempFreq !=0 && tempFreq !=1 && tempFreq !=2 &&tempFreq !=3 &&tempFreq !=4 &&tempFreq !=6 &&tempFreq !=8 &&tempFreq !=12 &&tempFreq !=24){
                    showAlert("Cannot Save", "Reboot Frequency Values Shoulb Be 0,1,2,3,4,6,8,12,24");
                    return false;

                }
            } catch (Exception e) {
                showAlert("Cannot Save", "Please Check Sleep Time");
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews, since every findViewById there looks up views
        // in it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settingfragment);
        initViews();

    }
}
