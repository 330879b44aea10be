/*
 * Splits outgoing byte streams into GATT-sized packets with a 16-byte header, sends them one at a
 * time, and reassembles incoming packets into whole streams. send cuts data into Packet objects,
 * and queueSend either starts the first one or appends it to sendQueue. doSend writes the packet
 * through the GATT server or the peer's BluetoothGatt and arms a send timeout on BleMsgHandler.
 * doneSend or one of the abortSend methods then finishes the current packet, reports it to its
 * listener through the handler and starts the next. recv parses each incoming packet and collects
 * fragments per sequence number in cacheMap until every byte has arrived.
 */
package com.hihonor.hwddmp.connection.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.UUID;

import unnamed.ExceptionFormatter;

/**
 * Sending state (sendQueue, currSendItem) is guarded by the sendQueue monitor, while the receiving
 * state in cacheMap is used without a lock.
 */
class BleTransportManager {
  private static final String TAG = "bleconn";

  /**
   * Upper bound on a stream; fromBytes rejects any header whose total exceeds 65536, which also
   * bounds the buffer recv allocates per stream.
   */
  static final int MAX_DATA_LEN = 64 * 1024;

  private static final int SEND_TIMEOUT_MILLIS = 1000; // timeout for a single send
  /**
   * Subtracted from the MTU together with the 16-byte packet header to size each fragment; see
   * send.
   */
  private static final int MTU_HEADER_SIZE = 3; // reserved bytes in mtu

  private BluetoothGattServer bluetoothGattServer;
  private BleMsgHandler handler;

  interface IBleSendListener {
    void onResult(BleDevice device, long seq, int retCode);
  }

  /**
   * One fragment of a stream: the header fields and its slice of data, plus the target and
   * listener for outgoing packets. Every fragment made by one send call shares seq, total and
   * listener.
   */
  private static class Packet {
    BleDevice device; // destination device
    UUID charUuid;
    int type; // gatt char type
    boolean sync;
    byte[] response;

    long seq; // sequence number of the stream
    int size; // size of data
    int offset; // data offset in stream
    int total; // size of total stream
    IBleSendListener listener;

    byte[] data;

    static final int PACKET_HEADER_SIZE = 16;

    /**
     * The header is four big-endian ints, with seq cut to its low 32 bits; seq 5, size 166, offset
     * 166 and total 400 give 00000005 000000A6 000000A6 00000190 followed by 166 data bytes.
     */
    private byte[] toBytes() {
      // seq(4)/size(4)/offset(4)/total(4)/data
      ByteBuffer buf = ByteBuffer.allocate(PACKET_HEADER_SIZE + data.length);
      buf.order(ByteOrder.BIG_ENDIAN);
      buf.putInt((int) seq);
      buf.putInt(size);
      buf.putInt(offset);
      buf.putInt(total);
      buf.put(data);
      return buf.array();
    }

    /**
     * Fills this packet from received bytes and returns false on any inconsistency, possibly
     * leaving fields partly set. At least one data byte is required, size must match the byte
     * count after the header, and offset plus size may not exceed total.
     */
    boolean fromBytes(byte[] input) {
      if (input.length <= 16) {
        Log.w(TAG, "wrong pack header size " + input.length);
        return false;
      }
      ByteBuffer buf = ByteBuffer.wrap(input, 0, PACKET_HEADER_SIZE);
      buf.order(ByteOrder.BIG_ENDIAN);
      // Only 32 bits of seq travel on the wire, so the parsed value is that int widened to long
      // and may be negative.
      seq = (long) buf.getInt();
      size = buf.getInt();
      offset = buf.getInt();
      total = buf.getInt();
      if (size != input.length - PACKET_HEADER_SIZE) {
        Log.w(TAG, "wrong pack data size: size=" + size + ",datalen=" + (input.length - PACKET_HEADER_SIZE));
        return false;
      }
      if (total < size + offset) {
        Log.w(TAG, "wrong pack data total");
        return false;
      }
      if (total > MAX_DATA_LEN) {
        Log.w(TAG, "pack data too long");
        return false;
      }
      data = Arrays.copyOfRange(input, PACKET_HEADER_SIZE, input.length);
      return true;
    }

    @Override
    public String toString() {
      return "type=" + type + ",seq=" + seq + "/" + ((int) seq) + ",size=" + size + ",offset=" + offset + ",total=" + total;
    }

    private Packet(
        BleDevice device, UUID charUuid, int type, boolean sync, long seq, int size, int offset, int total, byte[] data, IBleSendListener listener) {
      this.device = device;
      this.charUuid = charUuid;
      this.type = type;
      this.sync = sync;
      response = null;
      this.seq = seq;
      this.size = size;
      this.offset = offset;
      this.total = total;
      this.data = data;
      this.listener = listener;
    }

    /**
     * Empty packet that recv fills through fromBytes.
     */
    Packet() {}
  }

  /**
   * Packets waiting behind currSendItem, the single packet in flight; both are read and changed
   * only while the sendQueue monitor is held.
   */
  private final LinkedList<Packet> sendQueue = new LinkedList<>();
  private Packet currSendItem;

  /**
   * Reassembly state of one partial stream: a buffer sized to the stream total, one bit per byte
   * that has arrived, and total counting the distinct bytes received.
   */
  private static class DataCache {
    byte[] buffer;
    BitSet received;
    int seq;
    int total;
    BluetoothDevice device; // sender of the stream

    DataCache(int maxSize, int inputSeq, BluetoothDevice sender) {
      buffer = new byte[maxSize];
      received = new BitSet(maxSize);
      seq = inputSeq;
      total = 0;
      device = sender;
    }
  }

  private SparseArray<DataCache> cacheMap = new SparseArray<>(); // <seq, cache>

  BleTransportManager(BluetoothGattServer server, BleMsgHandler msgHandler) {
    Log.v(TAG, "BleTransportManager init");
    bluetoothGattServer = server;
    handler = msgHandler;
  }

  /**
   * Fragments data into packets of at most MTU - 19 bytes and queues them in order. With MTU 185
   * each fragment holds 166 bytes, so 400 bytes become fragments at offsets 0, 166 and 332 with
   * sizes 166, 166 and 68, all with total 400. A missing service or characteristic drops the whole
   * send without calling the listener, and an empty array queues nothing.
   */
  void send(BleDevice device, int type, long seq, byte[] data, boolean sync, IBleSendListener listener) {
    UUID charUuid = BleGattServer.getUsedCharUuid(type);
    BluetoothGattService service = device.getService();
    if (service == null) {
      Log.e(TAG, "send service not found");
      return;
    }
    BluetoothGattCharacteristic gattChar = service.getCharacteristic(charUuid);
    if (gattChar == null) {
      Log.e(TAG, "send characteristic not found " + charUuid);
      return;
    }
    int maxLength = device.getMtu() - MTU_HEADER_SIZE - Packet.PACKET_HEADER_SIZE;
    int remaining = data.length;
    int offset = 0;
    while (remaining > 0) {
      int pktLength = remaining < maxLength ? remaining : maxLength;
      byte[] frg = Arrays.copyOfRange(data, offset, offset + pktLength);
      Packet pkt = new Packet(device, charUuid, type, sync, seq, pktLength, offset, data.length, frg, listener);
      queueSend(pkt);
      remaining -= pktLength;
      offset += pktLength;
    }
  }

  /**
   * Runs with the sendQueue monitor held and currSendItem set. It writes the packet without
   * waiting for a response, then schedules a 1000 ms SEND_TIMEOUT that carries the peer's
   * BluetoothDevice; doneSend removes it on success. Java monitors are reentrant, so the abortSend
   * calls here reenter the lock and go on to the next queued packet.
   */
  private void doSend() {
    ExceptionFormatter.logAppended(new StringBuilder("sending "), currSendItem.toString(), TAG);

    BleDevice peer = currSendItem.device;
    byte[] data = currSendItem.toBytes();

    if (peer == null) {
      Log.w(TAG, "currSendItem peer is null");
      abortSend(-6);
      return;
    }
    BluetoothGattService service = peer.getService();
    if (service == null) {
      Log.w(TAG, "service is null");
      abortSend(-7);
      return;
    }
    BluetoothGattCharacteristic gattChar = service.getCharacteristic(currSendItem.charUuid);

    if (gattChar == null) {
      Log.w(TAG, "characteristic not found " + currSendItem.charUuid);
      abortSend(-7);
      return;
    }

    // role 1: peer is a client of our gatt server, role 2: we are a client of the peer
    if (peer.getRole() == 1) {
      BluetoothDevice btDevice = peer.getBluetoothDevice();
      if (btDevice == null) {
        Log.w(TAG, "bluetoothDevice is null");
        abortSend(-6);
        return;
      }
      gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
      gattChar.setValue(data);
      // With confirm set to false, the peer gets a notification rather than an indication.
      bluetoothGattServer.notifyCharacteristicChanged(btDevice, gattChar, false);
      handler.sendMessageDelayed(BleMsgHandler.MSG_BLE_NET_ON_SEND_TIMEOUT, btDevice, -1, -1, null, SEND_TIMEOUT_MILLIS);
    } else if (peer.getRole() == 2) {
      BluetoothGatt gatt = peer.getGatt();
      if (gatt == null) {
        Log.w(TAG, "gatt is null");
        abortSend(-6);
        return;
      }
      gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
      gattChar.setValue(data);
      gatt.writeCharacteristic(gattChar);
      handler.sendMessageDelayed(BleMsgHandler.MSG_BLE_NET_ON_SEND_TIMEOUT, gatt.getDevice(), -1, -1, null, SEND_TIMEOUT_MILLIS);
    } else {
      Log.e(TAG, "unknown type " + peer.getRole());
    }
  }

  /**
   * Starts the packet at once when nothing is in flight and otherwise appends it, which keeps
   * packets in the order send created them.
   */
  private void queueSend(Packet pkt) {
    synchronized (sendQueue) {
      if (currSendItem != null) {
        Log.i(TAG, "queue pack " + pkt.toString());
        sendQueue.addLast(pkt);
      } else {
        currSendItem = pkt;
        doSend();
      }
    }
  }

  /**
   * Drops queued and in-flight packets without calling their listeners, and forgets all partial
   * incoming streams.
   */
  void clear() {
    Log.i(TAG, "BleTransportManager clear");
    synchronized (sendQueue) {
      sendQueue.clear();
      currSendItem = null;
    }
    cacheMap.clear();
  }

  /// @brief callback method when send complete
  void doneSend() {
    // A sync packet stays in flight here, so only an abort moves past it. Listener calls are
    // posted to the handler and run later on its Looper thread; a stream split into three
    // fragments reports success three times with the same seq.
    synchronized (sendQueue) {
      if (currSendItem == null || currSendItem.sync) {
        return;
      }
      // Removes the timeout for every device, since only one packet is in flight at a time.
      handler.removeMessage(BleMsgHandler.MSG_BLE_NET_ON_SEND_TIMEOUT);
      if (currSendItem.listener != null) {
        IBleSendListener listener = currSendItem.listener;
        BleDevice device = currSendItem.device;
        long seq = currSendItem.seq;
        handler.post(() -> listener.onResult(device, seq, 0));
      }

      if (!sendQueue.isEmpty()) {
        currSendItem = sendQueue.pop();
        Log.i(TAG, "sending next " + currSendItem.toString());
        doSend();
      } else {
        Log.i(TAG, "send queue empty");
        currSendItem = null;
      }
    }
  }

  /// @brief abort send and call listener when disconnect or error
  void abortSend(int retCode) {
    // Only the current packet is dropped and reported with retCode; the next queued packet, which
    // may belong to the same stream, is then started.
    synchronized (sendQueue) {
      if (currSendItem != null) {
        if (currSendItem.listener != null) {
          IBleSendListener listener = currSendItem.listener;
          BleDevice device = currSendItem.device;
          long seq = currSendItem.seq;
          handler.post(() -> listener.onResult(device, seq, retCode));
        }
        currSendItem = null;
      }
      if (!sendQueue.isEmpty() && currSendItem == null) {
        currSendItem = sendQueue.pop();
        Log.i(TAG, "sending next " + currSendItem.toString());
        doSend();
      }
    }
  }

  /// @brief abort send and call listener when disconnect or error
  void abortSend(BluetoothDevice bluetoothDevice, int retCode) {
    // Drops every packet for one device: the current one is reported with retCode and its timeout
    // removed, while queued ones are removed without calling their listeners. After that, the next
    // remaining packet is started.
    if (bluetoothDevice == null) {
      Log.e(TAG, "abortSend null bluetoothDevice");
      return;
    }

    synchronized (sendQueue) {

      Iterator<Packet> it;
      if ((currSendItem != null) && (bluetoothDevice.equals(currSendItem.device.getBluetoothDevice()))) {
        Log.i(TAG, "aborting current send item");
        handler.removeMessage(BleMsgHandler.MSG_BLE_NET_ON_SEND_TIMEOUT);
        if (currSendItem.listener != null) {
          IBleSendListener listener = currSendItem.listener;
          BleDevice device = currSendItem.device;
          long seq = currSendItem.seq;
          handler.post(() -> listener.onResult(device, seq, retCode));
        }
        currSendItem = null;
      }

      it = sendQueue.iterator();
      while (it.hasNext()) {
        Packet item = it.next();
        if (item.device != null && bluetoothDevice.equals(item.device.getBluetoothDevice())) {
          Log.i(TAG, "aborting send " + item.toString());
          it.remove();
        }
      }

      if (currSendItem == null && !sendQueue.isEmpty()) {
        currSendItem = sendQueue.pop();
        Log.i(TAG, "sending next " + currSendItem.toString());
        doSend();
      }
    }
  }

  /**
   * Returns the complete stream when this packet finishes one, or an empty array when the packet
   * is invalid or bytes are still missing, so an empty result means there is nothing to deliver
   * yet.
   */
  byte[] recv(BluetoothDevice device, byte[] data) {
    Packet pkt = new Packet();
    if (pkt.fromBytes(data) == false) {
      return new byte[0];
    }

    byte[] completeData = new byte[0];

    // A packet whose size equals total carries the whole stream and bypasses the cache.
    if (pkt.size == pkt.total) {
      ExceptionFormatter.logAppended(new StringBuilder("recv full pack "), pkt.toString(), TAG);
      completeData = pkt.data;
    } else {
      ExceptionFormatter.logAppended(new StringBuilder("recv part pack "), pkt.toString(), TAG);
      if (pkt.offset < 0 || pkt.offset > pkt.total - pkt.size) {
        Log.e(TAG, "recv offset error " + pkt.offset);
        return new byte[0];
      }

      // The cache is keyed by the int form of seq, the same value that travels on the wire.
      int cacheKey = (int) pkt.seq;
      DataCache cache = cacheMap.get(cacheKey);
      // A packet whose total differs from the cached buffer length starts the stream over, so
      // stale fragments are not mixed in.
      if (cache != null && cache.buffer.length != pkt.total) {
        Log.w(TAG, "recv total changed for cached stream");
        cacheMap.remove(cacheKey);
        cache = null;
      }
      if (cache == null) {
        // A sender sends one stream at a time, so its unfinished older streams never complete.
        for (int i = cacheMap.size() - 1; i >= 0; i--) {
          if (Objects.equals(cacheMap.valueAt(i).device, device)) {
            cacheMap.removeAt(i);
          }
        }
        cache = new DataCache(pkt.total, cacheKey, device);
        cacheMap.put(cacheKey, cache);
      }

      System.arraycopy(pkt.data, 0, cache.buffer, pkt.offset, pkt.size);
      // Counting newly set bits instead of adding size makes duplicate or overlapping fragments
      // harmless. With total 400, the fragments (0,166), (166,166), (166,166) again and (332,68)
      // add 166, 166, 0 and 68, and the stream completes at 400.
      int receivedBefore = cache.received.cardinality();
      cache.received.set(pkt.offset, pkt.offset + pkt.size);
      cache.total += cache.received.cardinality() - receivedBefore;
      if (pkt.total == cache.total) {
        // Copies out the buffer and drops the cache entry so the seq can be reused.
        completeData = Arrays.copyOf(cache.buffer, cache.total);
        cacheMap.remove(cache.seq);
      } else {
        Log.i(TAG, "waiting for bytes " + (pkt.total - cache.total));
      }
    }
    return completeData;
  }
}
