package com.hihonor.hwddmp.deviceinfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A trust group a device belongs to, read from the group JSON of the trust engine
 * ("groupId", "groupType").
 */
public class GroupInfo {
    private final String groupId;

    private final int groupType;

    /**
     * A missing group id leaves it null; a missing or non-numeric group type is invalid JSON.
     */
    public GroupInfo(JSONObject json) throws JSONException {
        this.groupId = json.optString("groupId", null);
        this.groupType = json.getInt("groupType");
    }

    public String getGroupId() {
        return groupId;
    }

    public int getGroupType() {
        return groupType;
    }

    /**
     * Log form of a group list: each id shortened for printing, with its type.
     */
    public static String toSecureString(List<GroupInfo> groups) {
        if (groups == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("[");
        for (GroupInfo group : groups) {
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append('{').append(DeviceInfoUtils.toFrontHalfStrForPrint(group.groupId)).append(':')
                .append(group.groupType).append('}');
        }
        return builder.append(']').toString();
    }
}
