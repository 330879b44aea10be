/*
 * One adapter object that implements several unrelated listener and factory interfaces. It holds a
 * kind and a target, both fixed at construction. Each interface method either casts target to the
 * type its interface needs and forwards the arguments, or returns a fixed answer. Only
 * attachCompleter reads kind. A target of the wrong type makes the matching method throw
 * ClassCastException.
 */
package unnamed;

import android.graphics.RectF;
import android.os.Bundle;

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

public final class CallbackDispatcher implements CallbackToFutureAdapter.Resolver,
        InputConnectionCompat.OnCommitContentListener, DeviceMatchCallback,
        BleScanUtils.NearConfirmScanCallback,
        ScanPdfRecyclerAdapter.OnItemClickedListener, CustomImageView.OnImageBoundChangeListener,
        EventListener.Factory {
    public final int kind;
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // The camera library's own resolvers (camera control, surface) run privately inside the
        // library; this object never stands in for them, so it only names itself.
        return "CallbackDispatcher#" + kind;
    }

    @Override
    public final EventListener create(Call call) {
        // The same listener serves every call.
        return (EventListener) target;
    }

    /**
     * The view in target's own content listener is library-private: the content is not taken here.
     */
    @Override
    public final boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags,
                                         Bundle opts) {
        // Returning false reports that the committed content was not consumed.
        return false;
    }

    @Override
    public final void onDeviceMatched(DeviceInfo deviceInfo) {
        // Forwards to a static helper on the discoverer instead of calling an instance method.
        BrDeviceDiscoveryByName.reportDeviceTo(
                (BrDeviceDiscoveryByName) target, deviceInfo);
    }

    @Override
    public final void onImageBoundChange(RectF rectF) {
        PrintImageAreaActivity.handleImageBoundChange((PrintImageAreaActivity) target, rectF);
    }

    @Override
    public final void onItemClick(ScanBean scanBean, int position) {
        HonorScannerActivity.onScanItemClicked((HonorScannerActivity) target, scanBean, position);
    }

    @Override
    public final void onScanResult(String result) {
        ((ShelfRequestCallback) target).onRequestResult(result);
    }
}
