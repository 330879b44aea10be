/*
 * A device service: its id, title, error code, and three maps of properties, events and actions,
 * each keyed by id. It is serialized to JSON by the field annotations and to a Parcel in a fixed
 * order. The maps are final and created empty, so the Parcel constructor fills them in place with
 * readMap, and getProperties hands out the live map. Properties enter through the static
 * addProperty, keyed by the property's own id, or through setProperty under a key the caller
 * chooses.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.HashMap;
import java.util.Map;

import unnamed.DeviceManagerSdkLog;

public class Service extends DeepCloneable implements Parcelable {
    @JSONField(name = "serviceId")
    private String serviceId;
    @JSONField(name = "title")
    private String title;
    @JSONField(name = "properties")
    private final Map<String, Property> properties = new HashMap<>();
    @JSONField(name = "events")
    private final Map<String, Event> events = new HashMap<>();
    @JSONField(name = "actions")
    private final Map<String, Action> actions = new HashMap<>();
    @JSONField(name = "errorCode")
    private int errorCode;

    public Service() {
    }

    protected Service(Parcel in) {
        serviceId = in.readString();
        title = in.readString();
        // Each map is read with the loader of its value class so the Property, Event and Action
        // values can be rebuilt. The order properties, events, actions must match writeToParcel.
        in.readMap(properties, Property.class.getClassLoader());
        in.readMap(events, Event.class.getClassLoader());
        in.readMap(actions, Action.class.getClassLoader());
        errorCode = in.readInt();
    }

    public static final Creator<Service> CREATOR = new Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel in) {
            return new Service(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };

    /**
     * Keys by property.getPropertyId(), so a second property with the same id replaces the first,
     * and a null id becomes a null key, which HashMap accepts. A null property adds nothing.
     * ModeConsumer uses this method to fill a service.
     */
    public static void addProperty(Service service, Property property) {
        if (property != null) {
            service.properties.put(property.getPropertyId(), property);
        } else {
            service.getClass();
        }
    }

    public final Map<String, Property> getProperties() {
        return this.properties;
    }

    public final String getServiceId() {
        return this.serviceId;
    }

    /**
     * Unlike addProperty, the key comes from the caller and need not equal the property's own id.
     * A null or empty key, or a null property, is only logged and leaves the map unchanged; for
     * example, setProperty("", p) stores nothing.
     */
    public final void setProperty(String propertyId, Property property) {
        if (TextUtils.isEmpty(propertyId) || property == null) {
            DeviceManagerSdkLog.error("Service", "setProperty: invalid args");
        } else {
            this.properties.put(propertyId, property);
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return "{svcId=" + serviceId +
                ", properties=" + properties +
                ", evnts=" + events +
                ", acts=" + actions +
                ", title=" + title +
                ", errCode=" + errorCode + '}';
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceId);
        dest.writeString(title);
        dest.writeMap(properties);
        dest.writeMap(events);
        dest.writeMap(actions);
        dest.writeInt(errorCode);
    }
}
