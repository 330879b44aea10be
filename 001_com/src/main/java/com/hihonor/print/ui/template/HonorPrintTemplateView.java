/*
 * A LinearLayout that shows one print template as an icon above or beside a title. Every
 * constructor chains to the three-argument one, which inflates honor_print_template_item into this
 * view and caches its text and image children. The setters write straight into those cached
 * children, so they rely on the layout containing both ids.
 */
package com.hihonor.print.ui.template;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;

import com.hihonor.print.R;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

/**
 * Define the UI element views of each print template
 */
public class HonorPrintTemplateView extends LinearLayout {
    private HwImageView imageView;
    private HwTextView titleView;

    public HonorPrintTemplateView(Context context) {
        // Null attributes and a default style of 0 give the plain layout with no XML overrides.
        this(context, null);
    }

    public HonorPrintTemplateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HonorPrintTemplateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    /**
     * attrs and defStyle are accepted but not read here; only the layout resource shapes the view.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Passing this as the root attaches the inflated children directly to this layout.
        LayoutInflater.from(context).inflate(R.layout.honor_print_template_item, this);

        titleView = findViewById(R.id.textview);
        imageView = findViewById(R.id.honor_print_img_icon);
    }

    public HwImageView getImageView() {
        return imageView;
    }

    public HwTextView getTitleView() {
        return titleView;
    }

    /**
     * Both setIcon overloads replace the current image: a resource id goes through
     * setImageResource, a Drawable is set as given.
     */
    public void setIcon(@DrawableRes int resId) {
        imageView.setImageResource(resId);
    }

    public void setIcon(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }
}
