/*
 * Follows the path from the home screen to the add-printer screen, lets its search run out with no
 * printer found, taps Help in the toolbar menu and checks the help screen it opens. The consent is
 * agreed and location permission granted first. The add and help screens are built from the
 * intents that the previous screen recorded. The checks compare each help group with the
 * help_titles array and follow the link in one step to the brand choice screen.
 */
package com.hihonor.print.ui.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.hihonor.print.password.brand.PrinterBrandChooseActivity;
import com.hihonor.printassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * S13: a search of the add-printer screen that finds no printer ends in the not-found view; its help
 * opens the help screen, which shows every connection case with its steps and links to the brand guide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPrinterManagerActivityTest.StartedApp.class)
public class HelpActivityTest {
    @Test
    public void searchFindingNothingLeadsToTheHelpOfEachConnectionCase() {
        LocalPrinterManagerActivityTest.agreeConsentOnFirstStart();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocalPrinterManagerActivity home = Robolectric.buildActivity(LocalPrinterManagerActivity.class).setup().get();
        // The button on the printer row starts the add-printer screen for a result.
        LocalPrinterManagerActivityTest.printerRow(home).findViewById(R.id.card_item_btn).performClick();
        LocalPrinterAddActivity add = Robolectric.buildActivity(LocalPrinterAddActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        // the search gives up after its time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After 31 simulated seconds, the empty-result view must be visible.
        assertEquals(View.VISIBLE, add.findViewById(R.id.printer_scan_result_empty_view).getVisibility());

        // the toolbar's menu item, as a tap on it
        Menu menu = toolbar(add.getWindow().getDecorView()).getMenu();
        // Finds the menu item titled Help and fires its action as a tap would; items with other
        // titles are left alone.
        for (int i = 0; i < menu.size(); i++) {
            if (add.getString(R.string.help).contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        Intent helpIntent = shadowOf(add).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, helpIntent).setup().get();

        ExpandableListView cases = help.findViewById(R.id.help_expandable_list);
        String[] titles = help.getResources().getStringArray(R.array.help_titles);
        // There must be one group per title, and each group must be expanded and hold at least one
        // step.
        assertEquals(titles.length, cases.getExpandableListAdapter().getGroupCount());
        for (int group = 0; group < titles.length; group++) {
            assertEquals(titles[group], cases.getExpandableListAdapter().getGroup(group));
            assertTrue(cases.isGroupExpanded(group));
            assertTrue(cases.getExpandableListAdapter().getChildrenCount(group) > 0);
        }

        // the last step of the printer not on Wi-Fi links to the brand guide (S12)
        View step = cases.getExpandableListAdapter().getChildView(1, 2, false, null, cases);
        TextView text = step.findViewById(R.id.help_summary);
        Spanned shown = (Spanned) text.getText();
        // The first clickable span must cover exactly the go_and_add text.
        ClickableSpan link = shown.getSpans(0, shown.length(), ClickableSpan.class)[0];
        assertEquals(help.getString(R.string.go_and_add),
                shown.subSequence(shown.getSpanStart(link), shown.getSpanEnd(link)).toString());
        // Clicking the span must start the brand choice screen for a result.
        link.onClick(text);
        assertEquals(PrinterBrandChooseActivity.class.getName(),
                shadowOf(help).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * A depth-first search for the first android.widget.Toolbar in the tree, starting with the
     * view itself. It returns null when there is none.
     */
    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
