package br.com.zendatro.afe_setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSensor;

import afe.AfeDevice;
import afe.Launch;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AFE_Setup_Bluetooth_V4_BotaoNormalTest {
  AFE_Setup_Bluetooth_V4_BotaoNormal app;
  AfeDevice device;
  int sent;

  void start() {
    app = Robolectric.buildActivity(AFE_Setup_Bluetooth_V4_BotaoNormal.class).setup().get();
  }

  // Pairs the sensor, starts the app, allows Bluetooth and waits for the link.
  void connect() throws Exception {
    device = AfeDevice.pair();
    start();
    Launch.allow(app);
    awaitConnected(true);
  }

  void awaitConnected(boolean connected) throws Exception {
    await(() -> app.isDeviceConnected("AFE1.0") == connected);
    frames(1);
  }

  void frames(int count) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(34L * count));
  }

  void await(BooleanSupplier condition) throws Exception {
    for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(5)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  // The alpha field carries a count, so the wait ends when this frame has been decoded.
  void send(boolean breakFlag, float accel, float setpoint) throws Exception {
    float mark = ++sent;
    device.send(breakFlag, accel, setpoint, mark);
    await(() -> app.bt_alpha == mark);
  }

  void touch(int action, float x, float y) {
    app.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  void tap(AFE_Setup_Bluetooth_V4_BotaoNormal.Button button) {
    touch(MotionEvent.ACTION_DOWN, button.x + button.w / 2, button.y + button.h / 2);
    touch(MotionEvent.ACTION_UP, button.x + button.w / 2, button.y + button.h / 2);
  }

  void drag(float toX) {
    AFE_Setup_Bluetooth_V4_BotaoNormal.Slider slider = app.slider1;
    float y = slider.y + slider.h / 2;
    touch(MotionEvent.ACTION_DOWN, slider.buttonX, y);
    touch(MotionEvent.ACTION_MOVE, toX, y);
    touch(MotionEvent.ACTION_UP, toX, y);
  }

  @Test
  public void startConnectsAndShowsTelemetry() throws Exception {
    connect();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
    assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    send(true, -6, -9);
    assertEquals(6, app.bt_accel, 0);
    assertEquals(0.6F, app.slider1.getValue(), 1e-6F);
    frames(1);
    assertEquals(0.4F, app.dispAcc.getMax(), 1e-6F);
    send(false, -6, -3);
    assertEquals(0.6F, app.slider1.getValue(), 1e-6F);
  }

  @Test
  public void buttonsSendCommands() throws Exception {
    connect();
    send(false, 0, -9);
    tap(app.bt3);
    assertEquals("s:-9.0000", device.received());
    tap(app.bt4);
    assertEquals("x", device.received());
    tap(app.bt5);
    assertEquals("!", device.received());
  }

  @Test
  public void clearsPeakAndReadsLimitBack() throws Exception {
    connect();
    send(true, -6, -9);
    frames(1);
    tap(app.bt1);
    assertEquals(0, app.dispAcc.getMax(), 0);
    drag(app.slider1.x);
    tap(app.bt2);
    assertEquals(0.6F, app.slider1.getValue(), 1e-6F);
    assertEquals(0.6F, app.setPnt, 1e-6F);
  }

  @Test
  public void sliderSetsTheLimitWithinItsRange() throws Exception {
    connect();
    send(false, 0, -7.5F);
    drag(app.slider1.x + 0.8F * app.slider1.w);
    frames(1);
    assertEquals(0.8F, app.dispAcc.set, 1e-3F);
    drag(0);
    assertEquals(1 / 15F, app.slider1.getValue(), 1e-6F);
  }

  @Test
  public void disconnectedDisablesControlsAndReconnects() throws Exception {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of());
    start();
    Launch.allow(app);
    frames(1);
    assertFalse(app.bt1.isEnabled || app.bt2.isEnabled || app.bt3.isEnabled || app.bt4.isEnabled);
    assertFalse(app.slider1.isEnabled);
    assertTrue(app.bt5.isEnabled);
    tap(app.bt5);
    device = AfeDevice.pair();
    frames(30);
    awaitConnected(true);
    assertEquals("", device.received());
    send(false, 0, -9);
    device.drop();
    awaitConnected(false);
    assertFalse(app.bt1.isEnabled);
    frames(30);
    awaitConnected(true);
    send(false, 0, -3);
    assertEquals(0.2F, app.slider1.getValue(), 1e-6F);
  }

  @Test
  public void bluetoothWaitsForPermissionAndAdapter() throws Exception {
    AfeDevice.pair();
    start();
    PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
        request.requestedPermissions);
    app.onRequestPermissionsResult(1, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    assertFalse(app.bt.isStarted());

    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    Launch.allow(app);
    assertFalse(app.bt.isStarted());
    IntentForResult ask = shadowOf(app).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
    shadowOf(app).receiveResult(ask.intent, Activity.RESULT_OK, null);
    assertTrue(app.bt.isStarted());
  }

  @Test
  public void accelerometerAndBack() {
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    start();
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1, 2, 3}).build());
    assertArrayEquals(new float[] {1, 2, 3},
        new float[] {app.accelerometerX, app.accelerometerY, app.accelerometerZ}, 0);
    app.onBackPressed();
    assertTrue(app.isFinishing());
  }

  @Test
  public void framesAreFoundInTheByteStream() {
    start();
    byte[] noise = {1, 'A', 'x', 'E'};
    app.onBluetoothDataEvent("AFE1.0", ByteBuffer.allocate(20).put(noise).put(AfeDevice.frame(true, -3, -6, 0)).array());
    assertEquals(3, app.bt_accel, 0);
    assertTrue(app.bt_breakFlag);

    byte[] onlyOtherFlags = AfeDevice.frame(false, -4, -5, 0);
    onlyOtherFlags[3] = (byte) 0xFE;
    app.onBluetoothDataEvent("AFE1.0", ByteBuffer.allocate(32).put(AfeDevice.frame(true, -1, -2, 0)).put(onlyOtherFlags).array());
    assertEquals(4, app.bt_accel, 0);
    assertEquals(-5, app.bt_setpoint, 0);
    assertFalse(app.bt_breakFlag);

    byte[] split = AfeDevice.frame(true, -7, -8, 0);
    app.onBluetoothDataEvent("AFE1.0", Arrays.copyOf(split, 9));
    app.onBluetoothDataEvent("AFE1.0", Arrays.copyOfRange(split, 9, 16));
    assertEquals(7, app.bt_accel, 0);
    assertEquals(-8, app.bt_setpoint, 0);
  }
}
