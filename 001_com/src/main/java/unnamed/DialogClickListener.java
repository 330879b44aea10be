package unnamed;

import android.content.DialogInterface;

import com.hihonor.print.ui.preview.PrintPreviewActivity;
import com.hihonor.print.ui.preview.PrintPreviewBaseFragment;

/**
 * Dialog button of the preview: kind 0 is ignored by the preview activity, any other kind closes
 * the page range dialog.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DialogClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                PrintPreviewActivity.ignoreDialfrerActivityCallback(dialogInterface, which);
                return;
            default:
                PrintPreviewBaseFragment.dismissPageRangeDialog(dialogInterface, which);
                return;
        }
    }
}
