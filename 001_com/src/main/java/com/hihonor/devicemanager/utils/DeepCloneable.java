package com.hihonor.devicemanager.utils;

import com.alibaba.fastjson.JSON;

/**
 * Base of the device model classes: a copy that shares nothing with the original, made through
 * their JSON form.
 */
public abstract class DeepCloneable {
    @SuppressWarnings("unchecked")
    public <T extends DeepCloneable> T deepClone() {
        return (T) JSON.parseObject(JSON.toJSONString(this), getClass());
    }
}
