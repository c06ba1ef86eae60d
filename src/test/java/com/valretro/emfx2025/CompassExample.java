/*
 * Drives one compass through a whole session under Robolectric and prints what it reports at each
 * step, as a walkthrough with no assertions. A first frame asks for location permissions, which
 * are granted, and then sampling starts. Accelerometer and magnetometer readings are fed in turn,
 * and after each one the handle helper evaluates the pushed events, reads every expression and
 * advances a frame. The run ends by turning the display and taking the compass through stop,
 * start, pause, continue and destroy, printing whether a sensor listener is registered after each.
 */
package com.valretro.emfx2025;

import static org.robolectric.Shadows.shadowOf;

import Extensions.CRunCompass;

import Runtime.MMFRuntime;

import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The start: does the engine runtime's part for one compass object under Robolectric and prints
 * what the compass gives back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassExample {
    private CompassHost host;

    @Test
    public void run() throws Exception {
        // true gives the device a magnetometer; without one, start never registers a listener.
        host = new CompassHost(true);
        System.out.println("app " + host.main.getPackageName() + " started, runtime instance: " + (MMFRuntime.inst == host.main));
        // This first frame raises the location permission request that is answered two lines down.
        host.ho.runFrame();
        System.out.println("frame asks for " + Arrays.toString(host.requestedPermissions()) + "; the user grants them");
        host.answerPermissions(true);

        host.compass.action(CRunCompass.ACTSTART, null);
        System.out.println("Start: listening " + host.listening());
        // Held flat, turning from north to east; gravity first, then the magnetic field.
        host.feed(host.accelerometer, 0f, 0f, 9.81f);
        // Gravity alone pushes no event, so the first list printed is empty.
        handle("gravity only");
        host.feed(host.magnetometer, 0f, 30f, -40f);
        handle("heading north");
        // Equal x and y parts put magnetic north 45 degrees to the left. Starting from the
        // previous heading of 0, the kept azimuth is 0.98 × 45 = 44.1, read as 44.
        host.feed(host.magnetometer, -21.2f, 21.2f, -40f);
        handle("heading north-east");
        // (0, 4.9, 8.5) is gravity with the top raised by about 30 degrees, so the pitch reads
        // near 30.
        host.feed(host.accelerometer, 0f, 4.9f, 8.5f);
        handle("tilted up");
        // The parameters are latitude, longitude and altitude in metres, and the result adds that
        // place's declination to the heading.
        System.out.println("true-north azimuth at 48.85, 2.35, 35 m: " + host.ho.evaluate(CRunCompass.EXPGEOMAG, 48.85, 2.35, 35).getDouble());

        // A turned display changes which device axis counts as the screen's top, so later angles
        // are reported against the rotated screen.
        shadowOf(host.main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.feed(host.accelerometer, 0f, 0f, 9.81f);
        handle("display turned to 90 degrees");

        host.compass.action(CRunCompass.ACTSTOP, null);
        System.out.println("Stop: listening " + host.listening());
        host.compass.action(CRunCompass.ACTSTART, null);
        // Pausing a started compass drops its listener, and continue restores it.
        host.compass.pauseRunObject();
        System.out.println("Start, then pause: listening " + host.listening());
        host.compass.continueRunObject();
        System.out.println("continue: listening " + host.listening());
        host.compass.destroyRunObject(false);
        System.out.println("destroy: listening " + host.listening());
    }

    /** Handles the events the reading pushed, as the runtime does, then moves to the next frame. */
    private void handle(String reading) {
        List<Boolean> pushed = host.ho.handlePushedEvents();
        StringBuilder values = new StringBuilder();
        // Reads every expression number from EXPAZIMUTH through EXPMAGAVG, with no parameters
        // queued.
        for (int num = CRunCompass.EXPAZIMUTH; num <= CRunCompass.EXPMAGAVG; num++)
            values.append(' ').append(host.ho.evaluate(num).getDouble());
        System.out.println(reading + ": On compass changed " + pushed + "; azimuth, pitch, roll, mag X, Y, Z, avg:" + values);
        host.ho.runFrame();
        // The pushed condition holds only while its event is handled, so after the next frame it
        // prints false.
        System.out.println("  next frame: On compass changed " + host.compass.condition(CRunCompass.CNDSENSORCHANGE, null));
    }
}
