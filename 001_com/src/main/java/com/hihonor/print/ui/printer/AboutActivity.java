package com.hihonor.print.ui.printer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.print.report.HonorPrintReportData;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.PrivacyStatementActivity;
import com.hihonor.print.util.HnLog;
import com.hihonor.print.util.Util;
import com.hihonor.uikit.hnbubble.R;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import unnamed.AddPictureClickListener;
import unnamed.ActivityClickListener;
import unnamed.ClickRouter;

/**
 * AboutActivity
 *
 */
public class AboutActivity extends PrintBaseActivity {
    private static final String TAG = "AboutActivity";

    private static final String ICP_WEB_SITE = "https://beian.miit.gov.cn/";

    private static final int CURRENT_YEAR = 2025;

    /**
     * The what-code of the delayed message; handleMessage acts on this code and ignores all
     * others.
     */
    private static final int EVENT_WAITING_STOP_SERVICE_TIMEOUT = 1;

    private static final int STOP_PRINT_ASSISTANT_WAIT_TIMEOUT_IN_MS = 1500;

    private LinearLayout mDisableServiceLayout;

    private LinearLayout mUserAgreementLayout;

    private LinearLayout mPrivacyPolicyLayout;

    /**
     * Created lazily on the first request and reused for every later request.
     */
    private AlertDialog mStopServicesDialog;

    private Handler mHandler;

    /**
     * These static entry points take the activity explicitly and forward to the matching private
     * handler.
     */
    public static void onDisableServiceClick(AboutActivity activity, View v) {
        activity.onDisableServiceClickInner(v);
    }

    public static void onUserAgreementClick(AboutActivity activity, View v) {
        activity.onUserAgreementClickInner(v);
    }

    public static void onPrivacyPolicyClick(AboutActivity activity, View v) {
        activity.onPrivacyPolicyClickInner(v);
    }

    private void onDisableServiceClickInner(View v) {
        startStopServicesAlert();
    }

    private void onUserAgreementClickInner(View v) {
        Intent userAgreementStatementIntent = new Intent(this, PrivacyStatementActivity.class);
        // The extra carries the int resource id, not the resolved string, so the receiver must
        // read it as an int.
        userAgreementStatementIntent.putExtra("Url", R.string.global_print_agreement_url);
        Util.startActivitySafely(this, userAgreementStatementIntent);
    }

    private void onPrivacyPolicyClickInner(View v) {
        Intent userAgreementStatementIntent = new Intent(this, PrivacyStatementActivity.class);
        int resourceId;
        // Tablets get a different privacy URL resource than phones.
        if (com.hihonor.print.ui.util.Util.isTablet()) {
            resourceId = R.string.privacy_statement_url_of_pad;
        } else {
            resourceId = R.string.global_print_privacy_url;
        }

        userAgreementStatementIntent.putExtra("Url", resourceId);
        Util.startActivitySafely(this, userAgreementStatementIntent);
    }

    /**
     * setClickPanTextMedium
     *
     * @param textView textView
     * @param start start
     * @param end end
     */
    private void setClickPanTextMedium(SpannableStringBuilder textView, int start, int end) {
        if (null != textView) {
            // Span covers start inclusive to end exclusive, with exclusive edges, so text inserted
            // at either edge does not inherit the typeface.
            textView.setSpan(new TypefaceSpan("HnChinese-medium"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void setLinkHighLight(@NonNull TextPaint ds) {
        ds.setColor(getResources().getColor(R.color.magic_functional_blue));
        ds.setUnderlineText(false);
    }

    private void setTextClickListener(final String textLinkView, SpannableStringBuilder textView, int index) {
        // The span covers index to index plus the link length; for example, 10 link characters
        // found at offset 5 span 5 to 15.
        textView.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // 跳转到ICP备案网站
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(ICP_WEB_SITE));
                Util.startActivitySafely(AboutActivity.this, intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                setLinkHighLight(ds);
            }
        }, index, index + textLinkView.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置加粗
        setClickPanTextMedium(textView, index, index + textLinkView.length());
    }

    private void startStopServicesAlert() {
        if (mStopServicesDialog == null) {
            // 禁用确认弹框
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder
                .setNegativeButton(getString(android.R.string.cancel), (dialog, id) -> dialog.dismiss());
            alertBuilder.setMessage(getString(R.string.stop_services_message));
            alertBuilder.setPositiveButton(getString(R.string.stop),
                (dialog, id) -> stopPrintAssistant());
            mStopServicesDialog = alertBuilder.create();
        }

        // The dialog's buttons exist only after show, so the recolouring below must follow it.
        mStopServicesDialog.show();

        // 禁用按钮是红色字体
        final TextView positiveButton = mStopServicesDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(getResources().getColor(R.color.magic_functional_red, this.getTheme()));
        }
        final TextView negativeButton = mStopServicesDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(getResources().getColor(R.color.magic_dialog_alert_button_text, this.getTheme()));
        }
    }

    private void stopPrintAssistant() {
        // The timeout is queued before the other steps, so the force-stop is already scheduled
        // 1500 ms ahead when the service is disabled.
        mHandler.sendEmptyMessageDelayed(EVENT_WAITING_STOP_SERVICE_TIMEOUT, STOP_PRINT_ASSISTANT_WAIT_TIMEOUT_IN_MS);

        HonorPrintReportData.reportAgreeService(false);
        com.hihonor.print.ui.util.Util.setPrintAssistantPrintServiceEnable(this, false);

        getPrintShareServiceManager().setPrinterConnectStatus(0, null);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so the force-stop runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == EVENT_WAITING_STOP_SERVICE_TIMEOUT) {
                    com.hihonor.print.ui.util.Util.forceStopPackageAndClearUserData(AboutActivity.this,
                        getPackageName());
                }
            }
        };

        setTitle(R.string.printer_about);
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_about);

        HwTextView versionView = findViewById(R.id.about_version);
        try {
            // The version name is read from this package's own info; on NameNotFoundException the
            // text keeps its layout default and only a log entry is written.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionView.setText(getString(R.string.versions_info, pinfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            HnLog.e(TAG, "NameNotFoundException");
        }

        // 当前关联禁用入口点击
        mDisableServiceLayout = findViewById(R.id.disable_service_layout);
        mDisableServiceLayout.setOnClickListener(new ActivityClickListener(this, 1));

        // 用户协议点击
        mUserAgreementLayout = findViewById(R.id.user_agreement_layout);
        mUserAgreementLayout.setOnClickListener(new ClickRouter(0, this));

        // 隐私政策权限协议layout点击
        mPrivacyPolicyLayout = findViewById(R.id.privacy_policy_layout);
        mPrivacyPolicyLayout.setOnClickListener(new AddPictureClickListener(1, this));

        HwTextView textView = findViewById(R.id.about_app_name);
        // The ICP number is formatted into the label, then found again by indexOf so that only
        // that substring becomes clickable.
        String completeText = getString(R.string.icp_label,
            getString(R.string.icp_number));
        String linkText = getString(R.string.icp_number);
        SpannableStringBuilder registerSpannableStringBuilder = new SpannableStringBuilder(completeText);
        setTextClickListener(linkText, registerSpannableStringBuilder,
            registerSpannableStringBuilder.toString().indexOf(linkText));
        textView.setText(registerSpannableStringBuilder);
        // A transparent highlight keeps a tap from leaving a coloured background, and
        // LinkMovementMethod is required for the ClickableSpan to receive taps.
        textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        HwTextView currentYearView = findViewById(R.id.current_year);
        currentYearView.setText(getString(R.string.copy_right_message, CURRENT_YEAR));
    }
}
