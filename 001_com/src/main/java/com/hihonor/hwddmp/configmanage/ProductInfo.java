/*
 * Holds one product's discovery, matching and registration settings as Gson fills them from the
 * shelf config JSON under the SerializedName keys. checkNonNull tells whether the required parts
 * are present. isFromCloud is kept outside the JSON and is set afterwards through its setter.
 */
package com.hihonor.hwddmp.configmanage;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.hihonor.hwddmp.configmanage.adv.AdvMatchInfo;

import java.util.List;

/**
 * The "index_all" part of a product's shelf config: how the product is discovered, matched and
 * registered. isFromCloud is not part of the JSON; ConfigJsonManager sets it after parsing.
 */
public class ProductInfo {
    @SerializedName("product_id")
    private String productId;

    @SerializedName("partner_id")
    private String partnerId = "";

    @SerializedName("shelf_type")
    private String shelfType;

    /**
     * Integer.MIN_VALUE stays when the key is absent, so checkNonNull can tell a missing value
     * from any given one, 0 included; registerType works the same way.
     */
    @SerializedName("business_type")
    private int businessType = Integer.MIN_VALUE;

    @SerializedName("register_type")
    private int registerType = Integer.MIN_VALUE;

    /**
     * These four ints read 0 when their keys are absent, and checkNonNull does not check them.
     */
    @SerializedName("rssi_reference")
    private int rssiReference;

    @SerializedName("device_confirm_rssi_diff")
    private int deviceConfirmRssiDiff;

    @SerializedName("near_confirm_scan_mode")
    private int nearConfirmScanMode;

    @SerializedName("near_confirm_scan_sampling_num")
    private int nearConfirmScanSamplingNum;

    @SerializedName("communication")
    private List<Communication> communications;

    /**
     * checkNonNull does not check this list, so it may be null for a product that passes.
     */
    @SerializedName("adv_match_info")
    private List<AdvMatchInfo> advMatchInfoList;

    /**
     * Gson skips transient fields, so this flag is neither read from nor written to the JSON.
     */
    private transient boolean isFromCloud;

    /**
     * The id, shelf type, business and register type and at least one communication are required;
     * every communication must pass its own check.
     */
    public boolean checkNonNull() {
        // For example, a product with its id, shelf type and both types set but an empty
        // communication list fails here.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(shelfType) || businessType == Integer.MIN_VALUE
                || registerType == Integer.MIN_VALUE || communications == null || communications.isEmpty()) {
            return false;
        }
        for (Communication communication : communications) {
            // One null or incomplete communication fails the whole product.
            if (communication == null || !communication.checkNonNull()) {
                return false;
            }
        }
        return true;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getShelfType() {
        return shelfType;
    }

    public int getBusinessType() {
        return businessType;
    }

    public int getRegisterType() {
        return registerType;
    }

    public int getRssiReference() {
        return rssiReference;
    }

    public int getDeviceConfirmRssiDiff() {
        return deviceConfirmRssiDiff;
    }

    public int getNearConfirmScanMode() {
        return nearConfirmScanMode;
    }

    public int getNearConfirmScanSamplingNum() {
        return nearConfirmScanSamplingNum;
    }

    public List<Communication> getCommunications() {
        return communications;
    }

    public List<AdvMatchInfo> getAdvMatchInfoList() {
        return advMatchInfoList;
    }

    public boolean isFromCloud() {
        return isFromCloud;
    }

    public void setIsFromCloud(boolean isFromCloud) {
        this.isFromCloud = isFromCloud;
    }

    @Override
    public String toString() {
        // Prints the id, types, communications and cloud flag; the partner id, RSSI and scan
        // settings and the match info are left out.
        return "ProductInfo{productId='" + productId + "', shelfType='" + shelfType + "', businessType=" + businessType
                + ", registerType=" + registerType + ", communications=" + communications + ", isFromCloud="
                + isFromCloud + '}';
    }
}
