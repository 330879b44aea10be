/*
 * Stand-in for the vendor UI kit's HwBottomSheet: a plain FrameLayout holding the sheet content, with
 * the sheet state, slide listeners, an indicator view and the keyboard padding that callers use.
 * It does not drag; the state changes through setSheetState.
 */
package com.hihonor.uikit.hwbottomsheet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class HwBottomSheet extends FrameLayout {
    public enum SheetState {
        EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING
    }

    public interface SheetSlideListener {
        void onSheetSlide(View sheet, float slideOffset);

        void onSheetStateChanged(View sheet, SheetState oldState, SheetState newState);
    }

    private final List<SheetSlideListener> listeners = new ArrayList<>();

    private SheetState state = SheetState.COLLAPSED;

    private View indicateView;

    private boolean touchEnabled = true;

    private boolean keyboardListen = true;

    private int coverAlphaColor;

    public HwBottomSheet(Context context) {
        this(context, null);
    }

    public HwBottomSheet(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HwBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        indicateView = new View(context);
    }

    /**
     * Keyboard change of the kit's listener: while keyboard listening is on, the sheet is lifted by
     * the keyboard's height.
     */
    public static void a(HwBottomSheet sheet, int keyboardHeight, boolean isShow) {
        if (sheet.keyboardListen) {
            sheet.setPadding(sheet.getPaddingLeft(), sheet.getPaddingTop(), sheet.getPaddingRight(),
                isShow ? keyboardHeight : 0);
        }
    }

    public void addSheetSlideListener(SheetSlideListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public SheetState getSheetState() {
        return state;
    }

    public void setSheetState(SheetState newState) {
        if (newState == null || newState == state) {
            return;
        }
        SheetState old = state;
        state = newState;
        float offset = newState == SheetState.EXPANDED ? 1f : 0f;
        for (SheetSlideListener listener : new ArrayList<>(listeners)) {
            listener.onSheetSlide(this, offset);
            listener.onSheetStateChanged(this, old, newState);
        }
    }

    public View getIndicateView() {
        return indicateView;
    }

    public void setIndicateEnable(boolean enable) {
        indicateView.setEnabled(enable);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setEnableKeyboardListen(boolean enable) {
        keyboardListen = enable;
    }

    public void setCoverAlphaColor(int color) {
        coverAlphaColor = color;
    }
}
