/*
 * Lists printer models for one of two brands and opens a connection guide for the tapped model.
 * The brand is picked by comparing the "title_key" argument with the canon_model_select string. A
 * match selects the CANON_ constants and the canon note text, and any other title selects the HP_
 * constants and the hp note. initModelList fills mModelList once and CanonNoScreenAdapter shows
 * it. A tap builds a BrandConfigGuideDetailFragment titled with canon_connect_guide plus the model
 * and shows it through the host activity.
 */
package com.hihonor.print.password.brand;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.hihonor.print.ui.widget.HnDividerItemDecoration;
import com.hihonor.printassistant.R;
import com.hihonor.uikit.phone.hwrecyclerview.widget.HwRecyclerView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机型号选择界面
 */
public class PrinterModelSelectFragment extends Fragment {
    /**
     * Display strings, used both as row labels and as the tail of the guide title. Several hold
     * more than one model joined by " / ", so one row stands for all of them.
     */
    public static final String CANON_MG3680 = "MG3680";
    public static final String CANON_G3800 = "G3800";
    public static final String CANON_E478 = "E478 / E478R / MG3080";
    public static final String CANON_TS308 = "TS308";
    public static final String CANON_E568 = "E568 / E568R";
    public static final String CANON_IP8780 = "IP8780 / IX6880";
    public static final String HP_310 = "Ink Tank 310";
    public static final String HP_1005 = "Laser NS MFP 1005w";
    public static final String HP_136 = "Laser MFP 136w";
    public static final String HP_M233 = "LaserJet MFP M233dw";
    public static final String HP_519 = "Smart Tank 519";
    public static final String HP_M30 = "LaserJet Pro MFP M30w";
    public static final String HP_2723 = "DeskJet 2723";
    public static final String HP_3636 = "DeskJet Ink Advantage 3636 / 3776";
    private HwRecyclerView mRecycleView;
    private PrinterBrandChooseActivity mActivity;
    /**
     * Belongs to the fragment instance and outlives its view, which is why initModelList fills it
     * only when empty.
     */
    private List<String> mModelList = new ArrayList<>();
    private String mTitle;
    private HwTextView mNoteReference;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof PrinterBrandChooseActivity) {
            mActivity = (PrinterBrandChooseActivity) context;
        } else {
            mActivity = (PrinterBrandChooseActivity) this.getActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs "title_key" to be set. Both the note text and the model list are chosen from this
        // value.
        mTitle = getArguments().getString("title_key");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.guide_canon_no_screen_choose, container, false);
        mActivity.setTitle(mTitle);
        mNoteReference = rootView.findViewById(R.id.note_reference);
        // Uses the same comparison as initModelList, so the note text always matches the list
        // shown.
        if (mTitle.equals(getString(R.string.canon_model_select))) {
            mNoteReference.setText(R.string.canon_note_reference);
        } else {
            mNoteReference.setText(R.string.hp_note_reference);
        }
        mRecycleView = rootView.findViewById(R.id.brand_model_recycler_view);
        // Vertical scrolling is turned off in this layout manager, so the rows do not scroll
        // inside the RecyclerView itself.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycleView.setLayoutManager(linearLayoutManager);
        mRecycleView.addItemDecoration(new HnDividerItemDecoration(mActivity, 1, mRecycleView));
        initModelList();
        CanonNoScreenAdapter adapter = new CanonNoScreenAdapter(mModelList, new CanonNoScreenAdapter.OnModelClickedListener() {
            @Override
            public void onItemClick(String model, int position) {
                Bundle bundle = new Bundle();
                Fragment newFragment = new BrandConfigGuideDetailFragment();
                // Indexes mModelList by the clicked position, which gives the same string as
                // model. For example, tapping the first canon row makes the title the
                // canon_connect_guide text, a space, then "E478 / E478R / MG3080".
                bundle.putString("title_key", getString(R.string.canon_connect_guide) + " " + mModelList.get(position));
                newFragment.setArguments(bundle);
                // false marks the flow as past the brand list, so a recreated activity does not
                // place BrandChooseFragment again.
                mActivity.replaceFragment(newFragment, false);
            }
        });
        mRecycleView.setAdapter(adapter);
        return rootView;
    }

    private void initModelList() {
        // Without this guard, each time the view is rebuilt on a return from the back stack the
        // models would be appended again and every row would be duplicated.
        if (mModelList.isEmpty()) {
            // Rows appear in the order they are added here, not in the order the constants are
            // declared.
            if (mTitle.equals(getString(R.string.canon_model_select))) {
                mModelList.add(CANON_E478);
                mModelList.add(CANON_E568);
                mModelList.add(CANON_G3800);
                mModelList.add(CANON_MG3680);
                mModelList.add(CANON_TS308);
                mModelList.add(CANON_IP8780);
            } else {
                mModelList.add(HP_2723);
                mModelList.add(HP_3636);
                mModelList.add(HP_310);
                mModelList.add(HP_136);
                mModelList.add(HP_M233);
                mModelList.add(HP_1005);
                mModelList.add(HP_M30);
                mModelList.add(HP_519);
            }
        }
    }
}
