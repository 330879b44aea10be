package jp.co.fenrovex.bsd.ad.sdk.core.network;

import sellania.printer.canon.transport.PrinterChannel;

/**
 * Class to do Socket Communication.
 */
public class ChmpSocket implements PrinterChannel {

    /** Socket type */
    public static final int TYPE_CONTROL = 0;

    /** Socket type */
    public static final int TYPE_SCAN = 1;

    /** Socket type */
    public static final int TYPE_MASTER = 2;

    /** Read buffer */
    private byte[] mReadBuffer;

    /** WorkBuffer(JNI) */
    private long mWorkAddress;

    /** Socket type */
    private int mType;

    /**
     * Constructor.
     */
    public ChmpSocket(int type) {
        // Only the three TYPE_ constants are accepted, so open() can treat any type that is
        // neither control nor scan as master.
        if (type != TYPE_CONTROL && type != TYPE_SCAN && type != TYPE_MASTER) {
            throw new IllegalArgumentException("Invalid type " + type);
        }
        mType = type;
    }

    /**
     * Close a socket connection.
     */
    @Override
    public void close() {
        // The boolean result of CloseCHMP is dropped, so close() gives no sign of failure.
        CloseCHMP();
    }

    /**
     * Open a socket connection.
     * 
     * @param addressStr IP-Address
     * @return 0: Success, -4: Error
     */
    @Override
    public int open(String addressStr) {
        if (mType == TYPE_CONTROL) {
            // Every native open failure is reported as the same code, -4.
            return OpenCHMPControl(addressStr) ? 0 : -4;
        }
        if (mType == TYPE_SCAN) {
            return OpenCHMPScan(addressStr) ? 0 : -4;
        }
        // TYPE_MASTER
        return OpenCHMPMaster(addressStr) ? 0 : -4;
    }

    /**
     * Read a socket.
     * 
     * @return read data
     */
    @Override
    public byte[] read() {
        // A successful read returns whatever setData last stored, so the native read must call
        // setData before it returns true. A failed read returns null.
        return ReadCHMP() ? mReadBuffer : null;
    }

    /**
     * Set read data to the instance.(It is called from JNI)
     * 
     * @param readBuff read data
     * @param returnval Length of read data.
     */
    public void setData(byte[] readBuff, int returnval) {
        // Each call makes a new array of exactly returnval bytes, so readBuff may be longer than
        // the data. A returnval above readBuff.length, or a negative one, throws.
        mReadBuffer = new byte[returnval];
        System.arraycopy(readBuff, 0, mReadBuffer, 0, returnval);
    }

    /**
     * Write socket
     * 
     * @param data data
     * @param offset offset (not used)
     * @param length Length of data.
     * @return result of the native write
     */
    @Override
    public int write(byte[] data, int offset, int length) {
        // offset is not used. The native write is given data from index 0 with the given length.
        return WriteCHMP(data, length);
    }

    /**
     * Open a CHMP control connection.
     * 
     * @param addressStr IP-Address
     * @return true: Success, false: An error occurred.
     */
    public native boolean OpenCHMPControl(String addressStr);

    /**
     * Open a CHMP scan connection.
     * 
     * @param addressStr IP-Address
     * @return true: Success, false: An error occurred.
     */
    public native boolean OpenCHMPScan(String addressStr);

    /**
     * Open a CHMP master connection.
     * 
     * @param addressStr IP-Address
     * @return true: Success, false: An error occurred.
     */
    public native boolean OpenCHMPMaster(String addressStr);

    /**
     * Read a socket.
     * 
     * @return true: Success, false: An error occurred.
     */
    public native boolean ReadCHMP();

    /**
     * Write socket
     * 
     * @param data data
     * @param length Length of data.
     * @return result of the write
     */
    public native int WriteCHMP(byte[] data, int length);

    /**
     * Close a socket connection.
     * 
     * @return true: Success, false: An error occurred.
     */
    public native boolean CloseCHMP();

}
