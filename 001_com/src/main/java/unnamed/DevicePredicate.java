/*
 * One Predicate class whose kind, fixed at construction, picks the test. Kind 0 checks business
 * info validity, kind 1 checks that a device is online, and every other kind only checks that the
 * object is non-null.
 */
package unnamed;

import com.hihonor.controlcenter_aar.bean.HnBusinessInfo;
import com.hihonor.controlcenter_aar.bean.LinkDevice;
import com.hihonor.devicemanager.Device;
import com.hihonor.devicemanager.DeviceManager2;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public final class DevicePredicate implements Predicate {
    public final int kind;

    public DevicePredicate(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object object) {
        switch (kind) {
            case 0:
                return LinkDevice.isValidBusinessInfo((HnBusinessInfo) object);
            case 1:
                return DeviceManager2.isOnline((Device) object);
            case 2:
                return Objects.nonNull((Device) object);
            case 3:
                return Objects.nonNull((Map.Entry) object);
            // Kind 3 and any other value share this Map.Entry check; casting null succeeds, so a
            // null argument returns false instead of throwing.
            default:
                return Objects.nonNull((Map.Entry) object);
        }
    }
}
