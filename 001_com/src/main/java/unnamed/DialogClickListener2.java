/*
 * Routes a dialog button click to one of two static handlers chosen by type, passing the dialog
 * and the clicked button on unchanged.
 */
package unnamed;

import android.content.DialogInterface;

import com.hihonor.print.ui.preview.PrintPreviewBaseFragment;
import com.hihonor.print.ui.printer.PrinterDeviceActivity;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {

    public final int type;

    public DialogClickListener2(int type) {
        this.type = type;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Only type 0 reaches the print-quality handler; every other value, not just 1, goes to
        // the add-limit handler.
        switch (type) {
            case 0:
                PrintPreviewBaseFragment.dismissPrintQualityDialog(dialogInterface, which);
                return;
            default:
                PrinterDeviceActivity.onAddLimitDialogClicked(dialogInterface, which);
                return;
        }
    }
}
