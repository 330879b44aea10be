/*
 * Holds one action exchanged with a device: identifiers, a description, input and output
 * ActionData lists, an error code and a cache setting. Fastjson maps each field to the JSON key
 * named in its @JSONField annotation, and the Parcelable methods carry the same fields between
 * processes. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * because a parcel stores no field names.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.ArrayList;
import java.util.List;

public class Action extends DeepCloneable implements Parcelable {

    @JSONField(name = "actionId")
    private String actionId;

    @JSONField(name = "actionName")
    private String actionName;

    @JSONField(name = "actionDescription")
    private String actionDescription;

    /**
     * Starts as an empty list because the Parcel constructor fills it in place with readTypedList,
     * which needs an existing list to add to.
     */
    @JSONField(name = "inData")
    private List<ActionData> inData = new ArrayList<>();

    @JSONField(name = "outData")
    private List<ActionData> outData = new ArrayList<>();

    @JSONField(name = "errcode")
    private int errcode;

    /**
     * Stays -1 when neither JSON nor a parcel supplies a value.
     */
    @JSONField(name = "useCache")
    private int useCache = -1;

    @Override
    public final int describeContents() {
        return 0;
    }

    public Action() {
    }

    @Override
    public final String toString() {
        // Uses shortened labels such as actId and actNm, not the JSON keys, so log text will not
        // match the JSON form.
        return "{" +
                "actId=" + this.actionId +
                ", actNm=" + this.actionName +
                ", actDes=" + this.actionDescription +
                ", inData=" + this.inData +
                ", outData=" + this.outData +
                ", errCode=" + this.errcode +
                ", useCache=" + this.useCache +
                '}';
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Writes id, name, description, inData, outData, errcode and then useCache; the Parcel
        // constructor reads them back in exactly this order.
        dest.writeString(actionId);
        dest.writeString(actionName);
        dest.writeString(actionDescription);
        dest.writeTypedList(this.inData);
        dest.writeTypedList(this.outData);
        dest.writeInt(this.errcode);
        dest.writeInt(this.useCache);
    }

    protected Action(Parcel in) {
        actionId = in.readString();
        actionName = in.readString();
        actionDescription = in.readString();
        in.readTypedList(this.inData, ActionData.CREATOR);
        in.readTypedList(this.outData, ActionData.CREATOR);
        this.errcode = in.readInt();
        this.useCache = in.readInt();
    }

    /**
     * Lets the framework rebuild an Action, or an array of them, from a parcel.
     */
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
}
