package com.hihonor.print.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.hihonor.print.HnPrintManager;
import com.hihonor.print.HnPrintShareManager;
import com.hihonor.print.device.LocalDeviceManager;
import com.hihonor.print.ui.job.PrintJobManager;
import com.hihonor.print.ui.util.Util;
import com.hihonor.print.util.HnLog;
import com.hihonor.printassistant.R;
import com.hihonor.uikit.hwtoolbar.widget.HwToolbar;

import unnamed.MultiCallRunnable;

/**
 * Base of every screen of the print assistant: the toolbar, the managers of the application,
 * the privacy consent, the Wi-Fi check, the bottom-sheet form and the bubble tips.
 */
public class PrintBaseActivity extends FragmentActivity {
    private static final String TAG = "PrintBaseActivity";

    /**
     * The toolbar, set as the action bar of the screen.
     */
    protected HwToolbar mHwToolbar;

    /**
     * Set by the bottom-sheet subclasses before onCreate; the screens pick their layout from it.
     */
    protected boolean mShowAsBottomSheet = false;

    private AlertDialog mPrivacyDialog;
    private PopupWindow mBubbleView;

    /**
     * Runs checkWifiState's prompt when Wi-Fi is off.
     *
     * @param activity the screen that shows the prompt
     * @param context context to read the Wi-Fi state with
     */
    public static void checkWifiAndPrompt(PrintBaseActivity activity, Context context) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || wifiManager.isWifiEnabled()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.wifi_dialog_title)
                .setMessage(R.string.wifi_not_connected)
                .setPositiveButton(R.string.confirm, (dialog, which) ->
                        com.hihonor.print.util.Util.startActivitySafely(activity,
                                new Intent(Settings.ACTION_WIFI_SETTINGS)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.uiMarginAdapter(this);
        mHwToolbar = new HwToolbar(this);
        setActionBar(mHwToolbar);
        if (!(this instanceof PrivacyStatementActivity) && !Util.isAgreePrivacyNotice(this)) {
            showPrivacyNotice();
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        setContentView(LayoutInflater.from(this).inflate(layoutResId, null));
    }

    @Override
    public void setContentView(View view) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // a screen may set its content more than once: the toolbar moves to the new content
        if (mHwToolbar.getParent() instanceof ViewGroup) {
            ((ViewGroup) mHwToolbar.getParent()).removeView(mHwToolbar);
        }
        root.addView(mHwToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        super.setContentView(root);
    }

    @Override
    protected void onDestroy() {
        dismissBubbleView();
        if (mPrivacyDialog != null) {
            mPrivacyDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The consent screen: agreeing stores it, tells the application (which starts the print
     * service SDK) and opens the screen again with consent; refusing closes the screen.
     */
    private void showPrivacyNotice() {
        mPrivacyDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.user_permission_title)
                .setMessage(getString(R.string.privacy_notice_internet) + System.lineSeparator()
                        + getString(R.string.privacy_notice_location_storage))
                .setCancelable(false)
                .setPositiveButton(R.string.agree, (dialog, which) -> onPrivacyNoticeAgreed())
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .create();
        mPrivacyDialog.show();
    }

    private void onPrivacyNoticeAgreed() {
        HnLog.i(TAG, "user agreed the privacy notice");
        Util.setAgreePrivacyNotice(this, true);
        if (getApplication() instanceof HonorPrintApplication) {
            ((HonorPrintApplication) getApplication()).onUserAgreeNoticeStateChange(true);
        }
        recreate();
    }

    /**
     * Called by the screens once the privacy notice is agreed.
     */
    protected void initAfterUserAgreePrivacyNotice() {
    }

    /**
     * Screens that need no Wi-Fi return false.
     *
     * @return whether checkWifiState prompts
     */
    protected boolean isNeedCheckWifiState() {
        return true;
    }

    /**
     * Prompts the user to turn Wi-Fi on when it is off.
     *
     * @param context context to read the Wi-Fi state with
     */
    protected void checkWifiState(Context context) {
        if (!isNeedCheckWifiState()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new MultiCallRunnable(13, this, context));
    }

    /**
     * Sends the back key to onBackPressedCallback.
     */
    protected void registerOnBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCallback();
            }
        });
    }

    /**
     * The back key, once registerOnBackPressed ran.
     */
    protected void onBackPressedCallback() {
        finish();
    }

    public HnPrintManager getHnPrintManager() {
        return ((HonorPrintApplication) getApplication()).getHnPrintManager();
    }

    public LocalDeviceManager getLocalDeviceManager() {
        return ((HonorPrintApplication) getApplication()).getLocalDeviceManager();
    }

    public PrintJobManager getPrintJobManager() {
        return ((HonorPrintApplication) getApplication()).getPrintJobManager();
    }

    public HnPrintShareManager getPrintShareServiceManager() {
        return ((HonorPrintApplication) getApplication()).getPrintShareManager();
    }

    public boolean getShowAsBottomSheet() {
        return mShowAsBottomSheet;
    }

    public void setShowAsBottomSheet(boolean showAsBottomSheet) {
        mShowAsBottomSheet = showAsBottomSheet;
    }

    /**
     * Shows the screen as a sheet at the bottom of the display.
     *
     * @param topGapRatio part of the display height left free above the sheet
     * @param closeOnTouchOutside whether a touch above the sheet closes the screen
     */
    protected void initBottomSheet(float topGapRatio, boolean closeOnTouchOutside) {
        Window window = getWindow();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = (int) (metrics.heightPixels * (1f - topGapRatio));
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFinishOnTouchOutside(closeOnTouchOutside);
    }

    /**
     * Shows a bubble with the text below the anchor view.
     *
     * @param context context of the bubble
     * @param anchor view the bubble points at
     * @param content text of the bubble
     */
    public void showBubbleTips(Context context, View anchor, String content) {
        dismissBubbleView();
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        TextView textView = new TextView(context);
        textView.setText(content);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0xFF256FFF);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        mBubbleView = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mBubbleView.setOutsideTouchable(true);
        textView.setOnClickListener(view -> dismissBubbleView());
        mBubbleView.showAsDropDown(anchor);
    }

    /**
     * Hides the bubble of showBubbleTips.
     */
    public void dismissBubbleView() {
        if (mBubbleView != null) {
            mBubbleView.dismiss();
            mBubbleView = null;
        }
    }
}
