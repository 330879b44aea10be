/*
 * Shows a help screen as an expandable list: each group is a section title from a string array,
 * and each child is a numbered step text. onCreate reads the cloud network-config switches for two
 * brands and, when both are off, drops the second section, so every position-based rule below
 * depends on mIsHideNoConfig. initData builds titles, icons and formatted summaries, hands them to
 * HelpListAdapter, expands every group and consumes group clicks so sections stay open. While
 * binding child rows, the adapter sets the shared mIndex and then asks getLocServiceTips to turn
 * part of the text into a blue link, either to the system location settings or to the brand
 * chooser, whose result may close this screen.
 */
package com.hihonor.print.ui.printer;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.print.config.CloudConfigManager;
import com.hihonor.print.password.brand.PrinterBrandChooseActivity;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.util.Util;
import com.hihonor.uikit.hniconpublicnotification.R;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HelpActivity extends PrintBaseActivity {
    /**
     * Child positions used to pick which step text gets a placeholder or link;
     * CHILD_BLE_BRAND_INDEX is only ever used as a value for mIndex, not as a list position.
     */
    private static final int CHILD_BLE_BRAND_INDEX = 3;
    private static final int CHILD_BRAND_INDEX = 2;

    private static final int CHILD_LOC_INDEX = 1;

    private static final String FINISH_ACTIVITY = "finish";

    /**
     * Group positions of the three sections when none is hidden; with mIsHideNoConfig the third
     * section moves to position 1, which is why hidden-mode checks compare against
     * TITLE_NOT_CONFIG_INDEX.
     */
    private static final int TITLE_BLUE_INDEX = 2;

    private static final int TITLE_CONFIG_INDEX = 0;

    private static final int TITLE_NOT_CONFIG_INDEX = 1;

    private ExpandableListView mExpandableListView;

    /**
     * Written by getChildView immediately before each getLocServiceTips call to choose the link
     * kind; only CHILD_LOC_INDEX selects the location-settings link, and any other value selects
     * the go-and-add link.
     */
    private int mIndex;

    private boolean mIsSupportCanon;

    private boolean mIsSupportHp;

    /**
     * True when neither brand's network config is enabled; onCreate computes it before initData,
     * which needs the final value to decide how many sections to build.
     */
    boolean mIsHideNoConfig = false;

    private void addTipIfNeed(List<String> keys, int index) {
        if (mIsHideNoConfig) {
            if (index == TITLE_NOT_CONFIG_INDEX) {
                keys.add(getResources().getString(R.string.go_and_add));
            }
        }
    }

    /**
     * Expects help_titles to hold at least three entries. Hidden mode removes position 1 from
     * titles and icons alike so the two lists stay aligned, and normal mode writes
     * summaryTitles[2]. Example: with three titles and mIsHideNoConfig true, keys becomes [title0,
     * title2] and summaryTitles holds the config and Bluetooth summary arrays.
     */
    private void initData() {
        ArrayList<String> keys = new ArrayList<>();

        String[] titles = getResources().getStringArray(R.array.help_titles);
        for (int i = 0; i < titles.length; i++) {
            keys.add(titles[i]);
        }
        Integer[] icon = {R.drawable.icsvg_public_wlan, R.drawable.icsvg_public_wlan_no, R.drawable.icsvg_public_bluetooth};
        List<Integer> iconList = new ArrayList<>();
        Collections.addAll(iconList, icon);
        if (mIsHideNoConfig) {
            keys.remove(1);
            iconList.remove(1);
        }
        // One summary array resource per remaining title, in the same order as keys.
        int[] summaryTitles = new int[keys.size()];
        summaryTitles[TITLE_CONFIG_INDEX] = R.array.help_summary_config;
        if (mIsHideNoConfig) {
            summaryTitles[TITLE_NOT_CONFIG_INDEX] = R.array.help_summary_bluetooth;
        } else {
            summaryTitles[TITLE_NOT_CONFIG_INDEX] = R.array.help_summary_not_config;
            summaryTitles[TITLE_BLUE_INDEX] = R.array.help_summary_bluetooth;
        }
        Map<String, List<String>> summaryValues = new HashMap<>();
        initSummary(summaryTitles, keys, summaryValues);
        final HelpListAdapter dataAdapter = new HelpListAdapter(keys, iconList, summaryValues, this);
        mExpandableListView.setAdapter(dataAdapter);
        mExpandableListView.setGroupIndicator(null);
        HelpListAdapter adp = null;
        if (mExpandableListView.getExpandableListAdapter() instanceof HelpListAdapter) {
            adp = (HelpListAdapter)mExpandableListView.getExpandableListAdapter();
        }
        if (adp != null) {
            // Expands every group once; together with the group click listener below, the sections
            // stay open, so isExpanded is normally true when rows are bound.
            for (int i = 0; i < adp.getGroupCount(); i++) {
                mExpandableListView.expandGroup(i);
            }
        }

        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true reports the click as handled, so the list never toggles the
                // group.
                return true;
            }
        });
    }

    /**
     * Pairs each title with its formatted step list; the loop stops at the shorter of the two
     * inputs, so a length mismatch cannot index past either.
     */
    private void initSummary(int[] summaryTitles, List<String> keys, Map<String, List<String>> summaryValues) {
        int titleLength = Math.min(summaryTitles.length, keys.size());
        for (int i = 0; i < titleLength; i++) {
            String key = keys.get(i);
            List<String> summaries =
                new ArrayList<>(Arrays.asList(getResources().getStringArray(summaryTitles[i])));
            for (int j = 0; j < summaries.size(); j++) {
                supportBrandSummary(summaries, i, j);
            }
            summaryValues.put(key, summaries);
        }
    }

    /**
     * Formats one step string in place, always passing index + 1 as the first argument so steps
     * count from 1 (child 0 shows 1, child 2 shows 3). Position 1 is the not-configured section in
     * normal mode and the Bluetooth section in hidden mode. In every branch the child at
     * CHILD_BRAND_INDEX of that section, or of TITLE_BLUE_INDEX, receives the go-and-add text as
     * its second argument so the adapter can later find and link it.
     */
    private void supportBrandSummary(List<String> summaries, int title, int index) {
        if (title == 1) {
            if (mIsHideNoConfig) {
                if (index == CHILD_BRAND_INDEX) {
                    summaries.set(index,
                        String.format(Locale.ROOT, summaries.get(index), index + 1, getResources().getString(R.string.go_and_add)));
                } else {
                    summaries.set(index, String.format(Locale.ROOT, summaries.get(index), index + 1));
                }
            } else {
                if (index == CHILD_LOC_INDEX) {
                    // The literal "%2$s" is passed as the second argument so the placeholder
                    // survives formatting; setPathBlue later finds it and swaps in the clickable
                    // location-settings path.
                    summaries.set(index, String.format(Locale.ROOT, summaries.get(index), index + 1, "%2$s"));
                } else if (index == CHILD_BRAND_INDEX) {
                    summaries.set(index, String.format(Locale.ROOT, summaries.get(index), index + 1, getString(R.string.go_and_add)));
                } else {
                    summaries.set(index, String.format(Locale.ROOT, summaries.get(index), index + 1));
                }
            }
        } else if (title == TITLE_BLUE_INDEX) {
            if (index == CHILD_BRAND_INDEX) {
                summaries.set(index,
                    String.format(Locale.ROOT, summaries.get(index), index + 1, getResources().getString(R.string.go_and_add)));
            } else {
                summaries.set(index, String.format(Locale.ROOT, summaries.get(index), index + 1));
            }
        } else {
            summaries.set(index, String.format(Locale.ROOT, summaries.get(index), index + 1));
        }
    }

    /**
     * The brand chooser is started for a result from the go-and-add link; if it returns an Intent
     * whose "finish" extra is true, the help screen closes as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            boolean isFinish = data.getBooleanExtra(FINISH_ACTIVITY, false);
            if (isFinish) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help);
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_help);
        Util.adjustCurvedScreenPadding(this, R.id.curved_padding_layout);
        mExpandableListView = findViewById(R.id.help_expandable_list);
        CloudConfigManager cloudConfig = CloudConfigManager.getInstance();
        // Both flags must be read before initData, because mIsHideNoConfig decides how many
        // sections are built.
        mIsSupportCanon = cloudConfig.isNetWorkConfigEnable("canon");
        mIsSupportHp = cloudConfig.isNetWorkConfigEnable("hp");
        mIsHideNoConfig = !mIsSupportCanon && !mIsSupportHp;
        initData();
    }

    /**
     * Global-layout listener that, once the text view has a width, rewraps its text by inserting
     * line separators between characters wherever the next character would pass the available
     * width.
     */
    public class OnTvGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private HwTextView mTextView;

        public OnTvGlobalLayoutListener(HwTextView tv) {
            mTextView = tv;
        }

        /**
         * Returns the text with separators inserted so no line is wider than the view's inner
         * width, except a line made of a single character that is already wider.
         */
        private String autoSplitText(final HwTextView tv) {
            final int needCheckWidthFlag = 0;
            final String rawText = tv.getText().toString();
            // 原文本
            final Paint tvPaint = tv.getPaint(); // paint，包含字体等信息

            // 控件可用宽度
            final float tvWidth =
                tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight();
            // Each existing line is handled separately, and lines that already fit are copied
            // whole.
            String[] rawList = rawText.split(System.lineSeparator());
            final StringBuilder sbNewText = new StringBuilder();
            for (String rawLine : rawList) {
                if (tvPaint.measureText(rawLine) <= tvWidth) {
                    sbNewText.append(rawLine);
                } else {
                    // 换行
                    float lineWidth = needCheckWidthFlag;
                    // Trace: with tvWidth 100 and characters 30 px wide, three characters sum to
                    // 90 and the fourth brings lineWidth to 120. A separator is then appended, cnt
                    // is stepped back so the same character is retried on the new line, and
                    // lineWidth restarts at 0.
                    for (int cnt = 0; cnt != rawLine.length(); ++cnt) {
                        char ch = rawLine.charAt(cnt);
                        // isLineEmpty lets the first character of a line through even when it
                        // alone is wider than tvWidth; without it, that character would be retried
                        // forever.
                        boolean isLineEmpty = lineWidth == needCheckWidthFlag;
                        lineWidth += tvPaint.measureText(String.valueOf(ch));
                        if (lineWidth <= tvWidth || isLineEmpty) {
                            sbNewText.append(ch);
                        } else {
                            sbNewText.append(System.lineSeparator());

                            --cnt;
                            lineWidth = needCheckWidthFlag;
                        }
                    }
                }
                // A separator follows every line, including the last one, which the step below
                // trims.
                sbNewText.append(System.lineSeparator());
            }

            // 把结尾多余的\n去掉
            if (!rawText.endsWith(System.lineSeparator())) {
                sbNewText.deleteCharAt(sbNewText.length() - 1);
            }
            return sbNewText.toString();
        }

        @Override
        public void onGlobalLayout() {
            // Removed first so the listener runs once; the setText below causes another layout
            // pass that would otherwise call it again.
            mTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            String newText = autoSplitText(mTextView);
            // An empty original text yields one empty line whose separator is then deleted, giving
            // an empty result that this check leaves unapplied.
            if (!TextUtils.isEmpty(newText)) {
                mTextView.setText(newText);
            }
        }
    }

    /**
     * Shared holder for both row kinds: group rows fill mTitle, mArrow, mIcon and mGroupDivider,
     * child rows fill mSummary and mChildDivider, and the rest stay null.
     */
    private class HelpViewHolder {
        HwImageView mArrow;

        View mChildDivider;

        View mGroupDivider;

        HwImageView mIcon;

        HwTextView mSummary;

        HwTextView mTitle;
    }

    /**
     * Link span that opens the system location settings screen; underline is turned off so the
     * link shows only by its color.
     */
    public class LocPathClickSpan extends ClickableSpan {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Adapter over parallel data: mKeyList gives the group order and the keys into mDatas, and
     * mGroupIconList holds one drawable per group at the same position. Out-of-range positions
     * yield empty results instead of exceptions.
     */
    private class HelpListAdapter extends BaseExpandableListAdapter {
        private static final int NEGATIVE_ONE = -1;

        private static final int ROTATION = 90;

        private final Map<String, List<String>> mDatas;

        private final Context mContext;

        private final List<String> mKeyList;

        private final List<Integer> mGroupIconList;

        HelpListAdapter(List<String> keys, List<Integer> groupIcon, Map<String, List<String>> datas, Context context) {
            this.mDatas = datas;
            this.mContext = context;
            this.mKeyList = keys;
            this.mGroupIconList = groupIcon;
        }

        /**
         * -1 means no icon, and getGroupView then leaves the image view as it was.
         */
        private int getGroupIcon(int groupPosition) {
            if (groupPosition < 0 || groupPosition >= mGroupIconList.size()) {
                return NEGATIVE_ONE;
            }
            return mGroupIconList.get(groupPosition);
        }

        /**
         * Builds the linked text from what the summary view currently shows, so the caller must
         * set the plain step text first. With mIndex at CHILD_LOC_INDEX it replaces the "%2$s"
         * placeholder with the location path. Otherwise it links from the first occurrence of the
         * go-and-add text to the end of the summary, so that text must be present; for a
         * 40-character summary with the phrase at 32, the span covers 32 to 40.
         */
        private SpannableStringBuilder getLocServiceTips(HwTextView mSummary) {
            SpannableStringBuilder locServiceUseBuilder =
                new SpannableStringBuilder(mSummary.getText());
            if (mIndex == CHILD_LOC_INDEX) {
                LocPathClickSpan locPathClickSpan = new LocPathClickSpan();
                String normalStr = getString(R.string.loc_service_path);
                setPathBlue(locServiceUseBuilder, "%2$s", normalStr, locPathClickSpan);
            } else {
                String helpTips = mSummary.getText().toString();
                int pos = helpTips.indexOf(HelpActivity.this.getResources().getString(R.string.go_and_add));
                int textEndNumber = helpTips.length();
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(HelpActivity.this, PrinterBrandChooseActivity.class);
                        // Request code 0; the result comes back through onActivityResult, which
                        // may finish this screen.
                        startActivityForResult(intent, 0);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };
                locServiceUseBuilder.setSpan(clickableSpan, pos, textEndNumber, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ForegroundColorSpan blueColorSpan = new ForegroundColorSpan(mContext.getColor(com.hihonor.uikit.hnbubble.R.color.magic_functional_blue));
                locServiceUseBuilder.setSpan(blueColorSpan, pos, textEndNumber, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return locServiceUseBuilder;
        }

        /**
         * Replaces the first occurrence of keyword with value and colors and links exactly the
         * inserted text. Example: a keyword at 10 and a value of 6 characters give a span from 10
         * to 16; strEnd uses the value's length because the span is applied after the replacement.
         */
        private void setPathBlue(SpannableStringBuilder stringBuilder, String keyword, String value,
            ClickableSpan mClickableSpan) {
            if (stringBuilder == null || keyword == null || value == null) {
                return;
            }
            if (stringBuilder.toString().contains(keyword)) {
                int strStart = stringBuilder.toString().indexOf(keyword);
                if (strStart < 0) {
                    return;
                }
                int strEnd = value.length() + strStart;
                stringBuilder.replace(strStart, strStart + keyword.length(), value);
                stringBuilder.setSpan(mClickableSpan, strStart, strEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan colorBlue = new ForegroundColorSpan(getColor(com.hihonor.uikit.hnbubble.R.color.magic_functional_blue));
                stringBuilder.setSpan(colorBlue, strStart, strEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * Only a summary equal to the go-and-add text as a whole turns blue; others get the
         * secondary text color and lose any click listener left on a recycled view.
         */
        private void setSummaryColor(HelpViewHolder holder, String summary, int groupPosition) {
            if (HelpActivity.this.getResources().getString(R.string.go_and_add).equals(summary)) {
                holder.mSummary.setTextColor(getColor(com.hihonor.uikit.hnbubble.R.color.magic_functional_blue));
            } else {
                holder.mSummary.setTextColor(getColor(com.hihonor.uikit.hwbutton.R.color.magic_color_text_secondary));
                holder.mSummary.setOnClickListener(null);
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition < 0 || groupPosition >= mKeyList.size()) {
                return 0;
            }
            List<String> values = mDatas.get(mKeyList.get(groupPosition));
            return values == null ? 0 : values.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return mKeyList.size();
        }

        @Override
        public String getGroup(int groupPosition) {
            String keyValue = "";
            if (groupPosition >= 0 && groupPosition < mKeyList.size()) {
                keyValue = mKeyList.get(groupPosition);
            }
            return keyValue;
        }

        /**
         * IDs are just positions, so they are not stable across data changes.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reuses convertView when its tag is a HelpViewHolder; a recycled view with another tag is
         * returned as it is, without binding.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HelpViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new HelpViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.help_group_item, parent, false);
                holder.mTitle = view.findViewById(R.id.help_title);
                holder.mArrow = view.findViewById(R.id.help_arrow);
                holder.mIcon = view.findViewById(R.id.help_icon);
                holder.mGroupDivider = view.findViewById(R.id.help_group_divider);
                view.setTag(holder);
            } else {
                Object helpViewHolder = convertView.getTag();
                if (!(helpViewHolder instanceof HelpViewHolder)) {
                    return convertView;
                }
                holder = (HelpViewHolder)helpViewHolder;
                view = convertView;
            }

            String title = getGroup(groupPosition);
            if (!TextUtils.isEmpty(title)) {
                holder.mTitle.setText(title);
            }

            if (isExpanded) {
                holder.mArrow.setImageResource(com.hihonor.uikit.hnbubble.R.drawable.icsvg_public_arrowup12);
            } else {
                holder.mArrow.setImageResource(com.hihonor.uikit.hnbubble.R.drawable.icsvg_public_arrowdown12);
            }

            // The group divider shows only under a collapsed group that is not the last one;
            // because initData expands every group, it is normally invisible.
            if (groupPosition != mKeyList.size() - 1 && isExpanded == false) {
                holder.mGroupDivider.setVisibility(View.VISIBLE);
            } else {
                holder.mGroupDivider.setVisibility(View.INVISIBLE);
            }

            int iconId = getGroupIcon(groupPosition);
            if (iconId != NEGATIVE_ONE) {
                holder.mIcon.setImageResource(iconId);
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
            View view;
            HelpViewHolder holder;
            if (convertView == null) {
                holder = new HelpViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.help_child_item, parent, false);
                holder.mSummary = view.findViewById(R.id.help_summary);
                holder.mChildDivider = view.findViewById(R.id.help_child_divider);
                view.setTag(holder);
            } else {
                Object helpViewHolder = convertView.getTag();
                if (!(helpViewHolder instanceof HelpViewHolder)) {
                    return convertView;
                }
                holder = (HelpViewHolder) helpViewHolder;
                view = convertView;
            }

            String summary = getChild(groupPosition, childPosition);
            if (!TextUtils.isEmpty(summary)) {
                holder.mSummary.setText(summary);
                // In hidden mode the only linked child is position 2 of group 1, and mIndex 3
                // makes getLocServiceTips take the go-and-add branch.
                if (mIsHideNoConfig) {
                    if (groupPosition == TITLE_NOT_CONFIG_INDEX && childPosition == TITLE_BLUE_INDEX) {
                        mIndex = TITLE_BLUE_INDEX + 1;
                        holder.mSummary.setText(getLocServiceTips(holder.mSummary));
                        holder.mSummary.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else {
                    // In normal mode three children get links: the location and brand steps of
                    // group 1 and position 2 of group 2. Only the first uses the location-settings
                    // path, and each sets mIndex before the call because getLocServiceTips reads
                    // it.
                    if (groupPosition == TITLE_NOT_CONFIG_INDEX && childPosition == CHILD_LOC_INDEX) {
                        mIndex = CHILD_LOC_INDEX;
                        holder.mSummary.setText(getLocServiceTips(holder.mSummary));
                        holder.mSummary.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    if (groupPosition == TITLE_NOT_CONFIG_INDEX && childPosition == CHILD_BRAND_INDEX) {
                        mIndex = CHILD_BRAND_INDEX;
                        holder.mSummary.setText(getLocServiceTips(holder.mSummary));
                        holder.mSummary.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    if (groupPosition == TITLE_BLUE_INDEX && childPosition == TITLE_BLUE_INDEX) {
                        mIndex = CHILD_BLE_BRAND_INDEX;
                        holder.mSummary.setText(getLocServiceTips(holder.mSummary));
                        holder.mSummary.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            }
            setSummaryColor(holder, summary, groupPosition);
            // The child divider appears only under the last child of a group that is not the last
            // group; with three children in group 0, only child 2 shows it.
            if (groupPosition == mKeyList.size() - 1 || childPosition != getChildrenCount(groupPosition) - 1) {
                holder.mChildDivider.setVisibility(View.INVISIBLE);
            } else {
                holder.mChildDivider.setVisibility(View.VISIBLE);
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Returns "" for an out-of-range position or a missing list, which getChildView treats as
         * nothing to set.
         */
        @Override
        public String getChild(int groupPosition, int childPosition) {
            if (groupPosition >= mKeyList.size() || groupPosition < 0) {
                return "";
            }
            List<String> summaryParas = mDatas.get(mKeyList.get(groupPosition));
            if (summaryParas == null || childPosition >= summaryParas.size() || childPosition < 0) {
                return "";
            }
            return summaryParas.get(childPosition);
        }
    }
}
