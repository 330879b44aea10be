package com.hihonor.hwddmp.configmanage.printerjsoninfo;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The printer black list file (cloud "LinkSvcPrinter/black_list.json" or the bundled asset):
 * a version, and per brand keyword the models that can't join the trust ring.
 */
public class PrinterBlackList {
    @SerializedName("version")
    private String version;

    @SerializedName("blackList")
    private Map<String, List<String>> blackList;

    public String getVersion() {
        return version;
    }

    public Map<String, List<String>> getBlackList() {
        return blackList;
    }

    @Override
    public String toString() {
        return "PrinterBlackList{version='" + version + "', blackList=" + blackList + '}';
    }
}
