/*
 * Supplies a CameraX configuration on request by passing the stored config to one of two CameraX
 * static helpers, chosen by kind: 0 picks one, any other value the other.
 */
package unnamed;

import androidx.camera.core.CameraX;
import androidx.camera.core.CameraXConfig;

public final class CameraXConfigProvider implements CameraXConfig.Provider {
    public final int kind;
    public final CameraXConfig config;

    public CameraXConfigProvider(CameraXConfig config, int kind) {
        this.kind = kind;
        this.config = config;
    }

    @Override
    public final CameraXConfig getCameraXConfig() {
        int kind = this.kind;
        CameraXConfig config = this.config;
        switch (kind) {
            case 0:
                return CameraX.e(config);
            default:
                return CameraX.f(config);
        }
    }
}
