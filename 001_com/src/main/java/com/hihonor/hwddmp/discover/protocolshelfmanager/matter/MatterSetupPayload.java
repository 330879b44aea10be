/*
 * Carries the fields of a Matter setup payload as a plain mutable bean: six strings and one int,
 * each with a getter and setter and no checks, so any string field may be null until it is set.
 * The four constants are labels for the discovery capabilities field, and toString renders every
 * field on one line.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.matter;

public class MatterSetupPayload {
    /**
     * Labels a discovery capability string may take; setDiscoveryCapabilities stores any string,
     * so nothing here limits the field to these four values.
     */
    public static final String DISCOVERY_CAPABILITY_SOFT_AP = "SOFT AP";

    public static final String DISCOVERY_CAPABILITY_BLE = "BLE";

    public static final String DISCOVERY_CAPABILITY_IP_NETWORK = "IP NETWORK";

    public static final String DISCOVERY_CAPABILITY_UNKNOWN = "UNKNOWN";

    private String version;

    private String vendorId;

    private String productId;

    private String discriminator;

    /**
     * The only primitive field, so it reads 0 rather than null until setCommissionFlow is called.
     */
    private int commissionFlow;

    private String passcode;

    private String discoveryCapabilities;

    public int getCommissionFlow() {
        return commissionFlow;
    }

    public String getDiscoveryCapabilities() {
        return discoveryCapabilities;
    }

    public String getDiscriminator() {
        return discriminator;
    }

    public String getPasscode() {
        return passcode;
    }

    public String getProductId() {
        return productId;
    }

    public String getVendorId() {
        return vendorId;
    }

    public String getVersion() {
        return version;
    }

    public void setCommissionFlow(int commissionFlow) {
        this.commissionFlow = commissionFlow;
    }

    public void setDiscoveryCapabilities(String discoveryCapabilities) {
        this.discoveryCapabilities = discoveryCapabilities;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Lists all seven fields in declaration order, each wrapped in single quotes,
        // commissionFlow included although it is an int, so an untouched payload prints 'null' for
        // every string and '0' for the flow.
        return "MatterSetupPayload{"
                + "version='" + version + '\''
                + ", vendorId='" + vendorId + '\''
                + ", productId='" + productId + '\''
                + ", discriminator='" + discriminator + '\''
                + ", commissionFlow='" + commissionFlow + '\''
                + ", passcode='" + passcode + '\''
                + ", discoveryCapabilities='" + discoveryCapabilities + '\''
                + '}';
    }
}
