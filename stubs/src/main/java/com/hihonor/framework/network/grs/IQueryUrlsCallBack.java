/*
 * Stand-in for the vendor route service's IQueryUrlsCallBack: the answer of a look-up of all URLs of
 * one service.
 */
package com.hihonor.framework.network.grs;

import java.util.Map;

public interface IQueryUrlsCallBack {
    void onCallBackSuccess(Map<String, String> urls);

    void onCallBackFail(int errorCode);
}
