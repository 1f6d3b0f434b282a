/*
 * Handles the per-day alarm. onReceive stores the context, switches both reminders on by writing
 * true to usenotification.txt and evngnotification.txt, then re-arms the morning and evening
 * alarms through AlarmScheduler. Each write method reloads its file right after writing, so
 * AppState.morningNotificationEnabled and eveningNotificationEnabled follow the file contents. All
 * file methods depend on the context field being set first.
 */
package com.pelvirio.pelvirio_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class MyAlarmPerdayReceiver extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive. Before that it is null: the write methods then throw
     * NullPointerException, since only IOException is caught, while the read methods swallow the
     * error.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent){
        this.context = context;
        // The flags are written before scheduling, so AppState already holds true when the
        // reminder alarms are armed.
        writeUseFlag("true");
        writeEvngFlag("true");
        AlarmScheduler.scheduleMorning(context);
        AlarmScheduler.scheduleEvening(context);
    }

    /**
     * Writes the evening flag file, then reads it back so AppState.eveningNotificationEnabled
     * matches what is on disk.
     */
    public void writeEvngFlag(String str) {
        BufferedWriter fw = null;
        try {
            // FileWriter truncates the file, so after a successful write it holds exactly str.
            fw = new BufferedWriter(new FileWriter(new File(context.getFilesDir() + File.separator + "evngnotification.txt")));
            fw.write(str);
            // Closing again in finally has no effect on an already closed writer; it matters when
            // write throws before this line.
            fw.close();
        } catch (IOException ex2) {
            AppState.errorFlag = "E";
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception e) {
                    AppState.errorFlag = "E";
                }
            }
        }
        // Runs even when the write failed, so AppState takes whatever the file already held.
        readEvngFlag();
    }

    /**
     * Reads at most 500000 characters. A missing or unreadable file leaves
     * AppState.eveningNotificationEnabled unchanged.
     */
    public void readEvngFlag() {
        BufferedReader bufferedReader = null;
        try {
            FileReader f = new FileReader(new File(context.getFilesDir() + File.separator + "evngnotification.txt"));
            bufferedReader = new BufferedReader(f);
            int i;
            int MAX_INPUT_LENGTH = 500000;
            StringBuffer buffer = new StringBuffer();
            // The length check comes before append. A file of exactly 500000 characters is read in
            // full, and a 500001st character throws, leaving the flag unchanged.
            while ((i = bufferedReader.read()) != -1) {
                char ch = (char) i;
                if (buffer.length() >= MAX_INPUT_LENGTH) {
                    throw new Exception("input too long");
                }
                buffer.append(ch);
            }
            // parseBoolean gives true only for "true" in any letter case. "true" followed by a
            // newline, or any other text, gives false.
            AppState.eveningNotificationEnabled = Boolean.parseBoolean(buffer.toString());
        } catch (Exception e) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    AppState.errorFlag = "E";
                }
            }
        }
    }

    /**
     * Same write-then-read cycle as writeEvngFlag, but for usenotification.txt and
     * AppState.morningNotificationEnabled.
     */
    public void writeUseFlag(String str) {
        BufferedWriter fw = null;
        try {
            fw = new BufferedWriter(new FileWriter(new File(context.getFilesDir() + File.separator + "usenotification.txt")));
            fw.write(str);
            fw.close();
        } catch (IOException e) {
            AppState.errorFlag = "E";
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception e2) {
                    AppState.errorFlag = "E";
                }
            }
        }
        readUseFlag();
    }

    /**
     * Failures are ignored silently, so AppState.morningNotificationEnabled keeps its previous value.
     */
    public void readUseFlag() {
        BufferedReader bufferedReader = null;
        try {
            FileReader f = new FileReader(new File(context.getFilesDir() + File.separator + "usenotification.txt"));
            bufferedReader = new BufferedReader(f);
            int i;
            int MAX_INPUT_LENGTH = 500000;
            StringBuffer buffer = new StringBuffer();
            while ((i = bufferedReader.read()) != -1) {
                char ch = (char) i;
                if (buffer.length() >= MAX_INPUT_LENGTH) {
                    throw new Exception("input too long");
                }
                buffer.append(ch);
            }
            // Same rule as the evening flag: only text equal to "true", ignoring case, enables the
            // morning reminder.
            AppState.morningNotificationEnabled = Boolean.parseBoolean(buffer.toString());
        } catch (Exception e) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    AppState.errorFlag = "E";
                }
            }
        }
    }
}
