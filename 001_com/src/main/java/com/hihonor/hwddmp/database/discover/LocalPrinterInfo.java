/*
 * Holds one discovered printer as a mutable bean. Identity rests only on uuid, serial number and
 * MAC, so the name, IP, support flags, time stamp and the reported and saved marks can change
 * without the record becoming a different printer. equals and hashCode use the same three fields,
 * so a record works as a HashMap or HashSet key while those fields stay unchanged.
 */
package com.hihonor.hwddmp.database.discover;

import java.util.Objects;

/**
 * A printer found on the network and kept in printer_info: its name and address, its ids, and
 * what it supports. Two records are the same printer when uuid, serial number and MAC agree.
 */
public class LocalPrinterInfo {
    private String deviceName;

    /**
     * Left out of equals, so a printer seen again at a new address still equals its earlier
     * record.
     */
    private String ip;

    private String uuid;

    private String sn;

    private String macAddress;

    private boolean supportMdnsDiscover;

    private boolean supportSdkDiscover;

    private boolean supportMopriaProtocol;

    private boolean supportSdkProtocol;

    private boolean supportJoinMagicRing;

    /**
     * Held as an int rather than a flag; this class gives its values no meaning and only stores
     * them.
     */
    private int supportMopriaMdnsService;

    /** Seconds since the epoch. */
    private long lastUpdateTimeStamp;

    private boolean hasReported;

    private boolean savedLocal;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean isSupportMdnsDiscover() {
        return supportMdnsDiscover;
    }

    public void setSupportMdnsDiscover(boolean supportMdnsDiscover) {
        this.supportMdnsDiscover = supportMdnsDiscover;
    }

    public boolean isSupportSdkDiscover() {
        return supportSdkDiscover;
    }

    public void setSupportSdkDiscover(boolean supportSdkDiscover) {
        this.supportSdkDiscover = supportSdkDiscover;
    }

    public boolean isSupportMopriaProtocol() {
        return supportMopriaProtocol;
    }

    public void setSupportMopriaProtocol(boolean supportMopriaProtocol) {
        this.supportMopriaProtocol = supportMopriaProtocol;
    }

    public boolean isSupportSdkProtocol() {
        return supportSdkProtocol;
    }

    public void setSupportSdkProtocol(boolean supportSdkProtocol) {
        this.supportSdkProtocol = supportSdkProtocol;
    }

    public boolean isSupportJoinMagicRing() {
        return supportJoinMagicRing;
    }

    public void setSupportJoinMagicRing(boolean supportJoinMagicRing) {
        this.supportJoinMagicRing = supportJoinMagicRing;
    }

    public int getSupportMopriaMdnsService() {
        return supportMopriaMdnsService;
    }

    public void setSupportMopriaMdnsService(int supportMopriaMdnsService) {
        this.supportMopriaMdnsService = supportMopriaMdnsService;
    }

    public long getLastUpdateTimeStamp() {
        return lastUpdateTimeStamp;
    }

    public void setLastUpdateTimeStamp(long lastUpdateTimeStamp) {
        this.lastUpdateTimeStamp = lastUpdateTimeStamp;
    }

    public boolean isHasReported() {
        return hasReported;
    }

    public void setHasReported(boolean hasReported) {
        this.hasReported = hasReported;
    }

    public void setSavedLocal(boolean savedLocal) {
        this.savedLocal = savedLocal;
    }

    /**
     * Compares uuid, sn and macAddress with Objects.equals, where two nulls match. Two records
     * with all three null are therefore equal, and two records with uuid "u1", sn null and MAC
     * "m1" match whatever their names or IPs.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because of instanceof, a subclass instance can equal a LocalPrinterInfo with the same
        // three ids, and null is never equal.
        if (!(obj instanceof LocalPrinterInfo)) {
            return false;
        }
        LocalPrinterInfo other = (LocalPrinterInfo) obj;
        return Objects.equals(uuid, other.uuid) && Objects.equals(sn, other.sn)
                && Objects.equals(macAddress, other.macAddress);
    }

    /**
     * Hashes the same three fields as equals, so equal records share a hash; changing one of them
     * while the record is in a hash set or is a map key makes it unreachable there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(uuid, sn, macAddress);
    }
}
