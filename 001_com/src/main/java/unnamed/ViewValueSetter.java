/*
 * Sets an int value on a view later, when run is called. Kind 0 sets the current index of an
 * ImagePreView, and any other kind passes the value to a switch helper. The view is cast according
 * to the kind, so the kind and the view type must match.
 */
package unnamed;

import android.view.View;

import com.hihonor.print.ui.widget.imagepreview.ImagePreView;
import com.hihonor.uikit.hwswitch.widget.HwSwitch;

public final class ViewValueSetter implements Runnable {
    public final int kind;
    public final View view;
    public final int value;

    public ViewValueSetter(View view, int value, int kind) {
        this.kind = kind;
        this.view = view;
        this.value = value;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int value = this.value;
        View view = this.view;
        switch (kind) {
            case 0:
                ImagePreView.setCurrentIndex((ImagePreView) view, value);
                return;
            default:
                HwSwitch.a((HwSwitch) view, value);
                return;
        }
    }
}
