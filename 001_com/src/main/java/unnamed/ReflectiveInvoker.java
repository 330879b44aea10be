/*
 * Loads one class by name from a given loader, then uses reflection to pick one method and create
 * one receiver. The calls must come in order: findMethod before invoke, and createInstance before
 * invoke for instance methods. Otherwise method or instance is still null.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class ReflectiveInvoker {
    private Class<?> clazz;
    private Constructor<?> constructor;
    private Method method;
    private Object instance;

    ReflectiveInvoker(String className, ClassLoader classLoader)
            throws ReflectiveOperationException {
        this.clazz = classLoader.loadClass(className);
    }

    /**
     * Looks first among this class's own declared methods of any visibility and makes a match
     * accessible. If none matches, it falls back to public methods, including inherited ones,
     * without setAccessible. When both lookups fail, method becomes null and no exception escapes.
     */
    public final void findMethod(String methodName, Class<?>... clsArr)
            throws ReflectiveOperationException {
        Method declaredMethod = null;
        try {
            declaredMethod = clazz.getDeclaredMethod(methodName, clsArr);
        } catch (ReflectiveOperationException e) {
            e.getLocalizedMessage();
        }
        method = declaredMethod;
        if (declaredMethod == null) {
            try {
                declaredMethod = clazz.getMethod(methodName, clsArr);
            } catch (ReflectiveOperationException e) {
                e.getLocalizedMessage();
            }
            method = declaredMethod;
            return;
        }
        declaredMethod.setAccessible(true);
    }

    public final void createInstance(Object... objArr)
            throws ReflectiveOperationException {
        // Only the first call builds an instance, and later calls ignore their arguments.
        if (instance == null) {
            if (objArr.length == 0) {
                constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
                return;
            }
            // Parameter types are the arguments' runtime classes. An Integer argument therefore
            // cannot match a constructor declared with int, and a null argument throws
            // NullPointerException here.
            Class<?>[] types = new Class<?>[objArr.length];
            for (int i = 0; i < objArr.length; i++) {
                types[i] = objArr[i].getClass();
            }
            constructor = clazz.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            instance = constructor.newInstance(objArr);
        }
    }

    public final Object invoke(Object... args)
            throws ReflectiveOperationException {
        // For a static method the receiver is ignored, so a null instance is accepted.
        return method.invoke(instance, args);
    }

    public static final class Factory {
        public static ReflectiveInvoker create(ClassLoader classLoader, String className)
                throws ReflectiveOperationException {
            // Swaps the argument order into the package-private constructor.
            return new ReflectiveInvoker(className, classLoader);
        }
    }
}
