/*
 * Keeps the own Ed25519 key pairs and the trusted peers' public keys of each caller package and
 * service type in a sorted in-memory map, mirrored to private SharedPreferences once init has run.
 * init fills the map from the preferences a single time, and from then on each put or remove
 * writes to both stores; before that, changes live only in memory. register creates an own pair,
 * sign uses its private half, and addAuthInfo records a peer key together with the own id it
 * belongs to. Listing and bulk deletion find entries by a name prefix. Every public method
 * synchronizes on the one instance.
 */
package com.hihonor.deviceauthengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.hihonor.deviceauthengine.interfaces.KeyManager;
import com.hihonor.deviceauthengine.structs.CallerInfo;
import com.hihonor.deviceauthengine.structs.KeyStructs;
import com.hihonor.deviceauthengine.task.TaskCrypto;
import com.hihonor.deviceauthengine.utils.CommonUtils;
import com.hihonor.deviceauthengine.utils.LogUtils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-process key store of the device auth engine. Own keys are Ed25519 key pairs (public key
 * raw, private key PKCS#8); a trusted peer is its public key and the own auth id it was bound to.
 * Entries are named "type|package|serviceType|authIdHex" and kept in the app's preferences.
 */
final class LocalKeyManager implements KeyManager {
    private static final String TAG = "HichainKeyManager";

    /**
     * Name of the preferences file that holds the entries.
     */
    private static final String PREFS = "hichain_keys";

    /**
     * Separates the parts of entry names and of stored values; split calls escape it as "\\|"
     * because split takes a regex and a bare | is alternation.
     */
    private static final String SEP = "|";

    private static final int RESULT_OK = 0;

    /**
     * The same value as TaskBase.ERR_KEY, so tasks can pass it on as their key error.
     */
    private static final int RESULT_FAILED = -268435452;

    /** One provider for Ed25519 keys and signatures (the engine's tasks use the same). */
    private static final String ED25519 = ed25519Provider();

    /**
     * A TreeMap keeps names in sorted order, so the entries sharing a prefix sit together and
     * prefix scans return them in a fixed order. Own entries hold "publicHex|pkcs8PrivateHex";
     * peer entries hold "peerPublicHex|selfIdHex".
     */
    private final Map<String, String> mEntries = new TreeMap<>();

    /**
     * Null until init runs with a non-null context.
     */
    private SharedPreferences mPrefs;

    /**
     * On failure this logs and returns null, which leaves ED25519 null for every later key call.
     */
    private static String ed25519Provider() {
        try {
            return TaskCrypto.provider("Ed25519", "Signature").getName();
        } catch (GeneralSecurityException e) {
            LogUtils.error(TAG, "no Ed25519 provider");
            return null;
        }
    }

    /**
     * Runs only once: a second call, or a call with a null context, returns at once.
     * String.valueOf turns any stored value that is not a String into text.
     */
    @Override
    public synchronized void init(Context context) {
        if (mPrefs != null || context == null) {
            return;
        }
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            mEntries.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * The trailing separator keeps prefixes from matching longer service types: for keyType 1,
     * package "app" and service "svc", the prefix is "1|app|svc|", which does not match
     * "1|app|svc2|...".
     */
    private static String prefix(int keyType, String packageName, String serviceType) {
        return keyType + SEP + packageName + SEP + serviceType + SEP;
    }

    private static String name(CallerInfo caller, int keyType, byte[] authId) {
        return prefix(keyType, caller.getPackageName(), caller.getServiceType()) + CommonUtils.toHexString(authId);
    }

    /**
     * The map is updated first; apply() then writes the preferences asynchronously.
     */
    private void put(String key, String value) {
        mEntries.put(key, value);
        if (mPrefs != null) {
            mPrefs.edit().putString(key, value).apply();
        }
    }

    /**
     * Reports only whether the map held the name, but asks the preferences to drop it either way.
     */
    private boolean remove(String key) {
        boolean removed = mEntries.remove(key) != null;
        if (mPrefs != null) {
            mPrefs.edit().remove(key).apply();
        }
        return removed;
    }

    /**
     * Names are collected first and removed afterwards, because removing from a TreeMap while
     * iterating its keySet would throw ConcurrentModificationException. Returns the number of
     * entries removed.
     */
    private int removeAll(String keyPrefix) {
        List<String> names = new ArrayList<>();
        for (String key : mEntries.keySet()) {
            if (key.startsWith(keyPrefix)) {
                names.add(key);
            }
        }
        for (String key : names) {
            remove(key);
        }
        return names.size();
    }

    /**
     * A new pair replaces any own entry already stored under the same name. On success the result
     * carries the 32-byte raw public key; on failure it carries RESULT_FAILED and no key.
     */
    @Override
    public synchronized KeyStructs.OpResult register(CallerInfo caller, byte[] authId) {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519", ED25519).generateKeyPair();
            byte[] encoded = pair.getPublic().getEncoded();
            byte[] publicKey = new byte[32];
            // The X.509 encoding of an Ed25519 public key is 44 bytes, a 12-byte header followed
            // by the raw key, so copying the last 32 bytes (indexes 12 to 43) yields the raw key.
            System.arraycopy(encoded, encoded.length - 32, publicKey, 0, 32);
            put(name(caller, KEY_TYPE_SELF, authId), CommonUtils.toHexString(publicKey) + SEP
                    + CommonUtils.toHexString(pair.getPrivate().getEncoded()));
            return new KeyStructs.OpResult(RESULT_OK, publicKey);
        } catch (GeneralSecurityException e) {
            LogUtils.error(TAG, "generate Ed25519 key pair failed");
            return new KeyStructs.OpResult(RESULT_FAILED, null);
        }
    }

    /**
     * Checks only whether the name exists, not what is stored under it.
     */
    @Override
    public synchronized boolean isKeyExist(CallerInfo caller, byte[] authId, int keyType) {
        return mEntries.containsKey(name(caller, keyType, authId));
    }

    /**
     * Returns the first stored field: the own raw public key for an own entry, or the peer's key
     * for a peer entry. A null authId, or a name with no entry, gives null.
     */
    @Override
    public synchronized byte[] getPublicKey(CallerInfo caller, byte[] authId, int keyType) {
        if (authId == null) {
            return null;
        }
        String value = mEntries.get(name(caller, keyType, authId));
        return value == null ? null : CommonUtils.toBytesFromHex(value.split("\\" + SEP)[0]);
    }

    /**
     * Walks the names in sorted order and stops once maxCount matches are collected, so a maxCount
     * of 0 or less gives an empty list. Each match becomes a JSON string holding the hex id after
     * the prefix, the full name as alias, and the key type as text.
     */
    @Override
    public synchronized List<String> getKeyAndAttribute(CallerInfo caller, int maxCount, int keyType) {
        List<String> result = new ArrayList<>();
        String keyPrefix = prefix(keyType, caller.getPackageName(), caller.getServiceType());
        for (String key : mEntries.keySet()) {
            if (result.size() >= maxCount) {
                break;
            }
            if (key.startsWith(keyPrefix)) {
                try {
                    JSONObject info = new JSONObject();
                    info.put("authId", key.substring(keyPrefix.length()));
                    info.put("alias", key);
                    info.put("keyAttr", String.valueOf(keyType));
                    result.add(info.toString());
                } catch (JSONException e) {
                    LogUtils.error(TAG, "cannot pack key attribute");
                }
            }
        }
        return result;
    }

    /**
     * Returns null when no own entry exists under selfId or when a key operation fails. The
     * private key is the second stored field, in PKCS#8 form.
     */
    @Override
    public synchronized byte[] sign(CallerInfo caller, byte[] selfId, byte[] data) {
        String value = mEntries.get(name(caller, KEY_TYPE_SELF, selfId));
        if (value == null) {
            return null;
        }
        try {
            byte[] privateKey = CommonUtils.toBytesFromHex(value.split("\\" + SEP)[1]);
            Signature signature = Signature.getInstance("Ed25519", ED25519);
            signature.initSign(KeyFactory.getInstance("Ed25519", ED25519).generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            LogUtils.error(TAG, "sign failed");
            return null;
        }
    }

    /**
     * Rejects a null peer id, a null key, or a key that is not 32 bytes long; selfId is not
     * checked. The stored value pairs the peer's key with the own id that listTrustPeers later
     * matches, and any earlier entry for the same peer is replaced.
     */
    @Override
    public synchronized KeyStructs.OpResult addAuthInfo(CallerInfo caller, byte[] selfId, byte[] peerId,
            byte[] peerPublicKey) {
        if (peerId == null || peerPublicKey == null || peerPublicKey.length != 32) {
            return new KeyStructs.OpResult(RESULT_FAILED, null);
        }
        put(name(caller, KEY_TYPE_PEER, peerId), CommonUtils.toHexString(peerPublicKey) + SEP
                + CommonUtils.toHexString(selfId));
        return new KeyStructs.OpResult(RESULT_OK, null);
    }

    /**
     * Reports failure when no peer entry existed under that name.
     */
    @Override
    public synchronized KeyStructs.OpResult deleteAuthInfo(CallerInfo caller, byte[] peerId) {
        boolean removed = remove(name(caller, KEY_TYPE_PEER, peerId));
        return new KeyStructs.OpResult(removed ? RESULT_OK : RESULT_FAILED, null);
    }

    /**
     * Covers every service type of the package, for both own and peer entries. The separator after
     * the package name keeps "app" from matching "app2". The result is RESULT_OK even when nothing
     * was removed.
     */
    @Override
    public synchronized KeyStructs.OpResult deleteAuthInfo(String packageName) {
        int count = removeAll(KEY_TYPE_SELF + SEP + packageName + SEP)
                + removeAll(KEY_TYPE_PEER + SEP + packageName + SEP);
        LogUtils.info(TAG, "deleted " + count + " entries of " + packageName);
        return new KeyStructs.OpResult(RESULT_OK, null);
    }

    /**
     * Only the caller's own service type is cleared, and the result is RESULT_OK whatever was
     * removed.
     */
    @Override
    public synchronized KeyStructs.OpResult deleteAllAuthInfo(CallerInfo caller) {
        removeAll(prefix(KEY_TYPE_SELF, caller.getPackageName(), caller.getServiceType()));
        removeAll(prefix(KEY_TYPE_PEER, caller.getPackageName(), caller.getServiceType()));
        return new KeyStructs.OpResult(RESULT_OK, null);
    }

    /**
     * The service type is the text between the prefix and the last separator: the name
     * "1|app|svc|0a1b" with prefix "1|app|" gives "svc". Duplicates are skipped, and the list
     * follows the sorted name order.
     */
    @Override
    public synchronized List<String> listRegisteredApps(int keyType, String packageName) {
        List<String> result = new ArrayList<>();
        String keyPrefix = keyType + SEP + packageName + SEP;
        for (String key : mEntries.keySet()) {
            if (key.startsWith(keyPrefix)) {
                String serviceType = key.substring(keyPrefix.length(), key.lastIndexOf(SEP));
                if (!result.contains(serviceType)) {
                    result.add(serviceType);
                }
            }
        }
        return result;
    }

    /**
     * Returns the id part (after the last separator) of each entry under the prefix whose second
     * value field equals authId, ignoring case, so upper- or lower-case hex both match. A null
     * authId matches nothing, because equalsIgnoreCase(null) is false.
     */
    @Override
    public synchronized List<String> listTrustPeers(String packageName, int keyType, String authId) {
        List<String> result = new ArrayList<>();
        String keyPrefix = keyType + SEP + packageName + SEP;
        for (Map.Entry<String, String> entry : mEntries.entrySet()) {
            String[] value = entry.getValue().split("\\" + SEP);
            if (entry.getKey().startsWith(keyPrefix) && value.length > 1 && value[1].equalsIgnoreCase(authId)) {
                result.add(entry.getKey().substring(entry.getKey().lastIndexOf(SEP) + 1));
            }
        }
        return result;
    }

    /**
     * A pre-shared key needs both the own key pair and the peer's public key: 0 when both are
     * there, the key manager's failure code otherwise.
     */
    @Override
    public synchronized int computePsk(CallerInfo caller, byte[] selfId, byte[] peerId) {
        // The nested isKeyExist calls re-enter this instance's monitor, which Java allows, and &&
        // skips the peer lookup when the own key is absent.
        boolean ready = isKeyExist(caller, selfId, KEY_TYPE_SELF) && isKeyExist(caller, peerId, KEY_TYPE_PEER);
        return ready ? RESULT_OK : RESULT_FAILED;
    }
}
