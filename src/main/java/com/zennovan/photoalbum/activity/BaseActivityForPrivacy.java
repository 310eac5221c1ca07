/*
 * Adds shake detection to any activity that extends it. When the stored shake_to_calc preference
 * is on, onResume registers for accelerometer readings, and onPause unregisters them.
 * onSensorChanged turns the change in acceleration between processed readings into a speed figure.
 * Once that figure reaches shakeThreshold, it calls onAppFirstStart, which opens
 * CipherDiskActivity or CalcActivity according to the stored lock type. onCreate fetches the
 * sensor handles that the lifecycle methods then use.
 */
package com.zennovan.photoalbum.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zennovan.photoalbum.dapplication.AppConstants;

public class BaseActivityForPrivacy extends BaseActivity implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor accelerometer;

    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastShakeTime;
    /**
     * Static, so once any instance raises this in onCreate, the raised value holds for every
     * instance in the process.
     */
    private static int shakeThreshold = 1000;

    @Override
    public void onAppFirstStart() {
        super.onAppFirstStart();
        if (initialized) {
            return;
        }
        if (!TextUtils.isEmpty(userId)) {
            Intent intent = new Intent();
            // Lock type 0, which is also the default when nothing is stored, opens
            // CipherDiskActivity; any other value opens CalcActivity. Nothing starts when
            // initialized is true or userId is empty.
            if(prefs.getInt(AppConstants.keyLockType,0) == 0) {
                intent.setClass(activityContext, CipherDiskActivity.class);
            }else{
                intent.setClass(activityContext, CalcActivity.class);
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The brand match ignores case, and matching devices need twice the default calculated
        // speed before a shake counts.
        if (Build.BRAND.toLowerCase().contains("oppo")) {
            shakeThreshold = 2000;
        }
        
        sensorManager = (SensorManager) activityContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean shakeToCalc = prefs.getBoolean("shake_to_calc", false);
        if (shakeToCalc) {
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        //获取当前的时间
        long currTime = System.currentTimeMillis();
        //把当前时间与上一次摇晃的时间比较
        long deltaTime = currTime - lastShakeTime;

        //比较间隔是否超过100毫秒
        if (deltaTime < 100) {
            // Events less than 100 ms apart are dropped, so deltaTime is at least 100 below and the
            // division never divides by zero.
            return;
        }

        // Set for every event that passes the 100 ms gate, not only on a shake, so deltaTime is
        // the gap since the previous processed reading. The first reading is measured against time
        // zero, which gives a huge gap and a near-zero speed.
        lastShakeTime = currTime;

        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        //获取x,y,z轴三个方向值的变化量
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;


        //计算三个方向变化的合量
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
        //用这个和除以时间间隔，可以算出摇晃的速度，把这个值与设定好的阈值进行比较，即可决定是否开启摇一摇功能。

        double calSpeed = speed / deltaTime * 10000;
        // Example: changes of 6, 8 and 0 over 100 ms give a speed of 10 and a calSpeed of 10 / 100
        // * 10000 = 1000, which meets the default threshold; changes of 3, 4 and 0 give 500 and do
        // not.
        if(calSpeed >= shakeThreshold) {
            onAppFirstStart();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
