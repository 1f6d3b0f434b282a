package com.pelvirio.pelvirio_client;

import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Activity that keeps its sleep and wake times in small text files under the app's files directory
 * and pushes location fixes into AppState.
 */
public class BasActivity extends AppCompatActivity
{
    Location location;
    int sleepHour;
    int sleepMinute;
    int wakeHour;
    int wakeMinute;

    /**
     * Only the latest fix of each batch is used, and a null fix leaves the previous AppState
     * coordinates in place.
     */
    private final LocationCallback locationCallback = new LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult loc)
        {
            Location location = loc.getLastLocation();

            if (location != null)
            {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                AppState.latitude = latitude;
                AppState.longitude = longitude;
            }
        }
    };

    // Loads the stored settings files, creating any missing one with its default contents.
    private void CheckFiles()
    {
        boolean success = false;

        try
        {
            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "wakeTime.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder text = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }

            // The expected format is "hour:minute", for example "7:30" gives wakeHour 7 and
            // wakeMinute 30. Text after a second colon is ignored.
            String[] movementSplits = text.toString().split("\\:");
            wakeHour = Integer.parseInt(movementSplits[0]);
            wakeMinute = Integer.parseInt(movementSplits[1]);

            success = true;
        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {
                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "wakeTime.txt");
                writer = new BufferedWriter(new FileWriter(file));

                // The stored default and the fields are set together so that the file and memory
                // agree after a fresh install.
                String value = "7:0";
                writer.write(value);
                wakeHour = 7;
                wakeMinute = 0;

                writer.close();
            }
            catch (IOException e){ AppState.statusFlag = "E"; }
        }

        // The flag is reset before each file so that success on one file cannot skip the default
        // for the next.
        success = false;

        try
        {

            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "sleepTime.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder text = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }

            // This is the same "hour:minute" format as wakeTime.txt, for example "22:0" means
            // 22:00.
            String[] movementSplits = text.toString().split("\\:");
            sleepHour = Integer.parseInt(movementSplits[0]);
            sleepMinute = Integer.parseInt(movementSplits[1]);

            success = true;
        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {
                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "sleepTime.txt");
                writer = new BufferedWriter(new FileWriter(file));

                String value = "22:0";
                writer.write(value);
                sleepHour = 22;
                sleepMinute = 0;

                writer.close();
            }
            catch (IOException e){ AppState.statusFlag = "E"; }
        }

        success = false;

        // This only checks that the file can be read. The contents are not parsed, so any existing
        // text, even an empty file, is kept.
        try
        {

            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "calledWake.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder text = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }

            success = true;
        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {
                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "calledWake.txt");
                writer = new BufferedWriter(new FileWriter(file));

                String value = "false";
                writer.write(value);

                writer.close();
            }
            catch (IOException e){ AppState.statusFlag = "E"; }
        }

        success = false;

        try
        {

            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "sleepCheck.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder text = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
            success = true;

        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {
                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "sleepCheck.txt");
                writer = new BufferedWriter(new FileWriter(file));

                String value = "false";
                writer.write(value);

                writer.close();
            }
            catch (IOException e){ AppState.statusFlag = "E"; }
        }

        // calledWake.txt is checked a second time here. Once the earlier block has created it,
        // this pass finds it and writes nothing.
        success = false;

        try
        {

            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "calledWake.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder text = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }

            success = true;
        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {
                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "calledWake.txt");
                writer = new BufferedWriter(new FileWriter(file));

                String value = "false";
                writer.write(value);

                writer.close();
            }
            catch (IOException e){ AppState.statusFlag = "E"; }
        }

        // When lastSleepCalled.txt is missing, it is seeded with the current local time.
        success = false;

        try
        {

            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "lastSleepCalled.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder text = new StringBuilder("");
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }

            success = true;
        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {
                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "lastSleepCalled.txt");
                writer = new BufferedWriter(new FileWriter(file));

                Date date = new Date();
                Calendar mcurrentTime = GregorianCalendar.getInstance();
                mcurrentTime.setTime(date);

                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                // Calendar.MONTH is zero-based, so 3 March at 21:05 in 2024 is stored as
                // "2024:2:3:21:5". Whatever parses this file must use the same convention. Fields
                // are not zero-padded.
                int year = mcurrentTime.get(Calendar.YEAR);
                int month = mcurrentTime.get(Calendar.MONTH);
                int day = mcurrentTime.get(Calendar.DATE);

                String value = String.valueOf(year) + ":" + String.valueOf(month) + ":" + String.valueOf(day) + ":" + String.valueOf(hour) + ":" + String.valueOf(minute);
                writer.write(value);
                writer.close();
            }
            catch (IOException e) { AppState.statusFlag = "E"; }
        }
    }

    /**
     * Reports whether the sleep/wake feature is switched on, creating useSleepWake.txt with
     * "false" when it cannot be read.
     */
    private boolean CheckForSleep_n_Wake()
    {
        boolean result;

        // The starting value makes an unreadable file count as disabled.
        String text = "false";

        boolean success = false;
        try
        {

            BufferedReader reader = null;
            File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "useSleepWake.txt");
            reader = new BufferedReader(new FileReader(file));

            String line;
            StringBuilder tempString = new StringBuilder("");
            // Lines are joined without separators, so a file holding "tr" and "ue" on two lines
            // still reads as "true".
            while ((line = reader.readLine()) != null)
            {
                tempString.append(line);
            }
            text = tempString.toString();
            reader.close();

            success = true;

        }
        catch (Exception e){}

        if (success == false)
        {
            try
            {

                BufferedWriter writer = null;
                File file = new File(this.getApplicationContext().getFilesDir() + File.separator + "useSleepWake.txt");
                writer = new BufferedWriter(new FileWriter(file));

                String outStr = "false";
                writer.write(outStr);

                writer.close();

            }
            catch (IOException e)
            {
                AppState.statusFlag = "E";
            }
        }

        // Only the exact, case-sensitive text "true" enables the feature. "True", text with
        // surrounding spaces, or any other content counts as disabled and is left unchanged on
        // disk.
        if (text.equals("false"))
        {
            result = false;
        }
        else
        {
            if (text.equals("true"))
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }
}
