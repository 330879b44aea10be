package unnamed;

import android.view.View;

import com.hihonor.print.ui.printer.LocalPrinterRecyclerAdapter;
import com.hihonor.print.ui.printer.SubHeaderPrinterListAdapter;

/**
 * Click listener of the add-printer entries: kind picks the adapter handler, and target must be
 * of the type that kind expects.
 */
public final class DeleteModeExitListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DeleteModeExitListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Kind 1 needs a LocalPrinterRecyclerAdapter; any other kind casts to
        // SubHeaderPrinterListAdapter.
        switch (kind) {
            case 1:
                LocalPrinterRecyclerAdapter.onAddPrinterClick((LocalPrinterRecyclerAdapter) target, view);
                return;
            default:
                SubHeaderPrinterListAdapter.onPrinterAddButtonClick((SubHeaderPrinterListAdapter) target, view);
                return;
        }
    }
}
