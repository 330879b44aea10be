package stubs.dex;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the runtime's dex loading in tests (registered in robolectric.properties): a
 * DexClassLoader of a plug-in file finds its classes through {@link PluginJarLoader}, which loads
 * the file as a jar. The app's class loader stays the parent, as on a device.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    private PluginJarLoader plugin;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
            ClassLoader parent) {
        plugin = PluginJarLoader.forJar(dexPath, parent);
    }

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
            ClassLoader parent, boolean isTrusted) {
        plugin = PluginJarLoader.forJar(dexPath, parent);
    }

    @Implementation
    protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
            ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter, boolean isTrusted) {
        plugin = PluginJarLoader.forJar(dexPath, parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return plugin.loadClass(name);
    }

    @Implementation
    protected URL findResource(String name) {
        return plugin.findResource(name);
    }

    @Implementation
    public String findLibrary(String name) {
        // the stand-in native libraries are found on java.library.path
        return null;
    }
}
