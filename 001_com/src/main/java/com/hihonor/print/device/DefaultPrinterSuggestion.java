/*
 * Holds one suggestion for the default printer: a source code, a nullable printer id and a setting
 * time. Instances are built only through Builder, which copies its three fields into a new object
 * whose fields have no setters. equals and hashCode use all three fields, while isUsefulSuggestion
 * only checks that an id is present.
 */
package com.hihonor.print.device;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.hihonor.print.PrinterId;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

/**
 * 默认打印机建议
 *
 * <p>记录上一次设置打印机方式，以及设置默认的打印机编码和时间
 *
 */
public class DefaultPrinterSuggestion {
    /**
     * 上次设置为默认的打印机的来源
     *
     * <p>1、SOURCE_CACHE 记录了借助缓存找到的打印机，2、SOURCE_USER_SELECT
     * 记录了用户手动选择的打印机，3、SOURCE_SELF_FOUND_CONNECTED 系统自己找到的打印机(已连接) 4、SOURCE_SELF_FOUND_ONLINE
     * 系统自己找到的打印机(在线)
     *
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PRINTER_SOURCE_CACHE, PRINTER_SOURCE_USER_SELECT,
            PRINTER_SOURCE_SELF_FOUND_CONNECTED, PRINTER_SOURCE_SELF_FOUND_ONLINE})
    public @interface DefaultPrinterSource {
    }

    /**
     * 缓存中记录的打印机
     */
    public static final int PRINTER_SOURCE_CACHE = 1;

    /**
     * 用户手动选择的打印机
     */
    public static final int PRINTER_SOURCE_USER_SELECT = 2;

    /**
     * 系统自己找到的已经连接的打印机
     */
    public static final int PRINTER_SOURCE_SELF_FOUND_CONNECTED = 3;

    /**
     * 系统自己找到的在线的打印机
     */
    public static final int PRINTER_SOURCE_SELF_FOUND_ONLINE = 4;

    /**
     * Meant to hold one of the PRINTER_SOURCE_* values, but it is 0 when the builder never set a
     * source.
     */
    private int mSource;
    /**
     * 最近设置的打印机
     */
    @Nullable
    private PrinterId mDefaultPrinterId;

    /**
     * Stored exactly as passed to setTime; 0 if it was never set.
     */
    private long mSettingTimeInMillis;

    /**
     * Copies the builder's values, so later builder calls do not change an instance that was
     * already built.
     */
    private DefaultPrinterSuggestion(Builder builder) {
        mSource = builder.mSource;
        mDefaultPrinterId = builder.mPrinterId;
        mSettingTimeInMillis = builder.mSettingTimeInMillis;
    }

    /**
     * 默认打印机建议是否有用
     *
     * @param suggestion 默认打印机提示
     * @return true 是有用的建议，false，无用的建议
     */
    public static boolean isUsefulSuggestion(DefaultPrinterSuggestion suggestion) {
        // Source and time are ignored here, so a suggestion built without setPrinterId is never
        // useful.
        return suggestion != null && suggestion.mDefaultPrinterId != null;
    }

    /**
     * 是否相同的打印机建议
     *
     * @param defaultPrinterSuggestion 默认打印机建议
     * @return true 相同，false 不同
     */
    @Override
    public boolean equals(Object defaultPrinterSuggestion) {
        // All three fields must match, so two suggestions for the same printer with different
        // setting times are not equal. Objects.equals treats two null ids as equal.
        return (defaultPrinterSuggestion instanceof DefaultPrinterSuggestion)
                && (this.mSource
                == ((DefaultPrinterSuggestion) defaultPrinterSuggestion).mSource)
                && (Objects.equals(
                this.mDefaultPrinterId,
                ((DefaultPrinterSuggestion) defaultPrinterSuggestion).mDefaultPrinterId))
                && this.mSettingTimeInMillis
                == ((DefaultPrinterSuggestion) defaultPrinterSuggestion)
                .mSettingTimeInMillis;
    }

    /**
     * 获取默认的打印机id
     *
     * @return 默认的打印机id
     */
    public PrinterId getDefaultPrinterId() {
        return mDefaultPrinterId;
    }

    /**
     * 获取默认的打印机来源
     *
     * @return 默认的打印机来源
     */
    public int getDefaultPrinterSource() {
        return mSource;
    }

    /**
     * 获取设置默认打印机的时间
     *
     * @return 设置时间的时间戳
     */
    public long getSettingTimeInMillis() {
        return mSettingTimeInMillis;
    }

    /**
     * 根据来源、打印机id及设置时间计算hashcode
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal suggestions give equal hash codes.
        return Objects.hash(mSource, mDefaultPrinterId, mSettingTimeInMillis);
    }

    /**
     * 默认打印机建议的描述信息
     *
     * @return 来源、打印机id及设置时间
     */
    @Override
    public String toString() {
        // The parts have no separators between them; for example, source 2 with a null id and time
        // 0 prints "Source=2PrinterId=nullTime=0".
        return "Source=" + mSource
                + "PrinterId="
                + mDefaultPrinterId
                + "Time="
                + mSettingTimeInMillis;
    }

    /**
     * 打印机默认建议描述类
     */
    public static final class Builder {
        /**
         * Fields start at 0 and null until their setters are called.
         */
        private int mSource;

        @Nullable
        private PrinterId mPrinterId;

        private long mSettingTimeInMillis;

        public Builder() {}

        /**
         * 设置设置默认的打印机id
         *
         * @param printerId 打印机的id
         * @return 当前构造者对象
         */
        public Builder setPrinterId(@Nullable PrinterId printerId) {
            this.mPrinterId = printerId;
            return this;
        }

        /**
         * 设置打印机的来源
         *
         * @param source 打印机来源
         * @return 构造者信息
         */
        public Builder setPrinterSource(@DefaultPrinterSource int source) {
            // @DefaultPrinterSource is a source-retention IntDef, so the value is checked only by
            // lint and is stored as given.
            this.mSource = source;
            return this;
        }

        /**
         * 设置默认打印机的设置时间
         *
         * @param settingTimeInMillis 默认打印机的设置时间
         * @return 当前构造者对象
         */
        public Builder setTime(long settingTimeInMillis) {
            this.mSettingTimeInMillis = settingTimeInMillis;
            return this;
        }

        /**
         * Each call makes a new instance from the current builder values, so one builder can
         * produce several suggestions.
         */
        public DefaultPrinterSuggestion build() {
            return new DefaultPrinterSuggestion(this);
        }
    }
}
