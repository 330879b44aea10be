/*
 * Holds the four corner points of a document quadrilateral, and Gson maps each field to a
 * snake_case JSON key. fromList builds an instance from a flat list of eight integers, using the
 * private index enum. scale resizes every corner in place, and copyFrom takes over the corners of
 * another instance.
 */
package com.hihonor.aipluginengine.vision.visionkit.text;

import android.graphics.Point;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class DocCoordinates {
    @SerializedName("top_left")
    private Point topLeft;
    @SerializedName("top_right")
    private Point topRight;
    @SerializedName("bottom_left")
    private Point bottomLeft;
    @SerializedName("bottom_right")
    private Point bottomRight;

    public final Point getBottomLeft() {
        return this.bottomLeft;
    }

    public final Point getBottomRight() {
        return this.bottomRight;
    }

    public final Point getTopLeft() {
        return this.topLeft;
    }

    public final Point getTopRight() {
        return this.topRight;
    }

    /**
     * User Interface Scaling Parameters
     *
     * @param ratioX ratioX
     * @param ratioY ratioY
     */
    public final void scale(float ratioX, float ratioY) {
        // Each coordinate is multiplied as a float and then truncated toward zero. For example, x
        // = 101 with ratioX = 0.5 gives 50.5, which is stored as 50, so repeated scaling adds up
        // this rounding loss.
        topLeft.x = (int) ((float) topLeft.x * ratioX);
        topLeft.y = (int) ((float) topLeft.y * ratioY);

        topRight.x = (int) ((float) topRight.x * ratioX);
        topRight.y = (int) ((float) topRight.y * ratioY);

        bottomLeft.x = (int) ((float) bottomLeft.x * ratioX);
        bottomLeft.y = (int) ((float) bottomLeft.y * ratioY);

        bottomRight.x = (int) ((float) bottomRight.x * ratioX);
        bottomRight.y = (int) ((float) bottomRight.y * ratioY);
    }

    public final void copyFrom(DocCoordinates other) {
        // Assigns references only, so both instances then point at the same Point objects. A later
        // scale on one instance also moves the other's corners.
        topLeft = other.topLeft;
        topRight = other.topRight;
        bottomLeft = other.bottomLeft;
        bottomRight = other.bottomRight;
    }

    /**
     * Starts every corner at the origin, so scale and the getters never see a null Point.
     */
    public DocCoordinates() {
        super();
        this.topLeft = new Point(0, 0);
            this.topRight = new Point(0, 0);
        this.bottomLeft = new Point(0, 0);
        this.bottomRight = new Point(0, 0);
    }

    /**
     * Stores the given Points by reference with no null check. A null corner makes scale throw
     * NullPointerException.
     */
    public DocCoordinates(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
        super();
        this.topLeft = topLeft;
            this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }

    /**
     * Builds coordinates from a flat list of corner values.
     *
     * @param corners corners
     * @return docCoordinates
     */
    public static DocCoordinates fromList(ArrayList corners) {
        // Expects at least eight Integer elements, with x then y for each corner. For example,
        // [10,20,300,20,10,400,300,400] gives top-left (10,20) and bottom-right (300,400). A
        // shorter list throws IndexOutOfBoundsException, and a non-Integer element throws
        // ClassCastException.
        Point topLeft = new Point(
                        ((Integer) corners.get(PointsOfDocRefine.TOP_LEFT_X.getCornerIndex())).intValue(),
                        ((Integer) corners.get(PointsOfDocRefine.TOP_LEFT_Y.getCornerIndex())).intValue());
        Point topRight = new Point(
                        ((Integer) corners.get(PointsOfDocRefine.TOP_RIGHT_X.getCornerIndex())).intValue(),
                        ((Integer) corners.get(PointsOfDocRefine.TOP_RIGHT_Y.getCornerIndex())).intValue());
        Point bottomLeft = new Point(
                        ((Integer) corners.get(PointsOfDocRefine.BOTTOM_LEFT_X.getCornerIndex())).intValue(),
                        ((Integer) corners.get(PointsOfDocRefine.BOTTOM_LEFT_Y.getCornerIndex())).intValue());
        Point bottomRight = new Point(
                        ((Integer) corners.get(PointsOfDocRefine.BOTTOM_RIGHT_X.getCornerIndex())).intValue(),
                        ((Integer) corners.get(PointsOfDocRefine.BOTTOM_RIGHT_Y.getCornerIndex())).intValue());
        return new DocCoordinates(topLeft, topRight, bottomLeft, bottomRight);
    }

    /**
     * Maps each corner axis to its position in the flat list that fromList reads.
     */
    private enum PointsOfDocRefine {
        TOP_LEFT_X(0), TOP_LEFT_Y(1), TOP_RIGHT_X(2), TOP_RIGHT_Y(3), BOTTOM_LEFT_X(4), BOTTOM_LEFT_Y(5), BOTTOM_RIGHT_X(6), BOTTOM_RIGHT_Y(7);

        private final int mCornerIndex;

        PointsOfDocRefine(int cornerIndex) {
            this.mCornerIndex = cornerIndex;
        }

        /**
         * get index
         *
         * @return int
         */
        public int getCornerIndex() {
            return this.mCornerIndex;
        }
    }
}
