/*
 * Base screen for print edit pages: it inflates a themed layout with a preview image, a fit/fill
 * toggle row and a container for extra settings supplied by subclasses. Subclasses plug in through
 * overridable hooks for the extra settings view, the two scale buttons and the intent to launch
 * next; the defaults here only log or return null. Preview bitmaps are stored in a field and shown
 * through a Handler message, so the image view is updated when the handler processes the message,
 * not inside the caller's stack.
 */
package com.hihonor.print.ui.preview.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.hihonor.print.ui.preview.pattern.StateInnerView;
import com.hihonor.print.util.HnLog;
import com.hihonor.printassistant.R;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

public class PrintEditBaseFragment extends Fragment {
    private static final String TAG = "PrintEditBaseFragment";

    private static final int MSG_UPDATE_PREVIEW = 0x0000;

    /**
     * Set in onCreate by casting the host activity, so this fragment must be hosted by that
     * activity type or onCreate throws ClassCastException.
     */
    protected PrintPreviewEditActivity mActivity;

    private View mRootView;

    private HwImageView mPreviewImageView;

    /**
     * Holds the latest bitmap given to updateEditPreview; each queued update message shows
     * whatever is stored when it runs, so the newest bitmap wins.
     */
    private Bitmap mPreviewBitmap;

    private Handler mHandler;

    private LinearLayout mFitOrFillSettings;

    private LinearLayout mOtherEditSettingsContainer;

    private StateInnerView mFitStateView;

    private StateInnerView mFillStateView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (PrintPreviewEditActivity) getActivity();
        // The no-argument Handler binds to the looper of the thread running onCreate, so the image
        // view is set on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_PREVIEW:
                        mPreviewImageView.setImageBitmap(mPreviewBitmap);
                        break;
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Cloning the inflater with a theme wrapper makes every view in this layout use the print
        // edit theme without changing the activity theme.
        LayoutInflater themeInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.PrintEditTheme));
        mRootView = themeInflater.inflate(R.layout.fragment_print_edit_base, container, false);
        mPreviewImageView = mRootView.findViewById(R.id.edit_preview_image);
        mFitOrFillSettings = mRootView.findViewById(R.id.fit_or_fill_settings);
        mFitStateView = mRootView.findViewById(R.id.fit_state_view);
        mFitStateView.setTitle(R.string.fit_mode);
        mFitStateView.setIcon(R.drawable.ic_print_fit);
        mFillStateView = mRootView.findViewById(R.id.fill_state_view);
        mFillStateView.setTitle(R.string.fill_mode);
        mFillStateView.setIcon(R.drawable.ic_print_fill);

        mOtherEditSettingsContainer = mRootView.findViewById(R.id.other_edit_settings_container);
        // Both init calls need the views found above, so they must stay after the lookups.
        initFitOrFillSettings();
        initOtherEditSettings();
        return mRootView;
    }

    private void initFitOrFillSettings() {
        mFitStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFitButtonClicked();
            }
        });
        mFillStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFillButtonClicked();
            }
        });

        // Starts with only the fit button showing, as if fill mode were active.
        updateFitOrFillButtonVisibility(2);
    }

    private void initOtherEditSettings() {
        // A null view from the subclass hides the whole container; otherwise the view is added and
        // the container shown.
        View subView = initOtherEditSettingsSub();
        if (subView == null) {
            mOtherEditSettingsContainer.setVisibility(View.GONE);
        } else {
            mOtherEditSettingsContainer.addView(subView);
            mOtherEditSettingsContainer.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    public View initOtherEditSettingsSub() {
        return null;
    }

    public void onFitButtonClicked() {
        HnLog.d(TAG, "onFitButtonClicked: ");
    }

    public void onFillButtonClicked() {
        HnLog.d(TAG, "onFillButtonClicked: ");
    }

    /**
     * Shows only the button that switches away from the given mode: mode 2 (fill) shows the fit
     * button, mode 1 (fit) shows the fill button, and any other value hides both.
     */
    public void updateFitOrFillButtonVisibility(int mode) {
        mFitStateView.setVisibility(mode == 2
            ? View.VISIBLE : View.GONE);
        mFillStateView.setVisibility(mode == 1
            ? View.VISIBLE : View.GONE);
    }

    public void setFitOrFillSettingsVisibility(int visibility) {
        mFitOrFillSettings.setVisibility(visibility);
    }

    @Nullable
    public Intent getTargetIntent() {
        return null;
    }

    public void updateEditPreview(Bitmap previewBitmap) {
        mPreviewBitmap = previewBitmap;
        mHandler.sendEmptyMessage(MSG_UPDATE_PREVIEW);
    }
}
