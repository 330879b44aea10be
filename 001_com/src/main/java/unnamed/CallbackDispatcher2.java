/*
 * Lets one stored object serve as several callback types, forwarding each callback to a static
 * method on the class that target is cast to: a print preview activity for item clicks, a bottom
 * sheet for keyboard changes, a Bluetooth BR connection for send results, and, for future
 * completers, one of three camera-related types picked by kind.
 */
package unnamed;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.impl.CameraRepository;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.connection.bluetooth.br.BrConnection;
import com.hihonor.print.ui.preview.PrintImageAreaActivity;
import com.hihonor.print.ui.preview.template.RecyclerViewAdapter;
import com.hihonor.uikit.hwbottomsheet.widget.HwBottomSheet;
import com.hihonor.uikit.hwbottomsheet.widget.KeyBoardListenerHelper;

public final class CallbackDispatcher2 implements CallbackToFutureAdapter.Resolver,
        ISendListener, RecyclerViewAdapter.OnItemClickListener, KeyBoardListenerHelper.OnKeyBoardChangeListener {
    /**
     * Only attachCompleter reads it: 0 and 1 pick the first two branches, and any other value
     * picks the DeferrableSurface branch.
     */
    public final int kind;

    public final Object target;

    @Override
    public final void onItemClick(int innerPosition) {
        PrintImageAreaActivity.onRecyclerItemClickAt(((PrintImageAreaActivity) target),
                innerPosition);
    }

    @Override
    public final void onKeyBoardChange(boolean isShow, int keyboardHeight) {
        HwBottomSheet.a(((HwBottomSheet) target), keyboardHeight, isShow);
    }

    @Override
    public final void onResult(long id, int result) {
        BrConnection.onNotifyRequestResult(((BrConnection) target), id, result);
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Each branch casts target, so a kind that does not match the stored object's type fails
        // with ClassCastException.
        switch (kind) {
            case 0:
                return Camera2CameraControl.h(((Camera2CameraControl) target), completer);
            case 1:
                return CameraRepository.a(((CameraRepository) target), completer);
            default:
                return Futures.a(((DeferrableSurface) target), completer);
        }
    }

    public CallbackDispatcher2(int kind, Object target) {
        this.kind = kind;
        target = target;
    }
}
