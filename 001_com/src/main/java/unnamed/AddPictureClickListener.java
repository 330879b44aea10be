/*
 * Forwards a click, together with the clicked view, to the about screen's privacy policy handler.
 */
package unnamed;

import android.view.View;

import com.hihonor.print.ui.printer.AboutActivity;

/**
 * Click listener of the about screen's privacy policy entry (kind 1).
 */
public final class AddPictureClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public AddPictureClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Whatever value kind holds, target is cast to AboutActivity, so it must be one.
        AboutActivity.onPrivacyPolicyClick((AboutActivity) target, view);
    }
}
