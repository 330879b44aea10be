/*
 * Checks the page choice with a 5-page document. Setting types 3 and 4 select the odd and even
 * pages, and type 0 leaves nothing to shred. Type 1 returns custom ranges, which copyFrom carries
 * over. Removing and adding preview positions splits and merges the zero-based ranges.
 */
package com.hihonor.print.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.print.PageRange;

import com.hihonor.print.ui.util.PageRangeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The page choice of the print preview (S2): which pages each setting prints, and which pages are
 * cut from the document before it is printed or saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintPageRangeAttributesTest {
    /**
     * PageRange.ALL_PAGES spans 0 to Integer.MAX_VALUE.
     */
    private static final PageRange[] ALL = {PageRange.ALL_PAGES};

    @Test
    public void oddAndEvenSettingsPrintEverySecondPageAndShredTheRest() {
        // A page count of 5 bounds the type-3 selection to indexes 0, 2 and 4, which are printed
        // pages 1, 3 and 5.
        PrintPageRangeAttributes attributes = new PrintPageRangeAttributes(ALL, ALL, 3, 5);
        PageRange[] odd = attributes.getPageRanges();
        assertArrayEquals(new PageRange[] {new PageRange(0, 0), new PageRange(2, 2), new PageRange(4, 4)}, odd);
        // The pages to shred are the complement of what is printed, open-ended from index 5 to
        // Integer.MAX_VALUE.
        assertArrayEquals(new PageRange[] {new PageRange(1, 1), new PageRange(3, 3),
                new PageRange(5, Integer.MAX_VALUE)}, PageRangeUtils.computePagesToShred(odd));

        attributes.setPageSettingType(4);
        // Type 4 yields indexes 1 and 3, which are printed pages 2 and 4.
        assertArrayEquals(new PageRange[] {new PageRange(1, 1), new PageRange(3, 3)}, attributes.getPageRanges());

        attributes.setPageSettingType(0);
        assertEquals(0, PageRangeUtils.computePagesToShred(attributes.getPageRanges()).length);
    }

    @Test
    public void untickingAndTickingPreviewPagesKeepsTheCustomSelection() {
        // Removing index 2 from pages 0 to 4 splits the range into 0-1 and 3-4.
        PageRange[] custom = PageRangeUtils.removePosition(ALL, 2, 5);
        assertArrayEquals(new PageRange[] {new PageRange(0, 1), new PageRange(3, 4)}, custom);
        assertFalse(PageRangeUtils.contains(custom, 2));
        assertFalse(PageRangeUtils.isAllPages(custom, 5));
        // The description is one-based, so 0-1 and 3-4 read as "1-2, 4-5".
        assertEquals("1-2, 4-5",
                PageRangeUtils.getPageRangeDescription(RuntimeEnvironment.getApplication(), custom));

        PrintPageRangeAttributes attributes = new PrintPageRangeAttributes(ALL, ALL, 0, 5);
        attributes.setCustomPageRanges(custom);
        attributes.setPageSettingType(1);
        PrintPageRangeAttributes copy = new PrintPageRangeAttributes();
        copy.copyFrom(attributes);
        // The copy returns the custom ranges, which shows that both the type and the custom ranges
        // are copied.
        assertArrayEquals(custom, copy.getPageRanges());

        PageRange[] again = PageRangeUtils.addPosition(custom, 2);
        // Adding index 2 back merges the two ranges into 0-4, which counts as all pages for 5
        // pages even though it is not ALL_PAGES.
        assertArrayEquals(new PageRange[] {new PageRange(0, 4)}, again);
        assertTrue(PageRangeUtils.isAllPages(again, 5));
    }

    @Test
    public void untickingTheLastPageLeavesNothingToPrint() {
        // Removing the only page of a one-page document leaves no ranges at all.
        PageRange[] none = PageRangeUtils.removePosition(new PageRange[] {new PageRange(0, 0)}, 0, 1);
        assertTrue(PageRangeUtils.isPageCountZero(none));
        // normalize treats null as empty and returns an empty array rather than null.
        assertEquals(0, PageRangeUtils.normalize(null).length);
    }
}
