/*
 * Records line and arc segments and later replays them into an Android Path. Each add call appends
 * a segment and moves currentX and currentY to where that segment ends; applyTo then walks the
 * segments in insertion order. Each segment maps the path back through the inverse of the given
 * matrix, appends itself in local coordinates, and maps the path forward again. As a result,
 * segments are stated untransformed while the path stays in transformed space.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;

public final class PathBuilder {
    private final ArrayList segments = new ArrayList();
    public float originX;
    public float originY;
    public float currentX;
    public float currentY;

    public abstract static class Segment {
        /**
         * Holds the inverse matrix for each replay and is reused on every call instead of being
         * allocated each time.
         */
        protected final Matrix scratchMatrix = new Matrix();

        public abstract void transformPath(Matrix matrix, Path path);
    }

    public static final class LineSegment extends Segment {
        private float x;
        private float y;

        public LineSegment() {
        }

        @Override
        public final void transformPath(Matrix matrix, Path path) {
            Matrix inverse = this.scratchMatrix;
            // If the matrix cannot be inverted, Matrix.invert returns false and leaves inverse as
            // it was, so the round trip uses whatever inverse it last held.
            matrix.invert(inverse);
            path.transform(inverse);
            path.lineTo(this.x, this.y);
            path.transform(matrix);
        }
    }

    public static final class ArcSegment extends Segment {
        public float bottom;
        public float left;
        public float right;
        public float startAngle;
        public float sweepAngle;
        public float top;
        /**
         * Shared by every ArcSegment; each transformPath fills it and consumes it in the same
         * call.
         */
        private static final RectF TMP_OVAL = new RectF();

        public ArcSegment(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public final void transformPath(Matrix matrix, Path path) {
            Matrix inverse = this.scratchMatrix;
            matrix.invert(inverse);
            path.transform(inverse);
            RectF rectF = TMP_OVAL;
            rectF.set(this.left, this.top, this.right, this.bottom);
            // With forceMoveTo false, a line joins the current point to the arc's start instead of
            // beginning a new contour.
            path.arcTo(rectF, this.startAngle, this.sweepAngle, false);
            path.transform(matrix);
        }
    }

    public PathBuilder() {
        reset();
    }

    public final void addArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
        ArcSegment arcSegment = new ArcSegment(left, top, right, bottom);
        arcSegment.startAngle = startAngle;
        arcSegment.sweepAngle = sweepAngle;
        this.segments.add(arcSegment);
        // The end point lies on the oval at startAngle + sweepAngle degrees from its centre. For
        // example, an oval of 0,0,10,10 with start 0 and sweep 90 ends at (5 + 5·cos 90°, 5 +
        // 5·sin 90°) = (5, 10).
        double endAngle = startAngle + sweepAngle;
        this.currentX = (((right + left) * 0.5f) + (((right - left) / 2.0f) * ((float) Math.cos(Math.toRadians(endAngle)))));
        this.currentY = (((bottom + top) * 0.5f) + (((bottom - top) / 2.0f) * ((float) Math.sin(Math.toRadians(endAngle)))));
    }

    public final void applyTo(Matrix matrix, Path path) {
        ArrayList arrayList = this.segments;
        int size = arrayList.size();
        // Segments replay in the order they were added; an empty list leaves the path untouched.
        for (int i = 0; i < size; i++) {
            ((Segment) arrayList.get(i)).transformPath(matrix, path);
        }
    }

    /**
     * The line ends on the x axis at (x, 0).
     */
    public final void addLine(float x) {
        LineSegment lineSegment = new LineSegment();
        lineSegment.x = x;
        lineSegment.y = 0.0f;
        this.segments.add(lineSegment);
        this.currentX = x;
        this.currentY = 0.0f;
    }

    public final void reset() {
        this.originX = 0.0f;
        this.originY = 0.0f;
        this.currentX = 0.0f;
        this.currentY = 0.0f;
        this.segments.clear();
    }
}
