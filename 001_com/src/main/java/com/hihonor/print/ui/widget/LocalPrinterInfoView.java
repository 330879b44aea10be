/*
 * Inflates a printer list row holding a title, summary, printer icon, an add button, a connect
 * button, a radio button and a checkbox, and exposes setters that forward text, visibility,
 * checked state and listeners to those child views. The three constructors chain into the last
 * one, which inflates the layout first and then reads the enabled and disabled icon opacities from
 * dimension resources. The icon's look is set by two independent calls: setPrinterIcon chooses the
 * image and tint, and setPrinterIconState chooses the opacity.
 */
package com.hihonor.print.ui.widget;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.hihonor.print.ui.util.Util;
import com.hihonor.uikit.hnbubble.R;
import com.hihonor.uikit.phone.hwbutton.widget.HwButton;
import com.hihonor.uikit.phone.hwcheckbox.widget.HwCheckBox;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwradiobutton.widget.HwRadioButton;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

/**
 * 打印机信息条目自定义控件
 */
public class LocalPrinterInfoView extends RelativeLayout {
    /**
     * Fallback opacity for a disabled icon, passed as the default argument when mDisabledAlpha is
     * read from resources.
     */
    private static final float ALPHA_DEFAULT_VALUE = 0.38f;

    /**
     * Fallback opacity for an enabled icon; 1.0 means fully opaque.
     */
    private static final float ALPHA_DEFAULT_VALUE_TRANSLUCENT = 1.0f;

    private static final String TAG = "LocalPrinterInfoView";

    /**
     * Icon opacities resolved once in the constructor and applied by setPrinterIconState.
     */
    private final float mDisabledAlpha;

    private final float mEnabledAlpha;

    private HwButton hwButton;

    private HwCheckBox hwCheckBox;

    private HwRadioButton hwRadioButton;

    private HwImageView iconView;

    private HwTextView summaryView;

    private HwTextView titleView;

    /**
     * Unlike the other child views, this one is null-checked by both of its setters, so the row
     * keeps working if the inflated layout has no hb_connect_btn.
     */
    private HwButton mConnectBtn;

    public LocalPrinterInfoView(Context context) {
        this(context, null);
    }

    private void initView(Context context) {
        // Passing this as the root attaches the inflated children directly to this RelativeLayout,
        // so each findViewById below searches this row.
        View rootView = LayoutInflater.from(context).inflate(R.layout.no_printer_choose_view_item, this);
        titleView = rootView.findViewById(R.id.tv_title);
        summaryView = rootView.findViewById(R.id.tv_summary);
        iconView = rootView.findViewById(R.id.iv_printer_icon);
        hwButton = rootView.findViewById(R.id.card_item_btn);
        mConnectBtn = rootView.findViewById(R.id.hb_connect_btn);
        hwRadioButton = rootView.findViewById(R.id.card_item_radio_btn);
        hwCheckBox = rootView.findViewById(R.id.card_item_checkbox);
    }

    /**
     * 选中状态反转
     */
    public void reverseCheckBoxState() {
        // Toggles the current state; a listener set through setOnCheckBoxCheckedChangedListener is
        // notified of the change.
        hwCheckBox.setChecked(!hwCheckBox.isChecked());
    }

    /**
     * 设置复选框选中状态
     *
     * @param checked 选中状态
     */
    public void setCheckBoxChecked(boolean checked) {
        hwCheckBox.setChecked(checked);
    }

    /**
     * 设置复选框可见性
     *
     * @param visibility 可见性
     */
    public void setCheckBoxVisibility(int visibility) {
        hwCheckBox.setVisibility(visibility);
    }

    /**
     * 设置复选框选中状态监听器
     *
     * @param listener 监听器
     */
    public void setOnCheckBoxCheckedChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        hwCheckBox.setOnCheckedChangeListener(listener);
    }

    /**
     * 设置打印机添加点击监听器
     *
     * @param listener 监听器
     */
    public void setOnPrinterAddButtonClickListener(View.OnClickListener listener) {
        hwButton.setOnClickListener(listener);
    }

    /**
     * 设置打印机连接点击监听器
     *
     * @param listener 监听
     */
    public void setOnPrinterConnectBtnClickListener(View.OnClickListener listener) {
        if (mConnectBtn != null) {
            mConnectBtn.setOnClickListener(listener);
        }
    }

    /**
     * 设置选中按钮点击监听器
     *
     * @param listener 监听器
     */
    public void setOnRadioButtonCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        hwRadioButton.setOnCheckedChangeListener(listener);
    }

    /**
     * 设置打印机添加按钮可见性
     *
     * @param visibility 可见性
     */
    public void setPrinterAddButtonVisibility(int visibility) {
        hwButton.setVisibility(visibility);
    }

    /**
     * 设置打印机连接按钮可见性
     *
     * @param visibility 可见性
     */
    public void setPrinterConnectBtnVisibility(int visibility) {
        if (mConnectBtn != null) {
            mConnectBtn.setVisibility(visibility);
        }
    }

    /**
     * 设置打印机图标
     *
     * @param icon 图标
     */
    public void setPrinterIcon(Icon icon) {
        // A null icon shows the built-in default printer drawable, tinted with the primary theme
        // color.
        if (icon == null) {
            // icon为null时，显示默认图片
            iconView.setImageResource(R.drawable.ic_printer_default);
            if (getResources() != null) {
                int colorPrimary = getResources().getColor(R.color.magic_color_primary);
                iconView.setColorFilter(colorPrimary);
            }
        } else {
            // The filter is cleared before the supplied icon is set; otherwise a tint left by an
            // earlier call with null would still recolor this icon.
            iconView.setColorFilter(null);
            iconView.setImageIcon(icon);
        }
    }

    /**
     * Only changes the icon's opacity to one of the two values read in the constructor; the image,
     * the tint and the row's other views are left as they are.
     */
    public void setPrinterIconState(boolean enabled) {
        if (enabled) {
            iconView.setAlpha(mEnabledAlpha);
        } else {
            iconView.setAlpha(mDisabledAlpha);
        }
    }

    /**
     * 设置打印机图标可见性
     *
     * @param visibility 可见性
     */
    public void setPrinterIconVisibility(int visibility) {
        iconView.setVisibility(visibility);
    }

    /**
     * 设置单选按钮选中状态
     *
     * @param checked 选中状态
     */
    public void setRadioButtonChecked(boolean checked) {
        hwRadioButton.setChecked(checked);
    }

    /**
     * 设置单选按钮可见性
     *
     * @param visibility 可见性
     */
    public void setRadioButtonVisibility(int visibility) {
        hwRadioButton.setVisibility(visibility);
    }

    /**
     * 设置打印机简略信息
     *
     * @param summary 输入参数
     */
    public void setSummary(CharSequence summary) {
        summaryView.setText(summary);
    }

    /**
     * 设置打印机标题
     *
     * @param title 标题
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public LocalPrinterInfoView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public LocalPrinterInfoView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // The children are inflated before the alpha fields are read, and the final fields are
        // assigned only here, so an instance built through any constructor gets them.
        initView(context);
        mDisabledAlpha = Util.getFloatDimenValue(context, R.dimen.magic_disabled_alpha, ALPHA_DEFAULT_VALUE);
        mEnabledAlpha = Util.getFloatDimenValue(context, R.dimen.magic_primary_content_alpha_translucent,
                ALPHA_DEFAULT_VALUE_TRANSLUCENT);
    }

}
