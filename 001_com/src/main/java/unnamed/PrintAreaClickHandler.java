/*
 * One object serving two roles, depending on what target holds. As a Resolver it forwards the
 * completer with the target to Camera2CameraControl.f. As a ButtonPattern click listener it passes
 * the clicked StateInnerView to PrintImageAreaActivity.onPatternStateChanged. Only the role
 * matching the target's runtime class can be used; the other throws ClassCastException.
 */
package unnamed;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.hihonor.print.ui.preview.PrintImageAreaActivity;
import com.hihonor.print.ui.preview.pattern.ButtonPattern;
import com.hihonor.print.ui.preview.pattern.StateInnerView;

public final class PrintAreaClickHandler implements CallbackToFutureAdapter.Resolver, ButtonPattern.OnClickListener {
    public final Object target;

    public PrintAreaClickHandler(Object target) {
        this.target = target;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        return Camera2CameraControl.f((Camera2CameraControl) this.target, completer);
    }

    @Override
    public final void onClick(StateInnerView stateInnerView) {
        PrintImageAreaActivity.onPatternStateChanged((PrintImageAreaActivity) this.target, stateInnerView);
    }
}
