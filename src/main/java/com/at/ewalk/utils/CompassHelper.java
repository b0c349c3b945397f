/*
 * Wraps the system sensor service for compass use. The constructor looks up the default
 * accelerometer and magnetic field sensors, startListening registers this object for both at UI
 * rate, and stopListening unregisters it. The two SensorEventListener callbacks have empty bodies,
 * so incoming events leave every field unchanged.
 */
package com.at.ewalk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Date;

public class CompassHelper implements SensorEventListener
{
    /**
     * Milliseconds since the epoch, taken when the object is constructed.
     */
    private long _lastCompassUpdateTime = new Date().getTime();

    private SensorManager _sensorManager;
    private Sensor _accelerometer;
    private Sensor _magnetometer;

    private float[] _gravity;
    private float[] _geomagnetic;
    private int _azimut;

    public CompassHelper(Context context)
    {
        this._sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this._accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this._magnetometer = _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void startListening()
    {
        _sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_UI);
        _sensorManager.registerListener(this, _magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void stopListening()
    {
        // Unregistering without naming a sensor removes this listener from both sensors at once.
        _sensorManager.unregisterListener(this);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    public void onSensorChanged(SensorEvent event)
    {

    }
}
