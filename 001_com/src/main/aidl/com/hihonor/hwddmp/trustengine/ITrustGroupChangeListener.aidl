package com.hihonor.hwddmp.trustengine;

/**
 * Hears changes of the trust groups: a group created or removed, members added or gone.
 */
interface ITrustGroupChangeListener {
    void onGroupCreate(String groupId, int groupType);

    void onGroupRemove(String groupId, int groupType);

    void onMemberAddedIn(String groupId, int groupType, in List<String> memberList);

    void onMemberExit(String groupId, int groupType, in List<String> memberList);
}
