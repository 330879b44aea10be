/*
 * Routes a click to one of two activity handlers, chosen by the kind given at construction. Kind 0
 * goes to the preview edit screen's end-icon handler, and any other value goes to the about
 * screen's disable-service handler. The activity is cast to match, so the kind and the activity
 * type must agree or a ClassCastException follows.
 */
package unnamed;

import android.view.View;

import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.preview.edit.PrintPreviewEditActivity;
import com.hihonor.print.ui.printer.AboutActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final PrintBaseActivity activity;

    public ActivityClickListener(PrintBaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        PrintBaseActivity activity = this.activity;
        switch (kind) {
            case 0:
                PrintPreviewEditActivity.onEndIconClick((PrintPreviewEditActivity) activity, view);
                return;
            default:
                AboutActivity.onDisableServiceClick((AboutActivity) activity, view);
                return;
        }
    }
}
