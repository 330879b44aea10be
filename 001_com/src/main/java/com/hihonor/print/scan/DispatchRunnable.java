package com.hihonor.print.scan;

// 按 branchId 将任务分派给对应的回调
public final class DispatchRunnable implements Runnable {
    public final int branchId;
    public final Object target;

    public DispatchRunnable(int branchId, Object target) {
        this.branchId = branchId;
        this.target = target;
    }

    @Override
    public final void run() {
        // Branch 0 expects a DocumentManagerInstallTask as the target, and any other id expects the
        // activity. A mismatched pair throws ClassCastException.
        switch (this.branchId) {
            case 0:
                DocumentManagerInstallTask.dispatchInstallFailedToast((DocumentManagerInstallTask) this.target);
                return;
            default:
                HonorScannerActivity.runDeferredUiAction((HonorScannerActivity) this.target);
                return;
        }
    }
}
