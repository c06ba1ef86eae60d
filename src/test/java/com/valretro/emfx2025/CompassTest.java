/*
 * Checks the compass through the CompassHost harness. The tests cover the permission request on
 * the first frame, when start, stop, pause, continue and destroy register or drop the sensor
 * listener, the pushed change event, and the expression values. Most tests begin with sampling(),
 * which grants the permissions asked by a first frame and starts listening, and then feed gravity
 * before the magnetic field. Expected azimuths follow a filter that keeps 98% of the new heading
 * and 2% of the previous one, starting at 0, and they are compared in whole degrees.
 */
package com.valretro.emfx2025;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Extensions.CRunCompass;

import Runtime.MMFRuntime;

import android.hardware.GeomagneticField;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private static final float G = 9.81f;
    /** The azimuth kept from the first reading, which follows a start at 0: 98% of a quarter turn. */
    private static final double QUARTER_TURN_FILTERED = 0.98 * Math.PI / 2;
    /** The azimuth kept when the next reading lies a quarter turn the other way from north. */
    private static final double QUARTER_TURN_BACK_FILTERED = 0.02 * QUARTER_TURN_FILTERED - 0.98 * Math.PI / 2;

    /** A compass whose frame was answered with a grant, sampling. */
    private CompassHost sampling() throws Exception {
        CompassHost host = new CompassHost(true);
        // This frame raises the permission request that the next line grants; start registers only
        // after a grant.
        host.ho.runFrame();
        host.answerPermissions(true);
        host.compass.action(CRunCompass.ACTSTART, null);
        return host;
    }

    /** Feeds a flat device's gravity and a magnetic field with its horizontal part along (x, y). */
    private static void feedFlat(CompassHost host, float x, float y) {
        host.feed(host.accelerometer, 0, 0, G);
        // The field reading is the one that pushes the change event, so it goes after gravity.
        host.feed(host.magnetometer, x, y, -40);
    }

    private static double value(CompassHost host, int expression, double... params) {
        // The params are queued as the expression's parameters and consumed in the order given.
        return host.ho.evaluate(expression, params).getDouble();
    }

    private static int wholeDegrees(double radians) {
        // Adding 360 before truncating maps angles in (−360, 360) to 0..359. For example, −86.4
        // gives (int) 273.6 = 273, and 88.2 gives 448 % 360 = 88.
        return (int) (Math.toDegrees(radians) + 360) % 360;
    }

    @Test
    public void appStartsAsTheRuntimeInstance() throws Exception {
        CompassHost host = new CompassHost(true);
        // The launched activity is the runtime's static instance, which its onCreate sets.
        assertSame(host.main, MMFRuntime.inst);
        assertEquals("com.valretro.emfx2025", host.main.getPackageName());
    }

    @Test
    public void frameAsksForTheDeclaredPermissionsAndAGrantEnablesStart() throws Exception {
        CompassHost host = new CompassHost(true);
        host.ho.runFrame();
        // Both location permissions are asked for, coarse before fine.
        assertArrayEquals(new String[] {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, host.requestedPermissions());
        host.answerPermissions(true);
        host.compass.action(CRunCompass.ACTSTART, null);
        assertTrue(host.listening());
    }

    @Test
    public void aDenialDisablesStartAndIsNotAskedAgain() throws Exception {
        CompassHost host = new CompassHost(true);
        host.ho.runFrame();
        String[] asked = host.requestedPermissions();
        host.answerPermissions(false);
        host.compass.action(CRunCompass.ACTSTART, null);
        assertFalse(host.listening());
        host.ho.runFrame();
        // assertSame on the array shows that the second frame made no new request, because the
        // last request is still the first one.
        assertSame(asked, host.requestedPermissions());
    }

    @Test
    public void withAMagnetometerMissingStartNeverRegisters() throws Exception {
        // false leaves the device with only an accelerometer.
        CompassHost host = new CompassHost(false);
        host.ho.runFrame();
        host.answerPermissions(true);
        host.compass.action(CRunCompass.ACTSTART, null);
        assertFalse(host.listening());
    }

    @Test
    public void startRegistersOnlyFromTheStoppedStateAndStopUnregisters() throws Exception {
        CompassHost host = sampling();
        assertTrue(host.listening());
        host.compass.action(CRunCompass.ACTSTOP, null);
        assertFalse(host.listening());
        host.compass.action(CRunCompass.ACTSTART, null);
        host.compass.pauseRunObject();
        // A start while paused does not register again.
        host.compass.action(CRunCompass.ACTSTART, null);
        assertFalse(host.listening());
    }

    @Test
    public void aReadingPushesConditionZeroTrueOnlyWhileItIsHandled() throws Exception {
        CompassHost host = sampling();
        host.feed(host.accelerometer, 0, 0, G);
        // Gravity alone pushes nothing.
        assertEquals(Collections.emptyList(), host.ho.handlePushedEvents());
        host.feed(host.magnetometer, -30, 0, -40);
        assertEquals(Arrays.asList(true), host.ho.handlePushedEvents());
        // A field along −x on a flat device puts north to the left, so the heading is east, 90
        // degrees, filtered from 0 to 88.
        assertEquals(wholeDegrees(QUARTER_TURN_FILTERED), value(host, CRunCompass.EXPAZIMUTH), 0);
        host.ho.runFrame();
        assertFalse(host.compass.condition(CRunCompass.CNDSENSORCHANGE, null));
    }

    @Test
    public void azimuthKeepsTwoPercentOfThePreviousAndTheFieldIsTheLastReading() throws Exception {
        CompassHost host = sampling();
        // Facing east, the kept azimuth is 88.2 degrees.
        feedFlat(host, -30, 0);
        host.feed(host.magnetometer, 30, 0, -50);
        // the device turned from east to west: a quarter turn the other way
        assertEquals(wholeDegrees(QUARTER_TURN_BACK_FILTERED), value(host, CRunCompass.EXPAZIMUTH), 0);
        // The field expressions give the raw last reading, unfiltered.
        assertEquals(30, value(host, CRunCompass.EXPMAGX), 0);
        assertEquals(0, value(host, CRunCompass.EXPMAGY), 0);
        assertEquals(-50, value(host, CRunCompass.EXPMAGZ), 0);
    }

    @Test
    public void pitchComesBackFlippedAndMagAvgIsTheLengthOfTheAngles() throws Exception {
        CompassHost host = sampling();
        // facing north with the top raised by 30 degrees, which Android gives as a pitch of -30
        host.feed(host.accelerometer, 0, (float) (G * Math.sin(Math.PI / 6)), (float) (G * Math.cos(Math.PI / 6)));
        host.feed(host.magnetometer, 0, 30, -40);
        assertEquals(30, value(host, CRunCompass.EXPPITCH), 1e-3);
        assertEquals(0, value(host, CRunCompass.EXPROLL), 1e-3);
        // Azimuth and roll are 0 here, so the expected length is the pitch alone, π/6, in radians
        // unlike the pitch expression's degrees.
        assertEquals(Math.PI / 6, value(host, CRunCompass.EXPMAGAVG), 1e-5);
    }

    @Test
    public void anglesFollowTheDisplayRotation() throws Exception {
        CompassHost host = sampling();
        feedFlat(host, 0, 30);
        // Unrotated, a field along +y is north, so the azimuth is 0.
        assertEquals(0, value(host, CRunCompass.EXPAZIMUTH), 0);
        // facing north, the screen's top points east once the display is turned by 90 degrees
        shadowOf(host.main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.feed(host.magnetometer, 0, 30, -40);
        // The same reading now heads east: 90 degrees filtered from 0 gives 88.
        assertEquals(wholeDegrees(QUARTER_TURN_FILTERED), value(host, CRunCompass.EXPAZIMUTH), 0);
        shadowOf(host.main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        host.feed(host.magnetometer, 0, 30, -40);
        // At 270 the top faces west, −90 degrees, mixed with 2% of the previous 88.2 to give 273.
        assertEquals(wholeDegrees(QUARTER_TURN_BACK_FILTERED), value(host, CRunCompass.EXPAZIMUTH), 0);
    }

    @Test
    public void trueNorthAzimuthAddsTheDeclinationOfThePlace() throws Exception {
        CompassHost host = sampling();
        // a few degrees east of north, where a westerly declination takes the heading below 0
        feedFlat(host, -3, 30);
        // Android's model gives the declination at the current time; the check below keeps it
        // under −6 so the sum crosses 0.
        float declination = new GeomagneticField(40.7f, -74f, 10f, System.currentTimeMillis()).getDeclination();
        assertTrue(declination < -6);
        // The heading is atan2(3, 30) ≈ 5.71°, filtered to 5.60°, whole 5. For example, a
        // declination of −12.5 gives (5 − 12.5 + 360) % 360 = 352.5, cast to 352.
        int expected = (int) ((wholeDegrees(0.98 * Math.atan2(3, 30)) + declination + 360) % 360);
        assertEquals(expected, value(host, CRunCompass.EXPGEOMAG, 40.7, -74, 10), 0);
    }

    @Test
    public void trueNorthAzimuthIsZeroWithoutPermission() throws Exception {
        CompassHost host = new CompassHost(true);
        // No frame has run, so nothing was asked or granted, and the expression returns 0.
        assertEquals(0, value(host, CRunCompass.EXPGEOMAG, 40.7, -74, 10), 0);
    }

    @Test
    public void pauseAndContinueDropAndRestoreAStartedListenerAndDestroyDropsIt() throws Exception {
        CompassHost host = sampling();
        host.compass.pauseRunObject();
        assertFalse(host.listening());
        host.compass.continueRunObject();
        // Continue restores the listener because it was started before the pause.
        assertTrue(host.listening());
        host.compass.action(CRunCompass.ACTSTOP, null);
        host.compass.continueRunObject();
        // After a stop, continue leaves it unregistered.
        assertFalse(host.listening());
        host.compass.action(CRunCompass.ACTSTART, null);
        host.compass.destroyRunObject(false);
        assertFalse(host.listening());
    }
}
