package com.valretro.emfx2025;

import static org.robolectric.Shadows.shadowOf;

import Extensions.CRunCompass;
import Extensions.ObjectHeader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

/**
 * Does the absent engine runtime's part under Robolectric: launches the app, gives the device its
 * sensors, creates the compass with its header, answers the permission request as the user and
 * feeds the sensors' readings.
 */
public class CompassHost {
    public final Main main;
    public final SensorManager sensorManager;
    public final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    public final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    public final CRunCompass compass = new CRunCompass();
    public final ObjectHeader ho = new ObjectHeader(compass);

    /** Launches the app as Android does and creates the compass. */
    public CompassHost(boolean withMagnetometer) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        main = (Main) Robolectric.buildActivity(launcher, launch).setup().get();
        sensorManager = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(accelerometer);
        if (withMagnetometer)
            shadowOf(sensorManager).addSensor(magnetometer);
        compass.createRunObject(null, null, 0);
    }

    /** The permissions the last frame asked for, or null when it asked for none. */
    public String[] requestedPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        return request == null ? null : request.requestedPermissions;
    }

    /** Answers the last permission request as the user, granting or refusing all it asks. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public boolean listening() {
        return !shadowOf(sensorManager).getListeners().isEmpty();
    }

    public void feed(Sensor sensor, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1).build());
    }
}
