/*
 * StubChannel variant whose sends and closes use the data bus's sheer calls, plus a BLE send aimed
 * at one MLCharacteristic. Besides the base parcel fields, it carries the peer device id, both bus
 * names and the group id as four trailing strings. readFromParcel first fills these from the JSON
 * properties through setChannelProp; the trailing strings, read afterwards, replace whatever the
 * properties gave.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.hihonor.hwddmp.sessionservice.NearbyInterface;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * The app side of a sheer channel (BLE / BR / MagicLink links the data bus holds): messages go
 * to the data bus, to one characteristic of the peer when given.
 */
public class SheerChannel extends StubChannel implements IChannelExBle {
    public static final Parcelable.Creator<SheerChannel> CREATOR = new Parcelable.Creator<SheerChannel>() {
        @Override
        public SheerChannel createFromParcel(Parcel in) {
            SheerChannel channel = new SheerChannel();
            // The four strings read next overwrite the values readFromParcel took from the
            // properties, including with null when the sender held null.
            channel.readFromParcel(in);
            channel.peerDeviceId = in.readString();
            channel.peerBusName = in.readString();
            channel.myBusName = in.readString();
            channel.groupId = in.readString();
            return channel;
        }

        @Override
        public SheerChannel[] newArray(int size) {
            return new SheerChannel[size];
        }
    };

    private static final String TAG = "SheerChannel";
    /**
     * Timeout used for every characteristic send; the base send path uses the caller's timeout
     * instead.
     */
    private static final int SEND_TIMEOUT = 0;

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setMyBusName(String myBusName) {
        this.myBusName = myBusName;
    }

    public void setPeerBusName(String peerBusName) {
        this.peerBusName = peerBusName;
    }

    public void setPeerDeviceId(String peerDeviceId) {
        this.peerDeviceId = peerDeviceId;
    }

    @Override
    protected int sendToBus(byte[] data, int offset, int len, int timeout) throws RemoteException {
        IDataBus bus = NearbyInterface.getInstance().getDataBus();
        if (bus == null) {
            return -1;
        }
        // The len bytes starting at offset are always copied, even when they span the whole array.
        byte[] buf = new byte[len];
        System.arraycopy(data, offset, buf, 0, len);
        return bus.sendMessage(channelId, buf, timeout);
    }

    @Override
    public int sendBytes(MLCharacteristic characteristic, byte[] data) {
        // Unlike send, this path checks only that the channel is alive, not that it was enabled.
        if (!isAlive()) {
            return -1;
        }
        IDataBus bus = NearbyInterface.getInstance().getDataBus();
        try {
            return bus == null ? -1 : bus.sendMessageExMLink(channelId, characteristic, data, SEND_TIMEOUT);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "sendBytes: data bus died");
            return -1;
        }
    }

    @Override
    protected int closeOnBus() throws RemoteException {
        IDataBus bus = NearbyInterface.getInstance().getDataBus();
        return bus == null ? -1 : bus.closeSheerChannel(channelId);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(peerDeviceId);
        out.writeString(peerBusName);
        out.writeString(myBusName);
        out.writeString(groupId);
    }
}
