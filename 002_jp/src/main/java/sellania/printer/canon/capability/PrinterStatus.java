/*
 * Immutable result of a status query that carries the status and detail codes, an optional support
 * code, ink entries and battery info, all assigned once in the five-argument constructor. The
 * three-argument form uses detail 0 and no support code; the no-argument form gives status 4,
 * detail 1 and nulls.
 */
package sellania.printer.canon.capability;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBatteryInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;

public final class PrinterStatus {
    public final CLSSInkInfo[] inkInfos;
    public final int status;
    public final int statusDetail;
    public final CLSSBatteryInfo batteryInfo;
    public final String supportCode;

    public PrinterStatus(int status, final CLSSInkInfo[] inkInfos, final CLSSBatteryInfo batteryInfo) {
        this(status, 0, null, inkInfos, batteryInfo);
    }

    public PrinterStatus() {
        this(4, 1, null, null, null);
    }

    public PrinterStatus(final int status, final int statusDetail, final String supportCode,
                         final CLSSInkInfo[] inkInfos, final CLSSBatteryInfo batteryInfo) {
        this.status = status;
        this.statusDetail = statusDetail;
        this.supportCode = supportCode;
        this.inkInfos = inkInfos;
        this.batteryInfo = batteryInfo;
    }
}
