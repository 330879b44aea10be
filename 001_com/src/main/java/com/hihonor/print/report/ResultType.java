/*
 * Two report outcomes, each carrying the integer code that getResult returns: SUCCESS is 1 and
 * FAIL is 0.
 */
package com.hihonor.print.report;

/**
 * 上报结果枚举类
 */
public enum ResultType {
    /**
     * 成功
     */
    SUCCESS(1),
    /**
     * 失败
     */
    FAIL(0);

    int result;

    ResultType(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
