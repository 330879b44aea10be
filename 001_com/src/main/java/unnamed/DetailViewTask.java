package unnamed;

import com.hihonor.print.ui.job.ImagePrintingActivity;
import com.hihonor.print.ui.preview.PrintPreviewBaseFragment;

/**
 * Shows a detail of a screen: kind 3 the printing screen's detail text (value is its string id),
 * any other kind the preview state (value is the state) of the preview fragment.
 */
public final class DetailViewTask implements Runnable {
    public final Object target;
    public final int value;
    public final int kind;

    public DetailViewTask(Object target, int value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                ImagePrintingActivity.runShowDetailView((ImagePrintingActivity) target, value);
                return;
            default:
                PrintPreviewBaseFragment.runSetPreviewState((PrintPreviewBaseFragment) target, value);
                return;
        }
    }
}
