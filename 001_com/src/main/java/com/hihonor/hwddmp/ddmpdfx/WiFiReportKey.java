/*
 * A mutable key naming one tracked step by trace id, stage and module, with equality over all
 * three fields so that it can key the hash maps in WifiDateReport.
 */
package com.hihonor.hwddmp.ddmpdfx;

import java.util.Objects;

/**
 * Changing any field while the key sits in a hash map changes its hashCode, so lookups would no
 * longer find the entry.
 */
public class WiFiReportKey implements IReportKey {
    private String traceid;
    private String stage;
    private String module;

    @Override
    public String getTraceid() {
        return traceid;
    }

    @Override
    public String getStage() {
        return stage;
    }

    @Override
    public String getModule() {
        return module;
    }

    @Override
    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    @Override
    public void setStage(String stage) {
        this.stage = stage;
    }

    @Override
    public void setModule(String module) {
        this.module = module;
    }

    /**
     * Defaults the module to "wifi", which is the only module WifiDateReport.checkProcess accepts.
     */
    public WiFiReportKey(String traceid, String stage) {
        this(traceid, stage, "wifi");
    }

    public WiFiReportKey(String traceid, String stage, String module) {
        this.traceid = traceid;
        this.stage = stage;
        this.module = module;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WiFiReportKey that = (WiFiReportKey) obj;
        return Objects.equals(traceid, that.traceid) && Objects.equals(stage, that.stage) &&
            Objects.equals(module, that.module);
    }

    @Override
    public int hashCode() {
        return Objects.hash(traceid, stage, module);
    }
}
