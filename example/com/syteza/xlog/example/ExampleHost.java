/*
 * Runs the example inside Robolectric with a StandInAnalyticsService bound where the tracker looks
 * for its service. It then moves ExampleActivity through its lifecycle and prints each call that
 * arrived as a method name with its arguments.
 */
package com.syteza.xlog.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.syteza.xlog.StandInAnalyticsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Plays the host: binds the stand-in, drives ExampleActivity and prints what the stand-in received. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Runs every pending message on every looper. This includes the main looper, which delivers
     * the service connection, and the looper of the thread that sends the tracker's calls.
     */
    private static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void run() {
        // This object is handed over as the binder itself, so asInterface finds its local
        // interface and the calls go straight to it without a Parcel.
        StandInAnalyticsService service = new StandInAnalyticsService();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.syteza.xlog.StartService").setPackage("com.syteza.xlog"),
                new ComponentName("com.syteza.xlog", "AnalyticsService"), service);
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).create();
        // Until the connection callback has run, the tracker refuses events, so this idle must
        // come before reportEvents.
        idleLoopers();
        activity.start().resume().get().reportEvents();
        activity.pause();
        // Flushes the queued events and the pause call to the service before destroy.
        idleLoopers();
        activity.stop().destroy();
        service.received.forEach(System.out::println);
    }
}
