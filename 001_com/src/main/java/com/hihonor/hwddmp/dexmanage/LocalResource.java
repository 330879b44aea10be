/*
 * Holds one product's local resource record: the product, resource and version ids, a device
 * count, a ResourceState, a timestamp and the unchecked-environment flag. The record converts to
 * and from a JSON string. LocalResourceManager stores that string in SharedPreferences and
 * rebuilds the object with fromJson on each read, so every read gives a fresh object. Only the
 * device count is atomic; the other fields are plain and unsynchronized.
 */
package com.hihonor.hwddmp.dexmanage;

import android.text.TextUtils;

import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;

/**
 * 本地资源定义类
 *
 */
public class LocalResource {
    private static final String TAG = "LocalResource";

    /**
     * These short keys are the stored format; renaming one makes existing records read back with
     * defaults for that field.
     */
    private static final String KEY_PROD_ID = "PID";

    private static final String KEY_RES_ID = "RID";

    private static final String KEY_VER_ID = "VID";

    private static final String KEY_DEV_NUM = "DEVNUM";

    private static final String KEY_STATE = "STATE";

    private static final String KEY_TIME = "TIME";

    private static final String KEY_UNCHECKED = "UNCHECKED";

    private String productId = null;

    private String resourceId = null;

    private String versionId = null;

    /**
     * Atomic so that an increase or decrease is a single step. Nothing here keeps it from going
     * below zero.
     */
    private AtomicInteger devNum = new AtomicInteger();

    private ResourceState state = ResourceState.UNKNOWN;

    /**
     * -1 means no time has been set; it is also the fromJson default.
     */
    private long timestamp = -1;

    private boolean unchecked;

    /**
     * 自减操作，返回该数字减一之后的值
     *
     * @return 减后的设备数
     */
    public int decreaseDevNum() {
        // Example: a count of 1 becomes 0, and 0 is returned.
        return devNum.decrementAndGet();
    }

    /**
     * 解析方法，将Json字符串解析成类对象
     *
     * @param content 字符串
     */
    public void fromJson(String content) {
        // Empty content leaves every field at its current value.
        if (TextUtils.isEmpty(content)) {
            LogUtil.e(TAG, "fromJson: invalid fields");
            return;
        }

        try {
            // Only this constructor throws JSONException, so text that is not a JSON object sets
            // no field at all. The opt getters below fill defaults for missing keys: empty ids,
            // device count -1, time -1 and unchecked false.
            JSONObject object = new JSONObject(content);
            setProductId(object.optString(KEY_PROD_ID, ""));
            setResourceId(object.optString(KEY_RES_ID, ""));
            setVersionId(object.optString(KEY_VER_ID, ""));
            setDevNum(object.optInt(KEY_DEV_NUM, -1));
            // The state is stored as an integer and mapped back through ResourceState.valueOf,
            // with -1 passed when the key is absent.
            setResourceState(ResourceState.valueOf(object.optInt(KEY_STATE, -1)));
            setTimestamp(object.optLong(KEY_TIME, -1));
            setUnchecked(object.optBoolean(KEY_UNCHECKED, false));
        } catch (JSONException exception) {
            LogUtil.e(TAG, ExceptionFormatter.appendException(exception,
                    new StringBuilder("fromJson:")));
        }
    }

    /**
     * 获取设备数
     *
     * @return devNum
     */
    public int getDevNum() {
        return devNum.get();
    }

    /**
     * 获取产品ID
     *
     * @return productId
     */
    public String getProductId() {
        return productId;
    }

    /**
     * 获取ResourceId
     *
     * @return resourceId
     */
    public String getResourceId() {
        return resourceId;
    }

    /**
     * 获取资源状态
     *
     * @return ResourceState state
     */
    public ResourceState getResourceState() {
        return state;
    }

    /**
     * 获取时间戳
     *
     * @return 时间戳
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * 获取版本ID
     *
     * @return versionId
     */
    public String getVersionId() {
        return versionId;
    }

    /**
     * 自增操作，返回该数加一之后的值
     *
     * @return 自增后的设备数
     */
    public int increaseDevNum() {
        return devNum.incrementAndGet();
    }

    /**
     * 检查资源文件正确性标记
     *
     * @return unchecked 检查结果标识
     */
    public boolean isUnchecked() {
        return unchecked;
    }

    /**
     * 自定义设置设备数
     *
     * @param devNum 输入参数
     */
    public void setDevNum(int devNum) {
        this.devNum.set(devNum);
    }

    /**
     * 自定义设置产品ID
     *
     * @param productId 输入参数
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * 自定义设置资源ID
     *
     * @param resourceId 输入参数
     */
    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * 自定义设置资源状态
     *
     * @param state 输入参数
     */
    public void setResourceState(ResourceState state) {
        this.state = state;
    }

    /**
     * 时间戳
     *
     * @param timestamp 时间戳
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 检查结果设置
     *
     * @param unchecked  资源文件是否正确
     */
    public void setUnchecked(boolean unchecked) {
        this.unchecked = unchecked;
    }

    /**
     * 自定义设置设备版本ID
     *
     * @param versionId 输入参数
     */
    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    /**
     * 解析方法，将类对象解析成Json字符串
     *
     * @return Json字符串
     */
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null id is left out and
            // fromJson reads it back as an empty string.
            object.put(KEY_PROD_ID, getProductId());
            object.put(KEY_RES_ID, getResourceId());
            object.put(KEY_VER_ID, getVersionId());
            object.put(KEY_DEV_NUM, getDevNum());
            // Written as ResourceState's integer value, the form fromJson reads back.
            object.put(KEY_STATE, getResourceState().getValue());
            object.put(KEY_TIME, getTimestamp());
            object.put(KEY_UNCHECKED, unchecked);
        } catch (JSONException exception) {
            LogUtil.e(TAG, ExceptionFormatter.appendException(exception,
                    new StringBuilder("toJson:")));
        }

        return object.toString();
    }

    @Override
    public String toString() {
        // Compact log form, for example [LocalResource]P=p1 R=r1 V=v1 N=2 S=<state> T=<time>
        // C=false.
        return new StringBuilder("[").append(TAG)
                .append("]")
                .append("P=").append(getProductId()).append(" ")
                .append("R=").append(getResourceId()).append(" ")
                .append("V=").append(getVersionId()).append(" ")
                .append("N=").append(getDevNum()).append(" ")
                .append("S=").append(getResourceState()).append(" ")
                .append("T=").append(getTimestamp()).append(" ")
                .append("C=").append(isUnchecked()).toString();
    }
}
