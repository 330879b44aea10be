/*
 * A click listener that picks its handler by routeId. Values 0, 1 and 2 cast the stored target to
 * a specific activity or adapter and pass it, with the clicked view, to a static click method on
 * that class. Any other value treats the target as a page-size customization view and calls its
 * own onClick.
 */
package unnamed;

import android.view.View;

import com.hihonor.print.ui.printer.AboutActivity;
import com.hihonor.print.ui.printer.PrinterDeviceActivity;
import com.hihonor.print.ui.printer.SubHeaderPrinterListAdapter;
import com.hihonor.print.ui.widget.PageSizeCustomizationView;

// Routes a click to one of several screens, selected by routeId.
public final class ClickRouter implements View.OnClickListener {

    /**
     * Must be paired with a target of the matching type; a mismatch only fails, with
     * ClassCastException, when the view is clicked.
     */
    public final int routeId;

    public final Object target;

    public ClickRouter(int routeId, Object target) {
        this.routeId = routeId;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        if (routeId == 0) {
            AboutActivity.onUserAgreementClick((AboutActivity) target, view);
        } else if (routeId == 1) {
            PrinterDeviceActivity.onCancelDeleteModeClicked((PrinterDeviceActivity) target, view);
        } else if (routeId == 2) {
            SubHeaderPrinterListAdapter.onHeaderItemClick((SubHeaderPrinterListAdapter) target, view);
        } else {
            ((PageSizeCustomizationView) target).onClick(view);
        }
    }
}
