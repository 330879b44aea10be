/*
 * Models one action as an id, a name, a description, a list of input parameters, a list of output
 * parameters and an error code, and carries it over Android parcels and through fastjson under the
 * annotated field names. Parameters are stored as ActionData, but callers can read and write them
 * as Property lists instead: the *Properties methods copy each entry's property id and value into
 * a new list in either direction, so those lists are detached from the action. The parcel
 * constructor must read the fields in exactly the order writeToParcel writes them.
 */
package com.hihonor.hwddmp.control.meta;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.utils.DeepClone;

import java.util.ArrayList;
import java.util.List;

public class Action extends DeepClone implements Parcelable {
    /**
     * actionId
     * <p>
     * 对应每个Action的唯一ID，字符串格式
     */
    @JSONField(name = "actionId")
    private String actionId;

    @JSONField(name = "actionName")
    private String actionName;

    @JSONField(name = "actionDescription")
    private String actionDescription;

    @JSONField(name = "inData")
    private List<ActionData> inData = new ArrayList<>();

    @JSONField(name = "outData")
    private List<ActionData> outData = new ArrayList<>();

    @JSONField(name = "errcode")
    private int errcode;

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    public Action() {
    }

    public Action(String actionId) {
        this.actionId = actionId;
    }

    public Action(int errcode, String actionId) {
        this.errcode = errcode;
        this.actionId = actionId;
    }

    protected Action(Parcel in) {
        // Order must mirror writeToParcel: three strings, then inData, then outData, then errcode.
        // Any reordering shifts every later field.
        actionId = in.readString();
        actionName = in.readString();
        actionDescription = in.readString();
        in.readTypedList(inData, ActionData.CREATOR);
        in.readTypedList(outData, ActionData.CREATOR);
        errcode = in.readInt();
    }

    public String getActionDescription() {
        return actionDescription;
    }

    public String getActionId() {
        return actionId;
    }

    public String getActionName() {
        return actionName;
    }

    public int getErrcode() {
        return errcode;
    }

    public List<ActionData> getInData() {
        return inData;
    }

    /**
     * 获取属性对应数组
     *
     * @return 属性数组
     */
    @NonNull
    public List<Property> getInDataProperties() {
        // Builds a fresh list with one Property per ActionData, in inData order; each entry's
        // index is not carried over. An empty inData gives an empty list. Changes to the result do
        // not reach this action.
        List<Property> result = new ArrayList<>();

        for (ActionData data:inData) {
            result.add(new Property(data.getPropertyId(), data.getValue()));
        }

        return result;
    }

    public List<ActionData> getOutData() {
        return outData;
    }

    /**
     * 获取属性对应数组
     *
     * @return 属性数组
     */
    @NonNull
    public List<Property> getOutDataProperties() {
        // Same conversion as getInDataProperties, applied to outData.
        List<Property> result = new ArrayList<>();

        for (ActionData data:outData) {
            result.add(new Property(data.getPropertyId(), data.getValue()));
        }

        return result;
    }

    public void setActionDescription(String actionDescription) {
        this.actionDescription = actionDescription;
    }

    /**
     * 设置Id
     *
     * @param actionId id
     */
    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public void setInData(List<ActionData> inData) {
        // The caller's list becomes this action's own list, so later changes to it show through
        // here and in the parcel.
        this.inData = inData;
    }

    /**
     * 通过属性数组设置inData
     *
     * @param properties 属性数组
     */
    public void setInDataProperties(@NonNull List<Property> properties) {
        // Null entries are skipped, so [p1, null, p2] yields two ActionData. Each new entry keeps
        // index 0, and the whole inData list is replaced rather than appended to.
        List<ActionData> list = new ArrayList<>();

        for (Property pro:properties) {
            if (pro != null) {
                list.add(new ActionData(pro.getPropertyId(), pro.getPropertyValue()));
            }
        }

        this.inData = list;
    }

    public void setOutData(List<ActionData> outData) {
        this.outData = outData;
    }

    /**
     * 通过属性数组设置outData
     *
     * @param properties 属性数组
     */
    public void setOutDataProperties(@NonNull List<Property> properties) {
        // Mirrors setInDataProperties, replacing outData.
        List<ActionData> list = new ArrayList<>();

        for (Property pro:properties) {
            if (pro != null) {
                list.add(new ActionData(pro.getPropertyId(), pro.getPropertyValue()));
            }
        }

        this.outData = list;
    }

    @NonNull
    @Override
    public String toString() {
        return "Action{" +
                "actionId='" + actionId + '\'' +
                ", actionName='" + actionName + '\'' +
                ", actionDescription='" + actionDescription + '\'' +
                ", inData=" + inData +
                ", outData=" + outData +
                ", errcode=" + errcode +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the parcel layout that the Parcel constructor reads back.
        dest.writeString(actionId);
        dest.writeString(actionName);
        dest.writeString(actionDescription);
        dest.writeTypedList(inData);
        dest.writeTypedList(outData);
        dest.writeInt(errcode);
    }
}
