/*
 * Dispatches view clicks to static handlers of the scanner activity by action code. Code 0 calls
 * onFirstScanClicked, 1 onResolutionLayoutClicked and 2 onCancelScanRequested, while any other
 * value calls onResolutionSummaryClicked. Each handler receives the bound activity and the clicked
 * view.
 */
package unnamed;

import android.view.View;

import com.hihonor.print.scan.HonorScannerActivity;

public final class ScannerClickListener implements View.OnClickListener {
    public final int action;
    public final HonorScannerActivity activity;



    public ScannerClickListener(HonorScannerActivity activity, int action) {

        this.action = action;

        this.activity = activity;

    }



    @Override
    public final void onClick(View v) {
        HonorScannerActivity honorScannerActivity = this.activity;
        switch (this.action) {
            case 0:
                HonorScannerActivity.onFirstScanClicked(honorScannerActivity, v);
                return;
            case 1:
                HonorScannerActivity.onResolutionLayoutClicked(honorScannerActivity, v);
                return;
            case 2:
                HonorScannerActivity.onCancelScanRequested(honorScannerActivity, v);
                return;
            default:
                HonorScannerActivity.onResolutionSummaryClicked(honorScannerActivity, v);
                return;
        }
    }
}
