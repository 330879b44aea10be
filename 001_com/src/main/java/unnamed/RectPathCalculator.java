/*
 * Computes the geometry of a rounded rectangle's four corners from its bounds and a corner radius.
 * RoundCornerCalculator supplies the numbers: sweep angle, angle offset, corner extent, three
 * segment lengths, edge inset and arc radius. computeCornerSegments then places these values at
 * each corner, building the other three corners by mirroring the top-right coordinates. The result
 * is plain data for a caller to draw from.
 */
package unnamed;

import android.graphics.RectF;

import java.util.HashMap;

public final class RectPathCalculator
{
    /**
     * One corner. startAngle and sweepAngle give the arc's range in degrees. endX/endY and
     * midX/midY are opposite corners of a square whose side is twice the arc radius. The four
     * offset points (start, first, second, third) lie along the horizontal edge, and the four top,
     * bottom, right and left points lie along the vertical edge. In each set, one point is moved
     * edgeInset inside the rectangle.
     */
    public static final class CornerSegment
    {

        public float bottomX;
        public float bottomY;
        public float endX;
        public float endY;
        public float firstOffsetX;
        public float firstOffsetY;
        public float leftX;
        public float leftY;
        public float midX;
        public float midY;
        public float rightX;
        public float rightY;
        public float secondOffsetX;
        public float secondOffsetY;
        public float startAngle;
        public float startX;
        public float startY;
        public float sweepAngle;
        public float thirdOffsetX;
        public float thirdOffsetY;
        public float topX;
        public float topY;

        public CornerSegment()
        {
        }
    }


    public RectPathCalculator()
    {
        new HashMap();
    }

    /**
     * Builds the outline segments of the four rounded corners, ordered top-left, top-right,
     * bottom-right, bottom-left.
     */
    public static CornerSegment[] computeCornerSegments(RectF rectf, float cornerRadius)
    {
        float rectWidth = rectf.width();
        float rectHeight = rectf.height();
        RoundCornerCalculator roundcornercalculator = new RoundCornerCalculator();
        roundcornercalculator.resetRatio();
        // The inputs are the corner radius and the rectangle's width and height; the fields read
        // next hold its results.
        roundcornercalculator.computeCorner(cornerRadius, rectWidth, rectHeight);
        float sweepAngle = roundcornercalculator.sweepAngle;
        float angleOffset = roundcornercalculator.angleOffset;
        float cornerExtent = roundcornercalculator.cornerExtent;
        float firstSegment = roundcornercalculator.firstSegment;
        float secondSegment = roundcornercalculator.secondSegment;
        float thirdSegment = roundcornercalculator.thirdSegment;
        float edgeInset = roundcornercalculator.edgeInset;
        float arcRadius = roundcornercalculator.arcRadius;
        float left = rectf.left;
        float top = rectf.top;
        float right = rectf.right;
        float bottom = rectf.bottom;
        float width = rectf.width();
        CornerSegment topLeft = new CornerSegment();
        CornerSegment topRight = new CornerSegment();
        CornerSegment bottomLeft = new CornerSegment();
        CornerSegment bottomRight = new CornerSegment();
        // Corner start angles: top-right is 270+offset, bottom-right is 90-offset-sweep,
        // bottom-left is 90+offset, and top-left is 180+offset. With offset 10 and sweep 70, the
        // arcs cover 280-350, 10-80, 100-170 and 190-260, so each leaves offset degrees free at
        // both ends of its quadrant.
        topRight.startAngle = angleOffset + 270F;
        topRight.sweepAngle = sweepAngle;
        // The top-edge points step right from right-cornerExtent by the three segment lengths, and
        // the last one also drops edgeInset below the edge. For example, with right 100, top 0,
        // extent 20, segments 6, 5 and 4, and inset 1, the points are x = 80, 86, 91, then (95,
        // 1).
        float rightStartX = right - cornerExtent;
        topRight.startX = rightStartX;
        topRight.startY = top;
        float rightFirstX = rightStartX + firstSegment;
        topRight.firstOffsetX = rightFirstX;
        topRight.firstOffsetY = top;
        float rightSecondX = rightFirstX + secondSegment;
        topRight.secondOffsetX = rightSecondX;
        topRight.secondOffsetY = top;
        float rightThirdX = topRight.thirdOffsetX = rightSecondX + thirdSegment;
        float topInsetY = topRight.thirdOffsetY = top + edgeInset;
        float rightInsetX = topRight.leftX = right - edgeInset;
        // The right-edge points mirror that chain vertically; with the same numbers they are y =
        // 20, 14, 9, then (99, 5).
        float topStartY = top + cornerExtent;
        float topFirstY = topStartY - firstSegment;
        float topSecondY = topFirstY - secondSegment;
        float topThirdY = topRight.leftY = topSecondY - thirdSegment;
        topRight.rightX = right;
        topRight.rightY = topSecondY;
        topRight.bottomX = right;
        topRight.bottomY = topFirstY;
        topRight.topX = right;
        topRight.topY = topStartY;
        // width + left equals right, so the arc square spans from right - 2*arcRadius to right
        // horizontally, and from top to top + 2*arcRadius vertically.
        float boundRight = width + left;
        float diameter = arcRadius * 2.0F;
        float arcLeftX = topRight.endX = boundRight - diameter;
        topRight.endY = top;
        topRight.midX = boundRight;
        float arcLowerY = topRight.midY = top + diameter;
        bottomRight.startAngle = 90F - angleOffset - sweepAngle;
        bottomRight.sweepAngle = sweepAngle;
        // Bottom-right reuses the top-right x values and reflects the y chain upward from bottom,
        // so the two right corners match.
        bottomRight.leftX = right;
        float bottomStartY = bottom - cornerExtent;
        bottomRight.leftY = bottomStartY;
        bottomRight.rightX = right;
        float bottomFirstY = bottomStartY + firstSegment;
        bottomRight.rightY = bottomFirstY;
        bottomRight.bottomX = right;
        float bottomSecondY = bottomFirstY + secondSegment;
        bottomRight.bottomY = bottomSecondY;
        bottomRight.topX = rightInsetX;
        float bottomThirdY = bottomRight.topY = bottomSecondY + thirdSegment;
        bottomRight.startX = rightThirdX;
        float bottomInsetY = bottomRight.startY = bottom - edgeInset;
        bottomRight.firstOffsetX = rightSecondX;
        bottomRight.firstOffsetY = bottom;
        bottomRight.secondOffsetX = rightFirstX;
        bottomRight.secondOffsetY = bottom;
        bottomRight.thirdOffsetX = rightStartX;
        bottomRight.thirdOffsetY = bottom;
        bottomRight.endX = arcLeftX;
        bottomRight.endY = rectf.height() + top - diameter;
        bottomRight.midX = boundRight;
        bottomRight.midY = rectf.height() + top;
        bottomLeft.startAngle = angleOffset + 90F;
        bottomLeft.sweepAngle = sweepAngle;
        // Left-side x values mirror the right-side ones: they start at left + cornerExtent and
        // subtract each segment in turn, with the inset point at left + edgeInset.
        float leftStartX = cornerExtent + left;
        bottomLeft.startX = leftStartX;
        bottomLeft.startY = bottom;
        float leftFirstX = leftStartX - firstSegment;
        bottomLeft.firstOffsetX = leftFirstX;
        bottomLeft.firstOffsetY = bottom;
        float leftSecondX = leftFirstX - secondSegment;
        bottomLeft.secondOffsetX = leftSecondX;
        bottomLeft.secondOffsetY = bottom;
        float leftThirdX = bottomLeft.thirdOffsetX = leftSecondX - thirdSegment;
        bottomLeft.thirdOffsetY = bottomInsetY;
        float leftInsetX = bottomLeft.leftX = left + edgeInset;
        bottomLeft.leftY = bottomThirdY;
        bottomLeft.rightX = left;
        bottomLeft.rightY = bottomSecondY;
        bottomLeft.bottomX = left;
        bottomLeft.bottomY = bottomFirstY;
        bottomLeft.topX = left;
        bottomLeft.topY = bottomStartY;
        bottomLeft.endX = left;
        bottomLeft.endY = rectf.height() + top - diameter;
        float arcRightX = bottomLeft.midX = diameter + left;
        bottomLeft.midY = rectf.height() + top;
        // Top-left is built entirely from values already computed for the other corners, so it has
        // to come last.
        topLeft.startAngle = angleOffset + 180F;
        topLeft.sweepAngle = sweepAngle;
        topLeft.leftX = left;
        topLeft.leftY = topStartY;
        topLeft.rightX = left;
        topLeft.rightY = topFirstY;
        topLeft.bottomX = left;
        topLeft.bottomY = topSecondY;
        topLeft.topX = leftInsetX;
        topLeft.topY = topThirdY;
        topLeft.startX = leftThirdX;
        topLeft.startY = topInsetY;
        topLeft.firstOffsetX = leftSecondX;
        topLeft.firstOffsetY = top;
        topLeft.secondOffsetX = leftFirstX;
        topLeft.secondOffsetY = top;
        topLeft.thirdOffsetX = leftStartX;
        topLeft.thirdOffsetY = top;
        topLeft.endX = left;
        topLeft.endY = top;
        topLeft.midX = arcRightX;
        topLeft.midY = arcLowerY;
        CornerSegment[] segments = new CornerSegment[4];
        segments[0] = topLeft;
        segments[1] = topRight;
        segments[2] = bottomRight;
        segments[3] = bottomLeft;
        return segments;
    }

}
