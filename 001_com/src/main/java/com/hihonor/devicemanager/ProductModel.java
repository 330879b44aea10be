/*
 * Product description holding an id, three descriptive strings, a version and a list of
 * ServiceModel entries, mapped to JSON keys such as prdID and serviceList. It parcels six fields
 * in a fixed order and rebuilds them in the same order.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.ArrayList;
import java.util.List;

public class ProductModel extends DeepCloneable implements Parcelable {
    @JSONField(name = "prdID")
    private String productId;
    @JSONField(name = "basicInfo")
    private String basicInfo;
    @JSONField(name = "title")
    private String title;
    @JSONField(name = "description")
    private String description;
    /**
     * Objects from the no-arg constructor start with an empty list; the Parcel constructor
     * replaces it with the list that readArrayList returns.
     */
    @JSONField(name = "serviceList")
    private List<ServiceModel> serviceModelList = new ArrayList<>();
    @JSONField(name = "version")
    private String version;

    public ProductModel() {
    }

    protected ProductModel(Parcel in) {
        productId = in.readString();
        basicInfo = in.readString();
        title = in.readString();
        description = in.readString();
        // writeList stores each ServiceModel as a Parcelable value, and the loader passed here is
        // what lets readArrayList find ServiceModel's CREATOR for every element.
        serviceModelList = in.readArrayList(ServiceModel.class.getClassLoader());
        version = in.readString();
    }

    public static final Creator<ProductModel> CREATOR = new Creator<ProductModel>() {
        @Override
        public ProductModel createFromParcel(Parcel in) {
            return new ProductModel(in);
        }

        @Override
        public ProductModel[] newArray(int size) {
            return new ProductModel[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return "{prodId=" + productId +
                ", ver=" + version + '}';
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(basicInfo);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeList(serviceModelList);
        dest.writeString(version);
    }
}
