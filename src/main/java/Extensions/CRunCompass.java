/*
 * Reads the device accelerometer and magnetometer and turns their readings into heading, pitch and
 * roll angles for the runtime's expressions. createRunObject looks up both sensors and the current
 * location permission state. The start and stop actions register or remove the shared listener,
 * and pause and continue do the same around app suspension. Each successful reading updates the
 * angle fields, records the event counter and pushes the sensor-change condition. The geomagnetic
 * expression adds magnetic declination for a caller-given position, but only while location
 * permission is marked enabled.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;
import Runtime.PermissionsResultAction;

import Services.CBinaryFile;

import android.Manifest;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CRunCompass extends CRunExtension {
    /**
     * Written by the listener and read by the expressions: azimuth holds whole degrees 0 to 359,
     * while pitch and roll hold degrees.
     */
    float azimuth;
    float pitch;
    float roll;
    float magField;
    /**
     * Last declination computed by expGeoMag, in degrees.
     */
    float declination;
    float magNorthPole;
    private SensorManager mSensorManager;
    private Sensor accelerometer, magnetometer;
    /**
     * True means actStart has not registered the listener; actStart registers only while this is
     * true.
     */
    private boolean bStopped;
    /**
     * Latest raw sensor values; each reading replaces the array with a clone of the event's own
     * array. Both start as zeros.
     */
    float[] mGravity = new float[6];
    float[] mGeomagnetic = new float[6];
    /**
     * azimuthRad carries the smoothed heading from one reading to the next, and filter is the
     * weight given to the previous value.
     */
    double azimuthRad = 0;
    double pitchRad = 0;
    double rollRad = 0;
    double filter = 0.02;
    private GeomagneticField geoMagField;
    /**
     * Gates actStart, actStop and the declination correction.
     */
    private boolean enabled_perms;
    private static int PERMISSIONS_LOCATION_REQUEST = 12355886;
    private HashMap<String, String> permissionsApi23;

    @Override
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version) {
        mSensorManager = (SensorManager) MMFRuntime.inst.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // bStopped becomes true only when both sensors exist, so actStart cannot start sampling on
        // a device that lacks either one.
        if (accelerometer != null && magnetometer != null)
            bStopped = true;
        enabled_perms = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // From API 23 either fine or coarse location is enough; older versions grant manifest
            // permissions at install, so the flag is simply true.
            enabled_perms = MMFRuntime.inst.hasPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) || MMFRuntime.inst.hasPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        else
            enabled_perms = true;
        return false;
    }

    @Override
    public void destroyRunObject(boolean bFast) {
        //kill listeners
        if (mSensorManager != null)
            mSensorManager.unregisterListener(mListener);
    }

    @Override
    public int handleRunObject() {
        // Runs every frame. It collects the location permissions declared in the manifest and asks
        // for them unless one is blocked. The callback then sets enabled_perms.
        List<String> permissions = new ArrayList<String>();
        if (MMFRuntime.inst.hasManifestPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (MMFRuntime.inst.hasManifestPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissions.size() != 0) {
            String[] permission = permissions.toArray(new String[permissions.size()]);
            // The second permission is checked only when both were collected.
            if (!MMFRuntime.inst.hasPermissionBlocked(permission[0]) && (permission.length < 2 || !MMFRuntime.inst.hasPermissionBlocked(permission[1]))) {
                MMFRuntime.inst.askForPermission(permission, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        enabled_perms = true;
                    }

                    @Override
                    public void onDenied(String permission) {
                        enabled_perms = false;
                    }
                });
            }
        }
        return REFLAG_DISPLAY;
    }


    @Override
    public void pauseRunObject() {
        // bStopped is left untouched here, so continueRunObject can tell whether sampling was
        // running before the pause.
        if (mSensorManager != null)
            mSensorManager.unregisterListener(mListener);
    }

    @Override
    public void continueRunObject() {
        // Registers again only if sampling was running, so a compass stopped by actStop stays
        // stopped after resume.
        if (mSensorManager != null && !bStopped) {
            mSensorManager.registerListener(mListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(mListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public int getNumberOfConditions() {
        return 1;
    }

    @Override
    public boolean condition(int num, CCndExtension cnd) {
        // Only one condition exists; any other number is false.
        switch (num) {
            case CNDSENSORCHANGE:
                return cndSensorChange(cnd);
        }
        return false;
    }

    @Override
    public void action(int num, CActExtension act) {
        switch (num) {
            case ACTSTART:
                actStart(act);
                break;
            case ACTSTOP:
                actStop(act);
                break;
        }
    }

    @Override
    public CValue expression(int num) {
        // Any unknown expression number returns null.
        switch (num) {
            case EXPAZIMUTH:
                return expAzimuth();
            case EXPPITCH:
                return expPitch();
            case EXPROLL:
                return expRoll();
            case EXPMAGX:
                return expMagX();
            case EXPMAGY:
                return expMagY();
            case EXPMAGZ:
                return expMagZ();
            case EXPMAGAVG:
                return expMagAvg();
            case EXPGEOMAG:
                return expGeoMag();

        }
        return null;
    }

    //   Condition routines
    //---------------------------------------------------
    public static final int CNDSENSORCHANGE = 0;
    public static final int CND_LAST = 1;

    //The current value of the event counter was changed. Can be triggered from the event with the number 0
    private boolean cndSensorChange(CCndExtension cnd) {
        return (ho.getEventCount() == CompassEvent);
    }

    /**
     * Holds the event counter copied just before pushEvent, which cndSensorChange compares
     * against.
     */
    private int CompassEvent;

    //   Action routines
    //---------------------------------------------------
    public static final int ACTSTART = 0;

    //Start sampling the sensors
    private void actStart(CActExtension act) {
        if (mSensorManager != null && bStopped && enabled_perms) {
            mSensorManager.registerListener(mListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(mListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
            bStopped = false;
        }
    }

    public static final int ACTSTOP = 1;

    //Stop sampling the sensors
    private void actStop(CActExtension act) {
        // Stopping also requires enabled_perms, so while it is false the listener stays as it was.
        if (mSensorManager != null && enabled_perms) {
            mSensorManager.unregisterListener(mListener);
            bStopped = true;
        }
    }

    //============================
    // Expressions
    //============================
    private CValue expRet = new CValue(0);

    //Return the heading angle to the magnetic north pole in degrees. Values range between 0° 359°.
    public static final int EXPAZIMUTH = 0;

    private CValue expAzimuth() {
        // Every expression reuses the one expRet object, so the next expression call overwrites a
        // returned value.
        expRet.forceDouble(azimuth);
        return expRet;
    }

    //Return the vertical pitch angle to the sky in degrees. Values range between -90° around 90°.
    public static final int EXPPITCH = 1;

    private CValue expPitch() {
        // Returned with its sign flipped relative to the stored pitch.
        expRet.forceDouble(pitch * -1.0f);
        return expRet;
    }

    //Return the side roll angle in degrees. Values range between -180° and 180°.
    public static final int EXPROLL = 2;

    private CValue expRoll() {
        expRet.forceDouble(roll);
        return expRet;
    }

    //Return the magnetic field strength on the X axis in μT (microtesla).
    public static final int EXPMAGX = 3;

    private CValue expMagX() {
        expRet.forceDouble(mGeomagnetic[0]);
        return expRet;
    }

    //Return the magnetic field strength on the Y axis in μT (microtesla).
    public static final int EXPMAGY = 4;

    private CValue expMagY() {
        expRet.forceDouble(mGeomagnetic[1]);
        return expRet;
    }

    //Return the magnetic field strength on the Z axis in μT (microtesla).
    public static final int EXPMAGZ = 5;

    private CValue expMagZ() {
        expRet.forceDouble(mGeomagnetic[2]);
        return expRet;
    }

    //Return the length of the orientation angle vector (radians).
    public static final int EXPMAGAVG = 6;

    private CValue expMagAvg() {
        expRet.forceDouble(magField);
        return expRet;
    }

    //This uses the current latitude, longitude, and altitude,
    // to return the angle in degrees between magnetic north and geographic north.
    public static final int EXPGEOMAG = 7;

    private CValue expGeoMag() {
        // The three parameters are consumed in this order: latitude, longitude, altitude.
        double latitude = ho.getExpParam().getDouble();
        double longitude = ho.getExpParam().getDouble();
        double altitude = ho.getExpParam().getDouble();
        float correctedAzimuth = 0;
        if (enabled_perms) {
            //geomagnetic field stuff
            geoMagField = new GeomagneticField((float) latitude, (float) longitude, (float) altitude, System.currentTimeMillis());
            //correct for geographic north
            declination = geoMagField.getDeclination();
            // Adding 360 keeps the sum positive before the modulo. For example, azimuth 350 with
            // declination 15 gives 725 % 360 = 5, and azimuth 1 with declination -3 gives 358.
            correctedAzimuth = (azimuth + declination + 360) % 360;
        }
        // Truncated to an int. When enabled_perms is false the result is 0, and declination keeps
        // its last value.
        expRet.forceDouble((int) correctedAzimuth);
        return expRet;
    }

    //the actual listener
    private final SensorEventListener mListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // Readings from any other sensor type are ignored.
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER && event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
                return;
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                mGravity = event.values.clone();
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                mGeomagnetic = event.values.clone();
            float R[] = new float[9];
            float Ro[] = new float[9];
            if (mGravity != null && mGeomagnetic != null) {
                // No inclination matrix is requested. If this returns false, nothing is updated
                // and no event is pushed.
                boolean success = SensorManager.getRotationMatrix(R, null, mGravity, mGeomagnetic);
                if (success) {
                    float orientation[] = new float[3];

                    int phoneRotation = MMFRuntime.inst.getWindowManager().getDefaultDisplay().getRotation();
                    int screenRotationY = 0;
                    int screenRotationX = 0;
                    // Remapping makes the angles follow the displayed orientation. For example, at
                    // ROTATION_90 the device Y axis becomes the new X and minus X becomes the new
                    // Y. Any other rotation value leaves both axes 0.
                    switch (phoneRotation) {
                        case Surface.ROTATION_0: //portrait
                            screenRotationX = SensorManager.AXIS_X;
                            screenRotationY = SensorManager.AXIS_Y;
                            break;
                        case Surface.ROTATION_90: //landscape-right
                            screenRotationX = SensorManager.AXIS_Y;
                            screenRotationY = SensorManager.AXIS_MINUS_X;
                            break;
                        case Surface.ROTATION_270: //landscape-left
                            screenRotationX = SensorManager.AXIS_MINUS_Y;
                            screenRotationY = SensorManager.AXIS_X;
                            break;
                        case Surface.ROTATION_180: //inverted-portrait
                            screenRotationX = SensorManager.AXIS_MINUS_X;
                            screenRotationY = SensorManager.AXIS_MINUS_Y;
                            break;
                    }
                    SensorManager.remapCoordinateSystem(R, screenRotationX, screenRotationY, Ro);
                    SensorManager.getOrientation(Ro, orientation);
                    // Exponential smoothing keeps 2% of the previous heading. For example,
                    // previous 1.0 and new 2.0 radians give 0.02 + 1.96 = 1.98. The degree
                    // conversion below truncates before the modulo, so -90.4° becomes 269.6 and
                    // then 269.
                    azimuthRad = azimuthRad * filter + orientation[0] * (1.0 - filter);
                    pitchRad = orientation[1];
                    rollRad = orientation[2];

                    //degrees are visible in the object
                    //probably want to filter these too
                    azimuth = (int) (Math.toDegrees(azimuthRad) + 360) % 360;
                    pitch = (float) (Math.toDegrees(pitchRad));
                    roll = (float) (Math.toDegrees(rollRad));
                    // Euclidean length of the three orientation angles in radians. For example,
                    // angles (0.3, 0.4, 0) give 0.5. After this, the event counter is saved and
                    // the condition is pushed.
                    magField = (float) Math.sqrt(orientation[0] * orientation[0] + orientation[1] * orientation[1] + orientation[2] * orientation[2]);

                    //set event counter
                    CompassEvent = ho.getEventCount();
                    //push event
                    ho.pushEvent(CNDSENSORCHANGE, 0);
                }
            }
        }

        // Accuracy changes are ignored.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
