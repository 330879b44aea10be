/*
 * Stand-in for the vendor UI kit's KeyBoardListenerHelper: only its listener type is used.
 */
package com.hihonor.uikit.hwbottomsheet.widget;

public class KeyBoardListenerHelper {
    public interface OnKeyBoardChangeListener {
        void onKeyBoardChange(boolean isShow, int keyboardHeight);
    }
}
