package com.pelvirio.pelvirio_client;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown in place of the attendance screen once a newer version has been queued for download; the
 * APK arrives in Downloads and is installed from there.
 */
public class ActivityUpdate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only shows the layout; nothing here starts, tracks or installs the download.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityupdate);
    }
}
