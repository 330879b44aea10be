/*
 * Gives an app one shared entry point to a key store service and hands out per-algorithm objects
 * that forward requests to it. getInstance builds the single instance from the application context
 * and gives a KeyDataController to the shared KeyStoreClientManager. getAlgorithms creates the
 * binder client on its first call, then returns a new algorithm object chosen by name. Each
 * algorithm object writes its own "algorithm" string into the caller's Bundle and passes it to the
 * matching binder call. Operations an algorithm does not override fall through to a base class
 * that logs and returns one shared error result.
 */
package com.hihonor.securityengine.keymanager.sdk;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.hihonor.securityengine.keymanager.database.KeyDataController;
import com.hihonor.securityengine.keymanager.entity.AssetResult;
import com.hihonor.securityengine.keymanager.service.KeyStoreClient;
import com.hihonor.securityengine.keymanager.service.KeyStoreClientManager;
import com.hihonor.securityengine.keymanager.utils.HnLog;

import java.util.Collections;

public class HnKeyManager {

    private static final int MIN_API_LEVEL = 0x01;

    private static final int INIT_KIT_FRAMEWORK_SUCCESS = 0x00;

    private static final String TAG = "HnKeyManager";

    /**
     * Every failure path in this class returns this same instance, built with -1, an empty list
     * and 0. Callers cannot tell one failure from another by the returned object; the cause
     * appears only in the log line written just before the return.
     */
    private static final AssetResult ERROR_ASSET_RESULT = new AssetResult(-1, Collections.EMPTY_LIST, 0);

    private static final String KIT_PACKAGE_NAME = "com.hihonor.securityengine";

    private static final String KIT_CLASS_NAME = "com.hihonor.securityengine.keymanager.service.HnKeyManagerService";

    private static final String ERROR_MESSAGE_INVALID_CLIENT = "Invalid client!";

    private static final String ERROR_MESSAGE_METHOD_NOT_SUPPORTED = "Method not supported!";

    private static final String ERROR_MESSAGE_EMPTY_BUNDLE = "Empty bundle";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to threads that read it outside the lock.
     */
    private static volatile HnKeyManager sInstance = null;

    private final String mPackageName;

    /**
     * A Binder object that is passed with the package name when the KeyStoreClient is built. The
     * class is used as a singleton, so every client built here receives this same token.
     */
    private final IBinder mToken = new Binder();

    @NonNull private Context mContext;

    private KeyStoreClientManager mClientManager;

    /**
     * Stays null until the first getAlgorithms call. Every algorithm method reads it and returns
     * the error result while it is null. It is volatile so a value set under the lock in
     * getAlgorithms is visible to algorithm calls made on other threads.
     */
    private volatile KeyStoreClient.KeyStoreClientBinder mKeyClient;

    private KeyDataController mKeyDataController;

    /**
     * Keeps the application context rather than the one passed in, so the long-lived singleton
     * does not hold on to a shorter-lived context. The controller is fetched before it is handed
     * to the client manager, so the manager gets a non-null helper only if
     * KeyDataController.getInstance returns one.
     */
    private HnKeyManager(Context context) {
        mContext = context.getApplicationContext();
        mPackageName = mContext.getPackageName();
        HnLog.info(TAG, "Get package name : " + mPackageName);
        mKeyDataController = KeyDataController.getInstance(mContext);
        mClientManager = KeyStoreClientManager.getInstance();
        mClientManager.setKeyStoreDataHelper(mKeyDataController);
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the second
     * check inside the lock stops two threads from both constructing. The context is checked for
     * null only when the instance is first created; after that the argument is ignored, so a later
     * call with null or a different context returns the existing instance.
     */
    public static HnKeyManager getInstance(Context context) {
        if (null == sInstance) {
            synchronized (HnKeyManager.class) {
                if (null == sInstance) {
                    if (null == context) {
                        throw new IllegalArgumentException("Context is null");
                    }
                    sInstance = new HnKeyManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Builds the client before looking at the name, so even a call with an unsupported name leaves
     * mKeyClient set for later calls. The same double-checked pattern as getInstance applies, here
     * locking on this instance.
     */
    public KeyStoreAlgorithms getAlgorithms(String algo) {
        HnLog.info(TAG, "Request algorithm :" + algo);
        if (null == mKeyClient) {
            synchronized (this) {
                if (null == mKeyClient) {
                    KeyStoreClient client = new KeyStoreClient(mToken, mPackageName);
                    // Only the binder from getBinder is kept; the KeyStoreClient object itself is
                    // not stored in a field.
                    mKeyClient = client.getBinder();
                }
            }
        }
        // A switch on a String calls hashCode, so a null algo throws NullPointerException here,
        // after the client has been created. Names are matched exactly and are case-sensitive; for
        // example "x25519" falls to the default branch. Each call returns a new object, and an
        // unknown name returns null, so callers must check the result.
        switch (algo) {
            case "X25519":
                return new AlgX25519();
            case "Ed25519":
                return new AlgEd25519();
            case "AssetEd25519":
                return new AssetEd25519();
            default:
                HnLog.error(TAG, "Algorithm not support!");
                return null;
        }
    }

    /**
     * Default implementation that rejects every method as unsupported
     */
    private static class DefaultKeyStoreAlgorithms implements KeyStoreAlgorithms {

        /**
         * The method bodies here are identical: each logs the same message and returns the shared
         * error result. A subclass that does not override a method therefore reports failure
         * instead of throwing.
         */
        @Override
        public AssetResult generateKeyPair(Bundle param) {
            HnLog.error(TAG, ERROR_MESSAGE_METHOD_NOT_SUPPORTED);
            return ERROR_ASSET_RESULT;
        }

        @Override
        public AssetResult publicFromPrivate(Bundle param) {
            HnLog.error(TAG, ERROR_MESSAGE_METHOD_NOT_SUPPORTED);
            return ERROR_ASSET_RESULT;
        }

        @Override
        public AssetResult hash2Point(Bundle param) {
            HnLog.error(TAG, ERROR_MESSAGE_METHOD_NOT_SUPPORTED);
            return ERROR_ASSET_RESULT;
        }

        @Override
        public AssetResult keyAgreement(Bundle param) {
            HnLog.error(TAG, ERROR_MESSAGE_METHOD_NOT_SUPPORTED);
            return ERROR_ASSET_RESULT;
        }

        @Override
        public AssetResult sign(Bundle param) {
            HnLog.error(TAG, ERROR_MESSAGE_METHOD_NOT_SUPPORTED);
            return ERROR_ASSET_RESULT;
        }

        @Override
        public AssetResult verify(Bundle param) {
            HnLog.error(TAG, ERROR_MESSAGE_METHOD_NOT_SUPPORTED);
            return ERROR_ASSET_RESULT;
        }

        @Override
        public AssetResult insert(Bundle param) {
            HnLog.error(TAG, ERROR_MESSAGE_METHOD_NOT_SUPPORTED);
            return ERROR_ASSET_RESULT;
        }

        @Override
        public AssetResult delete(Bundle param) {
            HnLog.error(TAG, ERROR_MESSAGE_METHOD_NOT_SUPPORTED);
            return ERROR_ASSET_RESULT;
        }

        @Override
        public AssetResult getKeyAndAttr(Bundle param) {
            HnLog.error(TAG, ERROR_MESSAGE_METHOD_NOT_SUPPORTED);
            return ERROR_ASSET_RESULT;
        }
    }

    /**
     * Interface for algorithms
     */
    public interface KeyStoreAlgorithms {

        /**
         * Generate key pair
         *
         * @param param Parameters to generate key pair
         * @return result in {@link AssetResult}
         */
        AssetResult generateKeyPair(Bundle param);

        /**
         * Get public key from private key
         *
         * @param param Parameters holding the private key
         * @return result in {@link AssetResult}
         */
        AssetResult publicFromPrivate(Bundle param);

        /**
         * Hash to point
         *
         * @param param Parameters holding the public key
         * @return result in {@link AssetResult}
         */
        AssetResult hash2Point(Bundle param);

        /**
         * Key agreement
         *
         * @param param agreement parameters
         * @return result in {@link AssetResult}
         */
        AssetResult keyAgreement(Bundle param);

        /**
         * Sign
         *
         * @param param sign parameters
         * @return result in {@link AssetResult}
         */
        AssetResult sign(Bundle param);

        /**
         * Verify
         *
         * @param param verify parameters
         * @return result in {@link AssetResult}
         */
        AssetResult verify(Bundle param);

        /**
         * Asset Insert
         *
         * @param param insert parameters
         * @return {@link AssetResult}
         */
        AssetResult insert(Bundle param);

        /**
         * Asset Delete
         *
         * @param param delete parameters
         * @return {@link AssetResult}
         */
        AssetResult delete(Bundle param);

        /**
         * Get key and attributes
         *
         * @param param query parameters
         * @return {@link AssetResult}
         */
        AssetResult getKeyAndAttr(Bundle param);
    }

    /**
     * Algorithm implement of CURVE25519
     */
    private class AlgX25519 extends DefaultKeyStoreAlgorithms {
        /**
         * With a null Bundle this builds a new one holding only the algorithm name, so key
         * generation can go ahead with no other parameters. With a non-null Bundle the caller's
         * own object is changed, and it keeps the "algorithm" entry after the call returns.
         */
        @Override
        public AssetResult generateKeyPair(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            // Only RemoteException is caught. Any other exception from the binder call reaches the
            // caller.
            try {
                Bundle keyParam = param;
                HnLog.info(TAG, "AlgX25519 generate key pair");
                if (null == keyParam) {
                    HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                    keyParam = new Bundle();
                    keyParam.putString("algorithm", "X25519");
                    return mKeyClient.generateKeyPair(keyParam);
                }
                // putString replaces any "algorithm" value the caller set, so X25519 is always
                // sent to the service whatever the Bundle held before.
                keyParam.putString("algorithm", "X25519");
                return mKeyClient.generateKeyPair(keyParam);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AlgoX25519 generate Key Pair failed");
                return ERROR_ASSET_RESULT;
            }
        }

        /**
         * Unlike generateKeyPair, a null Bundle is not filled with defaults and returns the error
         * result, because there is no private key to work from.
         */
        @Override
        public AssetResult publicFromPrivate(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            try {
                Bundle keyData = param;
                if (null == keyData) {
                    HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                    return ERROR_ASSET_RESULT;
                }
                keyData.putString("algorithm", "X25519");
                return mKeyClient.publicFromPrivate(keyData);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AlgX25519 get public from private failed");
                return ERROR_ASSET_RESULT;
            }
        }

        /**
         * Forwards to the service's hash2Point with the X25519 name added to the Bundle. A null
         * Bundle returns the error result without calling the service.
         */
        @Override
        public AssetResult hash2Point(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            try {
                Bundle keyData = param;
                if (null == keyData) {
                    HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                    return ERROR_ASSET_RESULT;
                }
                keyData.putString("algorithm", "X25519");
                return mKeyClient.hash2Point(keyData);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AlgX25519 hash to Point failed");
                return ERROR_ASSET_RESULT;
            }
        }

        /**
         * The null checks sit outside the try block here, unlike publicFromPrivate; the result is
         * the same because neither check can throw RemoteException. The caller's Bundle is changed
         * in place before the binder call.
         */
        @Override
        public AssetResult keyAgreement(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            HnLog.info(TAG, "AlgX25519 keyAgreement.");
            Bundle keyData = param;
            if (null == keyData) {
                HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                return ERROR_ASSET_RESULT;
            }
            try {
                keyData.putString("algorithm",
                                  "X25519");
                return mKeyClient.keyAgreement(keyData);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AlgX25519 keyAgreement failed");
                return ERROR_ASSET_RESULT;
            }
        }
    }

    /**
     * Algorithm implement of Ed25519
     */
    private class AlgEd25519 extends DefaultKeyStoreAlgorithms {
        /**
         * Works like the X25519 version: a null Bundle is replaced by one holding only the Ed25519
         * name, and a non-null Bundle has its "algorithm" entry overwritten. This class does not
         * override publicFromPrivate, hash2Point, keyAgreement, insert, delete or getKeyAndAttr,
         * so those return the error result.
         */
        @Override
        public AssetResult generateKeyPair(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            try {
                HnLog.info(TAG, "AlgEd25519 generate key pair");
                Bundle keyData = param;
                if (null == keyData) {
                    HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                    keyData = new Bundle();
                    keyData.putString("algorithm", "Ed25519");
                    return mKeyClient.generateKeyPair(keyData);
                }
                keyData.putString("algorithm", "Ed25519");
                return mKeyClient.generateKeyPair(keyData);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AlgEd25519 generate Key Pair failed");
                return ERROR_ASSET_RESULT;
            }
        }

        /**
         * Forwards the caller's Bundle, tagged Ed25519, to the service's sign call. A null Bundle
         * is rejected before any binder call.
         */
        @Override
        public AssetResult sign(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            HnLog.info(TAG, "AlgEd25519 sign.");
            Bundle keyData = param;
            if (null == keyData) {
                HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                return ERROR_ASSET_RESULT;
            }
            try {
                keyData.putString("algorithm", "Ed25519");
                return mKeyClient.sign(keyData);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AlgEd25519 sign failed");
                return ERROR_ASSET_RESULT;
            }
        }

        /**
         * Same shape as sign: check the client, reject a null Bundle, tag it Ed25519, then forward
         * to the service's verify call.
         */
        @Override
        public AssetResult verify(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            HnLog.info(TAG, "AlgEd25519 verify.");
            Bundle keyData = param;
            if (null == keyData) {
                HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                return ERROR_ASSET_RESULT;
            }
            try {
                keyData.putString("algorithm", "Ed25519");
                return mKeyClient.verify(keyData);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AlgEd25519 verify failed");
                return ERROR_ASSET_RESULT;
            }
        }
    }

    /**
     * Overrides six operations: insert, delete, generateKeyPair, getKeyAndAttr, sign and verify.
     * Each one tags the Bundle with "AssetEd25519", so the service can tell these from plain
     * Ed25519 calls. publicFromPrivate, hash2Point and keyAgreement fall through to the base class
     * and return the error result.
     */
    private class AssetEd25519 extends DefaultKeyStoreAlgorithms {
        /**
         * Tags the caller's Bundle and forwards it to the service's insert call. A null Bundle
         * returns the error result without a binder call.
         */
        @Override
        public AssetResult insert(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            HnLog.info(TAG, "AssetEd25519 insert.");
            Bundle keyData = param;
            if (null == keyData) {
                HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                return ERROR_ASSET_RESULT;
            }
            try {
                keyData.putString("algorithm", "AssetEd25519");
                return mKeyClient.insert(keyData);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AssetEd25519 insert failed");
                return ERROR_ASSET_RESULT;
            }
        }

        /**
         * Forwards to the service's delete call with the same checks as insert.
         */
        @Override
        public AssetResult delete(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            HnLog.info(TAG, "AssetEd25519 delete.");
            Bundle keyData = param;
            if (null == keyData) {
                HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                return ERROR_ASSET_RESULT;
            }
            try {
                keyData.putString("algorithm", "AssetEd25519");
                return mKeyClient.delete(keyData);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AssetEd25519 delete failed");
                return ERROR_ASSET_RESULT;
            }
        }

        /**
         * Unlike the X25519 and Ed25519 versions, a null Bundle here returns the error result
         * instead of being replaced by a default one. This is the only method in the file that
         * logs the Bundle itself.
         */
        @Override
        public AssetResult generateKeyPair(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            HnLog.info(TAG, "AssetEd25519 generateKeyPair.");
            Bundle keyData = param;
            if (null == keyData) {
                HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                return ERROR_ASSET_RESULT;
            }
            try {
                keyData.putString("algorithm", "AssetEd25519");
                // The log line is written after the tag is added, so the "algorithm" entry appears
                // in it.
                HnLog.info(TAG, "AssetEd25519 generateKeyPair :" + keyData.toString());
                return mKeyClient.generateKeyPair(keyData);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AssetEd25519 generate key pair failed");
                return ERROR_ASSET_RESULT;
            }
        }

        /**
         * Tags the caller's Bundle and forwards it to the service's getKeyAndAttr call. A null
         * Bundle returns the error result without a binder call.
         */
        @Override
        public AssetResult getKeyAndAttr(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            HnLog.info(TAG, "AssetEd25519 getKeyAndAttr.");
            Bundle keyData = param;
            if (null == keyData) {
                HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                return ERROR_ASSET_RESULT;
            }
            try {
                keyData.putString("algorithm", "AssetEd25519");
                return mKeyClient.getKeyAndAttr(keyData);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AssetEd25519 get key and Attribute failed");
                return ERROR_ASSET_RESULT;
            }
        }

        /**
         * Uses the same binder sign call as AlgEd25519, but the "AssetEd25519" tag written into
         * the Bundle is what distinguishes the two.
         */
        @Override
        public AssetResult sign(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            HnLog.info(TAG, "AssetEd25519 sign.");
            Bundle keyData = param;
            if (null == keyData) {
                HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                return ERROR_ASSET_RESULT;
            }
            try {
                keyData.putString("algorithm", "AssetEd25519");
                return mKeyClient.sign(keyData);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AssetEd25519 sign failed");
                return ERROR_ASSET_RESULT;
            }
        }

        /**
         * Mirrors sign: the same checks, then the service's verify call with the "AssetEd25519"
         * tag.
         */
        @Override
        public AssetResult verify(Bundle param) {
            if (null == mKeyClient) {
                HnLog.error(TAG, ERROR_MESSAGE_INVALID_CLIENT);
                return ERROR_ASSET_RESULT;
            }
            HnLog.info(TAG, "AssetEd25519 verify.");
            Bundle keyData = param;
            if (null == keyData) {
                HnLog.error(TAG, ERROR_MESSAGE_EMPTY_BUNDLE);
                return ERROR_ASSET_RESULT;
            }
            try {
                keyData.putString("algorithm", "AssetEd25519");
                return mKeyClient.verify(keyData);
            } catch (RemoteException e) {
                HnLog.error(TAG, "AssetEd25519 verify failed");
                return ERROR_ASSET_RESULT;
            }
        }
    }

}
