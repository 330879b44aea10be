/*
 * Holds OCR output as text, a list of blocks and an array of corner points, with Gson names for
 * JSON mapping. fromBundle walks a nested Bundle tree in which blocks contain lines and lines
 * contain elements, reading the same rect, value, probability and cornerPoints keys at each level.
 * Only the top-level text, the top-level corner points and one block object per block bundle are
 * stored on the result. copyFrom copies another result's three fields onto this one.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class OcrResult {
    /**
     * Starts as an empty string, but fromBundle overwrites it with the bundle's value, which is
     * null when that key is absent.
     */
    @SerializedName("value")
    private String text = "";
    @SerializedName("blocks")
    private List<UriFormatter> blocks = new ArrayList(0);
    @SerializedName("cornerPoints")
    private Point[] cornerPoints = new Point[0];

    public OcrResult() {
        new Rect();
    }

    /**
     * A null bundle gives a result with the empty defaults. A missing key keeps its default,
     * except value, which becomes null.
     */
    public static OcrResult fromBundle(Bundle bundle) {
        ArrayList lineList;
        OcrResult ocrResult = new OcrResult();
        if (bundle != null) {
            Rect rect = (Rect) bundle.getParcelable("rect");
            ocrResult.text = bundle.getString("value");
            bundle.getFloat("probability");
            bundle.getInt("pageLanguage");
            Parcelable[] pointParcels = bundle.getParcelableArray("cornerPoints");
            if (pointParcels != null) {
                // Arrays.copyOf with Point[].class converts the Parcelable[] into a Point[]; an
                // entry that is not a Point makes it throw ArrayStoreException.
                Point[] points = Arrays.copyOf(pointParcels, pointParcels.length, Point[].class);
                ocrResult.cornerPoints = points == null ? null : points.clone();
            }
            // Each entry is cast to Bundle. A null entry still adds an empty block, so three
            // entries with one null among them give three blocks.
            ArrayList blockBundles = bundle.getParcelableArrayList("blocks");
            if (blockBundles != null) {
                ArrayList blockList = new ArrayList(blockBundles.size());
                Iterator blockIterator = blockBundles.iterator();
                while (blockIterator.hasNext()) {
                    Bundle blockBundle = (Bundle) blockIterator.next();
                    UriFormatter block = new UriFormatter();
                    if (blockBundle != null) {
                        Parcelable blockRectParcel = blockBundle.getParcelable("rect");
                        if ((blockRectParcel instanceof Rect) && blockRectParcel != null) {
                            Rect blockRect = (Rect) blockRectParcel;
                            Math.abs(blockRect.bottom - blockRect.top);
                            Math.abs(blockRect.right - blockRect.left);
                        }
                        blockBundle.getString("value");
                        blockBundle.getFloat("probability");
                        Parcelable[] blockPointParcels = blockBundle.getParcelableArray("cornerPoints");
                        if (blockPointParcels != null) {
                            Point[] blockPoints = Arrays.copyOf(blockPointParcels, blockPointParcels.length, Point[].class);
                        }
                        // Lines are read with the same keys as blocks plus languageType, then each
                        // line's elements list is walked the same way.
                        ArrayList lineBundles = blockBundle.getParcelableArrayList("lines");
                        if (lineBundles != null) {
                            lineList = new ArrayList(lineBundles.size());
                            Iterator lineIterator = lineBundles.iterator();
                            while (lineIterator.hasNext()) {
                                Bundle lineBundle = (Bundle) lineIterator.next();
                                // A line object is created and added for every line bundle, even a
                                // null one, so lineList keeps the input count.
                                ScanBounds line = new ScanBounds();
                                if (lineBundle != null) {
                                    Rect lineRect = (Rect) lineBundle.getParcelable("rect");
                                    lineBundle.getString("value");
                                    lineBundle.getFloat("probability");
                                    lineBundle.getInt("languageType");
                                    Parcelable[] linePointParcels = lineBundle.getParcelableArray("cornerPoints");
                                    if (linePointParcels != null) {
                                        Point[] linePoints = Arrays.copyOf(linePointParcels, linePointParcels.length, Point[].class);
                                    }
                                    ArrayList elementBundles = lineBundle.getParcelableArrayList("elements");
                                    if (elementBundles != null) {
                                        ArrayList elementList = new ArrayList(elementBundles.size());
                                        Iterator elementIterator = elementBundles.iterator();
                                        while (elementIterator.hasNext()) {
                                            Bundle elementBundle = (Bundle) elementIterator.next();
                                            TextElement textElement = new TextElement();
                                            if (elementBundle != null) {
                                                Rect elementRect = (Rect) elementBundle.getParcelable("rect");
                                                elementBundle.getString("value");
                                                elementBundle.getFloat("probability");
                                                Parcelable[] elementPointParcels = elementBundle.getParcelableArray("cornerPoints");
                                                if (elementPointParcels != null) {
                                                    Point[] elementPoints = Arrays.copyOf(elementPointParcels, elementPointParcels.length, Point[].class);
                                                }
                                            }
                                            elementList.add(textElement);
                                        }
                                    }
                                }
                                lineList.add(line);
                            }
                        }
                    }
                    blockList.add(block);
                }
                // The new list replaces the default only on this path, so a bundle without blocks
                // keeps the empty list.
                ocrResult.blocks = blockList;
            }
        }
        return ocrResult;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * text and blocks are shared with the source by reference, so later changes to the source's
     * list show up here. cornerPoints is copied as a new array, but the Point objects inside it
     * are shared.
     */
    public final void copyFrom(OcrResult ocrResult) {
        this.text = ocrResult.text;
        this.blocks = ocrResult.blocks;
        Point[] points = ocrResult.cornerPoints;
        this.cornerPoints = points == null ? null : points.clone();
    }
}
