/*
 * Schema for one service within a product: id, index, title, description, and typed lists of
 * PropertyModel, EventModel and ActionModel entries, mapped to JSON keys such as propertyList. Its
 * parcel writes the scalars first and then each list through writeTypedList. The Parcel
 * constructor reads them back in the same order using each element type's CREATOR, so no class
 * loader is involved.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.List;

import unnamed.TextBuilders;

public class ServiceModel extends DeepCloneable implements Parcelable {

    @JSONField(name = "id")
    private String serviceId;
    @JSONField(name = "title")
    private String title;
    @JSONField(name = "description")
    private String description;
    @JSONField(name = "propertyList")
    private List<PropertyModel> propertyModelList;
    @JSONField(name = "eventList")
    private List<EventModel> eventModelList;
    @JSONField(name = "actionList")
    private List<ActionModel> actionModelList;
    @JSONField(name = "index")
    private int index;

    public ServiceModel() {
    }

    protected ServiceModel(Parcel in) {
        serviceId = in.readString();
        index = in.readInt();
        title = in.readString();
        description = in.readString();
        // The three lists are read in the order they were written, each with the CREATOR of the
        // element type that writeTypedList put in that slot.
        propertyModelList = in.createTypedArrayList(PropertyModel.CREATOR);
        eventModelList = in.createTypedArrayList(EventModel.CREATOR);
        actionModelList = in.createTypedArrayList(ActionModel.CREATOR);
    }

    public static final Creator<ServiceModel> CREATOR = new Creator<ServiceModel>() {
        @Override
        public ServiceModel createFromParcel(Parcel in) {
            return new ServiceModel(in);
        }

        @Override
        public ServiceModel[] newArray(int size) {
            return new ServiceModel[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("{svcId=").append(serviceId)
            .append(", idx=").append(index)
            .append(", title=").append(title)
            .append(", des=").append(description)
            .append(", pModList=").append(propertyModelList)
            .append(", evntModList=").append(eventModelList)
            .append(", actModList=");
        // The action list and the closing brace are passed to TextBuilders.appendListChar together
        // with the builder, and that call supplies the returned string.
        return TextBuilders.appendListChar(sb, actionModelList, '}');
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceId);
        dest.writeInt(index);
        dest.writeString(title);
        dest.writeString(description);
        // writeTypedList writes each element's fields without a class name, so the reader must
        // already know the type of each slot, as the Parcel constructor does.
        dest.writeTypedList(propertyModelList);
        dest.writeTypedList(eventModelList);
        dest.writeTypedList(actionModelList);
    }
}
