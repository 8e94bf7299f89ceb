// The start: runs the app under Robolectric on a phone-sized screen, as Android would launch it,
// with the AFE1.0 stand-in paired and sending a braking ramp. It checks nothing; it shows the app.
package afe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSensor;

import br.com.zendatro.afe_setup.AFE_Setup_Bluetooth_V4_BotaoNormal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test
  public void start() throws Exception {
    AfeDevice device = AfeDevice.pair();
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    Activity app = Robolectric.buildActivity(AFE_Setup_Bluetooth_V4_BotaoNormal.class).setup().get();
    allow(app);
    for (int frame = 0; frame < 150; frame++) {
      float reading = -11 * frame / 149F;
      device.send(true, reading, -7.5F, 0);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(34));
      Thread.sleep(5);
    }
    System.out.println("AFE1.0 received: \"" + device.received() + "\"");
    View window = app.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen: target/screen.png");
  }

  // Answers the app's permission request as a user who allows it.
  public static void allow(Activity app) {
    PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
    shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
    int[] granted = new int[request.requestedPermissions.length];
    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
    app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
  }
}
