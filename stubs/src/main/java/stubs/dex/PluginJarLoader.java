package stubs.dex;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Android runtime's dex loading (dalvik.system.DexClassLoader), which a JVM
 * can't do: the plug-in file is a jar here. A jar's classes are looked up in the jar (and in the
 * jars its manifest Class-Path names) before the parent, so the plug-in runs on its own classes
 * and the app's types come from the parent. One loader is kept per jar path: a JVM links a native
 * library to one class loader only, and the plug-in loads its libraries in static blocks.
 */
public final class PluginJarLoader extends URLClassLoader {
    private static final Map<String, PluginJarLoader> LOADERS = new HashMap<>();

    private PluginJarLoader(URL jar, ClassLoader parent) {
        super(new URL[] {jar}, parent);
    }

    /** The loader of the jar at path, made on first use with parent as its parent. */
    public static synchronized PluginJarLoader forJar(String path, ClassLoader parent) {
        String key = new File(path).getAbsolutePath();
        PluginJarLoader loader = LOADERS.get(key);
        if (loader == null) {
            try {
                loader = new PluginJarLoader(new File(key).toURI().toURL(), parent);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(path, e);
            }
            LOADERS.put(key, loader);
        }
        return loader;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && !name.startsWith("java.")) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    // not in the plug-in: the parent's
                }
            }
            if (c == null) {
                c = getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
