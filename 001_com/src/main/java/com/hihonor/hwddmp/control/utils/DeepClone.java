package com.hihonor.hwddmp.control.utils;

/**
 * Base of the profile model classes: a copy that shares nothing with the original, made through
 * their JSON form.
 */
public abstract class DeepClone {
    @SuppressWarnings("unchecked")
    public <T extends DeepClone> T deepClone() {
        return (T) JsonUtils.readObjectFromJson(JsonUtils.readJsonFromObject(this), getClass());
    }
}
