/*
 * Defines the result codes and counts used to build AssetResult values, plus one shared failure
 * result.
 */
package com.hihonor.securityengine.keymanager.constants;

import com.hihonor.securityengine.keymanager.entity.AssetResult;

import java.util.Collections;

/**
 * 错误码
 *
 */
public class ErrorCode {
    public static final int RESULT_CODE_SUCCESS = 0;

    public static final int RESULT_CODE_ERROR = -1;

    public static final int DEFAULT_RESULT_COUNT = 0;

    public static final int RESULT_COUNT_SINGLE_VALUE = 1;

    /**
     * Shared instance returned by each failure path in AlgEd25519 and AlgX25519: code -1, an empty
     * list and count 0.
     */
    public static final AssetResult ERROR_ASSET_RESULT = new AssetResult(ErrorCode.RESULT_CODE_ERROR,
        Collections.emptyList(), ErrorCode.DEFAULT_RESULT_COUNT);

    private ErrorCode() {}
}
