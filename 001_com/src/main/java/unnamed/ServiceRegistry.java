/*
 * Keeps a static name-to-DeviceInfo2 map reachable without the singleton, plus a lazily created
 * singleton that owns one ServiceConfig.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务注册类
 */
public final class ServiceRegistry {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile ServiceRegistry instance;

    /**
     * Static, so every caller shares one map; register rejects a null name or value and lookup
     * rejects a null name with NullPointerException, while an unknown name looks up as null.
     */
    static ConcurrentHashMap services = new ConcurrentHashMap();

    private ServiceConfig store = new ServiceConfig();

    private ServiceRegistry() {
    }

    public static DeviceInfo2 lookup(String name) {
        return (DeviceInfo2)services.get(name);
    }

    public static void register(String name, DeviceInfo2 deviceInfo) {
        services.put(name, deviceInfo);
    }

    public static ServiceRegistry getInstance() {
        ServiceRegistry serviceRegistry = instance;
        if (serviceRegistry == null) {
            synchronized (ServiceRegistry.class) {
                serviceRegistry = instance;
                if (serviceRegistry == null) {
                    instance = serviceRegistry = new ServiceRegistry();
                }
            }
        }
        return serviceRegistry;
    }

    public final ServiceConfig getStore() {
        return this.store;
    }
}
