// Stand-in for the Ketai library's KetaiSensor: a small working replacement over Android's
// SensorManager that hands accelerometer readings to the sketch's onAccelerometerEvent.
package ketai.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.lang.reflect.Method;

import processing.core.PApplet;

public class KetaiSensor {
  final PApplet parent;

  public KetaiSensor(PApplet parent) {
    this.parent = parent;
  }

  public void start() {
    SensorManager manager = (SensorManager) parent.getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    Method onAccelerometerEvent;
    try {
      onAccelerometerEvent = parent.getClass().getMethod("onAccelerometerEvent", float.class, float.class, float.class);
    } catch (NoSuchMethodException e) {
      return;
    }
    if (accelerometer == null) {
      return;
    }
    manager.registerListener(new SensorEventListener() {
      public void onSensorChanged(SensorEvent event) {
        try {
          onAccelerometerEvent.invoke(parent, event.values[0], event.values[1], event.values[2]);
        } catch (ReflectiveOperationException e) {
          PApplet.println("KetaiSensor: " + e);
        }
      }

      public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    }, accelerometer, SensorManager.SENSOR_DELAY_GAME);
  }
}
