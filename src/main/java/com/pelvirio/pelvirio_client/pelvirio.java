/*
 * Application subclass that adds nothing to the base Application.
 */
package com.pelvirio.pelvirio_client;

import android.app.Application;

public class pelvirio extends Application {
}
