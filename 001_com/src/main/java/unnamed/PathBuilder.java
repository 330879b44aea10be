package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Records line and arc segments and replays them onto a Path under a matrix; currentX and currentY
 * track where the last segment ends.
 */
public final class PathBuilder {
    private final ArrayList segments = new ArrayList();
    public float originX;
    public float originY;
    public float currentX;
    public float currentY;

    public abstract static class Segment {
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
            // The path is mapped back to local space, extended, then mapped forward again, so
            // segment coordinates stay unmapped. The matrix must be invertible.
            Matrix matrix2 = this.scratchMatrix;
            matrix.invert(matrix2);
            path.transform(matrix2);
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
         * Shared by every ArcSegment, so concurrent transformPath calls would overwrite each
         * other's oval.
         */
        private static final RectF TMP_OVAL = new RectF();

        public ArcSegment(float f, float f2, float f3, float f4) {
            this.left = f;
            this.top = f2;
            this.right = f3;
            this.bottom = f4;
        }

        @Override
        public final void transformPath(Matrix matrix, Path path) {
            Matrix matrix2 = this.scratchMatrix;
            matrix.invert(matrix2);
            path.transform(matrix2);
            RectF rectF = TMP_OVAL;
            rectF.set(this.left, this.top, this.right, this.bottom);
            // forceMoveTo false joins the arc to the current point with a straight line.
            path.arcTo(rectF, this.startAngle, this.sweepAngle, false);
            path.transform(matrix);
        }
    }

    public PathBuilder() {
        reset();
    }

    public final void addArc(float f, float f2, float f3, float f4, float f5, float f6) {
        ArcSegment arcSegment = new ArcSegment(f, f2, f3, f4);
        arcSegment.startAngle = f5;
        arcSegment.sweepAngle = f6;
        this.segments.add(arcSegment);
        // End angle in degrees. Example: oval 0,0,100,50 with start 0 and sweep 90 ends at (50,
        // 50), the bottom of the oval.
        double d = f5 + f6;
        this.currentX = (((f3 + f) * 0.5f) + (((f3 - f) / 2.0f) * ((float) Math.cos(Math.toRadians(d)))));
        this.currentY = (((f4 + f2) * 0.5f) + (((f4 - f2) / 2.0f) * ((float) Math.sin(Math.toRadians(d)))));
    }

    public final void applyTo(Matrix matrix, Path path) {
        ArrayList arrayList = this.segments;
        int size = arrayList.size();
        // Segments replay in insertion order and append to whatever the path already holds.
        for (int i = 0; i < size; i++) {
            ((Segment) arrayList.get(i)).transformPath(matrix, path);
        }
    }

    /**
     * The line ends on the x axis at (f, 0).
     */
    public final void addLine(float f) {
        LineSegment lineSegment = new LineSegment();
        lineSegment.x = f;
        lineSegment.y = 0.0f;
        this.segments.add(lineSegment);
        this.currentX = f;
        this.currentY = 0.0f;
    }

    /**
     * Clears all segments and puts origin and current point back at (0, 0).
     */
    public final void reset() {
        this.originX = 0.0f;
        this.originY = 0.0f;
        this.currentX = 0.0f;
        this.currentY = 0.0f;
        this.segments.clear();
    }
}
