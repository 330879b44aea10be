/*
 * Instances come only from create, which returns a new one each call.
 */
package unnamed;

public final class DefaultFactory extends DeviceIdProvider {
    public static DefaultFactory create() {
        return new DefaultFactory();
    }

    private DefaultFactory() {
    }
}
