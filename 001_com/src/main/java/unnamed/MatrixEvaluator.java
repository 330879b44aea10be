/*
 * An animation evaluator that blends two matrices entry by entry and writes the nine blended
 * values into a single result matrix that is reused.
 */
package unnamed;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

public final class MatrixEvaluator implements TypeEvaluator {
    /**
     * The arrays and the result matrix are reused on every call, so each evaluate overwrites the
     * matrix the previous call returned; a caller that keeps a result must copy it.
     */
    private final float[] startValues = new float[9];
    private final float[] endValues = new float[9];
    private final Matrix resultMatrix = new Matrix();

    @Override
    public final Object evaluate(float fraction, Object startValue, Object endValue) {
        Matrix startMatrix = (Matrix) startValue;
        Matrix endMatrix = (Matrix) endValue;
        float[] startValues = this.startValues;
        startMatrix.getValues(startValues);
        float[] endValues = this.endValues;
        endMatrix.getValues(endValues);
        for (int i = 0; i < 9; i++) {
            float end = endValues[i];
            float start = startValues[i];
            // endValues is overwritten in place, so after the loop it holds the blended values
            // rather than the end matrix.
            endValues[i] = CommonHelpers.scaleAndOffset(end, start, fraction, start);
        }
        Matrix result = this.resultMatrix;
        result.setValues(endValues);
        return result;
    }
}
