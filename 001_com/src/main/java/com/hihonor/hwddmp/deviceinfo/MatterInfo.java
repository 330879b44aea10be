package com.hihonor.hwddmp.deviceinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Matter facts of a device: vendor id, product id and its node operational certificates
 * (fabric, node and type of each).
 */
public class MatterInfo {
    private String vendorId = "";

    private String productId = "";

    private List<NocInfo> nocInfos = new ArrayList<>();

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setNocInfos(List<NocInfo> nocInfos) {
        this.nocInfos = nocInfos;
    }

    /**
     * One node operational certificate of the device.
     */
    public static class NocInfo {
        private String fabricId;

        private String nodeId;

        private String type;

        public void setFabricId(String fabricId) {
            this.fabricId = fabricId;
        }

        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
