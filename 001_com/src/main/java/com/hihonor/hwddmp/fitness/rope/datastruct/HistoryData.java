package com.hihonor.hwddmp.fitness.rope.datastruct;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rope sessions stored on the rope, one page of them; hasMoreData tells that more follow.
 */
public class HistoryData extends BaseRopeData {
    private static final int TYPE_HISTORY_DATA = 5;

    public HistoryData() {
        super(TYPE_HISTORY_DATA);
    }

    public void setHasMoreData(boolean hasMoreData) {
        putValue("hasMoreData", hasMoreData);
    }

    public void setHistoryDataList(ArrayList<HistoryDataItem> historyDataList) {
        ArrayList<HashMap<String, Object>> items = new ArrayList<>(historyDataList.size());
        for (HistoryDataItem item : historyDataList) {
            items.add(item.getFitnessHashMap());
        }
        putValue("historyDataList", items);
    }
}
