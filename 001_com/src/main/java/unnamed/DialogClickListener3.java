/*
 * One click listener class serving two dialogs. Mode 0 routes clicks to
 * PrintImageAreaActivity.dismissDialog and any other mode to
 * PrinterDeviceActivity.onPrinterUsedDialogClicked, passing the dialog and button index through
 * unchanged.
 */
package unnamed;

import android.content.DialogInterface;

import com.hihonor.print.ui.preview.PrintImageAreaActivity;
import com.hihonor.print.ui.printer.PrinterDeviceActivity;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final int mode;

    public DialogClickListener3(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                PrintImageAreaActivity.dismissDialog(dialogInterface, which);
                return;
            default:
                PrinterDeviceActivity.onPrinterUsedDialogClicked(dialogInterface, which);
                return;
        }
    }
}
