package com.hihonor.hwddmp.ddmpdfx;

/**
 * The key of one reported stage: trace id, stage and module.
 */
public interface IReportKey {
    String getTraceid();

    void setTraceid(String traceid);

    String getStage();

    void setStage(String stage);

    String getModule();

    void setModule(String module);
}
