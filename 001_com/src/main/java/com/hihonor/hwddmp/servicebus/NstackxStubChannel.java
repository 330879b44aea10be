/*
 * StubChannel variant whose sends, closes and link-quality query go to the data bus's nstackx
 * calls, keyed by channelId. It adds a sessionId that travels in the parcel ahead of the fields
 * StubChannel writes, which is why the Creator reads it first.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.hihonor.hwddmp.sessionservice.NearbyInterface;

/**
 * The app side of an nstackx channel: messages go to the data bus's nstackx session.
 */
public class NstackxStubChannel extends StubChannel {
    public static final Parcelable.Creator<NstackxStubChannel> CREATOR =
        new Parcelable.Creator<NstackxStubChannel>() {
            @Override
            public NstackxStubChannel createFromParcel(Parcel in) {
                NstackxStubChannel channel = new NstackxStubChannel();
                // sessionId must be read before readFromParcel because writeToParcel writes it
                // before the base fields.
                channel.sessionId = in.readInt();
                channel.readFromParcel(in);
                return channel;
            }

            @Override
            public NstackxStubChannel[] newArray(int size) {
                return new NstackxStubChannel[size];
            }
        };

    private int sessionId;

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The link quality the nstackx session reports, "" when the data bus can't be reached.
     */
    public String getQoEInfo() {
        IDataBus bus = NearbyInterface.getInstance().getDataBus();
        try {
            return bus == null ? "" : bus.getNstackxQoEInfo(channelId);
        } catch (RemoteException e) {
            return "";
        }
    }

    @Override
    protected int sendToBus(byte[] data, int offset, int len, int timeout) throws RemoteException {
        IDataBus bus = NearbyInterface.getInstance().getDataBus();
        if (bus == null) {
            return -1;
        }
        // The slice is always copied into a new array of len bytes, so the message carries offset
        // 0 and length len; for a 10-byte array with offset 4 and len 6, the bus gets a 6-byte
        // buffer.
        byte[] buf = new byte[len];
        System.arraycopy(data, offset, buf, 0, len);
        StubMessage message = new StubMessage();
        message.setBuf(buf);
        message.setOffset(0);
        message.setLength(len);
        return bus.sendNstackxMessage(channelId, message);
    }

    @Override
    protected int closeOnBus() throws RemoteException {
        IDataBus bus = NearbyInterface.getInstance().getDataBus();
        return bus == null ? -1 : bus.closeNstackxChannel(channelId);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(sessionId);
        super.writeToParcel(out, flags);
    }
}
