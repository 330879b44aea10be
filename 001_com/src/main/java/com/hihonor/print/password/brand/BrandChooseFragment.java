package com.hihonor.print.password.brand;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.hihonor.print.R;
import com.hihonor.print.config.CloudConfigManager;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for choose printer brand scenario
 */
public class BrandChooseFragment extends Fragment {
    /**
     * Argument key for the next screen's title. The detail fragments read it in onCreate.
     */
    public static final String TITLE_KEY = "title_key";

    private PrinterBrandChooseActivity mActivity;

    private HwRecyclerView mBrandRecycleView;

    private HwTextView mSummaryView;

    private List<ImageBean> mBrandList = new ArrayList<>();

    private boolean mIsSupportCanon;

    private boolean mIsSupportHp;

    private String mCanonName;

    private String mHpName;

    private String mHyBleName;

    /**
     * Must run after mSummaryView is found. The Canon and HP flags it sets decide whether those
     * brands are listed.
     */
    private void initSummary() {
        CloudConfigManager cloudConfigManager = CloudConfigManager.getInstance();

        // Initialize the brand summary view
        mIsSupportCanon = cloudConfigManager.isNetWorkConfigEnable("canon");
        mIsSupportHp = cloudConfigManager.isNetWorkConfigEnable("hp");
        mSummaryView.setText(getString(R.string.summary_for_brand_choose));
    }

    /**
     * Called when a fragment is first attached to its activity.
     *
     * @param context context
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be PrinterBrandChooseActivity. Otherwise the cast throws
        // ClassCastException.
        if (context instanceof PrinterBrandChooseActivity) {
            mActivity = (PrinterBrandChooseActivity) context;
        } else {
            mActivity = (PrinterBrandChooseActivity) getActivity();
        }
    }

    /**
     * Called to do initial creation of a fragment.
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater the LayoutInflater object that can be used to inflate any views in the fragment
     * @param container the parent view that the fragment's UI should be attached to
     * @param savedInstanceState if non-null, this fragment is been re-constructed.
     * @return produce the root View of the loaded layout
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_brand_choose, container, false);

        // 设置Title的名称
        mActivity.setTitle(R.string.printer_brand_result);

        mBrandRecycleView = layout.findViewById(R.id.print_brand_listview);

        mSummaryView = layout.findViewById(R.id.panel_content);
        // Runs before the list is built, because mIsSupportCanon and mIsSupportHp are read there.
        initSummary();

        // Vertical scrolling is turned off, so the list never scrolls within its own bounds.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mBrandRecycleView.setLayoutManager(linearLayoutManager);

        // The click handler matches items by these titles, so the list entries must use the same
        // strings.
        mCanonName = getString(R.string.canon_brand_name);
        mHpName = getString(R.string.hp_brand_name);
        mHyBleName = getString(R.string.hybride_brand_name);

        // mBrandList is a field that outlives the view. Filling it only when empty avoids
        // duplicates when the view is recreated, but later config changes are not picked up.
        if (mBrandList.isEmpty()) {
            if (mIsSupportCanon) {
                mBrandList.add(new ImageBean(mCanonName, R.drawable.icon_canon_background));
            }
            if (mIsSupportHp) {
                mBrandList.add(new ImageBean(mHpName, R.drawable.ic_printer_default));
            }
            // The hybrid entry is always listed, after Canon and HP if they are present.
            mBrandList.add(new ImageBean(mHyBleName, R.drawable.hybride_ble));
        }

        mBrandRecycleView.setAdapter(new BrandRecyclerViewAdapter(mBrandList,
                new BrandRecyclerViewAdapter.OnBrandClickedListener() {
                    @Override
                    public void onItemClick(ImageBean bean, int position) {
                        Bundle args = new Bundle();
                        Fragment fragment;
                        // Any title other than Canon or hybrid falls through to model selection.
                        if (mCanonName.equals(bean.getTitle())) {
                            fragment = new CanonConfigGuideFragment();
                            args.putString(TITLE_KEY, getString(R.string.printer_brand_canon));
                        } else if (TextUtils.equals(mHyBleName, bean.getTitle())) {
                            fragment = new BrandHyBleGuideDetailFragment();
                            args.putString(TITLE_KEY, getString(R.string.hybride_help_title));
                        } else {
                            fragment = new PrinterModelSelectFragment();

                            // 根据当前点击的title传值到下个界面
                            args.putString(TITLE_KEY, getString(R.string.printer_model));
                        }

                        fragment.setArguments(args);

                        // 跳转fragment
                        mActivity.replaceFragment(fragment, false);
                    }
                }));
        return layout;
    }
}
