/*
 * Holds one preview setting as two parallel lists, display labels in mSelectList and typed values
 * in mValueList, plus a selected index into them. Callers read the current value and its label.
 * Subclasses supply onClickInner, which runs once at the end of init and again after each index
 * change through onClick. init must therefore run before getCurrentValue or getSummary is used.
 */
package com.hihonor.print.ui.preview.settings.item;

import java.util.ArrayList;
import java.util.List;

public abstract class PreviewSettingBaseItem<T> {
    protected int mSettingType;
    protected List<String> mSelectList;
    protected List<T> mValueList = new ArrayList<>();
    protected int mSelectPosition = 0;
    private String mTitle;

    private final static int INVALID_POSITION = -1;

    /**
     * A null label list, or one with a single entry, leaves nothing to choose, so the item is not
     * clickable.
     */
    public boolean canClick() {
        return null != mSelectList && mSelectList.size() > 1;
    }

    public T getCurrentValue() {
        // Throws if mSelectPosition is outside mValueList, for example when init was given an
        // empty value list.
        return mValueList.get(mSelectPosition);
    }

    public List<String> getSelectList() {
        return mSelectList;
    }

    public int getSelectPosition() {
        return mSelectPosition;
    }

    public int getSettingType() {
        return mSettingType;
    }

    public String getSummary() {
        return getValueString(mValueList.get(mSelectPosition));
    }

    public String getTitle() {
        return mTitle;
    }

    public int getValueIndex(T value) {
        return mValueList.indexOf(value);
    }

    public List<T> getValueList() {
        return mValueList;
    }

    protected String getValueString(T value) {
        // Bounded by the shorter list, so a value past the end of the labels falls back to
        // toString; with 3 values and 2 labels, a match at index 2 returns value.toString().
        for (int i = 0; i < Math.min(mValueList.size(), mSelectList.size()); i++) {
            if (mValueList.get(i).equals(value)) {
                return mSelectList.get(i);
            }
        }
        return value.toString();
    }

    protected void init(String title, List<String> selectList, int settingType, List<T> valueList) {
        mTitle = title;
        mSelectList = selectList;
        mSettingType = settingType;
        // Clearing first makes a repeated init replace the values instead of appending to them.
        mValueList.clear();
        mValueList.addAll(valueList);
        onClickInner();
    }

    protected abstract void onClickInner();

    public void onClick(int index) {
        mSelectPosition = index;
        onClickInner();
    }

    public void setSelectList(List<String> selectList) {
        mSelectList = selectList;
    }

    public void setSelectPosition(int selectPosition) {
        mSelectPosition = selectPosition;
    }

    public void setSettingType(int settingType) {
        mSettingType = settingType;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setValueList(List<T> result) {
        mValueList.clear();
        mValueList.addAll(result);
    }

    public void onClick(T value) {
        // Matches by equals; a value not in the list leaves the selection unchanged and skips
        // onClickInner.
        int index = mValueList.indexOf(value);
        if (index != INVALID_POSITION) {
            onClick(index);
        }
    }
}
