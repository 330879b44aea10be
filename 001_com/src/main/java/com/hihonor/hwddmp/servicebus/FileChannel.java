/*
 * Adapts the Hmtp file-transfer client (sender) and server (receiver) to the IChannel interface;
 * its byte-stream, message and crypto methods are all rejected. Peer and local addressing arrive
 * as a JSON property string, which unpackChannelProp parses and readFromParcel calls after
 * restoring the parcelled fields. startFileClient or startFileServer takes a 16-byte key from the
 * session key, starts the Hmtp endpoint, and waits on a shared condition variable until the inner
 * listener's onStarted callback reports success, which marks the channel alive. enable must then
 * succeed before sendFile will send. The inner listeners turn Hmtp callbacks into user listener
 * calls, session lookups by channelId and session closes on error, and close stops both endpoints
 * and zeroes the key.
 */
package com.hihonor.hwddmp.servicebus;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.dfilesdk.HmtpClient;
import com.hihonor.hwddmp.dfilesdk.HmtpClientStatesListener;
import com.hihonor.hwddmp.dfilesdk.HmtpServer;
import com.hihonor.hwddmp.dfilesdk.HmtpServerStatesListener;
import com.hihonor.hwddmp.sessionservice.IFileReceiveListener;
import com.hihonor.hwddmp.sessionservice.IFileReceiveListenerST;
import com.hihonor.hwddmp.sessionservice.IFileSendListener;
import com.hihonor.hwddmp.sessionservice.IFileSendListenerST;
import com.hihonor.hwddmp.sessionservice.ISessionListenerST;
import com.hihonor.hwddmp.sessionservice.NearbyInterface;
import com.hihonor.hwddmp.sessionservice.SessionImpl;
import com.hihonor.hwddmp.sessionservice.SessionManager;
import com.hihonor.hwddmp.sessionservice.SessionST;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

/**
 * Only one channel of each Hmtp role lives here at a time: dfileClient for sending, dfileServer
 * for receiving, each guarded by its own started flag.
 */
public class FileChannel implements Parcelable, IChannel {
    /**
     * Rebuilds a channel by running the no-argument constructor and then readFromParcel, so the
     * fields that are not parcelled keep their constructor defaults: ports, root directory,
     * listeners and dfile id.
     */
    public static final Parcelable.Creator<FileChannel> CREATOR =
        new Parcelable.Creator<FileChannel>() {
            @Override
            public FileChannel createFromParcel(Parcel in) {
                FileChannel channel = new FileChannel();
                channel.readFromParcel(in);
                return channel;
            }

            @Override
            public FileChannel[] newArray(int size) {
                return new FileChannel[size];
            }
        };

    private static final String TAG = "FileChannel";

    /**
     * Upper bound in milliseconds that startFileClient and startFileServer block on startCv while
     * waiting for the Hmtp onStarted callback.
     */
    private static final int MAX_DFILE_TIMEOUT = 2000;
    /**
     * Number of leading session-key bytes handed to Hmtp; a session key shorter than this makes
     * both start methods fail.
     */
    private static final int DEFAULT_DFILE_KEY_LEN = 16;
    /**
     * Both GCM sizes feed only getEncryptOverhead; this class does no encryption itself.
     */
    private static final int GCM_MAC_LEN = 16;
    private static final int GCM_NONCE_LEN = 12;

    /**
     * Key that the listener callbacks use to look up and close the owning session in
     * SessionManager; closePeerDFile resets it to -1.
     */
    private long channelId;
    /**
     * JSON text holding the peer and local routing fields; it is parcelled as is and decoded by
     * unpackChannelProp.
     */
    private String channelProp;
    private int busVersion;
    private long peerChannelId;
    private String peerDeviceId;
    private String peerPkgName;
    private String peerBusName;
    private int peerUid;
    private int peerPid;
    private String peerCert;
    private String myBusName;
    private String groupId;
    private byte[] sessionKey;
    private boolean serverSide;
    private int routeType;
    private String peerIp;
    private int peerPort;
    private String myIp;
    private int myPort;

    /**
     * Set to true only from the onStarted callbacks of the inner listeners, and set back to false
     * by the matching stop method.
     */
    private AtomicBoolean isSendStarted = new AtomicBoolean(false);
    private AtomicBoolean isRecvStarted = new AtomicBoolean(false);
    /**
     * One variable serves both start methods: each closes it before starting an endpoint, and
     * either listener's onStarted opens it.
     */
    private ConditionVariable startCv = new ConditionVariable(false);
    private ConditionVariable stopCv = new ConditionVariable(false);

    /**
     * Becomes true only after a successful start method, and close flips it back to false; enable,
     * disable and close all test it first.
     */
    private AtomicBoolean aliveState;
    /**
     * Gate checked by both sendFile overloads; it can be raised only while the channel is alive.
     */
    private AtomicBoolean enableState;

    private HmtpServer dfileServer;
    private HmtpClient dfileClient;

    private String rootDir;

    private FileSendStateListener fileSendListener;
    private FileReceiveStateListener fileRecvListener;

    /**
     * Shared by both endpoints: each successful start overwrites it, and either stop method resets
     * it to -1.
     */
    private int dfileId;

    /**
     * The -1 values act as "unset" markers; startFileClient, for example, refuses to run while
     * peerPort is still -1.
     */
    public FileChannel() {
        channelId = -1;
        peerChannelId = -1;
        channelProp = null;
        peerDeviceId = null;
        peerPkgName = null;
        peerBusName = null;
        peerUid = -1;
        peerPid = -1;
        myBusName = null;
        groupId = null;
        sessionKey = null;

        serverSide = false;
        routeType = 0;

        peerIp = null;
        peerPort = -1;
        myIp = null;
        myPort = -1;
        aliveState = new AtomicBoolean(false);
        enableState = new AtomicBoolean(false);
        dfileServer = null;
        dfileClient = null;
        rootDir = null;
        fileSendListener = null;
        fileRecvListener = null;
        dfileId = -1;
    }

    /**
     * close file channel.
     *
     * @param bNotifyPeer notify peer
     * @return 0 if success
     */
    @Override
    public int close(boolean bNotifyPeer) {
        CommonHelpers.logWithValue(new StringBuilder("close "), channelId, TAG);

        // getAndSet makes teardown run once: a second or concurrent close sees false and returns
        // -1 without touching the endpoints or the key.
        if (!aliveState.getAndSet(false)) {
            Log.i(TAG, "already closed");
            return -1;
        }

        // Clearing the enable flag first makes any sendFile that enters after this point reject
        // the call before it could start a client.
        enableState.set(false);

        if (bNotifyPeer) {
            // The peer is told while channelId is still valid, because closePeerDFile passes this
            // channel to NearbyInterface and only then resets the id.
            closePeerDFile();
        }

        // Runs even when the peer is not notified; each stop method does nothing unless its
        // endpoint reports started.
        closeDFile();

        // Zeroing happens after both endpoints are stopped, so no start path can read a
        // half-cleared key.
        clearSessionKey();

        return 0;
    }

    /**
     * The server stops first and then the client; because both stop methods reset dfileId, it ends
     * at -1 whichever endpoint was running.
     */
    private void closeDFile() {
        // close dfile server and client
        stopFileServer();
        stopFileClient();
    }

    /**
     * Asks the NearbyInterface singleton to close this channel on the peer side; when no instance
     * exists, only an error is logged and local teardown goes on.
     */
    private void closePeerDFile() {
        NearbyInterface manager = NearbyInterface.getInstance();
        if (manager != null) {
            manager.closeFileChannel(this);
        } else {
            Log.e(TAG, "close: get serverManager failed");
        }
        // After this reset, listener callbacks that still arrive look up the session with -1.
        channelId = -1;
    }

    /**
     * Overwrites every byte before dropping the reference; because setSessionKey stores the
     * caller's array as given, that same array is zeroed.
     */
    private void clearSessionKey() {
        if (sessionKey != null) {
            Arrays.fill(sessionKey, (byte) 0);
            sessionKey = null;
        }
    }

    @Override
    public byte[] decrypt(byte[] encrypted, int offset, int len, int sideID) {
        Log.e(TAG, "decrypt: Unsupported Operation");
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * stop transfer data
     *
     * @return 0 if success, otherwise -1
     */
    @Override
    public int disable() {
        // A channel that was never started, or was closed, cannot be disabled; the result is -1
        // either way.
        if (!isAlive()) {
            return -1;
        }

        // already disabled
        if (!enableState.getAndSet(false)) {
            return -1;
        }

        return 0;
    }

    /**
     * start to transfer data
     *
     * @return 0 if success, otherwise -1
     */
    @Override
    public int enable() {
        // enable requires an earlier successful startFileClient or startFileServer, since only
        // those set aliveState; a second enable returns -1 because the flag is already set.
        if (!isAlive()) {
            return -1;
        }
        // already enabled
        if (enableState.getAndSet(true)) {
            return -1;
        }

        return 0;
    }

    @Override
    public byte[] encrypt(byte[] plain, int offset, int len, int sideID) {
        Log.e(TAG, "encrypt: Unsupported Operation");
        return null;
    }

    @Override
    public int getBusVersion() {
        return busVersion;
    }

    @Override
    public long getChannelId() {
        return channelId;
    }

    @Override
    public int getChannelType() {
        return 3;
    }

    /**
     * get dfile id.
     *
     * @return unique mark id
     */
    public int getDFileId() {
        return dfileId;
    }

    @Override
    public int getEncryptOverhead() {
        // Adds the 12-byte nonce and the 16-byte tag, so the result is always 28.
        return getGcmNonceLength() + getGcmMacLength();
    }

    @Override
    public IFileReceiveListener getFileReceiveListener() {
        // Returns only a listener registered through the IFileReceiveListener setters; when the ST
        // variant was registered, the wrapper holds null here and null is returned.
        if (fileRecvListener == null) {
            return null;
        }
        return fileRecvListener.getUserFileReceiveListener();
    }

    /**
     * Mirror of getFileReceiveListener for the ST listener type; null when no receive wrapper
     * exists or it wraps the other type.
     */
    public IFileReceiveListenerST getFileReceiveListenerST() {
        if (fileRecvListener == null) {
            return null;
        }
        return fileRecvListener.getUserFileReceiveListenerST();
    }

    @Override
    public IFileSendListener getFileSendListener() {
        if (fileSendListener == null) {
            return null;
        }
        return fileSendListener.getUserFileSendListener();
    }

    /**
     * Returns non-null only after setISessionListenerST ran with an empty dstPath, since that is
     * the only place an ST send wrapper is created.
     */
    public IFileSendListenerST getFileSendListenerST() {
        if (fileSendListener == null) {
            return null;
        }
        return fileSendListener.getUserFileSendListenerST();
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public String getMyBusName() {
        return myBusName;
    }

    @Override
    public String getMyIp() {
        return myIp;
    }

    public int getMyPort() {
        return myPort;
    }

    @Override
    public String getPeerBusName() {
        return peerBusName;
    }

    @Override
    public String getPeerCert() {
        return peerCert;
    }

    public long getPeerChannelId() {
        return peerChannelId;
    }

    @Override
    public String getPeerDeviceId() {
        return peerDeviceId;
    }

    @Override
    public String getPeerIp() {
        return peerIp;
    }

    @Override
    public int getPeerPid() {
        return peerPid;
    }

    @Override
    public String getPeerPkgName() {
        return peerPkgName;
    }

    public int getPeerPort() {
        return peerPort;
    }

    @Override
    public int getPeerUid() {
        return peerUid;
    }

    @Override
    public String getRootDir() {
        return rootDir;
    }

    @Override
    public int getRouteType() {
        return routeType;
    }

    /**
     * Hands back the stored array itself rather than a copy; after close it returns null.
     */
    public byte[] getSessionKey() {
        return sessionKey;
    }

    @Override
    public boolean isAlive() {
        return aliveState.get();
    }

    private boolean isEnabled() {
        return enableState.get();
    }

    @Override
    public boolean isServerSide() {
        return serverSide;
    }

    @Override
    public int onDataAvailable(SessionImpl session) {
        Log.e(TAG, "sendBytes: Unsupported Operation");
        return -1;
    }

    /**
     * read from parcel.
     *
     * @param in read data from this parcel
     */
    public void readFromParcel(Parcel in) {
        // A null parcel leaves every field at its current value.
        if (in == null) {
            return;
        }

        // Reads in exactly the order writeToParcel writes: id, side flag, key, property string;
        // changing either method alone breaks the other.
        channelId = in.readLong();
        serverSide = in.readInt() != 0;
        sessionKey = in.createByteArray();
        channelProp = in.readString();
        // The result is ignored, so a malformed property string leaves the peer fields as far as
        // parsing got, and the channel is still returned.
        unpackChannelProp();
    }

    @Override
    public int recv(byte[] buffer, int maxLen, int timeout) {
        Log.e(TAG, "recv: Unsupported Operation");
        return -1;
    }

    /**
     * send, which is not supported by a file channel.
     *
     * @param buffer send byteArray.
     * @param offset offset
     * @param len send length
     * @param timeout send time
     * @return always -1
     */
    @Override
    public int send(byte[] buffer, int offset, int len, int timeout) {
        Log.e(TAG, "send: Unsupported Operation");
        return -1;
    }

    /**
     * send entire byteArray, which is not supported by a file channel.
     *
     * @param buffer send byteArray
     * @return always -1
     */
    @Override
    public int sendBytes(byte[] buffer) {
        Log.e(TAG, "sendBytes: Unsupported Operation");
        return -1;
    }

    @Override
    public int sendBytes(byte[] buffer, int offset, int len) {
        Log.e(TAG, "sendBytes: Unsupported Operation");
        return -1;
    }

    /**
     * send file.
     *
     * @param fullPath full path of file
     * @param distPath distination of file
     * @param timeout timeframe
     * @return 0 if success
     */
    public int sendFile(String fullPath, String distPath, int timeout) {
        // Synchronized on this, the same monitor used by the synchronized start and stop methods,
        // so a send cannot overlap a client start or stop.
        synchronized (this) {
            if (!isEnabled()) {
                Log.e(TAG, "send: already disabled");
                return -1;
            }

            // start file client
            if (startFileClient() < 0) {
                return -1;
            }

            // The Hmtp result is not checked here; completion and errors reach the caller only
            // through the send listener callbacks.
            dfileClient.sendFile(fullPath, distPath, timeout);

            return 0;
        }
    }

    /**
     * This method is used to send multiple files.
     *
     * @param pathList files to be sent, absolute path
     * @param distPathList destination paths of files
     * @return if files sent successfully return 0, otherwise return -1
     */
    @Override
    public int sendFile(List<String> pathList, List<String> distPathList) {
        synchronized (this) {
            // Both lists must be given and non-empty, with the same size, because entry i of
            // distPathList is the destination of entry i of pathList.
            if (pathList == null || distPathList == null) {
                Log.e(TAG, "sendFile: invalid source or dest file list");
                return -1;
            }
            // For example, three sources with two destinations fail here, as do two empty lists.
            if (pathList.size() <= 0 || distPathList.size() <= 0
                    || pathList.size() != distPathList.size()) {
                Log.e(TAG, "sendFile: invalid file list size");
                return -1;
            } else if (pathList.size() > 500) {
                Log.e(TAG, "sendFile: A maximum of 500 files can be sent at a time");
                return -1;
            } else {
                if (!isEnabled()) {
                    Log.e(TAG, "send: already disabled");
                    return -1;
                }
                // start file client
                if (startFileClient() < 0) {
                    return -1;
                }
                // Hands over the whole batch in one call; as with the single-file overload, 0 only
                // means the client accepted the request.
                dfileClient.sendFiles(pathList, distPathList);
                return 0;
            }
        }
    }

    @Override
    public int sendMessage(byte[] msg, boolean encrypted) {
        Log.e(TAG, "sendBytes: Unsupported Operation");
        return -1;
    }

    /**
     * set channel id
     *
     * @param id channel id
     */
    public void setChannelId(long id) {
        this.channelId = id;
    }

    /**
     * set channelProp
     *
     * @param channelProp channel property
     */
    public void setChannelProp(String channelProp) {
        this.channelProp = channelProp;
    }

    /**
     * setContext method,which is not supported.
     *
     * @param ctx Context
     */
    @Override
    public void setContext(Context ctx) {
        Log.d(TAG, "setContext: Unsupported Operation");
    }

    /**
     * set id of dfile
     *
     * @param id int id for param
     */
    public void setDFileId(int id) {
        this.dfileId = id;
    }

    /**
     * set file receive listener
     *
     * @param listener  listener for IFileReceiveListener
     */
    public void setFileReceiveListener(IFileReceiveListener listener) {
        // A null listener is ignored and the earlier receive wrapper stays in place.
        if (listener == null) {
            return;
        }
        // Each call builds a new wrapper, which also drops any fileList collected by the previous
        // wrapper.
        fileRecvListener = new FileReceiveStateListener(listener);
    }

    public void setFileReceiveListener(IFileReceiveListenerST listener) {
        if (listener == null) {
            return;
        }
        fileRecvListener = new FileReceiveStateListener(listener);
    }

    /**
     * set file receive listener.
     *
     * @param listener  listener for IFileReceiveListener
     * @param dstPath destination path of file
     * @return true if set file listener successfully, otherwise return false
     */
    @Override
    public boolean setFileReceiveListener(IFileReceiveListener listener, String dstPath) {
        // Both the listener and a non-empty destination directory are required, because
        // startFileServer refuses to run without rootDir.
        if (listener == null || TextUtils.isEmpty(dstPath)) {
            Log.e(TAG, "setFileReceiveListener failed: invalid param");
            return false;
        }
        setFileReceiveListener(listener);
        setRootDir(dstPath);

        return true;
    }

    /**
     * set file send listener.
     *
     * @param listener listener for IFileSendListener
     * @return true if set file send listener successfully, otherwise return false
     */
    @Override
    public boolean setFileSendListener(IFileSendListener listener) {
        // Replaces any earlier send wrapper, including one built from an ST listener by
        // setISessionListenerST.
        if (listener == null) {
            Log.e(TAG, "setFileSendListener failed: invalid param");
            return false;
        }
        fileSendListener = new FileSendStateListener(listener);
        return true;
    }

    /**
     * set ISessionListner.
     *
     * @param iSessionListenerST  session listener
     * @param dstPath destination of file
     * @return If setting ISessionListner successfully, it will return true,
     *         otherwise return false
     */
    public boolean setISessionListenerST(ISessionListenerST iSessionListenerST, String dstPath) {
        // Wraps one ST session listener into either a send or a receive listener, never both,
        // depending on dstPath.
        if (iSessionListenerST == null) {
            Log.e(TAG, "setISessionListner failed: listener is null");
            return false;
        }
        // Besides forwarding transfer errors, this adapter reports an open-session error event
        // that carries the session names, the peer device id and the error code.
        IFileSendListenerST sendListenerST = new IFileSendListenerST() {
            @Override
            public void onFileTransError(SessionST session, int errorCode) {
                iSessionListenerST.onTransError(session, errorCode);
                ReportConstructErrorType.getOpenSessionExReporter()
                    .setErrorCode(11)
                    .setMySessionName(session.getMySessionName())
                    .setSessionType(4)
                    .setPeerSessionName(session.getPeerSessionName())
                    .setNodeID(session.getPeerDeviceId()).setParam(String.valueOf(errorCode))
                    .reportEvent();
            }

            @Override
            public void onSendFileFinished(SessionST session, int errorCode, String errorMsg) {
                iSessionListenerST.onSendFileFinished(session, errorCode, errorMsg);
            }

            @Override
            public void onSendFileProgress(SessionST session, long sent, long total) {
                iSessionListenerST.onSendFileProgress(session, sent, total);
            }
        };
        // when dstPath is not empty, set receive listener
        IFileReceiveListenerST receiveListenerST = new IFileReceiveListenerST() {
            @Override
            public void onReceiveFileFinished(SessionST session, String[] fileList) {
                iSessionListenerST.onReceiveFileFinished(session, fileList);
            }
        };
        // A non-empty dstPath makes this the receiving side: only the receive adapter and root
        // directory are set, and the send adapter built above is discarded.
        if (!TextUtils.isEmpty(dstPath)) {
            setFileReceiveListener(receiveListenerST);
            setRootDir(dstPath);
        } else {
            // With an empty dstPath the channel acts as sender, and the existing receive listener
            // and root directory are left untouched.
            fileSendListener = new FileSendStateListener(sendListenerST);
        }
        return true;
    }

    /**
     * set my port
     *
     * @param port int port for param
     */
    public void setMyPort(int port) {
        this.myPort = port;
    }

    /**
     * set peerChannelId
     *
     * @param id peer channel id
     */
    public void setPeerChannelId(long id) {
        this.peerChannelId = id;
    }

    /**
     * set rootDir
     *
     * @param rootDir the root directorry of distipath
     */
    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * set server
     *
     * @param server server for param
     */
    public void setServerSide(boolean server) {
        this.serverSide = server;
    }

    /**
     * set session Key
     *
     * @param sessionKey the byteArray which describes a session
     */
    public void setSessionKey(byte[] sessionKey) {
        // Stores the reference as given; getSessionKeyForDfile copies from it later and
        // clearSessionKey zeroes it.
        this.sessionKey = sessionKey;
    }

    @Override
    public int setWifiLowLatencyMode(boolean turnOn) {
        Log.e(TAG, "setWifiLowLatencyMode: Unsupported Operation");
        // Logs and returns 0 without changing anything.
        return 0;
    }

    /**
     * Copies the first 16 bytes into a new array: a 32-byte key gives bytes 0 to 15, while a null
     * key or a 10-byte key gives an empty array, which both start methods treat as failure.
     */
    private byte[] getSessionKeyForDfile() {
        byte[] key = sessionKey;
        if (key != null && key.length >= DEFAULT_DFILE_KEY_LEN) {
            byte[] tmp = new byte[DEFAULT_DFILE_KEY_LEN];
            System.arraycopy(key, 0, tmp, 0, DEFAULT_DFILE_KEY_LEN);
            return tmp;
        }
        return new byte[0];
    }

    /**
     * start file client
     *
     * @return 0 if success
     */
    public synchronized int startFileClient() {
        Log.i(TAG, "startFileClient");
        // Repeat calls after a successful start return 0 without creating a second client.
        if (isSendStarted.get()) {
            Log.i(TAG, "dfile client has been started");
            return 0;
        }
        // Requires the peer address parsed from channelProp and a send listener, because that
        // listener receives the onStarted callback waited on below.
        if (TextUtils.isEmpty(peerIp) || peerPort == -1 || fileSendListener == null) {
            Log.e(TAG, "invalid param for start file client");
            return -1;
        }
        // Closing first clears any open state left by an earlier start, so the block below waits
        // for this client's callback instead of returning at once.
        startCv.close();
        byte[] tmpKey = getSessionKeyForDfile();
        if (tmpKey.length == 0) {
            Log.e(TAG, "invalid session key for dfileClient");
            return -1;
        }
        // A new client object is built on every attempt that gets this far, replacing the previous
        // reference.
        dfileClient = new HmtpClient(peerIp, peerPort, tmpKey);
        dfileClient.start(fileSendListener);
        // The callback may already have set the flag during start; otherwise the wait ends when
        // onStarted opens startCv or after 2000 ms, whichever comes first.
        if (!isSendStarted.get()) {
            startCv.block(MAX_DFILE_TIMEOUT);
        }
        // The flag is checked again because block also returns on timeout and onStarted opens
        // startCv on failure too; only a zero start code sets the flag.
        if (isSendStarted.get()) {
            Log.i(TAG, "success to start dfile client");
            setDFileId(dfileClient.getDFileId());
            // The first successful start of either endpoint makes the channel alive, which enable
            // requires.
            aliveState.set(true);
            return 0;
        } else {
            Log.e(TAG, "failed to start dfile client");
            // Stopped on failure or timeout without resetting any flag, since isSendStarted is
            // still false on this path.
            dfileClient.stop();
            return -1;
        }
    }

    /**
     * start file server.
     *
     * @return the server port if success, otherwise -1
     */
    public synchronized int startFileServer() {
        Log.i(TAG, "startFileServer");
        // A repeat call returns the port recorded by the first successful start.
        if (isRecvStarted.get()) {
            Log.i(TAG, "dfile server has been started");
            return myPort;
        }
        // Needs the local IP from channelProp, a receive listener to get onStarted, and the
        // directory incoming files are written to.
        if (TextUtils.isEmpty(myIp)
                || fileRecvListener == null || TextUtils.isEmpty(rootDir)) {
            Log.e(TAG, "invalid param for start file server");
            return -1;
        }
        // Cleared for the same reason as in startFileClient; the two start methods share this
        // variable and the same monitor.
        startCv.close();
        byte[] tmpKey = getSessionKeyForDfile();
        if (tmpKey.length == 0) {
            Log.e(TAG, "invalid session key for dfileClient");
            return -1;
        }
        // The server takes only the local IP and key; the listening port is read from it after
        // start succeeds.
        dfileServer = new HmtpServer(myIp, tmpKey);
        dfileServer.setRootDir(rootDir);
        dfileServer.start(rootDir, fileRecvListener);
        // Waits up to 2000 ms for FileReceiveStateListener.onStarted to set isRecvStarted and open
        // startCv.
        if (!isRecvStarted.get()) {
            startCv.block(MAX_DFILE_TIMEOUT);
        }
        if (isRecvStarted.get()) {
            setDFileId(dfileServer.getDFileId());
            // The port chosen by the server becomes myPort, which is the value this method returns
            // to callers.
            setMyPort(dfileServer.getServerPort());
            Log.i(TAG, "success to start dfile server, isRecvStarted=" + isRecvStarted.get());
            aliveState.set(true);
            return myPort;
        } else {
            Log.e(TAG, "failed to start dfile server, isRecvStarted=" + isRecvStarted.get());
            dfileServer.stop();
            return -1;
        }
    }

    /**
     * Stop dfile client.
     */
    public synchronized void stopFileClient() {
        Log.i(TAG, "stopFileClient");
        // make sure file client is not null and in started state
        if (dfileClient != null && isSendStarted.get()) {
            // Only a started client is stopped; clearing the flag afterwards lets the next
            // startFileClient build a fresh client.
            dfileClient.stop();
            isSendStarted.set(false);
            // Resets the shared id even if the server is still running with its own id.
            setDFileId(-1);
        } else {
            Log.i(TAG, "DFile Client is null or already stopped");
        }
    }

    /**
     * Stop dfile server.
     */
    public synchronized void stopFileServer() {
        Log.i(TAG, "stopFileServer");
        // make sure file server is not null and in started state
        if (dfileServer != null && isRecvStarted.get()) {
            // Same pattern as stopFileClient: the flag is cleared so a later startFileServer
            // creates a new server.
            dfileServer.stop();
            isRecvStarted.set(false);
            setDFileId(-1);
        } else {
            Log.i(TAG, "DFile Server is null or already stopped");
        }
    }

    @Override
    public String toString() {
        return "[FileChannel]" +
            "channelId=" + getChannelId() + " " +
            "serverSide=" + isServerSide();
    }

    /**
     * unpackChannelProp.
     *
     * @return 0 if success
     */
    public int unpackChannelProp() {
        if (TextUtils.isEmpty(channelProp)) {
            Log.e(TAG, "unpackChannelProp: invalid channelProp");
            return -1;
        }
        JSONObject jsonObject;
        try {
            // Each getX call throws JSONException when its key is missing or has the wrong type,
            // so every key here except PEER_CERT is required.
            jsonObject = new JSONObject(channelProp);
            peerChannelId = jsonObject.getLong("PEER_CHANNEL_ID");
            peerDeviceId = jsonObject.getString("PEER_DEVICE_ID");
            peerPkgName = jsonObject.getString("PEER_PKG_NAME");
            peerBusName = jsonObject.getString("PEER_BUS_NAME");
            peerUid = jsonObject.getInt("PEER_UID");
            peerPid = jsonObject.getInt("PEER_PID");
            // PEER_CERT is optional; when absent it defaults to an empty string.
            peerCert = jsonObject.optString("PEER_CERT", "");
            myBusName = jsonObject.getString("MY_BUS_NAME");
            groupId = jsonObject.getString("GROUP_ID");
            busVersion = jsonObject.getInt("BUS_VERSION");
            routeType = jsonObject.getInt("ROUTE_TYPE");
            peerIp = jsonObject.getString("PEER_IP");
            peerPort = jsonObject.getInt("PEER_PORT");
            myIp = jsonObject.getString("MY_IP");
        } catch (JSONException e) {
            // Fields assigned before the failing key keep their new values; the method only
            // reports -1.
            CommonHelpers.logWithException(e, new StringBuilder("unpackChannelProp:"), TAG);
            return -1;
        }
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (out == null) {
            return;
        }

        // The order here must match readFromParcel; derived fields are not written, since the
        // reader rebuilds them from channelProp.
        out.writeLong(channelId);
        out.writeInt(serverSide ? 1 : 0);
        out.writeByteArray(sessionKey);
        out.writeString(channelProp);
    }

    private int getGcmNonceLength() {
        return GCM_NONCE_LEN;
    }

    private int getGcmMacLength() {
        return GCM_MAC_LEN;
    }

    @Override
    public int onDataAvailable(SessionImpl session, byte[] data) {
        Log.e(TAG, "sendBytes: Unsupported Operation");
        return -1;
    }

    /**
     * Bridges Hmtp client callbacks to one user send listener, plain or ST, whichever constructor
     * built it; the other reference stays null.
     */
    private class FileSendStateListener implements HmtpClientStatesListener {
        private IFileSendListenerST fileListenerST = null;

        private IFileSendListener fileListener = null;

        FileSendStateListener(IFileSendListener listener) {
            fileListener = listener;
        }

        FileSendStateListener(IFileSendListenerST listenerST) {
            fileListenerST = listenerST;
        }

        public IFileSendListener getUserFileSendListener() {
            return fileListener;
        }

        public IFileSendListenerST getUserFileSendListenerST() {
            return fileListenerST;
        }

        @Override
        public void onError(int period, int errorCode) {
            Log.e(TAG, "DFileClient onError:" + "period=" + period + " ,errorcode = " + errorCode);

            // The session is fetched before closeSession so the ST listener can still be handed
            // that object after the close.
            SessionManager sessionManager = SessionManager.getInstance();
            SessionImpl session = sessionManager.getSession(channelId);
            sessionManager.closeSession(channelId, false, true);
            // Only the ST listener hears about transfer errors; a plain IFileSendListener gets no
            // callback here.
            if (fileListenerST != null && session != null) {
                fileListenerST.onFileTransError(session, errorCode);
            }
        }

        @Override
        public void onReceiveTarPath(String tarPath) {
        }

        @Override
        public void onProgress(long progress) {
        }

        @Override
        public void onReceiveFile(String filePath) {
        }

        @Override
        public void onStarted(int errCode, String errInfo) {
            Log.i(TAG, "[DfileState] DFileClient start code = " + errCode
                    + ", errMessage: " + errInfo);
            // A failed start only logs the code and leaves isSendStarted false, which
            // startFileClient reads as failure.
            if (errCode != 0) {
                TextBuilders.logWithCode("DFileClient start fail! errCode:", errCode, TAG);
            } else {
                isSendStarted.set(true);
                Log.i(TAG, "DFileClient start success");
            }
            // Opened on success and on failure alike, so startFileClient stops waiting as soon as
            // Hmtp reports either result.
            startCv.open();
        }

        @Override
        public void onStopped(int errCode, String errInfo) {
            Log.i(TAG, "[DfileState] DFileClient stopped code = " + errCode
                    + ", errMessage: " + errInfo);
        }

        @Override
        public void onTransferRate(int rate) {
            // Forwards the rate together with the route type of the session found by channelId;
            // with no session, nothing is forwarded.
            LogUtil.i(TAG, new String[]{TextBuilders.builderWith("here is rate: ", rate, ", channelID:")
                    .append(channelId).toString()});
            SessionManager sessionManager = SessionManager.getInstance();
            SessionImpl session = sessionManager.getSession(channelId);
            LogUtil.i(TAG, new String[]{"session : " + session});
            if (session == null) {
                return;
            }
            LogUtil.i(TAG, new String[]{"route type: " + session.getRouteType()});
            NearbyInterface manager = NearbyInterface.getInstance();
            if (manager != null) {
                manager.sendDFileRate(rate, session.getRouteType());
            }
        }

        @Override
        public void onUploadOneFileFinished(int errorCode, String remotePath, String localPath) {
            Log.i(TAG, "[DfileState] onUploadOneFileFinished localPath " + localPath);
            // The lookup may return null, for example after closePeerDFile reset channelId, and
            // that null session is passed on to the listeners.
            SessionImpl session = SessionManager.getInstance().getSession(channelId);
            // At most one of the two references is set, since each constructor fills only one, so
            // the user is told once per finished file.
            if (fileListenerST != null) {
                // notify api level, current file finished
                fileListenerST.onSendFileFinished(session, errorCode, localPath);
            }
            if (fileListener != null) {
                // notify api level, current file finished
                fileListener.onSendFileFinished(session, errorCode, localPath);
            }
        }

        @Override
        public void onUploadOneFileProgress(String fileName, long sent, long offset) {
            Log.i(TAG, "[DfileState] DFileClient onUploadOneFileProgress");
            // Progress goes only to the ST listener; the third value from Hmtp is passed on as the
            // total.
            if (fileListenerST != null) {
                SessionImpl session = SessionManager.getInstance().getSession(channelId);
                fileListenerST.onSendFileProgress(session, sent, offset);
            }
        }

        @Override
        public void onUploadOneFileStart(String localPath, String remotePath) {
            Log.i(TAG, "[DfileState] DFileClient send file start");
        }
    }

    /**
     * Bridges Hmtp server callbacks to one user receive listener, and keeps the announced file
     * list so it can be reported when the transfer finishes.
     */
    private class FileReceiveStateListener implements HmtpServerStatesListener {

        /**
         * Filled by onFileListReceived and passed to the finish callback; it stays null if Hmtp
         * never announces a list.
         */
        private String[] fileList = null;
        private IFileReceiveListener fileListener = null;
        private IFileReceiveListenerST fileListenerST = null;

        FileReceiveStateListener(IFileReceiveListener listener) {
            fileListener = listener;
        }

        public IFileReceiveListener getUserFileReceiveListener() {
            return fileListener;
        }

        FileReceiveStateListener(IFileReceiveListenerST listener) {
            fileListenerST = listener;
        }

        public IFileReceiveListenerST getUserFileReceiveListenerST() {
            return fileListenerST;
        }

        @Override
        public void onError(int period, int errorCode) {
            // notify session manager that peer dfile error occures
            Log.e(TAG, "DFile Server occures error, code = " + errorCode);
            // A server error closes the whole session found by channelId; the user receive
            // listener is not called here.
            SessionManager manager = SessionManager.getInstance();
            manager.closeSession(channelId, false, true);
        }

        @Override
        public void onFileListReceived(String[] list) {
            fileList = list;
        }

        @Override
        public void onFileTransProgress(String filePath, long sent, long total) {
            // Completion is detected when sent equals total, for example 1048576 of 1048576 bytes;
            // any smaller count is ignored.
            SessionImpl session = SessionManager.getInstance().getSession(channelId);
            if (session != null && fileListenerST != null && sent == total) {
                // transfer finished
                fileListenerST.onReceiveFileFinished(session, fileList);
                // The return stops the plain listener from also firing, although only one
                // reference is ever set.
                return;
            }
            // Same completion test for the plain receive listener; progress callbacks with a
            // missing session produce no notification.
            if (session != null && fileListener != null && sent == total) {
                fileListener.onReceiveFileFinished(session, fileList);
            }
        }

        @Override
        public void onProgress(long progress) {
        }

        @Override
        public void onReceiveFile(String tarPath) {
        }

        @Override
        public String onRenameFile(String filePath) {
            // Keeps the incoming path unchanged, so no rename is applied to received files.
            return filePath;
        }

        @Override
        public void onStarted(int errCode, String errInfo) {
            Log.d(TAG, "[DfileState] DfileServer start code = " + errCode
                    + ", errMessage: " + errInfo);
            // On failure isRecvStarted stays false, and startFileServer then stops the server and
            // returns -1.
            if (errCode != 0) {
                TextBuilders.logWithCode("DfileServer start fail! errCode:", errCode, TAG);
            } else {
                isRecvStarted.set(true);
                Log.i(TAG, "DfileServer start success");
            }
            // Wakes a startFileServer blocked on startCv whether the start succeeded or failed.
            startCv.open();
        }

        @Override
        public void onStopped(int errCode, String errInfo) {
            // dfile is stopped, no need to mark state
            Log.i(TAG, "stopDfile finished");
        }


        @Override
        public void onReceiveTarPath(String tarPath) {

        }
    }
}
