/*
 * Static helpers read per-tag settings from the ServiceRegistry singleton. A tag selects a
 * DeviceInfo2, a type such as "oper", "maint", "preins" or "diffprivacy" selects its ConfigEntry,
 * and that entry's DeviceStatus2 holds configured overrides. Almost every getter returns a fixed
 * fallback when any step of that chain is missing, so most callers get "" or a default value
 * instead of null. Device identifiers such as the Android ID, IMEI, serial, channel and UDID are
 * read from the system once and cached in the registry's shared ServiceConfig store; an empty
 * cached value counts as unread and is fetched again. The instance method getIdentity ranks these
 * sources using the subclass's getIdentityMode bits.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import androidx.core.content.PermissionChecker;

import com.hihonor.hianalytics.l;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class DeviceIdProvider
{
    /**
     * Looks up the status by tag (first argument) and type (second); the result is true only when
     * the status exists and isPaired reports true.
     */
    public static boolean isSwitchOn(String name, String tag)
    {
        DeviceStatus2 deviceStatus = findAdItem(name, tag);
        return deviceStatus != null && deviceStatus.isPaired();
    }

    public static Context getAppContext()
    {
        return ServiceRegistry.getInstance().getStore().getContext();
    }

    /**
     * First two steps of the chain, shared by most getters: a registry lookup by tag, then
     * getConfig by type. The result is null if the tag is unregistered or the type has no entry.
     */
    private static ConfigEntry getConfigItem(String tag, String type)
    {
        DeviceInfo2 info = ServiceRegistry.getInstance().lookup(tag);
        if (info != null)
        {
            return info.getConfig(type);
        } else
        {
            return null;
        }
    }

    /**
     * Returns the status's getSerialNumber value; getIdentity prefers this over any serial read
     * from the system.
     */
    public static String getStringValue(String name, String tag)
    {
        DeviceStatus2 deviceStatus = findAdItem(name, tag);
        if (deviceStatus != null)
        {
            return deviceStatus.getSerialNumber();
        } else
        {
            return "";
        }
    }

    /**
     * Unlike the string getters, a missing entry yields null here, so callers must check the
     * result.
     */
    public static Map getMapValue(String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            return entry.getMap();
        } else
        {
            return null;
        }
    }

    public static String getStringConfig(String name, String tag)
    {
        ConfigEntry entry = getConfigItem(name, tag);
        if (entry != null)
        {
            return entry.getString();
        } else
        {
            return "";
        }
    }

    /**
     * False when no status exists; otherwise whatever isScanning reports.
     */
    public static boolean isFlagSet(String tag, String type)
    {
        DeviceStatus2 deviceStatus = findAdItem(tag, type);
        return deviceStatus != null && deviceStatus.isScanning();
    }

    /**
     * A missing entry reads as 0.
     */
    public static long getLongValue(String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            return entry.getLong();
        } else
        {
            return 0L;
        }
    }

    /**
     * Same chain as getConfigItem with the type fixed to "oper"; an unregistered tag or a missing
     * entry reads as disabled.
     */
    public static boolean isOperEnabled(String tag)
    {
        DeviceInfo2 info = ServiceRegistry.getInstance().lookup(tag);
        if (info != null)
        {
            ConfigEntry entry = info.getConfig("oper");
            if (entry != null)
            {
                return entry.isEnabled();
            }
        }
        return false;
    }

    /**
     * A missing entry reads as 10 rather than 0.
     */
    public static int getIntValue(String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            return entry.getIntValue();
        } else
        {
            return 10;
        }
    }

    /**
     * Returns the status's getIpAddress value; getIdentity checks this first and reports a
     * non-empty result as a UDID.
     */
    public static String getCachedString(String name, String tag)
    {
        DeviceStatus2 deviceStatus = findAdItem(name, tag);
        if (deviceStatus != null)
        {
            return deviceStatus.getIpAddress();
        } else
        {
            return "";
        }
    }

    /**
     * True only when the status exists and isPrinting reports true.
     */
    public static boolean isAllowed(String name, String tag)
    {
        DeviceStatus2 deviceStatus = findAdItem(name, tag);
        return deviceStatus != null && deviceStatus.isPrinting();
    }

    public static String getTextValue(String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            return entry.getText();
        } else
        {
            return "";
        }
    }

    /**
     * Defaults to true when the entry is missing, the opposite of the boolean status checks above.
     */
    public static boolean isAvailable(String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            return entry.isAvailable();
        } else
        {
            return true;
        }
    }

    /**
     * Parses a 17-digit stamp in the default time zone: a four-digit year, two digits each for
     * month, day, hour, minute and second, then three digits for milliseconds. Empty input or a
     * parse failure gives -1 rather than null. A new formatter is made on each call because
     * SimpleDateFormat is not thread-safe.
     */
    public static Long parseTimestamp(String value)
    {
        long time = -1L;
        if (!TextUtils.isEmpty(value))
        {
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            try
            {
                time = simpledateformat.parse(value).getTime();
            }
            catch (ParseException parseexception)
            {
                ErrorLogger.logException();
            }
        }
        return Long.valueOf(time);
    }

    /**
     * Resolution order: a non-empty getMacAddress from the status wins outright. Otherwise the
     * system ANDROID_ID is read, but only if the status exists and isReady; in every other case ""
     * is returned.
     */
    public static String getAndroidId(Context context, String name, String tag)
    {
        String androidId = "";
        DeviceStatus2 deviceStatus;
        if (!TextUtils.isEmpty((deviceStatus = findAdItem(name, tag)) != null ? deviceStatus.getMacAddress() : ""))
        {
            String value = "";
            deviceStatus = findAdItem(name, tag);
            if (deviceStatus != null)
            {
                value = deviceStatus.getMacAddress();
            }
            return value;
        }
        ErrorLogger.logDebug();
        deviceStatus = findAdItem(name, tag);
        boolean ready = false;
        if (deviceStatus != null)
        {
            ready = deviceStatus.isReady();
        }
        if (ready)
        {
            // The ID is cached in the store's versionName slot, and an empty slot means it has not
            // been read yet. With a null context the code caches "", so the next call tries again.
            if (TextUtils.isEmpty(ServiceRegistry.getInstance().getStore().getVersionName()))
            {
                if (context != null)
                {
                    androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                }
                ServiceRegistry.getInstance().getStore().setVersionName(androidId);
            }
            return ServiceRegistry.getInstance().getStore().getVersionName();
        } else
        {
            return "";
        }
    }

    /**
     * The keySet of the registry's services map is a live view, so later registrations or a
     * resetConfig call show through it.
     */
    public static Set getConfigKeys()
    {
        return ((AbstractMap) ServiceRegistry.getInstance().services).keySet();
    }

    /**
     * Removes every registered tag; afterwards each getter returns its fallback until tags are
     * registered again.
     */
    public static void resetConfig()
    {
        ServiceRegistry.getInstance().services.clear();
    }

    /**
     * Stamps the same time on the four known types under "_default_config_tag"; any type without
     * an entry is skipped.
     */
    public static void setDefaultUpdateTime(long time)
    {
        ConfigEntry operEntry = getConfigItem("_default_config_tag", "oper");
        ConfigEntry maintEntry = getConfigItem("_default_config_tag", "maint");
        ConfigEntry preinsEntry = getConfigItem("_default_config_tag", "preins");
        ConfigEntry diffPrivacyEntry = getConfigItem("_default_config_tag", "diffprivacy");
        if (operEntry != null)
        {
            operEntry.setTime(time);
        }
        if (maintEntry != null)
        {
            maintEntry.setTime(time);
        }
        if (preinsEntry != null)
        {
            preinsEntry.setTime(time);
        }
        if (diffPrivacyEntry != null)
        {
            diffPrivacyEntry.setTime(time);
        }
    }

    /**
     * Does nothing when the tag or type has no entry; setStringValue behaves the same way.
     */
    public static void setUpdateTime(long time, String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            entry.setTime(time);
        }
    }

    public static void setStringValue(String value, String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            entry.setValue(value);
        }
    }

    /**
     * Reads the device ID once and caches it in the store's appName slot. A missing
     * READ_PHONE_STATE grant, a null context, a missing TelephonyManager or a SecurityException
     * each cause "" to be cached, and the read is retried on the next call.
     */
    private static String getImei(Context context)
    {
        ServiceConfig serviceconfig = ServiceRegistry.getInstance().getStore();
        if (TextUtils.isEmpty(serviceconfig.getAppName()))
        {
            String deviceId;
            if (context != null && PermissionChecker.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PermissionChecker.PERMISSION_GRANTED)
            {
                try
                {
                    // "phone" is the value of Context.TELEPHONY_SERVICE.
                    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
                    if (telephonyManager != null)
                    {
                        deviceId = telephonyManager.getDeviceId();
                    } else
                    {
                        deviceId = "";
                    }
                }
                catch (SecurityException exception)
                {
                    // getDeviceId can throw SecurityException even when the permission check
                    // passed, so that case is caught and treated like a missing permission.
                    ErrorLogger.logSecurityException();
                    deviceId = "";
                }
            } else
            {
                deviceId = "";
            }
            serviceconfig.setAppName(deviceId);
        }
        return serviceconfig.getAppName();
    }

    /**
     * Decodes two characters per byte after upper-casing, so letter case does not matter. For
     * example, "0aF1" becomes "0AF1"; then 0x0<<4|0xA gives 10, and 0xF<<4|0x1 gives 241, stored
     * as byte -15. An odd length drops the last character, so "ABC" gives one byte, 0xAB. Null or
     * empty input gives an empty array.
     */
    public static byte[] hexStringToBytes(String hex)
    {
        if (TextUtils.isEmpty(hex))
        {
            return new byte[0];
        }
        String upper = hex.toUpperCase(Locale.ENGLISH);
        byte[] bytes = new byte[upper.length() / 2];
        char[] chars = upper.toCharArray();
        for (int i = 0; i < bytes.length; i++)
        {
            int k = i * 2;
            bytes[i] = (byte)((byte)"0123456789ABCDEF".indexOf(chars[k]) << 4 | (byte)"0123456789ABCDEF".indexOf(chars[k + 1]));
        }

        return bytes;
    }

    /**
     * Hex-encodes 16 random bytes through JobInfo.toHex; if randomBytes throws, the message is
     * logged and toHex receives null.
     */
    public static String generateAesKey()
    {
        byte[] bytes = null;
        try
        {
            bytes = ModuleConfig.randomBytes(16);
        }
        catch (Exception exception)
        {
            ErrorLogger.logMessage("HianalyticsSDK", (new StringBuilder("HexUtil initAESRandomKey Exception:")).append(exception.getMessage()).toString());
        }
        return JobInfo.toHex(bytes);
    }

    /**
     * Same as generateAesKey but with 128 random bytes.
     */
    public static String generateAssemblyKey()
    {
        byte[] bytes = null;
        try
        {
            bytes = ModuleConfig.randomBytes(128);
        }
        catch (Exception exception)
        {
            ErrorLogger.logMessage("HianalyticsSDK", (new StringBuilder("HexUtil initAssembly Exception:")).append(exception.getMessage()).toString());
        }
        return JobInfo.toHex(bytes);
    }

    /**
     * The result is cached in the store's deviceModel slot. Build.SERIAL is tried first. When it
     * is empty or "unknown", Build.getSerial is used, but only with READ_PHONE_STATE granted. Any
     * failure caches "", so the next call retries.
     */
    private static String getSerialNumber(Context context)
    {
        ServiceConfig serviceconfig = ServiceRegistry.getInstance().getStore();
        if (TextUtils.isEmpty(serviceconfig.getDeviceModel()))
        {
            String serial = Build.SERIAL;
            if (TextUtils.isEmpty(serial) || serial.equalsIgnoreCase("unknown"))
            {
                ErrorLogger.logInfo();
                if (context != null && PermissionChecker.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PermissionChecker.PERMISSION_GRANTED)
                {
                    try
                    {
                        serial = Build.getSerial();
                    }
                    catch (SecurityException exception)
                    {
                        ErrorLogger.logException();
                        serial = "";
                    }
                } else
                {
                    serial = "";
                }
            }
            serviceconfig.setDeviceModel(serial);
        }
        return serviceconfig.getDeviceModel();
    }

    /**
     * Full three-step chain: tag to DeviceInfo2, type to ConfigEntry, then the entry's
     * DeviceStatus2. It returns null at the first missing link, and every status getter in this
     * class goes through it.
     */
    private static DeviceStatus2 findAdItem(String tag, String type)
    {
        DeviceInfo2 info = ServiceRegistry.getInstance().lookup(tag);
        if (info != null)
        {
            ConfigEntry entry = info.getConfig(type);
            if (entry != null)
            {
                return entry.getStatus();
            }
        }
        return null;
    }

    /**
     * Null is ignored, and an IOException on close is logged instead of thrown, so the method can
     * be called from finally blocks.
     */
    public static void closeQuietly(InputStream inputstream)
    {
        if (inputstream != null)
        {
            try
            {
                inputstream.close();
            }
            catch (IOException exception)
            {
                CloudHelper.logError("IOUtil", "closeSecure IOException");
            }
        }
    }

    public static String getAppKey()
    {
        return ServiceRegistry.getInstance().getStore().getProductId();
    }

    /**
     * A non-empty getSecondaryValue on the entry overrides everything else. Otherwise the CHANNEL
     * meta-data value is read once and cached in the store's manufacturer slot; context must be
     * non-null whenever that slot is empty.
     */
    private static String getChannel(Context context, String name, String tag)
    {
        ConfigEntry entry;
        if (!TextUtils.isEmpty((entry = getConfigItem(name, tag)) != null ? entry.getSecondaryValue() : ""))
        {
            entry = getConfigItem(name, tag);
            if (entry != null)
            {
                return entry.getSecondaryValue();
            } else
            {
                return "";
            }
        }
        ServiceConfig serviceconfig = ServiceRegistry.getInstance().getStore();
        if (TextUtils.isEmpty(serviceconfig.getManufacturer()))
        {
            String channel;
            try
            {
                // Flag 128 is PackageManager.GET_META_DATA, which is needed for metaData to be
                // filled in.
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
                BaseBundle metaData;
                Object value;
                // A missing application info, missing meta-data, missing key, or a value longer
                // than 256 characters all become "Unknown".
                if (applicationInfo == null || (metaData = applicationInfo.metaData) == null
                        || (value = metaData.get("CHANNEL")) == null || (channel = value.toString()).length() > 256)
                {
                    channel = "Unknown";
                }
            }
            catch (PackageManager.NameNotFoundException exception)
            {
                ErrorLogger.logException();
                channel = "Unknown";
            }
            // StringValidator gets the final say; a rejected value is cached as "", so the next
            // call reads the meta-data again.
            serviceconfig.setManufacturer(StringValidator.isValid("channel", channel, 256) ? channel : "");
        }
        return serviceconfig.getManufacturer();
    }

    public static String getAdValue(String tag, String type)
    {
        DeviceStatus2 deviceStatus = findAdItem(tag, type);
        if (deviceStatus != null)
        {
            return deviceStatus.getDeviceName();
        } else
        {
            return "";
        }
    }

    /**
     * Accepts only the four known types, and getChannel handles each of them the same way. Any
     * other type is logged and yields "" without touching the cache.
     */
    public static String getChannelName(Context context, String tag, String type)
    {
        if ("oper".equals(type))
        {
            return getChannel(context, tag, type);
        }
        if ("maint".equals(type))
        {
            return getChannel(context, tag, type);
        }
        if ("diffprivacy".equals(type))
        {
            return getChannel(context, tag, type);
        }
        if ("preins".equals(type))
        {
            return getChannel(context, tag, type);
        } else
        {
            ErrorLogger.logException();
            return "";
        }
    }

    public static String getRawString(String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            return entry.getRawValue();
        } else
        {
            return "";
        }
    }

    public static String getTagValue(String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            return entry.getTagValue();
        } else
        {
            return "";
        }
    }

    /**
     * A missing entry reads as level 7.
     */
    public static int getLevel(String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            return entry.getLevel();
        } else
        {
            return 7;
        }
    }

    public static String getDisplayValue(String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            return entry.getDisplayValue();
        } else
        {
            return "";
        }
    }

    public static String getSecondaryString(String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            return entry.getTag();
        } else
        {
            return "";
        }
    }

    public static String getConfigString(String tag, String type)
    {
        ConfigEntry entry = getConfigItem(tag, type);
        if (entry != null)
        {
            return entry.getValue();
        } else
        {
            return "";
        }
    }

    /** Bit flags: 1 allows the serial number, 2 the IMEI, 4 the hashed serial number as UDID. */
    public abstract int getIdentityMode();

    /**
     * Returns the first match in this order: configured overrides first, then system sources
     * filtered by getIdentityMode. For example, with no value for the property read below, mode 5
     * gives l.UDID with the masked serial. In the same case, mode 3 tries the serial and, if that
     * is empty, returns the IMEI as l.IMEI.
     */
    public IdentityResult getIdentity(Context context)
    {
        // This cast requires every subclass to also be an IdentitySource.Provider, whose tag and
        // category key every lookup in this method.
        IdentitySource.Provider provider = (IdentitySource.Provider)this;
        // Configured overrides from the status come first: getIpAddress is reported as l.UDID, and
        // getDeviceName as l.IMEI.
        String cachedId = getCachedString(provider.tag, provider.category);
        if (!TextUtils.isEmpty(cachedId))
        {
            return new IdentityResult(l.UDID, cachedId);
        }
        String adValue = getAdValue(provider.tag, provider.category);
        if (!TextUtils.isEmpty(adValue))
        {
            return new IdentityResult(l.IMEI, adValue);
        }
        // The value e.f returns for "ro.build.version.magic" is cached in the store's appId slot;
        // whether that value is non-empty chooses between the two branches below.
        ServiceConfig serviceconfig = ServiceRegistry.getInstance().getStore();
        if (TextUtils.isEmpty(serviceconfig.getAppId()))
        {
            serviceconfig.setAppId(com.hihonor.hianalytics.util.e.f("ro.build.version.magic"));
        }
        boolean hasMagicVersion;
        if (!TextUtils.isEmpty(serviceconfig.getAppId()))
        {
            hasMagicVersion = true;
        } else
        {
            hasMagicVersion = false;
        }
        // A configured serial is returned raw as l.SN on the first branch, and masked by
        // UriFormatter.maskValue as l.UDID on the second.
        String serialValue = getStringValue(provider.tag, provider.category);
        if (!TextUtils.isEmpty(serialValue))
        {
            if (hasMagicVersion)
            {
                return new IdentityResult(l.SN, serialValue);
            } else
            {
                return new IdentityResult(l.UDID, UriFormatter.maskValue(serialValue));
            }
        }
        String id = "";
        int mode = getIdentityMode();
        if (hasMagicVersion)
        {
            // Any non-zero mode, whatever its bits, tries the reflective UDID first.
            if (mode != 0)
            {
                ServiceConfig udidStore = ServiceRegistry.getInstance().getStore();
                if (TextUtils.isEmpty(udidStore.getCloudHost()))
                {
                    try
                    {
                        // getUDID is a static no-argument method found by reflection. Any
                        // reflection failure is logged and leaves id as "", which is cached, so
                        // the lookup is retried on the next call.
                        id = (String)Class.forName("com.hihonor.android.os.BuildEx").getMethod("getUDID", new Class[0]).invoke(null, new Object[0]);
                        ErrorLogger.logDebug();
                    }
                    catch (ClassNotFoundException | AndroidRuntimeException | NoSuchMethodException
                            | IllegalAccessException | IllegalArgumentException | InvocationTargetException exception)
                    {
                        ErrorLogger.logException();
                    }
                    udidStore.setCloudHost(id);
                }
                id = udidStore.getCloudHost();
                if (!TextUtils.isEmpty(id))
                {
                    return new IdentityResult(l.UDID, id);
                }
            }
            // Bit 2 returns the IMEI only when it is non-empty, so bit 1 still acts as a fallback.
            if ((mode & 2) != 0)
            {
                id = getImei(context);
                if (!TextUtils.isEmpty(id))
                {
                    return new IdentityResult(l.IMEI, id);
                }
            }
            // Bit 1 returns the serial even if it is empty. With neither bit set, l.EMPTY carries
            // id, which holds no identifier by this point.
            if ((mode & 1) != 0)
            {
                return new IdentityResult(l.SN, getSerialNumber(context));
            } else
            {
                return new IdentityResult(l.EMPTY, id);
            }
        }
        // Without the property value, bits 4 and 1 together yield the masked serial as l.UDID,
        // even when the serial is empty.
        if ((mode & 4) != 0 && (mode & 1) != 0)
        {
            return new IdentityResult(l.UDID, UriFormatter.maskValue(getSerialNumber(context)));
        }
        // Bit 1 alone returns the serial only when it is non-empty; otherwise bit 2 decides.
        if ((mode & 1) != 0)
        {
            id = getSerialNumber(context);
            if (!TextUtils.isEmpty(id))
            {
                return new IdentityResult(l.SN, id);
            }
        }
        // The IMEI is returned even if it is empty; with neither bit set, the result is l.EMPTY.
        if ((mode & 2) != 0)
        {
            return new IdentityResult(l.IMEI, getImei(context));
        } else
        {
            return new IdentityResult(l.EMPTY, id);
        }
    }
}
