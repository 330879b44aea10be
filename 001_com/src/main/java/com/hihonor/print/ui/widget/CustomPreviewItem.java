/*
 * Preview tile that inflates a layout holding an image, a checkbox, a text line and an empty area,
 * and forwards setters to those children. onMeasure sizes the tile so the image area keeps
 * mAspectRatio (width over height), capped at the preview width from PrintPreviewUtils and at a
 * nonzero width from the spec, with the visible text's height added below. setAspectRatio takes
 * effect on the next measure pass, since only onMeasure reads it.
 */
package com.hihonor.print.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.hihonor.print.R;
import com.hihonor.print.ui.util.PrintPreviewUtils;
import com.hihonor.uikit.phone.hwcheckbox.widget.HwCheckBox;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

/**
 *  预览图的自定义控件
 *
 */
public class CustomPreviewItem extends LinearLayout {
    /**
     * 空白部分
     */
    private RelativeLayout mEmptyView;
    private HwImageView mHwImageView;
    private HwCheckBox mHwCheckBox;
    private HwTextView mHwTextView;

    /**
     * Width divided by height of the image area; the default 1 gives a square.
     */
    private float mAspectRatio = 1.0f;

    public CustomPreviewItem(Context context) {
        super(context);
        init(context);
    }

    public CustomPreviewItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomPreviewItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Nullable
    public Matrix getHwImageMatrix() {
        // Each accessor and setter checks for null because findViewById returns null when the
        // layout lacks that id.
        if (mHwImageView != null) {
            return mHwImageView.getImageMatrix();
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring the children first makes the text view's measured height available below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int textHeight = 0;
        if (mHwTextView.getVisibility() != GONE) {
            textHeight = mHwTextView.getMeasuredHeight();
        }
        // horizontalPadding holds the width limit: the preview width, lowered to the spec's width
        // when that width is nonzero.
        int horizontalPadding = PrintPreviewUtils.getPreviewWidth(getContext());
        int contentHeight = MeasureSpec.getSize(heightMeasureSpec) - textHeight;
        int exactTotalWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (exactTotalWidth != 0) {
            horizontalPadding = Math.min(exactTotalWidth, horizontalPadding);
        }
        // Example: height 500, text 50, ratio 0.75 gives content 450 and width 337; with a limit
        // of 300 the width becomes 300 and the content 400, so the tile measures 300×450. Spec
        // sizes are used whatever their mode.
        int imageWidth = (int) (contentHeight * mAspectRatio);
        if (imageWidth > horizontalPadding) {
            imageWidth = horizontalPadding;
            contentHeight = (int) (horizontalPadding / mAspectRatio);
        }
        setMeasuredDimension(imageWidth, contentHeight + textHeight);
    }

    public void setAspectRatio(float aspectRatio) {
        this.mAspectRatio = aspectRatio;
    }

    public void setEmptyViewVisibility(int visibility) {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(visibility);
        }
    }

    public void setHwCheckBoxChecked(boolean isChecked) {
        if (mHwCheckBox != null) {
            mHwCheckBox.setChecked(isChecked);
        }
    }

    public void setHwCheckBoxClickListener(View.OnClickListener clickListener) {
        if (mHwCheckBox != null) {
            mHwCheckBox.setOnClickListener(clickListener);
        }
    }

    public void setHwCheckBoxVisibility(int visibility) {
        if (mHwCheckBox != null) {
            mHwCheckBox.setVisibility(visibility);
        }
    }

    public void setHwImageTouchListener(View.OnTouchListener onTouchListener) {
        if (mHwImageView != null) {
            mHwImageView.setOnTouchListener(onTouchListener);
        }
    }

    public void setHwImageViewBitmap(Bitmap bitmap) {
        if (mHwImageView != null) {
            mHwImageView.setImageBitmap(bitmap);
        }
    }

    public void setHwTextViewText(String previewText) {
        if (mHwTextView != null) {
            mHwTextView.setText(previewText);
        }
    }

    public void setHwTextViewVisibility(int visibility) {
        if (mHwTextView != null) {
            mHwTextView.setVisibility(visibility);
        }
    }

    private void init(Context context) {
        // Inflating with this as the root attaches the layout's views as children, which the
        // findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.print_custom_preview_item, this);
        this.mHwImageView = this.findViewById(R.id.hw_print_image);
        this.mHwCheckBox = this.findViewById(R.id.hw_print_check_box);
        this.mHwTextView = this.findViewById(R.id.hw_print_text_view);
        this.mEmptyView = this.findViewById(R.id.hw_print_empty_view);
    }
}
