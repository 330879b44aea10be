/*
 * Moves Bluetooth GATT events and timeouts onto one Looper thread and turns each Message into a
 * call on IBleNetGattCallback. Producers call sendMessage or sendMessageDelayed with a what code,
 * an obj that is a BluetoothGatt, BluetoothDevice or BleDevice, two int arguments and an optional
 * byte payload. handleMessage unpacks these and picks the callback by what code. Delayed messages
 * double as timers, and removeMessage cancels them either for a whole code or for one device. The
 * callbacks called from handleMessage run on the handler's Looper thread.
 */
package com.hihonor.hwddmp.connection.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Locale;

// handler that forwards ble net events to the gatt callback
class BleMsgHandler extends Handler {
  private static final String TAG = "bleconn";

  static final int MSG_BLE_NET_ON_CLIENT_CONNECTION_STATE_CHANGE = 1;
  static final int MSG_BLE_NET_ON_CHARACTERISTIC_WIRTE = 2;
  static final int MSG_BLE_NET_ON_CHARACTERISTIC_CHANGED = 3;
  static final int MSG_BLE_NET_ON_CLIENT_MTU_CHANGED = 4;
  static final int MSG_BLE_NET_ON_SERVER_MTU_CHANGED = 5;

  static final int MSG_BLE_NET_ON_SERVER_CONNECTION_STATE_CHANGE = 11;
  static final int MSG_BLE_NET_ON_SERVICE_ADDED = 10;
  static final int MSG_BLE_NET_ON_SERVICES_DISCOVERED = 12;
  static final int MSG_BLE_NET_ON_CHARACTERISTIC_WIRTE_REQUEST = 13;
  static final int MSG_BLE_NET_ON_NOTIFICATION_SENT = 14;

  static final int MSG_BLE_NET_CANCEL_CONNECTION = 20;
  static final int MSG_BLE_NET_ON_TRAFFIC_STATE_CHANGE = 21;
  static final int MSG_BLE_NET_ON_SEND_TIMEOUT = 22;
  static final int MSG_BLE_NET_ON_DO_DISCONNECT = 24;

  /**
   * Receives every dispatched event; it is set by the constructor, and while it is null each
   * message is dropped with a warning.
   */
  IBleNetGattCallback gattCallback;

  /**
   * Implemented by the connection layer; handleMessage calls these methods and maps msg.arg1 and
   * msg.arg2 into their parameters in the order shown in its switch.
   */
  interface IBleNetGattCallback {
    public void onClientConnected(BluetoothGatt gatt, int status);
    public void onClientDisconnected(BluetoothGatt gatt, int error);
    public void onServerConnected(BluetoothDevice device, int error);
    public void onServerDisconnected(BluetoothDevice device, int error);
    public void onCharacteristicWrite(BluetoothGatt gatt, int charType, int status);
    public void onDataReceived(BluetoothDevice device, int charType, byte[] value, int type);
    public void onServiceAdded(int status, int charType);
    public void onServicesDiscovered(BluetoothGatt gatt, int status);
    public void onServerMtuChanged(BluetoothDevice device, int mtu);
    public void onClientMtuChanged(BluetoothGatt gatt, int mtu, int status);
    public void onDoConnect(BluetoothDevice device, String peerDeviceId);
    public void onDoDisconnect(BleDevice device);
    public void onTrafficStateChange(BluetoothDevice device, int congest);
    public void onNotificationSent(BluetoothDevice device, int status);
    public void onSendTimeout(BluetoothDevice device);
    public void onConnectingTimeout(BluetoothDevice device);
  }

  BleMsgHandler(Looper looper, IBleNetGattCallback cb) {
    super(looper);
    gattCallback = cb;
  }

  /**
   * Maps a what code to a constant name for log lines only; any unrecognized code gives "unknown
   * msg".
   */
  private String msgToString(int msg) {
    switch (msg) {
      case MSG_BLE_NET_ON_CLIENT_CONNECTION_STATE_CHANGE:
        return "MSG_BLE_NET_ON_CLIENT_CONNECTION_STATE_CHANGE";
      case MSG_BLE_NET_ON_CHARACTERISTIC_WIRTE:
        return "MSG_BLE_NET_ON_CHARACTERISTIC_WIRTE";
      case MSG_BLE_NET_ON_CHARACTERISTIC_CHANGED:
        return "MSG_BLE_NET_ON_CHARACTERISTIC_CHANGED";
      case MSG_BLE_NET_ON_CLIENT_MTU_CHANGED:
        return "MSG_BLE_NET_ON_CLIENT_MTU_CHANGED";
      case MSG_BLE_NET_ON_SERVER_MTU_CHANGED:
        return "MSG_BLE_NET_ON_SERVER_MTU_CHANGED";
      case MSG_BLE_NET_ON_SERVICE_ADDED:
        return "MSG_BLE_NET_ON_SERVICE_ADDED";
      case MSG_BLE_NET_ON_SERVER_CONNECTION_STATE_CHANGE:
        return "MSG_BLE_NET_ON_SERVER_CONNECTION_STATE_CHANGE";
      case MSG_BLE_NET_ON_SERVICES_DISCOVERED:
        return "MSG_BLE_NET_ON_SERVICES_DISCOVERED";
      case MSG_BLE_NET_ON_CHARACTERISTIC_WIRTE_REQUEST:
        return "MSG_BLE_NET_ON_CHARACTERISTIC_WIRTE_REQUEST";
      case MSG_BLE_NET_ON_NOTIFICATION_SENT:
        return "MSG_BLE_NET_ON_NOTIFICATION_SENT";
      case MSG_BLE_NET_CANCEL_CONNECTION:
        return "MSG_BLE_NET_CANCEL_CONNECTION";
      case MSG_BLE_NET_ON_SEND_TIMEOUT:
        return "MSG_BLE_NET_ON_SEND_TIMEOUT";
      case MSG_BLE_NET_ON_DO_DISCONNECT:
        return "MSG_BLE_NET_ABORT_CONNECTION";
      case MSG_BLE_NET_ON_TRAFFIC_STATE_CHANGE:
        return "MSG_BLE_NET_ON_TRAFFIC_STATE_CHANGE";
      default:
        return "unknown msg";
    }
  }

  @Override
  public void handleMessage(Message msg) {
    if (gattCallback == null) {
      Log.w(TAG, "gattCallback is null");
      return;
    }
    int param1 = msg.arg1;
    int param2 = msg.arg2;
    // getData creates an empty Bundle when none was attached, so data is not null here; for a
    // message sent without a payload, payload ends up null because the null key is absent.
    Bundle data = msg.getData();
    byte[] payload = new byte[0];

    BluetoothDevice btDevice = null;
    if (msg.obj instanceof BluetoothDevice) {
      btDevice = (BluetoothDevice) msg.obj;
    }

    // When obj is a BluetoothGatt, the device is taken from it, so device-based cases also work
    // for client-side events; a BleDevice obj leaves both gatt and btDevice null.
    BluetoothGatt gatt = null;
    if (msg.obj instanceof BluetoothGatt) {
      gatt = (BluetoothGatt) msg.obj;
      btDevice = gatt.getDevice();
    }
    if (data != null) {
      payload = data.getByteArray(null);
    }
    Log.i(TAG, String.format(Locale.ROOT, "handleMessage %s arg1=%d arg2=%d device=%s",
        msgToString(msg.what), msg.arg1, msg.arg2, Utils.toSecureString(btDevice)));
    switch (msg.what) {
      // arg1 carries the write status and arg2 the characteristic type, so they are swapped to
      // match the callback's (charType, status) order.
      case MSG_BLE_NET_ON_CHARACTERISTIC_WIRTE:
        if (gatt != null) {
          gattCallback.onCharacteristicWrite(gatt, param2, param1);
        }
        break;
      // The last argument tells the receiver which event delivered the bytes: 2 for a changed
      // characteristic, 1 for a write request received by the local server.
      case MSG_BLE_NET_ON_CHARACTERISTIC_CHANGED:
        if (btDevice != null) {
          gattCallback.onDataReceived(btDevice, param1, payload, 2);
        }
        break;
      case MSG_BLE_NET_ON_CHARACTERISTIC_WIRTE_REQUEST:
        if (btDevice != null) {
          gattCallback.onDataReceived(btDevice, param1, payload, 1);
        }
        break;
      case MSG_BLE_NET_ON_NOTIFICATION_SENT:
        if (btDevice != null) {
          gattCallback.onNotificationSent(btDevice, param1);
        }
        break;
      // Needs no device: arg1 is the status and arg2 the characteristic type.
      case MSG_BLE_NET_ON_SERVICE_ADDED:
        gattCallback.onServiceAdded(param1, param2);
        break;
      case MSG_BLE_NET_ON_SERVICES_DISCOVERED:
        if (gatt != null) {
          gattCallback.onServicesDiscovered(gatt, param1);
        }
        break;
      // arg2 holds the new MTU and arg1 the status; in the server variant below, arg1 alone
      // carries the MTU.
      case MSG_BLE_NET_ON_CLIENT_MTU_CHANGED:
        if (gatt != null) {
          gattCallback.onClientMtuChanged(gatt, param2, param1);
        }
        break;
      case MSG_BLE_NET_ON_SERVER_MTU_CHANGED:
        if (btDevice != null) {
          gattCallback.onServerMtuChanged(btDevice, param1);
        }
        break;
      // arg2 is the new BluetoothProfile state and arg1 the status; states other than CONNECTED
      // and DISCONNECTED, such as CONNECTING, are ignored.
      case MSG_BLE_NET_ON_CLIENT_CONNECTION_STATE_CHANGE:
        if (gatt != null) {
          if (param2 == BluetoothProfile.STATE_CONNECTED) {
            gattCallback.onClientConnected(gatt, param1);
          } else if (param2 == BluetoothProfile.STATE_DISCONNECTED) {
            gattCallback.onClientDisconnected(gatt, param1);
          }
        }
        break;
      case MSG_BLE_NET_ON_SERVER_CONNECTION_STATE_CHANGE:
        if (btDevice != null) {
          if (param2 == BluetoothProfile.STATE_CONNECTED) {
            gattCallback.onServerConnected(btDevice, param1);
          } else if (param2 == BluetoothProfile.STATE_DISCONNECTED) {
            gattCallback.onServerDisconnected(btDevice, param1);
          }
        }
        break;
      // Only this case expects a BleDevice in obj; a message carrying any other object is dropped.
      case MSG_BLE_NET_ON_DO_DISCONNECT:
        if (msg.obj instanceof BleDevice) {
          BleDevice device = (BleDevice) msg.obj;
          gattCallback.onDoDisconnect(device);
        }
        break;
      case MSG_BLE_NET_ON_TRAFFIC_STATE_CHANGE:
        if (btDevice != null) {
          gattCallback.onTrafficStateChange(btDevice, param1);
        }
        break;
      // Reached when the delayed message that BleTransportManager schedules after each packet has
      // not been removed in time.
      case MSG_BLE_NET_ON_SEND_TIMEOUT:
        if (btDevice != null) {
          gattCallback.onSendTimeout(btDevice);
        }
        break;
      // CANCEL_CONNECTION is delivered as onConnectingTimeout for the device in obj.
      case MSG_BLE_NET_CANCEL_CONNECTION:
        if (btDevice != null) {
          gattCallback.onConnectingTimeout(btDevice);
        }
        break;
      default:
        Log.w(TAG, "handleMessage unknown message " + msg.what);
    }
  }

  /**
   * Sends at once: Handler treats the -1 delay as zero, because it clamps negative delays.
   */
  void sendMessage(int what, Object obj, int param1, int param2, byte[] payload) {
    sendMessageDelayed(what, obj, param1, param2, payload, -1);
  }

  /**
   * The payload is stored under the null key of the message Bundle, the same key handleMessage
   * reads, and a null payload attaches no Bundle. A false return from the Handler, for example
   * when its Looper has quit, is only logged.
   */
  void sendMessageDelayed(int what, Object obj, int param1, int param2, byte[] payload, int delay) {
    Message msg = this.obtainMessage(what, obj);
    msg.arg1 = param1;
    msg.arg2 = param2;
    if (payload != null) {
      Bundle data = new Bundle();
      data.putByteArray(null, payload);
      msg.setData(data);
    }
    if (!sendMessageDelayed(msg, delay)) {
      Log.w(TAG, "sendMsg fail with msg=" + msg.toString());
    }
  }

  /**
   * Removes every pending message with this what code, whatever its obj, so for SEND_TIMEOUT it
   * cancels the timers for all devices.
   */
  void removeMessage(int msg) {
    Log.d(TAG, "removeMessages " + msgToString(msg));
    removeMessages(msg);
  }
  /**
   * Removes only pending messages whose obj is this device object and leaves timers for other
   * devices in place.
   */
  void removeMessage(int msg, BluetoothDevice device) {
    Log.d(TAG, "removeMessages " + msgToString(msg) + " " + Utils.toSecureString(device));
    removeMessages(msg, device);
  }
}
