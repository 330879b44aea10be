package com.hihonor.hwddmp.printershelfdevice;

/**
 * 资源文件类R
 *
 */
public final class R {
    private R() {
    }
}
