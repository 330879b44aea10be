/*
 * Hosts the add-printer flow by swapping fragments inside brand_fragment_container. On creation it
 * places BrandChooseFragment, and later pages call replaceFragment, which pushes each step onto
 * the back stack so Back returns to the previous page. mInitFragment is saved across recreation.
 * When the flow had moved past the brand list, onCreate leaves the fragments the manager restored
 * in place.
 */
package com.hihonor.print.password.brand;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.util.Util;
import com.hihonor.printassistant.R;

/**
 * 品牌界面的选择页面
 */
public class PrinterBrandChooseActivity extends PrintBaseActivity {
    private static final String KEY_INIT_FRAGMENT = "INIT_FRAGMENT";
    /**
     * True until a page is replaced with isShowBrandFragment false. It decides in onCreate whether
     * BrandChooseFragment is placed again.
     */
    private boolean mInitFragment = true;
    private Fragment mCurrentFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mInitFragment = savedInstanceState.getBoolean(KEY_INIT_FRAGMENT, true);
        }
        setTitle(R.string.add_printer);
        setContentView(R.layout.activity_printer_brand_choose);
        Util.adjustCurvedScreenPadding(this, R.id.brand_main_layout);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // When false, no transaction is committed and the restored fragments stay as they are.
        if (mInitFragment) {
            Fragment brandChooseFragment = new BrandChooseFragment();
            fragmentTransaction.replace(R.id.brand_fragment_container, brandChooseFragment, brandChooseFragment.getTag());
            mCurrentFragment = brandChooseFragment;
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_INIT_FRAGMENT, mInitFragment);
    }

    /**
     * replaceFragment
     *
     * @param newFragment  Fragment
     * @param isShowBrandFragment boolean
     */
    public void replaceFragment(Fragment newFragment, boolean isShowBrandFragment) {
        // Stored before the null check, so even a call that finishes the activity updates the
        // flag.
        this.mInitFragment = isShowBrandFragment;
        // A null fragment ends the whole activity instead of switching pages.
        if (newFragment == null) {
            finish();
            return;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.brand_fragment_container, newFragment, newFragment.getTag());
        // The initial brand page from onCreate is not on the back stack, so Back from it leaves
        // the activity, while Back from any page added here returns to the page before it.
        fragmentTransaction.addToBackStack(newFragment.getTag());
        mCurrentFragment = newFragment;
        fragmentTransaction.commit();
    }
}
