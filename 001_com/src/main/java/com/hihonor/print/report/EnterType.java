/*
 * Lists the app's entry routes, each with the lowercase string sent as the type field in reports.
 */
package com.hihonor.print.report;

/**
 * enter type
 *
 */
public enum EnterType {
    SETTING("setting"),
    SHORTCUT("shortcut"),
    HONORSHARE("honorshare"),
    ANYDOOR("anydoor"),
    FILECIRCULATION("file circulation"),
    NFC("nfc");

    String type;

    EnterType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
