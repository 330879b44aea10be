/*
 * Stand-in for the vendor framework's CapsuleData: what the status-bar capsule of a notification
 * shows (template, icon, colour, texts, status-bar data).
 */
package com.hihonor.android.app;

import android.os.Bundle;

public class CapsuleData {
    private String statusBarTemplate;

    private String iconName;

    private String iconDarkName;

    private int brandColor;

    private String[] mainContent;

    private String[] subContent;

    private ExtraData extraData;

    public void setStatusBarTemplate(String template) {
        statusBarTemplate = template;
    }

    public void setIcon(String iconName, String iconDarkName) {
        this.iconName = iconName;
        this.iconDarkName = iconDarkName;
    }

    public void setBrandColor(int color) {
        brandColor = color;
    }

    public void setMainContent(String[] content) {
        mainContent = content;
    }

    public void setSubContent(String[] content) {
        subContent = content;
    }

    public void setExtraData(ExtraData extraData) {
        this.extraData = extraData;
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("statusBarTemplate", statusBarTemplate);
        bundle.putString("icon", iconName);
        bundle.putString("iconDark", iconDarkName);
        bundle.putInt("brandColor", brandColor);
        bundle.putStringArray("mainContent", mainContent);
        bundle.putStringArray("subContent", subContent);
        if (extraData != null && extraData.statusBarData != null) {
            bundle.putString("businessName", extraData.statusBarData.businessName);
            bundle.putBoolean("clickOpenActivity", extraData.statusBarData.clickOpenActivity);
        }
        return bundle;
    }

    public static class ExtraData {
        private StatusBarData statusBarData;

        public void setStatusBarData(StatusBarData data) {
            statusBarData = data;
        }
    }

    public static class StatusBarData {
        private String businessName;

        private boolean clickOpenActivity;

        public void setBusinessName(String name) {
            businessName = name;
        }

        public void setClickOpenActivity(boolean open) {
            clickOpenActivity = open;
        }
    }
}
