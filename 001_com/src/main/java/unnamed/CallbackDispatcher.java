package unnamed;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.hihonor.hwddmp.control.utils.BleScanUtils;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.discoverer.BrDeviceDiscoveryByName;
import com.hihonor.hwddmp.discover.protocolshelfmanager.matcher.DeviceMatchCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfRequestCallback;
import com.hihonor.print.scan.HonorScannerActivity;
import com.hihonor.print.scan.ScanBean;
import com.hihonor.print.scan.ScanPdfRecyclerAdapter;
import com.hihonor.print.ui.preview.PrintImageAreaActivity;
import com.hihonor.print.ui.widget.CustomImageView;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

/**
 * One object serves several callback interfaces. Each method casts target to its own type, so
 * target must match the interface it is registered as.
 */
public final class CallbackDispatcher implements CallbackToFutureAdapter.Resolver,
        InputConnectionCompat.OnCommitContentListener, DeviceMatchCallback,
        BleScanUtils.NearConfirmScanCallback,
        ScanPdfRecyclerAdapter.OnItemClickedListener, CustomImageView.OnImageBoundChangeListener,
        EventListener.Factory {
    public final int kind;
    public final Object target;

    public CallbackDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Kind 0 resolves through Camera2CameraControl, and any other kind through
        // DeferrableSurface.
        switch (kind) {
            case 0:
                return Camera2CameraControl.e((Camera2CameraControl) target, completer);
            default:
                return DeferrableSurface.b((DeferrableSurface) target, completer);
        }
    }

    /**
     * This method and the ones below ignore kind.
     */
    @Override
    public final EventListener create(Call call) {
        return Util.a(
                (EventListener) target,
                call
        );
    }

    /**
     * The return value is whatever InputConnectionCompat.a reports for the view in target.
     */
    @Override
    public final boolean onCommitContent(InputContentInfoCompat inputContentInfoCompat, int i,
                                         Bundle bundle) {
        return InputConnectionCompat.a(
                (View) target, inputContentInfoCompat, i, bundle);

    }

    @Override
    public final void onDeviceMatched(DeviceInfo deviceInfo) {
        BrDeviceDiscoveryByName.reportDeviceTo(
                (BrDeviceDiscoveryByName) target, deviceInfo);
    }

    @Override
    public final void onImageBoundChange(RectF rectF) {
        PrintImageAreaActivity.handleImageBoundChange((PrintImageAreaActivity) target, rectF);
    }

    @Override
    public final void onItemClick(ScanBean scanBean, int i) {
        HonorScannerActivity.onScanItemClicked((HonorScannerActivity) target, scanBean, i);
    }

    /**
     * Passes the scan result on as a shelf request result, and target must be a
     * ShelfRequestCallback.
     */
    @Override
    public final void onScanResult(String str) {
        ((ShelfRequestCallback) target).onRequestResult(str);
    }
}
