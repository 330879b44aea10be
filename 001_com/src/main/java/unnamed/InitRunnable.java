package unnamed;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.core.ImageCapture;

import com.hihonor.hwddmp.trustengine.AuthInterface;

/**
 * Runs one static initialisation chosen by opcode: 0 and 1 call into camera classes, and any other
 * value starts the HiChain auth service.
 */
public final class InitRunnable implements Runnable {
    public final int opcode;

    public InitRunnable(int i) {
        this.opcode = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.opcode) {
            case 0:
                Camera2CameraControlImpl.e();
                return;
            case 1:
                ImageCapture.d();
                return;
            case 2:
                AuthInterface.initHiChainAuthService();
                return;
            case 3:
                AuthInterface.initHiChainAuthService();
                return;
            default:
                AuthInterface.initHiChainAuthService();
                return;
        }
    }
}
