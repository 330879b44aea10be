/*
 * Two Robolectric tests of PrinterBrandChooseActivity's brand list. The first picks the last brand
 * and gets its guide fragment. It ticks the checkbox to enable confirm and expects the screen to
 * finish with a "finish" extra and result code 0. The second finds the item named HP and expects
 * the model-selection fragment. Both measure and lay out the RecyclerView by hand, because view
 * holders exist only after a layout pass.
 */
package com.hihonor.print.password.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.hihonor.print.ui.util.Util;
import com.hihonor.printassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * S12: the help screen opens the brand guide; the user picks a brand, reads its guide, ticks that the steps are
 * done, and the guide closes with the "finish" answer that also closes the help screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterBrandChooseActivityTest {
    @Test
    public void brandGuideEndsWithFinishAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        // the user agreed the privacy notice before (the help screen is reached from the home screen)
        Util.setAgreePrivacyNotice(app, true);
        ActivityController<PrinterBrandChooseActivity> controller = Robolectric.buildActivity(
                PrinterBrandChooseActivity.class, new Intent(app, PrinterBrandChooseActivity.class)).setup();
        PrinterBrandChooseActivity activity = controller.get();

        RecyclerView brands = activity.findViewById(R.id.print_brand_listview);
        // Without measure and layout, findViewHolderForAdapterPosition returns null. The 1080x1920
        // size must fit every item; a position left off screen would also have no holder.
        brands.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        brands.layout(0, 0, 1080, 1920);
        // The last position is itemCount - 1; an empty list would give -1 and no holder to click.
        int last = brands.getAdapter().getItemCount() - 1;
        // the brand that is always listed comes last
        brands.findViewHolderForAdapterPosition(last).itemView.performClick();
        // The guide fragment is committed through the main looper, so it is found only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment guide = activity.getSupportFragmentManager().findFragmentById(R.id.brand_fragment_container);
        assertTrue(guide instanceof BrandHyBleGuideDetailFragment);
        View next = activity.findViewById(R.id.hw_confirm_btn);
        // Confirm starts disabled and is enabled only by ticking the checkbox, so its enabled
        // state is checked on both sides of the click.
        assertFalse(next.isEnabled());
        activity.findViewById(R.id.hw_cb_confirm).performClick();
        assertTrue(next.isEnabled());
        next.performClick();

        assertTrue(activity.isFinishing());
        Intent answer = shadowOf(activity).getResultIntent();
        assertTrue(answer.getBooleanExtra("finish", false));
        // The caller reads the finish extra together with result code 0 to close the help screen
        // too.
        assertEquals(0, shadowOf(activity).getResultCode());
    }

    @Test
    public void hpBrandOpensModelChoice() {
        Application app = RuntimeEnvironment.getApplication();
        Util.setAgreePrivacyNotice(app, true);
        PrinterBrandChooseActivity activity = Robolectric.buildActivity(PrinterBrandChooseActivity.class,
                new Intent(app, PrinterBrandChooseActivity.class)).setup().get();

        RecyclerView brands = activity.findViewById(R.id.print_brand_listview);
        brands.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        brands.layout(0, 0, 1080, 1920);
        // the cloud config enables HP as it does Canon, so HP is listed
        View hp = null;
        // Every position is read, so all items must be laid out; if HP appeared twice, the last
        // match would win.
        for (int i = 0; i < brands.getAdapter().getItemCount(); i++) {
            View item = brands.findViewHolderForAdapterPosition(i).itemView;
            TextView name = item.findViewById(R.id.print_brand_name);
            if ("HP".contentEquals(name.getText())) {
                hp = item;
            }
        }
        assertNotNull(hp);
        hp.performClick();
        // The model fragment, like the guide, is committed through the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment models = activity.getSupportFragmentManager().findFragmentById(R.id.brand_fragment_container);
        assertTrue(models instanceof PrinterModelSelectFragment);
    }
}
