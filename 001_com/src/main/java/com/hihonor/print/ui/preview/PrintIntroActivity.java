/*
 * Shows an introduction page for one of four print templates, chosen by the int "mode" extra.
 * initView binds the views and fills the title and guide text through calculateTitleByMode. It
 * then records in the first_enter_flag preferences that this mode's intro has been shown. The
 * button returns the title string as "titleId" with RESULT_OK. An unknown mode finishes the
 * activity without setting a result or writing any flag. The layout is chosen by orientation, and
 * initView runs again after every setContentView because the old view references belong to the
 * replaced layout.
 */
package com.hihonor.print.ui.preview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.template.HonorPrintTemplate;
import com.hihonor.print.util.HnLog;
import com.hihonor.uikit.hwbutton.widget.HwButton;
import com.hihonor.uikit.hwimageview.widget.HwImageView;
import com.hihonor.uikit.hwsubheader.R;
import com.hihonor.uikit.hwtextview.widget.HwTextView;

import java.util.Optional;

/**
 * Introduction page for a print mode.
 */
public class PrintIntroActivity extends PrintBaseActivity {

    private static final String TAG = "PrintIntroActivity";

    private HwImageView hwImageView;

    private HwTextView titleText;

    private HwTextView contentText;

    private HwButton hwButton;

    private void initView() {
        // The action bar is hidden, and the page shows its own title in titleText.
        getActionBar().hide();

        hwImageView = findViewById(R.id.introducton_image_view);
        titleText = findViewById(R.id.introducton_title_text);
        contentText = findViewById(R.id.introducton_content_text);
        hwButton = findViewById(R.id.introducton_button);
        hwButton.setText(getString(R.string.print_introducton_button_text));
        Intent intent = getIntent();
        // A missing extra reads as 0, and 0 then goes through the same lookup as any other mode.
        int mode = intent.getIntExtra("mode", 0);
        Optional<String> modeOptional = calculateTitleByMode(mode);
        // calculateTitleByMode runs before setSharedPreferenceFlag, so an unknown mode never
        // writes a flag. The return skips wiring the button after finish().
        if (!modeOptional.isPresent()) {
            finish();
            return;
        }
        setSharedPreferenceFlag(mode);
        // The listener captures modeOptional, and its get() only runs after the isPresent check
        // above has passed.
        hwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // "titleId" carries the title text itself, not a resource id.
                intent.putExtra("titleId", modeOptional.get());

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    // To set sharedPreference for the specific mode
    /**
     * setting sharedPreference
     * @param mode This parameter indicates the specific mode.
     */
    private void setSharedPreferenceFlag(int mode) {
        // Each known mode sets its own flag to false through apply(), which writes asynchronously.
        // Writing the same flag again on a later initView leaves the stored value the same.
        SharedPreferences sharedPreferences = getSharedPreferences("first_enter_flag", MODE_PRIVATE);
        switch (mode) {
            // Mark that you have entered area image print before.
            case HonorPrintTemplate.AREA_IMAGE_PRINT_TEMPLATE_TAG:
                sharedPreferences.edit().putBoolean("first_enter_area_image_flag", false).apply();
                break;

            // Identify whether you have entered a large picture before.
            case HonorPrintTemplate.LARGE_IMAGE_PRINT_TEMPLATE_TAG:
                sharedPreferences.edit().putBoolean("first_enter_large_image_flag", false).apply();
                break;

            // Mark that you have entered image sticker printing before.
            case HonorPrintTemplate.STICKER_IMAGE_PRINT_TEMPLATE_TAG:
                sharedPreferences.edit().putBoolean("first_enter_sticker_image_flag", false).apply();
                break;

            // Identify whether you have entered custom printing before.
            case HonorPrintTemplate.CUSTOM_MEDIA_SIZE_PRINT_TEMPLATE_TAG:
                sharedPreferences.edit().putBoolean("first_enter_custom_size_flag", false).apply();
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int changeOrientation = newConfig.orientation;
        if (changeOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_introduction_landscape);
        } else if (changeOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_introduction);
        } else {
            HnLog.d(TAG, "cannot judge");
        }
        initView();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_introduction_landscape);
        } else {
            setContentView(R.layout.activity_introduction);
        }
        initView();
    }

    /**
     * Maps the area, sticker, large and custom-size template tags to their titles. As a side
     * effect it sets the window title and both texts; any other mode returns empty.
     */
    private Optional<String> calculateTitleByMode(int mode) {
        switch (mode) {
            // Area sticker print user guide
            case HonorPrintTemplate.AREA_IMAGE_PRINT_TEMPLATE_TAG:
                // The window title, the header text and the returned value all come from the same
                // string resource, so the caller receives exactly the title shown on this page.
                setTitle(getString(R.string.print_area_image_preview_fragment_title));
                titleText.setText(getString(R.string.print_area_image_preview_fragment_title));
                contentText.setText(getString(R.string.print_area_user_guide));
                return Optional.of(getString(R.string.print_area_image_preview_fragment_title));
            case HonorPrintTemplate.LARGE_IMAGE_PRINT_TEMPLATE_TAG:
                setTitle(getString(R.string.print_image_beyond_page_preview_fragment_title));
                titleText.setText(getString(R.string.print_image_beyond_page_preview_fragment_title));
                contentText.setText(getString(R.string.print_large_image_user_guide));
                return Optional.of(getString(R.string.print_image_beyond_page_preview_fragment_title));

            // Image sticker print user guide
            case HonorPrintTemplate.STICKER_IMAGE_PRINT_TEMPLATE_TAG:
                setTitle(getString(R.string.print_image_sticker_preview_fragment_title));
                titleText.setText(getString(R.string.print_image_sticker_preview_fragment_title));
                contentText.setText(getString(R.string.print_sticker_user_guide));
                return Optional.of(getString(R.string.print_image_sticker_preview_fragment_title));
            case HonorPrintTemplate.CUSTOM_MEDIA_SIZE_PRINT_TEMPLATE_TAG:
                setTitle(getString(R.string.print_customsize_print_preview_fragment_title));
                titleText.setText(getString(R.string.print_customsize_print_preview_fragment_title));
                contentText.setText(getString(R.string.print_custom_size_user_guide));
                return Optional.of(getString(R.string.print_customsize_print_preview_fragment_title));
            default:
                return Optional.empty();
        }
    }

}
