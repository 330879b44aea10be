package com.hihonor.hwddmp.configmanage;

import com.google.gson.annotations.SerializedName;

/**
 * The payload handed to the account refresher when the cloud reports an expired access token.
 */
public class RefreshAtRequest {
    @SerializedName("errorCode")
    private final String errorCode;

    @SerializedName("errorDesc")
    private final String errorDesc;

    public RefreshAtRequest(String errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }
}
