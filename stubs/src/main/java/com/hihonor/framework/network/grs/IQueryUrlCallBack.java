/*
 * Stand-in for the vendor route service's IQueryUrlCallBack: the answer of one URL look-up.
 */
package com.hihonor.framework.network.grs;

public interface IQueryUrlCallBack {
    void onCallBackSuccess(String url);

    void onCallBackFail(int errorCode);
}
