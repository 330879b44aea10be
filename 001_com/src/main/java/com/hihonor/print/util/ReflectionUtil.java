/*
 * Wraps Java reflection lookups so that callers get null instead of checked exceptions: a class is
 * found by its full name, a public constructor or public method is looked up on it, and the result
 * is passed to newInstance or invoke. The lookups and newInstance log the failure and return null,
 * and each also returns null when handed a null, so a chain of calls yields null rather than
 * throwing. Only invoke throws, as UnsupportedOperationException.
 */
package com.hihonor.print.util;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 类反射工具类
 */
public class ReflectionUtil {
    private static final String TAG = ReflectionUtil.class.getSimpleName();

    private ReflectionUtil() {
    }

    /**
     * 获取类
     *
     * @param className 类名字(全名)
     * @return 类
     */
    @Nullable
    public static Class<?> getClass(String className) {
        try {
            // Class.forName also initializes the class, so its static initializers run on the
            // first successful lookup.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getClass exception.");
        }
        return null;
    }

    /**
     * 获取目标类中的构造函数
     *
     * @param targetClass 目标类
     * @param param 参数
     * @return 返回构造函数
     */
    @Nullable
    public static Constructor<?> getConstructor(Class<?> targetClass, Class<?>... param) {
        // A null param array is rejected, but an empty varargs call passes through and looks up
        // the public no-argument constructor.
        if (targetClass == null || param == null) {
            Log.e(TAG, "targetClass is null or name is null.");
            return null;
        }

        Constructor<?> constructor = null;
        try {
            // Class.getConstructor only finds public constructors; any failure leaves constructor
            // null, and that null is returned.
            constructor = targetClass.getConstructor(param);
        } catch (SecurityException e) {
            Log.e(TAG, "getConstructor, not allow.");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getConstructor, can not find.");
        } catch (Exception e) {
            Log.e(TAG, "exception info");
        }
        return constructor;
    }

    /**
     * 获取方法
     *
     * @param targetClass 目标类
     * @param methodName 方法名字
     * @param param 参数类型
     * @return 返回方法
     */
    @Nullable
    public static Method getMethod(Class<?> targetClass, String methodName, Class<?>... param) {
        if (targetClass == null || TextUtils.isEmpty(methodName)) {
            Log.e(TAG, "getMethod, targetClass is null or name is null.");
            return null;
        }

        Method method = null;
        try {
            // Class.getMethod searches public methods, including inherited ones, and matches the
            // parameter types in param exactly.
            method = targetClass.getMethod(methodName, param);
        } catch (SecurityException e) {
            Log.e(TAG, "getMethod, not allow to get method: " + methodName);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getMethod, can not find method: " + methodName);
        } catch (Exception e) {
            Log.e(TAG, "exception info");
        }
        return method;
    }

    /**
     * 执行方法
     *
     * @param owner 指定哪个实例要被操作
     * @param method 方法
     * @param argument 参数
     * @return 返回值
     */
    public static Object invoke(Object owner, Method method, Object... argument) {
        // A missing method is reported by throwing rather than by returning null, so a null from
        // getMethod surfaces here as an exception.
        if (method == null) {
            throw new UnsupportedOperationException();
        }

        Object result = null;
        try {
            // For a static method owner is ignored and may be null; a void method yields a null
            // result.
            result = method.invoke(owner, argument);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "error in invoke");
            // The original cause is dropped, including any exception thrown by the invoked method
            // itself, so callers see only UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }
        return result;
    }

    /**
     * 通过构造函数创建实例
     *
     * @param constructor 构造函数
     * @param argument 参数
     * @return 返回实例
     */
    @Nullable
    public static Object newInstance(Constructor<?> constructor, Object... argument) {
        if (constructor == null) {
            Log.e(TAG, "newInstance, constructor is null.");
            return null;
        }

        Object result = null;
        try {
            // Any failure, including an exception thrown inside the constructor, is logged and
            // leaves result null.
            result = constructor.newInstance(argument);
        } catch (InstantiationException
            | IllegalAccessException
            | IllegalArgumentException
            | InvocationTargetException e) {
            Log.e(TAG, "newInstance exception");
        }
        return result;
    }
}
