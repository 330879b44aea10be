/*
 * A row view that inflates an icon-and-text layout into itself, keeps both child views, and lets
 * callers set each one by resource id.
 */
package com.hihonor.print.ui.preview.pattern;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.hihonor.print.R;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

public class StateInnerView extends LinearLayout {
    private HwImageView mIconView;

    private HwTextView mTitleView;

    public StateInnerView(Context context) {
        // The one- and two-argument constructors chain to the three-argument one, so init runs
        // once however the view is created.
        this(context, null);
    }

    public StateInnerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public StateInnerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        // Passing this as the root attaches the inflated children directly; the two views found
        // here must exist before setIcon or setTitle is called.
        LayoutInflater.from(context).inflate(R.layout.image_bottom_layout, this);
        mIconView = (HwImageView) findViewById(R.id.image);
        mTitleView = (HwTextView) findViewById(R.id.text);
        // The view is clickable so it receives the taps that the pattern adapter forwards to the
        // entry.
        setClickable(true);
    }

    public void setIcon(int icon) {
        mIconView.setImageResource(icon);
    }

    public void setTitle(int res) {
        mTitleView.setText(res);
    }
}
