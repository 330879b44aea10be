/*
 * Runs a bound Android service that shares one Paho MQTT-over-TLS link among client modules
 * calling through the CloudLinkInterface binder. It records which modules want the link, which
 * modules listen on each topic and one callback per module, so the link or a broker subscription
 * is released only when its last holder lets go. Most payloads carry a 64-character HMAC-SHA256
 * hex prefix, which is added on publish and checked on arrival before fan-out on one callback
 * thread. Lost links go to ReconnectThread, which backs off and depends on network and screen
 * state. Closes are deferred in CloseThread so the same device id can take a client back.
 */
package com.hihonor.hwddmp.cloudlink;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;

import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.ddmpdfx.EventType;
import com.hihonor.hwddmp.ddmpdfx.FaultReporter;
import com.hihonor.hwddmp.ddmpdfx.FaultType;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onBind hands every bound client the single cloudLinkInterface instance, so all clients share the
 * same connection, topic and callback state kept in the fields below.
 */
public class CloudLinkService extends Service {
    private static final String TAG = "CloudLinkService";

    /**
     * Reason code for failures without a specific cause. Success calls also pass it, but
     * callActionCallback ignores mes and reasonCode when isSuccess is true.
     */
    private static final int UNKOWN_REASON_CODE = -1;

    /**
     * Error code REASON_CHECK_PERMISSION
     */
    private static final int REASON_CHECK_PERMISSION = -2;

    /**
     * Error code REASON_CHECK_FILE_PERSISTENCE_FAIL
     */
    private static final int REASON_CHECK_FILE_PERSISTENCE_FAIL = -3;

    /**
     * Milliseconds that disconnect may spend finishing in-flight work. Zero means the disconnect
     * does not wait for it.
     */
    private static final long QUIESCE_TIMEOUT = 0;

    /**
     * Seconds allowed for the MQTT connect handshake. ReconnectThread lowers it on early attempts
     * but never sets it above this value.
     */
    private static final int CONNECTION_TIMEOUT = 4;

    /**
     * Keep-alive interval in seconds, set on every fresh MqttConnectOptions built by doConnect.
     */
    private static final int KEEP_ALIVE_INTERVAL = 60;

    /**
     * Broadcast action that starts a reconnect cycle when the client is not connected. The
     * receiver is registered so that only senders holding MAGICHOME_BROADCAST_PERMISSION can
     * deliver it.
     */
    private static final String MAGICHOME_UNBLOCK = "com.hihonor.hwddmp.cloudlink.MAGICHOME_UNBLOCK";

    private static final String MAGICHOME_BROADCAST_PERMISSION = "com.hihonor.magichome.mqtt.relink";

    /**
     * Local module does not need connection, will release the connection when disconnect
     */
    private static final String LOCAL_MODULE_NAME = "LOCAL_MODULE";

    private static final String CHECK_PERMISSION_FAILED = "checkPermission failed. ";

    private static final String NO_CONNECTION_ERR = "Without connection. ";

    private static final String ILLEGAL_ARGUMENT_EXCEPTION = "IllegalArgumentException: ";

    private static final String INVALID_KEY_EXCEPTION = "InvalidKeyException: ";

    private static final String NO_SUCH_ALGORITHM_EXCEPTION = "NoSuchAlgorithmException: ";

    private static final String MQTT_EXCEPTION = "MqttException: ";

    private static final String MQTT_PERSISTENCE_EXCEPTION = "MqttPersistenceException: ";

    private static final String MQTT_SECURITY_EXCEPTION = "MqttSecurityException: ";

    private static final String MQTT_DEFAULT_FILE_PERSISTENCE = "MqttDefaultFilePersistence: ";

    private static final String REMOTE_EXCEPTION = "RemoteException: ";

    private static final String RUNTIME_EXCEPTION = "RuntimeException: ";

    /**
     * Interface names passed to FaultReporter for the two persistence-recovery steps: opening the
     * store and deleting its directory.
     */
    private static final String INTERFACE_OPEN_PERSISTENCE = "doConnect_openPersistence";

    private static final String INTERFACE_DELETE_PERSISTENCE = "doConnect_deletePersistence";

    /**
     * Key into the URI config asset, used when no explicit server URI is set. setTestValue limits
     * it to 1 through 4.
     */
    private int mTestValue = 1;

    /**
     * Broker URI given through setServerUri. When non-null it replaces the asset lookup in getURI.
     * Guarded by connectionDataLock.
     */
    private String mServerUri = null;

    private final Context mContext = this;

    /**
     * Guards the current client, its options, localDevId and closeThread, so connect, close and
     * reconnect steps do not interleave on them.
     */
    private final Object connectionDataLock = new Object();

    /**
     * Current client. It is null when none exists and after startCloseMqttAsyncClient hands it to
     * a CloseThread. Volatile so callbacks can read it without the lock.
     */
    private volatile MqttAsyncClient mMqttAsyncClient = null;

    /**
     * Options of the current client, reused on every reconnect so the URI, user name and other
     * settings stay the same. Only the password and timeout are rewritten.
     */
    private MqttConnectOptions options = null;

    /**
     * Device id of the current client, used as both MQTT client id and user name. connect compares
     * new requests against it.
     */
    private String localDevId = null;

    /**
     * Device id of the client last handed to a CloseThread. doConnect clears all topic records
     * when the next requested device id differs from it.
     */
    private String localDevIdPrev = null;

    // already hashed secret
    private String shaUserSecret = null;

    // should be defined by service
    private String deviceSecret = null;

    // In case callback may have blocking IPC.
    private final ExecutorService callbackExecutor =
        Executors.newSingleThreadExecutor(CloudLinkService::newThread);

    // If IO stream blocked there, it is not able for other mqtt asyn client to publish
    // Do close async
    private CloseThread closeThread = null;

    // internal recovery rather than rebuild a new connect
    private static boolean isReconnect = true;

    /**
     * Holding either this permission or DANGER_APP_PERMISSION lets a binder caller pass
     * checkPermission.
     */
    private static final String SYSTEM_APP_PERMISSION =
        "com.hihonor.hwddmp.servicebus.BIND_SERVICE";
    private static final String DANGER_APP_PERMISSION =
        "com.hihonor.permission.DISTRIBUTED_DATASYNC";

    /**
     * Thread factory for callbackExecutor. Its single named thread runs every client callback in
     * submission order, which keeps binder calls to clients off the MQTT client's threads.
     */
    private static Thread newThread(Runnable r) {
        return new Thread(r, "NearbyMqttCallbacks");
    }

    /**
     * Converts bytes to lower-case hex, two characters per byte. The & 0xFF undoes sign extension:
     * byte 0xAB is -85 but masks to 171, then 171 >>> 4 = 10 gives 'a' and 171 & 0xF = 11 gives
     * 'b'. A 32-byte SHA-256 or HMAC result becomes 64 characters.
     */
    private String byteToHex(byte[] bytes) {
        final char[] hexCode = "0123456789abcdef".toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i += 1) {
            int tmp = bytes[i] & 0xFF;
            result[2 * i] = hexCode[tmp >>> 4];
            result[2 * i + 1] = hexCode[tmp & 0xF];
        }
        return new String(result);
    }

    /**
     * Computes the HMAC-SHA256 of the message, keyed with deviceSecret's UTF-8 bytes, as 64 hex
     * characters. It returns an empty string when no secret is set or the JCA call throws; publish
     * then prepends nothing, and checkSignal cannot match an empty string against 64 received
     * bytes.
     */
    private String calculateSignature(byte[] message) {
        try {
            if (deviceSecret == null) {
                LogUtil.e(TAG, "cal signature failed, deviceSercet is null");
                return "";
            }
            Mac hmacSha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey =
                new SecretKeySpec(deviceSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            hmacSha256.init(secretKey);
            return byteToHex(hmacSha256.doFinal(message));
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, NO_SUCH_ALGORITHM_EXCEPTION + e.getMessage());
        } catch (InvalidKeyException e) {
            LogUtil.e(TAG, INVALID_KEY_EXCEPTION + e.getMessage());
        }
        return "";
    }

    /**
     * Posts the outcome to callbackExecutor so the calling thread returns at once. A null callback
     * is accepted. RemoteException or RuntimeException from a dead or failing client is logged,
     * not rethrown, so the executor thread keeps running.
     */
    private void callActionCallback(ActionCallback callback, boolean isSuccess, String mes,
        int reasonCode) {
        callbackExecutor.execute(() -> {
            try {
                if (callback == null) {
                    return;
                }
                if (isSuccess) {
                    callback.onActionSuccess();
                } else {
                    callback.onActionFailure(mes, reasonCode);
                }
            } catch (RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
                e.printStackTrace();
            } catch (RuntimeException e) {
                LogUtil.e(TAG, RUNTIME_EXCEPTION + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Queues notifyConnectionLost on the same executor, so it arrives after any action results
     * queued earlier.
     */
    private void callConnectionLostCallback(final Throwable throwable) {
        LogUtil.i(TAG, "callConnectionLostCallback called");
        callbackExecutor.execute(() -> notifyConnectionLost(throwable));
    }

    /**
     * True from startReconnect until stopReconnect, or until a reconnect pass finds the link
     * already up. Read and written under reconnectThreadLock.
     */
    private boolean reconnecting = false;

    /**
     * Acts only on MAGICHOME_UNBLOCK. A connected client is left alone; otherwise a reconnect
     * cycle starts.
     */
    private final BroadcastReceiver mUnblockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            LogUtil.i(TAG, "receive: " + intent.getAction());
            if (MAGICHOME_UNBLOCK.equals(intent.getAction())) {
                if (cloudLinkInterface.isConnected()) {
                    return;
                }
                startReconnect();
            }
        }
    };

    /**
     * Holds one callback per module name. addCallback replaces an entry; removeModule and binder
     * death remove it.
     */
    private final ConcurrentHashMap<String, CloudLinkCallback> mCloudLinkCallback =
        new ConcurrentHashMap<>();
    /**
     * Maps each topic to the set of modules subscribed to it. A key exists only while at least one
     * module holds the topic, and subscribe and unsubscribe check for the key to decide whether to
     * contact the broker.
     */
    private final ConcurrentHashMap<String, Set<String>> mSubTopic = new ConcurrentHashMap<>();
    /**
     * Networks that the reconnect NetworkCallback has reported as available. When the last one is
     * lost, the reconnect thread is stopped.
     */
    private final Set<Network> mNetworkWhenReconnect = Collections
        .newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Guards reconnecting, reconnectThread, networkCallback and changes to mNetworkWhenReconnect.
     */
    private final Object reconnectThreadLock = new Object();

    private ReconnectThread reconnectThread = null;

    private NetworkCallback networkCallback = null;

    /**
     * Names of modules that asked to connect. disconnect releases the link only when this set
     * becomes empty, except for LOCAL_MODULE_NAME, which releases it at once.
     */
    private final Set<String> setConnections = Collections.synchronizedSet(new HashSet<>());

    /**
     * Paho callback attached to each client that connectMqttAsyncClient creates. Its methods run
     * on the client's own threads and hand anything that reaches modules to callbackExecutor.
     */
    private final MqttCallbackExtended mMqttCallback = new MqttCallbackExtended() {
        // Runs after every successful connect, whether started by a caller, by the reconnect
        // thread, or replayed by connect when it takes a client back from CloseThread.
        @Override
        public void connectComplete(boolean reconnect, String serverUri) {
            // Local snapshot of reconnecting. It shadows the static isReconnect field but is
            // unrelated to it.
            boolean isReconnect = false;
            synchronized (reconnectThreadLock) {
                isReconnect = reconnecting;
            }
            // A completed connect ends any reconnect cycle. stopReconnect interrupts
            // ReconnectThread out of its wait.
            if (isReconnect) {
                stopReconnect();
            }

            // Reads the volatile field once so every subscribe in the loop uses the same client.
            MqttAsyncClient mqttAsyncClient = mMqttAsyncClient;
            // Re-subscribes every recorded topic at QoS 1 after each connect, whatever QoS the
            // modules first requested. Modules keep receiving on their topics across reconnects
            // without subscribing again.
            Iterator<String> it = mSubTopic.keySet().iterator();
            while (it.hasNext()) {
                final String topic = it.next();
                try {
                    if (mqttAsyncClient == null) {
                        LogUtil.e(TAG, "get mqtt client failed");
                        break;
                    }
                    mqttAsyncClient.subscribe(topic, 1, mContext, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            LogUtil.i(TAG, "subscribe" + DeviceInfoUtils.toFrontHalfStrForPrint(topic) +
                                "in connectioncomplete success");
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            LogUtil.i(TAG, "subscribe" + DeviceInfoUtils.toFrontHalfStrForPrint(topic) +
                                "in connectioncomplete failure: " + exception.getMessage());
                        }
                    });
                } catch (MqttException e) {
                    LogUtil.e(TAG, MQTT_EXCEPTION + e.getMessage());
                    e.printStackTrace();
                }
            }
            // Sets the local device info state to 1 after a connect. connectionLost and doClose
            // set 2, and ReconnectThread sets 3 on each pass.
            DeviceInfo localDeviceInfo = BusManager.getLocalDeviceInfo();
            if (localDeviceInfo != null) {
                localDeviceInfo.setMqttConnectionStat(1);
            }
            LogUtil.i(TAG, "current callback: " + mCloudLinkCallback);
            // Tells every registered module, not only those that called connect, and passes Paho's
            // reconnect flag through unchanged.
            callbackExecutor.execute(() -> {
                Iterator<CloudLinkCallback> iterator = mCloudLinkCallback.values().iterator();
                while (iterator.hasNext()) {
                    CloudLinkCallback callback = iterator.next();
                    LogUtil.i(TAG, "connect Complete callback called:" + callback);
                    try {
                        if (callback == null) {
                            continue;
                        }
                        callback.connectComplete(reconnect);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        LogUtil.e(TAG, RUNTIME_EXCEPTION + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }

        // Paho automatic reconnect is off in the options, so recovery is the service's own
        // reconnect cycle. Modules are not told about the loss here.
        @Override
        public void connectionLost(Throwable e) {
            LogUtil.i(TAG, "connectionLost: " + e.getMessage());
            e.printStackTrace();
            DeviceInfo localDeviceInfo = BusManager.getLocalDeviceInfo();
            if (localDeviceInfo != null) {
                localDeviceInfo.setMqttConnectionStat(2);
            }
            startReconnect();
        }

        // Verifies and routes one incoming message. Unsigned online-state topics pass as they are.
        // Other topics must start with a valid 64-character signature, which is stripped before
        // delivery to the modules recorded for the exact topic string.
        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            byte[] payload = message.getPayload();
            LogUtil.i(TAG, "Receive message from " + topic);
            if (topic == null) {
                return;
            }
            // Topics under /magiclink/dev/channel/ carry no signature and reach modules exactly as
            // received.
            if (topic.matches("/magiclink/dev/channel/(.*)")) {
                // devices online state
            } else {
                // A signed payload needs the 64-character signature plus at least one more byte;
                // anything shorter is dropped.
                if (payload.length < 65) {
                    LogUtil.e(TAG, "Invalidate payload");
                    return;
                }
                byte[] signal = Arrays.copyOfRange(payload, 0, 64);
                byte[] signedData;
                // Third-party channel frames skip the byte at offset 64, and only the text from
                // the first '{' to the last '}' is signed. For example, a body x{"a":1}y is
                // verified over {"a":1}, but the whole x{"a":1}y is delivered.
                if (topic.matches("/magiclink/thirddev/channel/(.*)")) {
                    payload = Arrays.copyOfRange(payload, 65, payload.length);
                    String payloadText = new String(payload, StandardCharsets.UTF_8);
                    if (payloadText.contains("{") && payloadText.contains("}") && payloadText.indexOf("{") < payloadText.lastIndexOf("}")) {
                        signedData = payloadText.substring(payloadText.indexOf("{"), payloadText.lastIndexOf("}") + 1)
                            .getBytes(StandardCharsets.UTF_8);
                    } else {
                        LogUtil.e(TAG, "Invalidate payload, wothout { or }");
                        return;
                    }
                } else {
                    // On any other topic, everything after the 64-byte signature is both what was
                    // signed and what modules receive.
                    payload = Arrays.copyOfRange(payload, 64, payload.length);
                    signedData = payload;
                }
                // A message whose signature does not match, or that arrives while no device secret
                // is set, is dropped without telling any module.
                if (checkSignal(signal, signedData) == false) {
                    LogUtil.e(TAG, "Message check signal failed");
                    return;
                }
            }

            // Looks up modules by the exact topic string, so delivery happens only when the
            // arrival topic equals a recorded subscription key.
            final Set<String> modules = mSubTopic.get(topic);
            if (modules == null) {
                LogUtil.e(TAG, "doesn't have module for topic: " + topic);
                return;
            }
            // Effectively-final copy for the lambda. Modules receive the payload with the
            // signature prefix already removed on signed topics.
            final byte[] finalPayload = payload;
            callbackExecutor.execute(() -> {
                Iterator<String> iterator = modules.iterator();
                while (iterator.hasNext()) {
                    String module = iterator.next();
                    LogUtil.i(TAG, "message arrive callback called:" + module);
                    try {
                        // A module can be listed under a topic without having a callback, for
                        // example before addCallback. Such modules are skipped.
                        CloudLinkCallback callback = mCloudLinkCallback.get(module);
                        if (callback == null) {
                            continue;
                        }
                        callback.messageArrived(topic, finalPayload);
                    } catch (RemoteException e) {
                        LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        LogUtil.e(TAG, RUNTIME_EXCEPTION + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }

        // Delivery confirmations are only logged. Publish results reach callers through the
        // ActionListener given to publish.
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            LogUtil.i(TAG, "Message delivery success");
        }
    };

    /**
     * Binder implementation of ICloudLinkService. Every entry point runs checkPermission first. On
     * failure, methods taking an ActionCallback report REASON_CHECK_PERMISSION or a send error
     * code through it; the others return false, null or nothing.
     */
    private class CloudLinkInterface extends ICloudLinkService.Stub {
        /**
         * Keeps the death recipient registered for each live callback binder, so it can be
         * unlinked when that callback is replaced or removed.
         */
        private final ConcurrentHashMap<CloudLinkCallback,
            CloudLinkCallbackDeath> mDeaths = new ConcurrentHashMap<CloudLinkCallback,
            CloudLinkCallbackDeath>();

        /**
         * Grants access when SystemUtils.isOwnSystem() is false, when the call comes from this
         * process, when the caller holds either permission, or when CommonUtils lists the caller's
         * uid. Otherwise it logs the caller's package name and refuses.
         */
        private boolean checkPermission() {
            if (!SystemUtils.isOwnSystem()) {
                return true;
            }

            if (SystemUtils.isSelfProcess()) {
                return true;
            }

            if (checkCallingPermission(DANGER_APP_PERMISSION) == PackageManager.PERMISSION_GRANTED
                || checkCallingPermission(SYSTEM_APP_PERMISSION)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            if (CommonUtils.isPackageInWhiteList(mContext, Binder.getCallingUid())) {
                return true;
            }
            LogUtil.e(TAG,
                "checkPermission: permission denied: " + mContext.getPackageManager().getNameForUid(
                    Binder.getCallingUid()));
            return false;
        }

        /**
         * Builds a client for a device id when no client is current. If the last closed client
         * belonged to a different device id, the topic records are cleared, so connectComplete
         * does not replay that identity's subscriptions. The same id keeps them.
         */
        private void doConnect(String devId, String secret, ActionCallback callback) {
            if (localDevIdPrev != null && !localDevIdPrev.equals(devId)) {
                mSubTopic.clear();
                localDevIdPrev = null;
            }

            try {
                // Each new client gets fresh options: MQTT 3.1.1, TLS through the platform default
                // SSLSocketFactory, Paho auto reconnect off in favour of the service's own cycle,
                // the device id as user name, a 4 s connect timeout and a 60 s keep-alive.
                options = new MqttConnectOptions();
                options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
                options.setAutomaticReconnect(false);
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                options.setSocketFactory(factory);
                options.setServerURIs(new String[]{ getURI() });
                options.setConnectionTimeout(CONNECTION_TIMEOUT);
                options.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);
                options.setUserName(devId);
                // The password is the salted double hash from hashSecret, which also stores the
                // unsalted SHA-256 hex in shaUserSecret for later reconnects.
                options.setPassword(hashSecret(secret).toCharArray());

                LogUtil.i(TAG, "doConnect: set connection success");

                connectMqttAsyncClient(devId, callback);
            } catch (MissingResourceException e) {
                LogUtil.e(TAG, RUNTIME_EXCEPTION + e.getMessage());
                callActionCallback(callback, false,
                    RUNTIME_EXCEPTION + e.getMessage(), UNKOWN_REASON_CODE);
                FaultReporter.reportFault(mContext, EventType.MAGICLINK_SVC,
                    FaultType.CLOUDLINK_CONNECT_FAULT, e.getMessage() + UNKOWN_REASON_CODE,
                    TAG, "doConnect");
                e.printStackTrace();
            }
        }

        /**
         * Creates a client with file persistence and starts an asynchronous connect whose result
         * goes to ConnectListener. doConnect calls it, and persistenceExcRecMqtt calls it again
         * after wiping the persistence directory.
         */
        private void connectMqttAsyncClient(String devId, ActionCallback callback) {
            File persistenceDir = null;
            try {
                if (mContext == null) {
                    LogUtil.i(TAG, "mContext is null");
                    return;
                }

                // Uses the app-specific external files directory named after TAG when it is
                // available, otherwise a private internal directory of the same name.
                if (mContext.getExternalFilesDir(TAG) == null) {
                    // internal storage
                    persistenceDir = mContext.getDir(TAG, Context.MODE_PRIVATE);
                } else {
                    // external storage
                    persistenceDir = mContext.getExternalFilesDir(TAG);
                }
                if (persistenceDir == null) {
                    callActionCallback(callback, false, "persistence dir init failed",
                        UNKOWN_REASON_CODE);
                    return;
                }
                LogUtil.i(TAG, "persistenceDir attr, " + getPersistenceDirAttr(persistenceDir));
                MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(
                    persistenceDir.getAbsolutePath());
                MqttAsyncClient mqttAsyncClient = new MqttAsyncClient(getURI(), devId, dataStore);
                // The client, its device id and the callback are set before connect is issued.
                // connectComplete, and any binder call made while the connect is in flight,
                // already find the new client.
                mMqttAsyncClient = mqttAsyncClient;
                localDevId = devId;
                mqttAsyncClient.setCallback(mMqttCallback);
                LogUtil.i(TAG, "doConnect: async client create");
                mqttAsyncClient
                    .connect(options, mContext, new ConnectListener(callback, mqttAsyncClient));
            } catch (MqttSecurityException e) {
                LogUtil.e(TAG, MQTT_SECURITY_EXCEPTION + e.getMessage());
                e.printStackTrace();
                // Security failures keep Paho's reason code, so the caller can tell a rejected
                // login from other errors.
                callActionCallback(callback, false, MQTT_EXCEPTION + e.getMessage(), e.getReasonCode());
                FaultReporter.reportFault(mContext, EventType.MAGICLINK_SVC,
                    FaultType.CLOUDLINK_CONNECT_FAULT, e.getMessage() + "(" + e.getReasonCode() + ")",
                    TAG, "doConnect");
            } catch (MqttException e) {
                LogUtil.e(TAG, "MqttException:" + e.getMessage() + ",code:" + e.getReasonCode());
                e.printStackTrace();
                // Persistence failures get at most one recovery per process. isReconnect is static
                // and set only to false here, so the first failure wipes the directory and
                // retries. Every later one is reported as a fault and returned as
                // REASON_CHECK_FILE_PERSISTENCE_FAIL.
                if (e instanceof MqttPersistenceException) {
                    LogUtil.e(TAG, MQTT_DEFAULT_FILE_PERSISTENCE + ",message:" + e.getMessage() +
                        ",reasonCode:" + e.getReasonCode() + ",isReconnect:" + isReconnect);
                    if (isReconnect) {
                        isReconnect = false;
                        persistenceExcRecMqtt(persistenceDir, devId, callback);
                    } else {
                        FaultReporter.reportFault(mContext, EventType.MAGICLINK_SVC,
                            FaultType.CLOUDLINK_MQTT_PERSISTENCE_EXCEP,
                            getPersistenceDirAttr(persistenceDir), TAG, INTERFACE_OPEN_PERSISTENCE);
                        callActionCallback(callback, false, MQTT_DEFAULT_FILE_PERSISTENCE,
                            REASON_CHECK_FILE_PERSISTENCE_FAIL);
                    }
                } else {
                    callActionCallback(callback, false, MQTT_EXCEPTION, UNKOWN_REASON_CODE);
                }
            }
        }

        /**
         * Deletes the whole persistence directory and calls connectMqttAsyncClient again, which
         * recreates the directory. If the delete fails, the caller gets
         * REASON_CHECK_FILE_PERSISTENCE_FAIL and no retry is made.
         */
        private void persistenceExcRecMqtt(File persistenceDir, String devId, ActionCallback callback) {
            LogUtil.i(TAG, "persistenceExcRecMqtt");
            try {
                deleteRecursive(persistenceDir);
            } catch (IOException e) {
                LogUtil.e(TAG, "delete IO exception:" + e.getMessage() + ", persistenceDir attr "
                    + getPersistenceDirAttr(persistenceDir));
                FaultReporter.reportFault(mContext,
                    EventType.MAGICLINK_SVC, FaultType.CLOUDLINK_MQTT_PERSISTENCE_EXCEP,
                    getPersistenceDirAttr(persistenceDir), TAG,
                    INTERFACE_DELETE_PERSISTENCE);
                callActionCallback(callback, false, MQTT_DEFAULT_FILE_PERSISTENCE,
                    REASON_CHECK_FILE_PERSISTENCE_FAIL);
                return;
            }
            connectMqttAsyncClient(devId, callback);
        }

        /**
         * Deletes depth-first, children before their directory, because a directory can be deleted
         * only when empty. The first failed delete throws IOException and stops the walk, so later
         * siblings stay. A null listFiles result counts as no children.
         */
        private void deleteRecursive(File file) throws IOException {
            LogUtil.i(TAG, "delete recursive");
            if(file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) { 
                    for (File child : children) {
                        deleteRecursive(child);
                    }
                }
            }
            if (!file.delete()) {
                throw new IOException("file deletion failed");
            }
        }

        /**
         * Builds a text of the directory's path and access flags for logs and fault reports. A
         * null directory gives a fixed message instead.
         */
        private String getPersistenceDirAttr(File pd) {
            if (pd == null) {
                return "persistenceDir is null";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("path :" + pd.getAbsolutePath());
            sb.append(",isAbsolute:" + pd.isAbsolute());
            sb.append(",canRead:" + pd.canRead());
            sb.append(",canWrite:" + pd.canWrite());
            sb.append(",exists:" + pd.exists());
            sb.append(",isDirectory:" + pd.isDirectory());
            sb.append(",isFile:" + pd.isFile());
            sb.append(",isHidden:" + pd.isHidden());
            sb.append(",canExecute:" + pd.canExecute());
            return sb.toString();
        }

        /**
         * Stops any reconnect cycle first, so ReconnectThread does not reconnect the client being
         * torn down. A client that is not connected is closed at once. A connected one is
         * disconnected and closed only on success; a failed disconnect leaves the client in place
         * and reports failure.
         */
        private void doDisconnect(ActionCallback callback) {
            synchronized (reconnectThreadLock) {
                if (reconnecting) {
                    stopReconnect();
                }
            }

            final MqttAsyncClient mqttAsyncClient = getMqttAsyncClient();
            if (mqttAsyncClient == null) {
                callActionCallback(callback, false, "Mqtt Client haven't been initialized yet",
                    UNKOWN_REASON_CODE);
                LogUtil.e(TAG, "Mqtt Client haven't been initialized yet");
                return;
            }
            // disconnect and close mqtt connection.
            if (!isConnected()) {
                doClose(mqttAsyncClient, callback);
                return;
            }
            try {
                synchronized (connectionDataLock) {
                    // With a quiesce time of 0, pending work is not waited for. The close is then
                    // started from the listener once the broker disconnect has completed.
                    mqttAsyncClient.disconnect(QUIESCE_TIMEOUT, mContext,
                        new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                LogUtil.i(TAG, "Disconnect success");
                                doClose(mqttAsyncClient, callback);
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                LogUtil.i(TAG, "Disconnect failed");
                                callActionCallback(callback, false, "Disconnect failed",
                                    UNKOWN_REASON_CODE);
                            }
                        });
                }
            } catch (MqttException e) {
                callActionCallback(callback, false, MQTT_EXCEPTION + e.getMessage(), e.getReasonCode());
                LogUtil.e(TAG, MQTT_EXCEPTION + "disconnect" + e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Hands the client to CloseThread instead of closing it here, so the caller is answered at
         * once and a connect by the same device id during the wait can take the client back.
         * Success is reported once startCloseMqttAsyncClient returns, not when the client is
         * actually closed.
         */
        private void doClose(MqttAsyncClient mqttAsyncClient, ActionCallback callback) {
            if (mqttAsyncClient == null) {
                callActionCallback(callback, false, "Mqtt Client haven't been initialized yet",
                    UNKOWN_REASON_CODE);
                return;
            }
            // do not wait 10min close block other behavior
            synchronized (connectionDataLock) {
                startCloseMqttAsyncClient(mqttAsyncClient, localDevId, options);
            }
            LogUtil.i(TAG, "start close thread called");
            DeviceInfo localDeviceInfo = BusManager.getLocalDeviceInfo();
            if (localDeviceInfo != null) {
                localDeviceInfo.setMqttConnectionStat(2);
            }
            callActionCallback(callback, true, null, UNKOWN_REASON_CODE);
        }

        /**
         * Returns the current client, read under connectionDataLock. The value can go stale once
         * the lock is released, so callers work on this local copy.
         */
        private MqttAsyncClient getMqttAsyncClient() {
            synchronized (connectionDataLock) {
                return mMqttAsyncClient;
            }
        }

        /**
         * Death recipient for one module's callback binder. When the process holding that binder
         * dies, it removes the module's callback and topics.
         */
        private class CloudLinkCallbackDeath implements DeathRecipient {
            private final String moduleName;

            CloudLinkCallbackDeath(String module) {
                moduleName = module;
            }

            @Override
            public void binderDied() {
                if (moduleName == null) {
                    return;
                }
                LogUtil.e(TAG, "module: " + this.moduleName + " link to death");

                removeModule(moduleName);
            }
        }

        /**
         * Registers a module's callback, replacing any earlier one. The old binder's death link is
         * removed first; otherwise a later death of the old process would remove the new
         * registration as well.
         */
        @Override
        public void addCallback(String module, CloudLinkCallback callback) {
            if (!checkPermission()) {
                LogUtil.e(TAG, "addCallback: " + CHECK_PERMISSION_FAILED);
                return;
            }
            LogUtil.i(TAG, "addCallback: called by: " + module);
            if (mCloudLinkCallback.get(module) != null) {
                CloudLinkCallback copy = mCloudLinkCallback.get(module);
                LogUtil.e(TAG, "addCallback: rewrite the callback: " + module + "=" + copy);
                if (copy != null) {
                    copy.asBinder()
                        .unlinkToDeath(mDeaths.get(copy), 0);
                    mDeaths.remove(copy);
                }
            }

            // linkToDeath throws RemoteException when the binder is already dead. In that case
            // nothing is stored and the module has no callback.
            CloudLinkCallbackDeath death = new CloudLinkCallbackDeath(module);
            try {
                callback.asBinder().linkToDeath(death, 0);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "addCallback: linkToDeath failed " + e.getMessage());
                e.printStackTrace();
                return;
            }
            // Both maps are updated only after the death link succeeds, which keeps mDeaths and
            // mCloudLinkCallback in step.
            mDeaths.put(callback, death);
            LogUtil.d(TAG, "addCallback: set callback: " + module + "=" + callback);
            mCloudLinkCallback.put(module, callback);
        }

        /**
         * Three paths, all under connectionDataLock. It can take back a client waiting in
         * CloseThread for the same device id, reuse or refuse the current client, or build a new
         * one. Only one device id can hold the link at a time.
         */
        @Override
        public void connect(String module, String devId, String secret, ActionCallback callback) {
            if (!checkPermission()) {
                LogUtil.e(TAG, "Connect: " + CHECK_PERMISSION_FAILED);
                callActionCallback(callback, false, CHECK_PERMISSION_FAILED,
                    REASON_CHECK_PERMISSION);
                return;
            }
            // A null id or secret returns without calling the callback, and the module is not
            // recorded.
            if (devId == null || secret == null) {
                LogUtil.e(TAG, "invalid input");
                return;
            }
            // The module is recorded before the outcome is known, so disconnect counts it even if
            // this connect later fails.
            setConnections.add(module);

            LogUtil.i(TAG, module + " calls connect");
            synchronized (connectionDataLock) {
                // If previous connect not close completely, just reuse and cancel
                // previous closing action
                if (closeThread != null && devId.equals(closeThread.getClosingDevId())
                    && stopCloseMqttAsyncClient()) {
                    // stopCloseMqttAsyncClient has already restored mMqttAsyncClient, options and
                    // localDevId from the close thread, so the fields used below belong to the
                    // client just taken back.
                    try {
                        // The connectComplete replay also re-issues every recorded topic
                        // subscription and ends any reconnect cycle, just as a real connect would.
                        if (mMqttAsyncClient.isConnected()) {
                            // connect success, but needn't connectComplete, just callback
                            callActionCallback(callback, true, null, UNKOWN_REASON_CODE);
                            // other modules need connectionComplete
                            mMqttCallback.connectComplete(false, mServerUri);
                        } else {
                            // cancel close mqttAsyncClient, and reconnect it, need connect mqtt net pkt
                            options.setPassword(hashSecret(secret).toCharArray());
                            // Reconnects the taken-back client with its restored options. Only the
                            // salted password was rewritten from the given secret.
                            mMqttAsyncClient.connect(options, mContext,
                                new ConnectListener(callback, getMqttAsyncClient()));
                        }
                    } catch (MqttException e) {
                        LogUtil.e(TAG, "connect with exception: " + e.getMessage());
                        e.printStackTrace();
                        callActionCallback(callback, false, MQTT_EXCEPTION + e.getMessage(),
                            UNKOWN_REASON_CODE);
                        if (mContext != null) {
                            FaultReporter.reportFault(mContext, EventType.MAGICLINK_SVC,
                                FaultType.CLOUDLINK_CONNECT_FAULT,
                                e.getMessage() + "(" + e.getReasonCode() + ")", TAG, "connect");
                        }
                        e.printStackTrace();
                    }
                } else {
                    // With a client present, the same device id reuses it and any other id is
                    // refused until the current one is disconnected.
                    if (mMqttAsyncClient != null && localDevId != null) {
                        // invoke with the same connection
                        if (localDevId.equals(devId)) {
                            // A same-id client that is not connected is reconnected with a freshly
                            // salted password from the given secret.
                            if (!mMqttAsyncClient.isConnected()) {
                                options.setPassword(hashSecret(secret).toCharArray());
                                try {
                                    mMqttAsyncClient.connect(options, mContext,
                                        new ConnectListener(callback, getMqttAsyncClient()));
                                } catch (MqttException e) {
                                    LogUtil.e(TAG, "connect same connection with exception: "
                                        + e.getMessage());
                                    e.printStackTrace();
                                    callActionCallback(callback, false, MQTT_EXCEPTION + e.getMessage(),
                                        UNKOWN_REASON_CODE);
                                    if (mContext != null) {
                                        FaultReporter.reportFault(mContext, EventType.MAGICLINK_SVC,
                                            FaultType.CLOUDLINK_CONNECT_FAULT,
                                            e.getMessage() + "(" + e.getReasonCode() + ")", TAG,
                                            "connect");
                                    }
                                    e.printStackTrace();
                                }
                            } else {
                                // The result sent is a fresh isConnected() check, so a link that
                                // dropped in between is reported as a failure carrying this
                                // message.
                                callActionCallback(callback, isConnected(), 
                                    "Connect a same connection, is Connected return: " +
                                    mMqttAsyncClient.isConnected(), UNKOWN_REASON_CODE);
                            }
                            LogUtil.e(TAG, "connect a same connection");
                        } else {
                            // need disconnect and close first
                            LogUtil.d(TAG, "Only support one connection, " + "prevId:"
                                + DeviceInfoUtils.toFrontHalfStrForPrint(localDevId) + ", want to connect id: "
                                + DeviceInfoUtils.toFrontHalfStrForPrint(devId));
                            // The refusal uses UNKOWN_REASON_CODE, and the module stays recorded
                            // in setConnections.
                            callActionCallback(callback, false, "Invalid connection configuration, "
                                + "different with the current one", UNKOWN_REASON_CODE);
                        }
                    } else {
                        // With no current client, any client still waiting in CloseThread is told
                        // to close now rather than after its wait, and then a new client is built.
                        notifyCloseMqttAsyncClient();
                        doConnect(devId, secret, callback);
                    }
                }
            }
        }

        /**
         * LOCAL_MODULE_NAME tears the link down at once without touching setConnections. Any other
         * module drops only its own claim, and the link is released when no claims remain.
         */
        @Override
        public void disconnect(String module, ActionCallback callback) {
            if (!checkPermission()) {
                LogUtil.e(TAG, "Disconnect: " + CHECK_PERMISSION_FAILED);
                callActionCallback(callback, false, CHECK_PERMISSION_FAILED,
                    REASON_CHECK_PERMISSION);
                return;
            }
            if (LOCAL_MODULE_NAME.equals(module)) {
                LogUtil.d(TAG, "Call disconnect for local module: " + module);
                doDisconnect(callback);
                return;
            }

            setConnections.remove(module);
            LogUtil.d(TAG, "Call disconnect for module: " + module);
            if (!setConnections.isEmpty()) {
                LogUtil.i(TAG,
                    "Other modules need the connection, just notify module: " + module);
                // Other modules still hold the link, so this caller is only told it succeeded.
                callActionCallback(callback, true, null, UNKOWN_REASON_CODE);
            } else {
                LogUtil.i(TAG, "No modules need the connection, release it");
                doDisconnect(callback);
            }
        }

        /**
         * Returns false on a permission failure or when no client exists, otherwise Paho's
         * connected state. The receiver, the reconnect thread and the other binder methods also
         * use it.
         */
        @Override
        public boolean isConnected() {
            if (!checkPermission()) {
                LogUtil.e(TAG, "isConnected: " + CHECK_PERMISSION_FAILED);
                return false;
            }
            final MqttAsyncClient mqttAsyncClient = getMqttAsyncClient();
            if (mqttAsyncClient != null) {
                return mqttAsyncClient.isConnected();
            }
            return false;
        }

        /**
         * Signs the payload according to its topic family and publishes it, not retained, with the
         * result coming through ActionListener. Failures raised during the call map to
         * ISendListener.SendMsgErrorCode values. A payload without braces on the third-party
         * channel fails with UNKOWN_REASON_CODE.
         */
        @Override
        public void publish(String topic, byte[] payload, int qos, ActionCallback callback) {
            if (!checkPermission()) {
                LogUtil.e(TAG, "Publish: " + CHECK_PERMISSION_FAILED);
                callActionCallback(callback, false, CHECK_PERMISSION_FAILED,
                        ISendListener.SendMsgErrorCode.CHECK_PERMISSION_FAILED.getErrorCode());
                return;
            }
            MqttAsyncClient mqttAsyncClient = getMqttAsyncClient();
            if (mqttAsyncClient == null || !isConnected()) {
                callActionCallback(callback, false, NO_CONNECTION_ERR,
                    ISendListener.SendMsgErrorCode.NO_CONNECTION_ERR.getErrorCode());
                LogUtil.e(TAG, NO_CONNECTION_ERR);
                return;
            }
            try {
                byte[] data = payload;
                // Online-state channel messages go out unsigned.
                if (topic.matches("/magiclink/dev/channel/(.*)")) {
                    // send online state, send directly
                } else if (topic.matches("/magiclink/thirddev/channel/(.*)")) {
                    String channelData = new String(payload, StandardCharsets.UTF_8);
                    // indexOf gives -1 when there is no '{'. A '{' with no later '}' makes indexOf
                    // greater than lastIndexOf, which also covers text with no '}' at all, since
                    // lastIndexOf is then -1.
                    if (channelData.indexOf("{") < 0 || channelData.indexOf("{") > channelData.lastIndexOf("}")) {
                        LogUtil.e(TAG, "Invalidate payload, without { or }");
                        callActionCallback(callback, false, "Invalidate payload, without { or }",
                            UNKOWN_REASON_CODE);
                        return;
                    }
                    String signal = calculateSignature(channelData.substring(channelData.indexOf("{"),
                        channelData.lastIndexOf("}") + 1).getBytes(StandardCharsets.UTF_8));
                    data = (signal + channelData).getBytes(StandardCharsets.UTF_8);
                } else {
                    // Every other topic signs the raw bytes and sends the signature followed by
                    // the payload text. The payload is decoded as UTF-8 and re-encoded, so bytes
                    // that are not valid UTF-8 do not survive unchanged. With no secret set, the
                    // signature is empty and the payload is sent alone.
                    data = (calculateSignature(payload)
                        + new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
                mqttAsyncClient.publish(topic, data, qos, false, mContext,
                    new ActionListener("Publish", callback));
            } catch (MqttPersistenceException e) {
                LogUtil.e(TAG, MQTT_PERSISTENCE_EXCEPTION + e.getMessage() + ",ReasonCode:" +
                    e.getReasonCode());
                if (mContext != null) {
                    FaultReporter.reportFault(mContext, EventType.MAGICLINK_SVC,
                        FaultType.CLOUDLINK_PUBLISH_FAULT,
                        e.getMessage() + "(" + e.getReasonCode() + ")", TAG, "publish");
                }
                callActionCallback(callback, false, MQTT_EXCEPTION + e.getMessage(),
                    ISendListener.SendMsgErrorCode.MQTTPERSISTENCEEXCEPTION.getErrorCode());
            } catch (MqttException e) {
                LogUtil.e(TAG, MQTT_EXCEPTION + e.getMessage() + ",ReasonCode:" + e.getReasonCode());
                e.printStackTrace();
                if (mContext != null) {
                    FaultReporter.reportFault(mContext, EventType.MAGICLINK_SVC,
                        FaultType.CLOUDLINK_PUBLISH_FAULT,
                        e.getMessage() + "(" + e.getReasonCode() + ")", TAG, "publish");
                }
                callActionCallback(callback, false, MQTT_EXCEPTION + e.getMessage(),
                    ISendListener.SendMsgErrorCode.MQTT_EXCEPTION.getErrorCode());
            }
        }

        /**
         * Only the first module on a topic causes a broker subscribe; later modules get immediate
         * success and are added to the topic's module set. The topic is recorded as soon as the
         * request is issued, without waiting for the broker's answer.
         */
        @Override
        public void subscribe(String module, String topic, int qos, ActionCallback callback) {
            if (!checkPermission()) {
                LogUtil.e(TAG, "Subscribe: " + CHECK_PERMISSION_FAILED);
                callActionCallback(callback, false, CHECK_PERMISSION_FAILED,
                    REASON_CHECK_PERMISSION);
                return;
            }
            MqttAsyncClient mqttAsyncClient = getMqttAsyncClient();
            if (mqttAsyncClient == null || !isConnected()) {
                callActionCallback(callback, false, NO_CONNECTION_ERR, UNKOWN_REASON_CODE);
                LogUtil.e(TAG, NO_CONNECTION_ERR);
                return;
            }
            try {
                if (!mSubTopic.containsKey(topic)) {
                    mqttAsyncClient.subscribe(topic, qos, mContext,
                        new ActionListener("Subscribe", callback));
                } else {
                    callActionCallback(callback, true, null, UNKOWN_REASON_CODE);
                }
                addTopic(module, topic);
            } catch (MqttException e) {
                LogUtil.e(TAG, MQTT_EXCEPTION + e.getMessage());
                e.printStackTrace();
                callActionCallback(callback, false, MQTT_EXCEPTION + e.getMessage(), e.getReasonCode());
            }
        }

        /**
         * Requires qos to have at least topic.length entries. Topics already recorded, or repeated
         * within the request, are left out; the rest go to the broker in one call, each with its
         * own QoS. All topics are then recorded for the module. An empty array reports success
         * without using the client.
         */
        @Override
        public void subscribeArray(String module, String[] topic, int[] qos, ActionCallback callback) {
            if (!checkPermission()) {
                LogUtil.e(TAG, "SubscribeArray: " + CHECK_PERMISSION_FAILED);
                callActionCallback(callback, false, CHECK_PERMISSION_FAILED,
                    REASON_CHECK_PERMISSION);
                return;
            }
            try {
                MqttAsyncClient mqttAsyncClient = null;
                List<String> newTopics = new ArrayList<>();
                List<Integer> newQos = new ArrayList<>();
                for (int i = 0; i < topic.length; i += 1) {
                    mqttAsyncClient = getMqttAsyncClient();
                    // The connection is checked again for each topic. A link that drops mid-loop
                    // fails the whole call before anything is subscribed or recorded.
                    if (mqttAsyncClient == null || !isConnected()) {
                        callActionCallback(callback, false, NO_CONNECTION_ERR, UNKOWN_REASON_CODE);
                        LogUtil.e(TAG, NO_CONNECTION_ERR);
                        return;
                    }
                    // A topic repeated in the request keeps the QoS of its first occurrence.
                    if (!mSubTopic.containsKey(topic[i]) && !newTopics.contains(topic[i])) {
                        newTopics.add(topic[i]);
                        newQos.add(qos[i]);
                    }
                }
                if (!newTopics.isEmpty()) {
                    int[] newQosArray = new int[newQos.size()];
                    for (int i = 0; i < newQosArray.length; i += 1) {
                        newQosArray[i] = newQos.get(i);
                    }
                    mqttAsyncClient.subscribe(newTopics.toArray(new String[0]), newQosArray, mContext,
                        new ActionListener("Subscribe", callback));
                } else {
                    callActionCallback(callback, true, null, UNKOWN_REASON_CODE);
                }
                for (int i = 0; i < topic.length; i += 1) {
                    addTopic(module, topic[i]);
                    LogUtil.i(TAG, "topic add to map: " + module + "=" + topic[i]);
                }
            } catch (MqttException e) {
                LogUtil.e(TAG, MQTT_EXCEPTION + e.getMessage());
                e.printStackTrace();
                callActionCallback(callback, false, MQTT_EXCEPTION + e.getMessage(), e.getReasonCode());
            }
        }

        /**
         * Removes the module from the topic first, then asks the broker to unsubscribe only if no
         * module still holds the topic; otherwise it reports success at once. A topic that is not
         * recorded at all still goes to the broker.
         */
        @Override
        public void unsubscribe(String module, String topic, ActionCallback callback) {
            if (!checkPermission()) {
                LogUtil.e(TAG, "Unsubscribe: " + CHECK_PERMISSION_FAILED);
                callActionCallback(callback, false, CHECK_PERMISSION_FAILED,
                    REASON_CHECK_PERMISSION);
                return;
            }
            MqttAsyncClient mqttAsyncClient = getMqttAsyncClient();
            if (mqttAsyncClient == null || !isConnected()) {
                callActionCallback(callback, false, NO_CONNECTION_ERR, UNKOWN_REASON_CODE);
                LogUtil.e(TAG, NO_CONNECTION_ERR);
                return;
            }
            try {
                removeModuleTopicFromMap(module, topic);
                if (!mSubTopic.containsKey(topic)) {
                    mqttAsyncClient.unsubscribe(topic, mContext,
                        new ActionListener("Unsubscribe", callback));
                } else {
                    callActionCallback(callback, true, null, UNKOWN_REASON_CODE);
                }
            } catch (MqttException e) {
                LogUtil.e(TAG, MQTT_EXCEPTION + e.getMessage());
                e.printStackTrace();
                callActionCallback(callback, false, MQTT_EXCEPTION + e.getMessage(), e.getReasonCode());
            }
        }

        /**
         * Handles each topic as unsubscribe does, so the callback can be called once per topic. A
         * link loss mid-loop reports a failure after the topics already handled.
         */
        @Override
        public void unsubscribeArray(String module, String[] topic, ActionCallback callback) {
            if (!checkPermission()) {
                LogUtil.e(TAG, "UnsubscribeArray: " + CHECK_PERMISSION_FAILED);
                callActionCallback(callback, false, CHECK_PERMISSION_FAILED,
                    REASON_CHECK_PERMISSION);
                return;
            }
            try {
                for (int i = 0; i < topic.length; i += 1) {
                    MqttAsyncClient mqttAsyncClient = getMqttAsyncClient();
                    if (mqttAsyncClient == null || !isConnected()) {
                        callActionCallback(callback, false, NO_CONNECTION_ERR, UNKOWN_REASON_CODE);
                        LogUtil.e(TAG, NO_CONNECTION_ERR);
                        break;
                    }
                    removeModuleTopicFromMap(module, topic[i]);
                    if (!mSubTopic.containsKey(topic[i])) {
                        mqttAsyncClient.unsubscribe(topic[i], mContext,
                            new ActionListener("Unsubscribe", callback));
                    } else {
                        callActionCallback(callback, true, null, UNKOWN_REASON_CODE);
                    }
                }
            } catch (MqttException e) {
                LogUtil.e(TAG, MQTT_EXCEPTION + e.getMessage());
                e.printStackTrace();
                callActionCallback(callback, false, MQTT_EXCEPTION + e.getMessage(), e.getReasonCode());
            }
        }

        /**
         * Called both by clients and by binder death. It drops the module's callback and death
         * link, removes its claim on every topic, and unsubscribes from the broker, without a
         * listener, each topic no module holds any more. It does not touch setConnections, so the
         * link itself stays up.
         */
        @Override
        public void removeModule(String module) {
            if (!checkPermission()) {
                LogUtil.e(TAG, "RemoveModule: " + CHECK_PERMISSION_FAILED);
                return;
            }
            LogUtil.i(TAG, "remove module from maps: " + module);
            LogUtil.d(TAG, "remove linktodeath for module: " + module);
            CloudLinkCallback copy = mCloudLinkCallback.get(module);
            if (copy == null) {
                LogUtil.e(TAG, "Module has removed, no need to remove again : " + module);
                return;
            }
            copy.asBinder().unlinkToDeath(mDeaths.get(copy), 0);
            mDeaths.remove(copy);

            LogUtil.d(TAG, "remove callback for module: " + module);
            mCloudLinkCallback.remove(module);

            LogUtil.d(TAG, "remove topic for module: " + module);
            // ConcurrentHashMap iterators allow removeModuleTopicFromMap to remove keys while this
            // loop walks them.
            Iterator<String> it = mSubTopic.keySet().iterator();
            while (it.hasNext()) {
                String topic = it.next();
                removeModuleTopicFromMap(module, topic);
                if (!mSubTopic.containsKey(topic)) {
                    MqttAsyncClient mqttAsyncClient = getMqttAsyncClient();
                    try {
                        if (mqttAsyncClient == null) {
                            LogUtil.e(TAG, "get mqtt client failed");
                            continue;
                        }
                        mqttAsyncClient.unsubscribe(topic);
                    } catch (MqttException e) {
                        LogUtil.e(TAG, MQTT_EXCEPTION + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Returns null on a permission failure or when no client is current, which includes while
         * a client waits in CloseThread.
         */
        @Override
        public String getLocalDevId() {
            if (!checkPermission()) {
                LogUtil.e(TAG, "GetLocalDevId: " + CHECK_PERMISSION_FAILED);
                return null;
            }
            synchronized (connectionDataLock) {
                return localDevId;
            }
        }

        /**
         * Stores the value as given and uses it as the HMAC key for both signing and checking.
         * While it is null, every message on a signed topic is dropped.
         */
        @Override
        public void setDevSecret(String deviceSercet) {
            if (!checkPermission()) {
                LogUtil.e(TAG, "SetDevSecret: " + CHECK_PERMISSION_FAILED);
                return;
            }
            LogUtil.i(TAG, "set deviceSecret");
            deviceSecret = deviceSercet;
        }

        // testmode
        @Override
        public boolean setTestValue(int value) {
            // setTestValue selects which entry of the URI asset getURI uses and refuses values
            // outside 1 to 4. The change affects only clients built afterwards, because the URI is
            // read when a client is created.
            if (!checkPermission()) {
                LogUtil.e(TAG, "setTestValue: " + CHECK_PERMISSION_FAILED);
                return false;
            }
            if (value < 1 || value > 4) {
                return false;
            }

            mTestValue = value;
            LogUtil.e(TAG, "setTestValue: testValue=" + value);
            return true;
        }

        /**
         * Replaces the asset URI for clients built afterwards. Passing null brings back the asset
         * lookup.
         */
        @Override
        public boolean setServerUri(String serverUri) {
            if (!checkPermission()) {
                LogUtil.e(TAG, "setServerUri: " + CHECK_PERMISSION_FAILED);
                return false;
            }
            synchronized (connectionDataLock) {
                mServerUri = serverUri;
                LogUtil.e(TAG, "setServerUri: uri=" + DeviceInfoUtils.toFrontHalfStrForPrint(mServerUri));
                return true;
            }
        }
    }

    /**
     * The single binder returned by onBind. The receiver, the reconnect code and the listeners
     * also call it directly.
     */
    private final CloudLinkInterface cloudLinkInterface = new CloudLinkInterface();

    /**
     * Removes the module from the topic's set and drops the topic key once the set is empty. A
     * topic that is not in the map is ignored. Callers check for the key afterwards to decide
     * whether to unsubscribe at the broker.
     */
    public void removeModuleTopicFromMap(String module, String topic) {
        Set<String> setModules = mSubTopic.get(topic);
        if (setModules == null) {
            return;
        }
        LogUtil.i(TAG, "remove topic from map: " + module + "=" + topic);
        setModules.remove(module);
        if (setModules.isEmpty()) {
            mSubTopic.remove(topic);
        }
    }

    /**
     * Creates a concurrent set for a new topic. Adding a module that is already present only logs,
     * because the set ignores the duplicate.
     */
    public void addTopic(String module, String topic) {
        LogUtil.i(TAG, "add topic to map: " + module + "=" + topic);
        Set<String> setModules = mSubTopic.get(topic);
        if (setModules == null) {
            setModules = Collections.newSetFromMap(new ConcurrentHashMap<>());
            mSubTopic.put(topic, setModules);
        }
        if (setModules.contains(module)) {
            LogUtil.e(TAG, "try to add a topic alread have");
        }
        setModules.add(module);
    }

    /**
     * Returns mServerUri when it is set. Otherwise it reads the asset common_uri_config.json,
     * takes the object stored under mTestValue as text, for example "1", and returns its mqttUri
     * string. A read or JSON failure, an empty asset or a missing key gives an empty string.
     */
    private String getURI() {
        synchronized (connectionDataLock) {
            if (mServerUri != null) {
                return mServerUri;
            }
        }

        LogUtil.i(TAG, "call get uri with value: " + mTestValue);
        String tempURI = "";
        try (InputStream inputStream = getAssets().open("common_uri_config.json")) {
            // available() is taken as the full asset size and one read is assumed to fill the
            // buffer; all size bytes are then decoded.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            // A read returning zero or fewer bytes, as from an empty asset, returns an empty URI
            // at once.
            if (inputStream.read(buffer) > 0) {
                String jsonStr = new String(buffer, 0, size, StandardCharsets.UTF_8);
                JSONObject jsonObject = new JSONObject(jsonStr);
                JSONObject mqttUriJson = jsonObject.optJSONObject(String.valueOf(mTestValue));
                if (mqttUriJson != null) {
                    tempURI = mqttUriJson.optString("mqttUri");
                }
            } else {
                return "";
            }
        } catch (IOException e) {
            LogUtil.i(TAG, "get uri from json failed with io exception: " + e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            LogUtil.i(TAG, "get uri from json failed with json exception: " + e.getMessage());
            e.printStackTrace();
        }

        LogUtil.d(TAG, "Selected URI is: " + tempURI);
        return tempURI;
    }

    /**
     * Runs on callbackExecutor. Paho exceptions pass their reason code with an MqttException
     * prefix; any other throwable passes UNKOWN_REASON_CODE. A callback that throws does not stop
     * the others.
     */
    private void notifyConnectionLost(Throwable t) {
        Iterator<CloudLinkCallback> iterator = mCloudLinkCallback.values().iterator();
        while (iterator.hasNext()) {
            CloudLinkCallback callback = iterator.next();
            try {
                if (callback == null) {
                    continue;
                }
                if (t instanceof MqttException) {
                    callback.connectionLost(MQTT_EXCEPTION + t.getMessage(),
                        ((MqttException) t).getReasonCode());
                } else {
                    callback.connectionLost(t.getMessage(), UNKOWN_REASON_CODE);
                }
            } catch (RemoteException e) {
                LogUtil.e(TAG, REMOTE_EXCEPTION + e.getMessage());
                e.printStackTrace();
            } catch (RuntimeException e) {
                LogUtil.e(TAG, RUNTIME_EXCEPTION + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the 64 received signature bytes as UTF-8 and compares them with the freshly computed
     * hex HMAC as strings. The match is case-sensitive, so the sender must use lower-case hex.
     */
    private boolean checkSignal(byte[] signal, byte[] message) {
        LogUtil.i(TAG, "check signature");
        if (deviceSecret == null) {
            LogUtil.e(TAG, "deviceSecret is null");
            return false;
        }

        String newSignal = calculateSignature(message);
        return new String(signal, StandardCharsets.UTF_8).equals(newSignal);
    }

    /**
     * Builds a log form of the topic map, with each topic shortened by toFrontHalfStrForPrint.
     */
    private String getHalfTopicMapStr() {
        StringBuilder builder = new StringBuilder("{");
        for (String topic : mSubTopic.keySet()) {
            builder.append(DeviceInfoUtils.toFrontHalfStrForPrint(topic));
            builder.append(": ");
            builder.append(mSubTopic.get(topic));
            builder.append("; ");
        }
        return builder.append("}").toString();
    }

    /**
     * Works in two stages. The UTF-8 secret is hashed with SHA-256 into 64 hex characters and kept
     * in shaUserSecret, so reconnects can salt again without the plain secret; then
     * saultHashSecret salts it. A null input or a missing SHA-256 gives an empty password.
     */
    private String hashSecret(String userSecret) {
        if (userSecret == null) {
            return "";
        }

        String hashedSecret = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(userSecret.getBytes(StandardCharsets.UTF_8));
            String tmp = byteToHex(digest.digest());

            synchronized (connectionDataLock) {
                shaUserSecret = tmp;
            }

            hashedSecret = saultHashSecret(tmp);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, NO_SUCH_ALGORITHM_EXCEPTION + e.getMessage());
        }

        return hashedSecret;
    }

    /**
     * Picks a fresh 6-character salt from a 64-symbol alphabet with SecureRandom, hashes the hex
     * plus the salt with SHA-256, and Base64-encodes the 64 resulting hex digits followed by the
     * salt. That 70-byte input always encodes to 96 characters, and each call gives a different
     * password for the same secret.
     */
    private String saultHashSecret(String hashedSecret) {
        String encodedHashedSecret = "";

        if (hashedSecret == null) {
            return "";
        }

        final char[] charset =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                .toCharArray();

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            SecureRandom saultGenerator = new SecureRandom();
            StringBuilder saultString = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                saultString.append(charset[saultGenerator.nextInt(charset.length)]);
            }
            String sault = saultString.toString();
            digest.update((hashedSecret + sault).getBytes(StandardCharsets.UTF_8));
            String finalHashedSecret = byteToHex(digest.digest());
            encodedHashedSecret = Base64.getEncoder()
                .encodeToString((finalHashedSecret + sault).getBytes(StandardCharsets.UTF_8));
            LogUtil.i(TAG, "secret after hash: ");
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, NO_SUCH_ALGORITHM_EXCEPTION + e.getMessage());
        }

        return encodedHashedSecret;
    }

    /**
     * Starts or restarts a reconnect cycle. With a connected, validated active network, a new
     * ReconnectThread starts at once and replaces any running one. Otherwise a NetworkCallback for
     * validated internet networks is registered, and the thread starts when such a network
     * appears. Without a ConnectivityManager, reconnecting is cleared and nothing starts.
     */
    private void startReconnect() {
        ConnectivityManager connManager = getSystemService(ConnectivityManager.class);
        synchronized (reconnectThreadLock) {
            if (connManager == null) {
                LogUtil.e(TAG,
                    "ConnectivityManager is null when start reconnect, forced stop reconnect");
                reconnecting = false;
                return;
            }
            reconnecting = true;

            if (mContext == null) {
                LogUtil.e(TAG, "mContext is null");
                return;
            }
            if (isNetworkAvailable(mContext)) {
                LogUtil.d(TAG, "the network is connection and available");
                if (reconnectThread != null) {
                    LogUtil.e(TAG, "reconnect thread is not null, need to stop");
                    reconnectThread.interrupt();
                    reconnectThread = null;
                }
                reconnectThread = new ReconnectThread();
                reconnectThread.start();
                return;
            }

            // Unregisters any callback from an earlier cycle before a new one replaces it, so only
            // one stays registered.
            if (networkCallback != null) {
                try {
                    connManager.unregisterNetworkCallback(networkCallback);
                } catch (IllegalArgumentException e) {
                    LogUtil.e(TAG,
                        "unregisterNetworkCallback fail reason: " + e.getLocalizedMessage());
                }
            }

            networkCallback = new NetworkCallback() {
                // Each newly available network restarts the thread, so its backoff begins again at
                // zero.
                @Override
                public void onAvailable(Network network) {
                    LogUtil.e(TAG, "The network is now: " + network);
                    synchronized (reconnectThreadLock) {
                        mNetworkWhenReconnect.add(network);
                        LogUtil.i(TAG,
                            "current network is" + String.valueOf(mNetworkWhenReconnect));
                        if (reconnectThread != null) {
                            LogUtil.e(TAG, "reconnect thread is not null, need to stop");
                            reconnectThread.interrupt();
                            reconnectThread = null;
                        }
                        reconnectThread = new ReconnectThread();
                        reconnectThread.start();
                    }
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapa) {
                    LogUtil.e(TAG, "The network changed capabilities");
                }

                // Stops the thread only when no recorded network remains. The callback stays
                // registered so a returning network can start it again.
                @Override
                public void onLost(Network network) {
                    LogUtil.e(TAG, "The network lost" + network);
                    synchronized (reconnectThreadLock) {
                        mNetworkWhenReconnect.remove(network);
                        LogUtil.i(TAG, "current network is" + mNetworkWhenReconnect);
                        if (reconnectThread != null && mNetworkWhenReconnect.isEmpty()) {
                            reconnectThread.interrupt();
                            reconnectThread = null;
                        }
                    }
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    LogUtil.e(TAG, "The network changed link properties");
                }
            };
            try {
                // Asks only for networks that are both validated and internet-capable, the same
                // condition isNetworkAvailable checks on the active network.
                connManager.registerNetworkCallback(
                    new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
                LogUtil.i(TAG, "Reconnect start, network callback register success");
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG,
                    "Reconnect start, network callback register fail reason " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Ends the cycle: it forgets the recorded networks, unregisters the network callback and
     * interrupts the thread, which then leaves its sleep or wait. It does nothing unless a cycle
     * is active.
     */
    private void stopReconnect() {
        synchronized (reconnectThreadLock) {
            if (!reconnecting) {
                LogUtil.e(TAG, "reconnect haven't start yet");
                return;
            }

            mNetworkWhenReconnect.clear();

            LogUtil.i(TAG, "Reconnect stop");
            if (networkCallback != null) {
                ConnectivityManager connectivityManager =
                    getSystemService(ConnectivityManager.class);
                if (connectivityManager != null) {
                    try {
                        connectivityManager.unregisterNetworkCallback(networkCallback);
                    } catch (IllegalArgumentException e) {
                        LogUtil.e(TAG,
                            "unregisterNetworkCallback get IllegalArgumentException " + e.getMessage());
                    }
                } else {
                    LogUtil.e(TAG,
                        "ConnectivityManager is null when stop reconnect; network"
                            + " callback haven't unregistered");
                }
                networkCallback = null;
            }

            if (reconnectThread != null) {
                reconnectThread.interrupt();
                reconnectThread = null;
            }
            reconnecting = false;
        }
    }

    /**
     * The run method is synchronized on the thread object so it can wait() on itself after each
     * connect attempt. ReconnectListener wakes it on failure. On success, connectComplete calls
     * stopReconnect, whose interrupt ends the wait and the loop.
     */
    private class ReconnectThread extends Thread {
        @Override
        /*
         * sleep then connect, using connection lock, prevent closing connection
         */
        public synchronized void run() {
            // Between passes with the screen on, the thread sleeps 0, 1, 2, 4, 8, 16 and 32
            // seconds, then 64 seconds on every later pass; the doubling stops once the delay
            // reaches 64000 ms.
            long delayInMilliseconds = 0;
            int reconnectCounter = 0;
            ConnectivityManager connectivityManager;
            MqttAsyncClient mqttAsyncClient = null;
            ReconnectListener listener = new ReconnectListener(this, 0);
            while (!Thread.interrupted()) {
                // avoid mContext null pointer
                try {
                    DeviceInfo localDeviceInfo = BusManager.getLocalDeviceInfo();
                    if (localDeviceInfo != null) {
                        LogUtil.i(TAG, "set Reconnect status: 3");
                        localDeviceInfo.setMqttConnectionStat(3);
                    }
                    // An interrupt during this sleep, or during the later wait(), leaves the loop
                    // through InterruptedException.
                    Thread.sleep(delayInMilliseconds);
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // Connect attempts are made only while the device is interactive.
                    if (pm.isInteractive()) {
                        if (delayInMilliseconds < 64000) {
                            if (delayInMilliseconds == 0) {
                                delayInMilliseconds = 1000;
                            } else {
                                delayInMilliseconds *= 2;
                            }
                        }

                        // The link came back by another path, so the thread clears itself from the
                        // service state and ends.
                        if (cloudLinkInterface.isConnected()) {
                            synchronized (reconnectThreadLock) {
                                reconnectThread = null;
                                reconnecting = false;
                            }
                            if (localDeviceInfo != null) {
                                localDeviceInfo.setMqttConnectionStat(1);
                            }
                            LogUtil.e(TAG, "already reconnected but still have reconnect thread runnning: "
                                + getId());
                            break;
                        }

                        connectivityManager = getSystemService(ConnectivityManager.class);
                        if (connectivityManager == null) {
                            LogUtil.e(TAG, "ConnectivityManager is null when reconnect");
                            return;
                        }

                        // The counter grows only within one thread, so the fault is reported
                        // exactly once, on the sixth attempt.
                        reconnectCounter += 1;
                        listener.setReconnectCounter(reconnectCounter);
                        if (reconnectCounter == 6) {
                            LogUtil.e(TAG, "Already have reconnected too much times: "
                                + reconnectCounter);
                            if (mContext != null) {
                                FaultReporter.reportFault(mContext, EventType.MAGICLINK_SVC,
                                    FaultType.CLOUDLINK_CONNECT_FAULT,
                                    "Already have reconnected too much times: " + reconnectCounter,
                                    TAG, "ReconnectThread.run");
                            }
                        }

                        LogUtil.i(TAG, "try reconnect: " + reconnectCounter);
                        mqttAsyncClient = cloudLinkInterface.getMqttAsyncClient();
                        if (mqttAsyncClient == null) {
                            LogUtil.i(TAG, "reconnect: Mqtt Client haven't been initialized");
                            // With no client, the loop continues without waiting and tries again
                            // after the next sleep.
                            continue;
                        }

                        synchronized (connectionDataLock) {
                            if (options == null) {
                                LogUtil.e(TAG, "option is null, needn't reconnect");
                                return;
                            }
                            // The connect timeout follows the backoff: 1 s on the first attempt, 2
                            // s on the second, then capped at CONNECTION_TIMEOUT. The int cast
                            // applies to the delay before the division, e.g. 2000 / 1000 = 2.
                            options.setConnectionTimeout(Math.min(
                                (int) delayInMilliseconds / 1000, CONNECTION_TIMEOUT));
                            // A newly salted password is derived from the stored SHA-256 of the
                            // secret, because the plain secret is not kept.
                            options.setPassword(saultHashSecret(shaUserSecret).toCharArray());
                            mqttAsyncClient.connect(options, mContext, listener);
                        }
                        // Waits on this thread's own monitor, held by the synchronized run, until
                        // ReconnectListener.onFailure notifies it.
                        wait();
                    } else {
                        LogUtil.i(TAG, "Reconnect: screen off, wait");
                        // With the screen off, the next pass sleeps one second and checks again.
                        // Once the screen is back on, the backoff resumes at two seconds.
                        delayInMilliseconds = 1000;
                    }
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "InterruptedException: " + e.getMessage());
                    break;
                } catch (MqttException e) {
                    LogUtil.e(TAG, "MqttException: " + e.getMessage());
                    e.printStackTrace();
                    // A connect error thrown by the call itself, or a null system service, moves
                    // straight to the next pass without waiting.
                    continue;
                } catch (NullPointerException e) {
                    LogUtil.e(TAG, "NullPointerException in reconnect " + e.getMessage());
                    e.printStackTrace();
                    continue;
                }
            }
            LogUtil.i(TAG, "reconnect thread finished");
        }
    }

    /**
     * Result listener for reconnect attempts. Its counter is used only in log messages.
     */
    private class ReconnectListener implements IMqttActionListener {
        private final ReconnectThread reconnectThread;
        private int reconnectCounter;

        public ReconnectListener(ReconnectThread reconnectThread, int reconnectCounter) {
            this.reconnectThread = reconnectThread;
            this.reconnectCounter = reconnectCounter;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            LogUtil.i(TAG, "ReconnectListener:onSuccess: " + reconnectCounter);
        }

        /**
         * Reason codes 2 and 4, which the log text ties to a bad user name or password, end the
         * cycle. The link is torn down as the local module, and every module is told the
         * connection was lost whether or not the disconnect works.
         */
        @Override
        public void onFailure(IMqttToken asyncActionToken, 
            final Throwable exception) {
            LogUtil.i(TAG,
                "ReconnectListener:onFailure: " + reconnectCounter + " " + exception.getMessage());
            exception.printStackTrace();
            if (exception instanceof MqttException) {
                int reason = ((MqttException) exception).getReasonCode();
                if (reason == 2 || reason == 4) {
                    LogUtil.i(TAG, "ReconnectListener:onFailure: " + reconnectCounter
                        + " disconnect when get bad user name or password");
                    cloudLinkInterface.disconnect(LOCAL_MODULE_NAME,
                        new ActionCallback.Stub() {
                            @Override
                            public void onActionSuccess() throws RemoteException {
                                LogUtil.i(TAG, "ReconnectListener:onFailure: " + reconnectCounter
                                    + "disconnect success");
                                callConnectionLostCallback(exception);
                            }

                            @Override
                            public void onActionFailure(String mes, int reasonCode)
                                throws RemoteException {
                                LogUtil.i(TAG, "ReconnectListener:onFailure: " + reconnectCounter
                                    + "disconnect failed " + exception.getMessage());
                                callConnectionLostCallback(exception);
                            }
                        });
                }
            }
            // Always wakes the waiting thread, so it can sleep and try again, or notice an
            // interrupt it has received.
            synchronized (reconnectThread) {
                reconnectThread.notifyAll();
            }
        }

        public void setReconnectCounter(int counter) {
            this.reconnectCounter = counter;
        }
    }

    /**
     * Result listener for connects started through connect. It keeps the client it was created
     * for, so a rejected login closes that same client even if the current one has changed.
     */
    private class ConnectListener implements IMqttActionListener {
        private final ActionCallback callback;
        private final MqttAsyncClient mqttAsyncClient;

        public ConnectListener(ActionCallback callback, MqttAsyncClient mqttAsyncClient) {
            this.callback = callback;
            this.mqttAsyncClient = mqttAsyncClient;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            LogUtil.i(TAG, "connect: connect success");
            callActionCallback(callback, true, null, UNKOWN_REASON_CODE);
        }

        /**
         * After reporting failure to the caller, it also sends connectionLost to every registered
         * module, whatever the cause.
         */
        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable e) {
            LogUtil.i(TAG, "Connect: connect failed " + e.getMessage());
            e.printStackTrace();
            if (e instanceof MqttException) {
                int reason = ((MqttException) e).getReasonCode();
                // Codes 2 and 4 hand the client to CloseThread without a callback, which clears
                // the current connection state. Any other failure starts a reconnect cycle.
                if (reason == 2 || reason == 4) {
                    // close while clear connection data
                    cloudLinkInterface.doClose(mqttAsyncClient, null);
                } else {
                    startReconnect();
                }
                callActionCallback(callback, false, "Connect failed MqttException: " + e.getMessage(),
                    reason);
            } else {
                startReconnect();
                callActionCallback(callback, false, "Connect failed " + e.getMessage(),
                    UNKOWN_REASON_CODE);
            }
            // callback API to app, judge internal error code as disconnected
            callConnectionLostCallback(e);
        }
    }

    /**
     * Maps Paho action results to the module's callback. Success is passed on; a Paho failure
     * carries its reason code; other throwables, or a failure with no exception, carry
     * ISendListener error codes. The operation name appears only in logs.
     */
    private class ActionListener implements IMqttActionListener {
        private final String operation;
        private final ActionCallback callback;

        public ActionListener(String operation, ActionCallback callback) {
            this.operation = operation;
            this.callback = callback;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            callActionCallback(callback, true, null, UNKOWN_REASON_CODE);
            LogUtil.i(TAG, operation + ": Action success");
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            if (exception != null) {
                exception.printStackTrace();
                if (exception instanceof MqttException) {
                    callActionCallback(callback, false,
                        "MqttException: " + exception.getMessage(),
                        ((MqttException) exception).getReasonCode());
                    LogUtil.e(TAG,
                        operation + ": Action fail: "
                            + exception.getMessage() + ",ReasonCode:"
                            + ((MqttException) exception).getReasonCode());
                } else {
                    callActionCallback(callback, false, exception.getMessage(),
                        ISendListener.SendMsgErrorCode.ACTION_FAIL_MQTTEXCEPTION.getErrorCode());
                }
                LogUtil.e(TAG, operation + ": Action fail: " + exception.getMessage());
            } else {
                callActionCallback(callback, false, null,
                    ISendListener.SendMsgErrorCode.ACTION_FAIL_WITH_NO_EXCEPTION.getErrorCode());
                LogUtil.e(TAG, "Action fail with no exception");
            }
        }
    }

    // close same mqttAsyncClient after disconnect
    private class CloseThread extends Thread {
        /**
         * The client, device id and options are kept so stopCloseMqttAsyncClient can reinstall the
         * same client as the current one.
         */
        private final String closingDevId;
        private final MqttAsyncClient closingMqttAsyncClient;
        private final MqttConnectOptions closingOptions;
        /**
         * True only while run is waiting. The notify and stop methods check it under this object's
         * monitor, so a thread that has not started waiting, or has finished, is left alone.
         */
        private boolean isClosing = false;
        /**
         * Set by stopClose before the thread is woken. The client is then kept open instead of
         * closed.
         */
        private boolean stopClose = false;

        public CloseThread(MqttAsyncClient mqttAsyncClient, 
            String devId, MqttConnectOptions options) {
            super("MqttCloseThread");
            closingMqttAsyncClient = mqttAsyncClient;
            closingDevId = devId;
            closingOptions = options;
        }

        public String getClosingDevId() {
            return closingDevId;
        }

        public MqttAsyncClient getClosingMqttAsyncClient() {
            return closingMqttAsyncClient;
        }

        public MqttConnectOptions getClosingOptions() {
            return closingOptions;
        }

        public synchronized boolean isClosing() {
            return isClosing;
        }

        public synchronized void stopClose() {
            stopClose = true;
        }

        /**
         * Waits up to 600000 ms (10 × 60 × 1000, ten minutes) for a notify. The timeout or a plain
         * notify closes the client; a notify after stopClose leaves it open. wait() releases this
         * object's monitor, which lets the notifying side enter it.
         */
        @Override
        public void run() {
            synchronized (this) {
                try {
                    if (closingMqttAsyncClient != null) {
                        LogUtil.i(TAG, "closeThread start: " + getId());
                        isClosing = true;
                        this.wait(10 * 60 * 1000);
                        isClosing = false;
                        if (!stopClose) {
                            try {
                                closingMqttAsyncClient.close();
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtil.i(TAG, "closeThread finished: " + getId());
            }
            // close completely, can reconnect with same connection on doConnect
            synchronized (connectionDataLock) {
                // Clears the field only if no newer CloseThread has taken its place.
                if (closeThread == this) {
                    closeThread = null;
                }
            }
        }
    }

    /**
     * Returns true only when the active network is connected and has NET_CAPABILITY_VALIDATED. A
     * missing manager or missing capabilities give false. The parameter shadows the mContext
     * field.
     */
    private boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            LogUtil.e(TAG, "isNetworkAvailable connectivityManager null");
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        LogUtil.i(TAG, "isConnected:" + isConnected);
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(
            connectivityManager.getActiveNetwork());
        if (networkCapabilities == null) {
            LogUtil.e(TAG, "isNetworkValidate networkCapabilities null");
            return false;
        }
        boolean isValidate = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        LogUtil.i(TAG, "isValidate:" + isValidate);
        return isConnected && isValidate;
    }

    /**
     * Makes a waiting CloseThread close its client now. It returns false when there is no close
     * thread and true otherwise. When the thread is not waiting, closeThread is left set. Locks
     * connectionDataLock before the thread's monitor.
     */
    public boolean notifyCloseMqttAsyncClient() {
        LogUtil.i(TAG, "start notify close mqtt async client");
        synchronized (connectionDataLock) {
            if (closeThread == null) {
                return false;
            }
            synchronized (closeThread) {
                if (!closeThread.isClosing()) {
                    LogUtil.i(TAG, "close already stopped, can't notify");
                    return true;
                }
                closeThread.notifyAll();
            }
            // can start connect other modules' connection
            closeThread = null;
        }
        LogUtil.i(TAG, "finish notify close mqtt async client");
        return true;
    }

    /**
     * Cancels a pending close and reinstalls the thread's client, options and device id as the
     * current ones. It returns true only when a waiting thread was stopped. connect calls it while
     * already holding connectionDataLock, which Java monitors allow to be taken again.
     */
    public boolean stopCloseMqttAsyncClient() {
        LogUtil.i(TAG, "stop close mqtt async client");
        synchronized (connectionDataLock) {
            if (closeThread == null) {
                return false;
            }
            synchronized (closeThread) {
                if (!closeThread.isClosing()) {
                    LogUtil.i(TAG, "close already stopped, needn't stop again");
                    return false;
                }
                closeThread.stopClose();
                closeThread.notifyAll();
            }
            options = closeThread.getClosingOptions();
            localDevId = closeThread.getClosingDevId();
            mMqttAsyncClient = closeThread.getClosingMqttAsyncClient();
            closeThread = null;
            LogUtil.i(TAG, "stop close success");
            return true;
        }
    }

    /**
     * Starts the deferred close of a client. If another close is already pending, this call
     * returns without scheduling or clearing anything. When the client is the current one, the
     * current-state fields are cleared and its device id moves to localDevIdPrev for doConnect's
     * comparison.
     */
    public void startCloseMqttAsyncClient(MqttAsyncClient mqttAsyncClient,
        String devId, MqttConnectOptions allOptions) {
        LogUtil.i(TAG, "start close mqtt async client");
        if (mqttAsyncClient == null) {
            LogUtil.e(TAG, "mqttAsyncClient is null, need not close");
            return;
        }
        synchronized (connectionDataLock) {
            if (closeThread != null) {
                LogUtil.e(TAG, "still have a close thread");
                return;
            }
            closeThread = new CloseThread(mqttAsyncClient, devId, allOptions);
            if (mMqttAsyncClient == mqttAsyncClient) {
                mMqttAsyncClient = null;
                localDevIdPrev = localDevId;
                localDevId = null;
                options = null;
            }
            closeThread.start();
        }
    }

    /**
     * Every bind receives the same cloudLinkInterface instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i(TAG, "Service on bind");
        return cloudLinkInterface;
    }

    /**
     * Registers mUnblockReceiver as exported, limited to senders holding
     * MAGICHOME_BROADCAST_PERMISSION. onCreate calls it.
     */
    private void registerReceiver() {
        if (mContext == null) {
            LogUtil.i(TAG, "register fail");
            return;
        }
        LogUtil.i(TAG, "registerReceiver Unblock");
        IntentFilter filter = new IntentFilter();
        filter.addAction(MAGICHOME_UNBLOCK);
        mContext.registerReceiver(mUnblockReceiver, filter, MAGICHOME_BROADCAST_PERMISSION,
        null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Turns on debug logging for the application and starts listening for the unblock broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.setApplication(this.getApplication());
        LogUtil.setIsDebug(true);
        registerReceiver();
        LogUtil.i(TAG, "Service on create");
    }

    /**
     * Module, topic, network and connection records are cleared before the local-module
     * disconnect, so callbacks that run afterwards find no modules or topics. The disconnect gets
     * a null callback, which callActionCallback accepts.
     */
    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "Service on destroy");
        mCloudLinkCallback.clear();
        mSubTopic.clear();
        synchronized (reconnectThreadLock) {
            mNetworkWhenReconnect.clear();
        }
        setConnections.clear();
        cloudLinkInterface.disconnect(LOCAL_MODULE_NAME, null);
        super.onDestroy();
    }

    /**
     * The unblock receiver is unregistered here, when clients unbind, rather than in onDestroy.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.i(TAG, "Service on unbind");
        unRegisterReceiver();
        return super.onUnbind(intent);
    }

    /**
     * Counterpart of registerReceiver, called from onUnbind.
     */
    public void unRegisterReceiver() {
        if (mContext == null) {
            LogUtil.i(TAG, "unRegister fail");
            return;
        }
        LogUtil.i(TAG, "unRegisterReceiver unblock");
        mContext.unregisterReceiver(mUnblockReceiver);
    }
}
