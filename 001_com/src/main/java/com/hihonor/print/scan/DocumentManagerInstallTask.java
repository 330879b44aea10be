/*
 * Tries to reinstall the file manager from a system path, then reports the outcome to the owning
 * scanner activity. On success it opens the saved file if the saved-file dialog is showing. On
 * failure it posts a toast to the UI thread through DispatchRunnable with branch 0. In both cases
 * it clears the activity's installing flag and dismisses the dialog if it is showing.
 */
package com.hihonor.print.scan;

import android.widget.Toast;

import com.hihonor.android.app.PackageManagerEx;
import com.hihonor.printassistant.R;

import java.util.Arrays;

class DocumentManagerInstallTask implements Runnable {
    final HonorScannerActivity activity;

    DocumentManagerInstallTask(HonorScannerActivity activity) {
        this.activity = activity;
    }

    // 供 DispatchRunnable 在 UI 线程上调用
    public static void dispatchInstallFailedToast(DocumentManagerInstallTask task) {
        task.showInstallFailedToast();
    }

    private void showInstallFailedToast() {
        Toast.makeText(this.activity, R.string.file_manager_not_installed_dialog_recover_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void run() {
        boolean isInstallSuccess = false;
        String[] pathArray = PackageManagerEx.getScanInstallList().toArray(new String[0]);
        // The whole list is turned into one string and searched, so the install is attempted only
        // when that path appears among the scan-install entries.
        if (Arrays.toString(pathArray).contains("/system/app/FileManagerClient")) {
            isInstallSuccess = PackageManagerEx.scanInstallApk("/system/app/FileManagerClient");
        }
        // Cleared before the outcome is handled, so the activity stops seeing an install in
        // progress even when the install failed.
        this.activity.mIsInstalling = false;
        if (isInstallSuccess) {
            if (this.activity.mFileSavedDialogIsShowing) {
                this.activity.openFile();
            }
        } else {
            // Branch 0 makes DispatchRunnable call dispatchInstallFailedToast with this task, so
            // the toast is shown from the UI thread.
            this.activity.runOnUiThread(new DispatchRunnable(0, this));
        }
        if (this.activity.mFileSavedDialog != null && this.activity.mFileSavedDialogIsShowing) {
            this.activity.mFileSavedDialog.dismiss();
        }
    }
}
