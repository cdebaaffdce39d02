/*
 * Frames and decodes the binary packets exchanged with a sensor device, and builds the packets
 * sent back to it. Every packet starts with a four-byte magic value and a 20-byte little-endian
 * header. The header holds version, type, total length, counter, a one-byte XOR checksum and a
 * session size. Incoming packets follow a fixed order: readHeader validates a header and allocates
 * the body buffer, read is fed body bytes until readCompleted is true, and readPacket decodes the
 * body by type and then clears the init flag so the next header can start. Output builders reuse
 * the version and counter of the last header read.
 */
package com.pd.golfapp.bt;

import com.pd.golfapp.jni.SwingDataParseByNative;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One instance holds the state of one packet in progress. The calibration arrays, sampling rate
 * and device version are static, so every instance shares them, and whichever instance last
 * decodes a first-session-head packet overwrites them.
 */
public class BluetoothDataParser {

    private static String TAG = "BTDataParser";
    private static final boolean LOG_ENABLED = false;

    // packet type
    public static final int PACKET_TYPE_INVALID = 0;
    /**
     * Incoming types sit at 127 and below, outgoing types at 129 and above.
     */
    public static final int PACKET_TYPE_FIRST_SESSION_HEAD = 1;
    public static final int PACKET_TYPE_SESSION_DATA = 2;
    public static final int PACKET_TYPE_ERROR_ACK = 3;
    public static final int PACKET_TYPE_ALIVE_PING = 4;
    public static final int PACKET_TYPE_REPLY_ACCEL_DATA = 5;
    public static final int PACKET_TYPE_TEST_MODE = 6;
    public static final int PACKET_TYPE_REQ_RECONNECT = 7;
    public static final int PACKET_TYPE_REQ_FW_BATTERY = 8;
    public static final int PACKET_TYPE_ERROR = 127;

    public static final int PACKET_TYPE_OUT_REQUEST_SECTION	= 129;
    public static final int PACKET_TYPE_OUT_TRANSFER_ACK = 130;
    public static final int PACKET_TYPE_OUT_GET_HEADER_INFO = 131;
    public static final int PACKET_TYPE_OUT_ALIVE_ACK = 132;
    public static final int PACKET_TYPE_OUT_DEVICE_OFF = 133;
    public static final int PACKET_TYPE_OUT_REQ_ACCEL_DATA = 134;
    public static final int PACKET_TYPE_OUT_ERROR = 255;

    // err code type
    public static final int ERROR_CODE_NONE	= -1;
    public static final int ERROR_CODE_GENERAL = 0;
    public static final int ERROR_CODE_PACKET_LOSS = 1;
    public static final int ERROR_CODE_CHECKSUM = 2;
    public static final int ERROR_CODE_INVALID_SEQUENCE_NUM = 3;
    public static final int ERROR_CODE_INVALID_COUNTER = 4;
    public static final int ERROR_CODE_INVALID_PROTOCOL_VERSION = 5;
    public static final int ERROR_CODE_INVALID_DATA_PACKET = 6;
    public static final int ERROR_CODE_HEAD_LOSS = 7;
    public static final int ERROR_CODE_UNSUPPORT_PACKET_VERSION = 8;
    public static final int ERROR_CODE_INCOMPLETE = 9;

    // header field offsets
    private static final int VERSION_OFFSET = 4;
    private static final int TYPE_OFFSET = 6;
    private static final int LENGTH_OFFSET = 8;
    private static final int COUNTER_OFFSET = 10;
    private static final int CHECKSUM_OFFSET = 12;
    private static final int SESSION_SIZE_OFFSET = 14;

    /**
     * getOutput rejects session ids of 15 or more.
     */
    public static final int TOTALSESSION = 15;

    /**
     * 24 bytes: a 20-byte header plus four payload bytes, the size of the section request built by
     * getOutput.
     */
    public static final int HEADER_SIZE_ERROR = 0x18;
    /**
     * 44 bytes: a 20-byte header plus the 24-byte first-session-head body that checkValidHeader
     * accepts.
     */
    public static final int FIRST_HEADER_SIZE = 0x2c;
    public static final int HEADER_SIZE = 0x14;
    public static final int DEFAULT_PACKET_VERSION = 0x02; //v2
    public static final int MAX_SUPPORT_PACKET_VERSION = 0x03; //v3
    /**
     * readHeader accepts only the versions in this list. Version 3 or above is needed for gyro
     * offsets and for the firmware/battery reply.
     */
    public static final int[] SUPPORT_PACKET_VERSION_LIST= {DEFAULT_PACKET_VERSION, MAX_SUPPORT_PACKET_VERSION};

    private static final byte[] MAGIC_VALUE = { 0x50, 0x44, 0x50, 0x4B };
    private boolean isUsingBtProtocol = false;

    //============================================
    private final byte[] dataHeader = {(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,0x00,0x01};
    /**
     * isReachEndOfData looks for these twelve bytes as a consecutive run anywhere in a packet.
     */
    private final byte[] dataEndMarker = {(byte) 0xFF,0x07,0x00,(byte) 0x80,(byte) 0xFF,0x07,0x00,(byte) 0x80,(byte) 0xFF,0x7F,0x00, (byte) 0x80};
    /**
     * Grows through addReceivedData until cleared. The getter returns this same list, so callers
     * see later additions.
     */
    private ArrayList<Byte> mReceivedDataByteArray = new ArrayList<Byte>();

    private boolean mInit = false;
    /**
     * Keeps the last accepted version. readHeader compares it with each incoming version, and
     * every output message carries it.
     */
    private int mPacketVersion = DEFAULT_PACKET_VERSION;
    /**
     * Stays -1 until a packet carrying a battery reading is decoded.
     */
    private int mBatteryLevel = -1;

    private int mTotalSession = 0;		// total number of sessions on device
    private int mNewestSession = 0;		// the newest session number on device
    private int mSessionSegment = 0;	// the segment number of the requested session

    private int mType = 0;			// original type
    /**
     * The header length field minus the 20 header bytes, so a length field of 52 gives a 32-byte
     * body.
     */
    private int mDataLength = 0; 	// body length
    /**
     * The body length minus 8, the battery and segment words that precede the samples in a session
     * data body.
     */
    private int mRawDataLength = 0; // raw data length
    private int mCounter = 0;
    private int mReadLength = 0;
    private byte mChecksum = 0;
    /**
     * Sized by checkValidHeader when an accelerometer reply is accepted.
     */
    private int[] mTestModeData;
    private byte[] mData = null;	// body data
    private byte[] mRawData = null;

    private boolean mFinish = false;
    private int mErrCode = ERROR_CODE_NONE;

    private int mSessionSize = 0;
    private String packetHeadDebugMsg;

    private static String sDeviceVersion = null;
    private static int[] AccelerometerOffset = new int[3];
    private static int[] AccelerometerScale = new int[3];
    private static int[] GyroOffset = new int[3];
    private static int[] GyroScale = new int[3];
    private static int intDeviceSensorSamplingRate = 0;

    public BluetoothDataParser(boolean usingBtProtocol) {
        isUsingBtProtocol = usingBtProtocol;
    }

    /**
     * Appends the first size bytes of receiveBuf one at a time. A size larger than the buffer
     * throws ArrayIndexOutOfBoundsException.
     */
    public void addReceivedData(byte[] receiveBuf, int size){
        for(int i=0; i<size; i++){
            mReceivedDataByteArray.add(receiveBuf[i]);
        }
    }

    /**
     * Turns both arrays into decimal text so a substring search can find the marker as a
     * consecutive run. Brackets are stripped so the marker can match in the middle of the packet.
     * A null packet returns false.
     */
    public boolean isReachEndOfData(byte[] packet) {
        if(packet != null) {
            String packetString = removeArrayBrackets(Arrays.toString(packet));
            String eomString = removeArrayBrackets(Arrays.toString(dataEndMarker));

            if (packetString.contains(eomString)) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<Byte> getReceivedDataByteArray() {
        return mReceivedDataByteArray;
    }

    public void clearReceivedData(){
        mReceivedDataByteArray.clear();
    }

    /**
     * Drops the first and last characters, the brackets that Arrays.toString adds, so "[]" becomes
     * an empty string.
     */
    private static String removeArrayBrackets (String str){
        return str.subSequence(1, str.length() - 1).toString();
    }
    //============================================

    public int getTotalSession() {
        return mTotalSession;
    }

    public int getErrorCode() {
        return mErrCode;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /**
     * Returns the live static array, not a copy, so writes by a caller reach every instance.
     */
    public static int[] getAccelerometerOffset() {
        return AccelerometerOffset;
    }

    public static int[] getAccelerometerScale() {
        return AccelerometerScale;
    }

    public static int[] getGyroOffset() {
        return GyroOffset;
    }

    public static int[] getGyroScale() {
        return GyroScale;
    }

    public static int getDeviceSensorSamplingRate() {
        return intDeviceSensorSamplingRate;
    }

    public boolean isInit () {
        return mInit;
    }

    /**
     * Copies up to count bytes from the start of buf into mData after the bytes already read, so
     * each call must pass only body bytes. Returns 0 before a valid header or once the body is
     * full. For a 30-byte body fed in calls of 20 bytes, the first call returns 20 and the second
     * 10.
     */
    public int read(byte[] buf, int count) {
        if (!mInit) {
            return 0;
        }
        int unReadDataLength = mDataLength - mReadLength;
        if(unReadDataLength > 0) {
            int readDataLength = Math.min(count, unReadDataLength);
            System.arraycopy(buf, 0, mData, mReadLength, readDataLength);
            mReadLength += readDataLength;
            return readDataLength;
        }
        else {
            return 0;
        }
    }

    /**
     * For a zero-length body this is true right after readHeader.
     */
    public boolean readCompleted () {
        return !(mReadLength < mDataLength);
    }

    /**
     * readPacket() should only be invoked when
     * readCompleted() == true. This is to read the
     * information that is only valid when a packet
     * has been completely read.
     *
     * @return The number of bytes that has been read
     */
    public int readPacket() {
        // mType, mDataLength and mPacketVersion come from the last readHeader. Anything that
        // rewrites them, such as getPacketInfoMsg, must not run between readHeader and this call.
        switch (mType) {
            case PACKET_TYPE_FIRST_SESSION_HEAD:
            {
                // Body layout: version text in bytes 0-3, battery 4-7, accelerometer offsets 8-13,
                // session count 14-15, newest session 16-17 and accelerometer scales 18-23. A v3
                // body adds gyro offsets in 24-29.
                sDeviceVersion = readMultiBytesString(mData, 0, 4);

                mBatteryLevel = convertBatteryLevel(mData, 4, 4);

                //read accelerometer offset
                for (int i=0; i<3; i++) {
                    AccelerometerOffset[i] = readMultiBytesInt(mData,8+(2*i),2);					//read accel X,Y,Z offset
                    // Sign-extends a 16-bit reading: 0xFFFE reads as 65534, which exceeds 32768
                    // and becomes 65534 - 65536 = -2.
                    if (AccelerometerOffset[i] > Math.pow(2, 16-1)) {
                        AccelerometerOffset[i] = AccelerometerOffset[i] - (int) Math.pow(2, 16);	//two's complement
                    }
                }

                //read amount of sessions on device
                mTotalSession = readMultiBytesInt(mData, 14, 2);
                //read newest session number
                mNewestSession = readMultiBytesInt(mData, 16, 2);
                for (int i=0; i<3; i++) {
                    AccelerometerScale[i] = readMultiBytesInt(mData,18+(2*i),2);
                }

                // Only a 30-byte body carries gyro offsets. The 24-byte layout falls to the else
                // branch, which sets offset 0 and scale 5143 for every axis.
                if(mPacketVersion >= 0x03 && mDataLength >= 30) {
                    //read gyro offset
                    for (int i=0; i<3; i++) {
                        GyroOffset[i] = readMultiBytesInt(mData,24+(2*i),2);					//read gyro X,Y,Z offset
                        if (GyroOffset[i] > Math.pow(2, 16-1)) {
                            GyroOffset[i] = GyroOffset[i] - (int) Math.pow(2, 16);	//two's complement
                        }
                    }

                    // Gyro scales and the sampling rate need a body of at least 38 bytes;
                    // otherwise every gyro scale is set to 5143.
                    if(mPacketVersion >= 0x04 && mDataLength >= 38) {
                        //read gyro scale
                        for (int i = 0; i < 3; i++) {
                            GyroScale[i] = readMultiBytesInt(mData,30+(2*i),2);
                        }

                        intDeviceSensorSamplingRate = readMultiBytesInt(mData, 36, 2);
                    } else {
                        //default gyro scale for v3
                        for (int i=0; i<3; i++) {
                            GyroScale[i] = 5143;
                        }
                    }
                } else {
                    //default gyro offset/scale below v3
                    for (int i=0; i<3; i++) {
                        GyroOffset[i] = 0;
                        GyroScale[i] = 5143;
                    }
                }
                break;
            }
            case PACKET_TYPE_SESSION_DATA:
            {
                // Session data body: battery in bytes 0-3, segment number in 4-7, and samples from
                // byte 8 on, copied into mRawData at the length set from the header.
                mBatteryLevel = convertBatteryLevel(mData, 0, 4);
                mSessionSegment = readMultiBytesInt(mData, 4, 4);
                if(mData != null && mRawData != null) {
                    System.arraycopy(mData, 8, mRawData, 0, mRawData.length);
                }
                break;
            }
            case PACKET_TYPE_ALIVE_PING:
            {
                // A ping body is either empty or a 4-byte battery reading, and only the latter
                // updates mBatteryLevel.
                if (mDataLength == 4) { // cover if dummy (length 0)
                    mBatteryLevel = convertBatteryLevel(mData, 0, 4);
                }
                break;
            }
            case PACKET_TYPE_REPLY_ACCEL_DATA:
            {
                // Each entry is a 2-byte little-endian value read as unsigned, so a 12-byte body
                // fills six entries from bytes 0-11.
                for(int i=0; i<mTestModeData.length; i++){
                    mTestModeData[i] = readMultiBytesInt(mData, i*2, 2);
                }
                break;
            }
            case PACKET_TYPE_ERROR:
            {
                // The device's own 4-byte error code replaces the mErrCode that checkValidHeader
                // set.
                mErrCode = readMultiBytesInt(mData, 0, 4);
                break;
            }
            case PACKET_TYPE_REQ_FW_BATTERY:
            {
                // checkValidHeader already rejects this type below v3, so this guard repeats that
                // rule.
                if (mPacketVersion >= 0x03) {
                    sDeviceVersion = readMultiBytesString(mData, 0, 4);
                    mBatteryLevel = convertBatteryLevel(mData, 4, 4);
                }
                break;
            }
        }

        // Clearing mInit here is what lets readHeader accept the next header; until then
        // readHeader reports head loss.
        mFinish = true;
        mInit = false;	// the next readHeader starts a new packet
        // After a full read this equals the body length.
        return mReadLength;
    }

    public int[] getTestModeData(){
        return mTestModeData;
    }

    public int receivedPacketType() {
        return mType;
    }

    public String getLastPacketHeadDebugMsg() {
        return packetHeadDebugMsg;
    }

    /**
     * Reads length bytes little-endian by writing them as hex from the last byte down. For
     * example, bytes 10 0E 00 00 give "00000e10", which parses to 3600. A 4-byte value whose top
     * byte is 0x80 or above exceeds int range, and Integer.parseInt throws NumberFormatException.
     */
    public int convertBatteryLevel(byte[] batteryBuffer,int offset, int length){
        String hexString = "";
        for(int i=length-1; i>=0; i--){
            String s = Integer.toHexString(batteryBuffer[offset+i]&0xFF);
            s = (s.length()==1?"0"+s:s);
            hexString += s;
        }
        int batteryLevel = Integer.parseInt(hexString, 16);
        return batteryLevel;
    }

    /**
     * Writes type, lengths, counter and checksum into the same fields readHeader sets, but not the
     * version or session size, which it reports as last stored. Returns the fixed fallback text
     * when the magic value is missing or size is under 20.
     */
    public String getPacketInfoMsg(byte[] packet, int size) {
        String packetInfo = "Not a valid packet header";
        if (isHead(packet) && size >= HEADER_SIZE)
        {
            byte tmpHeader[] = new byte[HEADER_SIZE];
            System.arraycopy(packet, 0, tmpHeader, 0, HEADER_SIZE);
            mType = readMultiBytesInt(tmpHeader, TYPE_OFFSET, 2);
            mDataLength = readMultiBytesInt(tmpHeader, LENGTH_OFFSET,
                    2) - HEADER_SIZE;
            mRawDataLength = mDataLength - 8;
            mCounter = readMultiBytesInt(tmpHeader, COUNTER_OFFSET, 2);
            mChecksum = (byte) readMultiBytesInt(tmpHeader, CHECKSUM_OFFSET, 1);
            packetInfo = String.format("Version = %d\nType = 0x%02x\nDataLength = %d\nCounter = %d\n" +
                            "Checksum = %x\nSessionSize = %d\nRemain SessionSize(calculate by app) = %d\n",
                    mPacketVersion, mType, mDataLength, mCounter,
                    mChecksum, readMultiBytesInt(tmpHeader, SESSION_SIZE_OFFSET, 2), mSessionSize);
        }
        return packetInfo;
    }

    /**
     * Accepts a header only when no packet is in progress, the magic value is present and at least
     * 20 bytes are given. Otherwise it sets head loss and returns mInit, which stays true while a
     * packet is still being read.
     */
    public boolean readHeader(byte[] buf, int count) {
        byte tmpHeader[];
        int readSize = Math.min(count, buf.length);

        if (!mInit && isHead(buf) && readSize >= HEADER_SIZE) {
            mErrCode = ERROR_CODE_NONE;
            tmpHeader = new byte[HEADER_SIZE];
            System.arraycopy(buf, 0, tmpHeader, 0, HEADER_SIZE);
            int version = readMultiBytesInt(tmpHeader, VERSION_OFFSET, 2);
            // An unlisted version leaves mPacketVersion at its previous value, so the mismatch
            // test below catches it before any other field is decoded.
            for (int supportVersion : SUPPORT_PACKET_VERSION_LIST) {
                if (version == supportVersion) {
                    mPacketVersion = version;
                    break;
                }
            }
            if (mPacketVersion != version) {
                mErrCode = ERROR_CODE_UNSUPPORT_PACKET_VERSION;
                return false;
            }
            mType = readMultiBytesInt(tmpHeader, TYPE_OFFSET, 2);
            mDataLength = readMultiBytesInt(tmpHeader, LENGTH_OFFSET,
                    2) - HEADER_SIZE;
            mRawDataLength = mDataLength - 8;
            mCounter = readMultiBytesInt(tmpHeader, COUNTER_OFFSET, 2);
            mChecksum = (byte) readMultiBytesInt(tmpHeader, CHECKSUM_OFFSET, 1);
            mSessionSize = readMultiBytesInt(tmpHeader, SESSION_SIZE_OFFSET, 2);
            packetHeadDebugMsg = String.format("Version = %d Type = 0x%02x DataLength = %d Counter = %d Checksum = %x SessionSize = %d Remain SessionSize(calculate by app) = %d ",
                    mPacketVersion, mType, mDataLength, mCounter, mChecksum,
                    readMultiBytesInt(tmpHeader, SESSION_SIZE_OFFSET, 2), mSessionSize);

            // Only a header that passes the checksum and the per-type length check allocates the
            // body and sets mInit. On failure mErrCode holds the reason, and the fields above
            // still describe the rejected header.
            if (checkValidHeader(buf, readSize)) {
                mFinish = false;
                mData = new byte[mDataLength];
                // mRawData is replaced only for bodies longer than 8 bytes; otherwise it keeps the
                // array from an earlier packet.
                if (mRawDataLength > 0) {
                    mRawData = new byte[mRawDataLength];
                }
                mReadLength = 0;
                mInit = true;
            }
        } else {
            mErrCode = ERROR_CODE_HEAD_LOSS;
        }
        return mInit;
    }

    /**
     * Checks the XOR checksum over the packet bytes in buf, then the body length allowed for the
     * type. Session data is checked only over its first 28 bytes (header plus battery and segment
     * words), so its samples may arrive later. Every other type needs the whole packet, 20 bytes
     * plus the body, in buf, or the result is ERROR_CODE_INCOMPLETE.
     */
    private boolean checkValidHeader(byte[] buf, int length) {
        // Starts as a checksum error so a mismatch keeps that code. A match moves to the general
        // error until a type case accepts the length.
        mErrCode = ERROR_CODE_CHECKSUM;

        int packetSize, calculatedChecksum;

        if(this.mType == PACKET_TYPE_SESSION_DATA) {
            packetSize = 28;
        } else {
            packetSize = 20 + this.mDataLength;
        }

        if (length >= packetSize) {
            calculatedChecksum = calculateChecksum(buf, packetSize);
            if (mChecksum == calculatedChecksum) {
                mErrCode = ERROR_CODE_GENERAL;
                // Each accepting case requires a non-negative body length, so readHeader never
                // allocates a negative-size array. Types without a case keep ERROR_CODE_GENERAL.
                switch (mType) {
                    case PACKET_TYPE_ERROR:
                        if (mDataLength == 4)
                            mErrCode = ERROR_CODE_NONE;
                        break;
                    case PACKET_TYPE_FIRST_SESSION_HEAD:
                        //accept both the v3 layout and the older one
                        if (mDataLength == 30 && mPacketVersion >= 0x03) {
                            mErrCode = ERROR_CODE_NONE;
                        } else if (mDataLength == 24) {
                            mErrCode = ERROR_CODE_NONE;
                        }
                        break;
                    case PACKET_TYPE_SESSION_DATA:
                        if (mDataLength >= 8)
                            mErrCode = ERROR_CODE_NONE;
                        break;
                    case PACKET_TYPE_ALIVE_PING:
                        if (mDataLength == 0 || mDataLength == 4)
                            mErrCode = ERROR_CODE_NONE;
                        break;
                    case PACKET_TYPE_REPLY_ACCEL_DATA:
                        if (mDataLength >= 6){
                            // Three 2-byte axis values per 6 bytes, rounding down: a 14-byte body
                            // gives 2 groups, 6 entries, and its last 2 bytes are ignored.
                            mTestModeData = new int[(mDataLength/6) * 3];
                            mErrCode = ERROR_CODE_NONE;
                        }
                        break;
                    case PACKET_TYPE_REQ_FW_BATTERY:
                        if (mPacketVersion >= 0x03 && mDataLength >= 8)
                            mErrCode = ERROR_CODE_NONE;
                        break;
                    case PACKET_TYPE_ERROR_ACK:
                        if (mDataLength == 0)
                            mErrCode = ERROR_CODE_NONE;
                        break;
                    case PACKET_TYPE_TEST_MODE:
                        if (mDataLength >= 0)
                            mErrCode = ERROR_CODE_NONE;
                        break;
                    case PACKET_TYPE_REQ_RECONNECT:
                        if (mDataLength >= 0)
                            mErrCode = ERROR_CODE_NONE;
                        break;
                }
            }
        } else {
            mErrCode = ERROR_CODE_INCOMPLETE;
        }
        return mErrCode == ERROR_CODE_NONE;
    }

    /**
     * buf must hold at least four bytes or System.arraycopy throws.
     */
    public boolean isHead(byte[] buf) {
        byte tmpHeader[] = new byte[MAGIC_VALUE.length];
        System.arraycopy(buf, 0, tmpHeader, 0, MAGIC_VALUE.length);
        return Arrays.equals(MAGIC_VALUE, tmpHeader);
    }

    public int getSessionSize(){
        return mSessionSize;
    }

    public int getNewestSession(){
        return mNewestSession;
    }

    public byte[] getRawData(){
        return mRawData;
    }

    /**
     * Reads a length of consecutive bytes from the package but
     * interpret the bytes as an integer.
     *
     * @param data
     *            The package that contains the data
     * @param offset
     *            The offset of the package where the wanted data starts
     * @param length
     *            The length of the wanted data
     * @return A single integer that all the bytes represents
     */
    private int readMultiBytesInt(byte[] data, int offset, int length) {
        // Builds the value from the last byte down, so bytes are little-endian: 34 12 gives
        // 0x1234. Four bytes with the top bit set give a negative int. Lengths above 4 keep only
        // the lowest four bytes.
        int returnValue = 0x0;
        for (int i = length - 1; i >= 0; --i) {
            returnValue = returnValue << 8;
            returnValue = returnValue | (data[offset + i] & 0xff);
        }
        return returnValue;
    }

    /**
     * Maps each byte to the char with its unsigned value, 0 to 255, with no charset decoding.
     */
    private String readMultiBytesString(byte[] data, int offset, int length) {
        String returnValue = "";
        for (int i = 0; i < length; ++i) {
            returnValue += (char)(data[offset + i] & 0xff);
        }
        return returnValue;
    }

    /**
     * Writes value into data at offset, least significant byte first.
     *
     * @return True if the value has been set. False otherwise.
     */
    private boolean writeMultiBytes(byte[] data, int offset, int length,
                                    int value) {
        // Returns false without writing when the field would run past the array.
        if (data.length < offset + length)
            return false;

        for (int i = 0; i < length; ++i) {
            data[offset + i] = (byte) (value & 0xFF);
            value = value >> 8;
        }
        return true;
    }

    /*---------------------------------------
     * Construct output message
	 *---------------------------------------*/
    public byte[] getOutput(int sessionId, int segment, boolean flagLength8) {
        // Session ids must be below 15.
        if (sessionId >= TOTALSESSION)
            return null;
        // No checksum yet, because the payload bytes written below would change it.
        byte msg[] = prepareOutputMsg(PACKET_TYPE_OUT_REQUEST_SECTION, HEADER_SIZE_ERROR, false);
        if (msg == null)
            return null;
        writeMultiBytes(msg, 20, 2, sessionId);
        writeMultiBytes(msg, 22, 2, segment);
        // Flag byte at offset 13: 0 when flagLength8 is true, else 1.
        writeMultiBytes(msg, 13, 1, flagLength8? 0 : 1);
        // Warning: write checksum should be last.
        writeMultiBytes(msg, CHECKSUM_OFFSET, 1, calculateChecksum(msg,msg.length));
        return msg;
    }

    public byte[] powerOffDevice() {
        return prepareOutputMsg(PACKET_TYPE_OUT_DEVICE_OFF, HEADER_SIZE, true);
    }
    public byte[] completeTransfer(){
        return prepareOutputMsg(PACKET_TYPE_OUT_TRANSFER_ACK, HEADER_SIZE, true);
    }
    public byte[] aliveAck() {
        return prepareOutputMsg(PACKET_TYPE_OUT_ALIVE_ACK, HEADER_SIZE, true);
    }
    public byte[] needFirstHeadInfo() {
        return prepareOutputMsg(PACKET_TYPE_OUT_GET_HEADER_INFO, HEADER_SIZE, true);
    }
    public byte[] requestAccelerationData() {
        return prepareOutputMsg(PACKET_TYPE_OUT_REQ_ACCEL_DATA, HEADER_SIZE, true);
    }

    /**
     * A 24-byte message with the error code little-endian in bytes 20-23. It is checksummed only
     * after the code is written.
     */
    public byte[] reportError(int errCode) {
        byte msg[] = prepareOutputMsg(PACKET_TYPE_OUT_ERROR, HEADER_SIZE + 4, false);
        if (msg == null)
            return null;
        writeMultiBytes(msg, HEADER_SIZE, 4, errCode);
        writeMultiBytes(msg, CHECKSUM_OFFSET, 1, calculateChecksum(msg,msg.length));
        return msg;
    }

    /**
     * Returns null for lengths under 20. Bytes 0-11 get the magic value, version, type, total
     * length and the counter from the last header. The checksum at 12 is written here only when no
     * payload follows. Bytes from 13 to the end are zero on return, so a checksum taken before the
     * fill still matches.
     */
    private byte[] prepareOutputMsg(int type, int length,
                                    boolean calculateChecksum) {
        if (length < HEADER_SIZE)
            return null;

        byte msg[] = new byte[length];
        byte head[] = MAGIC_VALUE;

        System.arraycopy(head, 0, msg, 0, head.length);
        writeMultiBytes(msg, VERSION_OFFSET, 2, mPacketVersion);
        writeMultiBytes(msg, TYPE_OFFSET, 2, type);
        writeMultiBytes(msg, LENGTH_OFFSET, 2, length);
        writeMultiBytes(msg, COUNTER_OFFSET, 2, mCounter);
        if (calculateChecksum) {
            writeMultiBytes(msg, CHECKSUM_OFFSET, 1, calculateChecksum(msg,msg.length));
        }
        Arrays.fill(msg, 13, length, (byte) 0x00); // padding header
        return msg;
    }

    /**
     * Formats up to length bytes as uppercase hex pairs, each led by a space, plus a newline:
     * {0x0A, 0xFF} gives " 0A FF\n". Returns null for a null array.
     */
    public static String printHexString(byte[] b, int length) {
        if (b == null) {
            return null;
        }
        int strLen = Math.min(length, b.length) * 3;
        char[] res = new char[strLen];
        String temp = "";

        for (int i = 0; i < Math.min(length,b.length); i++) {
            temp = String.format(" %02x", b[i]).toUpperCase();
            System.arraycopy(temp.toCharArray(), 0, res, i * 3, 3);
        }
        String out = String.copyValueOf(res);
        out += "\n";
        return out;
    }

    /**
     * XORs every byte below length except the checksum byte at offset 12, so the stored checksum
     * never feeds into itself. The same function checks incoming packets and stamps outgoing ones.
     */
    public byte calculateChecksum(byte[] packet, int length){
        byte cksum = 0;
        for (int i = 0; i < CHECKSUM_OFFSET; i++) {
            cksum = (byte) (cksum ^ packet[i]);
        }
        for (int i = CHECKSUM_OFFSET + 1; i < length; i++) {
            cksum = (byte) (cksum ^ packet[i]);
        }
        return cksum;
    }

    // maps the raw battery reading linearly: 3300..3500 -> 0..2%, 3500..4150 -> 2..100%
    public static int convertBatteryLevelToPercentage(int intBatteryLevel){
        if(intBatteryLevel >= 4150){
            return 100;
        }else if(intBatteryLevel >= 3500){
            return (intBatteryLevel - 3500) * 98 / 650 + 2;
        }else if(intBatteryLevel >= 3300){
            return (intBatteryLevel - 3300) * 2 / 200;
        }else{
            return 0;
        }
    }

    /**
     * Returns "0" until a first-session-head packet or a v3 firmware/battery reply has set the
     * version. Once it is set, each call also raises the native parser's ready flag.
     */
    public static String getDeviceVersion() {
        if(sDeviceVersion == null) return "0";
        SwingDataParseByNative.sIsDeviceVersionReady = true;
        return sDeviceVersion;
    }

    public int getPacketVersion() {
        return mPacketVersion;
    }
}
