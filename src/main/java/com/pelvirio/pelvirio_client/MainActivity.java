/*
 * Activity whose onCreate only calls the superclass; it loads native-lib to provide the native
 * gauthdata method.
 */
package com.pelvirio.pelvirio_client;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    static { System.loadLibrary("native-lib"); }

    public native String gauthdata();
}
