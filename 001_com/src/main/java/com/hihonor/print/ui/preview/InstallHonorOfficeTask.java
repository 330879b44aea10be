/*
 * Runs on a background executor to install the office app from a fixed system image path. It asks
 * for a scan install only when that path is in the scan-install list, then clears the fragment's
 * installing flag. On success it restarts file preparation; otherwise it shows a toast. Either way
 * it closes the install dialog if that dialog is open.
 */
package com.hihonor.print.ui.preview;

import android.widget.Toast;

import com.hihonor.android.app.PackageManagerEx;
import com.hihonor.uikit.hwdialogpattern.R;

import java.util.List;

class InstallHonorOfficeTask implements Runnable {
    /**
     * Fragment whose package-visible fields this task reads and writes: mActivity, mIsInstalling
     * and the install dialog with its showing flag.
     */
    final PrintDocPreviewFragment fragment;

    InstallHonorOfficeTask(PrintDocPreviewFragment fragment) {
        this.fragment = fragment;
    }

    private void showToast() {
        Toast.makeText(fragment.mActivity, R.string.status_install_failed, Toast.LENGTH_SHORT)
            .show();
    }

    @Override
    public void run() {
        boolean hasHonorOffice = false;
        // A null list is treated like an empty one, so no install is attempted and the failure
        // toast appears.
        List<String> packageList = PackageManagerEx.getScanInstallList();
        if (packageList != null) {
            for (String packageName : packageList) {
                if ("/product_h/region_comm/china/app/HnOffice".equals(packageName)) {
                    hasHonorOffice = true;
                }
            }
        }
        boolean installResult = false;
        if (hasHonorOffice) {
            installResult = PackageManagerEx.scanInstallApk("/product_h/region_comm/china/app/HnOffice");
        }
        fragment.mIsInstalling = false;
        if (installResult) {
            fragment.prepareFile();
        } else {
            // Toasts must be shown from the main thread, so the call is posted there.
            fragment.mActivity.runOnUiThread(() -> showToast());
        }
        if (fragment.mOfficeSavedDialog != null && fragment.mOfficeSavedDialogIsShowing) {
            fragment.mOfficeSavedDialog.dismiss();
        }
    }

    static void showInstallFailToast(InstallHonorOfficeTask task) {
        task.showToast();
    }
}
