/*
 * Runs the screen that sends the phone's current Wi-Fi SSID and password to a printer. On resume
 * it reads the SSID and password and, when both are present, starts a 10-second countdown that
 * starts configuration by itself; tapping Next starts it at once. Configuration goes through the
 * activity's print manager with this fragment as the ConfigCallback, and each callback posts a
 * message to a main-looper handler that updates the views. The countdown, the network-change
 * receiver, the handler and the click handler share the flags isConnectFlag, isSettingFlag,
 * isWifiSettingFinish and countDown. On success the activity finishes with result 3; leaving any
 * other way cancels the pending configuration.
 */
package com.hihonor.print.password;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hihonor.print.HnPrintManager;
import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.service.R;
import com.hihonor.print.service.util.WifiUtil;
import com.hihonor.print.util.HnLog;
import com.hihonor.print.util.Util;
import com.hihonor.uikit.hwtextview.widget.HwTextView;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwprogressbar.widget.HwProgressBar;

/**
 * 配网主界面
 *
 */
public class PrinterSetWifiFragment extends Fragment implements View.OnClickListener, HnPrintManager.ConfigCallback {
    
    private static final String TAG = "PrinterSetWifiFragment";
    
    /**
     * Handler message codes. Only their distinctness matters, because every callback and click
     * posts one of them instead of touching views directly.
     */
    private static final int MSG_WLAN_UPDATE = 5001;
    
    private static final int MSG_BEGIN_SETUP = 5007;
    
    private static final int MSG_SETUP_CONFORMED = 5009;
    
    private static final int MSG_PRINTER_DISCONNECTED = 5006;
    
    private static final int MSG_SETUP_SUCCESS = 5002;
    
    private static final int MSG_SETUP_ERROR = 5005;
    
    private static final int MSG_SETUP_NEED_CONFORM = 5008;
    
    private static final int MSG_PRINTER_CONNECTED = 5000;
    
    /**
     * 计时器总时长10S
     */
    private static final int COUNTDOWN_MS = 10000;
    
    /**
     * 计时器时间间隔1S
     */
    private static final int TICK_INTERVAL_MS = 1000;
    
    /**
     * 10秒倒计时
     */
    private static final int COUNTDOWN_SECONDS = 10;
    
    /**
     * 提示文字中内嵌图片的缩放比例
     */
    private static final float DRAW_INTRINSIC_RATIO = 0.25f;
    
    /**
     * Bound to the main looper, so flag changes and view updates made in handleMessage run on the
     * main thread, whatever thread posts the message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_WLAN_UPDATE:
                    if (!isSettingFlag && !isWifiSettingFinish) {
                        return;
                    }
                    break;
                case MSG_PRINTER_CONNECTED:
                    // Re-posts MSG_BEGIN_SETUP rather than doing the work here, so the guard in
                    // that case alone decides whether setup starts.
                    handler.sendEmptyMessage(MSG_BEGIN_SETUP);
                    break;
                case MSG_SETUP_SUCCESS:
                    onSetupSuccess();
                    break;
                case MSG_SETUP_CONFORMED:
                    // Sent once the user has confirmed on the printer. It swaps the confirm prompt
                    // from goToInfoConfirm back to the progress bar and the "connecting" summary.
                    mImageViewPrinter.setImageResource(R.drawable.printer_adding);
                    mConfigProgressBar.setVisibility(View.VISIBLE);
                    mTitleText.setVisibility(View.GONE);
                    mSummaryText.setVisibility(View.VISIBLE);
                    mSummaryText.setText(R.string.print_setting_connecting_printer_to_network);
                    break;
                case MSG_PRINTER_DISCONNECTED:
                    showErrorMessage(MSG_PRINTER_DISCONNECTED);
                    break;
                case MSG_BEGIN_SETUP:
                    // Ignored while the printer is still connecting, while setup is under way, or
                    // after success. For example, a Next tap posts CONNECTED, then BEGIN_SETUP
                    // sets isSettingFlag; a later onProcess(3) posts BEGIN_SETUP again and returns
                    // here.
                    if (isConnectFlag || isSettingFlag || isWifiSettingFinish) {
                        return;
                    }
                    isSettingFlag = true;
                    mSummaryText.setText(R.string.print_setting_connecting_printer_to_network);
                    break;
                case MSG_SETUP_ERROR:
                    // Clearing isSettingFlag lets a later MSG_BEGIN_SETUP pass the guard again.
                    isSettingFlag = false;
                    showErrorMessage(MSG_SETUP_ERROR);
                    break;
                case MSG_SETUP_NEED_CONFORM:
                    goToInfoConfirm();
                    break;
                default:
                    break;
            }
        }
    };
    
    private HwImageView mImageViewPrinter;
    
    private CountDownTimer mSettingTimer;
    
    private HwButton mBtnNextStep;
    
    private HwButton mBtnReAdd;
    
    private HwTextView mWifiName;
    
    private HwTextView mAutoConfigWifiTips;
    
    private RelativeLayout mConfigWifiLayout;
    
    private LinearLayout mConfigLoadingLayout;
    
    private HwProgressBar mConfigProgressBar;
    
    private HwTextView mTitleText;
    
    private HwTextView mSummaryText;
    
    private HwTextView mWarningText;
    
    private HwImageView mNetworkConfigError;
    
    private String mDefaultSsId;

    /**
     * IP address of the Wi-Fi connection seen in onCreate, 0 if none. The receiver compares each
     * new address against this baseline, which is never updated afterwards.
     */
    private int mIpAddress = 0;

    private String mDefaultBssid;
   
    private String mDefaultPwd;
    
    private BroadcastReceiver mBroadcastReceiver;
    
    private HwTextView mChangeWifi;
    
    private PrinterNetworkConfigActivity mActivity;
    
    /**
     * Set only in onSetupSuccess. Once true, setup messages are ignored, the exit dialog shows its
     * second message, and the exit and destroy paths skip cancelling the configuration.
     */
    private boolean isWifiSettingFinish = false;
    
    /**
     * True from an accepted MSG_BEGIN_SETUP until MSG_SETUP_ERROR. While true, the countdown stops
     * rewriting its tip text.
     */
    private boolean isSettingFlag = false;
    
    /**
     * 打印机是否处于连接中状态
     */
    private boolean isConnectFlag = false;
    
    /**
     * WLAN变化后不再启动自动配网倒计时
     */
    private boolean countDown = false;
    
    /**
     * Stays null if the service lookup does not return a WifiManager; every use checks for null
     * first.
     */
    private WifiManager wifiManager;
    
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Requires the host to be PrinterNetworkConfigActivity. It falls back to getActivity(),
        // and either cast throws ClassCastException for any other host.
        if (context instanceof PrinterNetworkConfigActivity) {
            mActivity = (PrinterNetworkConfigActivity) context;
        } else {
            mActivity = (PrinterNetworkConfigActivity) getActivity();
        }
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no printer device there is nothing to configure, so it leaves through back-press
        // and skips registering the receiver. onDestroy's null check on the receiver covers this
        // case.
        if (mActivity.getPrinterDevice() == null) {
            mActivity.onBackPressed();
            return;
        }
        mActivity.setTitle(getString(R.string.print_title_setup_printer));
        // Keeps the screen on during configuration. The re-add, exit-confirm and success paths
        // clear the flag before finishing.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mActivity.getSystemService(Context.WIFI_SERVICE) instanceof WifiManager) {
            wifiManager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        }
        WifiInfo wifiInfo;
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                mIpAddress = wifiInfo.getIpAddress();
            }
        }

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    int ip = 0;
                    if (wifiManager != null) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            ip = wifiInfo.getIpAddress();
                        }
                    }
                    // An IP of 0 means no address yet, so only a real address that differs from
                    // the baseline counts as a network change. Example: baseline 0 because there
                    // was no Wi-Fi at create, then a connection gets an address, so dealWifiChange
                    // runs.
                    if (ip != 0 && mIpAddress != ip) {
                        dealWifiChange();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered on the activity, so unregistration goes through the activity as well, in
        // onSetupSuccess or onDestroy.
        mActivity.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.print_printer_network_config_wifi_fragment,
                container,
                false);
        mImageViewPrinter = view.findViewById(R.id.printer_setting_image);
        mChangeWifi = view.findViewById(R.id.print_change_wlan_network);
        mWifiName = view.findViewById(R.id.print_setting_wlan_name);
        mAutoConfigWifiTips = view.findViewById(R.id.auto_config_wifi_tips);
        mBtnNextStep = view.findViewById(R.id.btn_next_step);
        mBtnReAdd = view.findViewById(R.id.btn_re_add);
        mConfigWifiLayout = view.findViewById(R.id.config_wifi_layout);
        mConfigLoadingLayout = view.findViewById(R.id.config_loading);
        mConfigProgressBar = view.findViewById(R.id.printer_config_progressBar);
        mTitleText = view.findViewById(R.id.print_indicate_connect_printer);
        mSummaryText = view.findViewById(R.id.print_indicate_press_the_wifi_button);
        mWarningText = view.findViewById(R.id.connect_printer_warning);
        mNetworkConfigError = view.findViewById(R.id.print_printer_network_config_error);
        // All three clickable controls report to this fragment's onClick, which switches on the
        // view id.
        mChangeWifi.setOnClickListener(this);
        mBtnNextStep.setOnClickListener(this);
        mBtnReAdd.setOnClickListener(this);
        return view;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so coming back from the system Wi-Fi dialog picks up the
        // newly joined network. This also replaces anything set through setDefaultSsId or
        // setDefaultPwd.
        mDefaultSsId = WifiUtil.getCurrentWifiSsid(mActivity);
        mDefaultPwd = WifiUtil.getCurrentWpaPassword(mDefaultSsId);
        if (mActivity.getPrinterDevice() != null) {
            // Only the front half of the printer name goes to the log.
            HnLog.d(TAG, "onResume PrinterDeviceName: " + Util.toFrontHalfString(mActivity.getPrinterDevice().getName()));
        }
        boolean ssidEmpty = TextUtils.isEmpty(mDefaultSsId);
        boolean pwdEmpty = TextUtils.isEmpty(mDefaultPwd);
        // With no SSID the layout's own default text stays in place.
        if (!ssidEmpty) {
            mWifiName.setText(mDefaultSsId);
        }
        countDownForConnect(ssidEmpty, pwdEmpty);
    }

    @Override
    public void onStop() {
        HnLog.d(TAG, "onStop");
        super.onStop();
        // Dropping the timer stops it from firing configPrinterDevice while the screen is not
        // visible. onResume may build a new one unless countDown is set.
        if (mSettingTimer != null) {
            mSettingTimer.cancel();
            mSettingTimer = null;
        }
    }

    /**
     * 显示退出确认对话框
     */
    public void showExitDialog() {
        AlertDialog dialog;
        // The message depends on whether configuration has already succeeded.
        if (isWifiSettingFinish) {
            dialog = exitConfirmDialog(getString(R.string.print_exit_alert_setting_2));
        } else {
            dialog = exitConfirmDialog(getString(R.string.print_exit_alert_setting_1));
        }
        dialog.show();
        // AlertDialog returns its buttons only once the dialog is shown, so the colours are
        // applied after show().
        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        int colorRed = getResources().getColor(com.hihonor.uikit.hnbubble.R.color.magic_functional_red);
        btnPositive.setTextColor(colorRed);
        Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextColor(getResources().getColor(
                com.hihonor.uikit.hnbubble.R.color.magic_dialog_alert_button_text));
    }

    /**
     * 处理下一步、重新添加与切换WLAN的点击
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next_step:
                // Read again at tap time because the network may have changed since onResume.
                mDefaultSsId = WifiUtil.getCurrentWifiSsid(mActivity);
                mDefaultPwd = WifiUtil.getCurrentWpaPassword(mDefaultSsId);
                // With no SSID it shows a toast and stays on the form. The countdown, if any,
                // keeps running.
                if (TextUtils.isEmpty(mDefaultSsId)) {
                    Toast.makeText(mActivity, getString(R.string.print_setting_connecting_wlan), Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                // Stops the countdown so its onFinish cannot call configPrinterDevice a second
                // time.
                if (mSettingTimer != null) {
                    mSettingTimer.cancel();
                    mSettingTimer = null;
                }
                // Starts configuration only if the printer is not already connecting and setup has
                // not succeeded. The posted message leads through MSG_BEGIN_SETUP to isSettingFlag
                // being set.
                if (!isConnectFlag && !isWifiSettingFinish) {
                    handler.sendEmptyMessage(MSG_PRINTER_CONNECTED);
                    HnLog.d(TAG, "begin config printer device");
                    configPrinterDevice();
                }
                // The view switches to the loading state even when the guard above skipped
                // starting configuration.
                updateConnectView();
                break;
            case R.id.btn_re_add:
                // Cancels any unfinished configuration before leaving.
                if (!isWifiSettingFinish) {
                    HnLog.d(TAG, "disconnectPrinterDevice and finish retry");
                    mActivity.getHnPrintManager().cancelPrinterDeviceConfig();
                }
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mActivity.finish();
                break;
            case R.id.print_change_wlan_network:
                showSetWifiDialog();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onSuccess() {
        handler.sendEmptyMessage(MSG_SETUP_SUCCESS);
    }
    
    @Override
    public void onFailure(int errCode, String errInfo) {
        HnLog.e(TAG, "onFailure errCode " + errCode + " errInfo " + errInfo);
        // -4 is only logged as cancelled and changes nothing on screen. -2 changes the summary
        // text to "disconnected". Any other code, for example -1, brings up the full error page
        // with the re-add button.
        if (errCode == -4) {
            HnLog.i(TAG, "config wlan canceled");
        } else if (errCode == -2) {
            handler.sendEmptyMessage(MSG_PRINTER_DISCONNECTED);
        } else {
            handler.sendEmptyMessage(MSG_SETUP_ERROR);
        }
    }
    
    @Override
    public void onProcess(int state) {
        HnLog.i(TAG, "setupWifiConfig, onProcess = " + state);
        if (state == 1) {// 连接中
            HnLog.i(TAG, "setupWifiConfig, onProcess: STATUS_CONNECTING");
            // While isConnectFlag is true the handler ignores MSG_BEGIN_SETUP.
            isConnectFlag = true;
        } else if (state == 2) {// 已连接
            // Cleared before posting so that the resulting MSG_BEGIN_SETUP can pass the guard,
            // unless isSettingFlag is already true.
            isConnectFlag = false;
            handler.sendEmptyMessage(MSG_PRINTER_CONNECTED);
        } else if (state == 3) {// 开始配网
            handler.sendEmptyMessage(MSG_BEGIN_SETUP);
        } else if (state == 4) {// 需要在打印机上确认
            handler.sendEmptyMessage(MSG_SETUP_NEED_CONFORM);
        } else if (state == 5) {
            // 确认完成，更新UI状态
            handler.sendEmptyMessage(MSG_SETUP_CONFORMED);
        } else if (state == 6) {// 结束
            // State 6 is only logged, and states outside 1–6 are ignored.
            HnLog.i(TAG, "setupWifiConfig, onProcess: STATUS_FINISH");
        }
    }
    
    private void onSetupSuccess() {
        // mActivity is set to null at the end of this method, so a repeated success message
        // returns here.
        if (mActivity == null) {
            HnLog.i(TAG, "onSetupSuccess activity null");
            return;
        }
        // Set before finishing so that no exit path cancels a configuration that has already
        // completed.
        isWifiSettingFinish = true;
        mActivity.unregisterReceiver(mBroadcastReceiver);
        // 配网成功的结果码
        mActivity.setResult(3);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mActivity.finish();
        // With mActivity null, onDestroy skips its whole block, including the second unregister
        // and the cancel.
        mActivity = null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also skipped when onSetupSuccess has already run and cleared mActivity.
        if (mActivity != null) {
            if (mBroadcastReceiver != null) {
                mActivity.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
            if (!isWifiSettingFinish) {
                HnLog.i(TAG, "disconnectPrinterDevice");
                mActivity.getHnPrintManager().cancelPrinterDeviceConfig();
            }
        }
    }
    
    /**
     * These values last only until the next onResume or Next tap replaces the SSID. The bssid is
     * stored only here.
     */
    public void setDefaultSsId(String ssId, String bssid) {
        this.mDefaultSsId = ssId;
        this.mDefaultBssid = bssid;
    }
    
    public void setDefaultPwd(String pwd) {
        this.mDefaultPwd = pwd;
    }
    
    /**
     * 配网失败时的页面
     *
     * @param msgType 失败消息类型
     */
    private void showErrorMessage(int msgType) {
        // A disconnect changes only the summary text. A setup error swaps to the failure image,
        // error icon and title, hides the progress bar and warning, and shows the re-add button.
        // Other codes are ignored.
        switch (msgType) {
            case MSG_PRINTER_DISCONNECTED:
                HnLog.d(TAG, "showErrorMessage:MSG_PRINTER_DISCONNECTED");
                mSummaryText.setText(R.string.printer_disconnected);
                break;
            case MSG_SETUP_ERROR:
                HnLog.d(TAG, "showErrorMessage:MSG_SETUP_ERROR");
                mImageViewPrinter.setImageResource(R.drawable.printer_connect_fail);
                mNetworkConfigError.setVisibility(View.VISIBLE);
                mTitleText.setText(R.string.print_setting_connect_printer_fail);
                mTitleText.setVisibility(View.VISIBLE);
                mSummaryText.setVisibility(View.GONE);
                mConfigProgressBar.setVisibility(View.GONE);
                mWarningText.setVisibility(View.GONE);
                mBtnReAdd.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
    
    private void dealWifiChange() {
        // The timer is cancelled but not nulled. Setting countDown stops later resumes from
        // restarting it, so after a network change the user has to tap Next.
        if (mSettingTimer != null) {
            mSettingTimer.cancel();
        }
        mAutoConfigWifiTips.setVisibility(View.GONE);
        countDown = true;
    }
    
    private void configPrinterDevice() {
        HnLog.i(TAG, "sendWifiToPrinter");
        // Setting countDown here stops a later onResume from starting a second countdown once
        // configuration is running.
        countDown = true;
        String ssId = mDefaultSsId;
        String pwd = mDefaultPwd;
        // Passing this fragment as the callback routes progress, success and failure to onProcess,
        // onSuccess and onFailure.
        mActivity.getHnPrintManager()
                .configPrinterDevice(mActivity.getPrinterDevice().getId(), ssId, pwd, this);
    }
    
    private void countDownForConnect(boolean ssidEmpty, boolean pwdEmpty) {
        // Automatic configuration needs both SSID and password. Without either, the tip is hidden
        // and the user must tap Next.
        if (ssidEmpty || pwdEmpty) {
            mAutoConfigWifiTips.setVisibility(View.GONE);
            return;
        }
        if (countDown) {
            return;
        }
        // Ten one-second ticks, counting the shown value down from 10.
        mSettingTimer = new CountDownTimer(COUNTDOWN_MS, TICK_INTERVAL_MS) {
            int mCountdown = COUNTDOWN_SECONDS;
            @Override
            public void onTick(long millisUntilFinished) {
                // The text updates only while idle and attached, because getResources needs the
                // fragment attached. mCountdown drops only when the text updates, so the shown
                // sequence is 10, 9, 8 and so on.
                if (!isSettingFlag && !isWifiSettingFinish && isAdded()) {
                    mAutoConfigWifiTips.setText(getResources()
                            .getQuantityString(R.plurals.print_auto_config_wifi_tips, mCountdown, mCountdown));
                    mCountdown--;
                }
            }
            @Override
            public void onFinish() {
                // Calls configPrinterDevice directly without posting MSG_PRINTER_CONNECTED, so
                // isSettingFlag becomes true only when onProcess reports state 2 or 3.
                configPrinterDevice();
                updateConnectView();
            }
        };
        mSettingTimer.start();
    }
    
    private void updateConnectView() {
        // Shared by the Next tap and the end of the countdown. It hides the Wi-Fi form and
        // countdown tip and shows the loading layout and the warning.
        mActivity.setTitle(getString(R.string.printer_network_title_connecting_wlan));
        mImageViewPrinter.setImageResource(R.drawable.printer_adding);
        mConfigWifiLayout.setVisibility(View.GONE);
        mAutoConfigWifiTips.setVisibility(View.GONE);
        mConfigLoadingLayout.setVisibility(View.VISIBLE);
        mBtnNextStep.setVisibility(View.GONE);
        mWarningText.setVisibility(View.VISIBLE);
    }
    
    private void goToInfoConfirm() {
        HnLog.d(TAG, "Please press the flashing info button on the printer");
        mImageViewPrinter.setImageResource(R.drawable.printer_info_conformed);
        // The img src is the drawable's resource id written as a decimal string, which getImage
        // parses back. For example, an id of 2131230001 gives src='2131230001'.
        String html = getResources().getString(R.string.print_indicate_press_the_info_button_1)
                + "<img src='" + R.drawable.info_printer + "'/>"
                + getResources().getString(R.string.print_indicate_press_the_info_button_2);
        mTitleText.setText(Html.fromHtml(html, getImage(), null));
        mTitleText.setVisibility(View.VISIBLE);
        mSummaryText.setVisibility(View.GONE);
        mConfigProgressBar.setVisibility(View.GONE);
    }
    
    private Html.ImageGetter getImage() {
        return source -> {
            // Integer.parseInt throws NumberFormatException on a non-numeric src. Here the only
            // img tag is built from a resource id.
            int id = Integer.parseInt(source);
            Drawable drawable = getResources().getDrawable(id);
            // Scales the bounds by 0.25 so the icon fits the text line. For example, a 96×96
            // drawable is drawn at 24×24.
            drawable.setBounds(0, 0,
                    (int) (drawable.getIntrinsicWidth() * DRAW_INTRINSIC_RATIO),
                    (int) (drawable.getIntrinsicHeight() * DRAW_INTRINSIC_RATIO));
            return drawable;
        };
    }
    
    private void showSetWifiDialog() {
        // With Wi-Fi off it shows a toast and opens nothing.
        if (!WifiUtil.isWifiEnabled(mActivity)) {
            Toast.makeText(mActivity, R.string.wifi_not_enabled, Toast.LENGTH_LONG).show();
            return;
        }
        // Cancels the timer so configuration does not start while the user is picking a network.
        // onResume reads the SSID again when they return.
        if (mSettingTimer != null) {
            mSettingTimer.cancel();
        }
        // Opens the system Settings quick Wi-Fi dialog by explicit component.
        // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        ComponentName componentName = new ComponentName("com.android.settings",
                "com.android.settings.wifi.dialog.WifiQuickDialogActivity");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }
    
    @Nullable
    private String getPrinterInfoUuid(HnPrinterInfo info) {
        // Returns null for null info, and also when the local id does not split on ':' into
        // exactly three parts. For example, "a:b:c" gives "c" and "a:b" gives null.
        if (info == null) {
            return null;
        }
        String uuid = null;
        String printerId = info.getId().getLocalId();
        String[] infoSplit = printerId.split(":");
        if (infoSplit.length == 3) {
            uuid = infoSplit[2];
        }
        return uuid;
    }
    
    public AlertDialog exitConfirmDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(message);
        // Confirming cancels any unfinished configuration, clears the keep-screen-on flag and
        // finishes the activity.
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (!isWifiSettingFinish) {
                    HnLog.i(TAG, "disconnectPrinterDevice and exit");
                    mActivity.getHnPrintManager().cancelPrinterDeviceConfig();
                }
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mActivity.finish();
            }
        });
        // Cancel only dismisses the dialog and leaves configuration running.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
