// Stand-in for the Ketai library's KetaiBluetooth: a small working replacement over Android's
// RFCOMM sockets, with only the members the sketch calls. Each chunk read from a connected device
// is handed to the sketch's onBluetoothDataEvent(String, byte[]) on that device's reading thread.
package ketai.net.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import processing.core.PApplet;

public class KetaiBluetooth {
  static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  static final int REQUEST_ENABLE_BT = 0xB7;

  final PApplet parent;
  final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  final Map<BluetoothDevice, BluetoothSocket> connections = new ConcurrentHashMap<>();
  Method onBluetoothDataEvent;
  boolean started;

  public KetaiBluetooth(PApplet parent) {
    this.parent = parent;
    try {
      onBluetoothDataEvent = parent.getClass().getMethod("onBluetoothDataEvent", String.class, byte[].class);
    } catch (NoSuchMethodException e) {
      PApplet.println("KetaiBluetooth: the sketch has no onBluetoothDataEvent(String, byte[])");
    }
  }

  public void start() {
    if (adapter.isEnabled()) {
      started = true;
    } else {
      parent.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }
  }

  public boolean isStarted() {
    return started;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
      started = true;
    }
  }

  public ArrayList<String> getPairedDeviceNames() {
    ArrayList<String> names = new ArrayList<>();
    for (BluetoothDevice device : adapter.getBondedDevices()) {
      names.add(device.getName());
    }
    return names;
  }

  public String lookupAddressByName(String name) {
    for (BluetoothDevice device : adapter.getBondedDevices()) {
      if (name.equals(device.getName())) {
        return device.getAddress();
      }
    }
    return null;
  }

  public boolean connectDevice(String address) {
    if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
      return false;
    }
    BluetoothDevice device = adapter.getRemoteDevice(address);
    if (connections.containsKey(device) || !adapter.getBondedDevices().contains(device)) {
      return false;
    }
    new Thread(() -> listen(device), "KetaiBluetooth " + address).start();
    return true;
  }

  // Connects, then reads until the link fails or ends, and drops the connection.
  void listen(BluetoothDevice device) {
    BluetoothSocket socket = null;
    try {
      socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
      socket.connect();
      connections.put(device, socket);
      InputStream in = socket.getInputStream();
      byte[] buffer = new byte[1024];
      for (int count; (count = in.read(buffer)) != -1; ) {
        if (onBluetoothDataEvent != null) {
          onBluetoothDataEvent.invoke(parent, device.getAddress(), Arrays.copyOf(buffer, count));
        }
      }
    } catch (IOException | ReflectiveOperationException e) {
      PApplet.println("KetaiBluetooth: " + device.getAddress() + ": " + e);
    } finally {
      connections.remove(device);
      try {
        if (socket != null) socket.close();
      } catch (IOException e) {
        PApplet.println("KetaiBluetooth: " + e);
      }
    }
  }

  public ArrayList<String> getConnectedDeviceNames() {
    ArrayList<String> names = new ArrayList<>();
    for (BluetoothDevice device : connections.keySet()) {
      names.add(device.getName());
    }
    return names;
  }

  public void writeToDeviceName(String name, byte[] data) {
    connections.forEach((device, socket) -> {
      if (name.equals(device.getName())) {
        try {
          socket.getOutputStream().write(data);
        } catch (IOException e) {
          PApplet.println("KetaiBluetooth: " + name + ": " + e);
        }
      }
    });
  }

  public String toString() {
    return "KetaiBluetooth started: " + started + ", paired: " + getPairedDeviceNames()
        + ", connected: " + getConnectedDeviceNames();
  }
}
