/*
 * Shows two choices for one brand's printers, with a screen or without one, and opens the matching
 * next page in the host activity. The page title arrives under "title_key" in onCreate and is
 * pushed to the activity once the view is built. A tap on the with-screen row opens
 * BrandConfigGuideDetailFragment and a tap on the no-screen row opens PrinterModelSelectFragment.
 * Each gets its own title under the same key and is shown through
 * PrinterBrandChooseActivity.replaceFragment.
 */
package com.hihonor.print.password.brand;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import com.hihonor.printassistant.R;

import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

/**
 * canon有屏设备和无屏设备选择使用界面
 */
public class CanonConfigGuideFragment extends Fragment implements View.OnClickListener {
    private PrinterBrandChooseActivity mActivity;
    private RelativeLayout mBrandWithScreenLayout;
    private String mBrandTitle;
    private HwTextView mWithScreenTitle;
    private HwTextView mNoScreenTitle;
    private RelativeLayout mBrandNoScreenLayout;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Takes whichever of the context or getActivity() is at hand and casts it. The fragment
        // needs PrinterBrandChooseActivity as its host, because onCreateView and onClick call its
        // setTitle and replaceFragment.
        if (context instanceof PrinterBrandChooseActivity) {
            mActivity = (PrinterBrandChooseActivity) context;
        } else {
            mActivity = (PrinterBrandChooseActivity) this.getActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only stores the title here. It is applied to the activity later, in onCreateView, once
        // the view exists.
        mBrandTitle = getArguments().getString("title_key");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.guide_brand_instructions, container, false);
        mBrandWithScreenLayout = rootView.findViewById(R.id.brand_with_screen_layout);
        mBrandNoScreenLayout = rootView.findViewById(R.id.brand_no_screen_layout);
        mWithScreenTitle = rootView.findViewById(R.id.with_screen_title);
        mNoScreenTitle = rootView.findViewById(R.id.no_screen_title);
        mWithScreenTitle.setText(R.string.canon_with_screen);
        mNoScreenTitle.setText(R.string.canon_no_screen);
        // Runs on every view creation, so coming back to this page from the back stack puts its
        // title back on the activity.
        mActivity.setTitle(mBrandTitle);
        mBrandWithScreenLayout.setOnClickListener(this);
        mBrandNoScreenLayout.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Stays null for any other view id, so an unexpected click leaves the page as it is.
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.brand_with_screen_layout:
                fragment = new BrandConfigGuideDetailFragment();
                bundle.putString("title_key",
                        getString(R.string.add_printer_succ_canon_title));
                break;
            case R.id.brand_no_screen_layout:
                fragment = new PrinterModelSelectFragment();
                bundle.putString("title_key",
                        getString(R.string.canon_model_select));
                break;
            default:
                break;
        }
        // The title string chosen above is what PrinterModelSelectFragment compares against
        // canon_model_select to pick its model list.
        if (fragment != null) {
            fragment.setArguments(bundle);
            // Passing false records that the flow has moved past the brand list.
            mActivity.replaceFragment(fragment, false);
        }
    }
}
