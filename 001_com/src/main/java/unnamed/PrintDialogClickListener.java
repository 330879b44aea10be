/*
 * Routes a dialog button click to one of two activity handlers, chosen by the action code. Code 0
 * calls the scanner activity's rescan confirmation handler, and any other value calls the
 * image-area activity's exit confirmation handler. The stored activity must be of the type that
 * matches the action, or the cast throws.
 */
package unnamed;

import android.content.DialogInterface;

import com.hihonor.print.scan.HonorScannerActivity;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.preview.PrintImageAreaActivity;

public final class PrintDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final PrintBaseActivity activity;



    public PrintDialogClickListener(PrintBaseActivity activity, int action) {

        this.action = action;

        this.activity = activity;

    }



    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        PrintBaseActivity printBaseActivity = this.activity;
        switch (this.action) {
            case 0:
                HonorScannerActivity.onRescanDialogConfirmed((HonorScannerActivity) printBaseActivity, dialogInterface, which);
                return;
            default:
                PrintImageAreaActivity.onExitConfirmed((PrintImageAreaActivity) printBaseActivity, dialogInterface, which);
                return;
        }
    }
}
