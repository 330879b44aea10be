/*
 * Builds a plain dialog whose whole content is an indeterminate ProgressBar on a transparent
 * window, so only the circle shows; whoever shows it must also dismiss it from code.
 */
package com.hihonor.print.ui.widget;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * A turning progress circle over the screen while the app works; it cannot be cancelled by the
 * user.
 */
public class ProgressBarDialog extends DialogFragment {
    public ProgressBarDialog() {
        // Set on the fragment so the back key does not dismiss it; taps outside are blocked
        // separately in onCreateDialog.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        ProgressBar progressBar = new ProgressBar(requireContext());
        progressBar.setIndeterminate(true);
        dialog.setContentView(progressBar);
        if (dialog.getWindow() != null) {
            // Without this the default dialog background would show behind the circle.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
