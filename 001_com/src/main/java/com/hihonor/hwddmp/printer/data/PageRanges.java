/*
 * Keeps a sorted list of page intervals, each an int[]{start, end}, and sends it through an
 * Android Parcel. addPageRange uses getInsertPlace to find where a new interval goes, merges it
 * with the interval before it and with any later ones it reaches, and so keeps the list sorted
 * with no overlapping or touching pairs. getPageRanges copies the list out as a two-column array.
 */
package com.hihonor.hwddmp.printer.data;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class PageRanges implements Parcelable {
    /**
     * @see Creator
     */
    public static final Creator CREATOR = new PageRangesCreator();

    /**
     * Holds int[]{start, end} pairs ordered by start; touching or overlapping pairs are always
     * merged on insert.
     */
    private final List ranges;

    protected PageRanges(Parcel parcel) {
        ranges = new LinkedList<>();
        // API 33 and later use the typed readList overload; older releases only offer the untyped
        // one.
        if (Build.VERSION.SDK_INT >= 33) {
            parcel.readList(ranges, int[].class.getClassLoader(), int[].class);
        } else {
            parcel.readList(ranges, int[].class.getClassLoader());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(ranges);
    }

    /**
     * add a page into page ranges
     * @param page page
     */
    public void addPage(int page) {
        // A single page p is stored as the range {p, p + 1}.
        addPageRange(page, page + 1);
    }

    /**
     * add a page ranges
     * @param start start page
     * @param end end page
     */
    public void addPageRange(int start, int end) {
        int[] prev;
        ListIterator insertPlace = getInsertPlace(start);
        int[] newAdd = new int[]{start, end};

        if (insertPlace.hasPrevious()) {
            prev = (int[]) insertPlace.previous();
            insertPlace.next();
            // Equality still merges: with {1,3} stored, adding {3,5} fails start > prev[1] and
            // becomes {1,5}.
            if (start > prev[1]) {
                insertPlace.add(newAdd);
            } else if (prev[1] < end) {
                newAdd = new int[]{prev[0], end};
                insertPlace.set(newAdd);
            } else {
                // The new range lies inside prev, so prev's own array becomes newAdd and the loop
                // below extends it in place.
                newAdd = prev;
            }
        } else {
            insertPlace.add(newAdd);
        }

        // merge following ranges that overlap the new one
        while (insertPlace.hasNext()) {
            int[] next = (int[]) insertPlace.next();
            if (next[0] > newAdd[1]) {
                insertPlace.previous();
                break;
            }

            insertPlace.remove();
            newAdd[1] = Math.max(newAdd[1], next[1]);
        }

        // Steps back onto the merged range after the add, remove or break, so set can write it;
        // e.g. {1,3},{5,7},{9,10} plus (2,6) ends as {1,7},{9,10}.
        insertPlace.previous();
        insertPlace.set(newAdd);
    }

    public int[][] getPageRanges() {
        // An empty list yields a zero-length array; the inner arrays are fresh copies, not the
        // stored ones.
        int[][] parentList = new int[ranges.size()][2];
        int index = 0;
        for (int[] child : (List<int[]>) ranges) {
            parentList[index][0] = child[0];
            parentList[index][1] = child[1];
            index++;
        }
        return parentList;
    }

    /**
     * Returns an iterator placed just before the first range whose start is greater than
     * pageStart, or at the end; a range with an equal start stays before the cursor.
     */
    private ListIterator getInsertPlace(int pageStart) {
        ListIterator i;
        for (i = ranges.listIterator(); i.hasNext(); ) {
            int[] prev = (int[]) i.next();
            if (pageStart < prev[0]) {
                i.previous();
                return i;
            }
        }
        return i;
    }
}
