/*
 * Turns outgoing byte payloads into link frames and rebuilds payloads from incoming frames. Each
 * frame is a 0x5A start byte, a two-byte length, a control byte, an optional sequence byte, the
 * payload and two CRC bytes. Payloads that would not fit the frame size set by init are split into
 * numbered slices. Incoming bytes are appended as hex text to a buffer kept between calls and
 * walked one frame at a time. Whole payloads and completed slice runs are returned, and an
 * unfinished tail waits for the next call; a bad header clears everything through reset.
 */
package com.hihonor.hwddmp.connection.bluetooth.mbb;

import com.hihonor.hwddmp.utils.HexUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class MbbLinkProtoV2Impl extends MbbLinkProtoManager {
    private static final String TAG = "MbbLinkProtoV2Impl";

    /**
     * Start byte, two length bytes and control byte; when parsing, the same value also serves as
     * the hex-character width of the two CRC bytes.
     */
    private static final int LINK_HEADER_LENGTH = 4;

    private static final int LINK_CONTROL_LENGTH = 1;

    /**
     * Only the low two bits of the control byte are kept: 0 is an unsliced frame, 1 a first slice,
     * 2 a middle slice, 3 the last slice.
     */
    private static final int LINK_CONTROL_FSN_MASK = 3;

    private static final int LINK_CRC_LENGTH = 2;

    private static final int LINK_SOP_LENGTH = 1;

    private static final int LINK_FSN_LENGTH = 1;

    private static final int LINK_LEN_LENGTH = 2;

    // Maximum frame size, set by init()
    private int maxFrameSize = -1;

    /**
     * Full byte size of the frame being waited for, start byte and CRC included; it is only used
     * to derive mV2LeftDataLen.
     */
    private int mV2TotalDataLen = 0;

    /**
     * Bytes still missing from that frame; while an incoming chunk is smaller than this, the chunk
     * is only buffered.
     */
    private int mV2LeftDataLen = 0;

    /**
     * Received bytes not yet consumed, as hex text with two characters per byte.
     */
    private String mV2DataContent = "";

    /**
     * Hex payloads of the slices received so far, kept between calls until a control-3 slice
     * arrives or reset runs.
     */
    private final StringBuilder appPacket = new StringBuilder();

    private static final int LINK_FRAME_RECEIVE_ALL = 3;

    private static final int Convert_RADIX_16 = 16;

    @Override
    public void init(MbbLinkProtoArgv linkProtoArgv) {
        maxFrameSize = linkProtoArgv.getMaxFrameSize();
    }

    // Positions are in hex characters, two per byte
    private int parsePacketControl(String mV2DataContent, int i) {
        // Eight hex characters (four header bytes) are needed from i; -1 tells the caller the
        // header is not complete yet.
        if (mV2DataContent.length() < i + LINK_HEADER_LENGTH * 2) {
            return -1;
        } else {
            String control =
                    mV2DataContent.substring(
                            i + (LINK_SOP_LENGTH + LINK_LEN_LENGTH) * 2, i + LINK_HEADER_LENGTH * 2);
            return Integer.parseInt(control, Convert_RADIX_16) & LINK_CONTROL_FSN_MASK;
        }
    }

    private int parsePacketLen(String mV2DataContent, int i) {
        // The two length bytes sit at characters i+2 to i+6 and are read as one big-endian number.
        if (mV2DataContent.length() < i + (LINK_HEADER_LENGTH - LINK_CONTROL_LENGTH) * 2) {
            LogUtil.d(
                    TAG,
                    "parsePacketLen invalid length is  "
                            + mV2DataContent.length()
                            + "pos is"
                            + (i + (LINK_HEADER_LENGTH - LINK_CONTROL_LENGTH) * 2));
            return -1;
        }
        String pktLen =
                mV2DataContent.substring(
                        i + LINK_SOP_LENGTH * 2, i + (LINK_HEADER_LENGTH - LINK_CONTROL_LENGTH) * 2);
        return Integer.parseInt(pktLen, Convert_RADIX_16);
    }

    private void unpackHavingSlice(int dataLen, byte[] data, ArrayList<byte[]> appList) {
        LogUtil.d(TAG, "unpackHavingSlice: max: " + maxFrameSize);
        // Each slice frame must fit maxFrameSize after seven bytes of overhead; with a
        // maxFrameSize of 20, each slice carries up to 13 payload bytes.
        int sliceLen = maxFrameSize - LINK_HEADER_LENGTH
                - LINK_SOP_LENGTH - LINK_CRC_LENGTH;
        if (sliceLen <= 0) {
            LogUtil.i(
                    TAG, "unpackHavingSlice: Invalid maxFrameSize, value = "
                            + maxFrameSize);
            return;
        }
        // Rounds up, so 30 bytes with 13-byte slices gives 3 slices of 13, 13 and 4 bytes.
        int linkPartCount = (int) Math.ceil((double) dataLen / (double) sliceLen);

        for (int i = 0; i < linkPartCount; i++) {
            int partDataLen;
            if (i == linkPartCount - 1) {
                partDataLen = dataLen - (i * sliceLen);
            } else {
                partDataLen = sliceLen;
            }
            int appSlicePartLen = partDataLen + LINK_LEN_LENGTH
                    + LINK_FSN_LENGTH + LINK_CONTROL_LENGTH
                    + LINK_SOP_LENGTH;
            ByteBuffer appSlicePart = ByteBuffer.allocate(appSlicePartLen + LINK_CRC_LENGTH);
            appSlicePart.put((byte) 0x5A);
            // The length field counts the control byte, the sequence byte and the slice payload,
            // but not the start byte, itself or the CRC.
            String length = HexUtils.int16ToHex(partDataLen + LINK_FSN_LENGTH + LINK_CONTROL_LENGTH);
            appSlicePart.put(HexUtils.hexToBytes(length));
            byte control;
            if (i == 0) {
                control = (byte) 0x01;
            } else if (i < linkPartCount - 1) {
                control = (byte) 0x02;
            } else {
                control = (byte) 0x03;
            }
            appSlicePart.put(control);
            // The sequence byte is the slice index cast to a byte.
            appSlicePart.put((byte) i);
            int startOffset = i * sliceLen;
            appSlicePart.put(Arrays.copyOfRange(data, startOffset, startOffset + partDataLen));
            // The CRC is taken over the buffer from offset 0 for appSlicePartLen bytes, i.e.
            // everything written before it.
            appSlicePart.put(MbbCRCUtils.getCRC(appSlicePart, 0, appSlicePartLen));
            ((Buffer) appSlicePart).flip();
            // The buffer was allocated to the exact frame size, so the backing array is the
            // finished frame.
            appList.add(appSlicePart.array());
        }
    }

    private void unpackNoSlice(int dataLen, byte[] data, ArrayList<byte[]> appList) {
        int appSlicePartLen = dataLen + LINK_LEN_LENGTH + LINK_CONTROL_LENGTH + LINK_SOP_LENGTH;
        ByteBuffer appSlicePart = ByteBuffer.allocate(appSlicePartLen + LINK_CRC_LENGTH);
        appSlicePart.put((byte) 0x5A);
        // The length field is the payload plus one byte for the control byte, so the whole frame
        // is dataLen + 6 bytes.
        String length = HexUtils.int16ToHex(dataLen + LINK_FSN_LENGTH);
        appSlicePart.put(HexUtils.hexToBytes(length));
        byte control = 0;
        appSlicePart.put(control);
        appSlicePart.put(data);
        appSlicePart.put(MbbCRCUtils.getCRC(appSlicePart, 0, appSlicePartLen));
        ((Buffer) appSlicePart).flip();
        appList.add(appSlicePart.array());
    }

    @Override
    public synchronized ArrayList<byte[]> parseResponsePacket(byte[] data) {
        if (data == null || data.length <= 0) {
            LogUtil.i(TAG, "parseResponsePacket: invalid argument.");
            return null;
        }
        // The new bytes join any unconsumed tail, so a frame split across calls is read from its
        // start.
        mV2DataContent += HexUtils.byteToHex(data);
        String dataContent = mV2DataContent;

        // A frame is still incomplete; the counter shrinks and nothing is returned until enough
        // bytes have arrived.
        if (mV2LeftDataLen > data.length) {
            LogUtil.i(TAG, "parseResponsePacket: data len less than mV2LeftDataLen.");
            mV2LeftDataLen -= data.length;
            return null;
        }

        ArrayList<byte[]> dataList = new ArrayList<>();
        int i = 0;
        int payloadLen;
        String appPayload;
        int appPayloadStartPos;
        int appPayloadEndPos;
        int bufLen = dataContent.length();
        // Each frame that is read moves i to that frame's end, at most bufLen, so the loop stops
        // at the control < 0 branch or a return.
        while (i <= bufLen) {
            int control_bble = 0;
            control_bble = parsePacketControl(dataContent, i);
            if (control_bble < 0) {
                // Fewer than four header bytes remain; they are kept for the next call, or the
                // buffer becomes empty when i reached bufLen.
                mV2DataContent = dataContent.substring(i);
                mV2TotalDataLen = 0;
                mV2LeftDataLen = 0;
                if (!mV2DataContent.equals("")) {
                    LogUtil.i(TAG,
                            "parseResponsePacket control less than 0 position = " + i);
                }
                break;
            }
            // Anything but the 0x5A start byte at a frame boundary drops all buffered data and
            // pending slices.
            if (!dataContent.startsWith("5A", i)) {
                LogUtil.i(TAG,
                        "parseResponsePacket: invalid packet header, position = " + i);
                reset();
                return null;
            }
            int packetLen = parsePacketLen(dataContent, i);
            if (control_bble == 0) {
                // Payload begins after start, length and control bytes; with packetLen 5, an
                // unsliced frame's payload takes 4 bytes and the frame takes 10 bytes with CRC.
                appPayloadStartPos = i + (LINK_SOP_LENGTH + LINK_LEN_LENGTH
                        + LINK_CONTROL_LENGTH) * 2;
                // End of payload, CRC excluded
                appPayloadEndPos = i + (packetLen + LINK_SOP_LENGTH + LINK_LEN_LENGTH) * 2;

                // LINK_HEADER_LENGTH: bufLen shall > appPayloadEndPos + LINK_CRC_LENGTH
                if (appPayloadEndPos + LINK_HEADER_LENGTH > bufLen) {
                    // Incomplete frame: with packetLen 5 the total is 10 bytes, so if 6 are held,
                    // 4 are still awaited.
                    mV2TotalDataLen = packetLen + LINK_SOP_LENGTH + LINK_LEN_LENGTH + LINK_CRC_LENGTH;
                    mV2DataContent = dataContent.substring(i);
                    mV2LeftDataLen = mV2TotalDataLen - mV2DataContent.length() / 2;
                    break;
                }
                // A length below 1 leaves no room for the control byte.
                if (appPayloadStartPos > appPayloadEndPos) {
                    LogUtil.i(TAG,
                            "parseResponsePacket: invalid payload position, start = "
                                    + appPayloadStartPos + ", end = " + appPayloadEndPos);
                    reset();
                    return null;
                }
                appPayload = dataContent.substring(appPayloadStartPos, appPayloadEndPos);
                dataList.add(HexUtils.hexToBytes(appPayload));
            } else {
                LogUtil.i(TAG, "parseResponsePacket multi package.");
                // Slice frames also carry a sequence byte, which is skipped and not compared with
                // the slice order.
                appPayloadStartPos = i + (LINK_SOP_LENGTH + LINK_LEN_LENGTH + LINK_CONTROL_LENGTH
                        + LINK_FSN_LENGTH) * 2;
                // End of payload, CRC excluded
                appPayloadEndPos = i + (packetLen + LINK_SOP_LENGTH + LINK_LEN_LENGTH) * 2;

                // LINK_HEADER_LENGTH: bufLen shall > appPayloadEndPos + LINK_CRC_LENGTH
                if (appPayloadEndPos + LINK_HEADER_LENGTH > bufLen) {
                    LogUtil.i(TAG, "parseResponsePacket: bufLen less than endPosition.");
                    mV2TotalDataLen = packetLen + LINK_SOP_LENGTH + LINK_LEN_LENGTH + LINK_CRC_LENGTH;
                    mV2DataContent = dataContent.substring(i);
                    mV2LeftDataLen = mV2TotalDataLen - mV2DataContent.length() / 2;
                    break;
                }
                // A length below 2 leaves no room for the control and sequence bytes.
                if (appPayloadStartPos > appPayloadEndPos) {
                    LogUtil.d(TAG,
                            "parseResponsePacket: invalid payload position, start = "
                                    + appPayloadStartPos + ", end = " + appPayloadEndPos);
                    reset();
                    return null;
                }

                appPayload = dataContent.substring(appPayloadStartPos, appPayloadEndPos);
                appPacket.append(appPayload);
                // Only the last slice releases the joined payload; slices with control 1 or 2 just
                // add to it.
                if (control_bble == LINK_FRAME_RECEIVE_ALL) {
                    dataList.add(HexUtils.hexToBytes(appPacket.toString()));
                    appPacket.setLength(0);
                }
            }
            // Skips past the payload and the two CRC bytes, which are not checked here.
            i = i + (packetLen + LINK_SOP_LENGTH + LINK_LEN_LENGTH + LINK_CRC_LENGTH) * 2;
        }
        return dataList;
    }

    @Override
    public void reset() {
        // Drops buffered input, wait counters and any partly joined slices.
        mV2DataContent = "";
        mV2LeftDataLen = 0;
        mV2TotalDataLen = 0;
        appPacket.setLength(0);
    }

    @Override
    public ArrayList<byte[]> wrapRequestPacket(byte[] data) {
        if (data == null || data.length <= 0) {
            LogUtil.e(TAG, "wrapRequestPacket: invalid parameter.");
            return null;
        }
        if (maxFrameSize <= 0) {
            LogUtil.e(TAG, "wrapRequestPacket: invalid maxFrameSize.");
            return null;
        }

        ArrayList<byte[]> appList = new ArrayList<>();
        // With a maxFrameSize of 20, 14 bytes fit one 20-byte frame; 15 bytes are split into
        // slices of 13 and 2.
        if (data.length + LINK_HEADER_LENGTH + LINK_CRC_LENGTH > maxFrameSize) {
            unpackHavingSlice(data.length, data, appList);
        } else {
            unpackNoSlice(data.length, data, appList);
        }
        return appList;
    }
}
