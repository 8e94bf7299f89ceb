// Stand-in for the AFE1.0 brake sensor, a device we do not have: it is paired with the phone and
// plays the sensor's side of the link through Robolectric's shadowed Bluetooth socket, sending
// frames as the sensor does and reading the commands the app sends.
package afe;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class AfeDevice {
  static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  final BluetoothDevice device;

  AfeDevice(BluetoothDevice device) {
    this.device = device;
  }

  public static AfeDevice pair() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice("00:0A:FE:10:00:01");
    shadowOf(device).setName("AFE1.0");
    shadowOf(adapter).setBondedDevices(Set.of(device));
    return new AfeDevice(device);
  }

  // The link is the one socket Robolectric hands to every createRfcommSocketToServiceRecord.
  ShadowBluetoothSocket link() throws IOException {
    return shadowOf(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
  }

  // One frame as the sensor sends it: 'A' 'F' 'E', flags (bit 0: brake), three little-endian floats.
  public static byte[] frame(boolean breakFlag, float accel, float setpoint, float alpha) {
    return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'A', 'F', 'E'})
        .put((byte) (breakFlag ? 1 : 0)).putFloat(accel).putFloat(setpoint).putFloat(alpha).array();
  }

  public void send(boolean breakFlag, float accel, float setpoint, float alpha) throws IOException {
    PipedOutputStream feeder = link().getInputStreamFeeder();
    feeder.write(frame(breakFlag, accel, setpoint, alpha));
    feeder.flush(); // wakes the app's reading thread now rather than at its next poll
  }

  public String received() throws IOException {
    InputStream sink = link().getOutputStreamSink();
    byte[] bytes = new byte[sink.available()];
    return new String(bytes, 0, sink.read(bytes));
  }

  // The sensor goes away: its end of the link closes, and a later connection gets a new socket.
  public void drop() throws IOException {
    link().getInputStreamFeeder().close();
    ShadowBluetoothDevice.reset();
  }
}
