/*
 * Shows a tip bubble beside one of three anchor views whose ids are 0, 1 or 2, and hides it again
 * after five seconds. getViewParamsByNewTask refreshes the display metrics and window width, then
 * reads the anchor's window position and size on an AsyncTask. The result is stored in
 * mPopupViewParams, and IF_SHOW is posted to a main-looper handler. That handler runs
 * toShowPopupWindow, which then calls showPopupWindow to pick the text, bubble drawable and
 * placement from the anchor id and to post IF_STOP for auto-hiding. The remaining public helpers
 * measure the window and screen to derive the bubble's column-width cap.
 */
package com.hihonor.print.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hihonor.android.widget.HwPopupWindow;
import com.hihonor.print.R;
import com.hihonor.print.password.util.DimensionUtil;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwcolumnsystem.widget.HwColumnSystem;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

public class PopupPrinterTips {
    /**
     * Arrow width in dp. It is converted with DimensionUtil.dpToPx so the help bubble's arrow can
     * be lined up with the anchor's centre.
     */
    public static final int HELP_POPUP_ARROW_WIDTH = 28;

    private static final String TAG = "PopupPrinterTips";
    /**
     * Added before truncating to int so that OFFSET_X * density rounds to the nearest pixel. For
     * example, 26 dp at density 2.625 gives 68.25 + 0.5, which truncates to 68 px.
     */
    private static final float DP2PX_FACTOR = 0.5f;
    private static final int DP_TO_PX = 160;
    private static final int MENU_HELP_INDEX = 0;
    private static final int MENU_RECOMMENE_INDEX = 1;
    private static final int MENU_SHORTCUT_INDEX = 2;
    private static final int NUM_2 = 2;
    /**
     * Message codes for mHandler: IF_SHOW leads to toShowPopupWindow, and IF_STOP dismisses the
     * bubble.
     */
    private static final int IF_SHOW = 1;
    private static final int IF_STOP = 2;
    private static final int POPUP_MAX_WIDTH_LEND = 360;
    /**
     * Returned by the size helpers when the activity or the metrics are missing. Callers pass it
     * on unchanged.
     */
    private static final int INVALID_SIZE = Integer.MIN_VALUE;

    // popup show delayed to hidden
    private static final int POPUP_SHOW_TIME = 5000;

    // start position offset
    private static final int OFFSET_X = 26;

    /**
     * Checked when IF_SHOW is handled, not when the request is made. A click recorded after
     * getViewParamsByNewTask still suppresses the bubble.
     */
    private boolean mIfClickDevice = false;

    private DisplayMetrics mDisplaymetrics;
    private HwPopupWindow mPopupWindow;
    private HwTextView mPopupTextView;
    private View mContentView;
    private Context mContext;
    /**
     * Anchor id recorded by getHelpViewParams: 0 is help, 1 is recommend and 2 is shortcut. It
     * selects the text and the placement routine in showPopupWindow.
     */
    private int mIndex;
    /**
     * Read on the calling thread before the task starts. calculateHelpLocation uses it to cap the
     * help bubble's width in portrait.
     */
    private int mWindowWidth;
    private int mLocX = 0;
    private int mLocY = 0;
    /**
     * Keeps the latest measuring task so that a new request can cancel it.
     */
    private AsyncTask mAsyncTask;

    // Defines a handler to handle messages
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The handler uses the main looper, so show and dismiss always run on the UI thread.
            // Unknown codes are ignored.
            switch (msg.what) {
                case IF_SHOW:
                    toShowPopupWindow();
                    break;
                case IF_STOP:
                    dismissPopupWindow();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Written in onPostExecute and read when IF_SHOW is handled. It holds the geometry of the
     * anchor from the most recent request.
     */
    private volatile PopupViewParams mPopupViewParams;

    /**
     * ViewParams
     *
     */
    static class PopupViewParams {
        /**
         * Anchor size in pixels and its top-left corner in window coordinates, filled by
         * getHelpViewParams. A zero width, height or x makes showPopupWindow refuse to show the
         * bubble.
         */
        int mWidth;

        int mHeight;

        int mLocationX;

        int mLocationY;
    }

    /**
     * PopupPrinterTips Construction
     *
     * @param context activity context
     */
    public PopupPrinterTips(Context context) {
        // Building elements
        if (context != null) {
            // With a null context, no popup is built and mContext stays null, so show requests end
            // at the null checks in toShowPopupWindow.
            mContext = context;
            initPopupWindow(context);
        }
    }

    /**
     * dismissPopupWindow
     *
     */
    public void dismissPopupWindow() {
        if (mPopupWindow != null) {
            HnLog.d(TAG, "dismissPopupWindow");
            mPopupWindow.dismiss();
        }
        // Only queued IF_SHOW messages are removed. A pending IF_STOP stays queued and will call
        // dismiss again later.
        removeHandlerMessages();
    }

    public void removeHandlerMessages() {
        if (mHandler != null) {
            mHandler.removeMessages(IF_SHOW);
        }
    }

    /**
     * set click flag
     *
     * @param ifClickDevice true/false
     */
    public void setClickedDevice(boolean ifClickDevice) {
        mIfClickDevice = ifClickDevice;
    }

    /**
     * clearClickedFlag
     *
     */
    public void clearClickedFlag() {
        mIfClickDevice = false;
    }

    /**
     * resetParams
     *
     */
    public void resetParams() {
        // Clears the click flag and queued show requests, but leaves a visible bubble and its
        // scheduled IF_STOP in place.
        mIfClickDevice = false;
        removeHandlerMessages();
    }

    /**
     * to show popup tips
     *
     */
    private void toShowPopupWindow() {
        if (mIfClickDevice) {
            HnLog.d(TAG, "clicked device, no need to show tips.");
            return;
        }
        if (mPopupViewParams == null || mContext == null) {
            return;
        }
        HnLog.d(TAG, "toShowPopupWindow");
        showPopupWindow(mContext, mPopupViewParams);
    }

    /**
     * getViewParamsByNewTask
     *
     * @param anchor view
     */
    public void getViewParamsByNewTask(View anchor) {
        if (anchor == null) {
            return;
        }
        if (mAsyncTask != null) {
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so only the newest
            // request posts IF_SHOW.
            mAsyncTask.cancel(true);
        }
        // Metrics are refreshed on the calling thread so that calculateMenuLocation later uses the
        // current density.
        if (mContext instanceof Activity) {
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(mDisplaymetrics);
        }
        mWindowWidth = getWindowWidth((Activity) mContext);
        mAsyncTask = new AsyncTask<View, Void, PopupViewParams>() {
            @Override
            protected PopupViewParams doInBackground(View... params) {
                PopupViewParams popupViewParams = new PopupViewParams();
                // params[0] is the anchor passed to execute. If its id is not 0, 1 or 2, the
                // params stay at zero and showPopupWindow rejects them.
                getHelpViewParams(params[0], popupViewParams);
                return popupViewParams;
            }

            @Override
            protected void onPostExecute(PopupViewParams viewParams) {
                mPopupViewParams = viewParams;
                HnLog.d(TAG, "getViewParamsByNewTask show help tips.");
                mHandler.sendEmptyMessage(IF_SHOW);
            }
        }.execute(anchor);
    }

    /**
     * showPopupWindow
     *
     * @param context context
     * @param viewParams viewParams
     */
    private void showPopupWindow(Context context, PopupViewParams viewParams) {
        if (context == null || mContentView == null || viewParams == null) {
            HnLog.w(TAG, "context, mContentView or params == null");
            return;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                HnLog.w(TAG, "activity does not exist");
                return;
            }
        }
        HnLog.d(TAG, "params width = " + viewParams.mWidth + ", params height = " + viewParams.mHeight
                + ", params LocationX = " + viewParams.mLocationX + ", params LocationY = " + viewParams.mLocationY);

        // A zero x also counts as invalid, so an anchor at the window's left edge gets no bubble.
        if (mPopupWindow == null || viewParams.mWidth == 0 || viewParams.mHeight == 0 || viewParams.mLocationX == 0) {
            HnLog.w(TAG, "Because the parameters are not correct, can not show popup tips");
            return;
        }
        // Hides any bubble already shown before placing the new one, which also drops queued
        // IF_SHOW messages.
        dismissPopupWindow();
        mPopupTextView.setGravity(Gravity.CENTER_VERTICAL);
        // Default cap from the column system. The menu placements always replace it, and the help
        // placement replaces it unless the layout is treated as landscape.
        mPopupTextView.setMaxWidth(getMaxColumnWidth(mContext));
        int direction = context.getResources().getConfiguration().getLayoutDirection();
        boolean isRtl = direction == View.LAYOUT_DIRECTION_RTL;
        int orientation = context.getResources().getConfiguration().orientation;
        // The landscape treatment applies only to a landscape window outside computer mode and,
        // for an Activity, outside multi-window. Otherwise the portrait width cap is used.
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE && !isComputerMode();
        if (context instanceof Activity) {
            isLandscape = isLandscape && !((Activity) context).isInMultiWindowMode();
        }
        switch (mIndex) {
            case MENU_HELP_INDEX:
                mPopupTextView.setText(R.string.tips_guide);
                calculateHelpLocation(isLandscape, isRtl, viewParams);
                break;
            case MENU_RECOMMENE_INDEX:
                mPopupTextView.setText(R.string.tips_rec);
                calculateMenuLocation(isRtl, viewParams);
                break;
            case MENU_SHORTCUT_INDEX:
                mPopupTextView.setText(R.string.tips_shortcut);
                calculateMenuLocation(isRtl, viewParams);
                break;
            default:
                break;
        }
        HnLog.d(TAG, "mPopupTextView width = " + mPopupTextView.getMeasuredWidth()
                + ", mPopupTextView height = " + mPopupTextView.getMeasuredHeight());
        // Popup tips display certain seconds to hide automatically
        mHandler.removeMessages(IF_STOP);
        // The pending IF_STOP is removed before reposting, so the five-second timer restarts from
        // this show.
        mHandler.sendEmptyMessageDelayed(IF_STOP, POPUP_SHOW_TIME);
    }

    private void getHelpViewParams(View anchor, PopupViewParams viewParams) {
        if (anchor == null) {
            return;
        }
        // Only ids 0, 1 and 2 are accepted, and they double as mIndex values.
        if (anchor.getId() == 0 || anchor.getId() == 1 || anchor.getId() == NUM_2) {
            mIndex = anchor.getId();
            int[] location = new int[NUM_2];
            // Window-relative coordinates are used, matching the offsets that showAtLocation
            // takes.
            anchor.getLocationInWindow(location);
            if (viewParams != null) {
                viewParams.mLocationX = location[0];
                viewParams.mLocationY = location[1];
                viewParams.mWidth = anchor.getWidth();
                viewParams.mHeight = anchor.getHeight();
            }
        }
    }

    private int getPixel(int id) {
        return mContext.getResources().getDimensionPixelOffset(id);
    }

    /**
     * Places the help bubble above the anchor, with y equal to the anchor's top minus the bubble's
     * measured height. In LTR, x is the anchor's centre minus the arrow width; in RTL, the
     * bubble's right edge sits one arrow width past the centre. For example, in LTR with x 100,
     * anchor width 80 and an 84 px arrow, mLocX = 100 + 40 - 84 = 56.
     */
    private void calculateHelpLocation(boolean isLandscape, boolean isRtl, PopupViewParams viewParams) {
        if (isRtl) {
            mPopupTextView.setBackground(mContext.getResources().getDrawable(R.drawable.popup_windows_bubble_right));
            if (!isLandscape) {
                measurePopupView();
                // This cap narrows the bubble by twice the anchor's right margin and half the
                // anchor, and adds back the arrow. Example: window 1080, x 900, anchor width 80,
                // arrow 84 px gives 1080 - 200 - 40 + 84 = 924 px.
                mPopupTextView.setMaxWidth(mWindowWidth
                        - (mWindowWidth - viewParams.mLocationX - viewParams.mWidth) * NUM_2
                        - viewParams.mWidth / 2
                        + DimensionUtil.dpToPx(HELP_POPUP_ARROW_WIDTH));
            }
            // Measures again after the width cap changes, so the measured width and height reflect
            // the wrapped text that the position is computed from.
            measurePopupView();
            mLocX = viewParams.mLocationX + viewParams.mWidth / 2 + DimensionUtil.dpToPx(HELP_POPUP_ARROW_WIDTH)
                    - mPopupTextView.getMeasuredWidth();
            mLocY = viewParams.mLocationY - mPopupTextView.getMeasuredHeight();
        } else {
            mPopupTextView.setBackground(mContext.getResources().getDrawable(R.drawable.popup_windows_bubble_left));
            if (!isLandscape) {
                measurePopupView();
                // Mirrors the RTL cap using the left margin. Example: window 1080, x 100, anchor
                // width 80 and an 84 px arrow give 1080 - 200 - (40 - 84) = 924 px.
                mPopupTextView.setMaxWidth(mWindowWidth
                        - viewParams.mLocationX * NUM_2
                        - (viewParams.mWidth / 2 - DimensionUtil.dpToPx(HELP_POPUP_ARROW_WIDTH)));
            }
            measurePopupView();
            mLocX = viewParams.mLocationX + viewParams.mWidth / 2 - DimensionUtil.dpToPx(HELP_POPUP_ARROW_WIDTH);
            mLocY = viewParams.mLocationY - mPopupTextView.getMeasuredHeight();
        }
        mPopupWindow.showAtLocation(mContentView, Gravity.NO_GRAVITY, mLocX, mLocY);
        mPopupWindow.update();
    }

    /**
     * Menu bubbles sit directly below the anchor. In RTL, the left edge is OFFSET_X dp left of the
     * anchor's centre. In LTR, the right edge is OFFSET_X dp right of the centre, which needs the
     * measured width. Example: x 900, width 96 and density 3 give an RTL x of 900 + 48 - 78 = 870.
     */
    private void calculateMenuLocation(boolean isRtl, PopupViewParams viewParams) {
        // The density is applied before dividing, so 480 dpi gives 1080 px and 420 dpi gives
        // 945 px.
        mPopupTextView.setMaxWidth(mDisplaymetrics.densityDpi * POPUP_MAX_WIDTH_LEND / DP_TO_PX);
        if (isRtl) {
            mPopupTextView.setBackground(mContext.getResources().getDrawable(R.drawable.popup_windows_menu_bubble_right));
            mLocX = viewParams.mLocationX + viewParams.mWidth / 2 - (int) (OFFSET_X * mDisplaymetrics.density + DP2PX_FACTOR);
            mLocY = viewParams.mLocationY + viewParams.mHeight;
        } else {
            mPopupTextView.setBackground(mContext.getResources().getDrawable(R.drawable.popup_windows_menu_bubble_left));
            measurePopupView();
            mLocX = viewParams.mLocationX + viewParams.mWidth / 2 - mPopupTextView.getMeasuredWidth() + (int) (OFFSET_X * mDisplaymetrics.density + DP2PX_FACTOR);
            mLocY = viewParams.mLocationY + viewParams.mHeight;
        }
        mPopupWindow.showAtLocation(mContentView, Gravity.NO_GRAVITY, mLocX, mLocY);
        mPopupWindow.update();
    }

    private void measurePopupView() {
        if (mPopupTextView != null) {
            // UNSPECIFIED specs let the text view take its natural size, limited only by its max
            // width, which the placement maths then reads.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mPopupTextView.measure(widthSpec, heightSpec);
        }
    }

    private void initPopupWindow(Context context) {
        mDisplaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(mDisplaymetrics);
        // Inflated without a parent so that it can become the popup's content view, and the text
        // view is taken from it.
        mContentView = LayoutInflater.from(context).inflate(R.layout.popup_tips, null);
        mPopupTextView = mContentView.findViewById(R.id.text_pop);
        // The final false makes the popup non-focusable, so it does not take focus from the
        // activity.
        mPopupWindow = new HwPopupWindow(mContentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    /**
     * Returns 0 for a non-Activity context. Otherwise it asks a column system of type 4 for the
     * maximum width at the current window width, real screen height and density.
     */
    public int getMaxColumnWidth(Context mContext) {
        int maxWidth = 0;
        if (mContext instanceof Activity) {
            HwColumnSystem mColSystem = new HwColumnSystem(mContext);
            mColSystem.setColumnType(4);
            Activity activity = (Activity) mContext;
            mColSystem.updateConfigation(mContext, getWindowWidth(activity), getScreenHeight(activity),
                    mContext.getResources().getDisplayMetrics().density);
            maxWidth = mColSystem.getMaxColumnWidth();
        }
        return maxWidth;
    }

    public int getScreenHeight(Activity activity) {
        if (activity == null) {
            HnLog.w(TAG, "getScreenHeight, activity can not be null!");
            return INVALID_SIZE;
        }
        // Uses real metrics, which report the full display size without subtracting system bars.
        Optional<DisplayMetrics> density = getDisplayRealMetrics(activity);
        if (!density.isPresent()) {
            HnLog.w(TAG, "getDisplayMetrics failed!");
            return INVALID_SIZE;
        }
        int screenHeight = density.get().heightPixels;
        HnLog.d(TAG, "heightPixels: " + screenHeight);
        return screenHeight;
    }

    /**
     * getDisplayRealMetrics
     *
     * @param context the context
     * @return displayMetrics
     */
    public Optional<DisplayMetrics> getDisplayRealMetrics(Context context) {
        if (context == null) {
            HnLog.e(TAG, "getDisplayRealMetrics context is null.");
            return Optional.empty();
        }
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // With no default display, an empty Optional is returned, and getScreenHeight turns that
        // into INVALID_SIZE.
        if (display == null) {
            return Optional.empty();
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        return Optional.of(displayMetrics);
    }

    public int getWindowWidth(Activity activity) {
        if (activity == null) {
            HnLog.w(TAG, "getWindowWidth, activity can not be null.");
            return INVALID_SIZE;
        }
        // A positive attribute width is used as is. MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0
        // fall back to the resources' widthPixels.
        int width = activity.getWindow().getAttributes().width;
        if (width <= 0) {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            if (displayMetrics == null) {
                HnLog.w(TAG, "getDisplayMetrics failed.");
                return INVALID_SIZE;
            }
            width = displayMetrics.widthPixels;
        }
        HnLog.d(TAG, "windowWidth:" + width);
        return width;
    }

    /**
     * Checks through reflection whether HwPCUtils reports the pad mode as enabled
     *
     * @return true is computer mode, false is not
     */
    public boolean isComputerMode() {
        // Looks up HwPCUtils.enabledInPad by reflection. Any of the caught reflection failures is
        // logged and treated as not being in computer mode.
        try {
            Class<?> clazz = Class.forName("android.util.HwPCUtils");
            Boolean isInPad = (Boolean) clazz.getMethod("enabledInPad").invoke(clazz);
            HnLog.i(TAG, "isInPad = " + isInPad);
            return isInPad;
        } catch (ClassNotFoundException e) {
            HnLog.e(TAG, "fail to getIsInPCScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            HnLog.e(TAG, "fail to getIsInPCScreen NoSuchMethodException");
        } catch (IllegalAccessException e) {
            HnLog.e(TAG, "fail to getIsInPCScreen IllegalAccessException");
        } catch (InvocationTargetException e) {
            HnLog.e(TAG, "fail to getIsInPCScreen InvocationTargetException");
        } catch (IllegalArgumentException e) {
            HnLog.e(TAG, "fail to getIsInPCScreen IllegalArgumentException");
        }
        return false;
    }
}
