/*
 * Draws a soft-edged filled circle centered in the decorator's bounds. The paint color is fixed
 * once in the constructor as the per-channel average of the configured colors, and is blurred by a
 * 50-pixel normal mask filter. Each draw shifts the canvas to the clip origin, clips to the circle
 * and paints it, then restores the clip and undoes the shift.
 */
package unnamed;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

public final class BlurCircleRenderer extends ViewDecorator {

    private Paint paint = new Paint();

    private BlurMaskFilter blurFilter;

    private Path path = new Path();



    public BlurCircleRenderer(DecoratorConfig config) {

        super(config);

        this.blurFilter = new BlurMaskFilter(50, BlurMaskFilter.Blur.NORMAL);


        int[] colors = this.getColors();

        int rBase = 0;

        int gBase = 0;

        int bBase = 0;

        int aBase = 0;



        // Average all configured colors channel by channel
        for (int pos : colors) {

            rBase += Color.red(pos);

            gBase += Color.green(pos);

            bBase += Color.blue(pos);

            aBase += Color.alpha(pos);

        }

        // Integer division truncates, so red values 255 and 0 average to 127; the array needs at
        // least one color because its length is the divisor.
        rBase /= colors.length;

        gBase /= colors.length;

        bBase /= colors.length;

        aBase /= colors.length;



        paint.setColor(Color.argb(aBase, rBase, gBase, bBase));

        paint.setMaskFilter(blurFilter);

    }



    @Override
    public final void draw(Canvas canvas) {

        Rect clip = canvas.getClipBounds();

        // The translation happens before save, so restore does not undo it; the negative translate
        // at the end of the method does.
        if (clip.left != 0 || clip.top != 0) {

            canvas.translate(clip.left, clip.top);

        }

        canvas.save();


        float radius = this.getRadius();


        path.reset();

        path.addCircle(getBounds().centerX(), getBounds().centerY(), radius, Path.Direction.CCW);

        // Clipping to the same circle hides the outer half of the blur, so the edge fades only
        // inward.
        canvas.clipPath(path);
        canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), radius, paint);


        canvas.restore();


        if (clip.left != 0 || clip.top != 0) {

            canvas.translate(-clip.left, -clip.top);

        }

    }
}
