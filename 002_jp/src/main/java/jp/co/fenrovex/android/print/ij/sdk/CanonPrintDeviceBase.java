/*
 * Base for printer devices. It keeps a shared cache of ready devices keyed by the MD5 hex of model
 * name and MAC address, allows one discovery at a time on its own HandlerThread, and lets a device
 * finish setup later through prepare. Loading the class loads the native core library and
 * registers the session and request factories that getOrCreateDevice, prepare and PrintTask
 * iterate over. Subclasses supply printing, status, control and cleanup.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;

import jp.co.fenrovex.android.print.ij.util.PrinterSearcher;
import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.capability.RequestQueue;
import sellania.printer.canon.capability.SessionFactory;
import sellania.printer.canon.encoding.Charsets;
import sellania.printer.canon.job.PrintRequestFactory;
import sellania.printer.canon.print.PrintContext;
import sellania.printer.canon.settings.PrintSettingsFactory;
import sellania.printer.canon.settings.PrintSettingsResolver;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;

/*
 * Canon Printer Device SuperClass...
 */
public abstract class CanonPrintDeviceBase {

    /**
     * Non-null while a discovery runs; set by startDiscovery and cleared by DiscoveryHandler when
     * the search finishes.
     */
    public static HandlerThread discoveryThread = null;
    /**
     * Maps device hash strings to ready devices; callers synchronize on the table itself.
     */
    public static final Hashtable deviceCache;
    public static final Object discoveryLock;
    public Context context;
    public PrinterCapabilities deviceInfo;
    /**
     * Set only for devices created from an explicit address; prepare searches this address instead
     * of the broadcast address.
     */
    public String hostAddress = null;
    public boolean ready;

    static {
        System.loadLibrary("sdk-core");
        PrintSettingsFactory instans = PrintSettingsFactory.INSTANCE;
        RequestQueue.pendingRequests.add(instans);
        PrintRequestFactory factory = new PrintRequestFactory();
        PrintContext.factories.add(factory);
        discoveryThread = null;
        discoveryLock = new Object();
        deviceCache = new Hashtable();
    }

    public CanonPrintDeviceBase(Context context, PrinterCapabilities printerInfo) {
        super();
        this.context = context;
        this.deviceInfo = printerInfo;
    }

    /**
     * A cache hit is returned with its context and IP refreshed. Otherwise capabilities are
     * fetched and each session factory is asked for a resolver. A resolver yields a ready device
     * cached under its own hash; a failed fetch or no resolver yields an uncached, unready device
     * that can call prepare later. A null context throws.
     */
    public static CanonPrintDeviceBase getOrCreateDevice(Context context, PrinterCapabilities printerInfo) {
        CanonPrintDeviceBase printDeviceResult;
        String encryptedHash = null;
        PrintSettingsResolver sessionHandler;
        MessageDigest digester = null;
        if (context == null) {
            throw new IllegalArgumentException();
        }
        // Example: model M and MAC A give the text M_A, whose MD5 digest becomes 32 lowercase hex
        // digits.
        String hashSequence = printerInfo.modelName + "_" + printerInfo.macAddress;
        StringBuilder sb = new StringBuilder();
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignored) {
        }
        if (digester != null) {

            digester.update(hashSequence.getBytes());
            byte[] messageDigestBytes = digester.digest();
            for (byte bb : messageDigestBytes) {
                // The & 0xff mask keeps negative bytes positive so each prints as two hex digits;
                // byte -1 gives ff.
                sb.append(String.format("%1$02x", bb & 0xff));
            }
            encryptedHash = sb.toString();
        }
        Hashtable hashtable = deviceCache;
        // The whole lookup-or-create runs under the cache lock, so two callers cannot both build
        // and cache the same device.
        synchronized (hashtable) {
            if (!hashtable.containsKey(encryptedHash)) {
                if (printerInfo.fetchCapabilities() == 0) {
                    Iterator factoryIterator = RequestQueue.pendingRequests.iterator();
                    sessionHandler = null;
                    // The first factory that returns a resolver ends the loop; the instanceof test
                    // is false only while sessionHandler is still null.
                    while (factoryIterator.hasNext()) {
                        PrintSettingsResolver printSettings = ((SessionFactory) factoryIterator.next()).createSession(printerInfo);
                        if (printSettings != null) {
                            sessionHandler = printSettings;
                        }
                        if (sessionHandler instanceof PrintSettingsResolver) {
                            Log.v("", "Succeed in getting and parsing " + printerInfo.modelName);
                            sessionHandler.updateJpegMode();
                            sessionHandler.unsupported();
                            printDeviceResult = new CanonPrintDevice(context, sessionHandler);
                            printDeviceResult.ready = true;
                            hashtable.put(printDeviceResult.getDeviceHash(), printDeviceResult);
                            return printDeviceResult;
                        }
                    }
                } else {
                    return new CanonPrintDevice(context, printerInfo);
                }

                Log.v("", "Unsupported printer: " + printerInfo.modelName);
                return new CanonPrintDevice(context, printerInfo);
            } else {
                // A cached device keeps its capabilities but takes the caller's context and the
                // newly seen IP address.
                printDeviceResult = (CanonPrintDeviceBase) hashtable.get(encryptedHash);
                printDeviceResult.context = context;
                printDeviceResult.deviceInfo.ipAddress = printerInfo.ipAddress;
            }
        }
        return printDeviceResult;
    }


    /**
     * Looks up a device at an IPv4 address through PrinterSearcher, goes through the cache path
     * above and records the address for prepare. Returns null when the address text or the lookup
     * is missing.
     */
    public static CanonPrintDeviceBase createPrinter(Context context, InetAddress address) {
        if (!(address instanceof Inet4Address)) {
            throw new IllegalArgumentException("Only IPv4 address is supported.");
        }
        String hostAddress = address.getHostAddress();
        if (hostAddress == null) {
            return null;
        }
        PrinterCapabilities printerInfo = PrinterSearcher.findPrinter(hostAddress);
        if (printerInfo == null) {
            return null;
        }
        CanonPrintDeviceBase pDevice = getOrCreateDevice(context, printerInfo);
        pDevice.hostAddress = hostAddress;
        return pDevice;
    }

    /**
     * Returns false for a null argument or while a discovery runs. Otherwise it starts the thread,
     * builds the handler on its Looper and starts the search; results reach the callback through
     * DiscoveryListener and DiscoveryHandler on that thread.
     */
    public static boolean startDiscovery(Context context, CanonDiscoveryCallback callback) {
        if (context == null || callback == null) {
            return false;
        }
        synchronized (discoveryLock) {
            if (discoveryThread != null) {
                return false;
            }
            discoveryThread = new HandlerThread("CanonDeviceDiscovery");
            discoveryThread.start();
            Looper myLooper = null;
            // getLooper blocks until the thread's Looper exists and returns null only if the
            // thread is not alive, which this loop retries.
            while (true) {
                if (myLooper != null) {
                    break;
                }
                myLooper = discoveryThread.getLooper();
            }
            DiscoveryHandler handler = new DiscoveryHandler(context, myLooper, callback);
            PrinterSearcher.startPrinterSearch(context, new DiscoveryListener(handler));
            return true;
        }
    }

    /**
     * Puts message 3 at the front of the searcher's queue so it runs before pending work; returns
     * true whether or not a discovery is running.
     */
    public static boolean stopDiscovery() {
        PrinterSearcher.handler.sendMessageAtFrontOfQueue(PrinterSearcher.handler.obtainMessage(3));
        return true;
    }

    /**
     * Refused while a discovery runs, because discovery adds devices to the cache; the two locks
     * are taken one after the other.
     */
    public static boolean clearDeviceCache() {
        synchronized (discoveryLock) {
            if (discoveryThread != null) {
                return false;
            }
        }
        Hashtable hashtable = deviceCache;
        synchronized (hashtable) {
            hashtable.clear();
        }
        return true;
    }

    public abstract CanonPrintDevice.PrintableStatus isPrintableConfiguration(CanonPrintJob job);

    public boolean print(CanonPrintJob job) {
        return print(job, null);
    }

    public abstract boolean print(CanonPrintJob job, CanonPrintCallback callback);

    public abstract boolean getStatus(CanonStatusCallback callback);

    public abstract void execControlCommand(CanonPrintDeviceBase$ControlCommand command, CanonControlCallback callback);

    public abstract boolean cleanUp(CanonPrintJob job, CanonCleanUpCallback callback);

    public abstract Hashtable getParameterList();

    public boolean isReadyDevice() {
        return ready;
    }

    /**
     * Synchronized so concurrent calls cannot search at the same time. A ready device returns true
     * at once. Otherwise it searches the stored address (or the broadcast address), fetches
     * capabilities and takes the first resolver from any session factory. On success the resolver
     * replaces deviceInfo and the device is marked ready and cached. Any failed step returns
     * false.
     */
    public synchronized boolean prepare() {
        PrinterCapabilities printerInfo;

        if (this.isReadyDevice()) {
            return true;
        }
        String address = this.hostAddress;
        if (address == null) {
            address = PrinterSession.getBroadcastAddress(this.context);
        }
        if ((printerInfo = this.deviceInfo) != null && printerInfo.searchByAddress(address) == 0
                && this.deviceInfo.fetchCapabilities() == 0) {
            PrinterCapabilities capabilityInfo = this.deviceInfo;
            Iterator factoryIterator = RequestQueue.pendingRequests.iterator();
            PrintSettingsResolver printSession = null;
            while (factoryIterator.hasNext()) {
                PrintSettingsResolver resolver = ((SessionFactory) factoryIterator.next()).createSession(capabilityInfo);
                if (resolver == null) continue;
                printSession = resolver;
                break;
            }
            if (printSession instanceof PrintSettingsResolver) {
                printSession.updateJpegMode();
                printSession.unsupported();
                this.deviceInfo = printSession;
                this.ready = true;
                Hashtable hashtable = deviceCache;
                synchronized (hashtable) {
                    deviceCache.put(this.getDeviceHash(), this);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    public String getPrinterName() {
        if (deviceInfo == null) {
            return "";
        } else {
            return deviceInfo.modelName;
        }
    }

    /**
     * Same key as getOrCreateDevice; null only if MD5 is unavailable. Unlike the name getters, it
     * needs deviceInfo to be set.
     */
    public String getDeviceHash() {
        StringBuilder sb = new StringBuilder();
        String infoString = deviceInfo.modelName + "_" + deviceInfo.macAddress;
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
        digester.update(infoString.getBytes());
        byte[] messageDigestBytes = digester.digest();
        int bytesLength = messageDigestBytes.length;
        for (int i = 0; i < bytesLength; i++) {
            sb.append(String.format("%1$02x", messageDigestBytes[i] & 0xFF));
        }
        return sb.toString();
    }
    public String getMacAddress() {
        if (this.deviceInfo == null) {
            return "";
        } else {
            return this.deviceInfo.macAddress;
        }
    }

    public InetAddress getPrinterIPAddress() {
        InetAddress targetAddr = null;
        try {
            targetAddr = InetAddress.getByName(this.deviceInfo.ipAddress);
        } catch (Exception ignored) {
        }
        return targetAddr;
    }

    /**
     * The serial is the text after PSE: up to the next semicolon, accepted only when it is 9
     * characters long: X;PSE:ABCDEFGHI;Y gives ABCDEFGHI. A null ID or a serial of the wrong
     * length gives an empty string.
     */
    public String getSerialNumber() {
        if (deviceInfo == null) {
            return "";
        } else {
            PrinterCapabilities capabilityInfo = this.deviceInfo;
            byte[] serialNumberBytes = null;

            if (capabilityInfo.name == null) {
                Logger.error("Device ID is null.");
            } else {
                String[] splitInfo = capabilityInfo.name.split("PSE:");
                if (splitInfo.length < 2) {
                    Logger.error("Serial number is not contained into the device ID.");
                    serialNumberBytes = new byte[9];
                } else if ((splitInfo = splitInfo[1].split(";")).length > 0 && splitInfo[0].length() == 9) {
                    serialNumberBytes = splitInfo[0].getBytes(Charsets.UTF8);
                } else {
                    Logger.error("The format of serial number is illegal.");
                }
            }
            if (serialNumberBytes == null) {
                return "";
            } else {
                return new String(serialNumberBytes);
            }
        }

    }

    public String toString() {
        return getPrinterName();
    }

    /**
     * Built from the device hash string, the same value equals compares, so equal devices share a
     * hash code.
     */
    public int hashCode() {
        return Objects.hash(getDeviceHash());
    }

    /**
     * Only instances of the concrete device subclass can be equal, and only when both hashes are
     * non-null and identical.
     */
    public boolean equals(Object o) {
        if (!(o instanceof CanonPrintDevice)) {
            return false;
        } else {
            CanonPrintDeviceBase other = (CanonPrintDevice) o;
            String thisHash = this.getDeviceHash();
            String otherHash = other.getDeviceHash();
            if (thisHash != null && otherHash != null && thisHash.equals(otherHash)) {
                return true;
            } else {
                return false;
            }
        }

    }
}
